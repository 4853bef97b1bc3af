package com.oblezo.ws.manager.v4;

import com.oblezo.ws.manager.ManagerInterface;

/**
 * A manager for the version 4 CMS services: WsManager, or the stand-alone one that answers from
 * the bundled resources.
 */
public interface WsManagerInterface extends ManagerInterface {
}
