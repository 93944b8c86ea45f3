/*
 * Builds formatted text from a SAX stream of nested elements, where each element's format
 * attributes fall back to its parent's, and p, span and tab elements get special handling. Text
 * from characters is appended to one IFormattedText. A span is styled only when it is finished,
 * which happens at the next span start, the end of a p or the end of the document. Its format then
 * covers everything appended since it began. Open elements sit on a stack and are recycled through
 * a pool so their TextFormatData objects are reused, and the first outermost element's format
 * becomes the default.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.util.ArrayWrapper;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TextFlowHandler extends DefaultHandler {

    IFormattedText content;
    /**
     * Pool of released elements; the last slot is handed out first.
     */
    ArrayWrapper<TextFlowElement> availableElements = new ArrayWrapper<>(4, TextFlowElement.class);
    Stack<TextFlowElement> elements;
    TextFormatData defaultFormat;
    TextFlowElement lastSpan;
    FontManager fontManager;

    public TextFlowHandler(FontManager fontManager) {
        super();
        this.fontManager = fontManager;
    }

    /**
     * Must run before any other callback because it creates the stack and the content buffer; a
     * SAX parser calls it first.
     */
    @Override
    public void startDocument() {
        elements = new Stack<>();
        content = IFormattedText.FACTORY.create();
    }

    @Override
    public void endDocument() throws SAXException {
        finishSpan();
    }

    public CharSequence getContent() {
        // Gives an empty string until startDocument has run.
        return content != null ? content : "";
    }

    public TextFormatData getDefaultFormat() {
        // Only used when no element was parsed; the fallback is aligned to the top.
        if (defaultFormat == null) {
            defaultFormat = new TextFormatData();
            defaultFormat.verticalAlign = "top";
        }
        return defaultFormat;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        if (localName == null || localName.isEmpty()) {
            localName = qName;
        }

        // Opening a new span ends the pending one, so spans never nest in the output.
        if (lastSpan != null && localName.equals("span")) {
            finishSpan();
        }

        TextFormatData parentFormat;
        if (!elements.isEmpty()) {
            parentFormat = elements.peek().textFormat;
        } else {
            // The outermost element inherits from an all-null format, so its unset attributes stay
            // null.
            parentFormat = new TextFormatData();
            parentFormat.clear();
        }

        TextFlowElement el = allocateElement(localName, atts, parentFormat);

        // Only the first outermost element supplies the default; later ones are ignored once it is
        // set.
        if (elements.isEmpty() && defaultFormat == null) {
            defaultFormat = el.textFormat;
        }

        elements.push(el);

        if (el.name.equals("span")) {
            el.isSpan = true;
            // Records where this span's text begins; text appended later, even after its closing
            // tag, is styled when the span finishes.
            el.contentStart = content.length();
            lastSpan = el;
        } else if (el.name.equals("tab")) {
            content.append('\t');
        }

    }

    @Override
    public void characters(char ch[], int start, int length) {
        content.append(new String(ch, start, length));
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {

        if (localName == null || localName.isEmpty()) {
            localName = qName;
        }

        TextFlowElement el = elements.pop();
        // Closing tags must match open elements in reverse order; a mismatch aborts the parse with
        // a RuntimeException.
        if (!el.name.equals(localName)) {
            throw new RuntimeException("inconsistent xml, expected end of " + el.name + ", got " + localName);
        }

        if (el.name.equals("p")) {
            // The paragraph's newline is appended before finishing, so it falls inside the pending
            // span's styled range.
            content.append('\n');
            finishSpan();
        }
        // spans are released when they are finished; the default format stays out of the pool
        if (!el.isSpan && el.textFormat != defaultFormat) {
            deallocateElement(el);
        }
    }

    private void finishSpan() {
        if (lastSpan != null) {
            // Styles from contentStart to the current end of content, then returns the element to
            // the pool.
            lastSpan.textFormat.format(content, lastSpan.contentStart, fontManager);
            deallocateElement(lastSpan);
            lastSpan = null;
        }
    }

    private void deallocateElement(TextFlowElement el) {
        int idx = availableElements.getSize();
        // Clearing here means an element taken from the pool starts with an empty format before
        // its attributes are copied in.
        el.textFormat.clear();
        availableElements.setSize(idx + 1, true);
        availableElements.getData()[idx] = el;
    }

    private TextFlowElement allocateElement(String localName, Attributes attrs, TextFormatData parentFormat) {
        TextFormatData textFormat;
        TextFlowElement el;
        if (availableElements.getSize() == 0) {
            textFormat = new TextFormatData();
            el = new TextFlowElement(localName, textFormat);
        } else {
            int idx = availableElements.getSize() - 1;
            el = availableElements.getData()[idx];
            availableElements.setSize(idx, false);
            textFormat = el.textFormat;
            el.name = localName;
        }

        // Each attribute overrides the parent value only when present and non-empty; otherwise the
        // parent's value is inherited.
        textFormat.textDirection = getValue(attrs, "direction", parentFormat.textDirection);
        textFormat.textColor = getIntValue(attrs, "color", parentFormat.textColor);
        textFormat.textAlign = getValue(attrs, "textAlign", parentFormat.textAlign);
        textFormat.textDecoration = getValue(attrs, "textDecoration", parentFormat.textDecoration);
        textFormat.verticalAlign = getValue(attrs, "verticalAlign", parentFormat.verticalAlign);
        textFormat.fontFamily = getValue(attrs, "fontFamily", parentFormat.fontFamily);
        textFormat.fontStyle = getValue(attrs, "fontStyle", parentFormat.fontStyle);
        textFormat.fontWeight = getValue(attrs, "fontWeight", parentFormat.fontWeight);
        textFormat.fontSize = getIntValue(attrs, "fontSize", parentFormat.fontSize);
        return el;
    }

    private static String getValue(Attributes attrs, String name, String defaultVal) {
        String result = attrs.getValue(name);
        if (result == null || result.length() <= 0) {
            result = defaultVal;
        }
        return result;
    }

    private static Integer getIntValue(Attributes attrs, String name, Integer defaultVal) {
        // Accepts decimal text, or hexadecimal after a leading '#' or lowercase '0x': '#ff0000'
        // gives 16711680 and '0x10' gives 16. Text that fails to parse, including values above
        // Integer.MAX_VALUE such as ff000000, keeps the parent value.
        String strVal = getValue(attrs, name, null);
        Integer result = defaultVal;
        if (strVal != null) {
            int radix = 10;
            if (strVal.startsWith("#")) {
                strVal = strVal.substring(1);
                radix = 16;
            } else if (strVal.startsWith("0x")) {
                strVal = strVal.substring(2);
                radix = 16;
            }

            try {
                result = Integer.parseInt(strVal, radix);
            } catch (NumberFormatException e) {
            }
        }

        return result;
    }


    static class TextFlowElement {
        public String name;
        public boolean isSpan;
        public TextFormatData textFormat = new TextFormatData();
        public int contentStart;

        public TextFlowElement(String name, TextFormatData textFormat) {
            this.isSpan = false;

            this.name = name;
            this.textFormat = textFormat;
        }

    }

}
