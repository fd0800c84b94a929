/*
 * Gson model for an MSP list response: parse turns a JSON string into an instance that holds the
 * Msp entries under the MSPSs key and the identity alias.
 */
package com.cylara.msp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MspResponse {

    /**
     * Returns null for null input or when Gson yields no object. Malformed JSON ends in Gson's
     * exception rather than null.
     */
    public static MspResponse parse(String jsonResponse) {
        if (jsonResponse == null) {
            return null;
        }

        Gson gson = new GsonBuilder().create();
        MspResponse mspResponse = gson.fromJson(jsonResponse, MspResponse.class);
        if (mspResponse != null) {
            return mspResponse;
        }
        return null;
    }

    @SerializedName("MSPSs")
    private ArrayList<Msp> msps;

    @SerializedName("IdentityAlias")
    private String identityAlias;

    public ArrayList<Msp> getMsps() {
        return msps;
    }

    public String getIdentityAlias() {
        return identityAlias;
    }
}
