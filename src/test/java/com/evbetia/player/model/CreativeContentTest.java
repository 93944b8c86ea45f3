/*
 * Checks two things. A creative response parsed by Gson with GsonPlayerContentAdapter becomes a
 * widget tree, in which an unknown widget type turns into an error widget and excluded widgets are
 * dropped. TextFlowHandler takes its default text format from the attributes of the root TextFlow
 * element.
 */
package com.evbetia.player.model;

import static org.junit.Assert.assertEquals;

import com.evbetia.player.model.item.CompositeItemContent;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.model.widget.base.ErrorWidgetModel;
import com.evbetia.player.model.widget.base.GsonPlayerContentAdapter;
import com.evbetia.player.model.widget.base.TextFlowHandler;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * A creative's content: the widget tree it becomes, and the text flow of a text widget.
 */
@RunWith(RobolectricTestRunner.class)
public class CreativeContentTest {

    @Test
    public void contentBecomesTheWidgetTreeWithAnErrorWidgetForAnUnknownOneAndExcludedOnesLeftOut() {
        // Three children: a shown text, a widget type with no model, and a text marked excluded.
        String content = "{\"objectType\":\"::CreativeRootPlayerVO\",\"width\":640,\"height\":360,\"children\":["
                + "{\"objectType\":\"::TextPlayerVO\",\"text\":\"shown\",\"textFormat\":{}},"
                + "{\"objectType\":\"::HologramPlayerVO\",\"left\":10,\"top\":20,\"width\":30,\"height\":40},"
                + "{\"objectType\":\"::TextPlayerVO\",\"excluded\":true,\"text\":\"left out\"}]}";
        // Only @Expose fields are read, and CompositeItemContent is parsed by the player content
        // adapter.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(CompositeItemContent.class, new GsonPlayerContentAdapter()).create();
        // as a JSON string (as the server sends it) and as an object
        for (JsonElement given : new JsonElement[] {new JsonPrimitive(content), JsonParser.parseString(content)}) {
            JsonObject playerContent = new JsonObject();
            playerContent.addProperty("key", "card.cnt");
            playerContent.add("content", given);
            JsonObject response = new JsonObject();
            response.add("playerContent", playerContent);
            List<WidgetModel<?>> children = gson.fromJson(response, CompositeItemContent.class).contentObject.getChildren();
            // The excluded text is dropped, leaving two children.
            assertEquals(2, children.size());
            assertEquals("shown", ((TextWidgetModel) children.get(0)).getText());
            ErrorWidgetModel error = (ErrorWidgetModel) children.get(1);
            assertEquals("Unsupported widget '::HologramPlayerVO', \nplease upgrade player", error.getErrorText());
            // The error widget keeps the unknown type and its geometry as floats, so 10 becomes
            // 10.0.
            assertEquals("::HologramPlayerVO 10.0 20.0 30.0 40.0",
                    error.objectType + " " + error.left + " " + error.top + " " + error.width + " " + error.height);
        }
    }

    @Test
    public void textFlowKeepsTheFormatOfItsRoot() throws Exception {
        // Built with null for its only argument; the parse below only feeds it SAX events.
        TextFlowHandler flow = new TextFlowHandler(null);
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(flow);
        reader.parse(new InputSource(new StringReader("<TextFlow fontSize=\"40\" color=\"#FFFFFF\" textAlign=\"center\" "
                + "verticalAlign=\"middle\"><p><span>Flow </span><span color=\"#FFCC00\" fontWeight=\"bold\">bold</span></p></TextFlow>")));
        TextFormatData format = flow.getDefaultFormat();
        // #FFFFFF is read as 16777215 (0xFFFFFF); the span's own color and weight do not change
        // the root format.
        assertEquals("40 16777215 center middle", format.fontSize + " " + format.textColor + " " + format.textAlign + " " + format.verticalAlign);
    }
}
