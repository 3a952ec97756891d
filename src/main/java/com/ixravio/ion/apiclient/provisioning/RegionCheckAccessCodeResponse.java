package com.ixravio.ion.apiclient.provisioning;

import com.ixravio.ion.gson.IonModel;

/**
 * Model object for one entry of the region check response of an access code
 * (GET /devices/access_codes/{code}/region): the region the code belongs to.
 */
public class RegionCheckAccessCodeResponse extends IonModel {

    public String id;

    /**
     * @return the region id
     */
    public String getId() {
        return id;
    }
}
