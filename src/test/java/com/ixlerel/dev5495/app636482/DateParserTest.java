/*
 * Pins which date strings DateParser.parse accepts and the instant each gives. Expected values
 * come from Instant.parse in epoch milliseconds, so they do not depend on the time zone of the
 * machine running the test.
 */
package com.ixlerel.dev5495.app636482;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.time.Instant;

public class DateParserTest {

    private static long at(final String instant) {
        return Instant.parse(instant).toEpochMilli();
    }

    @Test
    public void readsRfc822AndIso8601VariantsAndABareYear() {
        final long tenOClock = at("2020-03-03T10:00:00Z");
        // A wrong day name does not matter.
        assertEquals(tenOClock, DateParser.parse("Fri, 03 Mar 2020 10:00:00 GMT").getTime());
        // The +0100 offset subtracts one hour: 11:00 local is 10:00 UTC.
        assertEquals(tenOClock, DateParser.parse("Tue, 3 Mar 2020 11:00:00 +0100").getTime());
        assertEquals(tenOClock, DateParser.parse("03 Mar 2020 10:00 GMT").getTime());
        // A two-digit year is accepted, and EST is UTC minus 5 hours: 05:00 + 5 h = 10:00 UTC.
        assertEquals(tenOClock, DateParser.parse("Tue, 03 Mar 20 05:00:00 EST").getTime());
        assertEquals(tenOClock, DateParser.parse("2020-03-03T10:00:00Z").getTime());
        // 12:00 at +02:00 is 10:00 UTC; the result equals the whole-second value, so the fraction
        // does not show in it.
        assertEquals(tenOClock, DateParser.parse("2020-03-03T12:00:00.123456+02:00").getTime());
        assertEquals(at("2020-03-03T00:00:00Z"), DateParser.parse("2020-03-03").getTime());
        // A date alone or a bare year means midnight UTC at its start, and surrounding spaces are
        // trimmed.
        assertEquals(at("2020-01-01T00:00:00Z"), DateParser.parse(" 2020 ").getTime());
    }

    @Test
    public void givesNullOnlyWhenNoFormatFits() {
        assertNull(DateParser.parse(null));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse("yesterday"));
        // Text after a valid date makes the whole string fail, rather than parsing its start.
        assertNull(DateParser.parse("2020-03-03 and more"));
    }
}
