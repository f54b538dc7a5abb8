/*
 * The HID implementation of IFingerprintFunc, which forwards device operations to an HIDComm and
 * matches features on the host through TCFP. Each device call follows one guard: if the comm is
 * busy it returns TCY_BUSY at once. Otherwise it sets the comm's busy flag, makes one blocking
 * comm call, clears the flag and returns the comm's result unchanged. The flag lives in the shared
 * HIDComm, so every object holding that comm sees it, and tcCancel only signals the comm while the
 * flag is set. Template, enroll-count, security-level, verify, result and tcBooTL operations
 * answer TCY_NSUP.
 */
package com.meldavik.fp.func;

import cn.meldavik.fingerprint.TCFP;

import com.meldavik.fp.comm.HIDComm;
import com.meldavik.fp.comm.MsgCallback;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.FpConst;

public class HIDFuncImpl extends IFingerprintFunc {
    private HIDComm mComm;

    public HIDFuncImpl(HIDComm comm) {
        mComm = comm;
    }

    //获得设备的固件版本信息
    @Override
    public FingerResult tcGetDevFWInfo() {
        if (isBusy()) {
            return new FingerResult(FpConst.TCY_BUSY);
        }
        // The flag is set before the comm call and cleared after it returns normally, so a second
        // caller meanwhile gets TCY_BUSY; an exception from the comm leaves it set.
        mComm.setBusy(true);
        FingerResult result = mComm.getDevInfo();
        mComm.setBusy(false);
        return result;
    }

    //检测设备
    @Override
    public int tcDevDetect(int nPort, String sPort) {
        // Returns 0 without touching the device; both port arguments are ignored.
        return 0;
    }

    //获得设备的SN
    @Override
    public FingerResult tcGetDevSn() {
        if (isBusy()) {
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        FingerResult result = mComm.getDevSn();
        mComm.setBusy(false);
        return result;
    }

    //等待并获得指纹图像
    @Override
    public FingerResult tcGetImage(int nTimeout) {
        if (isBusy()) {
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        FingerResult result = mComm.tcGetImg(nTimeout);
        mComm.setBusy(false);
        return result;
    }

    //是否有手指按压
    @Override
    public int tcIsPressed(int nTimeout) {
        if (isBusy()) {
            // This method returns a bare int, so the busy code comes back as the return value
            // instead of as a result status.
            return FpConst.TCY_BUSY;
        }
        mComm.setBusy(true);
        // nTimeout is not passed on, because the comm's press check takes no timeout.
        int result = mComm.tcIsPressed();
        mComm.setBusy(false);
        return result;
    }

    //从采集到的图像提取指纹特征
    @Override
    public FingerResult tcGetFeature(int nTimeout) {
        if (isBusy()) {
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        FingerResult result = mComm.tcGetFeature(nTimeout);
        mComm.setBusy(false);
        return result;
    }

    //获得指纹特征模板
    @Override
    public FingerResult tcGetTemplate(int nTimeout) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    //设置所需的采集样本个数
    @Override
    public FingerResult tcSetEnrollImageCount(int newCount) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    //匹配指纹
    @Override
    public FingerResult tcMatch(byte[] feature, byte[] template, int security) {
        // Checked first, so an uninitialised comm gives -19 even for null inputs; matching does
        // not take or check the busy flag.
        if (!mComm.isInitOk()) {
            return new FingerResult(-19);
        }

        FingerResult fingerResult = new FingerResult();
        if (feature == null || template == null) {
            // A null feature or template returns TCY_PARA before TCFP is called, since the match
            // needs both arrays and their lengths.
            return fingerResult.setStatus(FpConst.TCY_PARA);
        }

        // The threshold is 60, or the security argument when that is higher. A score below it
        // returns status -1 with the score still set, and one at or above it keeps status 0.
        int matchScore = TCFP.getInstance().TCFP_FeatureMatch(feature, feature.length, template, template.length);
        fingerResult.setScore(matchScore);
        //注意，这里是默认60的安全等级
        return matchScore < Math.max(60, security) ? fingerResult.setStatus(FpConst.TCY_FAIL) : fingerResult;
    }

    //取消当前操作
    @Override
    public int tcCancel() {
        // Cancel is signalled only while an operation holds the busy flag; when the comm is idle
        // nothing happens, and 0 is returned either way.
        if (mComm.isBusy()) {
            mComm.setCancel();
        }
        return 0;
    }

    //检测是否连接
    @Override
    public boolean isConnected() {
        // A busy comm counts as connected without the link being queried while an operation is
        // running.
        if (isBusy()) {
            return true;
        }
        return mComm.isConnected();
    }

    //获取采集指纹结果
    @Override
    public FingerResult tcGetResult() {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    //设置安全等级
    @Override
    public FingerResult tcSetSecurityLevel(int level) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    //验证指纹
    @Override
    public FingerResult tcVerify(long fid, MsgCallback callback, int timeout) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    //设置指纹模板
    @Override
    public FingerResult tcSetTemplate(long fid, byte[] data) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    //注册指纹
    @Override
    public FingerResult tcEnroll(MsgCallback callback, int timeout) {
        if (isBusy()) {
            return new FingerResult(FpConst.TCY_BUSY);
        }
        // Enrollment holds the busy flag for the whole blocking call, with timeout and callback
        // passed to the comm in its own argument order.
        mComm.setBusy(true);
        FingerResult result = mComm.tcEnroll(timeout, callback);
        mComm.setBusy(false);
        return result;
    }

    //判断是否是取消状态
    @Override
    public boolean isCancel() {
        return mComm.isCancel();
    }

    //判断是否忙状态
    @Override
    public boolean isBusy() {
        return mComm.isBusy();
    }

    @Override
    public FingerResult tcBooTL() {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public FingerResult tcHint() {
        // Forwarded without the busy guard, so it can be called while another operation holds the
        // flag.
        return mComm.tcHint();
    }
}
