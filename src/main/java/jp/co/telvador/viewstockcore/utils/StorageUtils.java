/*
 * Static checks and size queries for device storage through StatFs, giving free and total bytes of
 * the data directory and of the external storage directory. The external-storage queries first
 * call checkExternalStorageState, so each throws NotSafeStorageStateException unless the media is
 * mounted read-write or read-only. checkExternalStorageEnable chains that state check with the
 * low-space test, and formatSize turns byte counts into grouped strings for display.
 */
package jp.co.telvador.viewstockcore.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtils {

    /**
     * Threshold in whole MiB; free space is truncated to MiB before the comparison, so 9.99 MiB
     * counts as low and 10.0 MiB does not.
     */
    public static final int LOW_MEMORY_VALUE = 10; // 10M

    public static void checkExternalStorageEnable() throws NotSafeStorageStateException, LowExternalStorageException {
        checkExternalStorageState();

        if (isLowExternalMemory()) {
            throw new LowExternalStorageException();
        }

    }

    public static void checkExternalStorageState() throws NotSafeStorageStateException {
        String externalStorageState = Environment.getExternalStorageState();
        // Both mounted states pass; any other state, such as removed or unmounted, throws.
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState) &&
                !Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)
                ) {
            throw new NotSafeStorageStateException();
        }
    }

    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Free bytes are the blocks available to the app times the block size, as StatFs reports
        // them.
        return availableBlocks * blockSize;
    }

    @SuppressWarnings("deprecation")
    public static boolean isLowExternalMemory() throws NotSafeStorageStateException {
        // Dividing twice by 1024 truncates, so 10,485,759 bytes gives 9 and counts as low.
        long availableExternalMemorySize = getAvailableExternalMemorySize() / 1024 / 1024;
        return availableExternalMemorySize<LOW_MEMORY_VALUE;
    }


    public static boolean isLowInternalMemory() {
        long availableInternalMemorySize = getAvailableInternalMemorySize() / 1024 / 1024;
        return availableInternalMemorySize<LOW_MEMORY_VALUE;
    }

    @SuppressWarnings("deprecation")
    public static String getTotalInternalMemorySize(){
        //内部ストレージの総容量を取得
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return formatSize(totalBlocks * blockSize);
    }

    @SuppressWarnings("deprecation")
    public static long getAvailableExternalMemorySize() throws NotSafeStorageStateException {
        checkExternalStorageState();
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    @SuppressWarnings("deprecation")
    public static String getTotalExternalMemorySize() throws NotSafeStorageStateException {
        checkExternalStorageState();
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return formatSize(totalBlocks * blockSize);
    }

    /**
     * Below 1024 bytes the number gets no unit; otherwise it is truncated to whole KB or MB, so
     * 5,000,000,000 bytes gives 4768 and then "4,768MB".
     */
    public static String formatSize(long count){
        String unit = null;
        if(count < 1024){
            // byte
        } else if(count < 1024 * 1024){
            // KB
            count = count / 1024;
            unit = "KB";
        } else {
            // MB
            count = count / 1024 / 1024;
            unit = "MB";
        }

        StringBuilder sb = new StringBuilder(Long.toString(count));
        // Commas are inserted every three digits counting from the right: "1234567" becomes
        // "1234,567" and then "1,234,567".
        for (int i = sb.length() - 3; i > 0; i -= 3){
            sb.insert(i, ',');
        }
        if(unit != null){
            sb.append(unit);
        }
        return sb.toString();

    }
}
