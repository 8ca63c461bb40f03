/*
 * Holds one dealer's record as flat string fields, which Gson fills from JSON through the builder
 * from getBuilder and which plain getters and setters expose. The getComplete methods join the
 * address and phone fields into display strings. They skip any field that is null or holds the
 * text "null", so a record that carries "null" as text never shows that word. getOpeningHours
 * regroups the fourteen per-day open and close strings into seven DealerOpeningHour objects.
 * Checking for missing or closed days is left to DealerOpeningHour.toFormattedString.
 */
package ca.rallador.mybrandedapplib.models;

import ca.rallador.mybrandedapplib.utils.Builder;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Every field is a String, so Java serialization of the record needs no other Serializable type.
 */
public class DealerInformation implements Serializable {
    /**
     * Gson fills fields by their declared names, so each JSON key must match a field name exactly;
     * renaming any field here changes which key it reads.
     */
    private String id;
    private String name;
    private String streetNumber;
    private String streetName;
    private String streetNameDetail;
    private String city;
    private String state;
    private String country;
    private String zipCode;
    private String phoneNumber;
    private String phoneNumberExtension;
    private String servicePhoneNumber;
    private String servicePhoneNumberExtension;
    private String roadsideAssistancePhoneNumber;
    /**
     * Unlike its sibling fields this one starts with get, and the JSON key, the getter and the
     * setter all carry that prefix; getCompleteRoadsideAssistancePhoneNumber reads the field
     * directly.
     */
    private String getRoadsideAssistancePhoneNumberExtension;
    private String webSiteUrl;
    private String infoEmail;
    private String facebookPageUrl;
    private String instagramUrl;
    /**
     * Times are kept as raw, unchecked strings per day; getOpeningHours pairs each open field with
     * its close field, and DealerOpeningHour.toFormattedString gives null, empty and "null"
     * special meaning.
     */
    private String openinghoursSundayOpen;
    private String openinghoursSundayClose;
    private String openinghoursMondayOpen;
    private String openinghoursMondayClose;
    private String openinghoursTuesdayOpen;
    private String openinghoursTuesdayClose;
    private String openinghoursWednesdayOpen;
    private String openinghoursWednesdayClose;
    private String openinghoursThursdayOpen;
    private String openinghoursThursdayClose;
    private String openinghoursFridayOpen;
    private String openinghoursFridayClose;
    private String openinghoursSaturdayOpen;
    private String openinghoursSaturdayClose;
    /**
     * This flag, managerId and the three dealer strings below are held unparsed; no method in this
     * class reads them except their getters.
     */
    private String isDummy;
    private String managerId;
    private String dealerMobileApplications;
    private String parentDealers;
    private String childDealers;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getStreetNameDetail() {
        return streetNameDetail;
    }

    public void setStreetNameDetail(String streetNameDetail) {
        this.streetNameDetail = streetNameDetail;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumberExtension() {
        return phoneNumberExtension;
    }

    public void setPhoneNumberExtension(String phoneNumberExtension) {
        this.phoneNumberExtension = phoneNumberExtension;
    }

    public String getServicePhoneNumber() {
        return servicePhoneNumber;
    }

    public void setServicePhoneNumber(String servicePhoneNumber) {
        this.servicePhoneNumber = servicePhoneNumber;
    }

    public String getServicePhoneNumberExtension() {
        return servicePhoneNumberExtension;
    }

    public void setServicePhoneNumberExtension(String servicePhoneNumberExtension) {
        this.servicePhoneNumberExtension = servicePhoneNumberExtension;
    }

    public String getRoadsideAssistancePhoneNumber() {
        return roadsideAssistancePhoneNumber;
    }

    public void setRoadsideAssistancePhoneNumber(String roadsideAssistancePhoneNumber) {
        this.roadsideAssistancePhoneNumber = roadsideAssistancePhoneNumber;
    }

    public String getGetRoadsideAssistancePhoneNumberExtension() {
        return getRoadsideAssistancePhoneNumberExtension;
    }

    public void setGetRoadsideAssistancePhoneNumberExtension(String getRoadsideAssistancePhoneNumberExtension) {
        this.getRoadsideAssistancePhoneNumberExtension = getRoadsideAssistancePhoneNumberExtension;
    }

    public String getWebSiteUrl() {
        return webSiteUrl;
    }

    public void setWebSiteUrl(String webSiteUrl) {
        this.webSiteUrl = webSiteUrl;
    }

    public String getInfoEmail() {
        return infoEmail;
    }

    public void setInfoEmail(String infoEmail) {
        this.infoEmail = infoEmail;
    }

    public String getFacebookPageUrl() {
        return facebookPageUrl;
    }

    public void setFacebookPageUrl(String facebookPageUrl) {
        this.facebookPageUrl = facebookPageUrl;
    }

    public String getInstagramUrl() {
        return instagramUrl;
    }

    public void setInstagramUrl(String instagramUrl) {
        this.instagramUrl = instagramUrl;
    }

    public String getOpeninghoursSundayOpen() {
        return openinghoursSundayOpen;
    }

    public void setOpeninghoursSundayOpen(String openinghoursSundayOpen) {
        this.openinghoursSundayOpen = openinghoursSundayOpen;
    }

    public String getOpeninghoursSundayClose() {
        return openinghoursSundayClose;
    }

    public void setOpeninghoursSundayClose(String openinghoursSundayClose) {
        this.openinghoursSundayClose = openinghoursSundayClose;
    }

    public String getOpeninghoursMondayOpen() {
        return openinghoursMondayOpen;
    }

    public void setOpeninghoursMondayOpen(String openinghoursMondayOpen) {
        this.openinghoursMondayOpen = openinghoursMondayOpen;
    }

    public String getOpeninghoursMondayClose() {
        return openinghoursMondayClose;
    }

    public void setOpeninghoursMondayClose(String openinghoursMondayClose) {
        this.openinghoursMondayClose = openinghoursMondayClose;
    }

    public String getOpeninghoursTuesdayOpen() {
        return openinghoursTuesdayOpen;
    }

    public void setOpeninghoursTuesdayOpen(String openinghoursTuesdayOpen) {
        this.openinghoursTuesdayOpen = openinghoursTuesdayOpen;
    }

    public String getOpeninghoursTuesdayClose() {
        return openinghoursTuesdayClose;
    }

    public void setOpeninghoursTuesdayClose(String openinghoursTuesdayClose) {
        this.openinghoursTuesdayClose = openinghoursTuesdayClose;
    }

    public String getOpeninghoursWednesdayOpen() {
        return openinghoursWednesdayOpen;
    }

    public void setOpeninghoursWednesdayOpen(String openinghoursWednesdayOpen) {
        this.openinghoursWednesdayOpen = openinghoursWednesdayOpen;
    }

    public String getOpeninghoursWednesdayClose() {
        return openinghoursWednesdayClose;
    }

    public void setOpeninghoursWednesdayClose(String openinghoursWednesdayClose) {
        this.openinghoursWednesdayClose = openinghoursWednesdayClose;
    }

    public String getOpeninghoursThursdayOpen() {
        return openinghoursThursdayOpen;
    }

    public void setOpeninghoursThursdayOpen(String openinghoursThursdayOpen) {
        this.openinghoursThursdayOpen = openinghoursThursdayOpen;
    }

    public String getOpeninghoursThursdayClose() {
        return openinghoursThursdayClose;
    }

    public void setOpeninghoursThursdayClose(String openinghoursThursdayClose) {
        this.openinghoursThursdayClose = openinghoursThursdayClose;
    }

    public String getOpeninghoursFridayOpen() {
        return openinghoursFridayOpen;
    }

    public void setOpeninghoursFridayOpen(String openinghoursFridayOpen) {
        this.openinghoursFridayOpen = openinghoursFridayOpen;
    }

    public String getOpeninghoursFridayClose() {
        return openinghoursFridayClose;
    }

    public void setOpeninghoursFridayClose(String openinghoursFridayClose) {
        this.openinghoursFridayClose = openinghoursFridayClose;
    }

    public String getOpeninghoursSaturdayOpen() {
        return openinghoursSaturdayOpen;
    }

    public void setOpeninghoursSaturdayOpen(String openinghoursSaturdayOpen) {
        this.openinghoursSaturdayOpen = openinghoursSaturdayOpen;
    }

    public String getOpeninghoursSaturdayClose() {
        return openinghoursSaturdayClose;
    }

    public void setOpeninghoursSaturdayClose(String openinghoursSaturdayClose) {
        this.openinghoursSaturdayClose = openinghoursSaturdayClose;
    }

    public String getIsDummy() {
        return isDummy;
    }

    public void setIsDummy(String isDummy) {
        this.isDummy = isDummy;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getDealerMobileApplications() {
        return dealerMobileApplications;
    }

    public void setDealerMobileApplications(String dealerMobileApplications) {
        this.dealerMobileApplications = dealerMobileApplications;
    }

    public String getParentDealers() {
        return parentDealers;
    }

    public void setParentDealers(String parentDealers) {
        this.parentDealers = parentDealers;
    }

    public String getChildDealers() {
        return childDealers;
    }

    public void setChildDealers(String childDealers) {
        this.childDealers = childDealers;
    }

    /**
     * Treats both a real null and the literal text "null" as absent; the compare is
     * case-sensitive, so "NULL" counts as present, and an empty string also counts as present and
     * is appended as is.
     */
    private boolean notNull(String string){
        return string != null && !string.equals("null");
    }

    /**
     * Builds a multi-line postal address in which each present part brings its own leading
     * separator. For example, streetNumber "12", streetName "Main St", city "Springfield", state
     * "ON", country "Canada" and zipCode "K1A" give "12 Main St\nSpringfield (ON), Canada, K1A".
     * With every field absent the result is an empty string.
     */
    public String getCompleteAddress(){
        StringBuilder address = new StringBuilder("");
        // The street number is the only part with no leading separator, so when it is absent and
        // the street name is present the result starts with a space.
        if(notNull(streetNumber)) address.append(streetNumber);
        if(notNull(streetName)) address.append(" ").append(streetName);
        // streetNameDetail and city each start a new line, so the address spans up to three lines.
        if(notNull(streetNameDetail)) address.append("\n").append(streetNameDetail);
        if(notNull(city)) address.append("\n").append(city);
        // State and country each end with a comma, so without a zip code the address ends in a
        // trailing comma, as in "Springfield (ON), Canada,".
        if(notNull(state)) address.append(" (").append(state).append("),");
        if(notNull(country)) address.append(" ").append(country).append(",");
        if(notNull(zipCode)) address.append(" ").append(zipCode);
        return address.toString();
    }

    /**
     * Joins the main number and its extension as number #(extension): phoneNumber "555-0100" with
     * extension "24" gives "555-0100 #(24)". Absent parts are skipped, so an extension alone
     * yields " #(24)" and neither part yields an empty string.
     */
    public String getCompletePhoneNumber() {
        StringBuilder completePhoneNumber = new StringBuilder("");
        if(notNull(phoneNumber)) completePhoneNumber.append(phoneNumber);
        if(notNull(phoneNumberExtension)) completePhoneNumber.append(" #(").append(phoneNumberExtension).append(")");
        return completePhoneNumber.toString();
    }

    /**
     * Same joining as getCompletePhoneNumber, applied to the service number and its extension.
     */
    public String getCompleteServicePhoneNumber(){
        StringBuilder completeServicePhoneNumber = new StringBuilder("");
        if(notNull(servicePhoneNumber)) completeServicePhoneNumber.append(servicePhoneNumber);
        if(notNull(servicePhoneNumberExtension)) completeServicePhoneNumber.append(" #(").append(servicePhoneNumberExtension).append(")");
        return completeServicePhoneNumber.toString();
    }

    /**
     * Same joining again for the roadside number, taking its extension from the field whose name
     * begins with get.
     */
    public String getCompleteRoadsideAssistancePhoneNumber(){
        StringBuilder completeRoadsideAssistancePhoneNumber = new StringBuilder("");
        if(notNull(roadsideAssistancePhoneNumber)) completeRoadsideAssistancePhoneNumber.append(roadsideAssistancePhoneNumber);
        if(notNull(getRoadsideAssistancePhoneNumberExtension)) completeRoadsideAssistancePhoneNumber.append(" #(").append(getRoadsideAssistancePhoneNumberExtension).append(")");
        return completeRoadsideAssistancePhoneNumber.toString();
    }


    /**
     * Each call returns a new list of exactly seven entries in Sunday-to-Saturday order, so index
     * 0 is Sunday and index 6 is Saturday. The raw open and close strings pass through unchanged,
     * nulls included.
     */
    public ArrayList<DealerOpeningHour> getOpeningHours() {
        ArrayList<DealerOpeningHour> hours = new ArrayList<>();
        hours.add(new DealerOpeningHour(DayOfWeek.SUNDAY, openinghoursSundayOpen, openinghoursSundayClose));
        hours.add(new DealerOpeningHour(DayOfWeek.MONDAY, openinghoursMondayOpen, openinghoursMondayClose));
        hours.add(new DealerOpeningHour(DayOfWeek.TUESDAY, openinghoursTuesdayOpen, openinghoursTuesdayClose));
        hours.add(new DealerOpeningHour(DayOfWeek.WEDNESDAY, openinghoursWednesdayOpen, openinghoursWednesdayClose));
        hours.add(new DealerOpeningHour(DayOfWeek.THURSDAY, openinghoursThursdayOpen, openinghoursThursdayClose));
        hours.add(new DealerOpeningHour(DayOfWeek.FRIDAY, openinghoursFridayOpen, openinghoursFridayClose));
        hours.add(new DealerOpeningHour(DayOfWeek.SATURDAY, openinghoursSaturdayOpen, openinghoursSaturdayClose));
        return hours;
    };


    /**
     * Getting a builder for DealerInformation
     * @return Builder<DealerInformation>
     */
    public static Builder<DealerInformation> getBuilder() {
        // The returned builder parses the json argument with a fresh Gson instance and hands the
        // result to the listener within the same call, so nothing is parsed until the builder is
        // invoked. Malformed JSON makes Gson throw before the listener is reached, and nothing
        // here catches that exception, so it goes to whoever invoked the builder.
        return (json, listener) -> {
            Gson gson = new Gson();
            listener.built(gson.fromJson(json, DealerInformation.class));
        };
    }
}
