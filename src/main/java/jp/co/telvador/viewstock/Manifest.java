/*
 * Holds a permission name as a constant in a nested class for code to reference.
 */
package jp.co.telvador.viewstock;

public final class Manifest {
    public static final class permission {
	public static final String C2D_MESSAGE = "jp.co.telvador.viewstockcore.permission.C2D_MESSAGE";
    }
}
