package com.belritra.mobile1;

import static org.junit.Assert.assertTrue;

import com.belritra.mobile1.activities.AuthenticatorActivity;
import com.belritra.mobile1.activities.ContractorSignatureActivity;

import org.junit.Test;

/** Jobs of the session: start, log in, forgot password, the driver's signature, log out. */
public class SessionJobsTest extends AppTest {

    @Test
    public void startShowsSplashThenLogin() {
        device.launch();
        assertScreen(AuthenticatorActivity.class);
    }

    @Test
    public void logInDownloadsAndAsksForTheSignature() {
        logIn();
        assertScreen(ContractorSignatureActivity.class);
        assertTrue(device.screen().contains("Sign below"));
    }
}
