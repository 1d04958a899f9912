/*
 * Checks DateConverter's conversions between calendars, ISO-style UTC strings, compact
 * yyyyMMddHHmmss strings, five-byte UTC MJD arrays, Unix seconds and day-offset strings. setUp
 * pins the JVM default time zone to UTC for each test, and tearDown restores the previous zone.
 * Results therefore do not depend on the machine's zone, and a test that changes the zone does not
 * affect later ones.
 */
package com.solvolia.ch.utils.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DateConverterTest {

    private static final String UTC_DATE = "2001-04-29T12:00:00.000Z";

    private TimeZone defaultZone;

    @Before
    public void setUp() {
        defaultZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void utcStringAndCalendar() {
        Calendar calendar = DateConverter.createCalendar("2001-04-29T12:00:05.042Z", "UTC");
        // 988545605042 ms after the epoch is 2001-04-29T12:00:05.042Z.
        assertEquals(988545605042L, calendar.getTimeInMillis());
        assertEquals("2001-04-29T12:00:05.042Z", DateConverter.calendarToString(calendar));
        // The compact form keeps the seconds and drops the 42 milliseconds.
        assertEquals("20010429120005", DateConverter.convertDateTime(calendar));
    }

    @Test
    public void utcMjdBytesBothWays() {
        byte[] mjd = DateConverter.convertDateToUTCMJD(UTC_DATE);
        // These are the five bytes expected for UTC_DATE; decoding them must give back the same
        // string, milliseconds shown as .000.
        assertArrayEquals(new byte[] { (byte) 0xcb, 0x3c, 0x12, 0x00, 0x00 }, mjd);
        assertEquals(UTC_DATE, DateConverter.convertUTCMJDToDate(mjd));
        // Round trips across a leap day, a year end and a time with non-zero minutes and seconds.
        for (String date : new String[] { "2000-02-29T23:59:58.000Z", "2001-12-31T00:00:00.000Z", "2024-01-01T01:02:03.000Z" }) {
            assertEquals(date, DateConverter.convertUTCMJDToDate(DateConverter.convertDateToUTCMJD(date)));
        }
    }

    @Test
    public void unixTime() {
        assertEquals(UTC_DATE, DateConverter.unixTimeToString(988545600L));
        // Switching the default zone to Tokyo leaves the result unchanged, so unixTimeToString
        // formats in UTC whatever the default zone is; tearDown restores the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        assertEquals(UTC_DATE, DateConverter.unixTimeToString(988545600L));
        // 988545600999 ms gives 988545600 seconds, so the 999 ms are truncated, not rounded up.
        assertEquals(988545600L, DateConverter.stringToUnixTime(new Date(988545600999L)));
    }

    @Test
    public void dayStringsAndDefaultDate() {
        Calendar inAWeek = Calendar.getInstance();
        inAWeek.add(Calendar.DAY_OF_MONTH, 7);
        // convertDate(1, 7) equals the date seven days from now in yyyyMMdd form.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(inAWeek.getTime()), DateConverter.convertDate(1, 7));
        // A date seven days ahead compared with 1 and 7 gives OK, while 2001-04-29 compared with 2
        // and 1 comes back as its yyyy-MM-dd string.
        assertEquals("OK", DateConverter.compareDate(new Date(inAWeek.getTimeInMillis()), 1, 7));
        assertEquals("2001-04-29", DateConverter.compareDate(Date.valueOf("2001-04-29"), 2, 1));
        // 1990-01-01 maps to Default; one day later the date comes back as its own string.
        assertEquals("Default", DateConverter.compareToDefaultDate(Date.valueOf("1990-01-01")));
        assertEquals("1990-01-02", DateConverter.compareToDefaultDate(Date.valueOf("1990-01-02")));
        // With no argument the current time is formatted to 14 characters, the length of
        // yyyyMMddHHmmss.
        assertEquals(14, DateConverter.convertDateTime().length());
    }
}
