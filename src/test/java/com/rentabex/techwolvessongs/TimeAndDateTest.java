/*
 * Pins how the app's time formatter and date parser behave at their edges, without any screen.
 */
package com.rentabex.techwolvessongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeAndDateTest {
    @Test
    public void timesShowHoursOnlyFromOneHourOn() {
        // 999 ms is cut to 0 seconds, not rounded, and 65000 ms is 65 s, giving "1:05".
        assertEquals("0:00", TimeFormatter.formatMillis(999));
        assertEquals("1:05", TimeFormatter.formatMillis(65000));
        assertEquals("59:59", TimeFormatter.formatSeconds(3599));
        // 3725 s is 1 h 2 min 5 s, the first value where hours are shown.
        assertEquals("1:02:05", TimeFormatter.formatSeconds(3725));
    }

    @Test
    public void feedAndIsoDatesParseAndOtherTextGivesNull() {
        long june10At4Utc = 1055217600000L;
        assertEquals(june10At4Utc, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
        // 06:00 at +0200 is 04:00 UTC, so both forms give the same instant.
        assertEquals(june10At4Utc, DateParser.parse("10 Jun 2003 06:00:00 +0200").getTime());
        Calendar day = Calendar.getInstance();
        // The date-only form is checked through Calendar fields in the default zone rather than as
        // a fixed instant.
        day.setTime(DateParser.parse("2003-06-10"));
        assertEquals(2003, day.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, day.get(Calendar.MONTH));
        assertEquals(10, day.get(Calendar.DAY_OF_MONTH));
        assertNull(DateParser.parse("yesterday"));
        // Month 13 gives null, so out-of-range fields are rejected, not rolled over.
        assertNull(DateParser.parse("2003-13-45"));
    }
}
