/*
 * Gson writes the device part under Demographic and the user object under User of the endpoint
 * entry.
 */
package com.sylatia.commonlib.pinpoint;

import com.google.gson.annotations.SerializedName;

public class Endpoint {

    @SerializedName("Demographic")
    private Demographic demographic;

    @SerializedName("User")
    private User user;

    public void setDemographic(Demographic demographic) {
        this.demographic = demographic;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
