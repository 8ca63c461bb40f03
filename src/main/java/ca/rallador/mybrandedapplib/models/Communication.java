package ca.rallador.mybrandedapplib.models;

import ca.rallador.mybrandedapplib.utils.Builder;
import ca.rallador.mybrandedapplib.utils.ListBuilder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A dealer's message to its customers. When externalUrl is set the message is a web page.
 */
public class Communication implements Serializable {
    /**
     * Field names must match the JSON keys. Serializable lets a communication travel in an Intent
     * extra.
     */
    private String id;
    private String title;
    private String description;
    private String externalUrl;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    /**
     * Builds one communication from a JSON object; null or empty JSON gives null.
     */
    public static Builder<Communication> getBuilder() {
        // The listener is called synchronously, before the builder returns.
        return (json, listener) -> listener.built(new Gson().fromJson(json, Communication.class));
    }

    /**
     * Builds the communications from a JSON array.
     */
    public static ListBuilder<ArrayList<Communication>> getListBuilder() {
        // The TypeToken keeps the element type that erasure would lose, so Gson builds
        // Communication objects rather than maps.
        return (json, listener) -> listener.built(
                new Gson().fromJson(json, new TypeToken<ArrayList<Communication>>() {}.getType()));
    }
}
