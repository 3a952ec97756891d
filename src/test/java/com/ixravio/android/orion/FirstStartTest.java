package com.ixravio.android.orion;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixravio.stubs.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** First start: no tenant yet, so the launcher leads to getting started and on to the access code. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void gettingStartedThenAccessCode() {
        host.launch();
        Activity gettingStarted = host.next("GettingStartedActivity");
        gettingStarted.findViewById(com.ixravio.ion.security.R.id.btnGetStarted).performClick();
        Activity accessCode = host.next("AccessCodeActivity");
        assertTrue(AppHost.texts(accessCode).toString(), !AppHost.texts(accessCode).isEmpty());
    }
}
