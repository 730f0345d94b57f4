/*
 * Runs one short sentence through the native analyser in each of its three modes and checks the
 * exact text each mode returns, then checks that a dictionary directory that does not exist yields
 * a null result and a readable error message.
 */
package jp.co.telvador.mecab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mecab through its JNI glue (target/native/libmecab.so) on Debian's mecab-ipadic-utf8. */
public class MecabTest {
    private static final String DIC = "/var/lib/mecab/dic/ipadic-utf8/";
    private static final String TEXT = "東京都で本を読む。";

    /**
     * Builds a fresh analyser for each call and frees it in finally, so a failed assertion or
     * exception still releases the native instance.
     */
    private static String analyse(Mecab.Mode mode) {
        Mecab mecab = new Mecab(DIC, mode);
        try {
            return mecab.sparseTostr(TEXT);
        } finally {
            mecab.destroy();
        }
    }

    @Test
    public void defaultModeGivesWordsWithFeaturesThenEos() {
        String out = analyse(Mecab.Mode.DEFAULT);
        assertTrue(out, out.startsWith("東京\t名詞,固有名詞,地域,一般,*,*,東京,トウキョウ,トーキョー\n"));
        assertTrue(out, out.contains("読む\t動詞,自立,*,*,五段・マ行,基本形,読む,ヨム,ヨム\n"));
        assertTrue(out, out.endsWith("EOS\n"));
    }

    @Test
    public void yomiModeGivesTheReading() {
        assertEquals("トウキョウトデホンヲヨム。\n", analyse(Mecab.Mode.YOMI));
    }

    @Test
    public void wakatiModeSplitsTheWords() {
        // Each word, including the last full stop, is followed by one space, so the expected line
        // ends with a space before its newline.
        assertEquals("東京 都 で 本 を 読む 。 \n", analyse(Mecab.Mode.WAKATI));
    }

    @Test
    public void missingDictionaryIsReportedByError() {
        Mecab mecab = new Mecab("/nonexistent/dic/", Mecab.Mode.DEFAULT);
        assertNull(mecab.sparseTostr(TEXT));
        String error = mecab.error();
        assertTrue(error, error.contains("no such file or directory: /nonexistent/dic/dicrc"));
        assertTrue(Mecab.getVersion().length() > 0);
        mecab.destroy();
    }
}
