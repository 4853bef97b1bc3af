/*
 * Defines the callbacks that GVTLoginActivity implements and registers with GVTLoginHandler. Each
 * login step reports back through one method with a ResultState and an int result code, and some
 * also pass phone numbers, a failure reason or a CMS code.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.util.List;

public interface GVTLoginGuiListener {
    /**
     * Gives the outcome of one step. On FAILURE, the int result holds the code to map to an error.
     */
    public enum ResultState {
        SUCCESS,
        FAILURE
    }
    
    public void onUpdateUserDataResult(ResultState state, int result);
    public void onGetPortalWebpageResult(ResultState state, int result);
    public void onGetClrwResult(ResultState state, int result, UPCLoginActivity.LoginResult loginResult);
    public void onValidateResult(ResultState state, int result, final List<String> phoneNumberList, OperationFailureReasons reason, int cmsResult);
    public void onUpdatePushTokenResult(ResultState state, int result, boolean isRegistered);
    public void onGetClientLanguageResourcesResult(ResultState state, int result);
    public void onGetNumberManipulationResourcesResult(ResultState state, int result);
    public void onGetTokenResult(ResultState state, int result);
    public void onActivateResult(ResultState state, int result);
    public void onCloseActivity();

}
