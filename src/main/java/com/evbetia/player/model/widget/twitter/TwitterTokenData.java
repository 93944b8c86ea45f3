package com.evbetia.player.model.widget.twitter;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

/**
 * Twitter login of the widget ("tokenData" in the widget JSON). The token is the encoded OAuth
 * access data that OAuthParamBuilder turns into the request's Authorization header.
 */
public class TwitterTokenData extends ModelData {

    @Expose
    public String token = "";
}
