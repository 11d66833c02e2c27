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

import java.lang.reflect.Field;
import java.time.Duration;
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
                posts.add(request.getPath() + " " + request.getBody().readUtf8());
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
        StandInLamp lamp1 = StandInLamp.add("WRG-140-P0", "4.2");
        StandInLamp lamp2 = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank();
        DeviceListActivity screen = open(tank);
        RecyclerView found = openScan(screen);
        assertEquals(2, found.getChildCount());
        assertEquals("-55", ((TextView) found.getChildAt(0).findViewById(R.id.tv_rssi)).getText().toString());
        found.getChildAt(0).performClick();
        found.getChildAt(1).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_confirm).performClick();
        assertFalse(popup.isShowing());
        waitFor(() -> lamp2.written(CLOCK) != null && screenShows(screen, "No schedule") && posts.size() >= 2);

        List<DeviceGroupBean> groups = DeviceGroupDaoUtil.getInstance().getList(tank.getId());
        assertEquals(1, groups.size());
        assertEquals(2, groups.get(0).getDeviceList().size());
        StandInLamp[] lamps = {lamp1, lamp2};
        for (int i = 0; i < lamps.length; i++) {
            DeviceBean saved = DeviceDaoUtil.getInstance().getDevice(lamps[i].mac);
            assertEquals(groups.get(0).getId(), saved.getGroupId());
            assertEquals("4.2", saved.getVersionType());
            assertTrue(BleManager.getInstance().isConnected(lamps[i].mac));
            // initialised: the clock with the lamp's id in the group, the weeks cleared, the start light
            byte[] clock = lamps[i].written(CLOCK);
            assertEquals(i + 1, clock[clock.length - 1]);
            assertArrayEquals(new byte[20], lamps[i].written(uuid(0xfff5)));
            assertNotNull(lamps[i].written(CONTROL));
        }
        assertTrue(ShadowToast.showedToast("Connected"));
        String macs = lamp1.mac.replace(":", "") + "," + lamp2.mac.replace(":", "");
        assertTrue(posts.toString(), posts.stream().anyMatch(p -> p.startsWith("/band ") && p.contains(macs)));
        assertTrue(posts.toString(), posts.stream().anyMatch(p -> p.startsWith("/active ") && p.contains(macs)));
    }

    @Test
    public void scanRefusesNoneChosenKnownMixedAndASixthLamp() {
        StandInLamp known = StandInLamp.add("WRG-140-P0", "4.2");
        group(tank(), known);
        StandInLamp old = StandInLamp.add("WRG-140-P0", "4.0");
        for (int i = 0; i < 5; i++) {
            StandInLamp.add("WRG-140-P0", "4.2");
        }
        AquariumBean tank = tank();
        RecyclerView found = openScan(open(tank));
        assertEquals(7, found.getChildCount());
        View confirm = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_confirm);

        confirm.performClick();
        assertEquals("Select at least one device", ShadowToast.getTextOfLatestToast());
        found.getChildAt(0).performClick();
        confirm.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Device already in a group"));
        found.getChildAt(0).performClick();
        found.getChildAt(1).performClick();
        found.getChildAt(2).performClick();
        confirm.performClick();
        assertEquals("Select lamps of the same version", ShadowToast.getTextOfLatestToast());
        found.getChildAt(1).performClick();
        for (int row = 3; row < 7; row++) {
            found.getChildAt(row).performClick();
        }
        found.getChildAt(1).performClick();
        assertEquals("You can select at most 5 devices", ShadowToast.getTextOfLatestToast());

        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        assertTrue(DeviceGroupDaoUtil.getInstance().getList(tank.getId()).isEmpty());
        idle(500);
        assertTrue(posts.isEmpty());
    }

    @Test
    public void openingATankConnectsItsFirstGroupAndShowsItsState() {
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank();
        group(tank, lamp);
        DeviceListActivity screen = open(tank);
        waitFor(() -> screenShows(screen, "No schedule"));
        assertTrue(BleManager.getInstance().isConnected(lamp.mac));
        assertTrue(ShadowToast.showedToast("Connected"));
        assertEquals("Temporary switch", text(screen, R.id.tv_right));
    }

    @Test
    public void deleteAGroupResetsItsLamps() {
        StandInLamp lamp1 = StandInLamp.add("WRG-140-P0", "4.2");
        StandInLamp lamp2 = StandInLamp.add("WRG-140-P0", "4.0");
        AquariumBean tank = tank();
        long group = group(tank, lamp1, lamp2);
        DeviceListActivity screen = open(tank);
        waitFor(() -> screenShows(screen, "No schedule"));
        RecyclerView rows = screen.findViewById(R.id.rv_content);
        rows.getChildAt(0).findViewById(R.id.right).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Deleting resets the lamps. Keep them powered on and nearby. Delete?",
                ((TextView) confirm.findViewById(R.id.tv_message)).getText().toString());
        confirm.findViewById(R.id.tv_sure).performClick();
        waitFor(() -> rows.getAdapter().getItemCount() == 1 && ((ViewGroup) rows.getChildAt(0)).getChildCount() == 1
                && ((ViewGroup) rows.getChildAt(0)).getChildAt(0).findViewById(R.id.right) == null && !posts.isEmpty());

        for (StandInLamp lamp : new StandInLamp[]{lamp1, lamp2}) {
            for (int c = 0xfff2; c <= 0xfff8; c++) {
                assertArrayEquals(new byte[20], lamp.written(uuid(c)));
            }
            assertEquals(0, lamp.written(CONTROL)[1]);
            assertFalse(BleManager.getInstance().isConnected(lamp.mac));
            assertFalse(DeviceDaoUtil.getInstance().isExist(lamp.mac));
        }
        assertNull(DeviceGroupDaoUtil.getInstance().getDevice(group).getId());
        assertEquals(1, posts.size());
        assertTrue(posts.get(0), posts.get(0).startsWith("/del ") && posts.get(0).contains(lamp2.mac.replace(":", "")));
    }

    @Test
    public void lightButtonSwitchesTemporarilyAndThirdPressLeaves() {
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank();
        group(tank, lamp);
        DeviceListActivity screen = open(tank);
        waitFor(() -> screenShows(screen, "No schedule"));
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
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank();
        group(tank, lamp);
        // a group whose lamp is off the air stays unconnected: its buttons are refused
        AquariumBean other = tank();
        DeviceBean absent = new DeviceBean("C4:7F:51:AA:BB:CC", "WRG-140-P0");
        DeviceGroupBean group = new DeviceGroupBean(other.getId(), 1);
        DeviceGroupDaoUtil.getInstance().insert(group);
        absent.setGroupId(group.getId());
        DeviceDaoUtil.getInstance().insertDevice(absent);
        DeviceListActivity offline = open(other);
        idle(3000);
        RecyclerView rows = offline.findViewById(R.id.rv_content);
        rows.getChildAt(0).findViewById(R.id.img_state).performClick();
        assertEquals("Device not connected", ShadowToast.getTextOfLatestToast());
        rows.getChildAt(0).findViewById(R.id.content).performClick();
        assertNull(shadowOf(offline).getNextStartedActivity());
        offline.finish();

        // while the light is switched temporarily, the settings are refused until the mode label is tapped
        DeviceListActivity screen = open(tank);
        waitFor(() -> screenShows(screen, "No schedule"));
        RecyclerView row = screen.findViewById(R.id.rv_content);
        row.getChildAt(0).findViewById(R.id.ll_trip).performClick();
        assertEquals("The light is temporarily off.", dialogMessage());
        waitFor(() -> "Back to schedule".equals(text(screen, R.id.tv_mode)));
        row.getChildAt(0).findViewById(R.id.content).performClick();
        assertEquals("Temporary mode is on. Leave it before editing the schedule.", dialogMessage());
        assertNull(shadowOf(screen).getNextStartedActivity());
        row.getChildAt(0).findViewById(R.id.ll_mode).performClick();
        waitFor(() -> "No schedule".equals(text(screen, R.id.tv_mode)));
        row.getChildAt(0).findViewById(R.id.content).performClick();
        assertEquals(TripSettingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDroppedLampIsToldAndReconnected() {
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank();
        group(tank, lamp);
        DeviceListActivity screen = open(tank);
        waitFor(() -> screenShows(screen, "No schedule"));
        byte[] firstClock = lamp.written(CLOCK);
        lamp.dropConnection();
        idle(300);
        assertFalse(BleManager.getInstance().isConnected(lamp.mac));
        assertTrue(ShadowToast.showedToast("1 lamp(s) disconnected"));
        assertTrue(ShadowToast.showedToast("Connection failed：19"));
        waitFor(() -> BleManager.getInstance().isConnected(lamp.mac) && lamp.written(CLOCK) != firstClock);
        // the reconnected lamp gets the clock again with its id
        assertEquals(1, lamp.written(CLOCK)[lamp.written(CLOCK).length - 1]);
    }

    @Test
    public void longPressOnTheTitleShowsTheLampData() {
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank();
        group(tank, lamp);
        DeviceListActivity screen = open(tank);
        waitFor(() -> screenShows(screen, "No schedule"));
        screen.findViewById(R.id.tv_name).performLongClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        TextView message = popup.getContentView().findViewById(R.id.tvMsg);
        waitFor(() -> message.getText().toString().split("\n").length == 5);
        String shown = message.getText().toString();
        for (String c : new String[]{"FFE1:", "FFE2:", "FFE3:", "FFE4:", "FFEF:"}) {
            assertTrue(shown, shown.contains(c));
        }
        // FFEF: idle, switched on, not temporary
        assertTrue(shown, shown.contains("FFEF:00 01 00"));
    }

    // ---------------------------------------------------------------- helpers

    private DeviceListActivity open(AquariumBean tank) {
        Intent intent = new Intent(app, DeviceListActivity.class).putExtra("id", tank.getId());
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

    private static boolean screenShows(DeviceListActivity screen, String mode) {
        return mode.equals(text(screen, R.id.tv_mode));
    }

    private static String text(DeviceListActivity screen, int id) {
        RecyclerView rows = screen.findViewById(R.id.rv_content);
        View row = rows.getChildAt(0);
        TextView view = row == null ? null : row.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static AquariumBean tank() {
        AquariumBean bean = new AquariumBean();
        bean.setName("Tank");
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
