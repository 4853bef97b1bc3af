/*
 * A one-line generator that returns the Build.SERIAL constant as read on the running device.
 */
package com.oblezo.ws.manager;

import android.os.Build;

/**
 * From Gingerbread on, the hardware serial number is published as Build.SERIAL.
 */
public class DeviceIDGeneratorGBandUp implements DeviceIdGenerator.IDeviceIdGenerator
{
    @Override
    public String generateDeviceID()
    {
        return Build.SERIAL;
    }
}
