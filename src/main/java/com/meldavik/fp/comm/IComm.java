/*
 * Abstract base for a fingerprint-reader transport. Subclasses supply raw read, write and cancel
 * checks, and inherit default image and template sizes, a synchronized busy flag, and two
 * independent deadline timers, one per communication step and one per whole operation. Each timer
 * is armed with a positive timeout and then polled with no argument.
 */
package com.meldavik.fp.comm;

/**
 * 通信基类
 * 
 */
public abstract class IComm {
	public abstract int read(byte[] pbReadOutBuf, int nStartPos,
			int nWantReadLen);
	public abstract int write(byte[] data);
	public abstract boolean isCancel();
	protected int nTemplateMaxSize = 256;	
	protected int nFpImgWidth = 152;
	protected int nFpImgHeight = 200;
	/**
	 * Computed once at construction as 152 * 200 = 30400, so later changes to width or height do
	 * not update it.
	 */
	protected int nFpImgMaxSize = nFpImgHeight * nFpImgWidth;
	protected int	nCancelFlag = 0;

	protected int nTimeoutOfFunc = 18000;
	protected int nTimeoutOfComm = 5000;

	protected long lnTmCommEnd = 0, lnTmFuncEnd = 0;
	// 设备忙标志
	private boolean bDevIsBusy = false;
	
	/**
	 * 检测设备是否处于忙
	 * @return
	 */
	public synchronized boolean isBusy(){
		return this.bDevIsBusy;		
	}
	/**
	 * 设置设备busy状态
	 * @param bSetVal
	 */
	public synchronized void setBusy(boolean bSetVal){
		this.bDevIsBusy=bSetVal;
	}
	/**
	 * A positive value arms the deadline (for example 5000 at time t ends at t+5000) and returns
	 * false. Zero sets the deadline to 0, so later polls return true at once. Negative values only
	 * poll.
	 */
	protected boolean isCommTimeout(int nTimeoutKeep) {
		if (nTimeoutKeep > 0) {
			nTimeoutOfComm = nTimeoutKeep;
			lnTmCommEnd = System.currentTimeMillis() + nTimeoutKeep;
			return false;
		}

		if (nTimeoutKeep == 0) {
			lnTmCommEnd = 0;
			return false;
		}
		if (System.currentTimeMillis() > lnTmCommEnd)
			return true;
		else
			return false;
	}

	protected boolean isCommTimeout() {
		return isCommTimeout(-1);
	}

	/**
	 * Same protocol as isCommTimeout, but it uses its own fields, so the two deadlines never
	 * affect each other.
	 */
	protected boolean isFuncTimeout(int nTimeoutKeep) {
		if (nTimeoutKeep > 0) {
			nTimeoutOfFunc = nTimeoutKeep;
			lnTmFuncEnd = System.currentTimeMillis() + nTimeoutKeep;
			return false;
		}

		if (nTimeoutKeep == 0) {
			lnTmFuncEnd = 0;
			return false;
		}
		if (System.currentTimeMillis() > lnTmFuncEnd)
			return true;
		else
			return false;
	}

	protected boolean isFuncTimeout() {
		return isFuncTimeout(-1);
	}
	
}
