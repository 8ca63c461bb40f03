/*
 * Stand-in for the account API (a sign-in service), part of StandInServer. Accounts live in
 * memory. Requests are authenticated with the Base64 "email:password" credentials the app sends
 * as basic authorization; bodies are the JSON the app's queries send.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountService {

    public static class Account {
        public String email;
        public String password;
        public String firstName = "";
        public String lastName = "";
        public String phoneNumber = "";
        public String accountId = UUID.randomUUID().toString();
        public boolean mustChangePassword;
        public String temporaryPassword;
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();

    public Account add(String email, String password, String firstName, String lastName) {
        Account account = new Account();
        account.email = email;
        account.password = password;
        account.firstName = firstName;
        account.lastName = lastName;
        accounts.put(email, account);
        return account;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/account/".length());
        try {
            JSONObject body = readJson(exchange);
            switch (path) {
                case "Account/Create":
                    create(exchange, body);
                    return;
                case "Account/RequestTemporaryPassword":
                    requestTemporaryPassword(exchange, body);
                    return;
                default:
                    break;
            }
            Account account = authenticate(exchange);
            if (account == null) {
                StandInServer.send(exchange, 401, null);
                return;
            }
            switch (path) {
                case "Account/Login":
                    StandInServer.send(exchange, 200,
                            new JSONObject().put("MustChangePassword", account.mustChangePassword).toString());
                    break;
                case "Account/UserInfo":
                    StandInServer.send(exchange, 200, new JSONObject()
                            .put("FirstName", account.firstName)
                            .put("LastName", account.lastName)
                            .put("PhoneNumber", account.phoneNumber)
                            .put("AccountId", account.accountId).toString());
                    break;
                case "Account/Update":
                    account.firstName = body.optString("FirstName", account.firstName);
                    account.lastName = body.optString("LastName", account.lastName);
                    account.phoneNumber = body.optString("PhoneNumber", account.phoneNumber);
                    StandInServer.send(exchange, 204, null);
                    break;
                case "Account/ChangePassword":
                    account.password = decode(body.getString("Password"));
                    account.mustChangePassword = false;
                    account.temporaryPassword = null;
                    StandInServer.send(exchange, 204, null);
                    break;
                default:
                    StandInServer.send(exchange, 404, null);
            }
        } catch (JSONException | IllegalArgumentException e) {
            StandInServer.send(exchange, 400, null);
        }
    }

    private void create(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        String email = decode(body.getString("Email"));
        if (accounts.containsKey(email)) {
            StandInServer.send(exchange, 409, null);
            return;
        }
        Account account = add(email, decode(body.getString("Password")),
                body.optString("FirstName"), body.optString("LastName"));
        account.phoneNumber = body.optString("PhoneNumber");
        StandInServer.send(exchange, 201, null);
    }

    private void requestTemporaryPassword(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        Account account = accounts.get(body.getString("Email"));
        if (account == null) {
            StandInServer.send(exchange, 404, null);
            return;
        }
        account.temporaryPassword = UUID.randomUUID().toString().substring(0, 8);
        account.mustChangePassword = true;
        StandInServer.send(exchange, 200, null);
    }

    /** The account whose email and password (or temporary password) the credentials hold. */
    private Account authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = decode(header.substring(6)).split(":", 2);
        Account account = accounts.get(credentials[0]);
        if (account == null || credentials.length < 2) {
            return null;
        }
        boolean valid = credentials[1].equals(account.password)
                || credentials[1].equals(account.temporaryPassword);
        return valid ? account : null;
    }

    private static JSONObject readJson(HttpExchange exchange) throws IOException, JSONException {
        String text = StandInServer.body(exchange).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static String decode(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
    }
}
