/*
 * Checks that a download status snapshot counts each file name once and leaves out a null name. It
 * also checks that a status saved by one DownloadStatus is read back by a fresh instance after
 * init, with its numbers as Long.
 */
package com.evbetia.player.app.status.download;

import static org.junit.Assert.assertEquals;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.IUpdateHandler;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadStatusTest {

	/**
	 * Returns a proxy whose isLoadComplete answers complete and whose every other method answers
	 * error. A method with a non-boolean return type would fail on the cast, so only boolean
	 * methods may be called on it.
	 */
	static IUpdateHandler<?> handler(boolean complete, boolean error) {
		return (IUpdateHandler<?>) Proxy.newProxyInstance(IUpdateHandler.class.getClassLoader(),
				new Class<?>[] {IUpdateHandler.class},
				(proxy, method, args) -> "isLoadComplete".equals(method.getName()) ? complete : error);
	}

	@Test
	public void snapshotCountsFilesOnceAndSavedStatusOutlivesRestart() {
		DownloadStatusSnapshot snapshot = new DownloadStatusSnapshot(1000L, DownloadState.RETRYING);
		snapshot.add("a.jpg", handler(true, false));
		// A repeated name, here with a null handler, is not counted again.
		snapshot.add("a.jpg", null);
		snapshot.add("b.mp4", handler(true, true));
		snapshot.add("c.png", handler(false, false));
		snapshot.add(null, handler(true, false));
		snapshot.setRetryStart(5000L);
		DownloadStatus status = new DownloadStatus();
		status.init(AppContext.getInstance());
		status.saveDownloadStatus(snapshot);

		// after a restart the status comes from the content cache, numbers as Long
		DownloadStatus restarted = new DownloadStatus();
		restarted.init(AppContext.getInstance());
		Map<String, Object> expected = new LinkedHashMap<>();
		expected.put("downloadState", "retrying");
		expected.put("downloadStart", 1000L);
		// No end time was set, so -1 is saved.
		expected.put("downloadEnd", -1L);
		expected.put("retryStart", 5000L);
		// Only a.jpg counts as downloaded, because b.mp4 is complete but has an error and c.png is
		// not complete. totalFiles 3 counts a, b and c, without the null name.
		expected.put("downloadedFiles", 1L);
		expected.put("totalFiles", 3L);
		assertEquals(expected, restarted.getStatusMap());
	}
}
