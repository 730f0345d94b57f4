/*
 * Checked exception with no message, thrown by StorageUtils when external storage is neither
 * mounted nor mounted read-only.
 */
package jp.co.telvador.viewstockcore.utils;

public class NotSafeStorageStateException extends Exception {

	private static final long serialVersionUID = 3201448279231965081L;
}
