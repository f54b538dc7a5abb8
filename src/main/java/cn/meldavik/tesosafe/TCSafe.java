/*
 * Loads the tesosafe native library when the class is first initialised and exposes two static
 * native calls, one returning the library version and one decrypting bytes with a seed key and
 * type.
 */
package cn.meldavik.tesosafe;

public class TCSafe {

    static {
        System.loadLibrary("tesosafe");
    }

    public static native String version();

    /*********************************************************************
     * 由本地库解密数据
     *@param rseedKey：解密种子密钥
     *@param encryptedData: 加密数据
     *@param type: 类型
     *********************************************************************/
    public static native String decryptData(String rseedKey, byte[] encryptedData, int type);

}
