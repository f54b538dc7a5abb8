/*
 * Finds a supported fingerprint reader among the attached USB devices, opens it and hands a ready
 * ICBCFingerClient to a registered OnConnectListener. connectDevice runs enumerateDevice,
 * findInterface, assignEndpoint and openDevice in that order, and each step reads the device,
 * interface or endpoints stored by the step before it. When permission is missing, openDevice asks
 * for it and returns, and the broadcast receiver resumes at openDevice once access is granted. The
 * one shared instance holds the connection, the client and the busy flags that disconnectDevice
 * clears. Results go to the listener, with disconnection posted to the main thread, while read and
 * write move raw bytes over the chosen endpoints.
 */
package com.meldavik.fp.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import cn.meldavik.fingerprint.TCFP;

import com.meldavik.fp.client.ICBCFingerClient;
import com.meldavik.fp.comm.HidICBCComm;
import com.meldavik.fp.comm.HidIDCComm;
import com.meldavik.fp.func.HidICBCFuncImpl;
import com.meldavik.fp.func.IFingerprintFunc;
import com.meldavik.fp.util.usb.DeviceFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ICBCUSBUtil {

	private static final String TAG = ICBCUSBUtil.class.getSimpleName();
	/**
	 * The permission PendingIntent and the receiver's filter both use this action, so they must
	 * match for the grant result to reach usbReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.techshino.fp.ACTION_USB";

	/**
	 * enumerateDevice overwrites this for some product ids. Only ICBC_HID leads to a client in
	 * openDevice, and HID makes disconnectDevice skip releaseInterface.
	 */
	private Protocol mProtocol = Protocol.SIMPLE;

	/**
	 * Every pair below shares one vendor id, so in enumerateDevice the product id alone picks the
	 * device. The 0, 1 and 2 pairs leave mProtocol as it was, while the others each set their own
	 * protocol.
	 */
	public static final int VENDOR_ID0 = 29535;
	public static final int PRODUCT_ID0 = 4865;

	public static final int VENDOR_ID1 = 29535;
	public static final int PRODUCT_ID1 = 4867;

	public static final int VENDOR_ID2 = 29535;
	public static final int PRODUCT_ID2 = 61185;

	public static final int HID_VENDOR_ID = 29535;
	public static final int HID_PRODUCT_ID = 4866;

	public static final int HID_VENDOR_ID1 = 29535;
	public static final int HID_PRODUCT_ID1 = 4875;


	public static final int HID_VENDOR_ID2 = 29535;
	public static final int HID_PRODUCT_ID2 = 4878;

	public static final int VENDOR_ID3 = 29535;
	public static final int PRODUCT_ID3 = 4876;

	public static enum Protocol {
		SIMPLE, HID, TWO,SIMPLE_IDC,HID_IDC,ICBC_HID
	}

	private static ICBCUSBUtil sInstance;

	private Context mContext;
	private UsbManager mUsbManager;
	private UsbDevice mUsbDevice;
	private UsbInterface mInterface;
	private UsbDeviceConnection mDeviceConnection;

	/**
	 * While this list is empty, getDeviceList() returns every attached device.
	 */
	private List<DeviceFilter> mDeviceFilters = new ArrayList<>();

	private int mVendorId;
	private int mProductId;

	private UsbEndpoint mEpOut;
	private UsbEndpoint mEpIn;

	private ICBCFingerClient mClient;
	private IFingerprintFunc mFingerprintFunc;
	private OnConnectListener mConnectListener;
	private Handler mUIHandler;
	private TCFP mTcfp;

	/**
	 * Guards unRegisterMonitor, because unregisterReceiver throws IllegalArgumentException for a
	 * receiver that is not registered.
	 */
	private boolean isRegisterMonitor = false;
	/**
	 * While either flag is set, checkDeviceState refuses a new connectDevice call.
	 */
	private boolean isConnecting = false;
	private boolean isClosing = false;

	private ICBCUSBUtil(@NonNull Context context) {
		mContext = context;
		mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		// Bound to the main looper, so the delayed device check and the disconnect callback run on
		// the UI thread.
		mUIHandler = new Handler(mContext.getMainLooper());
	}

	/**
	 * Created lazily on the first call, which supplies the context that is kept. Later calls
	 * ignore their argument.
	 */
	public static ICBCUSBUtil getInstance(@NonNull Context context) {
		if (sInstance == null) {
			sInstance = new ICBCUSBUtil(context);
		}
		return sInstance;
	}

	public void setProtocol(Protocol protocol) {
		mProtocol = protocol;
	}

	public void setConnectListener(OnConnectListener connectListener) {
		mConnectListener = connectListener;
	}

	public List<UsbDevice> getDeviceList() throws IllegalStateException {
		return getDeviceList(mDeviceFilters);
	}

	/**
	 * For each device, the first filter that matches decides the outcome: an exclude filter drops
	 * the device and an include filter keeps it. A device that matches no filter is left out. For
	 * example, with filters [exclude A, include B], a device matching both A and B is dropped.
	 */
	public List<UsbDevice> getDeviceList(List<DeviceFilter> filters) throws IllegalStateException {
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		List<UsbDevice> result = new ArrayList<>();
		if (deviceList != null) {
			if (filters == null || filters.isEmpty()) {
				result.addAll(deviceList.values());
			} else {
				for (UsbDevice device : deviceList.values()) {
					for (DeviceFilter filter : filters) {
						if (filter != null && filter.matches(device)) {
							if (!filter.isExclude) {
								result.add(device);
							}
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * The check runs 1000 ms later and reports devices that were already plugged in through
	 * onAttach, since attach broadcasts only cover later changes.
	 */
	public void registerMonitor() {
		isRegisterMonitor = true;

		IntentFilter usbFilter = new IntentFilter(ACTION_USB_PERMISSION);
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

		mContext.registerReceiver(usbReceiver, usbFilter);

		mUIHandler.postDelayed(mDeviceCheckRunnable, 1000);
	}

	public void unRegisterMonitor() {
		if (isRegisterMonitor) {
			mContext.unregisterReceiver(usbReceiver);
			isRegisterMonitor = false;
		}
	}

	/**
	 * Returns early when checkDeviceState finds a busy state, which it has already reported. It
	 * also returns early when a client is already connected, and then onConnected is sent again.
	 * If permission is missing, the sequence stops inside openDevice, and the receiver finishes it
	 * later.
	 */
	public void connectDevice() {
		Logs.i(TAG, "connectDevice...");
		if (this.checkDeviceState()) {
			Logs.i(TAG, "1已连接");
			return;
		}
		if (mClient != null && mClient.isConnected()) {
			Logs.i(TAG, "2已连接");
			this.connected();
			return;
		}

		isConnecting = true;
		this.enumerateDevice();
		this.findInterface();
		this.assignEndpoint();
		this.openDevice();
		isConnecting = false;
	}

	/**
	 * Cancels first so a running operation can end, then on a background thread polls every 100 ms
	 * until the client is no longer busy before closing. This keeps the caller's thread free.
	 */
	public void asynDisconnectDevice() {
		if (mClient != null) {
			mClient.tcCancel();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (mClient != null && mClient.isBusy()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				disconnectDevice();
			}
		}).start();

	}

	/**
	 * Synchronized so the background thread from asynDisconnectDevice and a direct call cannot
	 * interleave. The interface is released before close, and the client is dropped only when a
	 * connection existed.
	 */
	public synchronized void disconnectDevice() {
		if (mClient != null) {
			mClient.tcCancel();
		}

		isClosing = true;
		if (mDeviceConnection != null) {
			if (mProtocol != Protocol.HID) {
				mDeviceConnection.releaseInterface(mInterface);
			}

			mDeviceConnection.close();
			mDeviceConnection = null;
			mClient = null;
			mFingerprintFunc = null;
		}

		if (mTcfp != null) {
			mTcfp.TCFP_UnInit();
			mTcfp = null;
		}

		isClosing = false;

		if (mConnectListener != null) {
			// The listener is checked again inside the post because it may be replaced or cleared
			// before the runnable runs.
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mConnectListener != null) {
						mConnectListener.onDisconnected();
					}
				}
			});
		}

		Logs.i(TAG, "disconnectDevice...");
	}

	/**
	 * A true result means the caller must not connect, and the failure has already been reported.
	 */
	private boolean checkDeviceState() {
		if (isConnecting || isClosing || (mClient != null && mClient.isBusy())) {
			this.connectFailed("设备忙");
			return true;
		}

		return false;
	}

	/**
	 * There is no break, so when several devices match, the last one in the map's iteration order
	 * wins and decides the protocol. If nothing matches, mUsbDevice keeps whatever device it held
	 * before.
	 */
	private void enumerateDevice() {
		if (mUsbManager == null) {
			return;
		}

		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		if (!deviceList.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			Iterator<UsbDevice> iterator = deviceList.values().iterator();
			UsbDevice device = null;
			while (iterator.hasNext()) {
				device = iterator.next();
				sb.append(device.toString());
				sb.append("\n");

				Logs.d(TAG, "DeviceInfo: " + device.getVendorId() + " , " + device.getProductId());
				if ((device.getVendorId() == VENDOR_ID0) && (device.getProductId() == PRODUCT_ID0)) {
					mUsbDevice = device;
					Logs.d(TAG, "枚举设备成功");
				} else if ((device.getVendorId() == VENDOR_ID1) && (device.getProductId() == PRODUCT_ID1)) {
					mUsbDevice = device;
					Logs.d(TAG, "枚举设备成功");
				} else if ((device.getVendorId() == HID_VENDOR_ID) && (device.getProductId() == HID_PRODUCT_ID)) {
					mUsbDevice = device;
					setProtocol(Protocol.HID);
					Logs.d(TAG, "枚举设备成功");
				} else if ((device.getVendorId() == VENDOR_ID2) && (device.getProductId() == PRODUCT_ID2)) {
					mUsbDevice = device;
					Logs.d(TAG, "枚举设备成功");
				} else if ((device.getVendorId() == VENDOR_ID3) && (device.getProductId() == PRODUCT_ID3)) {
					setProtocol(Protocol.SIMPLE_IDC);
					mUsbDevice = device;
					Logs.d(TAG, "枚举设备成功");

				}else if ((device.getVendorId() == HID_VENDOR_ID1) && (device.getProductId() == HID_PRODUCT_ID1)) {
					setProtocol(Protocol.ICBC_HID);
					mUsbDevice = device;
					Logs.d(TAG, "枚举设备成功");

				}else if ((device.getVendorId() == HID_VENDOR_ID2) && (device.getProductId() == HID_PRODUCT_ID2)){
					setProtocol(Protocol.HID_IDC);
					mUsbDevice = device;
					Logs.d(TAG, "枚举设备成功 hid_idc");
					}
			}
		}

	}

	/**
	 * Only interface 0 is kept, so later iterations have no effect. A device with zero interfaces
	 * leaves mInterface as it was.
	 */
	private void findInterface() {
		if (mUsbDevice != null) {
			Logs.d(TAG, "interfaceCounts : " + mUsbDevice.getInterfaceCount());
			UsbInterface intf = null;

			for (int i = 0; i < mUsbDevice.getInterfaceCount(); i++) {
				intf = mUsbDevice.getInterface(i);
				if (i == 0) {
					mInterface = intf;
					Logs.d(TAG, "找到我的设备接口：" + mInterface.getId());
				}
			}
		} else {
			this.connectFailed("未找到设备");
		}

	}

	/**
	 * Bulk and interrupt endpoints are both accepted, and the last one in each direction wins. For
	 * example, an interface with bulk out, bulk in and interrupt in ends up with mEpIn set to the
	 * interrupt endpoint.
	 */
	private void assignEndpoint() {
		if (mUsbDevice == null) return;

		// Endpoints of an earlier device must not stand in for ones this interface lacks.
		mEpOut = null;
		mEpIn = null;
		if (mInterface != null) {
			UsbEndpoint ep = null;
			for (int i = 0; i < mInterface.getEndpointCount(); i++) {
				ep = mInterface.getEndpoint(i);
				Logs.i(TAG, "type:" + ep.getType());
				Logs.i(TAG, "direction:" + ep.getDirection());
				if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
						mEpOut = ep;
					} else {
						mEpIn = ep;
					}
				}

				if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
					if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
						mEpOut = ep;
					} else {
						mEpIn = ep;
					}
				}
			}
		} else {
			this.connectFailed("未找到设备接口");
		}

	}

	private void openDevice() {
		if (mInterface != null) {
			UsbDeviceConnection conn = null;
			if (!mUsbManager.hasPermission(mUsbDevice)) {
				// The grant or denial comes back as an ACTION_USB_PERMISSION broadcast, and on a
				// grant usbReceiver calls openDevice again.
				PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
				mUsbManager.requestPermission(mUsbDevice, pi);
				return;
			}

			conn = mUsbManager.openDevice(mUsbDevice);
			if (conn == null) {
				Logs.e(TAG, "打开设备失败");
				this.connectFailed("打开设备失败");
				return;
			}
			// Passing true asks Android to detach any kernel driver holding the interface so this
			// connection can claim it.
			if (conn.claimInterface(mInterface, true)) {
				mDeviceConnection = conn;
				Logs.d(TAG, "打开设备成功");

				if (mEpIn == null || mEpOut == null) {
					this.connectFailed("找不到设备节点");
					return;
				}

				// Only ICBC_HID builds a client here; other protocols are reported as a failure.
				if (mProtocol == Protocol.ICBC_HID) {
					Logs.i(TAG, "icbc hid...");
					HidICBCComm comm = new HidICBCComm(mDeviceConnection, mEpIn, mEpOut);
					HidICBCFuncImpl func = new HidICBCFuncImpl(comm);
					mClient = new ICBCFingerClient(func, mContext);
					// The comm is marked ready and cleared before connected() passes the client to
					// the listener.
					comm.setInitOk(true);
					comm.clear();
				} else {
					this.connectFailed("不支持的设备协议");
					return;
				}

				this.connected();
			} else {
				conn.close();
				this.connectFailed("获取目标接口失败");
				return;
			}

		}
	}

	/**
	 * Bus and device numbers come from the last two path segments, so "/dev/bus/usb/001/005" gives
	 * busnum 1 and devnum 5. An empty name leaves both at 0. Any result of zero or above counts as
	 * success.
	 */
	private boolean initTCFP() {

		String name = mUsbDevice.getDeviceName();
		String[] segments;
		int busnum = 0;
		int devnum = 0;
		if (!TextUtils.isEmpty(name)) {
			// device name ends with ".../<bus>/<device>"
			segments = name.split("/");
			busnum = Integer.parseInt(segments[segments.length - 2]);
			devnum = Integer.parseInt(segments[segments.length - 1]);
		}
		int fd = mDeviceConnection.getFileDescriptor();
		Logs.i(TAG, "fd = " + fd);

		int[] hRet = new int[1];
		int[] hCfg = new int[]{16580611, fd, busnum, devnum};
		int result = TCFP.getInstance().TCFP_Init(0, null, hCfg, hRet);
		Logs.i(TAG, "TCFP_Init result = " + result);
		return result >= 0;
	}

	private void connected() {
		if (mConnectListener != null) {
			mConnectListener.onConnected(mClient);
		}
	}

	private void connectFailed(String msg) {
		if (mConnectListener != null) {
			mConnectListener.onConnectFailed(-1, msg);
		}
	}

	private void attach(UsbDevice usbDevice) {
		if (mConnectListener != null) {
			mConnectListener.onAttach(usbDevice);
		}
	}

	private void dettach(UsbDevice usbDevice) {
		if (mConnectListener != null) {
			mConnectListener.onDettach(usbDevice);
		}
	}

	/**
	 * A grant reopens the device only when the intent carries it, and a denial is reported as a
	 * connect failure. The synchronized block locks the receiver object, not this util.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							openDevice();
						}
					} else {
						connectFailed("用户拒绝访问");
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				attach(device);
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				dettach(device);
			}
		}
	};

	/**
	 * Runs once per registerMonitor call and posts a separate attach callback for each device in
	 * the filtered list.
	 */
	private final Runnable mDeviceCheckRunnable = new Runnable() {
		@Override
		public void run() {
			List<UsbDevice> devices = getDeviceList();
			int n = devices.size();
			for (int i = 0; i < n; i++) {
				final UsbDevice device = devices.get(i);
				mUIHandler.post(new Runnable() {
					@Override
					public void run() {
						attach(device);
					}
				});
			}
		}
	};

	protected void showTmsg(String string) {
		Toast.makeText(mContext, string, Toast.LENGTH_SHORT).show();
	}

	public int read(byte[] pbReadOutBuf, int nStartPos, int nWantReadLen) {
		// Uses a default timeout of 2000 ms.
		return this.read(pbReadOutBuf, nStartPos, nWantReadLen, 2000);
	}

	public int read(byte[] pbReadOutBuf, int nStartPos, int nWantReadLen, int timeout) {
		// A negative return means the transfer failed. Otherwise it is the number of bytes
		// transferred, stored from nStartPos on.
		return mDeviceConnection.bulkTransfer(mEpIn, pbReadOutBuf, nStartPos, nWantReadLen, timeout);
	}

	public int write(byte[] data) {
		// Sends the whole array in one bulk transfer on mEpOut with a 2000 ms timeout. It returns
		// the number of bytes sent, or a negative value on failure.
		return mDeviceConnection.bulkTransfer(mEpOut, data, data.length, 2000);
	}

	/**
	 * onDisconnected always arrives on the main thread. The other callbacks run on whichever
	 * thread triggered them, such as the caller of connectDevice or the broadcast receiver.
	 */
	public interface OnConnectListener {
		void onConnected(ICBCFingerClient client);

		void onConnectFailed(int code, String msg);

		void onAttach(UsbDevice device);

		void onDettach(UsbDevice device);

		void onDisconnected();

	}

	HidIDCComm mHidIDCComm;
}
