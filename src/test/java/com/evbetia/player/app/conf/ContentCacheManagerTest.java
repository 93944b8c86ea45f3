package com.evbetia.player.app.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;

import com.evbetia.player.app.SettingsActivity;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.validators.MediaHttpResponseValidator;
import com.evbetia.stubs.server.ContentServerStandIn;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentCacheManagerTest {

	/**
	 * Sizes and ages in the cleanup test are given in these units, since the preferences take MB
	 * and days.
	 */
	static final long MB = 1024L * 1024L;
	static final long DAY = 24L * 3600L * 1000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	IAndroidAppContext appContext;
	IPropertyStore prefs;

	@Before
	public void setUp() {
		appContext = TestAppContext.get();
		prefs = appContext.getSharedStore().getEnvConf().getPreferences();
	}

	@Test
	public void cleanupRemovesAgedThenLeastRecentlyUsedFilesUntilEnoughIsFree() throws Exception {
		// Cleanup should start below 100 MB free, free space up to 250 MB, and drop files not
		// accessed for 60 days regardless of space.
		prefs.putBoolean("autoCleanCache", true);
		prefs.putLong("minFreeCache", 100);
		prefs.putLong("maxFreeCache", 250);
		prefs.putLong("maxFileAge", 60);
		final File cacheDir = tmp.newFolder("cache");
		// a 480 MB disk holding the cache only
		IAppContext disk = (IAppContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IAppContext.class },
				(proxy, method, args) -> {
					// Free space is 480 MB minus what the cache occupies, so each file the cleanup
					// removes raises the reported space by its size.
					if (method.getName().equals("getAvailableSpace")) {
						return 480 * MB - FileUtils.sizeOfDirectory(cacheDir);
					} else if (method.getName().equals("getCacheDirectory")) {
						return cacheDir;
					}
					try {
						// Every other call goes to the real context; the cause is rethrown so that
						// callers see the original exception instead of the reflection wrapper.
						return method.invoke(appContext, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
		ContentCacheManager cache = new ContentCacheManager();
		cache.init(disk);
		long now = System.currentTimeMillis();
		// The five files total 401 MB, leaving 480 − 401 = 79 MB free, which is below the 100 MB
		// minimum.
		cached(cache, "media.old", 1, now - 70 * DAY);
		cached(cache, "media.a", 100, now - 10 * DAY);
		cached(cache, "media.b", 100, now - 5 * DAY);
		cached(cache, "media.c", 100, now - 2 * DAY);
		cached(cache, "media.d", 100, now);
		assertEquals(79, cache.getAvailableMB());

		assertTrue(cache.shouldCleanupCache());
		// Trace: media.old is 70 days old, past 60, so it goes first (80 MB free). Then the least
		// recently used follow: a (180 MB) and b (280 MB), which passes 250. c and d stay.
		cache.cleanCacheDir(now - 1000);
		List<String> left = new ArrayList<>();
		for (String key : new String[] { "media.old", "media.a", "media.b", "media.c", "media.d" }) {
			if (new File(cacheDir, key).exists()) {
				left.add(key);
			}
		}
		// past the age first, then the least recently used until 250 MB are free
		assertEquals(List.of("media.c", "media.d"), left);
		// A removed file's ".accessed" sidecar is removed with it.
		assertFalse(new File(cacheDir, "media.a.accessed").exists());
		// 280 MB free is now above the 100 MB minimum.
		assertFalse(cache.shouldCleanupCache());
	}

	@Test
	public void fileWithFailingSignatureIsDownloadedAgain() throws Exception {
		// Signature checks stay on, so the cache must verify stored files before reusing them.
		prefs.putBoolean("disableSignatureVerification", false);
		File data = tmp.newFolder("data");
		FileUtils.writeStringToFile(new File(data, "creatives/k1"), "the media content", StandardCharsets.UTF_8);
		ContentServerStandIn server = new ContentServerStandIn(0, data);
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getPort() + ContentServerStandIn.CREATIVE_PATH + "k1";
			// Each entry records whether a successful load came from the cache: first a download,
			// then a cache hit.
			assertEquals(List.of(false), load(url));
			// kept while its signature is valid
			assertEquals(List.of(true), load(url));
			IContentCacheManager cache = appContext.getCacheManager();
			// Changing one character breaks the signature without changing the file's length.
			FileUtils.writeStringToFile(cache.getCachedFile("media.k1"), "the media c0ntent", StandardCharsets.UTF_8);
			assertFalse(cache.checkFileSignature("media.k1"));
			// The failed check makes the handler download again, and the download restores both
			// the content and a valid signature.
			assertEquals(List.of(false), load(url));
			assertEquals("the media content", cache.getCachedString("media.k1"));
			assertTrue(cache.checkFileSignature("media.k1"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void cacheLocationMoveInSettingsCopiesTheCacheAndSwitchesToIt() throws Exception {
		IContentCacheManager cache = appContext.getCacheManager();
		File old = cache.getContentCacheDir();
		cache.store("content.k2", "creative");
		cache.store("sub/media.k3", "media");
		String usb = tmp.newFolder("usb").getAbsolutePath();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference location = settings.findPreference("cacheLocation");
		// The listener returns false, so the preference does not save the value itself; the move
		// runs in the background and stores the new location only when it is done, which the loop
		// polls for up to 100 × 50 ms = 5 s.
		assertFalse(location.getOnPreferenceChangeListener().onPreferenceChange(location, usb));
		for (int i = 0; i < 100 && !usb.equals(prefs.getString("cacheLocation", null)); i++) {
			Thread.sleep(50);
		}
		// The switch to the new folder completes on the main looper, so it is drained before the
		// paths are compared.
		shadowOf(Looper.getMainLooper()).idle();
		// The cache goes into a "cache" folder under the chosen path, and the old folder is
		// removed once the files have been copied.
		File moved = new File(usb, "cache");
		assertEquals(moved, cache.getContentCacheDir());
		assertEquals(moved, appContext.getCacheDirectory());
		assertFalse(old.exists());
		assertEquals("creative", FileUtils.readFileToString(new File(moved, "content.k2"), StandardCharsets.UTF_8));
		assertEquals("media", cache.getCachedString("sub/media.k3"));
	}

	List<Boolean> load(String url) {
		List<Boolean> fromCache = new ArrayList<>();
		// The cache key is fixed at "media.k1" whatever the URL is, so each call reads and writes
		// the same cached file.
		HttpBinaryUpdateHandler<ModelElement<?>> handler = new HttpBinaryUpdateHandler<>(null, url, "media.k1", false, new MediaHttpResponseValidator(null));
		// Only successful loads add an entry; a failed load leaves the list empty.
		handler.setOnLoadSuccessHandler((h, isFromCache, isCacheAfterFail) -> fromCache.add(isFromCache));
		handler.load();
		return fromCache;
	}

	static void cached(ContentCacheManager cache, String key, int mb, long accessed) throws Exception {
		try (RandomAccessFile file = new RandomAccessFile(new File(cache.getContentCacheDir(), key), "rw")) {
			// setLength gives the file its size without writing any data, so large caches are
			// quick to build.
			file.setLength(mb * MB);
		}
		cache.setAccessTimestamp(key);
		// The sidecar left by setAccessTimestamp is backdated, and that modified time is what the
		// age and least-recently-used rules in the cleanup test work from.
		new File(cache.getContentCacheDir(), key + ContentCacheManager.ACCESSED_SUFFIX).setLastModified(accessed);
	}
}
