/*
 * Replacement for the outside JSON library lib.json.core: builds a JsonSerializer that hands
 * on to Gson.
 */
package lib.json.core;

import com.google.gson.GsonBuilder;

public class JsonBuilder {
    private final GsonBuilder builder = new GsonBuilder();

    public JsonBuilder configure() {
        builder.disableHtmlEscaping();
        return this;
    }

    public JsonSerializer build() {
        return new JsonSerializer(builder.create());
    }
}
