/*
 * Stand-in for the vehicle list service, part of StandInServer, answering from the data file
 * vehicle-list.json next to this class (read from stubs/servers/standin under the working
 * directory). Paths under /vehicles/: "Makes/<year>" (GET), "Models", "Trims", "Colors" (POST with
 * the JSON bodies of the app's VehicleModelQuery, VehicleTrimQuery, VehicleColorQuery), and
 * "Images/<colour id>.png": the colour images it draws itself (640x480, one colour, a few hundred
 * bytes; the app crops 565x405 off every vehicle PNG).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

public class VehicleListService {

    public static final String DATA_FILE = "stubs/servers/standin/vehicle-list.json";

    private final JSONArray vehicles;

    public VehicleListService() {
        try {
            String text = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
            vehicles = new JSONObject(text).getJSONArray("vehicles");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/vehicles/".length());
        try {
            if (path.startsWith("Makes/")) {
                StandInServer.send(exchange, 200, makes(Integer.parseInt(path.substring(6))).toString());
            } else if (path.startsWith("Images/") && path.endsWith(".png")) {
                image(exchange, Integer.parseInt(path.substring(7, path.length() - 4)));
            } else if (path.equals("Models") || path.equals("Trims") || path.equals("Colors")) {
                JSONObject body = new JSONObject(StandInServer.body(exchange));
                JSONArray answer = path.equals("Models") ? models(body)
                        : path.equals("Trims") ? trims(body) : colors(body, exchange);
                StandInServer.send(exchange, 200, answer.toString());
            } else {
                StandInServer.send(exchange, 404, null);
            }
        } catch (JSONException | NumberFormatException e) {
            StandInServer.send(exchange, 400, null);
        }
    }

    private JSONArray makes(int year) throws JSONException {
        Set<String> names = new LinkedHashSet<>();
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.getJSONObject(i);
            if (offered(vehicle, year)) {
                names.add(vehicle.getString("Make"));
            }
        }
        JSONArray answer = new JSONArray();
        for (String name : names) {
            answer.put(new JSONObject().put("Make", name).put("MakeYear", year));
        }
        return answer;
    }

    private JSONArray models(JSONObject query) throws JSONException {
        int year = query.getInt("MakeYear");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.getJSONObject(i);
            if (offered(vehicle, year) && vehicle.getString("Make").equals(query.getString("Make"))) {
                answer.put(new JSONObject().put("Make", vehicle.getString("Make"))
                        .put("Model", vehicle.getString("Model")).put("ModelYear", year));
            }
        }
        return answer;
    }

    private JSONArray trims(JSONObject query) throws JSONException {
        int year = query.getInt("ModelYear");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.getJSONObject(i);
            if (offered(vehicle, year) && vehicle.getString("Make").equals(query.getString("Make"))
                    && vehicle.getString("Model").equals(query.getString("Model"))) {
                JSONArray trims = vehicle.getJSONArray("Trims");
                for (int j = 0; j < trims.length(); j++) {
                    if (trims.getJSONObject(j).has("Years") && !offered(trims.getJSONObject(j), year)) {
                        continue;
                    }
                    answer.put(new JSONObject().put("Trim", trims.getJSONObject(j).getString("Trim"))
                            .put("VehicleId", trims.getJSONObject(j).getString("VehicleId")).put("ModelYear", year));
                }
            }
        }
        return answer;
    }

    /** Colours of the trim named by VehicleId (the app sends no make or model with it). */
    private JSONArray colors(JSONObject query, HttpExchange exchange) throws JSONException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/vehicles/Images/";
        JSONArray answer = new JSONArray();
        for (JSONObject color : colorEntries()) {
            if (color.getString("VehicleId").equals(query.optString("VehicleId"))) {
                answer.put(new JSONObject().put("Id", color.getInt("Id")).put("ImageName", color.getString("ImageName"))
                        .put("ImageURL", base + color.getInt("Id") + ".png"));
            }
        }
        return answer;
    }

    private void image(HttpExchange exchange, int id) throws IOException, JSONException {
        for (JSONObject color : colorEntries()) {
            if (color.getInt("Id") == id) {
                BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setColor(new Color(Integer.parseInt(color.getString("Rgb"), 16)));
                graphics.fillRect(0, 0, 640, 480);
                graphics.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, png.size());
                try (OutputStream out = exchange.getResponseBody()) {
                    png.writeTo(out);
                }
                exchange.close();
                return;
            }
        }
        StandInServer.send(exchange, 404, null);
    }

    /** Every colour of the data file, each with its trim's VehicleId added. */
    private List<JSONObject> colorEntries() throws JSONException {
        List<JSONObject> entries = new ArrayList<>();
        for (int i = 0; i < vehicles.length(); i++) {
            JSONArray trims = vehicles.getJSONObject(i).getJSONArray("Trims");
            for (int j = 0; j < trims.length(); j++) {
                JSONArray colors = trims.getJSONObject(j).getJSONArray("Colors");
                for (int k = 0; k < colors.length(); k++) {
                    entries.add(new JSONObject(colors.getJSONObject(k).toString())
                            .put("VehicleId", trims.getJSONObject(j).getString("VehicleId")));
                }
            }
        }
        return entries;
    }

    private static boolean offered(JSONObject vehicle, int year) throws JSONException {
        JSONArray years = vehicle.getJSONArray("Years");
        return year >= years.getInt(0) && year <= years.getInt(1);
    }
}
