/*
 * Holds only the camera facing enum and has no fields of its own.
 */
package com.ixlator.android.media.auxiliary;

/**
 * Video capture device parameters.
 */
public class CaptureDeviceParamsAC
{
    /**
     * Which way the camera faces.
     */
    public enum ACMVE_VIDEO_CAPTURE_FACING
    {
        ACMVE_CAMERA_FACING_FRONT,
        ACMVE_CAMERA_FACING_BACK
    }
}
