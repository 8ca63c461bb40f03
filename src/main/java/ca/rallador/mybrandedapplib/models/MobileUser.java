/*
 * Holds a mobile user's id together with a dealer id and dealer phone. It is built from JSON by a
 * Gson-backed builder whose keys must match the field names, and it is also produced by
 * LinkWithDealer.getMobileUser, which leaves dealerPhone null.
 */
package ca.rallador.mybrandedapplib.models;

import ca.rallador.mybrandedapplib.utils.Builder;

import com.google.gson.Gson;

import java.io.Serializable;

public class MobileUser implements Serializable {
    private String dealerId;
    private String mobileUserId;
    private String dealerPhone;

    public String getDealerId() {
        return dealerId;
    }

    public void setDealerId(String dealerId) {
        this.dealerId = dealerId;
    }

    public String getMobileUserId() {
        return mobileUserId;
    }

    public void setMobileUserId(String mobileUserId) {
        this.mobileUserId = mobileUserId;
    }

    public String getDealerPhone() {
        return dealerPhone;
    }

    public void setDealerPhone(String dealerPhone) {
        this.dealerPhone = dealerPhone;
    }

    /**
     * Getting a builder for MobileUser
     * @return Builder<MobileUser>
     */
    public static Builder<MobileUser> getBuilder() {
        // As with the other models, parsing happens only when the builder runs, and the listener
        // receives the parsed object within the same call.
        return (json, listener) -> {
            Gson gson = new Gson();
            listener.built(gson.fromJson(json, MobileUser.class));
        };
    }
}
