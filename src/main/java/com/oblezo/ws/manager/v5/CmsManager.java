package com.oblezo.ws.manager.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.DistributionHessianClientService;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.token.DistributionHessianClientTokenService;
import com.oblezo.ws.manager.CmsManagerBase;

public class CmsManager extends CmsManagerBase implements CmsManagerInterface {

    private static final String TAG = "CMS";

    private static DistributionHessianClientService distributionService;
    private static DistributionHessianClientTokenService tokenService;

    private MobileDeviceRequestParams params;

    public static CmsManagerInterface instance = null;

    /**
     * Starts with a placeholder error of "?" and a null reason, so it is never null before any
     * call is made.
     */
    protected BCmsError lastErrorFromCMS = new BCmsError("?", null);

    /**
     * Factory method. Creates a new instance of CmsManager only if there is no instance and returns the instance
     * in any case.
     *
     * @return The active instance of CMS Manager.
     */
    public static CmsManagerInterface getInstance() {
        // Lazy creation without synchronization, so two threads calling at once may each build an
        // instance and the later assignment wins.
        if (instance == null) {
            instance = new CmsManager();
        }
        return instance;
    }

    /**
     * This method needs to be used carefully and used for testing purposes mainly.<br>
     * It is not recommended for normal use.
     *
     * @param cmsManager The instance to be set up for the CMS Manager.
     */
    public static void setInstance(CmsManagerInterface cmsManager) {
        // Replaces the shared instance outright; passing null makes the next getInstance build a
        // fresh CmsManager.
        instance = cmsManager;
    }

}
