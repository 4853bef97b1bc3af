/*
 * Reaches the serial through reflection, so the code builds against SDKs where SystemProperties is
 * not public.
 */
package com.oblezo.ws.manager;

import com.oblezo.mvutil.Log;

import java.lang.reflect.Method;

/**
 * Before Gingerbread there is no Build.SERIAL; the serial number is read from the ro.serialno
 * system property through the hidden SystemProperties class. Returns null when it cannot be read.
 */
public class DeviceIDGeneratorFroyo implements DeviceIdGenerator.IDeviceIdGenerator
{
    private static final String TAG = "DeviceIDGenerator";

    @Override
    public String generateDeviceID()
    {
        try
        {
            // The lookup can fail with ClassNotFoundException or NoSuchMethodException; get is
            // static, hence the null receiver on invoke.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            return (String) get.invoke(null, "ro.serialno");
        }
        catch (Exception e)
        {
            // Any failure, a SecurityException included, is logged and becomes null, so callers
            // must handle a missing serial.
            Log.e(TAG, "Cannot read the serial number", e);
            return null;
        }
    }
}
