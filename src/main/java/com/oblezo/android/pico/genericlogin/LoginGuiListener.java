/*
 * Declares the callbacks a login screen implements to learn how each phase of the login ended: the
 * token, the language strings, authentication, activation and the client login. It also declares a
 * request to show the terms screen.
 */
package com.oblezo.android.pico.genericlogin;

import com.oblezo.android.pico.login.UPCLoginActivity;

/**
 * Callbacks of the generic login for each of its phases; each runs on the main thread when its
 * task ends. The error code is the CMS failure code, or 0 when none is known.
 */
public interface LoginGuiListener {

    /**
     * Only two states; what went wrong travels in the error code argument.
     */
    enum ResultState {
        SUCCESS,
        FAILURE
    }

    void onGetTokenResult(ResultState resultState, int errorCode);

    void onGetClientLanguageResourcesResult(ResultState resultState, int errorCode);

    void onAuthenticateResult(ResultState resultState, int errorCode);

    void onActivateResult(ResultState resultState, int errorCode);

    /**
     * The terms and conditions must be approved before the user is activated.
     */
    void openTCScreen();

    /**
     * @param loginResult an update the user must be told of, or null
     */
    void onGetClrwResult(ResultState resultState, int errorCode, UPCLoginActivity.LoginResult loginResult);
}
