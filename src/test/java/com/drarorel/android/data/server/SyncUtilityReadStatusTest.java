package com.drarorel.android.data.server;

import static org.junit.Assert.assertEquals;

import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.data.ReadStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** A book's read status as sync sends it to the cloud and takes it back: the record's own and one item a platform. */
@RunWith(RobolectricTestRunner.class)
public class SyncUtilityReadStatusTest {
	@Test
	public void readStatusWithPlatformItemsReadsBack() throws Exception {
		Map<String, Object> local = new HashMap<String, Object>();
		local.put("LastReadPage", 12);
		local.put("LastPageMode", 2);
		local.put("Latest Read Time", "2024-05-02 21:00:00");
		local.put("fileOpenTimes", 7);
		local.put("ReadDuration", 5400);
		local.put("ReadStatus_Android", new ReadStatus("android", 3600, 5, "2024-05-01 08:30:00"));
		local.put("ReadStatus_WindowsPhone", new ReadStatus("windows-phone", 1800, 2, "2024-04-30 09:15:00"));
		SyncUtility sync = AgencyLibraryApplication.GetSyncUtility();

		Map<String, Object> back = new HashMap<String, Object>();
		back.put("Latest Read Time", "N/A");
		sync.unserialReadStatus(back, sync.serialReadStatus(local));
		// the record's own values, not a platform item's, and each platform under its own key
		assertEquals(local.keySet(), back.keySet());
		for (String key : local.keySet()) {
			assertEquals(key, local.get(key).toString(), back.get(key).toString());
		}
	}
}
