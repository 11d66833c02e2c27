/*
 * Robolectric tests checking that ConfigLoader's band, active and add requests reach a server with
 * the expected form bodies. A MockWebServer started once per class stores each body under its
 * method and path, and its URL is set in the aquariumlamp.server system property. Each test fires
 * a request by subscribing, then post() polls until that path has been seen and parses the
 * URL-decoded val field as JSON. setUp first empties the three tables and the recorded posts.
 */
package com.ixreno.qunchen.aquariumlamp.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixreno.qunchen.aquariumlamp.dao.AquariumDaoUtil;
import com.ixreno.qunchen.aquariumlamp.dao.DeviceDaoUtil;
import com.ixreno.qunchen.aquariumlamp.dao.DeviceGroupDaoUtil;
import com.ixreno.qunchen.aquariumlamp.dao.util.GreenDaoManager;
import com.ixreno.qunchen.aquariumlamp.entity.AquariumBean;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceGroupBean;
import com.ixreno.qunchen.aquariumlamp.entity.config.AllConfig;
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent;
import com.ixreno.qunchen.greendao.gen.DaoSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The posts to the vendor's server (band, active, add) carry the fields ConfigLoader builds. */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {

    /**
     * Keys look like "POST /add", so only the latest body per endpoint is kept. The map is
     * concurrent because the server thread writes while the test thread polls.
     */
    private static final Map<String, String> posts = new ConcurrentHashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                posts.put(request.getMethod() + " " + request.getPath(), request.getBody().readUtf8());
                return new MockResponse().setBody("ok");
            }
        });
        server.start();
        System.setProperty("aquariumlamp.server", server.url("/").toString());
    }

    @Before
    public void setUp() {
        DaoSession session = GreenDaoManager.getInstance().getNewSession();
        session.getAquariumBeanDao().deleteAll();
        session.getDeviceGroupBeanDao().deleteAll();
        session.getDeviceBeanDao().deleteAll();
        posts.clear();
    }

    @Test
    public void bandAndActiveCarryTheChosenLamps() throws Exception {
        List<DeviceBean> chosen = Arrays.asList(new DeviceBean("AA:BB:CC:DD:EE:01", "WRG-140-P0A"),
                new DeviceBean("AA:BB:CC:DD:EE:02", "WRG-140-P0B"));
        // Only the second lamp gets a version here; the expected eqpvers still pairs 4.0 with the
        // first lamp, which this test leaves unset.
        chosen.get(1).setVersionType("4.2");
        // as DeviceListActivity.connectDevList tells the server
        ConfigLoader.Companion.getINSTANCE().bandDevice(chosen).subscribe(new MyObserver<>());
        ConfigLoader.Companion.getINSTANCE().connectDevice(chosen).subscribe(new MyObserver<>());

        JSONObject band = post("/band");
        assertEquals("Android", band.getString("mobilesys"));
        assertEquals("2.1.670", band.getString("appver"));
        // The mobile code depends on the device, so only that it is non-empty is checked.
        assertFalse(band.getString("mobilecode").isEmpty());
        // MACs are sent without colons and comma-joined in list order; names and versions follow
        // the same order.
        assertEquals("AABBCCDDEE01,AABBCCDDEE02", band.getString("eqpmacs"));
        assertEquals("WRG-140-P0A,WRG-140-P0B", band.getString("eqpnames"));
        assertEquals("4.0,4.2", band.getString("eqpvers"));
        JSONObject active = post("/active");
        // active carries only the MAC list, a single key.
        assertEquals(1, active.length());
        assertEquals("AABBCCDDEE01,AABBCCDDEE02", active.getString("eqpmacs"));
    }

    @Test
    public void addCarriesTheTanksLampsSizeAndProgram() throws Exception {
        // Sizes 60, 40 and 45 should come back as the fishbowl value 60x40x45 in the add body.
        AquariumBean tank = new AquariumBean(null, "T", 60, 40, 45, 54, 0);
        AquariumDaoUtil.getInstance().insert(tank);
        DeviceGroupBean group = new DeviceGroupBean(tank.getId(), 2);
        DeviceGroupDaoUtil.getInstance().insert(group);
        for (String mac : new String[]{"AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02"}) {
            DeviceBean lamp = new DeviceBean(mac, "WRG-140-P0A");
            lamp.setGroupId(group.getId());
            DeviceDaoUtil.getInstance().insertDevice(lamp);
        }
        // segment takes power, then W, O, R, G and fan, so the first segment is P 14, W 6, O 3, R
        // 4, G 10, F 1. The task string below lists them in the order O, W, G, R, F, P, with P
        // printed as 14.0.
        List<FramContent> trip = Arrays.asList(segment("09:00:00", "10:00:00", 14, 6, 3, 4, 10, 1),
                segment("10:00:00", "16:00:00", 56, 24, 12, 16, 40, 4));

        ConfigLoader.Companion.getINSTANCE().addJourney(tank.getId(), trip, false).subscribe(new MyObserver<>());
        JSONObject add = post("/add");
        assertEquals("AABBCCDDEE01,AABBCCDDEE02", add.getString("eqpmacs"));
        assertEquals("60x40x45", add.getString("fishbowl"));
        JSONObject task = add.getJSONObject("task");
        // There is one propressN key per segment, numbered from 0 in list order.
        assertEquals(2, task.length());
        assertEquals("开始时间:09:00:00,结束时间:10:00:00,O=3,W=6,G=10,R=4,F=1,P=14.0", task.getString("propress0"));
        assertEquals("开始时间:10:00:00,结束时间:16:00:00,O=12,W=24,G=40,R=16,F=4,P=56.0", task.getString("propress1"));

        // an open-tank program of a tank without lamps: only its task, under Open keys
        posts.clear();
        AquariumBean bare = new AquariumBean(null, "B", 30, 30, 30, 14, 1);
        AquariumDaoUtil.getInstance().insert(bare);
        ConfigLoader.Companion.getINSTANCE().addJourney(bare.getId(), trip.subList(0, 1), true).subscribe(new MyObserver<>());
        add = post("/add");
        // A length of 1 means that eqpmacs and fishbowl are omitted rather than sent empty.
        assertEquals(1, add.length());
        assertTrue(add.getJSONObject("task").getString("Open0").startsWith("开始时间:09:00:00,"));
    }

    /** Waits for the post to reach the server and gives its form field "val" as JSON. */
    private static JSONObject post(String path) throws Exception {
        // Polls for up to ten seconds; each turn sleeps 20 ms and advances the main looper 20 ms
        // so that work queued there can run.
        long end = System.currentTimeMillis() + 10000;
        while (!posts.containsKey("POST " + path) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        String body = posts.get("POST " + path);
        assertNotNull(path + " was not posted", body);
        // The body must be a single form field: the four characters val= are stripped and the rest
        // is decoded and parsed.
        assertTrue(body, body.startsWith("val="));
        return new JSONObject(URLDecoder.decode(body.substring(4), "UTF-8"));
    }

    private static FramContent segment(String start, String end, int p, int w, int o, int r, int g, int f) {
        AllConfig config = new AllConfig();
        config.setPower(p);
        config.setColor_W(w);
        config.setColor_O(o);
        config.setColor_R(r);
        config.setColor_G(g);
        config.setFan(f);
        FramContent content = new FramContent();
        content.setStartTime(start);
        content.setEndTime(end);
        content.setConfig(config);
        return content;
    }
}
