/*
 * Collects sign-up details and builds from them a JSON body under FirstName, LastName, Email,
 * Password, PhoneNumber, Address, City, Country, State and PostalCode. Email and password are kept
 * Base64-encoded, so their getters return the encoded form, while every other field is stored as
 * given. setCredentials also fills the combined credentials string, which the JSON never includes,
 * and queryString is just that JSON as text.
 */
package app.com.lightwave.connected.services.queries;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountQuery implements IQuery {

    // PUBLIC

    public String getEmail() {
        return email;
    }



    // INTERFACE

    public void setCredentials(String email, String password) {
        // Encodes "email:password" as one Base64 string, on one line whatever its length.
        credentials = Base64.encodeToString((email + ":" + password).getBytes(), Base64.NO_WRAP);

        // Runs after credentials is built, so that string encodes the plain pair; setEmail and
        // setPassword then encode each value on its own, and a null email or password throws
        // NullPointerException from getBytes.
        setEmail(email);
        setPassword(password);
    }

    public String getCredentials() {
        return credentials;
    }

    public void setEmail(String email) {
        // One line with no line breaks, however long the email. For example, "a@b" becomes
        // "YUBi".
        this.email = Base64.encodeToString(email.getBytes(), Base64.NO_WRAP).trim();
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = Base64.encodeToString(password.getBytes(), Base64.NO_WRAP).trim();
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }



    // PRIVATE

    private String credentials;
    private String email;
    private String firstName;
    private String lastName;
    private String password;
    private String phoneNumber;
    private String address;
    private String city;
    private String country;
    private String state;
    private String postalCode;



    // IQUERY

    @Override
    public String queryString() {
        return queryJson().toString();
    }

    @Override
    public JSONObject queryJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so any field never set is missing
            // from the JSON rather than sent as null.
            jsonObject.put("FirstName", firstName);
            jsonObject.put("LastName", lastName);
            jsonObject.put("Email", email);
            jsonObject.put("Password", password);
            jsonObject.put("PhoneNumber", phoneNumber);
            jsonObject.put("Address", address);
            jsonObject.put("City", city);
            jsonObject.put("Country", country);
            jsonObject.put("State", state);
            jsonObject.put("PostalCode", postalCode);
        } catch (JSONException e) {
            // A failure is only printed, and the object is still returned with the keys put so
            // far.
            e.printStackTrace();
        }

        return jsonObject;
    }

}
