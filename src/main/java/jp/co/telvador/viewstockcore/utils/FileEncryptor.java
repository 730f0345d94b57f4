/*
 * Splits a file into numbered part files beside it, joins those parts back, and encrypts or
 * decrypts a file with DES in ECB mode under a fixed key. Every method works on the one srcFile
 * given to the constructor. Parts are named after srcFile plus 1, 2, 3 and so on, and
 * getSplitedFiles finds them again by that pattern for combineTo and deleteAllSplitedFiles. split
 * uses a two-way split for files up to maxSplitFileSize and fixed-size chunks for larger ones.
 * encrypt replaces srcFile in place, while decryptTo writes plaintext to a separate path, and each
 * long operation prints its elapsed whole seconds to standard output.
 */
package jp.co.telvador.viewstockcore.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * ファイル暗号化クラス
 */
public class FileEncryptor {
    /**
     * Cipher transformation string; its first segment, DES, also names the key algorithm in
     * encrypt and decryptTo, and PKCS5 padding makes every ciphertext length a multiple of 8
     * bytes.
     */
    private String algorithm = "DES/ECB/PKCS5Padding";//暗号化アルゴリズム
    /**
     * Its UTF-8 bytes form the raw DES key, which must be exactly 8 bytes long or cipher.init
     * rejects it.
     */
    private final String secKey = "CHANGEME";
    /**
     * 5 MiB, that is 5,242,880 bytes: files up to this size get a two-way split, and larger ones
     * are cut into chunks of this size.
     */
    private long maxSplitFileSize = 5 * 1024 * 1024; //split使用時の分割サイズ(5MBで分割)
    private File srcFile;

    public FileEncryptor (File srcFile){
        this.srcFile = srcFile;
    }

    public FileEncryptor (String srcFilePath){
        this.srcFile = new File(srcFilePath);
    }

    /**
     * ファイルをmaxSplitFileSizeで指定したサイズでsplitする。
     * @throws IOException
     */
    public void split() throws IOException {
        long startTime = System.currentTimeMillis();

        //count < maxFileSizeの場合はtwoFileSplitを実行
        if(srcFile.length() <= maxSplitFileSize ) {
            // A file of exactly 5,242,880 bytes still takes this branch and becomes two parts of
            // 2,621,440 bytes each.
            splitToTwoFiles();
        }
        else{

            InputStream inputStream = new FileInputStream(srcFile);
            // ファイナルパートの接尾辞を保持される。
            int count = 1;
            // available() on a FileInputStream reports the bytes left, so each pass writes one
            // part until the input is used up; a 12 MiB file yields name1 and name2 of 5 MiB and
            // name3 of 2 MiB.
            while (inputStream.available() > 0) {
                String dirPath = srcFile.getParent();
                File saveFile = new File(dirPath, srcFile.getName() + count);
                try {
                    // A failed touch is ignored, because the FileOutputStream below creates or
                    // truncates the part file itself.
                    FileUtils.touch(saveFile);
                } catch (IOException e) {
                }
                OutputStream ops = new FileOutputStream(saveFile);
                // Copies at most maxSplitFileSize bytes, continuing from where the previous part
                // stopped because the same input stream is reused.
                IOUtils.copyLarge(inputStream, ops, 0, maxSplitFileSize);
                ops.close();
                count++;
            }
            inputStream.close();

            long endTime = System.currentTimeMillis();
            // Integer division, so 1,999 ms prints 1.
            System.out.println("split Differencce in Seconds: " + (endTime - startTime) / 1000);
        }
    }




    /**
     * splitされたすべてのファイルを結合する。
     * @param outFile
     * @return
     * @throws IOException
     */
    public boolean combineTo(File outFile) throws IOException {
        long startTime = System.currentTimeMillis();

        OutputStream ops = null;

        // Parts arrive in numeric order from getSplitedFiles and each is read whole into memory.
        // outFile is opened in append mode, so any content it already has stays at its front.
        for (File file : getSplitedFiles()) {
            byte[] bys = FileUtils.readFileToByteArray(file);
            if (ops != null) ops.close(); // 前のパートのストリームを閉じる
            ops = FileUtils.openOutputStream(outFile, true);
            IOUtils.write(bys, ops);
        }
        ops.close();

        long endTime = System.currentTimeMillis();
        System.out.println("Differencce in Seconds: " + (endTime - startTime) / 1000);

        // Returns true whenever no exception escapes.
        return true;
    }

    /**
     * splitされたすべてのファイルを削除する
     */
    public void deleteAllSplitedFiles() {
        Collection<File> collection = getSplitedFiles();
        Iterator<File> iterator = collection.iterator();
        while (iterator.hasNext()) {
            File file = iterator.next();
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * sourceFileをsplitして分割された全ファイルを取得する
     * @return
     */
    public Collection<File> getSplitedFiles() {
        Collection<File> collection = new ArrayList<File>();
        // Matches every sibling whose name begins with srcFile's name, including srcFile itself
        // and names such as a.pdf.enc.
        String[] fileNames = srcFile.getParentFile().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(srcFile.getName());
            }
        });

        //sourseFileにsplitでつけられたサフィックス1が含まれるとファイル数が合わなくなるため排除する
        //数字でないサフィックスは別のファイル(例: a.pdf に対する a.pdf.pdf1)なので排除する
        List<Integer> suffixArray = new ArrayList<Integer>();
        for (String fileName : fileNames) {
            String suffix = fileName.replace(srcFile.getName(), "");
            // Only all-digit remainders count, so srcFile (empty remainder) and a.pdf.enc are
            // dropped while a.pdf1 and a.pdf12 are kept.
            if (suffix.matches("[0-9]+")) {
                suffixArray.add(Integer.valueOf(suffix));
            }
        }
        // Sorting as integers keeps a.pdf10 after a.pdf2, an order that sorting by name would
        // reverse.
        Collections.sort(suffixArray);

        for (Integer integer : suffixArray) {
            collection.add(new File(srcFile.getParent(), srcFile.getName() + integer));
        }
        return collection;
    }



    /**
     * ファイルを半分にsplitする。
     * @throws IOException
     */
    public void splitToTwoFiles() throws IOException {
        long startTime = System.currentTimeMillis();

        InputStream inputStream = new FileInputStream(srcFile);
        //ファイルを２つに分けるのでmaxSplitFileSizeも２半分に分ける
        long maxFileSize = srcFile.length() / 2;
        // For a 7-byte file, part 1 gets 7 / 2 = 3 bytes and part 2 gets the remaining 4.
        long maxFileSize2 = srcFile.length() - maxFileSize;
        OutputStream ops = null;
        // ファイナルパートの接尾語が附加される。
        int count = 1;
        while (inputStream.available() > 0) {
            String dirPath = srcFile.getParent();
            File saveFile = new File(dirPath, srcFile.getName() + count);
            try {
                FileUtils.touch(saveFile);
            } catch (IOException e) {
            }
            //１つ目のファイルの場合は半分サイズの容量のOutputStreamでコピーする
            ops = new FileOutputStream(saveFile);
            // Only passes 1 and 2 copy data; after the second copy the stream is exhausted and the
            // loop ends with two parts, while an empty file produces none.
            if (count == 1 ) {
                IOUtils.copyLarge(inputStream, ops, 0, maxFileSize);
            }
            //２つ目のファイルは残り半分サイズの容量のOutputStreamでコピーする
            if(count == 2 ) {
                IOUtils.copyLarge(inputStream, ops, 0, maxFileSize2);
            }
            ops.close();
            count++;
        }
        inputStream.close();

        long endTime = System.currentTimeMillis();
        System.out.println("splitToTwoFiles Differencce in Seconds: " + (endTime - startTime) / 1000);
    }


    /**
     * splitToTwoFilesでsplitされたファイルを結合する。
     * @param outFile
     * @throws IOException
     */
    public void combineTwoFilesTo(File outFile) throws IOException {
        long startTime = System.currentTimeMillis();

        //srcFile名 + "1"というファイル名のものが１つ目のファイル
        byte[] bys = FileUtils.readFileToByteArray(new File(srcFile.getParent(), srcFile.getName() + 1));
        // Appends part 1 and then part 2 to outFile, each read whole into memory; both part files
        // must exist or readFileToByteArray throws.
        OutputStream ops = FileUtils.openOutputStream(outFile,true);
        IOUtils.write(bys, ops);
        ops.close();

        //srcFile名 + "2"というファイル名のものが2つめのファイル
        bys = FileUtils.readFileToByteArray(new File(srcFile.getParent(), srcFile.getName() + 2));
        ops = FileUtils.openOutputStream(outFile,true);
        IOUtils.write(bys, ops);
        ops.close();

        long endTime = System.currentTimeMillis();
        System.out.println("Differencce in Seconds: " + (endTime - startTime) / 1000);
    }

    /**
     * srcFileをsrcFile + enc　というファイルに暗号化してからファイル名をsecFileに戻す
     *
     * @throws Exception
     */
    public void encrypt() throws Exception {
        long startTime = System.currentTimeMillis();
        //ファイルInputStream読み込み用
        FileInputStream fis = new FileInputStream(srcFile);
        // Ciphertext goes to a sibling .enc file first, so srcFile is only replaced after
        // encryption finishes.
        File encFile = new File(srcFile.getAbsolutePath() + ".enc");
        FileOutputStream fos = new FileOutputStream(encFile);

        byte[] rawKey = secKey.getBytes("UTF8");
        SecretKeySpec key = new SecretKeySpec(rawKey, algorithm.split("/")[0]);

        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        CipherOutputStream cos = new CipherOutputStream(fos, cipher);

        byte[] buf = new byte[10240];
        try{
            int bytesRead;
            while ((bytesRead = fis.read(buf, 0, buf.length)) != -1) {
                cos.write(buf, 0, bytesRead);
            }
        }catch (IOException e){
            // An IOException whose message mentions space removes both srcFile and the partial
            // .enc file before rethrowing. Any other IOException leaves both files in place.
            if(e.getMessage() != null && e.getMessage().contains("space")){
                if ( srcFile.exists() ){
                    srcFile.delete();
                }
                if( encFile.exists() ){
                    encFile.delete();
                }
            }
            throw e;
        }finally {
            fis.close();
            // Closing the cipher stream writes the final padded block, so a 10-byte input becomes
            // 16 bytes and a 16-byte input becomes 24.
            cos.flush();
            cos.close();
        }
        //ファイルを暗号化したデータに置換する
        if ( srcFile.exists() ){
            srcFile.delete();
        }
        encFile.renameTo(srcFile);

        long endTime = System.currentTimeMillis();
        System.out.println("Differencce in Seconds: " + (endTime - startTime) / 1000);
    }

    /**
     * 引数にしていされたファイルパスにsrcFileを復号化して保存する。.
     * ファイル保存先
     *
     * @throws Exception
     */
    public void decryptTo(String destFilePath) throws Exception {
        long startTime = System.currentTimeMillis();
        //ファイルInputStream読み込み用
        FileInputStream fis = new FileInputStream(srcFile);
        File destFile = new File(destFilePath);
        // destFile is created or truncated, not appended to.
        FileOutputStream fos = new FileOutputStream(destFile);

        byte[] rawKey = secKey.getBytes("UTF8");
        SecretKeySpec key = new SecretKeySpec(rawKey, algorithm.split("/")[0]);
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // Only data written by encrypt with the same algorithm and key decrypts back to the
        // original bytes, with the padding stripped at the end of the stream.
        CipherInputStream cis = new CipherInputStream(fis, cipher);

        // ファイルの終わりに達するまで読み込む
        byte[] buf = new byte[10240];
        int bytesRead;
        while ((bytesRead = cis.read(buf, 0, buf.length)) != -1) {
            fos.write(buf, 0, bytesRead);
        }
        cis.close();
        fos.flush();
        fos.close();

        long endTime = System.currentTimeMillis();
        System.out.println("Differencce in Seconds: " + (endTime - startTime) / 1000);
    }

}
