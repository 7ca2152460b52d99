/*
 * Replacement for the outside JSON library lib.json.core: serializes objects with Gson.
 */
package lib.json.core;

import com.google.gson.Gson;

public class JsonSerializer {
    private final Gson gson;

    JsonSerializer(Gson gson) {
        this.gson = gson;
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
