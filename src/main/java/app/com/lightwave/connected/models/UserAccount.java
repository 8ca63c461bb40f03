/*
 * Holds a user's account id, names, phone, PIN and credentials, where credentials is the Base64
 * form of "email:password". getEmail and updateCredentials decode that value, and
 * updateCredentials rebuilds it with a new password while keeping the email.
 */
package app.com.lightwave.connected.models;

import android.util.Base64;

import java.io.Serializable;

public class UserAccount implements Serializable
{
    private String accountId;
    private String firstName;
    private String lastName;
    private String credentials;
    private String phone;
    private String pin;

    public UserAccount()
    {

    }
    /**
     * Copies each field from another account; the values are Strings, so the copies share no
     * changeable state.
     */
    public UserAccount(UserAccount other)
    {
        this.accountId = other.getAccountId();
        this.firstName = other.getFirstName();
        this.lastName = other.getLastName();
        this.phone = other.getPhone();
        this.credentials = other.getCredentials();
        this.pin = other.getPin();
    }

    public String getAccountId()
    {
        return accountId;
    }

    public void setAccountId(String accountId)
    {
        this.accountId = accountId;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    /**
     * Joins both names with a space; a missing name appears as "null".
     */
    public String getName()
    {
        return String.format("%s %s", firstName, lastName);
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getCredentials()
    {
        return credentials;
    }

    public void setCredentials(String credentials)
    {
        this.credentials = credentials;
    }

    public String getPin()
    {
        return pin;
    }

    public void setPin(String pin)
    {
        this.pin = pin;
    }

    /**
     * Decodes the credentials and keeps the text before the first colon. credentials must be set,
     * since decoding a null string throws.
     */
    public String getEmail()
    {
        byte[] decValue = Base64.decode(this.credentials, Base64.DEFAULT);
        String decodedValue = new String(decValue);
        return decodedValue.split(":")[0];
    }

    public void updateCredentials(String newPassword)
    {
        // Get old clear credentials
        byte[] decValue = Base64.decode(this.credentials, Base64.DEFAULT);
        String clearCredentials = new String(decValue);
        String email = clearCredentials.split(":")[0];
        // get new password
        byte[] decPassword = Base64.decode(newPassword, Base64.DEFAULT);
        String decodedPassword = new String(decPassword);
        // create new credentials
        String result = email + ":" + decodedPassword;
        byte[] newValue = result.getBytes();
        this.credentials = Base64.encodeToString(newValue, Base64.NO_WRAP);
    }
}
