/*
 * Stand-in for the branded-app server (dealers, the users' links with them, the dealers'
 * communications and application skins), part of StandInServer on "/branded/". Dealers,
 * communications and skins come from branded-app.json (next to this file, read from the classpath
 * or from stubs/servers/standin/); the links the app makes are kept in memory. The skin images are
 * small one-colour PNGs made here and served under "images/".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BrandedAppService {

    /** The id the server answers when it knows the vehicle's dealer but the user has no link. */
    public static final String EMPTY_ID = "00000000-0000-0000-0000-000000000000";

    /** A user's link with a dealer for one vehicle (a "mobile user"). */
    public static class Link {
        public String id;
        public String email;
        public String vehicleId;
        public String dealerId;
        public String dealerPhoneNumber;
    }

    private final JSONObject data;
    /** Links by id. */
    public final Map<String, Link> links = new ConcurrentHashMap<>();
    /** Vehicles a dealer registered (vehicle id to dealer id), for users who have no link yet. */
    public final Map<String, String> vehicleDealers = new ConcurrentHashMap<>();
    /** "METHOD path" of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** While set, every request has its connection closed unanswered, as with no network. */
    public volatile boolean offline;

    public BrandedAppService() {
        data = load();
    }

    public String dealerId(int index) {
        return data.optJSONArray("dealers").optJSONObject(index).optString("id");
    }

    public String dealerPhone(int index) {
        return data.optJSONArray("dealers").optJSONObject(index).optString("phoneNumber");
    }

    /** The dealer publishes a new version of its skin. */
    public void updateSkin(String dealerId, String updatedDate) throws JSONException {
        find("skins", "dealerId", dealerId).put("updatedDate", updatedDate);
    }

    /** A link the user made earlier (on another device, say). */
    public Link link(String email, String vehicleId, String dealerId) {
        Link link = new Link();
        link.id = UUID.randomUUID().toString();
        link.email = email;
        link.vehicleId = vehicleId;
        link.dealerId = dealerId;
        link.dealerPhoneNumber = dealer(dealerId).optString("phoneNumber");
        links.put(link.id, link);
        return link;
    }

    public Link linkOf(String email, String vehicleId) {
        for (Link link : links.values()) {
            if (link.email.equalsIgnoreCase(email) && link.vehicleId.equals(vehicleId)) {
                return link;
            }
        }
        return null;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/branded/".length());
        String method = exchange.getRequestMethod();
        requests.add(method + " " + path);
        if (offline) {
            exchange.close();
            return;
        }
        try {
            String[] parts = path.split("/");
            if (parts[0].equals("MobileUser")) {
                mobileUser(exchange, method, parts);
            } else if (parts[0].equals("Dealer") && parts.length == 2) {
                JSONObject dealer = dealer(parts[1]);
                StandInServer.send(exchange, dealer == null ? 404 : 200, dealer == null ? null : dealer.toString());
            } else if (parts[0].equals("Communication") && parts.length == 3 && parts[1].equals("Details")) {
                JSONObject communication = find("communications", "id", parts[2]);
                StandInServer.send(exchange, communication == null ? 404 : 200,
                        communication == null ? null : communication.toString());
            } else if (parts[0].equals("Communication") && parts.length == 2) {
                Link link = links.get(parts[1]);
                StandInServer.send(exchange, link == null ? 404 : 200, link == null ? null : communications(link.dealerId).toString());
            } else if (parts[0].equals("MobileApplicationSkin")) {
                boolean dateOnly = parts.length == 3 && parts[1].equals("UpdatedDate");
                JSONObject skin = skinOf(parts[parts.length - 1]);
                if (skin == null || parts.length != (dateOnly ? 3 : 2)) {
                    StandInServer.send(exchange, 404, null);
                } else if (dateOnly) {
                    StandInServer.send(exchange, 200, new JSONObject().put("value", skin.getString("updatedDate")).toString());
                } else {
                    StandInServer.send(exchange, 200, skinJson(skin, exchange).toString());
                }
            } else if (parts[0].equals("images") && parts.length == 3) {
                JSONObject skin = find("skins", "dealerId", parts[1]);
                String name = parts[2].replace(".png", "");
                if (skin == null || !skin.getJSONObject("imageColors").has(name)) {
                    StandInServer.send(exchange, 404, null);
                } else {
                    sendPng(exchange, png(skin.getJSONObject("imageColors").getString(name)));
                }
            } else {
                StandInServer.send(exchange, 404, null);
            }
        } catch (JSONException | RuntimeException e) {
            StandInServer.send(exchange, 400, null);
        }
    }

    private void mobileUser(HttpExchange exchange, String method, String[] parts) throws IOException, JSONException {
        String id = parts.length == 2 ? parts[1] : null;
        if ("GET".equals(method) && "Exists".equals(id)) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String email = new String(Base64.getUrlDecoder().decode(query.get("email")), StandardCharsets.UTF_8);
            String vehicleId = query.get("vehicleId");
            Link link = linkOf(email, vehicleId);
            String dealerId = link != null ? link.dealerId : vehicleDealers.get(vehicleId);
            if (dealerId == null) {
                StandInServer.send(exchange, 404, null);
                return;
            }
            StandInServer.send(exchange, 200, new JSONObject()
                    .put("id", link != null ? link.id : EMPTY_ID)
                    .put("dealerId", dealerId)
                    .put("dealerPhoneNumber", link != null ? link.dealerPhoneNumber : dealer(dealerId).optString("phoneNumber"))
                    .toString());
        } else if ("POST".equals(method) && "new".equals(id)) {
            JSONObject body = new JSONObject(StandInServer.body(exchange));
            JSONObject dealer = dealerByPhone(body.optString("dealerPhoneNumber"));
            if (dealer == null) {
                StandInServer.send(exchange, 404, null);
                return;
            }
            Link old = linkOf(body.getString("email"), body.getString("vehicleId"));
            if (old != null) {
                links.remove(old.id);
            }
            Link link = link(body.getString("email"), body.getString("vehicleId"), dealer.getString("id"));
            link.dealerPhoneNumber = body.optString("dealerPhoneNumber");
            StandInServer.send(exchange, 201, new JSONObject().put("id", link.id).put("dealerId", link.dealerId).toString());
        } else if ("PUT".equals(method) && id != null) {
            JSONObject body = new JSONObject(StandInServer.body(exchange));
            Link link = links.get(id);
            JSONObject dealer = dealerByPhone(body.optString("dealerPhoneNumber"));
            if (link == null || (dealer == null && !body.optBoolean("removeVehicle"))) {
                StandInServer.send(exchange, 404, null);
            } else if (body.optBoolean("removeVehicle")) {
                links.remove(id);
                StandInServer.send(exchange, 204, null);
            } else {
                link.dealerId = dealer.getString("id");
                link.dealerPhoneNumber = body.optString("dealerPhoneNumber");
                StandInServer.send(exchange, 204, null);
            }
        } else if ("DELETE".equals(method) && id != null) {
            StandInServer.send(exchange, links.remove(id) == null ? 404 : 204, null);
        } else {
            StandInServer.send(exchange, 404, null);
        }
    }

    // Data

    private JSONObject dealer(String id) {
        return find("dealers", "id", id);
    }

    /** Phone numbers match on their digits, whatever the separators. */
    private JSONObject dealerByPhone(String phone) {
        JSONArray dealers = data.optJSONArray("dealers");
        for (int i = 0; i < dealers.length(); i++) {
            JSONObject dealer = dealers.optJSONObject(i);
            if (!phone.isEmpty() && digits(dealer.optString("phoneNumber")).equals(digits(phone))) {
                return dealer;
            }
        }
        return null;
    }

    private JSONArray communications(String dealerId) throws JSONException {
        JSONArray all = data.optJSONArray("communications");
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("dealerId").equals(dealerId)) {
                list.put(all.getJSONObject(i));
            }
        }
        return list;
    }

    /** The skin of a link's dealer; a dealer id is taken too. */
    private JSONObject skinOf(String id) {
        Link link = links.get(id);
        return find("skins", "dealerId", link != null ? link.dealerId : id);
    }

    private JSONObject skinJson(JSONObject skin, HttpExchange exchange) throws JSONException {
        String images = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/branded/images/"
                + skin.getString("dealerId") + "/";
        return new JSONObject()
                .put("updatedDate", skin.getString("updatedDate"))
                .put("colors", skin.getJSONObject("colors"))
                .put("images", new JSONObject()
                        .put("logos", new JSONObject().put("main", images + "logo.png").put("inverted", images + "logoInverted.png"))
                        .put("backgroundImage", images + "background.png"));
    }

    private JSONObject find(String list, String key, String value) {
        JSONArray items = data.optJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item.optString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    private static String digits(String text) {
        return text.replaceAll("\\D", "");
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new ConcurrentHashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return values;
    }

    private static JSONObject load() {
        try (InputStream in = BrandedAppService.class.getResourceAsStream("branded-app.json")) {
            byte[] bytes;
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                bytes = out.toByteArray();
            } else {
                bytes = Files.readAllBytes(Paths.get("stubs/servers/standin/branded-app.json"));
            }
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("branded-app.json could not be read", e);
        }
    }

    // Images

    /** An 8x8 PNG of one colour ("#RRGGBB"). */
    static byte[] png(String color) throws IOException {
        int rgb = Integer.parseInt(color.substring(1), 16);
        int size = 8;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                deflater.write(0); // no filter
                for (int x = 0; x < size; x++) {
                    deflater.write(rgb >> 16);
                    deflater.write(rgb >> 8);
                    deflater.write(rgb);
                }
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(size);
        ihdr.writeInt(size);
        ihdr.write(new byte[] {8, 2, 0, 0, 0}); // 8 bits, RGB, deflate, no filter, no interlace

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] bytes) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(bytes);
        out.writeInt(bytes.length);
        out.write(name);
        out.write(bytes);
        out.writeInt((int) crc.getValue());
    }

    private static void sendPng(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
