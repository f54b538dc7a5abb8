package cn.meldavik.algo;

/**
 * 指纹算法接口声明
 */
public class finer {

    static {
        // Runs once, when the class is first initialized. If libTcFiner cannot be found,
        // UnsatisfiedLinkError is thrown here and none of the native methods below can be called.
        System.loadLibrary("TcFiner");
    }

    /**
     * JNI binds each native method by package, class and method name, so renaming any of them
     * breaks the link to the library when the method is called.
     */
    public native int FP_Compress(byte image_source, byte image_type, byte finger_code, byte[] feature_in, int feature_in_len, byte[] feature_out, byte[] len_feature_out);
    public native int FP_Decompress(byte[] feature_in,byte[] feature_out,byte[] feature_out_len);

    public native int FP_GenFeatureFromEmpty1(byte first,byte finger_code,byte[] feature);
    public native int FP_GenFeatureFromEmpty2(byte finger_code,byte[] feature);

    /**
     * 获取指纹算法的版本号信息
     *
     * @param version
     * @return
     */

    public native int FP_GetVersion(byte[] version);

    /**
     * 全局初始化,必须首先调用
     */

    public native int FP_Begin();


    /**
     * 全局结束
     */
    public native int FP_End();

    /**
     * 图像比对
     * @param image1
     * @param image2
     * @param score
     * @return
     */
    public native int FP_ImageMatch(byte[] image1, byte[] image2, float[] score);
    /**
     * 获取图像质量分
     *
     * @param image1
     * @param quality_score
     * @return
     */
    public native int FP_GetQualityScore(byte[] image1, byte[] quality_score);

    /**
     * 特征提取
     * @param image_source
     * 指纹图像类型 0 -- 灰度图，1 -- 红光图，默认灰度为0x0
     * @param image_type
     * 输入图像的类型 1 -- BMP; 2 -- TIF; 3 -- JP2
     * @param image
     * 输入——原始图像    输出——空
     * @param feature
     * 输入——空          输出——特征值(用于比对的特征值)
     * @return
     */

    public native int FP_FeatureExtract(byte image_source, byte image_type, byte[] image, byte[] feature);

    /**
     * 指纹特征比对函数,比较两个特征模板，并将比对得分返回
     * @param feature1
     * @param feature2
     * @param score
     * @return
     */

    public native int FP_FeatureMatch(byte[] feature1,byte[] feature2, float[] score);


    //------------------------------------------------------------------------------------------------
    public native int TcViewVersn(int[] ptcnVersionMajor, int[] ptcnVersionMinor, short[] ptcnVersionBuild);

    public native int TcSetDatFile(String sptrDatFile, int tnn, int cdIdtn);

    /**
     * A native call cannot write back through a long parameter, so the pool handle comes back in
     * ppcrHndlPool[0]. That value is the tcrHndlPool passed to the later Tc and Uzn calls and to
     * TcViewDexit.
     */
    public native int TcViewDinit(long[] ppcrHndlPool);

    public native int TcViewDexit(long tcrHndlPool);

    public native int TcViewDetct(long tcrHndlDtct, byte[] rptrImData, int tcrImWidth, int tcrImHeght, int tcrImRDPI, int tcrImDpth, int tcrImSrce, long tcrHndlPool);

    public native int TcChckMinut(byte[] rptrMnTplt, int[] rptrMnTypc, int[] rptnMnScrc, int tcrMnSrce, long tcrHndlPool);

    public native int UznSynMinut(byte[] rptsIpNmRslt, int tcrIpNmIndx, int tnbIpNmRslt, byte[] rptrIpNmTplt, int[] tcrIpNmTpll, int[] rptnIpNmQlty, int mSetType, long tcrHndlPool);

    public native int TcViewMinut(String sptrWntrType, byte[] rptrMnTplt, int tcrMnSzim, long tcrHndlPool);

    public native int TcViewImMut(byte[] rptsIpImNm, byte[] rptrIpImRslt, int tcrIpImIndx, int tnbIpImRslt, int tcrIpImRDPI, int tcrIpImDpth, int tcrIpImSrce, long tcrHndlPool);

    public native int TcViewMatch(byte[] rptrMnTplt_1, byte[] rptrMnTplt_2, int tcrMnSrce, long tcrHndlPool);//指纹比对(指纹模板1，指纹模板2，mSetType，tcrHndlPool)

    /**
     * Its handle arguments are int[], unlike the long tcrHndlPool, so the pool handle cannot be
     * passed in their place.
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
