/*
 * Each test builds its input in place and asserts exact results. Times are parsed onto today's
 * date, formatted back and compared, including null and unparsable text. A program list of one
 * segment with a light config is copied, and then the copy is changed to show that it shares
 * nothing with the source.
 */
package com.ixreno.qunchen.aquariumlamp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.ixreno.qunchen.aquariumlamp.entity.config.AllConfig;
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent;
import com.ixreno.qunchen.aquariumlamp.util.ble.FFF1Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** TimeUtil's parse, format and compare of "HH:mm:ss" times; CopyUtil's deep copies. */
@RunWith(RobolectricTestRunner.class)
public class TimeUtilCopyUtilTest {

    @Test
    public void timesParseFormatAndCompareToTheSecond() {
        // Taken before parsing so the parsed time can be checked against today's date.
        Calendar now = Calendar.getInstance();
        Calendar time = TimeUtil.str2Calendar("08:30:15");
        // Parsing replaces only the time of day; the date stays today and the milliseconds are
        // zeroed.
        assertEquals(now.get(Calendar.DAY_OF_YEAR), time.get(Calendar.DAY_OF_YEAR));
        assertEquals(8, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, time.get(Calendar.MINUTE));
        assertEquals(15, time.get(Calendar.SECOND));
        assertEquals(0, time.get(Calendar.MILLISECOND));
        assertEquals("08:30:15", TimeUtil.cToHHMMSS(time));
        assertEquals("08:30", TimeUtil.cToHHMM(time));
        // Fixes the date so cToYMD has a known answer; Calendar months count from 0, so MARCH
        // prints as 03.
        time.set(2024, Calendar.MARCH, 5);
        assertEquals("2024-03-05", TimeUtil.cToYMD(time));
        // Seconds are dropped, not rounded: 21:05:59 gives 21:05.
        assertEquals("21:05", TimeUtil.HHmmss2HHmm("21:05:59"));

        // compareDate answers 1, -1 or 0 and works to the second, so times one second apart
        // already differ.
        assertEquals(1, TimeUtil.compareDate("08:00:01", "08:00:00"));
        assertEquals(-1, TimeUtil.compareDate("07:59:59", "08:00:00"));
        assertEquals(0, TimeUtil.compareDate("08:00:00", "08:00:00"));
        // Times compare within a single day with no wrap-around, so 23:59:59 is later than
        // 00:00:00.
        assertEquals(1, TimeUtil.compareDate("23:59:59", "00:00:00"));

        // text that is no time
        assertNull(TimeUtil.str2Calendar(null));
        assertNull(TimeUtil.str2Calendar("8 o'clock"));
        // A null time formats as an empty string, not null.
        assertEquals("", TimeUtil.HHmmss2HHmm(null));
        // Null or unparsable text on either side compares as equal, giving 0.
        assertEquals(0, TimeUtil.compareDate("08:00:00", null));
        assertEquals(0, TimeUtil.compareDate("soon", "08:00:00"));
    }

    @Test
    public void copiesAreDeep() {
        List<FramContent> trip = new ArrayList<>();
        FramContent segment = new FramContent();
        segment.setStartTime("09:00:00");
        AllConfig light = new AllConfig();
        light.setColor_W(70);
        segment.setConfig(light);
        trip.add(segment);

        // The copy is checked at every level: the list, the segment and its config are all new
        // objects.
        List<FramContent> copy = CopyUtil.deepCopy(trip);
        assertNotSame(trip, copy);
        assertNotSame(segment, copy.get(0));
        assertNotSame(light, copy.get(0).getConfig());
        // Changing the copy's start time and white level must leave the source's 09:00:00 and 70
        // as they were.
        copy.get(0).setStartTime("10:00:00");
        copy.get(0).getConfig().setColor_W(1);
        assertEquals("09:00:00", segment.getStartTime());
        assertEquals(70, light.getColor_W());
        assertEquals(1, copy.get(0).getConfig().getColor_W());

        FFF1Data data = new FFF1Data(3, 6, 10, 4, 26);
        // copy returns Object, so the result is cast back; its fields come across, for example
        // pwm_f stays 26.
        FFF1Data dataCopy = (FFF1Data) CopyUtil.copy(data);
        assertNotSame(data, dataCopy);
        assertEquals(26, dataCopy.getPwm_f());

        // what cannot be copied gives null
        assertNull(CopyUtil.copy(new Object()));
    }
}
