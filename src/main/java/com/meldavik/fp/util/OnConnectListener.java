/*
 * Reports the outcome of an open: a ready client, or an error code with a message.
 */
package com.meldavik.fp.util;

import com.meldavik.fp.client.TcFingerClient;

public interface OnConnectListener {
	/**
	 * 连接成功
	 */
	public void onConnected(TcFingerClient client);

	/**
	 * 连接失败
	 */
	public void onConnectFailed(int errCode, String msg);
}
