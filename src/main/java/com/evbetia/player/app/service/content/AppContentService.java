/*
 * Fetches the list of screens from the app server and hands it to registered listeners.
 * listScreens adds the user service's session parameters to the request and issues an HTTPS GET.
 * The result handler parses the JSON reply into ScreenResult, sorts the screens by name and
 * dispatches the sorted list through screenListListeners. Failures inside the handler go to the
 * same dispatcher's error channel. The last list received is also kept in the screens field.
 */
package com.evbetia.player.app.service.content;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.ServiceResultDispatcher;
import com.evbetia.player.app.service.user.UserService;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppContentService extends AbstractHttpService {

    public static final String SERVER_URI = "Server/screen/";
    public static final String LIST_SCREENS_URI = SERVER_URI + "screens";

    /**
     * Overwritten by every reply that reports success, even when that reply carries no list, so it
     * holds the latest reply rather than the latest good one.
     */
    List<ScreenEntity> screens = new ArrayList<>();

    /**
     * Created with the app context in the constructor; callers register on it through
     * getScreenListListeners to receive both the sorted list and errors.
     */
    ServiceResultDispatcher<List<ScreenEntity>> screenListListeners;

    UserService userService;

    public AppContentService(IAppContext appContext) {
        super(appContext);
        screenListListeners = new ServiceResultDispatcher<>(appContext);
        userService = appContext.getUserService();
    }

    public AsyncRequestToken listScreens() throws Exception {
        Map<String, String> params = new HashMap<>(2);
        // Throws LoginException before any request is sent when there is no valid login, so a
        // caller must be logged in before asking for screens.
        userService.getSessionParams(params);
        return httpsGet(appContext.getAppServerUrl(LIST_SCREENS_URI), params, new IResultHandler() {
            @Override
            public void onResult(AsyncRequestToken request, String data, HttpURLConnection connection) {
                try {
                    Gson gson = new Gson();
                    ScreenResult screenResult = gson.fromJson(new StringReader(data), ScreenResult.class);

                    if (!screenResult.isSuccessful()) {
                        onError(request, new Exception(data), screenResult.getMessage("Screen list has failed"));
                    } else {
                        screens = screenResult.screenList;
                        // A successful reply without a screenList field leaves the list null; this
                        // is reported as an error instead of dispatching null.
                        if (screens == null) {
                            onError(request, new Exception(data), screenResult.getMessage("Screen data error"));
                        } else {
                            // Sorts the list in place by name; a screen with a null name throws
                            // here, and the catch below turns that into an error dispatch.
                            Collections.sort(screens, new Comparator<ScreenEntity>() {
                                @Override
                                public int compare(ScreenEntity o1, ScreenEntity o2) {
                                    return o1.name.compareTo(o2.name);
                                }
                            });
                            screenListListeners.dispatchResult(request, screens);
                        }

                    }

                } catch (Exception ex) {
                    onError(request, ex, "Login data error");
                }
            }
            @Override
            public void onError(AsyncRequestToken request, Exception ex ,String errorMessage) {
                screenListListeners.dispatchError(request, ex, errorMessage);
            }
        });
    }

    public ServiceResultDispatcher<List<ScreenEntity>> getScreenListListeners() {
        return screenListListeners;
    }

    /**
     * Reply shape: the success flag and message come from ResultEntity, and the screens arrive in
     * screenList.
     */
    static class ScreenResult extends ResultEntity {
        public List<ScreenEntity> screenList;
    }
}
