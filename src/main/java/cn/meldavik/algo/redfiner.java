/*
 * Binds Java calls to functions in the RedFiner native library; no method here has a Java body and
 * the class keeps no state, so every result comes from native code. It declares the same method
 * set as finer, which loads TcFiner instead. Java passes primitives by value, so each call can
 * hand data back only through its return value or by the native side writing into the arrays the
 * caller passes in.
 */
package cn.meldavik.algo;

public class redfiner {
    static {
        // Runs once, when the class is first initialized. If the library can't be found,
        // loadLibrary throws UnsatisfiedLinkError, the class fails to initialize, and none of the
        // methods below can be called.
        System.loadLibrary("RedFiner");
    }

    /**
     * The byte arrays feature_out and len_feature_out carry the results back. A Java array can't
     * grow, so the native code can write only within the lengths the caller allocated before the
     * call.
     */
    public native int FP_Compress(byte image_source, byte image_type, byte finger_code, byte[] feature_in, int feature_in_len, byte[] feature_out, byte[] len_feature_out);
    public native int FP_Decompress(byte[] feature_in,byte[] feature_out,byte[] feature_out_len);

    public native int FP_GenFeatureFromEmpty1(byte first,byte finger_code,byte[] feature);
    public native int FP_GenFeatureFromEmpty2(byte finger_code,byte[] feature);

    public native int FP_GetVersion(byte[] version);

    public native int FP_Begin();

    public native int FP_End();

    public native int FP_ImageMatch(byte[] image1, byte[] image2, float[] score);

    public native int FP_GetQualityScore(byte[] image1, byte[] quality_score);

    public native int FP_FeatureExtract(byte image_source, byte image_type, byte[] image, byte[] feature);

    public native int FP_FeatureMatch(byte[] feature1,byte[] feature2, float[] score);


    //---【指纹算法新接口】---------------------------------------------------------------------------------------------
    public native int TcViewVersn(int[] ptcnVersionMajor, int[] ptcnVersionMinor, short[] ptcnVersionBuild);

    public native int TcSetDatFile(String sptrDatFile, int tnn, int cdIdtn);

    /**
     * This takes long[] while TcViewDexit, TcViewDetct and the other handle-pool methods take a
     * plain long. Only the array form can carry a value back out to the caller.
     */
    public native int TcViewDinit(long[] ppcrHndlPool);

    public native int TcViewDexit(long tcrHndlPool);

    public native int TcViewDetct(long tcrHndlDtct, byte[] rptrImData, int tcrImWidth, int tcrImHeght, int tcrImRDPI, int tcrImDpth, int tcrImSrce, long tcrHndlPool);

    public native int TcChckMinut(byte[] rptrMnTplt, int[] rptrMnTypc, int[] rptnMnScrc, int tcrMnSrce, long tcrHndlPool);

    public native int UznSynMinut(byte[] rptsIpNmRslt, int tcrIpNmIndx, int tnbIpNmRslt, byte[] rptrIpNmTplt, int[] tcrIpNmTpll, int[] rptnIpNmQlty, int mSetType, long tcrHndlPool);

    public native int TcViewMinut(String sptrWntrType, byte[] rptrMnTplt, int tcrMnSzim, long tcrHndlPool);

    public native int TcViewImMut(byte[] rptsIpImNm, byte[] rptrIpImRslt, int tcrIpImIndx, int tnbIpImRslt, int tcrIpImRDPI, int tcrIpImDpth, int tcrIpImSrce, long tcrHndlPool);

    public native int TcViewMatch(byte[] rptrMnTplt_1, byte[] rptrMnTplt_2, int tcrMnSrce, long tcrHndlPool);

    /**
     * This is the only method here that returns an object. Under JNI the native side may return
     * null, so callers should check the String before use.
     */
    public native String EcEnter(int mPostion, String sptrDatFile, int[] ptnHndlFtrT, int[] ptnHndlFtrR);


    //ss_m_plugin_get_version
    public native int ss_m_plugin_get_version(int[] version, short[] zser);

    //ss_m_plugin_single_get_info
    public native int ss_m_plugin_single_get_info(int[] data);

    //  RED
    /**
     * 比对指纹
     * float[]matching:比对得分float[3]，介于0-1，置信度更高的比对算法得分更准
     * float[] match1:比对算法1得分 ，算法1是美亚指纹比对算法
     * float[] match2:比对算法2得分 ，算法2是UZ指纹比对算法
     * float[] match3:比对算法3得分 ，算法3是贡艾科技指纹术得分
     * byte[] b_template_1:指纹特征1
     * int featureLen1：指纹特征1的长度
     * byte[] b_template_2:指纹特征2
     * int featureLen2：指纹特征2的长度
     * int algoUse:要使用的比对算法，algoUse的值为{美亚，UZ，GA}数组的长度 ->{int:1,int:2,int:3}
     */
    public native int ss_m_plugin_single_compare(float[] matching, byte[] b_template_1, int featureLen1, byte[] b_template_2, int featureLen2, int algoUse);
}
