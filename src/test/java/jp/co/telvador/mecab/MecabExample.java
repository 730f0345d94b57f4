package jp.co.telvador.mecab;

/**
 * The README's MeCab example: two sentences analysed with the ipadic dictionary in the three modes,
 * then a dictionary that doesn't exist. After the build:
 *   java -Djava.library.path=target/native -cp target/classes src/test/java/jp/co/telvador/mecab/MecabExample.java [dicdir/]
 */
public class MecabExample {
    public static void main(String[] args) {
        String dic = args.length > 0 ? args[0] : "/var/lib/mecab/dic/ipadic-utf8/";
        String[] sentences = { "すもももももももものうち。", "東京都で新しい電子書籍を読みました。" };
        System.out.println("MeCab " + Mecab.getVersion() + ", dictionary " + dic);
        for (Mecab.Mode mode : Mecab.Mode.values()) {
            Mecab mecab = new Mecab(dic, mode);
            System.out.println("== " + mode);
            for (String sentence : sentences) {
                System.out.print(mecab.sparseTostr(sentence));
            }
            mecab.destroy();
        }
        Mecab missing = new Mecab("/nonexistent/dic/", Mecab.Mode.DEFAULT);
        System.out.println("== /nonexistent/dic/");
        System.out.println("sparseTostr: " + missing.sparseTostr(sentences[0]));
        System.out.println("error(): " + missing.error());
    }
}
