/*
 * Base class for the Robolectric screen tests. A MockWebServer started once per class answers
 * every request with "ok" and records each one in the shared posts list as its path plus its
 * URL-decoded body; the server's URL goes into the aquariumlamp.server system property. Before
 * each test it grants the location and Bluetooth permissions, empties the aquarium, group and
 * device tables, resets ToastUtil's last message and clears posts. After each test it tears down
 * both Bluetooth managers. Subclasses build data with tank() and group(), open the home screen
 * with home(), and drive time with idle(), sleep() and waitFor(), which combines the two.
 */
package com.ixreno.qunchen.aquariumlamp.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.ixreno.qunchen.aquariumlamp.dao.AquariumDaoUtil;
import com.ixreno.qunchen.aquariumlamp.dao.DeviceDaoUtil;
import com.ixreno.qunchen.aquariumlamp.dao.DeviceGroupDaoUtil;
import com.ixreno.qunchen.aquariumlamp.dao.util.GreenDaoManager;
import com.ixreno.qunchen.aquariumlamp.entity.AquariumBean;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceGroupBean;
import com.ixreno.qunchen.aquariumlamp.standin.StandInLamp;
import com.ixreno.qunchen.aquariumlamp.util.SPUtils;
import com.ixreno.qunchen.aquariumlamp.util.ToastUtil;
import com.ixreno.qunchen.aquariumlamp.util.ble.LampBleManager;
import com.ixreno.qunchen.greendao.gen.DaoSession;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * What the screen tests share: the server (MockWebServer; each post kept as "/path decoded-form"),
 * an empty database and a fresh Bluetooth side for every test, and the waits.
 */
abstract class LampScreens {

    /**
     * Static, so it is shared by every test in the JVM; it is filled from the server's dispatcher
     * thread, hence the copy-on-write list. cleanStart empties it, so each test sees only its own
     * posts.
     */
    static final List<String> posts = new CopyOnWriteArrayList<>();
    Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Reading the body consumes it. The form is decoded so tests can search for plain
                // field values, e.g. a post to /add with body a%3D1 is kept as "/add a=1".
                posts.add(request.getPath() + " " + URLDecoder.decode(request.getBody().readUtf8(), StandardCharsets.UTF_8));
                return new MockResponse().setBody("ok");
            }
        });
        server.start();
        // The base URL, ending in a slash, is set before any screen is built so the code under
        // test can read it from the aquariumlamp.server property.
        System.setProperty("aquariumlamp.server", server.url("/").toString());
    }

    @Before
    public void cleanStart() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the screens' permission checks pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // All three tables are emptied on a new session, so each test starts with no aquariums,
        // groups or devices.
        DaoSession session = GreenDaoManager.getInstance().getNewSession();
        session.getAquariumBeanDao().deleteAll();
        session.getDeviceGroupBeanDao().deleteAll();
        session.getDeviceBeanDao().deleteAll();
        // a toast repeated within 2 s is dropped; the tests of one class run closer than that
        Field last = ToastUtil.class.getDeclaredField("lastMessage");
        // lastMessage is a private static field, so it is reached by reflection and set with a
        // null receiver.
        last.setAccessible(true);
        last.set(null, "");
        posts.clear();
    }

    @After
    public void releaseBluetooth() {
        // The app's LampBleManager singleton and the library's BleManager are both torn down, so
        // the next test starts with no connections.
        LampBleManager.Companion.getINSTANCE().destory();
        BleManager.getInstance().destroy();
    }

    /** The home screen after the agreement was accepted on an earlier start. */
    AquariumsActivity home() {
        // Stored in shared preferences before the activity is built, because setup() runs onCreate
        // at once and reads it there.
        SPUtils.INSTANCE.put(app, "KEY_FIRST_START", false);
        AquariumsActivity home = Robolectric.buildActivity(AquariumsActivity.class).setup().get();
        // Runs the main-looper tasks that are already due, without advancing the clock.
        idle(0);
        return home;
    }

    /**
     * Inserts a 60×40×40 tank with the given name and list index; the insert fills in the bean's
     * id, which group() later reads.
     */
    static AquariumBean tank(String name, int index) {
        AquariumBean bean = new AquariumBean();
        bean.setName(name);
        bean.setLength(60);
        bean.setWidth(40);
        bean.setHeight(40);
        bean.setIndex(index);
        AquariumDaoUtil.getInstance().insert(bean);
        return bean;
    }

    /** A group of the tank with these lamps, as adding them stores it. */
    static long group(AquariumBean tank, StandInLamp... lamps) {
        // The group records its lamp count. Each lamp becomes a DeviceBean keyed by MAC and name
        // that carries the lamp's version and is linked to the id the group insert assigned.
        DeviceGroupBean group = new DeviceGroupBean(tank.getId(), lamps.length);
        DeviceGroupDaoUtil.getInstance().insert(group);
        for (StandInLamp lamp : lamps) {
            DeviceBean device = new DeviceBean(lamp.mac, lamp.name);
            device.setVersionType(lamp.version);
            device.setGroupId(group.getId());
            DeviceDaoUtil.getInstance().insertDevice(device);
        }
        return group.getId();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Expands a 16-bit short UUID into the Bluetooth base UUID, e.g. 0xFFF1 gives
     * 0000fff1-0000-1000-8000-00805f9b34fb.
     */
    static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    /**
     * Advances only Robolectric's main-looper clock and runs every task due in that span; no real
     * time passes.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Real time: the screens read the wall clock and run RxJava timers and OkHttp on their own threads. */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of letting it go on early.
            throw new AssertionError(e);
        }
    }

    /** Lets the main looper and the background threads run until the condition holds (20 s at most). */
    static void waitFor(BooleanSupplier condition) {
        // Each round moves the looper clock 50 ms and sleeps 20 ms of real time, so background
        // threads can post their results. After the last round the condition is checked once more,
        // so a timeout fails through assertTrue.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(50);
            sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
