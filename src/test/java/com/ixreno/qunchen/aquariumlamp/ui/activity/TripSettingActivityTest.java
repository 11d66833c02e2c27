package com.ixreno.qunchen.aquariumlamp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.clj.fastble.BleManager;
import com.ixreno.qunchen.aquariumlamp.R;
import com.ixreno.qunchen.aquariumlamp.dao.AquariumDaoUtil;
import com.ixreno.qunchen.aquariumlamp.dao.DeviceDaoUtil;
import com.ixreno.qunchen.aquariumlamp.dao.DeviceGroupDaoUtil;
import com.ixreno.qunchen.aquariumlamp.entity.AquariumBean;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceGroupBean;
import com.ixreno.qunchen.aquariumlamp.standin.StandInLamp;
import com.ixreno.qunchen.aquariumlamp.util.ble.BleConnectListener;
import com.ixreno.qunchen.aquariumlamp.util.ble.LampBleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Jobs 12-17: the program settings screen driven as a user does, against the stand-in lamp. */
@RunWith(RobolectricTestRunner.class)
public class TripSettingActivityTest {

    private static final UUID CONTROL = uuid(0xFFF1);
    private static final UUID[] TRIPS = {uuid(0xFFF2), uuid(0xFFF3), uuid(0xFFF4)};
    private static final UUID[] WEEKS = {uuid(0xFFF5), uuid(0xFFF6), uuid(0xFFF7), uuid(0xFFF8)};

    private static MockWebServer server;

    private Application app;
    private long aqId;
    private long groupId;
    private final List<StandInLamp> lamps = new ArrayList<>();
    private TripSettingActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("ok");
            }
        });
        server.start();
        System.setProperty("aquariumlamp.server", server.url("/").toString());
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (AquariumBean aquarium : AquariumDaoUtil.getInstance().getList()) {
            for (DeviceGroupBean group : DeviceGroupDaoUtil.getInstance().getList(aquarium.getId())) {
                DeviceGroupDaoUtil.getInstance().delete(group);
            }
            AquariumDaoUtil.getInstance().delete(aquarium);
        }
        while (server.takeRequest(1, TimeUnit.MILLISECONDS) != null) {
            // requests of earlier tests
        }
    }

    @After
    public void tearDown() {
        LampBleManager.Companion.getINSTANCE().destory();
        BleManager.getInstance().destroy();
    }

    // ------------------------------------------------------------------ jobs

    /** Job 13: preset, power and fan sliders, two periods, submit from the period list. */
    @Test
    public void customProgramIsWrittenSavedAndPosted() throws Exception {
        open("WRG-140-P0", 2, false);
        View custom = fragmentView();
        click(custom.findViewById(R.id.btn_green));
        SeekBar power = custom.findViewById(R.id.seekBar_power);
        power.setProgress(power.getMax());
        shadowOf(power).getOnSeekBarChangeListener().onStopTrackingTouch(power);
        idle();
        byte[] control = lamps.get(1).written(CONTROL);
        assertNotNull(control);
        ((SeekBar) custom.findViewById(R.id.seekBar_fan)).setProgress(4);
        idle();
        assertEquals(102, lamps.get(0).written(CONTROL)[9] & 0xFF);

        pickTime(custom.findViewById(R.id.ll_time_left), 8, 0);
        pickTime(custom.findViewById(R.id.ll_time_right), 12, 30);
        tap(activity.findViewById(R.id.btn_add));
        okAlert();
        pickTime(custom.findViewById(R.id.ll_time_right), 18, 0);
        tap(activity.findViewById(R.id.btn_add));
        okAlert();

        click(activity.findViewById(R.id.tv_journey));
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        click(pop.getContentView().findViewById(R.id.btn_submit));
        waitFor(() -> DeviceGroupDaoUtil.getInstance().getDevice(groupId).getTripList().size() == 2);

        for (StandInLamp lamp : lamps) {
            byte[] trips = lamp.written(TRIPS[0]);
            assertRecord(trips, 0, 1, 8, 0, 12, 30);
            assertRecord(trips, 10, 1, 12, 30, 18, 0);
            assertEquals(102, trips[9] & 0xFF);
            assertEquals(0, lamp.written(TRIPS[1])[0]);
        }
        DeviceGroupBean group = DeviceGroupDaoUtil.getInstance().getDevice(groupId);
        assertEquals("4", group.getModeType());
        assertEquals("12:30:00", group.getTripList().get(0).getEndTime());
        String body = post("/add");
        assertTrue(body, body.contains("propress0") && body.contains("propress1"));
    }

    // ------------------------------------------------------------------ helpers

    private void open(String lampName, int count, boolean temp) {
        AquariumBean aquarium = new AquariumBean();
        aquarium.setName("tank");
        aquarium.setLength(60);
        aquarium.setWidth(40);
        aquarium.setHeight(40);
        aquarium.setPower(48);
        AquariumDaoUtil.getInstance().insert(aquarium);
        aqId = aquarium.getId();
        DeviceGroupBean group = new DeviceGroupBean(aqId, count);
        DeviceGroupDaoUtil.getInstance().insert(group);
        groupId = group.getId();
        lamps.clear();
        List<DeviceBean> devices = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            StandInLamp lamp = StandInLamp.add(lampName, "4.2");
            lamps.add(lamp);
            DeviceBean device = new DeviceBean(lamp.mac, lamp.name);
            device.setVersionType("4.2");
            device.setGroupId(groupId);
            DeviceDaoUtil.getInstance().insertDevice(device);
            devices.add(device);
        }
        boolean[] done = {false};
        LampBleManager.Companion.getINSTANCE().connectList(devices, new BleConnectListener() {
            @Override public void onSuccess(String mac) { }
            @Override public void onError(String mac) { }
            @Override public void onComplete() { done[0] = true; }
        });
        waitFor(() -> done[0]);
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        TripSettingActivity.Companion.startActivity(list, groupId, aqId, temp);
        Intent intent = shadowOf(list).getNextStartedActivity();
        activity = Robolectric.buildActivity(TripSettingActivity.class, intent).setup().get();
        idle();
    }

    private View fragmentView() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_content).getView();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void click(View view) {
        view.performClick();
        idle();
    }

    /** A finger tap: only a clickable view takes it. */
    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private void pickTime(View row, int hour, int minute) {
        click(row);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void okAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    private String post(String path) throws InterruptedException {
        for (RecordedRequest request; (request = server.takeRequest(5, TimeUnit.SECONDS)) != null; ) {
            if (path.equals(request.getPath())) {
                return request.getBody().readUtf8();
            }
        }
        fail("no post to " + path);
        return null;
    }

    private static void assertRecord(byte[] data, int at, int enable, int startH, int startM, int endH, int endM) {
        assertEquals(enable, data[at]);
        assertEquals(startH, data[at + 1]);
        assertEquals(startM, data[at + 2]);
        assertEquals(endH, data[at + 3]);
        assertEquals(endM, data[at + 4]);
    }

    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }
}
