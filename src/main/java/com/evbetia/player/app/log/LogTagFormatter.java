package com.evbetia.player.app.log;

/**
 * Turns a reporter into a log tag: a String or other CharSequence is used as it is, a Class gives
 * its simple name and any other object the simple name of its class. While the owner logger traces
 * the reporter, object tags also carry the identity hash, e.g. "VideoPresenterView@1b2c3d", so
 * instances can be told apart.
 */
public class LogTagFormatter {

    final ILogger owner;

    public LogTagFormatter(ILogger owner) {
        this.owner = owner;
    }

    public CharSequence formatTag(Object tag) {
        if (tag == null) {
            return "null";
        }
        if (tag instanceof CharSequence) {
            return (CharSequence) tag;
        }
        if (tag instanceof Class) {
            return className((Class<?>) tag);
        }
        String name = className(tag.getClass());
        if (owner.isTrace(tag)) {
            name = name + "@" + Integer.toHexString(System.identityHashCode(tag));
        }
        return name;
    }

    /**
     * Anonymous and local classes have no simple name, so their binary name without the package is
     * used instead, e.g. "ScreenModel$3".
     */
    static String className(Class<?> clz) {
        String name = clz.getSimpleName();
        if (name.isEmpty()) {
            name = clz.getName();
            name = name.substring(name.lastIndexOf('.') + 1);
        }
        return name;
    }
}
