/*
 * Gson model for one MSP entry read from JSON, with a helper that collects the web application URL
 * of each entry.
 */
package com.cylara.msp;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Msp {

    /**
     * Keeps input order and adds null URLs as they are, so the result always has the same size as
     * the input list.
     */
    public static List<String> extractUrls(List<Msp> mspList) {
        ArrayList<String> result = new ArrayList<String>();
        for (Msp msp : mspList) {
            String url = msp.getWebApplicationUrl();
            result.add(url);
        }

        return result;
    }

    @SerializedName("MSPID")
    private String id;

    @SerializedName("WebApplicationURL")
    private String webApplicationUrl;

    @SerializedName("MSPVendorName")
    private String vendorName;

    public String getVendorName() {
        return vendorName;
    }

    public String getWebApplicationUrl() {
        return webApplicationUrl;
    }

    public String getId() {
        return id;
    }
}
