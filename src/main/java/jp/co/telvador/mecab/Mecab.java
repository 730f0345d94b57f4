/*
 * Wraps the native library named mecab through JNI. The static block loads that library once per
 * class load, the constructor turns a dictionary path and output mode into one option string, and
 * it stores the native handle that every instance method passes back to native code. The handle is
 * zeroed on destroy so later calls to destroy, including the one from finalize, do nothing.
 */
package jp.co.telvador.mecab;

public  class 
Mecab
{
  static {
    System.loadLibrary("mecab");
  }

  public  enum  Mode { DEFAULT, YOMI, WAKATI }

  public Mecab(String dicpath, Mode mode) {
      String arg;
      String modeArg = "";
      switch(mode) {
      case DEFAULT:
          modeArg = "";
          break;

      case YOMI:
          modeArg = "-Oyomi";
          break;

      case WAKATI:
          modeArg = "-Owakati";
          break;
      }
      // Example: dicpath "/dic/" with WAKATI gives " -r /dic/dicrc -d /dic/ -Owakati". dicpath is
      // joined directly to "dicrc", so it needs a trailing separator.
      arg = " -r " + dicpath + "dicrc -d " + dicpath + " " + modeArg;
      handle = nativeMecabNew2(arg);
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      super.finalize();
    }
    finally {
      destroy();
    }
  }

  public static String getVersion() {
    return nativeVersion();
  }

  public String error() {
    return nativeError(handle);
  }

  public String sparseTostr(String str) {
    return nativeSparseTostr(handle, str);
  }

  public void destroy() {
    // Zero marks a handle that is already released, so the native destroy runs at most once per
    // handle.
    if (handle == 0) {
      return;
    }
    nativeDestroy(handle);
    handle = 0;
  }

  /* === Private Section =============================================== */

  private native String nativeDestroy(int handle);
  private native String nativeError(int handle);
  private native int nativeMecabNew2(String str);
  private native String nativeSparseTostr(int handle, String str);
  private static native String nativeVersion();

  private int handle;
}
