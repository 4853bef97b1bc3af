/*
 * Picks a device-ID strategy by platform API level, using the Froyo generator below Gingerbread
 * and the GBandUp generator otherwise, and returns the ID it produces.
 */
package com.oblezo.ws.manager;

import android.os.Build;

public class DeviceIdGenerator
{
    public static String generateDeviceID()
    {
        IDeviceIdGenerator deviceIdGenerator;
        // Build.VERSION.SDK is the API level as a string, so it is parsed before comparing it with
        // the Gingerbread code.
        int sdkVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
        if (sdkVersion < Build.VERSION_CODES.GINGERBREAD)
            deviceIdGenerator = new DeviceIDGeneratorFroyo();
        else
            deviceIdGenerator = new DeviceIDGeneratorGBandUp();
        return deviceIdGenerator.generateDeviceID();
    }

    public interface IDeviceIdGenerator
    {
        String generateDeviceID();

    }
}
