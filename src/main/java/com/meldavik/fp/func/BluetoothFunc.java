/*
 * A Bluetooth implementation of the IFingerprintFunc operations that answers almost every call
 * without touching the device. Each FingerResult-returning operation except tcHint returns a fresh
 * result with status FpConst.TCY_NSUP, the int operations return 0, and isConnected and isCancel
 * return false. isBusy is the only method that reads the BluetoothComm passed to the constructor.
 * Callers must check the status of each result instead of assuming any data was captured.
 */
package com.meldavik.fp.func;

import com.meldavik.fp.comm.BluetoothComm;
import com.meldavik.fp.comm.MsgCallback;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.FpConst;

public class BluetoothFunc extends IFingerprintFunc {
    private static final String TAG = BluetoothFunc.class.getSimpleName();

    private BluetoothComm mComm;

    public BluetoothFunc(BluetoothComm comm) {
        mComm = comm;
    }

    //获得设备的固件版本信息
    @Override
    public FingerResult tcGetDevFWInfo() {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    //检测设备
    @Override
    public int tcDevDetect(int nPort, String sPort) {
        // Returns 0 without probing anything; both port arguments are ignored.
        return 0;
    }

    //获得设备的SN
    @Override
    public FingerResult tcGetDevSn() {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    //等待并获得指纹图像
    @Override
    public FingerResult tcGetImage(int nTimeout) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    //是否有手指按压
    @Override
    public int tcIsPressed(int nTimeout) {
        // Returns 0 at once without waiting, and nTimeout is not used.
        return 0;
    }

    //从采集到的图像提取指纹特征
    @Override
    public FingerResult tcGetFeature(int nTimeout) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    //获得指纹特征模板
    @Override
    public FingerResult tcGetTemplate(int nTimeout) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    //取消当前操作
    @Override
    public int tcCancel() {
        // Returns 0 without reaching mComm, so a running Bluetooth operation is not signalled.
        return 0;
    }

    //检测是否连接
    @Override
    public boolean isConnected() {

        // Returns false no matter what state mComm holds.
        return false;
    }

    //获取采集指纹结果
    @Override
    public FingerResult tcGetResult() {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    //设置所需的采集样本个数
    @Override
    public FingerResult tcSetEnrollImageCount(int newCount) {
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
        return new FingerResult(FpConst.TCY_NSUP);
    }

    //判断是否是取消状态
    @Override
    public boolean isCancel() {
        return false;
    }

    //判断是否忙状态
    @Override
    public boolean isBusy() {
        // Busy state comes from the shared comm object, so a busy flag set elsewhere on that comm
        // is reported here.
        return mComm.isBusy();
    }

    @Override
    public FingerResult tcBooTL() {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public FingerResult tcHint() {
        // Returns null rather than a TCY_NSUP result, so callers of tcHint on this class must
        // null-check before reading a status.
        return null;
    }
}
