package com.ixravio.android.orion;

import com.ixravio.stubs.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A job run from the app's start: each test gets the host (Android's part) and the stand-in server, stopped after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppJob {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }
}
