/*
 * Checks the byte records DataTransfer builds for the lamp: trip and open-tank records made from a
 * FramContent and a list of Link fan mappings, the current clock, and the zero blocks that clear
 * programs. Results come back as List<Byte>, and bytes turns them into arrays for exact
 * comparison. Every segment carries levels 10, 20, 30 and 40, so their place in a record is easy
 * to see.
 */
package com.ixreno.qunchen.aquariumlamp.util.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixreno.qunchen.aquariumlamp.entity.config.AllConfig;
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent;
import com.ixreno.qunchen.aquariumlamp.entity.config.Link;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class DataTransferTest {

    private final DataTransfer transfer = DataTransfer.INSTANCE;

    private static FramContent segment(String start, String end, int fan) {
        AllConfig config = new AllConfig();
        config.setColor_O(10);
        config.setColor_W(20);
        config.setColor_G(30);
        config.setColor_R(40);
        config.setFan(fan);
        FramContent content = new FramContent();
        content.setStartTime(start);
        content.setEndTime(end);
        content.setConfig(config);
        return content;
    }

    /**
     * Pairs a fan setting (proportion) with the byte value to send for it, as the fan test shows.
     */
    private static Link link(int proportion, double value) {
        Link link = new Link();
        link.setProportion(proportion);
        link.setValue(value);
        return link;
    }

    /**
     * Unboxes the list in order so assertArrayEquals can compare it with a literal array.
     */
    private static byte[] bytes(List<Byte> list) {
        byte[] out = new byte[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }

    @Test
    public void tripRecordHoldsEnableTimesLevelsAndFan() {
        // Ten bytes: enable 1, start hour and minute, end hour and minute, the four levels, then
        // the fan as given (3) when no link maps it; seconds are not sent.
        byte[] record = bytes(transfer.getTripData(segment("08:30:00", "18:45:00", 3), new ArrayList<Link>()));
        assertArrayEquals(new byte[]{1, 8, 30, 18, 45, 10, 20, 30, 40, 3}, record);
    }

    @Test
    public void openRecordStartsWithTheCountdownDay() {
        // Same layout, but the first byte is the day passed in (6) instead of the enable flag.
        byte[] record = bytes(transfer.getOpenData(6, segment("09:00:00", "15:00:00", 0), new ArrayList<Link>()));
        assertArrayEquals(new byte[]{6, 9, 0, 15, 0, 10, 20, 30, 40, 0}, record);
    }

    @Test
    public void fanTenBecomesFullUnlessALinkMapsIt() {
        // With no links, fan 10 is sent as 255, that is, full.
        byte[] full = bytes(transfer.getTripData(segment("08:00:00", "09:00:00", 10), new ArrayList<Link>()));
        assertEquals((byte) 255, full[9]);

        List<Link> links = new ArrayList<>();
        links.add(link(5, 128));
        links.add(link(10, 200));
        // A link for proportion 10 overrides full, so 200 is sent.
        byte[] mapped = bytes(transfer.getTripData(segment("08:00:00", "09:00:00", 10), links));
        assertEquals((byte) 200, mapped[9]);
        // Fan 5 takes the value of its own link, 128.
        byte[] linked = bytes(transfer.getTripData(segment("08:00:00", "09:00:00", 5), links));
        assertEquals((byte) 128, linked[9]);
    }

    @Test
    public void clockIsYearFromTwoThousandThenMonthFromOne() {
        // Read before the call so the expected year, month and day come from the same clock.
        Calendar before = Calendar.getInstance();
        byte[] clock = bytes(transfer.getCurrentData());
        assertEquals(6, clock.length);
        // The year is an offset from 2000, and the month is 1-based although Calendar counts from
        // 0: March is sent as 3.
        assertEquals(before.get(Calendar.YEAR) - 2000, clock[0]);
        assertEquals(before.get(Calendar.MONTH) + 1, clock[1]);
        assertEquals(before.get(Calendar.DAY_OF_MONTH), clock[2]);
    }

    @Test
    public void clearBlocksAreTwentyZeroBytes() {
        // Both clear blocks are twenty zero bytes; the trip block is the same even for an empty
        // list.
        assertArrayEquals(new byte[20], bytes(transfer.getTripInitData(Collections.emptyList())));
        assertArrayEquals(new byte[20], bytes(transfer.getOpenInitData()));
    }
}
