/*
 * Turns a composite content response into a CompositeItemContent in two passes over one shared
 * Gson. The first pass takes "content" out of the playerContent object and binds the remaining
 * fields. The second pass parses the widget tree from that content, unless a "contentObject" was
 * bound already. Inside the tree, every value declared as WidgetModel or ModelElement goes through
 * WidgetAdapter, which picks the concrete class by objectType. Widgets it can't build are replaced
 * by error widgets rather than failing the whole content.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.graphics.GsonGraphicsAdapter;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.item.CompositeItemContent;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.WidgetModelFactory;

import java.lang.reflect.Type;
import java.util.Iterator;

/**
 * Reads the composite content response {"playerContent":{key, duration, modifiedDate,
 * mediaReferences, content}}. The widget tree comes in "content" as a JSON string (or object), or
 * as a "contentObject" object; each widget object is built as the model class registered for its
 * objectType in WidgetModelFactory.
 */
public class GsonPlayerContentAdapter implements JsonDeserializer<CompositeItemContent> {

    /**
     * Built once in the static block and shared by every deserialize call, for both the content
     * fields and the widget tree.
     */
    private static final Gson contentGson;

    static {
        GsonBuilder builder = new GsonBuilder();
        // Fields without @Expose are neither read nor written by this Gson.
        builder.excludeFieldsWithoutExposeAnnotation();
        WidgetAdapter widgetAdapter = new WidgetAdapter();
        builder.registerTypeAdapter(WidgetModel.class, widgetAdapter);
        // One adapter instance is registered for both declared types, so a field typed as either
        // one is dispatched by objectType.
        builder.registerTypeAdapter(ModelElement.class, widgetAdapter);
        GsonGraphicsAdapter graphicsAdapter = new GsonGraphicsAdapter();
        builder.registerTypeAdapter(IFillData.class, graphicsAdapter);
        builder.registerTypeAdapter(IStrokeData.class, graphicsAdapter);
        contentGson = builder.create();
    }

    @Override
    public CompositeItemContent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject root = json.getAsJsonObject();
        // Accepts both the wrapped response and a bare playerContent object.
        JsonObject playerContent = root.has("playerContent") ? root.getAsJsonObject("playerContent") : root;
        // the widget tree is read separately below
        JsonElement content = playerContent.remove("content");

        // Because "content" was removed first, only the other fields are bound here; a
        // "contentObject" present in the JSON is bound now and makes the tree parse below skipped.
        CompositeItemContent result = contentGson.fromJson(playerContent, CompositeItemContent.class);
        if (content != null && !content.isJsonNull()) {
            // A primitive content is the tree as JSON text: the raw text is kept in
            // result.content, then parsed. An object content is used as it is, without setting
            // result.content from it.
            if (content.isJsonPrimitive()) {
                result.content = content.getAsString();
                content = JsonParser.parseString(result.content);
            }
            if (result.contentObject == null) {
                WidgetModel<?> rootWidget = contentGson.fromJson(content, WidgetModel.class);
                // An unknown root objectType comes back as an ErrorWidgetModel, which is not a
                // RootWidgetModel, so it fails here as well.
                if (!(rootWidget instanceof RootWidgetModel)) {
                    throw new JsonParseException("content root is not a creative root widget: " + rootWidget);
                }
                result.contentObject = (RootWidgetModel) rootWidget;
            }
        }
        // Content that is absent, JSON null, or yields no root ends the parse, with the key in the
        // message.
        if (result.contentObject == null) {
            throw new JsonParseException("no content in player content " + result.key);
        }
        return result;
    }

    /**
     * Builds a widget as the class its objectType is registered for. An unknown or broken widget
     * becomes an ErrorWidgetModel in its place; widgets marked excluded are left out of their
     * container.
     */
    static class WidgetAdapter implements JsonDeserializer<WidgetModel<?>> {

        @Override
        public WidgetModel<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject jo = json.getAsJsonObject();
            // Excluded children are dropped from the JSON before binding, so they never become
            // models; this changes the passed JsonObject in place.
            removeExcludedChildren(jo);

            String type = getString(jo, "objectType");
            // A missing or non-text objectType leaves modelClass null, which gives the
            // "Unsupported widget 'empty'" error widget.
            Class<? extends WidgetModel<?>> modelClass = type != null ? WidgetModelFactory.getInstance().getModelClass(type) : null;

            WidgetModel<?> widget = null;
            String format = null;
            try {
                if (modelClass != null) {
                    // Gson matches registered adapters by exact type, so binding to the concrete
                    // subclass uses reflection and doesn't come back into this adapter.
                    widget = context.deserialize(json, modelClass);
                    if (widget instanceof WidgetModel.DynamicModelMapper) {
                        // The model bound first picks a more specific class from its own data; the
                        // JSON is then bound again as that class, and the first instance is
                        // dropped.
                        Class<? extends WidgetModel<?>> mappedClass = ((WidgetModel.DynamicModelMapper) widget).mapModel();
                        if (mappedClass != null && mappedClass != modelClass) {
                            widget = context.deserialize(json, mappedClass);
                        }
                    }
                } else {
                    format = "Unsupported widget '%s', \nplease upgrade player";
                }
            } catch (Exception ex) {
                AppContext.logger().error(this, "error parsing widget " + type, ex);
                format = "Error parsing '%s', \nplease upgrade player (" + ex + ")";
            }

            if (format != null) {
                // For example, objectType "foo" with no registered class gives the text
                // "Unsupported widget 'foo', \nplease upgrade player".
                widget = createErrorWidget(jo, String.format(format, type != null ? type : "empty"));
            }
            return widget;
        }

        private static void removeExcludedChildren(JsonObject jo) {
            JsonElement children = jo.get("children");
            if (children != null && children.isJsonArray()) {
                for (Iterator<JsonElement> it = ((JsonArray) children).iterator(); it.hasNext(); ) {
                    JsonElement child = it.next();
                    JsonElement excluded = child.isJsonObject() ? child.getAsJsonObject().get("excluded") : null;
                    // getAsBoolean also treats the string "true" as true; a missing, false or
                    // non-primitive flag keeps the child.
                    if (excluded != null && excluded.isJsonPrimitive() && excluded.getAsBoolean()) {
                        it.remove();
                    }
                }
            }
        }

        /**
         * The error widget takes the place of the failed one.
         */
        private static WidgetModel<?> createErrorWidget(JsonObject jo, String errorText) {
            // The error widget copies objectType and bounds, so it takes the failed widget's place
            // and size on screen.
            ErrorWidgetModel errorWidget = new ErrorWidgetModel(errorText);
            errorWidget.objectType = getString(jo, "objectType");
            errorWidget.left = getFloat(jo, "left");
            errorWidget.top = getFloat(jo, "top");
            errorWidget.width = getFloat(jo, "width");
            errorWidget.height = getFloat(jo, "height");
            return errorWidget;
        }

        private static String getString(JsonObject jo, String name) {
            JsonElement value = jo.get(name);
            // Missing, JSON null, object and array values all give null.
            return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
        }

        private static float getFloat(JsonObject jo, String name) {
            JsonElement value = jo.get(name);
            // Missing or non-numeric values give 0, so an error widget without bounds sits at the
            // origin with zero size.
            return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsFloat() : 0;
        }
    }
}
