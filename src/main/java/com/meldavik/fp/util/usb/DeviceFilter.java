/*
 * Describes a USB device by its vendor and product id pair and tests a UsbDevice against it.
 */
package com.meldavik.fp.util.usb;

import android.hardware.usb.UsbDevice;

/**
 * Picks USB devices by vendor and product id; an excluding filter drops the devices it matches.
 */
public class DeviceFilter {

    public final int mVendorId;
    public final int mProductId;
    public final boolean isExclude;

    public DeviceFilter(int vendorId, int productId, boolean isExclude) {
        mVendorId = vendorId;
        mProductId = productId;
        this.isExclude = isExclude;
    }

    /**
     * Compares only the two ids; isExclude plays no part here, so a match is the same whether the
     * filter includes or excludes.
     */
    public boolean matches(UsbDevice device) {
        return device.getVendorId() == mVendorId && device.getProductId() == mProductId;
    }
}
