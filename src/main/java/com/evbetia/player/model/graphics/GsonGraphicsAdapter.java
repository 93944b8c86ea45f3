/*
 * Gson deserializer that picks the concrete graphics class named by the "objectType" field from
 * GraphicsDataFactory and delegates to the context with that class. Unknown types and parse
 * failures are logged and yield null instead of an exception. JSON without objectType also yields
 * null, without logging, so callers must handle null.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.evbetia.player.app.conf.AppContext;

import java.lang.reflect.Type;

public class GsonGraphicsAdapter implements JsonDeserializer<IGraphicsData> {

    @Override
    public IGraphicsData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        IGraphicsData res = null;

        // Gson's getAsJsonObject throws IllegalStateException for input that is not a JSON object.
        final JsonObject jo = json.getAsJsonObject();
        final JsonElement typeElement = jo.get("objectType");

        if (typeElement != null) {
            final String type = typeElement.getAsString();
            Class<? extends IGraphicsData> contentClass = GraphicsDataFactory.getInstance().getClassBy(type);

            String format = null;

            try {
                if (contentClass != null) {
                    res = context.deserialize(json, contentClass);
                } else {
                    // No class registered for this type name, so the result stays null and a
                    // message is logged below.
                    format = "Unsupported widget '%s', \nplease upgrade player";
                }
            } catch (Exception ex) {
                // The exception text is appended to the format, and %s is then filled with the
                // type name.
                format = "Error parsing '%s', \nplease upgrade player (" + ex + ")";
            }

            if (format != null) {
                // Falls back to "empty" when the type string is null.
                String typeLabel = "empty";
                if (type != null) {
                    typeLabel = type;
                }
                final String errorText = String.format(format, typeLabel);
                AppContext.logger().error(this, "error parsing graphics data " + errorText);

            }
        }

        return res;
    }
}
