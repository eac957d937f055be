/*
 * Loads a native library once, when the class is first used, and declares two native methods whose
 * bodies live in that library.
 */
package rd.nalib;

public class z {
    static
    {
        System.loadLibrary("rdnidlic");
    }
    public static native String b(String sec_key, int a);

    public static native int a(String sec_key, String lic_key);
}
