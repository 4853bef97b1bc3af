/*
 * Adds nothing of its own and passes the v6 SignupResultWrapper straight to the BaseSRW
 * constructor.
 */
package com.oblezo.ws.manager.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.v6.SignupResultWrapper;
import com.oblezo.ws.manager.BaseSRW;

public class SRW extends BaseSRW
{
    public SRW(SignupResultWrapper signupResultWrapper)
    {
        super(signupResultWrapper);
    }
}
