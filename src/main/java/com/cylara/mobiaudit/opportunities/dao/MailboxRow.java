package com.cylara.mobiaudit.opportunities.dao;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.cylara.mobiaudit.dao.Profile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One opportunity row as parsed by Gson; the serialized names map the JSON keys. Gson skips
 * transient fields, so they keep their initial values until set in code.
 */
public class MailboxRow {

    @SerializedName("Currency")
    String currency;
    /**
     * calculated distance
     */
    private Double distanceCalced = null;
    @SerializedName("DistanceInMiles")
    String distanceInMiles;
    @SerializedName("DueDateLocal")
    String dueDateLocal;
    @SerializedName("Geography")
    String geography;
    @SerializedName("LocationLogo")
    String locationLogo;
    @SerializedName("MystLocationCity")
    String locationCity;
    @SerializedName("MystLocationName")
    String locationName;
    @SerializedName("PayRate")
    String payRate;
    /**
     * profile associated with opportunity
     */
    private transient Profile profile;
    @SerializedName("ProtoSurveyID")
    String ProtoSurveyID;
    @SerializedName("SurveyInstanceID")
    String surveyInstanceId;
    @SerializedName("Title")
    String title;
    /**
     * Cache for getLatLng, filled only when the geography text parses.
     */
    private transient LatLng latlng;
    private transient String applyComment = null;
    /**
     * A Boolean object: after setApplyed(null), getApplyed() returns null, and using it in a
     * boolean test throws NullPointerException.
     */
    private transient Boolean applyed = false;

    /**
     * @return the applyComment
     */
    public String getApplyComment() {
        return applyComment;
    }

    /**
     * @return the applyed
     */
    public Boolean getApplyed() {
        return applyed;
    }

    /**
     * @return the currency
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * @return the distanceCalced
     */
    public Double getDistanceCalced() {
        return distanceCalced;
    }

    /**
     * @return the distanceInMiles
     */
    public String getDistanceInMiles() {
        return distanceInMiles;
    }

    /**
     * @return the dueDateLocal
     */
    public String getDueDateLocal() {
        return dueDateLocal;
    }

    /**
     * @return the geography
     */
    public String getGeography() {
        return geography;
    }

    /**
     * @return the position parsed from the geography point, or null
     */

    public LatLng getLatLng() {
        if (latlng != null) {
            return latlng;
        } else {
            if (getGeography() == null) {
                return null;
            } else {
                // Expects text such as "POINT (-0.12 51.5)", with one space between the numbers
                // and at least one digit before any decimal point. find() allows other text around
                // it. Input like "POINT (.5 1)" or a number in exponent form does not match.
                Pattern geoRegex = Pattern.compile("POINT \\(([-+]?[0-9]+\\.?[0-9]*) ([-+]?[0-9]+\\.?[0-9]*)\\)");
                Matcher m = geoRegex.matcher(getGeography());
                if (m.find()) {
                    String longitude = m.group(1);
                    String latitude = m.group(2);
                    double dlongitude = Double.parseDouble(longitude);
                    double dlatitude = Double.parseDouble(latitude);
                    // The first number becomes the longitude and the second the latitude. For
                    // example, "POINT (-0.12 51.5)" gives latitude 51.5 and longitude -0.12.
                    latlng = new LatLng(dlatitude, dlongitude);
                    return latlng;
                }
            }
        }
        // A failed match returns null without caching anything, so the next call parses again.
        return null;
    }

    /**
     * @return the locationCity
     */
    public String getLocationCity() {
        return locationCity;
    }

    /**
     * @return the locationLogo
     */
    public String getLocationLogo() {
        return locationLogo;
    }

    /**
     * @return the locationName
     */
    public String getLocationName() {
        return locationName;
    }

    /**
     * @return the payRate
     */
    public String getPayRate() {
        return payRate;
    }

    /**
     * @return the profile
     */
    public Profile getProfile() {
        return profile;
    }

    /**
     * @return the profileId
     */
    public String getProfileId() {
        // Requires setProfile to have been called first; with no profile this throws
        // NullPointerException.
        return profile.getId();
    }

    /**
     * @return the protoSurveyID
     */
    public String getProtoSurveyID() {
        return ProtoSurveyID;
    }

    /**
     * @return the surveyInstanceId
     */
    public String getSurveyInstanceId() {
        return surveyInstanceId;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param applyComment the applyComment to set
     */
    public void setApplyComment(String applyComment) {
        this.applyComment = applyComment;
    }

    /**
     * @param applyed the applyed to set
     */
    public void setApplyed(Boolean applyed) {
        this.applyed = applyed;
    }

    /**
     * @param currency the currency to set
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * @param distanceCalced the distanceCalced to set
     */
    public void setDistanceCalced(Double distanceCalced) {
        this.distanceCalced = distanceCalced;
    }

    /**
     * @param distanceInMiles the distanceInMiles to set
     */
    public void setDistanceInMiles(String distanceInMiles) {
        this.distanceInMiles = distanceInMiles;
    }

    /**
     * @param dueDateLocal the dueDateLocal to set
     */
    public void setDueDateLocal(String dueDateLocal) {
        this.dueDateLocal = dueDateLocal;
    }

    /**
     * @param geography the geography to set
     */
    public void setGeography(String geography) {
        this.geography = geography;
    }

    /**
     * @param locationCity the locationCity to set
     */
    public void setLocationCity(String locationCity) {
        this.locationCity = locationCity;
    }

    /**
     * @param locationLogo the locationLogo to set
     */
    public void setLocationLogo(String locationLogo) {
        this.locationLogo = locationLogo;
    }

    /**
     * @param locationName the locationName to set
     */
    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    /**
     * @param payRate the payRate to set
     */
    public void setPayRate(String payRate) {
        this.payRate = payRate;
    }

    /**
     * @param profile the profile to set
     */
    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    /**
     * @param protoSurveyID the protoSurveyID to set
     */
    public void setProtoSurveyID(String protoSurveyID) {
        ProtoSurveyID = protoSurveyID;
    }

    /**
     * @param surveyInstanceId the surveyInstanceId to set
     */
    public void setSurveyInstanceId(String surveyInstanceId) {
        this.surveyInstanceId = surveyInstanceId;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

}
