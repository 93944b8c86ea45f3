/*
 * Holds a touch popup's URL and dismiss rules, converting the delays given in seconds to
 * milliseconds on construction.
 */
package com.evbetia.player.model.item;

import java.util.regex.Pattern;

public class WebPopupData {
    String webPagePopupUrl;
    Long dismissDelay;
    Pattern dismissUrlPattern;
    Long dismissUrlDelay;

    public WebPopupData(String webPagePopupUrl, Long dismissDelaySec, Pattern dismissUrlPattern, Long dismissUrlDelaySec) {
        this.webPagePopupUrl = webPagePopupUrl;
        // A delay of 5 seconds becomes 5000; a missing dismiss delay stays null, while a missing
        // URL dismiss delay becomes 0.
        this.dismissDelay = dismissDelaySec != null ? dismissDelaySec * 1000 : null;
        this.dismissUrlPattern = dismissUrlPattern;
        this.dismissUrlDelay = dismissUrlDelaySec != null ? dismissUrlDelaySec * 1000 : 0;
    }

    public String getWebPagePopupUrl() {
        return webPagePopupUrl;
    }

    public Pattern getDismissUrlPattern() {
        return dismissUrlPattern;
    }

    public Long getDismissUrlDelay() {
        return dismissUrlDelay;
    }

    public Long getDismissDelay() {
        return dismissDelay;
    }
}
