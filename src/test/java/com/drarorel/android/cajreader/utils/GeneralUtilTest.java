package com.drarorel.android.cajreader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/** The time, number and hash rules that sync, update check, downloads and the page cache rest on. */
@RunWith(RobolectricTestRunner.class)
public class GeneralUtilTest {
	/** Sync: "remote is newer" when TimeInterval(remote, local) > 0. */
	@Test
	public void timeIntervalOrdersTwoTimes() {
		assertEquals(-1, GeneralUtil.TimeInterval("2024-01-31 23:59:59", "2024-02-01 00:00:00"));
		assertEquals(0, GeneralUtil.TimeInterval("2024-02-01 08:00:00", "2024-02-01 08:00:00"));
		assertEquals(1, GeneralUtil.TimeInterval("2024-02-01 08:00:01", "2024-02-01 08:00:00"));
		// nothing local yet: the other side is newer
		assertEquals(1, GeneralUtil.TimeInterval("2024-02-01 08:00:00", null));
		assertEquals(1, GeneralUtil.TimeInterval("2024-02-01 08:00:00", ""));
		assertEquals(0, GeneralUtil.TimeInterval("N/A", "2024-02-01 08:00:00"));
	}

	/** The stamp written to records (getTodayString) parses back with FormatParse; other text gives null. */
	@Test
	public void todayStringParsesBack() {
		String today = GeneralUtil.getTodayString();
		assertTrue(today, today.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		long now = System.currentTimeMillis();
		assertTrue(Math.abs(now - GeneralUtil.FormatParse(today).getTime()) < 2000);

		Date d = GeneralUtil.FormatParse("2015-01-27 14:02:38");
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		assertEquals(2015, c.get(Calendar.YEAR));
		assertEquals(Calendar.JANUARY, c.get(Calendar.MONTH));
		assertEquals(27, c.get(Calendar.DAY_OF_MONTH));
		assertEquals(14, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(38, c.get(Calendar.SECOND));
		assertNull(GeneralUtil.FormatParse("N/A"));
	}

	/** Header and XML numbers (file size, open times): leading digits count, anything else is 0. */
	@Test
	public void parseIntTakesLeadingDigits() {
		assertEquals(1048576, GeneralUtil.ParseInt("1048576").intValue());
		assertEquals(12, GeneralUtil.ParseInt("12 bytes").intValue());
		assertEquals(-7, GeneralUtil.ParseInt("-7").intValue());
		assertEquals(0, GeneralUtil.ParseInt("abc").intValue());
		assertEquals(0, GeneralUtil.ParseInt("+5").intValue());
		assertEquals(0, GeneralUtil.ParseInt("").intValue());
		assertEquals(0, GeneralUtil.ParseInt(null).intValue());
		assertEquals(0, GeneralUtil.ParseInt("99999999999").intValue());
	}

	/** SHA1 signs server requests, CalcMd5 names user dirs and cache files, getHashKey keys the page cache. */
	@Test
	public void hashesGiveKnownHex() {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", GeneralUtil.SHA1("abc"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", GeneralUtil.CalcMd5("abc"));
		assertEquals("a7bac2239fcdcb3a067903d8077c4a07", GeneralUtil.CalcMd5("中文"));
		// MD5 of "path_page_zoom%"
		assertEquals("dde7f02aed1254f3bbd100b016cb190e", GeneralUtil.getHashKey("/sdcard/a.caj", 3, 150));
	}
}
