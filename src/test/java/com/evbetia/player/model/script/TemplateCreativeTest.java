/*
 * Checks template expressions in two ways. An offline folder of two creatives plays in a
 * PlayerHost, where values render in text widgets and a creative whose skip expression fires is
 * skipped with a toast. TemplateEngine is also driven directly to check formatters, error reports
 * and the skip flag. eval compiles and evaluates a template, asserts that it produced no errors,
 * and returns its output.
 */
package com.evbetia.player.model.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.PlayerHost;
import com.evbetia.player.offline.OfflineFolder;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Text widgets with template expressions: screen and creative values, formatters, and creatives
 * that skip themselves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class TemplateCreativeTest {

    @Test
    public void textWidgetShowsValuesAndSkippedCreativeIsPassedWithItsReason() throws Exception {
        OfflineFolder folder = new OfflineFolder();
        // The last text keeps Values shown, because its skip check on playerId does not fire.
        folder.creative("1 values.nvc", "values.cnt", "Values", 0x202060,
                OfflineFolder.text(20, "Screen ${@screen.key}"),
                OfflineFolder.text(80, "Creative ${@creative.creativeKey}"),
                OfflineFolder.text(140, "${@screen.key.substring(0,7)} ${@screen.key.replaceRegex('-(.*)-', ' $1 ')}"),
                OfflineFolder.text(200, "${@screen.skipCreativeIfNot('playerId')}shown"));
        // Promo skips itself, because its check on promo fires.
        folder.creative("2 promo.nvc", "promo.cnt", "Promo", 0x206020,
                OfflineFolder.text(20, "Promo ${@screen.skipCreativeIfNot('promo')}"));

        PlayerHost host = folder.start();
        OfflineFolder.Started started = new OfflineFolder.Started();
        // Waits up to 20 s for the start listener to have run and the skip toast to have been
        // shown.
        assertTrue(host.runUntil(20000, () -> started.listen(host)
                && ShadowToast.showedToast("'Promo' is skipped, one of the label expressions explicitly skipped the creative")));
        // Only Values started, so Promo was passed over.
        assertEquals(List.of("Values"), started.labels);
        host.screenshot(new File("target/screens/template-values.png"));
        for (String text : new String[] {"Screen offline-player-key", "Creative values.cnt", "offline player key", "shown"}) {
            assertTrue(text, OfflineFolder.shows(host, text));
        }
    }

    @Test
    public void formattersReadValuesAndReportTheirErrors() {
        ValueTree item = new ValueTree();
        item.setJson(JsonParser.parseString("{\"cost\":\"12,5\",\"old\":\"3.999\",\"name\":\"Deluxe pizza\","
                + "\"at\":1700000000000,\"on\":\"Tue, 14 Nov 2023 22:13:20 GMT\",\"flag\":false,\"none\":{}}"));
        Map<String, ValueTree> props = Map.of("item", item);
        // "12,5" reads the comma as a decimal point and gives 12.50; "3.999" gives 3.99, cut
        // rather than rounded, then 3 and 99 as its parts.
        assertEquals("12.50 3.99 3 99", eval("${item.cost.price()} ${item.old.price()} ${item.old.priceInt()} ${item.old.priceFract()}", props));
        // 1700000000000 ms is 2023-11-14 22:13 in UTC; the parsed date text falls on the 15th in
        // Tokyo, nine hours ahead of UTC.
        assertEquals("2023-11-14 22:13 15.11.2023", eval("${item.at.formatTime('yyyy-MM-dd HH:mm','UTC')} "
                + "${item.on.formatTime('dd.MM.yyyy','Asia/Tokyo','de')}", props));
        // substring(7) gives "pizza"; '^x' does not match "Deluxe pizza" and the last part comes
        // out empty.
        assertEquals("Deluxe|pizza|", eval("${item.name.substring(0,6)}|${item.name.substring(7)}|"
                + "${item.name.replaceRegex('^x','y','empty')}", props));
        // The expected errors have nothing for ${shop.x}, although shop is not in props.
        TemplateEngine.TemplateEvalResult bad = TemplateEngine.instance().compile("${item.name.price()}${item.name.lower()}${shop.x}", props).evaluate(props);
        assertEquals("[price error: can't convert to price 'Deluxe pizza', in item.name.price(), 'lower' is not defined in 'item.name.lower()']",
                bad.errors.toString());
        // a path that ends in '.' is reported, not thrown
        assertFalse(TemplateEngine.instance().compile("${item.name.}", props).evaluate(props).errors.isEmpty());
        // false, an empty object and a missing key each set skipCreative, while a present
        // timestamp does not.
        for (String skip : new String[] {"flag", "none", "missing"}) {
            assertTrue(skip, TemplateEngine.instance().compile("a${item.skipCreativeIfNot('" + skip + "')}", props).evaluate(props).skipCreative);
        }
        assertFalse(TemplateEngine.instance().compile("${item.skipCreativeIfNot('at')}", props).evaluate(props).skipCreative);
    }

    /**
     * The template itself is the assertion message, so a failure shows which expression reported
     * errors.
     */
    private static String eval(String template, Map<String, ValueTree> props) {
        TemplateEngine.TemplateEvalResult result = TemplateEngine.instance().compile(template, props).evaluate(props);
        assertEquals(template, "[]", result.errors.toString());
        return result.output;
    }
}
