package com.ixreno.qunchen.aquariumlamp.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.ixreno.qunchen.aquariumlamp.R;
import com.ixreno.qunchen.aquariumlamp.dao.AquariumDaoUtil;
import com.ixreno.qunchen.aquariumlamp.dao.DeviceDaoUtil;
import com.ixreno.qunchen.aquariumlamp.dao.DeviceGroupDaoUtil;
import com.ixreno.qunchen.aquariumlamp.dao.util.GreenDaoManager;
import com.ixreno.qunchen.aquariumlamp.entity.AquariumBean;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceGroupBean;
import com.ixreno.qunchen.aquariumlamp.standin.StandInLamp;
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent;
import com.ixreno.qunchen.aquariumlamp.util.Constants;
import com.ixreno.qunchen.aquariumlamp.util.SPUtils;
import com.ixreno.qunchen.aquariumlamp.util.config.ConfigManager;
import com.ixreno.qunchen.aquariumlamp.util.ToastUtil;
import com.ixreno.qunchen.aquariumlamp.util.ble.LampBleManager;
import com.ixreno.qunchen.greendao.gen.DaoSession;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** A tank's lamp groups: adding lamps, deleting a group, temporary light, connection feedback, the read-data popup. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    private static final List<String> posts = new CopyOnWriteArrayList<>();
    private static final UUID CONTROL = uuid(0xfff1);
    private static final UUID CLOCK = uuid(0xfff9);
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    posts.add(request.getPath() + " " + URLDecoder.decode(request.getBody().readUtf8(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new AssertionError(e);
                }
                return new MockResponse().setBody("ok");
            }
        });
        server.start();
        System.setProperty("aquariumlamp.server", server.url("/").toString());
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        DaoSession session = GreenDaoManager.getInstance().getNewSession();
        session.getAquariumBeanDao().deleteAll();
        session.getDeviceGroupBeanDao().deleteAll();
        session.getDeviceBeanDao().deleteAll();
        Field last = ToastUtil.class.getDeclaredField("lastMessage");
        last.setAccessible(true);
        last.set(ToastUtil.INSTANCE, "");
        posts.clear();
    }

    @After
    public void tearDown() {
        LampBleManager.Companion.getINSTANCE().destory();
        BleManager.getInstance().destroy();
    }

    @Test
    public void scanAndAddTwoLamps() {
        StandInLamp lamp1 = StandInLamp.add("WRG-140-P0A1", "4.2");
        StandInLamp lamp2 = StandInLamp.add("WRG-140-P0B1", "4.2");
        AquariumBean tank = tank();
        DeviceListActivity screen = open(tank);
        RecyclerView found = openScan(screen);
        assertEquals(2, found.getAdapter().getItemCount());
        assertEquals("-55", ((TextView) row(found, "WRG-140-P0A").findViewById(R.id.tv_rssi)).getText().toString());
        row(found, "WRG-140-P0A").performClick();
        row(found, "WRG-140-P0B").performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_confirm).performClick();
        assertFalse(popup.isShowing());
        connected(screen, lamp1, lamp2);
        waitFor(() -> posts.size() >= 2);

        List<DeviceGroupBean> groups = DeviceGroupDaoUtil.getInstance().getList(tank.getId());
        assertEquals(1, groups.size());
        assertEquals(2, groups.get(0).getDeviceList().size());
        int ids = 0;
        for (StandInLamp lamp : new StandInLamp[]{lamp1, lamp2}) {
            DeviceBean saved = DeviceDaoUtil.getInstance().getDevice(lamp.mac);
            assertEquals(groups.get(0).getId(), saved.getGroupId());
            assertEquals("4.2", saved.getVersionType());
            // initialised: the clock with the lamp's id in the group, the weeks cleared, the start light
            byte[] clock = lamp.written(CLOCK);
            ids += 1 << clock[clock.length - 1];
            assertArrayEquals(new byte[20], lamp.written(uuid(0xfff5)));
            assertEquals(1, lamp.written(CONTROL)[0]);
        }
        assertEquals((1 << 1) + (1 << 2), ids);
        assertEquals("No schedule", text(screen, R.id.tv_mode));
        String macs = lamp1.mac.replace(":", "") + "," + lamp2.mac.replace(":", "");
        String other = lamp2.mac.replace(":", "") + "," + lamp1.mac.replace(":", "");
        for (String post : new String[]{"/band ", "/active "}) {
            assertTrue(posts.toString(), posts.stream().anyMatch(p -> p.startsWith(post) && (p.contains(macs) || p.contains(other))));
        }
    }

    @Test
    public void scanRefusesNoneChosenKnownMixedAndASixthLamp() {
        group(tank(), StandInLamp.add("WRG-140-P0K1", "4.2"));
        StandInLamp.add("WRG-140-P0V1", "4.0");
        for (int i = 0; i < 5; i++) {
            StandInLamp.add("WRG-140-P0" + i + "1", "4.2");
        }
        AquariumBean tank = tank();
        RecyclerView found = openScan(open(tank));
        assertEquals(7, found.getAdapter().getItemCount());
        View confirm = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_confirm);

        confirm.performClick();
        assertEquals("Select at least one device", ShadowToast.getTextOfLatestToast());
        row(found, "WRG-140-P0K").performClick();
        confirm.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Device already in a group"));
        row(found, "WRG-140-P0K").performClick();
        row(found, "WRG-140-P0V").performClick();
        row(found, "WRG-140-P00").performClick();
        confirm.performClick();
        assertEquals("Select lamps of the same version", ShadowToast.getTextOfLatestToast());
        row(found, "WRG-140-P0V").performClick();
        for (int i = 1; i < 5; i++) {
            row(found, "WRG-140-P0" + i).performClick();
        }
        row(found, "WRG-140-P0K").performClick();
        assertEquals("You can select at most 5 devices", ShadowToast.getTextOfLatestToast());

        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        assertTrue(DeviceGroupDaoUtil.getInstance().getList(tank.getId()).isEmpty());
        idle(500);
        assertTrue(posts.isEmpty());
    }

    @Test
    public void openingATankConnectsItsFirstGroupAndShowsTheLampState() {
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank();
        long group = group(tank, lamp);
        // the lamp runs a custom program all day long
        List<DeviceBean> devices = DeviceGroupDaoUtil.getInstance().getDevice(group).getDeviceList();
        FramContent trip = new FramContent();
        trip.setStartTime("00:00:00");
        trip.setEndTime("23:59:00");
        trip.setColor_model(Constants.ColorModel.INSTANCE.getWHILE());
        trip.setConfig(ConfigManager.Companion.getInstance().getDefColorData("WRG-140-P0", Constants.ColorModel.INSTANCE.getWHILE()));
        DeviceGroupDaoUtil.getInstance().updateTrip(group, Constants.ModelType.INSTANCE.getCUSTOM(), Collections.singletonList(trip));
        BluetoothAdapter.getDefaultAdapter().enable();
        LampBleManager manager = LampBleManager.Companion.getINSTANCE();
        manager.connectList(devices, null);
        waitFor(() -> BleManager.getInstance().isConnected(lamp.mac));
        manager.writeTripData(devices, Collections.singletonList(trip), null);
        idle(1000);
        manager.destory();
        idle(1000);

        DeviceListActivity screen = open(tank);
        connected(screen, lamp);
        assertTrue(ShadowToast.showedToast("Connected"));
        assertEquals("Custom", text(screen, R.id.tv_mode));
        assertEquals("00:00~23:59", text(screen, R.id.tv_time));
        assertEquals("White spectrum", text(screen, R.id.tv_spectrum));
    }

    @Test
    public void deleteAGroupResetsItsLamps() {
        StandInLamp lamp1 = StandInLamp.add("WRG-140-P0", "4.2");
        StandInLamp lamp2 = StandInLamp.add("WRG-140-P0", "4.0");
        AquariumBean tank = tank();
        long group = group(tank, lamp1, lamp2);
        DeviceListActivity screen = open(tank);
        connected(screen, lamp1, lamp2);
        RecyclerView rows = screen.findViewById(R.id.rv_content);
        rows.getChildAt(0).findViewById(R.id.right).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Deleting resets the lamps. Keep them powered on and nearby. Delete?",
                ((TextView) confirm.findViewById(R.id.tv_message)).getText().toString());
        confirm.findViewById(R.id.tv_sure).performClick();
        waitFor(() -> !posts.isEmpty() && rows.getChildAt(0).findViewById(R.id.right) == null);

        for (StandInLamp lamp : new StandInLamp[]{lamp1, lamp2}) {
            for (int c = 0xfff2; c <= 0xfff8; c++) {
                assertArrayEquals(new byte[20], lamp.written(uuid(c)));
            }
            assertEquals(0, lamp.written(CONTROL)[1]);
            assertFalse(BleManager.getInstance().isConnected(lamp.mac));
            assertFalse(DeviceDaoUtil.getInstance().isExist(lamp.mac));
        }
        assertNull(DeviceGroupDaoUtil.getInstance().getDevice(group).getId());
        // the "add device" footer is back
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(DeviceGroupDaoUtil.getInstance().getList(tank.getId()).isEmpty());
        assertEquals(1, posts.size());
        assertTrue(posts.get(0), posts.get(0).startsWith("/del ") && posts.get(0).contains(lamp2.mac.replace(":", "")));
    }

    @Test
    public void lightButtonSwitchesTemporarilyAndThirdPressLeaves() {
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank();
        group(tank, lamp);
        DeviceListActivity screen = open(tank);
        connected(screen, lamp);
        RecyclerView rows = screen.findViewById(R.id.rv_content);

        press(rows);
        assertEquals("The light is temporarily turned off.", dialogMessage());
        waitFor(() -> "Temporarily off".equals(text(screen, R.id.tv_right)));
        assertEquals(0, lamp.written(CONTROL)[0]);
        assertEquals(1, lamp.written(CONTROL)[1]);
        assertEquals("Back to schedule", text(screen, R.id.tv_mode));

        press(rows);
        assertEquals("The light is temporarily turned on.", dialogMessage());
        waitFor(() -> "Temporarily on".equals(text(screen, R.id.tv_right)));
        assertEquals(1, lamp.written(CONTROL)[0]);
        assertEquals(1, lamp.written(CONTROL)[1]);

        press(rows);
        assertEquals("Temporary mode ended. The lamp follows its schedule again.", dialogMessage());
        waitFor(() -> "No schedule".equals(text(screen, R.id.tv_mode)));
        byte[] control = lamp.written(CONTROL);
        assertEquals(0, control[1]);
        assertEquals((byte) 0xFF, control[10]);
        assertEquals((byte) 0xFF, control[11]);
    }

    @Test
    public void rowActionsNeedAConnectionAndNoTemporaryMode() {
        // a group whose lamp is off the air stays unconnected: its buttons are refused
        AquariumBean offlineTank = tank();
        DeviceGroupBean absent = new DeviceGroupBean(offlineTank.getId(), 1);
        DeviceGroupDaoUtil.getInstance().insert(absent);
        DeviceBean gone = new DeviceBean("C4:7F:51:AA:BB:CC", "WRG-140-P0");
        gone.setGroupId(absent.getId());
        DeviceDaoUtil.getInstance().insertDevice(gone);
        DeviceListActivity offline = open(offlineTank);
        idle(3000);
        RecyclerView rows = offline.findViewById(R.id.rv_content);
        rows.getChildAt(0).findViewById(R.id.img_state).performClick();
        assertEquals("Device not connected", ShadowToast.getTextOfLatestToast());
        rows.getChildAt(0).findViewById(R.id.content).performClick();
        assertNull(started(offline));
        offline.finish();

        // while the light is switched temporarily, the settings are refused until the mode label is tapped
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank();
        group(tank, lamp);
        DeviceListActivity screen = open(tank);
        connected(screen, lamp);
        RecyclerView row = screen.findViewById(R.id.rv_content);
        row.getChildAt(0).findViewById(R.id.ll_trip).performClick();
        assertEquals("The light is temporarily off.", dialogMessage());
        waitFor(() -> "Back to schedule".equals(text(screen, R.id.tv_mode)));
        row.getChildAt(0).findViewById(R.id.content).performClick();
        assertEquals("Temporary mode is on. Leave it before editing the schedule.", dialogMessage());
        assertNull(started(screen));
        row.getChildAt(0).findViewById(R.id.ll_mode).performClick();
        assertEquals("Temporary mode ended. The lamp follows its schedule again.", dialogMessage());
        waitFor(() -> "No schedule".equals(text(screen, R.id.tv_mode)));
        row.getChildAt(0).findViewById(R.id.content).performClick();
        assertEquals(TripSettingActivity.class.getName(), started(screen));
    }

    @Test
    public void aDroppedLampIsToldAndReconnected() {
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank();
        group(tank, lamp);
        DeviceListActivity screen = open(tank);
        connected(screen, lamp);
        assertNull(lamp.written(CLOCK));
        lamp.dropConnection();
        idle(300);
        assertFalse(BleManager.getInstance().isConnected(lamp.mac));
        assertTrue(ShadowToast.showedToast("Connection failed：19"));
        assertTrue(ShadowToast.showedToast("1 lamp(s) disconnected"));
        // reconnected after a while, the lamp gets the clock again with its id
        waitFor(() -> BleManager.getInstance().isConnected(lamp.mac) && lamp.written(CLOCK) != null);
        assertEquals(1, lamp.written(CLOCK)[lamp.written(CLOCK).length - 1]);
    }

    @Test
    public void longPressOnTheTitleShowsTheLampData() {
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank();
        group(tank, lamp);
        DeviceListActivity screen = open(tank);
        connected(screen, lamp);
        screen.findViewById(R.id.tv_name).performLongClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        TextView message = popup.getContentView().findViewById(R.id.tvMsg);
        waitFor(() -> message.getText().toString().split("\n").length == 5);
        String shown = message.getText().toString();
        for (String c : new String[]{"FFE1:", "FFE2:", "FFE3:", "FFE4:"}) {
            assertTrue(shown, shown.contains(c));
        }
        // idle, switched on, not temporary
        assertTrue(shown, shown.contains("FFEF:00 01 00"));
    }

    // ---------------------------------------------------------------- helpers

    /** From the home screen (which switches Bluetooth on), a tap on the tank. */
    private DeviceListActivity open(AquariumBean tank) {
        SPUtils.INSTANCE.put(app, "KEY_FIRST_START", false);
        AquariumsActivity home = Robolectric.buildActivity(AquariumsActivity.class).setup().get();
        idle(0);
        RecyclerView tanks = home.findViewById(R.id.rv_content);
        for (int i = 0; i < tanks.getChildCount() - 1; i++) {
            if (tank.getName().equals(((TextView) tanks.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
                tanks.getChildAt(i).findViewById(R.id.ll_aquarium).performClick();
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(tank.getId().longValue(), intent.getLongExtra("id", 0));
        DeviceListActivity screen = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
        idle(0);
        return screen;
    }

    /** The footer offered while the tank has no group opens the scan; the lamps found are listed. */
    private RecyclerView openScan(DeviceListActivity screen) {
        RecyclerView rows = screen.findViewById(R.id.rv_content);
        ((ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        idle(1000);
        return popup.getContentView().findViewById(R.id.rv_right);
    }

    /** Waits until the screen has connected the lamps and read their state. */
    private static void connected(DeviceListActivity screen, StandInLamp... lamps) {
        waitFor(() -> screen.findViewById(R.id.ll_load).getVisibility() == View.GONE
                && Arrays.stream(lamps).allMatch(l -> BleManager.getInstance().isConnected(l.mac)));
        idle(2000);
    }

    /** The scan row showing the name. */
    private static View row(RecyclerView found, String name) {
        StringBuilder listed = new StringBuilder();
        for (int i = 0; i < found.getAdapter().getItemCount(); i++) {
            found.scrollToPosition(i);
            idle(100);
            View row = found.findViewHolderForAdapterPosition(i).itemView;
            String shown = ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
            if (name.equals(shown)) {
                return row;
            }
            listed.append(shown).append(' ');
        }
        throw new AssertionError(name + " not listed: " + listed);
    }

    /** The screen started next, permission requests left aside. */
    private static String started(DeviceListActivity screen) {
        for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && !intent.getComponent().getClassName().contains("Permission")) {
                return intent.getComponent().getClassName();
            }
        }
        return null;
    }

    private static void press(RecyclerView rows) {
        View button = rows.getChildAt(0).findViewById(R.id.img_state);
        waitFor(button::isClickable);
        button.performClick();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    private static String text(DeviceListActivity screen, int id) {
        RecyclerView rows = screen.findViewById(R.id.rv_content);
        View row = rows.getChildAt(0);
        TextView view = row == null ? null : row.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static AquariumBean tank() {
        AquariumBean bean = new AquariumBean();
        bean.setName("Tank " + System.nanoTime());
        bean.setLength(60);
        bean.setWidth(40);
        bean.setHeight(40);
        AquariumDaoUtil.getInstance().insert(bean);
        return bean;
    }

    private static long group(AquariumBean tank, StandInLamp... lamps) {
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

    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the main looper and the background threads run until the condition holds (10 s at most). */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
