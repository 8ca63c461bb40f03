package ca.rallador.mybrandedapplib.models;

/**
 * Answer of the "is this vehicle linked to a dealer" request (parsed with Gson). id is the
 * user's link with the dealer, the empty UUID when the dealer is known for the vehicle but this
 * user has no link yet.
 */
public class AlreadyLinkedToRetailerResponse {
    /**
     * Gson fills these fields by reflection using their names, so renaming a field breaks parsing.
     */
    private String id;
    private String dealerId;
    private String dealerPhoneNumber;

    public String getId() {
        return id;
    }

    public String getDealerId() {
        return dealerId;
    }

    public String getDealerPhoneNumber() {
        return dealerPhoneNumber;
    }
}
