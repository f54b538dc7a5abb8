/*
 * Finds, opens and tracks USB fingerprint readers whose vendor and product IDs equal VENDOR_ID1
 * and PRODUCT_ID1, and wraps each opened device in a TcFingerClient kept in a map keyed by
 * UsbDevice. connectDevice enumerates the matching devices into a candidate list and tries the
 * first one. openDevice either asks for permission, in which case the broadcast receiver resumes
 * the open once access is granted, or claims interface 0, picks bulk or interrupt endpoints, reads
 * an identifier through tcGetDevFlash and compares it with the wanted id. On a mismatch or an open
 * failure, openNextDevice drops the head candidate and retries the next one on the main thread
 * until none are left. Results reach the listener through onConnected and onConnectFailed; plug
 * events and disconnects reach it only when it is an OnUsbConnectListener, and registerMonitor
 * must run for permission answers and plug events to arrive.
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

import cn.meldavik.fingerprint.TCFP;

import com.meldavik.fp.client.TcFingerClient;
import com.meldavik.fp.comm.SimpleComm;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.func.IFingerprintFunc;
import com.meldavik.fp.func.SimpleFuncImpl;
import com.meldavik.fp.util.usb.DeviceFilter;
import com.techshino.fingerprint.FPConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MutilUSBUtils {

    private static final String TAG = MutilUSBUtils.class.getSimpleName();

    private Context mContext;
    private UsbManager mUsbManager;
    /**
     * Candidates from the last enumerateDevice call, null until the first connect; openNextDevice
     * removes the head after each failure and retries the new head.
     */
    private List<UsbDevice> mSelectedUsbDevices;
    /**
     * While this list is empty, the no-argument getDeviceList returns every attached device,
     * matching IDs or not.
     */
    private List<DeviceFilter> mDeviceFilters = new ArrayList<>();
    /**
     * One client per opened device; openDevice consults it to refuse a second open of the same
     * device, and unplug, disconnectDevice and asynDisconnectAllDevice remove entries from it.
     */
    private Map<UsbDevice, TcFingerClient> mClientMap = new HashMap<>();
    /**
     * A single listener, replaced by each setConnectListener call; every callback path checks it
     * for null first.
     */
    private OnConnectListener mConnectListener;

    /**值,所有的VID相同，因为是同一款设备嘛！*/
    public static final int VENDOR_ID1 = 0x735F;
    /**各个设备的PID*/
    public static final int PRODUCT_ID1 = 0x1303;

    /**
     * Handler on the main looper, used to post the startup device scan, open retries and
     * onDisconnected callbacks to the UI thread.
     */
    private Handler mUIHandler;


    /**
     * 单例模式的实例
     */
    private static volatile MutilUSBUtils sInstance = null;
    /**
     * Guards unRegisterMonitor so the receiver is only unregistered after registerMonitor has run.
     */
    private boolean isRegisterMonitor = false;
    private boolean isConnecting = false;
    private boolean isClosing = false;
    /**
     * Identifier the current connect is looking for; empty means any matching device is accepted.
     * The permission receiver and openNextDevice pass it back into openDevice, and a successful
     * open overwrites it with the opened device's identifier.
     */
    private String mId; 



    /**
     * The UsbManager and main-thread Handler are derived from the given context once and kept for
     * the singleton's lifetime.
     */
    private MutilUSBUtils(@NonNull Context context){
        mContext = context;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mUIHandler = new Handler(mContext.getMainLooper());
    }


    /** 获取此类的实例 */
    public static MutilUSBUtils getInstance(@NonNull Context context){
        // Double-checked locking on the class, with sInstance volatile, so concurrent first calls
        // create one instance; later calls ignore their context argument.
        if(sInstance == null){
            synchronized (MutilUSBUtils.class) {
                if(sInstance == null) {
                    sInstance = new MutilUSBUtils(context);
                }
            }
        }
        return sInstance;
    }


    /**
     * 授权动作
     */
    private static final String  ACTION_USB_PERMISSION = "com.techshino.fp.ACTION_USB";

    /**
     * 广播接收者，接收授权信息和设备插拔信息。可以添加其他动作来监听。
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        // Runs on the main thread for the broadcasts registered in registerMonitor.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {//收到的是授权信息，
                // Locks the anonymous receiver object, not the MutilUSBUtils instance, so it does
                // not exclude the synchronized connect and disconnect methods.
                synchronized (this) {
                    //获取设备
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    //检查是否已经授权
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    // A grant resumes the open that requestPermission deferred, using the id of
                    // the connect that asked; a denial is reported as -5.
                    if (granted) {
                        if(usbDevice != null){
                            openDevice(usbDevice, mId);
                        }
                    } else {
                        connectFailed(-5, "用户拒绝访问");
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {//收到的是插入设备的信息，可以根据设备的属性取出确定要连接的USB
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only notifies the listener; plugging a device in does not open it.
                attach(usbDevice);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Logs.e(TAG , "DETACHED...");
                //收到的是拔除设备的信息，如果是当前连接的USB,则关闭USB
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // The client of an unplugged device is closed and dropped from the map before the
                // listener hears of it, so a later connect is not refused as already open.
                if(mClientMap.containsKey(usbDevice)){
                    mClientMap.get(usbDevice).close();
                    mClientMap.remove(usbDevice);
                    Logs.e(TAG, "设备掉线，关闭设备...");
                }
                dettach(usbDevice);

            }
        }
    };

    /**
     * 监听设备是否已经连接的Runnable
     */
    private final Runnable mDeviceCheckRunnable = new Runnable() {

        @Override
        public void run() {
            // Uses mDeviceFilters, so every attached device is reported, not only readers with the
            // expected IDs.
            List<UsbDevice> devices = getDeviceList();
            for(int i = 0, n = devices.size(); i < n; i++){
                final UsbDevice device = devices.get(i);
                // Each device is posted as its own attach call on the main thread, as if it had
                // just been plugged in.
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        attach(device);
                    }
                });
            }
        }
    };

    /**
     * 设置一个连接的监听
     */
    public void setConnectListener(OnConnectListener connectListener) {
        mConnectListener = connectListener;
    }

    /**
     * 获取没有指定任何filter的设备
     */
    public List<UsbDevice> getDeviceList()
            throws IllegalStateException {
        return getDeviceList(mDeviceFilters);
    }

    /**
     * 枚举设备
     */
    public List<UsbDevice> getDeviceList(final List<DeviceFilter> filters)
            throws IllegalStateException {
        // A device is decided by the first non-null filter that matches it: an include filter adds
        // it, an exclude filter drops it, and either ends the search for that device; devices
        // matching no filter are dropped. E.g. with [F1 exclude, F2 include] and a device matching
        // both, F1 matches first, so the device is left out.
        final HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        final List<UsbDevice> result = new ArrayList<UsbDevice>();
        if (deviceList != null) {
            // Null or empty filters return every device unfiltered.
            if (filters == null || filters.isEmpty()) {
                result.addAll(deviceList.values());
            } else {
                for (final UsbDevice device : deviceList.values()) {
                    for (final DeviceFilter filter : filters) {
                        if ((filter != null) && filter.matches(device)) {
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
     * 注册设备插拔监听
     */
    public void registerMonitor(){
        // Set before registering so unRegisterMonitor knows the receiver is registered.
        isRegisterMonitor = true;

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(usbReceiver, filter);

        // A single scan, one second after registration, reports devices that were already plugged
        // in, since no ATTACHED broadcast arrives for them; the scan is not repeated.
        mUIHandler.postDelayed(mDeviceCheckRunnable, 1000);
    }

    /**
     * 解除注册监听设备插拔广播
     */
    public void unRegisterMonitor(){
        if(isRegisterMonitor){
            mContext.unregisterReceiver(usbReceiver);
            isRegisterMonitor = false;
        }
    }



    /**
     * 枚举设备，并打开第一个PID和VID都匹配的设备
     */
    public synchronized void connectDevice() {

        Logs.i(TAG, "connectDevice...");
        // An empty id means the first matching device is opened, whatever identifier it reports.
        mId = "";
        isConnecting = true;
        /*
         * 二、枚举设备
         */
        enumerateDevice();
        // Fails with -4 when no attached device has the expected vendor and product IDs.
        if (mSelectedUsbDevices.isEmpty()) {
            connectFailed(-4, "未找到设备");
            return;
        }
        UsbDevice usbDevice = mSelectedUsbDevices.get(0);
        // If permission has to be requested, the open completes later in the receiver, so
        // returning from here does not mean the device is connected.
        openDevice(usbDevice, "");
        isConnecting = false;
    }

    /**
     * 枚举设备，并打开PID和VID都匹配且标识与id相同的设备
     */
    public synchronized void connectDevice(String id) {

        Logs.i(TAG, "connectDevice...");
        // A non-empty id makes openDevice compare each candidate's identifier and move on to the
        // next candidate when they differ.
        mId = id;
        isConnecting = true;
        /*
         * 二、枚举设备
         */
        enumerateDevice();
        if (mSelectedUsbDevices.isEmpty()) {
            connectFailed(-4, "未找到设备");
            return;
        }
        UsbDevice usbDevice = mSelectedUsbDevices.get(0);
        openDevice(usbDevice, id);
        isConnecting = false;
    }

    /**
     * 异步关闭指定设备
     */
    public void asynDisconnectDevice(final TcFingerClient client) {
        // Cancels the running operation, then on an executor thread polls isBusy every 100 ms
        // until the client is idle and calls disconnectDevice, so the caller never blocks; a null
        // client reaches disconnectDevice, which returns at once.
        if (client != null)
            client.tcCancel();
        ExecutorUtil.exec(new Runnable() {

            @Override
            public void run() {
                while (client != null && client.isBusy()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                disconnectDevice(client);
            }
        });
    }

    /**
     * 异步关闭所有设备
     */
    public synchronized void asynDisconnectAllDevice() {
        Logs.e(TAG, "asynDisconnectAllDevice, clientMap.size = " + mClientMap.size());
        ExecutorUtil.exec(new Runnable() {

            @Override
            public void run() {
                // Each client is closed through releaseDevice, which skips TCFP_UnInit, and the
                // map is cleared once after the loop instead of entry by entry.
                Set<Map.Entry<UsbDevice, TcFingerClient>> entries = mClientMap.entrySet();
                Iterator<Map.Entry<UsbDevice, TcFingerClient>> iterator = entries.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<UsbDevice, TcFingerClient> entry = iterator.next();
                    TcFingerClient client = entry.getValue();
                    // Cancel first, as asynDisconnectDevice does, so the busy-wait can finish.
                    if (client != null)
                        client.tcCancel();
                    // Blocks this executor thread until the client finishes, checking every 100
                    // ms.
                    while (client != null && client.isBusy()) {

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    releaseDevice(entry.getValue());
                }
                mClientMap.clear();
                // onDisconnected is posted once for all devices, not once per device.
                if (mConnectListener != null)
                    mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread because the listener may have been
                        // replaced or cleared after the post.
                        if (mConnectListener != null && mConnectListener instanceof OnUsbConnectListener) {
                            ((OnUsbConnectListener) mConnectListener).onDisconnected();
                        }
                    }
                });
            }
        });
    }

    /**
     * 释放指定设备
     */
    private synchronized void releaseDevice(TcFingerClient client) {
        if (client == null)
            return;
        // Cancels before closing; the entry stays in mClientMap, so the caller is responsible for
        // removing it.
        client.tcCancel();
        isClosing = true;
        // 关闭客户端
        client.close();
        isClosing = false;

    }

    /**
     * 关闭指定设备（同步，谁调用谁关闭）
     */
    public synchronized void disconnectDevice(TcFingerClient client) {
        if (client == null)
            return;
        client.tcCancel();
        isClosing = true;
        // The map entry is removed before closing, so a reconnect to the same device is not
        // refused as already open; TCFP_UnInit is called after the client is closed.
        mClientMap.remove(client.getUsbDevice());
        // 关闭客户端
        client.close();
        TCFP.getInstance().TCFP_UnInit();
        isClosing = false;
        if (mConnectListener != null)
            mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread and fires only for OnUsbConnectListener subclasses.
                if (mConnectListener != null && mConnectListener instanceof OnUsbConnectListener) {
                    ((OnUsbConnectListener) mConnectListener).onDisconnected();
                }
            }
        });
    }

    /**
     * 枚举设备，取出PID和VID都正确的设备
     */
    private void enumerateDevice() {
        if (mUsbManager == null)
            return;

        // One list is reused across connects; clearing it drops candidates left over from an
        // earlier attempt.
        if (mSelectedUsbDevices == null) {
            mSelectedUsbDevices = new ArrayList<UsbDevice>();
        } else {
            mSelectedUsbDevices.clear();
        }

        //获取设备，并放入Map中
        HashMap<String, UsbDevice> deviceHashMap = mUsbManager.getDeviceList();
        if (!deviceHashMap.isEmpty()) {
            //获取到所有USB设备
            StringBuffer sb = new StringBuffer();
            for (UsbDevice usbDevice : deviceHashMap.values()) {
                sb.append(usbDevice.toString());
                sb.append("\n");
                //只找想要的PID和VID的设备
                Logs.d(TAG, "DeviceInfo: " + usbDevice.getVendorId() + " , " + usbDevice.getProductId());
                // Only exact VENDOR_ID1 and PRODUCT_ID1 matches become candidates, in HashMap
                // iteration order, so the reader tried first does not follow plug-in order.
                if (usbDevice.getVendorId() == VENDOR_ID1 && usbDevice.getProductId() == PRODUCT_ID1) {
                    mSelectedUsbDevices.add(usbDevice);
                    Logs.d(TAG, "枚举设备成功, 数量：" + mSelectedUsbDevices.size());
                }
            }

        }
    }

    /**
     * 从设备列表中取出对应的设备，并获取到设备的使用权限
     */
    private void openDevice(UsbDevice usbDevice, String id) {
        Logs.i(TAG, "openDevice, id = " + id);
        //没有空id,同时有已经打开的设备，返回已经连接
        if (TextUtils.isEmpty(id) && mClientMap.containsKey(usbDevice)) {
            connectFailed(-2, "设备已经打开");
            return;
        }
        // With a non-empty id, an open device under the same id is reported as already open; under
        // another id it cannot be the wanted reader, so the next candidate is tried.
        if (!mClientMap.isEmpty()) {
            if (mClientMap.containsKey(usbDevice)) {
                TcFingerClient client = mClientMap.get(usbDevice);
                if (client.getId().equals(id)) {
                    connectFailed(-2, "设备已经打开");
                } else {
                    openNextDevice(-4, "未找到匹配标识的设备");
                }
                return;
            }
        }

        //创建一个设备连接
        UsbDeviceConnection usbDeviceConnection = null;
        /*
         * 三、选择连接的设备端点
         */

        // 一个设备可以有几个端口，每个端口可以设置一套端点
        // 站位处理
        UsbInterface usbInterface = null;
        // Only interface 0 is used; the loop logs it and ignores the rest. A device with no
        // interface, or whose interface 0 has no endpoints, moves on to the next candidate.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {

            // 一个设备可能有多个接口
            UsbInterface uInterface = usbDevice.getInterface(i);
            if (i == 0) {
                usbInterface = uInterface;
                Logs.d(TAG, "找到我的设备接口：" + uInterface.getId());
            }
        }
        if (usbInterface == null || !(usbInterface.getEndpointCount() > 0)) {
            Logs.e(TAG, "未找到设备接口...");
            openNextDevice(-2, "未找到设备接口");
            return;
        }
        // 对于其余接口，我们不再这里寻找，等到手动选择
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;

        // When several bulk or interrupt endpoints share a direction, the last one wins; endpoints
        // of other types are ignored.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);
            Logs.i(TAG, "type:" + usbEndpoint.getType());
            Logs.i(TAG, "direction:" + usbEndpoint.getDirection());
            // USB_ENDPOINT_XFER_BULK ： Hex 0x02 批量传输
            // USB_ENDPOINT_XFER_INT ： Hex 0x03 中断传输
            if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK || usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                // Direction可以通过UsbConstants.USB_DIR_IN和USB_DIR_OUT判断，如果是USB_DIR_IN,则是Read端点，否则 就是Write端点
                if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    // 写端点（发数据到usb）
                    epOut = usbEndpoint;
                } else {
                    // 读端点（从usb读取）
                    epIn = usbEndpoint;
                }
            }
        }

        // 判断是否有权限，如果有权限就可以进行数据传送了。
        if (mUsbManager.hasPermission(usbDevice)) {
            // 有权限，那么打开
            usbDeviceConnection = mUsbManager.openDevice(usbDevice);
            // A null connection moves on to the next candidate with code -1.
            if (usbDeviceConnection == null) {
                Logs.e(TAG, "打开设备失败");
                openNextDevice(-1, "打开设备失败");
                return;
            }
            // claimInterface with force set to true detaches any kernel driver bound to the
            // interface before claiming it.
            boolean claimStatus = usbDeviceConnection.claimInterface(usbInterface, true);
            if (claimStatus) {
                Logs.d(TAG, "打开设备成功");
                // Both directions are required; if either is missing, the connection is closed and
                // the connect fails with -2 without trying other candidates.
                if (epIn != null && epOut != null) {
                    /*
                     * 五、初始化成功
                     */
                    SimpleComm comm = new SimpleComm(usbDeviceConnection, epIn, epOut);
                    comm.setPid(usbDevice.getProductId());

                    // For feature types 5, 12, 13, 14 and 15, the device TLV is read first; here
                    // its status and FPConfig's sn and lic values are only logged.
                    if(FpConfig.getFeatureType()== 5||
                            FpConfig.getFeatureType()== 12||
                            FpConfig.getFeatureType()== 13||
                            FpConfig.getFeatureType()== 14||
                            FpConfig.getFeatureType()== 15){
                        FingerResult resultSn = comm.tcGetDevTLV();
                        Logs.i(TAG , "status:"+resultSn.getStatus());
                        Logs.i(TAG , "sn:"+ FPConfig.getSn());
                        Logs.i(TAG , "lic:"+FPConfig.getLic());
                    }
                    // The result string of the flash read serves as the device identifier: it is
                    // compared with mId and then stored on the client.
                    FingerResult result = comm.tcGetDevFlash();
                    Logs.i(TAG , "result: " + result.toString());
                        // E.g. mId "A" with a device reporting "B": the connection is closed and
                        // the next candidate is tried. An empty mId accepts any identifier.
                        if (!TextUtils.isEmpty(mId) && !mId.equals(result.getResult())) {
                            Logs.e(TAG, "未找到匹配标识的设备，id = " + mId);
                            usbDeviceConnection.close();
                            openNextDevice(-4, "未找到匹配标识的设备");
                            return;
                        } else {
                            Logs.i(TAG, "匹配到设备标识，打开设备成功");
                            IFingerprintFunc fingerprintFunc = new SimpleFuncImpl(comm);
                            TcFingerClient client = new TcFingerClient(fingerprintFunc, mContext);
                            client.setDeviceConnection(usbDeviceConnection);
                            client.setUsbManager(mUsbManager);
                            client.setInterface(usbInterface);
                            client.setUsbDevice(usbDevice);
                            client.setId(result.getResult());
                            // The client is stored before initTCFP runs, so an init failure still
                            // leaves the device marked open; that failure is only recorded through
                            // setInitOk(false), and onConnected is still called.
                            mClientMap.put(usbDevice, client);
                            mId = result.getResult();
                            comm.setInitOk(initTCFP(usbDevice, usbDeviceConnection));
                            connected(client);
                            return;
                        }
                }else{
                    usbDeviceConnection.close();
                    connectFailed(-2, "找不到设备节点");
                }


            } else {
                // A failed claim also closes the connection and fails without trying other
                // candidates.
                usbDeviceConnection.close();
                connectFailed(-2, "获取目标接口失败");
            }

        } else {
            // 没有权限，进行申请
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(
                    ACTION_USB_PERMISSION), 0);
            // Returns with no callback for now; the receiver's ACTION_USB_PERMISSION branch calls
            // openDevice again with mId once the user answers.
            mUsbManager.requestPermission(usbDevice, mPermissionIntent);
        }
    }

    /**
     * 打开下一个设备
     */
    private void openNextDevice(int errCode, String error){
        // Expects the failing device to be at index 0 of mSelectedUsbDevices. The retry is posted
        // to the main thread instead of being called directly, so the current call unwinds first.
        // E.g. candidates [D1, D2] with D1 mismatching: D1 is removed and D2 is opened next; if D2
        // also mismatches, the list is empty and onConnectFailed(-4, ...) is reported with the
        // last error.
        Logs.e(TAG, error);
        //打开失败，移除设备
        mSelectedUsbDevices.remove(0);
        if (!mSelectedUsbDevices.isEmpty()) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    openDevice(mSelectedUsbDevices.get(0), mId);
                }
            });

        } else {
            connectFailed(errCode, error);
        }
    }


    /**
     * Takes the bus and device numbers from the last two path segments of the device name, e.g. a
     * name ending in "/001/004" gives busnum 1 and devnum 4, and passes them with the connection's
     * file descriptor in hCfg to TCFP_Init. An empty name leaves both at 0; any result of 0 or
     * more counts as success.
     */
    private boolean initTCFP(UsbDevice dev, UsbDeviceConnection con){
            String fullname = dev.getDeviceName();
            String[] segments = null;
            if (!TextUtils.isEmpty(fullname)) {
                segments = fullname.split("/");
            }
            int busnum = 0, devnum = 0;
            if (segments != null) {
                busnum = Integer.parseInt(segments[segments.length - 2]);
                devnum = Integer.parseInt(segments[segments.length - 1]);
            }
            int fd = con.getFileDescriptor();
            Logs.i(TAG , "fd = "+fd);
            int hRet[] = new int[1];
            int hCfg[] = {0xFD0003,fd,busnum,devnum};
            int result = TCFP.getInstance().TCFP_Init(0, null, hCfg, hRet);
            Logs.i(TAG , "TCFP_Init result = "+result);
            return result >=0;

    }

    /**
     * 连接成功就执行的方法，通知监听
     */
    private void connected(TcFingerClient client) {

        // Runs on whatever thread reached this point: the connectDevice caller, or the main thread
        // when the open came from a permission grant or a retry.
        if (mConnectListener != null) {
            mConnectListener.onConnected(client);
        }
    }

    /**
     * 连接失败执行的方法，通知监听
     */
    private void connectFailed(int errCode, String msg) {
        if (mConnectListener != null) {
            mConnectListener.onConnectFailed(errCode, msg);
        }
    }

    /**
     * 当插入设备的时候，触发监听到的时候。
     */
    private void attach(UsbDevice usbDevice) {
        // Plug events reach only listeners extending OnUsbConnectListener; a plain
        // OnConnectListener never hears them.
        if (mConnectListener != null && mConnectListener instanceof OnUsbConnectListener) {
            ((OnUsbConnectListener) mConnectListener).onAttach(usbDevice);
        }
    }

    /**
     * 当拔除设备的时候，触发监听
     */
    private void dettach(UsbDevice usbDevice) {
        if (mConnectListener != null && mConnectListener instanceof OnUsbConnectListener) {
            ((OnUsbConnectListener) mConnectListener).onDettach(usbDevice);
        }
    }


}
