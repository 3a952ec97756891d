package com.ixravio.ion.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class AccessCodeUtilTest {

    @Test
    public void regionIsTheNumericPrefix() {
        assertEquals("2", AccessCodeUtil.decodeRegion("2-K7QX9M"));
        assertEquals("14", AccessCodeUtil.decodeRegion(" 14-AB-CD "));
    }

    @Test
    public void codesWithoutRegionAreRejected() {
        for (String code : new String[] {"K7QX9M", "-K7QX9M", "2-", "EU-K7QX9M"}) {
            try {
                AccessCodeUtil.decodeRegion(code);
                fail(code);
            } catch (IllegalArgumentException expected) {
                // region discovery on the server takes over
            }
        }
    }
}
