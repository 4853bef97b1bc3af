package com.oblezo.ws.manager.v5;

import com.oblezo.ws.manager.ManagerInterface;

/**
 * A manager for the version 5 (Hessian) CMS services: CmsManager, or the stand-alone one that
 * answers from the bundled resources.
 */
public interface CmsManagerInterface extends ManagerInterface {
}
