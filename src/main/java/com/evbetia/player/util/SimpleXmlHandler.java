/*
 * Collects selected values from a SAX parse, keyed by the slash-joined path of qualified element
 * names, such as "/root/item". Callers register element paths and attribute aliases before
 * parsing, or switch on capture of all of them, and read the results afterwards. The current path
 * is kept in a StringBuilder, and a stack of its earlier lengths lets endElement cut it back. Each
 * path has a single entry: text from repeated elements with the same path is concatenated, while
 * attribute values are overwritten by the last occurrence.
 */
package com.evbetia.player.util;

import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SimpleXmlHandler extends DefaultHandler {
    StringBuilder currentPath = new StringBuilder();
    String currentPathStr = "";

    Stack<Integer> pathPosition = new Stack<>();

    Map<String, XmlEntry> enabledPaths = CollectionsUtil.newHashMap();
    Map<String, Map<String, XmlEntry>> enabledAttributes = CollectionsUtil.newHashMap();
    boolean enableAllAttributes = false;
    boolean enabledAllPaths = false;

    public void enablePath(String path) {
        enabledPaths.put(path, new XmlEntry());
    }

    public void enableAttribute(String path, String alias) {
        Map<String, XmlEntry> attributes = enabledAttributes.get(path);
        if (attributes == null) {
            attributes = CollectionsUtil.newHashMap();
            enabledAttributes.put(path, attributes);
        }
        attributes.put(alias, new XmlEntry());
    }

    public XmlPathDef enablePath(XmlPathDef path) {
        if (path.attribute == null) {
            enablePath(path.path);
        } else {
            enableAttribute(path.path, path.attribute);
        }
        return path;
    }

    public void enableAllPaths(boolean enable) {
        this.enabledAllPaths = enable;
    }

    public void enableAllAttributes(boolean enable) {
        this.enableAllAttributes = enable;
    }

    /**
     * In capture-all mode, every attribute seen is registered with a fresh entry, replacing any
     * earlier one, before the lookup.
     */
    private XmlEntry getAttributeEntry(String forPath, String alias) {
        if (enableAllAttributes) {
            enableAttribute(forPath, alias);
        }

        Map<String, XmlEntry> tmp = enabledAttributes.get(forPath);
        XmlEntry res = tmp == null ? null : tmp.get(alias);
        return res;
    }

    private XmlEntry getPathEntry(String forPath) {
        // Registers the path only if it is absent, so text already gathered from earlier chunks is
        // kept.
        if (enabledAllPaths && !enabledPaths.containsKey(forPath)) {
            enablePath(forPath);
        }

        return enabledPaths.get(forPath);
    }

    public String getPathContent(String enabledPath) {
        XmlEntry e = enabledPaths.get(enabledPath);
        return e != null ? e.value : null;
    }

    public String getAttributeValue(String path, String attribute) {
        Map<String, XmlEntry> tmp = enabledAttributes.get(path);
        XmlEntry attr;
        String res = null;

        if (tmp != null) {
            attr = tmp.get(attribute);
            if (attr != null) {
                res = attr.value;
            }
        }

        return res;
    }

    public String getValue(XmlPathDef def) {
        return def.attribute != null ? getAttributeValue(def.path, def.attribute) : getPathContent(def.path);
    }

    /**
     * Returns NaN when the value is missing or cannot be parsed, because parseFloat's exception
     * for null or bad text is caught.
     */
    public float getFloatValue(XmlPathDef def) {
        String val = getValue(def);
        float res = Float.NaN;

        try {
            res = Float.parseFloat(val);
        } catch (Exception x) {
        }

        return res;
    }

    /**
     * Truncates toward zero, so "12.7" becomes 12, and a missing value (NaN) becomes 0.
     */
    public int getIntValue(XmlPathDef def) {
        return (int) getFloatValue(def);
    }

    public void startDocument() {
    }

    public void startElement(String uri, String localName, String qName,
            Attributes attributes) {

        // Saves the length before appending, so endElement can restore the parent. For example, at
        // "/a" (length 2), opening b pushes 2 and gives "/a/b", and closing it pops 2 and gives
        // "/a" again.
        pathPosition.push(currentPath.length());
        currentPath.append("/");
        currentPath.append(qName);
        currentPathStr = currentPath.toString();

        for (int i = 0; i < attributes.getLength(); i++) {
            XmlEntry attrEntry = getAttributeEntry(currentPathStr, attributes.getQName(i));
            if (attrEntry != null) {
                attrEntry.value = attributes.getValue(i);
            }
        }

    }

    public void endElement(String uri, String localName,
            String qName) {
        int pathPos = pathPosition.pop();

        currentPath.delete(pathPos, currentPath.length());
        // After a child closes, the path string is null rather than the parent's path, so text
        // that follows a closed child is not attributed to the parent path.
        currentPathStr = null;
    }

    public void characters(char ch[], int start, int length) {
        XmlEntry e = getPathEntry(currentPathStr);
        if (e != null) {
            // SAX may deliver one text node in several chunks, so chunks after the first are
            // appended.
            if (e.value == null) {
                e.value = new String(ch, start, length);
            } else {
                e.value += new String(ch, start, length);
            }
        }
    }

    /**
     * A definition with no attribute stands for the element's text; otherwise it names an
     * attribute of that path.
     */
    public static class XmlPathDef {
        String path;
        String attribute;

        public XmlPathDef(String path) {
            this.path = path;
        }

        public XmlPathDef(String path, String attribute) {
            this.path = path;
            this.attribute = attribute;
        }
    }

    private static class XmlEntry {
        public String value;

        @Override
        public String toString() {
            return "" + value;
        }
    }
}
