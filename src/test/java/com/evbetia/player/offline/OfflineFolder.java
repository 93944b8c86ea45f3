package com.evbetia.player.offline;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evbetia.player.PlayerHost;
import com.evbetia.player.R;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.TestAppContext;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.PlayListener;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The local folder of an embedded player working offline, the files it holds, and the viewer that
 * plays it.
 */
public class OfflineFolder {

    public final File dir;

    /** A fresh folder that the offlinePlaylistDir setting points at, with embed mode and work-offline on. */
    public OfflineFolder() {
        IPropertyStore prefs = TestAppContext.get().getSharedStore().getEnvConf().getPreferences();
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline");
        dir.mkdirs();
        prefs.putBoolean("embedModeEnabled", true);
        prefs.putBoolean("workOffline", true);
        prefs.putString("offlinePlaylistDir", dir.getAbsolutePath());
        prefs.putString("imagePlayDuration", "3");
        // the device: media that its player can open
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3500, 0));
    }

    /** Opens the entry screen, types a screen key and presses Start. */
    public PlayerHost start() {
        PlayerHost host = new PlayerHost().showLog();
        host.openEntry();
        host.type(R.id.etScreenKey, "typed-key");
        host.click(R.id.btOk);
        return host;
    }

    public File image(String name, int color) throws Exception {
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    public File file(String name, String content) throws Exception {
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** A creative export (.nvc): creative.xml holding a root widget with the given background and widgets. */
    public File creative(String name, String key, String label, int background, String... widgets) throws Exception {
        String content = "{\"objectType\":\"::CreativeRootPlayerVO\",\"width\":640,\"height\":360,\"backgroundFill\":"
                + "{\"objectType\":\"SolidColor\",\"color\":" + background + "},\"children\":[" + String.join(",", widgets) + "]}";
        return creative(name, key, label, "{\"duration\":3,\"modifiedDate\":\"2024-05-06 07:08:09.0\"}", content);
    }

    public File creative(String name, String key, String label, String data, String content) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<creative key=\"" + key + "\" name=\"" + label + "\">"
                + "<data>" + data + "</data><playerContent><![CDATA[" + content + "]]></playerContent></creative>";
        File file = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("export/creative.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return file;
    }

    /** A white text widget; the text goes into JSON as it is. */
    public static String text(int top, String text) {
        return "{\"objectType\":\"::TextPlayerVO\",\"left\":20,\"top\":" + top + ",\"width\":600,\"height\":60,"
                + "\"text\":\"" + text + "\",\"textFormat\":{\"fontSize\":28,\"textColor\":16777215}}";
    }

    /** True when a shown text view of the tree contains the text. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean shows(PlayerHost host, String text) {
        return host.current instanceof ViewerActivity && shows(host.current.getWindow().getDecorView(), text);
    }

    /** Records the labels of the items that start in the viewer. */
    public static class Started extends PlayListener {
        public final List<String> labels = new ArrayList<>();
        ScreenPresenter screen;

        /** Listens to the viewer's screen once there is one; true while it does. */
        public boolean listen(PlayerHost host) {
            ScreenPresenter current = host.current instanceof ViewerActivity ? ((ViewerActivity) host.current).getCurrentScreen() : null;
            if (current != null && current != screen) {
                screen = current;
                screen.addPlayListener(this);
            }
            return screen != null;
        }

        @Override
        public void onItemStarted(ScreenPresenter s, PlaylistPresenter p, PlaylistItemPresenter<? extends PlaylistItem<?>> item) {
            synchronized (labels) {
                labels.add(item.getModel().getCreativeLabel());
            }
        }

        public String last() {
            synchronized (labels) {
                return labels.isEmpty() ? null : labels.get(labels.size() - 1);
            }
        }
    }
}
