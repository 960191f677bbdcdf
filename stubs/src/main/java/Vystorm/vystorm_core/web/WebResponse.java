// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** An HTTP answer: status, content type and body text. */
public record WebResponse(int status, String contentType, String body) {

    public static final String JSON = "application/json; charset=utf-8";

    /** 200 with the element as JSON. */
    public static WebResponse json(JsonElement json) {
        return new WebResponse(200, JSON, String.valueOf(json));
    }

    /** An error status with {"error": message}. */
    public static WebResponse error(int status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", message == null ? "" : message);
        return new WebResponse(status, JSON, json.toString());
    }
}
