/*
 * Adds empty plug, unplug and disconnect hooks to OnConnectListener; subclasses override only what
 * they need.
 */
package com.meldavik.fp.util;

import android.hardware.usb.UsbDevice;

public abstract class OnUsbConnectListener implements OnConnectListener {

	/**
	 * 设备插入
	 */
	public void onAttach(UsbDevice usbDevice){}

	/**
	 * 设备拔除
	 */
	public void onDettach(UsbDevice usbDevice){}

	public void onDisconnected(){}
}
