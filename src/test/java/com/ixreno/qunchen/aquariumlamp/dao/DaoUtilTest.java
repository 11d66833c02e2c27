/*
 * Robolectric tests of the DAO helper singletons against the app database. They check that tanks
 * are listed by their index field, that a lamp group's converted columns survive a round trip,
 * that lamps are found by MAC, and that deleting a group removes its lamps and posts their MACs to
 * a server. A MockWebServer started once per class records each request into posts, and its URL is
 * published in the aquariumlamp.server system property. setUp empties all three tables and posts
 * before each test, and stored values are read back through a new session so that a cached object
 * cannot hide what was written.
 */
package com.ixreno.qunchen.aquariumlamp.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixreno.qunchen.aquariumlamp.dao.util.GreenDaoManager;
import com.ixreno.qunchen.aquariumlamp.entity.AquariumBean;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceGroupBean;
import com.ixreno.qunchen.aquariumlamp.entity.config.AllConfig;
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent;
import com.ixreno.qunchen.aquariumlamp.util.Constants;
import com.ixreno.qunchen.aquariumlamp.util.ble.DeviceStateData;
import com.ixreno.qunchen.aquariumlamp.util.ble.FFF1Data;
import com.ixreno.qunchen.greendao.gen.DaoSession;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The database: tanks in index order, a lamp group with its converted columns and its lamps, deleting a group. */
@RunWith(RobolectricTestRunner.class)
public class DaoUtilTest {

    /**
     * Copy-on-write because the mock server's dispatcher thread adds entries while the test thread
     * polls and reads them.
     */
    private static final List<String> posts = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Each entry is the path, a space, then the UTF-8 body; the delete test
                // URL-decodes this whole string before comparing.
                posts.add(request.getPath() + " " + request.getBody().readUtf8());
                return new MockResponse().setBody("ok");
            }
        });
        server.start();
        System.setProperty("aquariumlamp.server", server.url("/").toString());
    }

    @Before
    public void setUp() {
        // The tables are cleared through a new session, so rows left by earlier tests are removed
        // whatever any cached session still holds.
        DaoSession session = GreenDaoManager.getInstance().getNewSession();
        session.getAquariumBeanDao().deleteAll();
        session.getDeviceGroupBeanDao().deleteAll();
        session.getDeviceBeanDao().deleteAll();
        posts.clear();
    }

    @Test
    public void aquariumsComeBackInTheirIndexOrder() {
        AquariumDaoUtil tanks = AquariumDaoUtil.getInstance();
        assertTrue(tanks.getList().isEmpty());
        AquariumBean a = tank("A", 2), b = tank("B", 0), c = tank("C", 1);
        tanks.insert(a);
        tanks.insert(b);
        tanks.insert(c);
        assertNotNull(a.getId());
        // Inserted with indexes 2, 0 and 1, the tanks come back ordered by index: B (0), C (1), A
        // (2).
        assertEquals(Arrays.asList("B", "C", "A"), names(tanks.getList()));

        // the drag on the home screen renumbers the tanks and stores them
        List<AquariumBean> dragged = Arrays.asList(a, b, c);
        // Setting each index to its list position gives A 0, B 1 and C 2, so the stored order
        // becomes A, B, C.
        for (int i = 0; i < dragged.size(); i++) dragged.get(i).setIndex(i);
        tanks.updateList(dragged);
        assertEquals(Arrays.asList("A", "B", "C"), names(tanks.getList()));
        // tank() sized A at 60 by 40 by 45 and calculatePower gave it 54.0; reading through a new
        // session shows that updateList kept those columns while storing the new index.
        AquariumBean stored = fresh().getAquariumBeanDao().load(a.getId());
        assertEquals(60, stored.getLength());
        assertEquals(40, stored.getWidth());
        assertEquals(45, stored.getHeight());
        assertEquals(54.0, stored.getPower(), 0);

        tanks.delete(b);
        // The removed id now loads nothing, and the remaining tanks keep their order A, C.
        assertNull(tanks.getAquarium(b.getId()));
        assertEquals(Arrays.asList("A", "C"), names(tanks.getList()));
    }

    @Test
    public void groupKeepsItsConvertedColumnsAndItsLamps() {
        AquariumBean tank = tank("T", 0);
        AquariumDaoUtil.getInstance().insert(tank);
        DeviceGroupBean group = addGroup(tank, "AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02");
        DeviceGroupDaoUtil groups = DeviceGroupDaoUtil.getInstance();
        Long id = group.getId();

        DeviceStateData state = new DeviceStateData("AA:BB:CC:DD:EE:01", 2, 1, 0);
        groups.updateState(id, state);
        // a group in a work mode with no program set is not lit
        group.setStateData(state);
        assertFalse(group.isLigthOpen());
        List<FramContent> trip = Collections.singletonList(segment("09:00:00", "17:00:00", config("17", 98, 70)));
        List<FramContent> open = Arrays.asList(segment("09:00:00", "13:00:00", config("13", 42, 30)),
                segment("09:00:00", "14:00:00", config("15", 70, 50)));
        // After this call the stored mode is OPEN, the open-trip mode is GREEN and the start time
        // is the given millisecond value, as checked further down.
        groups.updateOpenTrip(id, trip, open, Constants.ModelType.INSTANCE.getGREEN(), 1700000000000L);
        AllConfig light = config("17", 98, 70);
        // The CUSTON_SAVE_1 slot gets number 17 with W 70, and the WHILE slot gets a separate
        // config; the cancel at the end removes the WHILE slot and keeps this one.
        groups.updateCustomSeekbar(id, Constants.ColorModel.INSTANCE.getCUSTON_SAVE_1(), light);
        groups.updateCustomSeekbar(id, Constants.ColorModel.INSTANCE.getWHILE(), config("11", 14, 10));
        light.setColor_W(1); // the cache holds a copy
        // These values come back through getTempDataCache, where pwm_w reads 6 and pwm_f reads 26.
        groups.updateTempData(id, new FFF1Data(3, 6, 10, 4, 26));
        groups.updateCustomColorModel(id, Constants.ColorModel.INSTANCE.getRED());

        // a new session reads the row itself, through the converters
        DaoSession session = fresh();
        DeviceGroupBean stored = session.getDeviceGroupBeanDao().load(id);
        // assertNotSame ensures that the checks below read a newly built object, not the instance
        // this test modified.
        assertNotSame(group, stored);
        // The cast unboxes the tank id, so assertEquals compares two longs instead of a Long with
        // a primitive.
        assertEquals((long) tank.getId(), stored.getAquariumsId());
        assertEquals(2, stored.getDeviceCount());
        assertEquals(state, stored.getStateData());
        assertEquals(Constants.ModelType.INSTANCE.getOPEN(), stored.getModeType());
        assertEquals(Constants.ModelType.INSTANCE.getGREEN(), stored.getOpenTripModeType());
        assertEquals(1700000000000L, stored.getOpenStartTime());
        assertEquals(1, stored.getTripList().size());
        assertEquals("17:00:00", stored.getTripList().get(0).getEndTime());
        assertEquals(70, stored.getTripList().get(0).getConfig().getColor_W());
        assertEquals(2, stored.getOpenList().size());
        assertEquals("14:00:00", stored.getOpenList().get(1).getEndTime());
        assertEquals(42.0, stored.getOpenList().get(0).getConfig().getPower(), 0);
        assertEquals(70, stored.getCache(Constants.ColorModel.INSTANCE.getCUSTON_SAVE_1()).getColor_W());
        assertEquals("17", stored.getCache(Constants.ColorModel.INSTANCE.getCUSTON_SAVE_1()).getNumber());
        assertEquals(26, stored.getTempDataCache().getPwm_f());
        assertEquals(6, stored.getTempDataCache().getPwm_w());
        assertEquals(Constants.ColorModel.INSTANCE.getRED(), stored.getCustomColorModel());

        // its lamps, through the group and through the tank
        assertEquals(Arrays.asList("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02"), macs(stored.getDeviceList()));
        AquariumBean storedTank = session.getAquariumBeanDao().load(tank.getId());
        assertEquals(1, storedTank.getDeviceGroupList().size());
        assertEquals(id, storedTank.getDeviceGroupList().get(0).getId());
        assertEquals(1, groups.getList(tank.getId()).size());
        // An id one past the tank's matches no group, which shows that getList filters by tank id.
        assertTrue(groups.getList(tank.getId() + 1).isEmpty());

        // a lamp is found by its mac, an unknown mac finds nothing
        DeviceDaoUtil devices = DeviceDaoUtil.getInstance();
        assertTrue(devices.isExist("AA:BB:CC:DD:EE:02"));
        assertEquals(id, devices.getDevice("AA:BB:CC:DD:EE:02").getGroupId());
        // The second lamp was stored with the name WRG-140-P0B, yet its lamp type's BLE name is
        // expected to be WRG-140-P0.
        assertEquals("WRG-140-P0", devices.getDevice("AA:BB:CC:DD:EE:02").getLampType().getType_ble_name());
        assertFalse(devices.isExist("AA:BB:CC:DD:EE:09"));
        assertNull(devices.getDevice("AA:BB:CC:DD:EE:09"));

        // stopping the program clears trip, mode, state and the white cache, and keeps the saved slot
        groups.updateTripOnCancel(id);
        // The effect of updateTripOnCancel is read through yet another new session, so each
        // assertion reflects the stored row.
        stored = fresh().getDeviceGroupBeanDao().load(id);
        assertTrue(stored.getTripList().isEmpty());
        assertEquals(Constants.ModelType.INSTANCE.getNONE(), stored.getModeType());
        assertEquals(0, stored.getStateData().getWorkMode());
        assertEquals(Constants.ColorModel.INSTANCE.getWHILE(), stored.getCustomColorModel());
        assertFalse(stored.hasCache(Constants.ColorModel.INSTANCE.getWHILE()));
        assertTrue(stored.hasCache(Constants.ColorModel.INSTANCE.getCUSTON_SAVE_1()));
    }

    @Test
    public void deletingAGroupRemovesItsLampsAndTellsTheServer() throws Exception {
        AquariumBean tank = tank("T", 0);
        AquariumDaoUtil.getInstance().insert(tank);
        DeviceGroupBean empty = addGroup(tank);
        DeviceGroupBean first = addGroup(tank, "AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02");
        addGroup(tank, "AA:BB:CC:DD:EE:03");
        DeviceGroupDaoUtil groups = DeviceGroupDaoUtil.getInstance();

        groups.delete(empty); // no lamps: nothing to tell the server
        groups.delete(first);
        DeviceDaoUtil devices = DeviceDaoUtil.getInstance();
        assertFalse(devices.isExist("AA:BB:CC:DD:EE:01"));
        assertFalse(devices.isExist("AA:BB:CC:DD:EE:02"));
        assertTrue(devices.isExist("AA:BB:CC:DD:EE:03"));
        assertEquals(1, groups.getList(tank.getId()).size());
        assertNull(fresh().getDeviceGroupBeanDao().load(first.getId()));

        // The post is sent asynchronously. The loop polls for up to five seconds, and each turn
        // sleeps 20 ms and advances Robolectric's main looper by 20 ms so that queued main-thread
        // work can run.
        long end = System.currentTimeMillis() + 5000;
        while (posts.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The extra 300 ms leaves room for any second post to arrive, so a size of 1 also shows
        // that deleting the empty group sent nothing.
        Thread.sleep(300);
        assertEquals(1, posts.size());
        // The body is the form field val holding JSON whose eqpmacs lists the deleted group's lamp
        // MACs, colons removed and comma-joined in storage order.
        assertEquals("/del val={\"eqpmacs\":\"AABBCCDDEE01,AABBCCDDEE02\"}", URLDecoder.decode(posts.get(0), "UTF-8"));
    }

    /**
     * The group is inserted first so that it has an id; each lamp is then stored with that group
     * id, and lamp i gets a name ending in the letter 'A' + i.
     */
    private static DeviceGroupBean addGroup(AquariumBean tank, String... macs) {
        // as DeviceListActivity.addGroup stores a new group and its lamps
        DeviceGroupBean group = new DeviceGroupBean(tank.getId(), macs.length);
        DeviceGroupDaoUtil.getInstance().insert(group);
        for (int i = 0; i < macs.length; i++) {
            DeviceBean lamp = new DeviceBean(macs[i], "WRG-140-P0" + (char) ('A' + i));
            lamp.setGroupId(group.getId());
            DeviceDaoUtil.getInstance().insertDevice(lamp);
        }
        return group;
    }

    private static AquariumBean tank(String name, int index) {
        // A null id lets the insert assign one. The 0 in the power position is replaced by
        // calculatePower, which for 60 by 40 by 45 the first test expects to be 54.0.
        AquariumBean tank = new AquariumBean(null, name, 60, 40, 45, 0, index);
        tank.calculatePower();
        return tank;
    }

    private static AllConfig config(String number, int power, int w) {
        AllConfig config = new AllConfig();
        config.setNumber(number);
        config.setPower(power);
        config.setColor_W(w);
        return config;
    }

    private static FramContent segment(String start, String end, AllConfig config) {
        FramContent content = new FramContent();
        content.setStartTime(start);
        content.setEndTime(end);
        content.setConfig(config);
        return content;
    }

    /**
     * A new session starts with an empty identity cache, so its loads read the database.
     */
    private static DaoSession fresh() {
        return GreenDaoManager.getInstance().getNewSession();
    }

    private static List<String> names(List<AquariumBean> list) {
        List<String> names = new ArrayList<>();
        for (AquariumBean bean : list) names.add(bean.getName());
        return names;
    }

    private static List<String> macs(List<DeviceBean> list) {
        List<String> macs = new ArrayList<>();
        for (DeviceBean bean : list) macs.add(bean.getMac());
        return macs;
    }
}
