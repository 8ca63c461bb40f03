/*
 * Pairs a link id with a dealer id, parsed from JSON by its Gson builder and convertible into a
 * MobileUser.
 */
package ca.rallador.mybrandedapplib.models;

import ca.rallador.mybrandedapplib.utils.Builder;

import com.google.gson.Gson;

public class LinkWithDealer {
    /**
     * Gson reads this from the JSON key id, though the constructor and accessors call it linkId.
     */
    private String id;
    private String dealerId;

    public LinkWithDealer(String linkId, String dealerId) {
        this.id = linkId;
        this.dealerId = dealerId;
    }

    public LinkWithDealer() {}

    public String getLinkId() {
        return id;
    }

    public void setLinkId(String linkId) {
        this.id = linkId;
    }

    public String getDealerId() {
        return dealerId;
    }

    public void setDealerId(String dealerId) {
        this.dealerId = dealerId;
    }

    /**
     * Getting a builder for LinkWithDealer
     * @return Builder<LinkWithDealer>
     */
    public static Builder<LinkWithDealer> getBuilder() {
        return (json, listener) -> {
            Gson gson = new Gson();
            listener.built(gson.fromJson(json, LinkWithDealer.class));
        };
    }

    /**
     * Copies the link id into mobileUserId and carries the dealer id across, leaving dealerPhone
     * null on the new MobileUser.
     */
    public MobileUser getMobileUser() {
        MobileUser mobileUser = new MobileUser();
        mobileUser.setDealerId(this.dealerId);
        mobileUser.setMobileUserId(this.id);
        return mobileUser;
    }
}
