package com.ixreno.qunchen.aquariumlamp.util.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.clj.fastble.BleManager;
import com.ixreno.qunchen.aquariumlamp.dao.DeviceDaoUtil;
import com.ixreno.qunchen.aquariumlamp.dao.DeviceGroupDaoUtil;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceGroupBean;
import com.ixreno.qunchen.aquariumlamp.entity.config.AllConfig;
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent;
import com.ixreno.qunchen.aquariumlamp.event.DeviceStateEvent;
import com.ixreno.qunchen.aquariumlamp.event.TempModeChangeEvent;
import com.ixreno.qunchen.aquariumlamp.event.TripChangeEvent;
import com.ixreno.qunchen.aquariumlamp.standin.StandInLamp;
import com.ixreno.qunchen.aquariumlamp.util.ArrayCrcUtil;
import com.ixreno.qunchen.aquariumlamp.util.BusProvider;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/** LampBleManager as the app calls it, against the stand-in lamp. */
@RunWith(RobolectricTestRunner.class)
public class LampBleManagerTest {

    private static final String WRG = "WRG-140-P0";
    // FFF1 for WRG-140-P0's init / initDel entry (number 9 of WRG-ALL.json: O 27, W 54, G 90, R 36,
    // fan 9 -> link value 230): on, not temporary, jump 0, speed 1000, levels, fan, back 900 s
    private static final byte[] INIT_LIGHT = {1, 0, 0, 0x03, (byte) 0xE8, 27, 54, 90, 36, (byte) 230, 0x03, (byte) 0x84};
    /**
     * The content expected in a cleared FFF2 to FFF8 characteristic.
     */
    private static final byte[] ZEROS = new byte[20];

    /**
     * A singleton shared by every test, so tearDown stops it after each one.
     */
    private final LampBleManager manager = LampBleManager.Companion.getINSTANCE();
    /**
     * Every bus event caught by subscriber, in posting order; posted filters it by type, and tests
     * clear it to count only what follows.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Otto subscriber for the four event types checked below; registered in setUp and unregistered
     * in tearDown.
     */
    private final Object subscriber = new Object() {
        @Subscribe public void state(DeviceStateEvent e) { events.add(e); }
        @Subscribe public void data(DeviceStateData e) { events.add(e); }
        @Subscribe public void trip(TripChangeEvent e) { events.add(e); }
        @Subscribe public void temp(TempModeChangeEvent e) { events.add(e); }
    };

    @Before
    public void setUp() {
        manager.openBle(); // as the home screen does
        BusProvider.INSTANCE.getBus().register(subscriber);
    }

    @After
    public void tearDown() {
        // Unregisters before stopping, so nothing posted while connections are torn down is
        // recorded.
        BusProvider.INSTANCE.getBus().unregister(subscriber);
        manager.stopConnect();
        BleManager.getInstance().destroy();
    }

    // ---------------------------------------------------------------- helpers

    private static void run(long millis) {
        // Advances the Robolectric main looper by millis and runs each message and delayed task
        // due in that span; connects, writes, reads and retries are awaited this way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The lamps saved as one group, as DeviceListActivity.addGroup does. */
    private static List<DeviceBean> group(StandInLamp... lamps) {
        List<DeviceBean> list = new ArrayList<>();
        for (StandInLamp lamp : lamps) {
            list.add(device(lamp.mac, lamp.name, lamp.version));
        }
        // Saving gives every device the new group's id.
        return save(list);
    }

    private static DeviceBean device(String mac, String name, String version) {
        DeviceBean device = new DeviceBean(mac, name);
        device.setVersionType(version);
        return device;
    }

    private static List<DeviceBean> save(List<DeviceBean> list) {
        // One group record whose second argument is the lamp count; the insert must give it an id
        // before the devices are linked below.
        DeviceGroupBean group = new DeviceGroupBean(1L, list.size());
        DeviceGroupDaoUtil.getInstance().insert(group);
        for (DeviceBean device : list) {
            // List order gives each lamp its id in the group, which later shows as the seventh
            // clock byte: 1 for the first lamp, 2 for the second.
            device.setGroupId(group.getId());
            DeviceDaoUtil.getInstance().insertDevice(device);
        }
        return list;
    }

    /**
     * Records every listener call as text in log, in call order, and read results in states, so
     * one object can serve as connect, write and read listener and a test can check the exact
     * sequence.
     */
    private static final class Calls implements BleConnectListener, BleWriteListener, BleReadListener {
        final List<String> log = new ArrayList<>();
        final List<DeviceStateData> states = new ArrayList<>();
        @Override public void onSuccess(String mac) { log.add("ok " + mac); }
        @Override public void onError(String mac) { log.add("error " + mac); }
        @Override public void onComplete() { log.add("complete"); }
        @Override public void onComplete(boolean isSuccess) { log.add("written " + isSuccess); }
        @Override public void onSuccess(DeviceStateData data) { states.add(data); }
        @Override public void onFailure() { log.add("read failed"); }
    }

    /**
     * Saves the lamps as a group, connects them without a listener and waits one second, then
     * asserts that each lamp is connected, so a failed connect shows up here.
     */
    private List<DeviceBean> connected(StandInLamp... lamps) {
        List<DeviceBean> list = group(lamps);
        manager.connectList(list, null);
        run(1000);
        for (StandInLamp lamp : lamps) {
            assertTrue(manager.isConnect(lamp.mac));
        }
        return list;
    }

    /**
     * The four levels are level, level+1, level+2 and level+3, so records can be told apart in the
     * bytes: level 10 gives O 10, W 11, G 12, R 13.
     */
    private static FramContent period(String start, String end, int level, int fan) {
        AllConfig config = new AllConfig();
        config.setColor_O(level);
        config.setColor_W(level + 1);
        config.setColor_G(level + 2);
        config.setColor_R(level + 3);
        config.setFan(fan);
        FramContent content = new FramContent();
        content.setStartTime(start);
        content.setEndTime(end);
        content.setConfig(config);
        return content;
    }

    private static UUID uuid(int shortUuid) {
        // For example, 0xFFF1 becomes 0000fff1-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    /**
     * Joins the arrays in order by growing the result each time; used to compare one
     * characteristic's write with several records.
     */
    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }

    /**
     * Keeps posting order, so index 0 is the earliest event of that type.
     */
    private <T> List<T> posted(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Object event : events) {
            if (type.isInstance(event)) list.add(type.cast(event));
        }
        return list;
    }

    // ---------------------------------------------------------------- the calls

    @Test
    public void connectingAGroupOfTwoReportsEachLampAndCompletesOnce() {
        StandInLamp a = StandInLamp.add(WRG, "4.0");
        StandInLamp b = StandInLamp.add(WRG, "4.0");
        Calls calls = new Calls();

        manager.connectList(group(a, b), calls);
        run(1000);

        // Each lamp is reported in list order, and onComplete comes once, after both.
        assertEquals(Arrays.asList("ok " + a.mac, "ok " + b.mac, "complete"), calls.log);
        assertTrue(manager.isConnect(a.mac) && manager.isConnect(b.mac));
        List<DeviceStateEvent> states = posted(DeviceStateEvent.class);
        // One connect event per lamp, each saying it is connected.
        assertEquals(2, states.size());
        assertTrue(states.get(0).isConnect() && states.get(1).isConnect());
    }

    @Test
    public void writeInitDataWritesEachTypesChainAndEndsWithTheInitLight() {
        // type, weeks cleared, trips cleared (-1 new lamps, 0 deleted group, 1 stop trip, 2 stop open-tank)
        int[][] chains = {{-1, 1, 0}, {0, 1, 1}, {1, 0, 1}, {2, 1, 1}};
        // A fresh lamp for each chain, so what one chain wrote cannot show up in the next.
        for (int[] chain : chains) {
            StandInLamp lamp = StandInLamp.add(WRG, "4.0");
            List<DeviceBean> list = connected(lamp);
            // A trip, an open-tank week program and temp close are put on the lamp first, so init
            // has something to clear.
            manager.writeTripData(list, Arrays.asList(period("08:00:00", "12:00:00", 10, 3)), null);
            manager.writeOpenData(list, weeks(), 0, null);
            manager.writeTempCloseData(list);
            run(1000);
            // Indexed by c - 0xFFF0, so slots 2 to 8 hold FFF2 to FFF8 and slots 0 and 1 stay
            // unused.
            byte[][] before = new byte[10][];
            for (int c = 0xFFF2; c <= 0xFFF8; c++) {
                before[c - 0xFFF0] = lamp.written(uuid(c));
            }
            Calls calls = new Calls();

            // The whole chain must end in a single write-listener call.
            manager.writeInitData(list, chain[0], calls);
            run(1000);

            String type = "type " + chain[0];
            assertEquals(type, Arrays.asList("written true"), calls.log);
            assertArrayEquals(type, INIT_LIGHT, lamp.written(uuid(0xFFF1)));
            for (int c = 0xFFF2; c <= 0xFFF8; c++) {
                // FFF2 to FFF4 hold trips and FFF5 to FFF8 hold weeks. For type 1 the chain is {1,
                // 0, 1}, so FFF2 must be zeros while FFF5 keeps its week bytes.
                boolean cleared = c <= 0xFFF4 ? chain[2] == 1 : chain[1] == 1;
                assertArrayEquals(type + " " + Integer.toHexString(c), cleared ? ZEROS : before[c - 0xFFF0], lamp.written(uuid(c)));
            }
            // Guards the check above: had nothing been written, zeros would match both the cleared
            // and the kept case.
            assertFalse("a program was running", Arrays.equals(ZEROS, before[2]) || Arrays.equals(ZEROS, before[5]));
            byte[] clock = lamp.written(uuid(0xFFF9));
            // Only the new-lamp type writes FFF9 in this chain: seven bytes, starting with the
            // year from 2000 and ending with the group id.
            if (chain[0] == -1) {
                assertEquals(7, clock.length);
                assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2000, clock[0]);
                assertEquals("the lamp's id in its group", 1, clock[6]);
            } else {
                assertNull(type, clock);
            }
        }
    }

    /**
     * Eight periods with levels 10 to 17, so each one is distinct; passed to writeOpenData as its
     * week program.
     */
    private static List<FramContent> weeks() {
        List<FramContent> weeks = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            weeks.add(period("09:00:00", "15:00:00", 10 + i, 5));
        }
        return weeks;
    }

    @Test
    public void writeTripDataWritesTwoPeriodsAsTenByteRecords() {
        StandInLamp lamp = StandInLamp.add(WRG, "4.0");
        final List<DeviceBean> list = connected(lamp);
        final List<FramContent> trips = Arrays.asList(period("08:30:00", "12:00:00", 10, 3), period("14:00:00", "18:45:00", 20, 10));
        final Calls calls = new Calls();

        // as TripSettingActivity does, the program is saved when the lamps took it
        manager.writeTripData(list, trips, new BleWriteListener() {
            @Override public void onComplete(boolean isSuccess) {
                calls.onComplete(isSuccess);
                // The model type "4" passed here is the one the TripChangeEvent below must carry.
                DeviceGroupDaoUtil.getInstance().updateTrip(list.get(0).getGroupId(), "4", trips);
            }
        });
        run(1000);

        assertEquals(Arrays.asList("written true"), calls.log);
        // enable, start h m, end h m, O W G R, fan (WRG-CUSTOM-F: 3 -> 76, 10 -> 255)
        byte[] first = {1, 8, 30, 12, 0, 10, 11, 12, 13, 76};
        byte[] second = {1, 14, 0, 18, 45, 20, 21, 22, 23, (byte) 255};
        // Both ten-byte records go into FFF2 as one twenty-byte write.
        assertArrayEquals(concat(first, second), lamp.written(uuid(0xFFF2)));
        // With only two periods, FFF3 and FFF4 are still written, as zero blocks.
        assertArrayEquals(ZEROS, lamp.written(uuid(0xFFF3)));
        assertArrayEquals(ZEROS, lamp.written(uuid(0xFFF4)));
        List<TripChangeEvent> changes = posted(TripChangeEvent.class);
        assertEquals(1, changes.size());
        assertEquals("4", changes.get(0).getModelType());
    }

    @Test
    public void readDataGivesTheWorkModeOfWhatTheLampRuns() {
        StandInLamp lamp = StandInLamp.add(WRG, "4.0");
        List<DeviceBean> list = connected(lamp);
        Calls calls = new Calls();

        // This first read comes before any program is written, so the lamp reports work mode 0.
        manager.readData(list, calls);
        run(500);
        // Each write between reads has no listener; the read after it sees the new mode, 1 after
        // the trip and 2 after the weeks.
        manager.writeTripData(list, Arrays.asList(period("08:00:00", "20:00:00", 30, 2)), null);
        manager.readData(list, calls);
        run(500);
        manager.writeOpenData(list, weeks(), 0, null);
        manager.readData(list, calls);
        run(500);

        assertEquals(3, calls.states.size());
        int[] modes = new int[3];
        for (int i = 0; i < 3; i++) {
            modes[i] = calls.states.get(i).getWorkMode();
            assertEquals(lamp.mac, calls.states.get(i).getMac());
            assertEquals(1, calls.states.get(i).getPowerOnOff());
        }
        assertArrayEquals("idle, program, open-tank", new int[]{0, 1, 2}, modes);
        // None of the three reads logged a failure.
        assertTrue(calls.log.isEmpty());
    }

    @Test
    public void aDroppedConnectionIsReconnectedAndPostedOnTheBus() {
        StandInLamp lamp = StandInLamp.add(WRG, "4.0");
        connected(lamp);
        events.clear();

        lamp.dropConnection();
        run(500);
        assertFalse(manager.isConnect(lamp.mac));
        // Within half a second the loss is seen and posted once, as not connected.
        List<DeviceStateEvent> states = posted(DeviceStateEvent.class);
        assertEquals(1, states.size());
        assertEquals(lamp.mac, states.get(0).getMac());
        assertFalse(states.get(0).isConnect());

        // The manager reconnects by itself within the next three seconds and posts a second,
        // connected event.
        run(3000);
        assertTrue(manager.isConnect(lamp.mac));
        states = posted(DeviceStateEvent.class);
        assertEquals(2, states.size());
        assertTrue(states.get(1).isConnect());
        assertEquals("clock and id written again", 1, lamp.written(uuid(0xFFF9))[6]);
    }

    @Test
    public void aFourTwoLampGetsFramedBytesAndAFourZeroLampRaw() {
        StandInLamp v42 = StandInLamp.add(WRG, "4.2");
        StandInLamp v40 = StandInLamp.add(WRG, "4.0");
        List<DeviceBean> list = connected(v42, v40);
        Calls calls = new Calls();

        // Levels 1 to 5 fill bytes 5 to 9; the other bytes hold the same defaults as INIT_LIGHT:
        // on, not temporary, jump 0, speed 0x03E8 (1000) and back 0x0384 (900).
        manager.writeControlData(list, new FFF1Data(1, 2, 3, 4, 5), calls);
        run(500);

        byte[] raw = {1, 0, 0, 0x03, (byte) 0xE8, 1, 2, 3, 4, 5, 0x03, (byte) 0x84};
        assertEquals(Arrays.asList("written true"), calls.log);
        assertArrayEquals(ArrayCrcUtil.INSTANCE.encodeArray(raw), onAir(v42.mac));
        assertArrayEquals(raw, v42.written(uuid(0xFFF1)));
        assertArrayEquals(raw, onAir(v40.mac));
        assertArrayEquals(raw, v40.written(uuid(0xFFF1)));
    }

    /** The bytes last sent to FFF1 on the app's connection to the lamp. */
    private byte[] onAir(String mac) {
        // Reads the value last set on the app-side characteristic FFF1 of service FFE0 on that
        // lamp's GATT connection.
        return BleManager.getInstance().getBluetoothGatt(manager.getDevice(mac))
                .getService(uuid(0xFFE0)).getCharacteristic(uuid(0xFFF1)).getValue();
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void aLampThatIsOffIsReportedRetriedAndTheGroupCompletesOnce() {
        Calls empty = new Calls();
        // An empty list completes at once, without running the looper.
        manager.connectList(new ArrayList<DeviceBean>(), empty);
        assertEquals(Arrays.asList("complete"), empty.log);

        StandInLamp on = StandInLamp.add(WRG, "4.0");
        String offMac = "C4:7F:51:EE:EE:01";
        Calls calls = new Calls();
        manager.connectList(save(new ArrayList<>(Arrays.asList(device(on.mac, WRG, "4.0"), device(offMac, WRG, "4.0")))), calls);
        run(1000);
        // After one second only the lamp that is on has been reported; the unreachable one is
        // still pending.
        assertEquals(Arrays.asList("ok " + on.mac), calls.log);

        run(10000);
        // The error comes later, and onComplete follows it once for the whole group.
        assertEquals(Arrays.asList("ok " + on.mac, "error " + offMac, "complete"), calls.log);
        assertFalse(manager.isConnect(offMac));

        // switched on: the retry connects it and gives it its id in the group
        StandInLamp off = StandInLamp.add(offMac, WRG, "4.0");
        run(15000);
        assertTrue(manager.isConnect(offMac));
        // It is second in the saved list, so its group id is 2.
        assertEquals(2, off.written(uuid(0xFFF9))[6]);
        // The later retry reports nothing more to the group's listener.
        assertEquals(3, calls.log.size());
    }

    @Test
    public void aWriteOrReadThatMissesALampFailsOnceWithoutATripChange() {
        StandInLamp on = StandInLamp.add(WRG, "4.0");
        StandInLamp notConnected = StandInLamp.add(WRG, "4.0");
        // The connected lamp, plus one saved in another group and never connected.
        List<DeviceBean> list = new ArrayList<>(connected(on));
        list.addAll(group(notConnected));
        Calls calls = new Calls();

        // The write and the read are both queued before time runs.
        manager.writeTripData(list, Arrays.asList(period("08:00:00", "20:00:00", 30, 2)), calls);
        manager.readData(list, calls);
        run(1000);

        // Each one fails exactly once, and the read's failure is logged before the write's false.
        assertEquals(Arrays.asList("read failed", "written false"), calls.log);
        // The connected lamp's state still arrives.
        assertEquals(1, calls.states.size());
        // The connected lamp still got the trip, with enable byte 1, while the other got nothing.
        assertEquals(1, on.written(uuid(0xFFF2))[0]);
        assertNull(notConnected.written(uuid(0xFFF2)));
        // A write that failed posts no TripChangeEvent.
        assertTrue(posted(TripChangeEvent.class).isEmpty());
    }

    @Test
    public void afterStopConnectADroppedLampIsNotReconnected() {
        StandInLamp lamp = StandInLamp.add(WRG, "4.0");
        connected(lamp);

        // Stopping comes before the drop, so the loss is not followed by a reconnect, even after
        // five seconds.
        manager.stopConnect();
        lamp.dropConnection();
        run(5000);

        assertFalse(manager.isConnect(lamp.mac));
    }

    @Test
    public void readDataWithoutAListenerStoresAndPostsTheStateAndTheTempModeChange() {
        StandInLamp lamp = StandInLamp.add(WRG, "4.0");
        List<DeviceBean> list = connected(lamp);
        Long groupId = list.get(0).getGroupId();
        events.clear();

        manager.writeTempCloseData(list);
        // Without a listener, each read result is stored on the group and posted as
        // DeviceStateData.
        manager.readData(list, null);
        run(500);
        manager.readData(list, null);
        run(500);

        DeviceGroupBean group = DeviceGroupDaoUtil.getInstance().getDevice(groupId);
        // The stored state shows the lamp off and in temporary mode, and the group's own flag
        // follows it.
        assertEquals(0, group.getStateData().getPowerOnOff());
        assertEquals(1, group.getStateData().getTemporaryMode());
        assertTrue(group.isTemporarryMode());
        List<DeviceStateData> states = posted(DeviceStateData.class);
        assertEquals(2, states.size());
        assertEquals(lamp.mac, states.get(0).getMac());
        List<TempModeChangeEvent> changes = posted(TempModeChangeEvent.class);
        assertEquals("posted once, on the change", 1, changes.size());
        // The event names the lamp's group and carries the new mode, true.
        assertEquals(groupId.longValue(), changes.get(0).getGroupId());
        assertTrue(changes.get(0).getTempMode());
    }
}
