/*
 * Checked exception with no message, thrown by StorageUtils.checkExternalStorageEnable when free
 * external space is low.
 */
package jp.co.telvador.viewstockcore.utils;

public class LowExternalStorageException extends Exception {

	private static final long serialVersionUID = 7945135141277116865L;

}
