/*
 * Robolectric tests that drive TripSettingActivity as a user would, through clicks, touch taps,
 * time pickers and dialogs. Each test then checks three outcomes: the bytes each StandInLamp last
 * received on its control, trip and week characteristics; what DeviceGroupDaoUtil holds for the
 * group; and the form bodies posted to a MockWebServer. addGroup stores the aquarium, the group
 * and the lamps and connects them through LampBleManager; startScreen then launches the activity
 * with the intent that TripSettingActivity.startActivity builds. Bluetooth and network work runs
 * on real threads, so the waits interleave main-looper idling with short sleeps. setUp clears
 * earlier aquariums and queued requests, and tearDown destroys the screen and both Bluetooth
 * managers, since these outlive a single test.
 */
package com.ixreno.qunchen.aquariumlamp.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import com.clj.fastble.BleManager;
import com.ixreno.qunchen.aquariumlamp.R;
import com.ixreno.qunchen.aquariumlamp.dao.AquariumDaoUtil;
import com.ixreno.qunchen.aquariumlamp.dao.DeviceDaoUtil;
import com.ixreno.qunchen.aquariumlamp.dao.DeviceGroupDaoUtil;
import com.ixreno.qunchen.aquariumlamp.entity.AquariumBean;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceGroupBean;
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent;
import com.ixreno.qunchen.aquariumlamp.standin.StandInLamp;
import com.ixreno.qunchen.aquariumlamp.ui.widget.CustomSeekBarView;
import com.ixreno.qunchen.aquariumlamp.util.config.ConfigManager;
import com.ixreno.qunchen.aquariumlamp.util.ble.BleConnectListener;
import com.ixreno.qunchen.aquariumlamp.util.ble.LampBleManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The program settings screen driven as a user does, against the stand-in lamp. */
@RunWith(RobolectricTestRunner.class)
public class TripSettingActivityTest {

    /**
     * Short UUIDs 0xFFF1 to 0xFFF8: one control characteristic, three trip characteristics and
     * four week characteristics, as the assertions index them.
     */
    private static final UUID CONTROL = uuid(0xFFF1);
    private static final UUID[] TRIPS = {uuid(0xFFF2), uuid(0xFFF3), uuid(0xFFF4)};
    private static final UUID[] WEEKS = {uuid(0xFFF5), uuid(0xFFF6), uuid(0xFFF7), uuid(0xFFF8)};

    /**
     * One server for the whole class. post() reads its request queue, which is why setUp drains
     * the requests left by earlier tests.
     */
    private static MockWebServer server;

    private Application app;
    private long aqId;
    private long groupId;
    /**
     * The lamps of the current group in insertion order, so lamps.get(i) is the i-th device stored
     * by addGroup.
     */
    private final List<StandInLamp> lamps = new ArrayList<>();
    private ActivityController<TripSettingActivity> screen;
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

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The shadow default adapter is switched on so the app's Bluetooth paths proceed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The groups of each aquarium are deleted first, then the aquarium itself.
        for (AquariumBean aquarium : AquariumDaoUtil.getInstance().getList()) {
            for (DeviceGroupBean group : DeviceGroupDaoUtil.getInstance().getList(aquarium.getId())) {
                DeviceGroupDaoUtil.getInstance().delete(group);
            }
            AquariumDaoUtil.getInstance().delete(aquarium);
        }
        // Takes queued requests with a 1 ms wait until none is left, so post() sees only this
        // test's requests.
        while (server.takeRequest(1, TimeUnit.MILLISECONDS) != null) {
            // requests of earlier tests
        }
    }

    @After
    public void tearDown() {
        // off the app's bus, which outlives the test
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        LampBleManager.Companion.getINSTANCE().destory();
        BleManager.getInstance().destroy();
    }

    // ------------------------------------------------------------------ programs

    /** A long press opens the screen in temporary mode; sliders preview live, confirming keeps it. */
    @Test
    public void temporaryAdjustmentConfirmed() {
        // One lamp, with the screen opened in temporary mode; the add bar is hidden in that mode.
        open("WRG-140-P0", 1, true);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_add).getVisibility());
        byte[] before = lamps.get(0).written(CONTROL);
        // Byte 1 of the control write is already 1 when the screen opens, and it stays 1 through
        // the preview and the confirm.
        assertEquals(1, before[1]);
        SeekBar power = fragmentView().findViewById(R.id.seekBar_power);
        power.setProgress(power.getMax());
        // setProgress alone does not fire the stop-tracking callback, so the callback is called by
        // hand, as if the thumb were released.
        shadowOf(power).getOnSeekBarChangeListener().onStopTrackingTouch(power);
        idle();
        byte[] preview = lamps.get(0).written(CONTROL);
        assertEquals(1, preview[1]);
        // Bytes are compared unsigned: raising the power to full must raise byte 6 above its value
        // at opening.
        assertTrue((preview[6] & 0xFF) > (before[6] & 0xFF));

        // Confirming shows the app's question dialog first, and sure() presses its confirm button.
        click(activity.findViewById(R.id.btn_temp));
        sure();
        byte[] kept = lamps.get(0).written(CONTROL);
        assertEquals(1, kept[1]);
        assertEquals(preview[6], kept[6]);
        // Bytes 10 and 11 read big-endian must give 0xFFFF, e.g. 0xFF and 0xFF give 65535.
        assertEquals(0xFFFF, (kept[10] & 0xFF) << 8 | kept[11] & 0xFF);
        assertEquals(1, DeviceGroupDaoUtil.getInstance().getDevice(groupId).getTempDataCache().getTemporaryMode());
        assertTrue(activity.isFinishing());
    }

    /** Preset, power and fan sliders, two periods, submit from the period list. */
    @Test
    public void customProgramIsWrittenSavedAndPosted() throws Exception {
        // Two lamps, so the trip writes are checked on each of them.
        open("WRG-140-P0", 2, false);
        View custom = fragmentView();
        click(custom.findViewById(R.id.btn_green));
        SeekBar power = custom.findViewById(R.id.seekBar_power);
        power.setProgress(power.getMax());
        shadowOf(power).getOnSeekBarChangeListener().onStopTrackingTouch(power);
        ((SeekBar) custom.findViewById(R.id.seekBar_fan)).setProgress(4);
        idle();
        // The levels are read from the second lamp's control write, which shows the preview
        // reached every lamp in the group. Bytes 5 to 9 are the five levels both periods must
        // carry.
        byte[] levels = Arrays.copyOfRange(lamps.get(1).written(CONTROL), 5, 10);
        assertEquals(102, levels[4] & 0xFF);

        // Two periods, 08:00 to 12:30 and 12:30 to 18:00. The second start is never picked, so it
        // carries over from the first period's end.
        pickTime(custom.findViewById(R.id.ll_time_left), 8, 0);
        pickTime(custom.findViewById(R.id.ll_time_right), 12, 30);
        tap(activity.findViewById(R.id.btn_add));
        // Each add is confirmed through the positive button of an AlertDialog.
        okAlert();
        pickTime(custom.findViewById(R.id.ll_time_right), 18, 0);
        tap(activity.findViewById(R.id.btn_add));
        okAlert();
        // The period list opens as a popup, and its submit button sends the list to the lamps.
        click(activity.findViewById(R.id.tv_journey));
        click(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_submit));
        // The writes are asynchronous, so the test waits until the database holds two trips.
        waitFor(() -> DeviceGroupDaoUtil.getInstance().getDevice(groupId).getTripList().size() == 2);

        for (StandInLamp lamp : lamps) {
            byte[] trips = lamp.written(TRIPS[0]);
            // Each record is 10 bytes: an enable byte, start hour and minute, end hour and minute,
            // then the five levels at offsets 5 to 9. The first trip characteristic holds two
            // records, at offsets 0 and 10.
            assertRecord(trips, 0, 1, 8, 0, 12, 30);
            assertRecord(trips, 10, 1, 12, 30, 18, 0);
            assertArrayEquals(levels, Arrays.copyOfRange(trips, 5, 10));
            assertArrayEquals(levels, Arrays.copyOfRange(trips, 15, 20));
            // The second trip characteristic is written with its enable byte at 0, because both
            // periods fit in the first.
            assertEquals(0, lamp.written(TRIPS[1])[0]);
        }
        assertEquals("4", DeviceGroupDaoUtil.getInstance().getDevice(groupId).getModeType());
        // The post must contain propress0 and propress1, one field for each period.
        String body = post("/add");
        assertTrue(body, body.contains("propress0") && body.contains("propress1"));
    }

    /** A period list the lamp refuses is not saved as the group's program; the list stays open. */
    @Test
    public void refusedCustomProgramIsNotSaved() throws Exception {
        open("WRG-140-P0", 1, false);
        View custom = fragmentView();
        pickTime(custom.findViewById(R.id.ll_time_left), 8, 0);
        pickTime(custom.findViewById(R.id.ll_time_right), 12, 30);
        tap(activity.findViewById(R.id.btn_add));
        okAlert();
        // the lamp no longer offers its light service, so it answers every write with a failure
        lamps.get(0).removeService(uuid(0xFFE0));
        click(activity.findViewById(R.id.tv_journey));
        PopupWindow periods = shadowOf(app).getLatestPopupWindow();
        click(periods.getContentView().findViewById(R.id.btn_submit));
        // There is no condition to wait on, since nothing should change. Twenty rounds of 300 ms
        // looper time plus a 10 ms sleep give the failed writes time to report.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(10);
        }

        // Nothing reached the first trip characteristic, the mode stays "0", and the popup is
        // still showing.
        assertNull(lamps.get(0).written(TRIPS[0]));
        assertEquals("0", DeviceGroupDaoUtil.getInstance().getDevice(groupId).getModeType());
        assertTrue(periods.isShowing());
    }

    /** The green preset journey from a chosen start; its segments follow one another. */
    @Test
    public void presetJourneyFromChosenStart() throws Exception {
        open("WRG-140-P0", 1, false);
        click(activity.findViewById(R.id.btn_green));
        View journey = fragmentView();
        pickTime(journey.findViewById(R.id.ll_time_left), 10, 15);
        // The green journey lasts 8 h from its start, so a start at 10:15 ends at 18:15.
        assertEquals("18:15", text(journey, R.id.tv_end_time));
        tap(activity.findViewById(R.id.btn_add));
        // Waits for mode "1" in the database; it is stored once the lamps have accepted the
        // journey.
        waitFor(() -> "1".equals(DeviceGroupDaoUtil.getInstance().getDevice(groupId).getModeType()));

        StandInLamp lamp = lamps.get(0);
        // Three segments, 10:15 to 11:15, 11:15 to 17:15 and 17:15 to 18:15, each starting where
        // the previous one ends. Two fill the first trip characteristic, and the third sits at
        // offset 0 of the next one.
        assertRecord(lamp.written(TRIPS[0]), 0, 1, 10, 15, 11, 15);
        assertRecord(lamp.written(TRIPS[0]), 10, 1, 11, 15, 17, 15);
        assertRecord(lamp.written(TRIPS[1]), 0, 1, 17, 15, 18, 15);
        assertEquals(3, DeviceGroupDaoUtil.getInstance().getDevice(groupId).getTripList().size());
        // A propress2 field in the post shows that a third segment was sent.
        assertTrue(post("/add").contains("propress2"));
    }

    /** Open-tank from a daily start: the day's trip and the 8 weeks reach the lamp. */
    @Test
    public void openTankWritesTripAndWeeks() throws Exception {
        open("WRG-140-P0", 1, false);
        click(activity.findViewById(R.id.btn_open));
        View open = fragmentView();
        pickTime(open.findViewById(R.id.ll_time_left), 8, 0);
        Calendar last = Calendar.getInstance();
        // The date line runs from today to 55 days later, 56 days counted inclusively. For
        // example, a start on the 1st of a 31-day month ends on the 25th of the next month.
        last.add(Calendar.DAY_OF_MONTH, 55);
        assertEquals(activity.getString(R.string.open_date, ymd(Calendar.getInstance()), ymd(last)), text(open, R.id.tv_date));
        tap(activity.findViewById(R.id.btn_add));
        waitFor(() -> "6".equals(DeviceGroupDaoUtil.getInstance().getDevice(groupId).getModeType()));

        StandInLamp lamp = lamps.get(0);
        // The day trip is 08:00 to 09:00. In the week records, byte 0 is 7, 14 and so on up to 56,
        // with two records per characteristic across four characteristics, making eight weeks. The
        // end times rise from 12:00 in the first week to 16:00 in the last.
        assertRecord(lamp.written(TRIPS[0]), 0, 1, 8, 0, 9, 0);
        assertRecord(lamp.written(WEEKS[0]), 0, 7, 8, 0, 12, 0);
        assertRecord(lamp.written(WEEKS[0]), 10, 14, 8, 0, 12, 0);
        assertRecord(lamp.written(WEEKS[3]), 10, 56, 8, 0, 16, 0);
        DeviceGroupBean group = DeviceGroupDaoUtil.getInstance().getDevice(groupId);
        assertEquals(8, group.getOpenList().size());
        assertEquals("1", group.getOpenTripModeType());
        assertTrue(post("/add").contains("Open7"));

        // Once the program is running, the bottom button reads stop_strip. Stopping then asks two
        // questions in turn, hence the two calls to sure().
        waitFor(() -> activity.getString(R.string.stop_strip).equals(text(activity.getWindow().getDecorView(), R.id.btn_add)));
        tap(activity.findViewById(R.id.btn_add));
        sure();
        sure();
        waitFor(() -> "0".equals(DeviceGroupDaoUtil.getInstance().getDevice(groupId).getModeType()));
        // Stopping writes 0 to the enable byte of the last week record and of the first trip
        // record.
        assertEquals(0, lamp.written(WEEKS[3])[10]);
        assertEquals(0, lamp.written(TRIPS[0])[0]);
    }

    /** Bloom on the N3 lamp: 16 h at full power; once running the tab is locked. */
    @Test
    public void bloomOnN3RunsAtFullPowerAndLocks() throws Exception {
        open("N3-60-P0", 1, false);
        click(activity.findViewById(R.id.btn_open));
        View bloom = fragmentView();
        click(bloom.findViewById(R.id.btn_custom2));
        pickTime(bloom.findViewById(R.id.ll_time_left), 8, 0);
        // A start at 08:00 is refused with the toast for the 8 o'clock limit. A start at 06:30 is
        // accepted and ends 16 h later, at 22:30.
        assertEquals(activity.getString(R.string.time_limit_of_start, 8), ShadowToast.getTextOfLatestToast());
        pickTime(bloom.findViewById(R.id.ll_time_left), 6, 30);
        assertEquals("22:30", text(bloom, R.id.tv_end_time));
        tap(activity.findViewById(R.id.btn_add));
        waitFor(() -> "7".equals(DeviceGroupDaoUtil.getInstance().getDevice(groupId).getModeType()));

        // All three trip characteristics get two identical 06:30 to 22:30 records, with byte 6 at
        // 100.
        for (UUID trip : TRIPS) {
            byte[] records = lamps.get(0).written(trip);
            assertRecord(records, 0, 1, 6, 30, 22, 30);
            assertRecord(records, 10, 1, 6, 30, 22, 30);
            assertEquals(100, records[6]);
        }
        bloom = fragmentView();
        assertTrue(text(bloom, R.id.tv_power).startsWith(activity.getString(R.string.running_power)));
        // Once the program is running, a click on the start row opens no new picker, so the latest
        // dialog is still the earlier one. The red preset no longer takes clicks either.
        Dialog picker = ShadowDialog.getLatestDialog();
        bloom.findViewById(R.id.ll_time_left).performClick();
        idle();
        assertSame(picker, ShadowDialog.getLatestDialog());
        assertFalse(bloom.findViewById(R.id.btn_red).isClickable());
    }

    /** The bottom button of a running program stops it: the lamp idles, the group has none. */
    @Test
    public void stopRunningProgram() {
        runningGreenProgram();
        assertEquals(activity.getString(R.string.stop_strip), text(activity.getWindow().getDecorView(), R.id.btn_add));
        tap(activity.findViewById(R.id.btn_add));
        sure();
        waitFor(() -> "0".equals(DeviceGroupDaoUtil.getInstance().getDevice(groupId).getModeType()));

        for (UUID trip : TRIPS) {
            // Every trip characteristic gets enable byte 0, the stored trip list is empty, and
            // after an idle the custom tab is selected and the button offers add_strip again.
            assertEquals(0, lamps.get(0).written(trip)[0]);
        }
        assertTrue(DeviceGroupDaoUtil.getInstance().getDevice(groupId).getTripList().isEmpty());
        idle();
        assertTrue(activity.findViewById(R.id.btn_custom).isSelected());
        assertEquals(activity.getString(R.string.add_strip), text(activity.getWindow().getDecorView(), R.id.btn_add));
    }

    /** A journey that one lamp of the group (switched off) did not take is not saved as running. */
    @Test
    public void journeyNotTakenByEveryLampIsNotSaved() {
        // The second device is stored after addGroup has finished connecting, and no StandInLamp
        // is added for it in this test.
        addGroup("WRG-140-P0", 1);
        DeviceBean off = new DeviceBean("C4:7F:51:AA:BB:CC", "WRG-140-P0");
        off.setVersionType("4.2");
        off.setGroupId(groupId);
        DeviceDaoUtil.getInstance().insertDevice(off);
        startScreen(false);
        click(activity.findViewById(R.id.btn_green));
        pickTime(fragmentView().findViewById(R.id.ll_time_left), 10, 15);
        tap(activity.findViewById(R.id.btn_add));
        // Waits for the last trip characteristic of the first lamp to be written, then idles so
        // the result is handled. The mode must stay "0".
        waitFor(() -> lamps.get(0).written(TRIPS[2]) != null);
        idle();
        assertEquals("0", DeviceGroupDaoUtil.getInstance().getDevice(groupId).getModeType());
    }

    /** Leaving right after an open-tank submit; its weeks still reach the lamp. */
    @Test
    public void leavingRightAfterOpenTankSubmit() {
        open("WRG-140-P0", 1, false);
        click(activity.findViewById(R.id.btn_open));
        pickTime(fragmentView().findViewById(R.id.ll_time_left), 8, 0);
        // performClick and then destroy, with no idle in between, so the submit's work continues
        // after the screen is gone. screen is set to null so tearDown does not destroy it a second
        // time.
        activity.findViewById(R.id.btn_add).performClick();
        screen.pause().stop().destroy();
        screen = null;
        waitFor(() -> lamps.get(0).written(WEEKS[3]) != null);
        idle();
    }

    /** An open-tank stored in its third week, whose lamp lost it, is submitted again: the cycle start stays. */
    @Test
    public void storedOpenTankSubmittedAgainKeepsItsStart() {
        addGroup("WRG-140-P0", 1);
        // The default open-tank weeks for this lamp model, each given an 08:00 start, are stored
        // with a cycle start 15 days ago and trip type "1".
        List<FramContent> weeks = ConfigManager.Companion.getInstance().getOpenData("WRG-140-P0");
        for (FramContent week : weeks) {
            week.setStartTime("08:00:00");
        }
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -15);
        DeviceGroupDaoUtil.getInstance().updateOpenTrip(groupId, new ArrayList<>(), weeks, "1", start.getTimeInMillis());
        startScreen(false);
        tap(activity.findViewById(R.id.btn_add));
        waitFor(() -> lamps.get(0).written(WEEKS[3]) != null);
        idle();
        // Fifteen days in falls in the third 7-day week (days 14 to 20, counting from 0), and the
        // resubmit keeps that index instead of starting again at the first week.
        assertEquals(3, DeviceGroupDaoUtil.getInstance().getDevice(groupId).getOpenWeekIndex());
    }

    /** A 16 h Bloom stored as running, whose lamp lost it, is submitted again from its locked tab. */
    @Test
    public void storedBloomSubmittedAgain() {
        addGroup("N3-60-P0", 1);
        // A single 16 h trip from 06:30 to 22:30, stored as mode "7".
        FramContent trip = new FramContent();
        trip.setStartTime("06:30:00");
        trip.setEndTime("22:30:00");
        trip.setTime("16");
        DeviceGroupDaoUtil.getInstance().updateTrip(groupId, "7", new ArrayList<>(Collections.singletonList(trip)));
        startScreen(false);
        click(activity.findViewById(R.id.btn_open));
        // The locked tab shows the stored end time without anything being picked.
        assertEquals("22:30", text(fragmentView(), R.id.tv_end_time));
        tap(activity.findViewById(R.id.btn_add));
        waitFor(() -> lamps.get(0).written(TRIPS[2]) != null);
        // The second record of the last trip characteristic carries the stored times.
        assertRecord(lamps.get(0).written(TRIPS[2]), 10, 1, 6, 30, 22, 30);
    }

    // ------------------------------------------------------------------ rules

    /** A start before its end, no period before the last one ends, at most 6; deleting cuts the tail. */
    @Test
    public void periodOrderAndLimit() {
        open("WRG-140-P0", 1, false);
        View custom = fragmentView();
        pickTime(custom.findViewById(R.id.ll_time_left), 6, 0);
        pickTime(custom.findViewById(R.id.ll_time_right), 7, 0);
        tap(activity.findViewById(R.id.btn_add));
        okAlert();
        // An end of 05:00 is refused with time_limit, and the end field is left empty.
        pickTime(custom.findViewById(R.id.ll_time_right), 5, 0);
        assertEquals(activity.getString(R.string.time_limit), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(custom, R.id.tv_end_time));
        // 06:30 to 08:00 starts before the first period ends at 07:00, so the add is refused with
        // add_strip_limit_time.
        pickTime(custom.findViewById(R.id.ll_time_left), 6, 30);
        pickTime(custom.findViewById(R.id.ll_time_right), 8, 0);
        tap(activity.findViewById(R.id.btn_add));
        assertEquals(activity.getString(R.string.add_strip_limit_time), ShadowToast.getTextOfLatestToast());

        pickTime(custom.findViewById(R.id.ll_time_left), 7, 0);
        // Five more periods, from 07:00-08:00 up to 11:00-12:00, each start carrying over from the
        // previous end. With the first period that makes six.
        for (int hour = 8; hour <= 12; hour++) {
            pickTime(custom.findViewById(R.id.ll_time_right), hour, 0);
            tap(activity.findViewById(R.id.btn_add));
            okAlert();
        }
        // A seventh period is refused with add_strip_limit.
        pickTime(custom.findViewById(R.id.ll_time_right), 20, 0);
        tap(activity.findViewById(R.id.btn_add));
        assertEquals(activity.getString(R.string.add_strip_limit), ShadowToast.getTextOfLatestToast());
        click(activity.findViewById(R.id.tv_journey));
        RecyclerView periods = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rv_content);
        List<?> listed = ((BaseQuickAdapter<?, ?>) periods.getAdapter()).getData();
        assertEquals(6, listed.size());
        // Positions are shifted by the header at 0, so row 6 is the last period, and closing it
        // removes only that one. Closing row 2 asks first, then removes that period and every
        // later one, leaving one.
        click(row(periods, 6).findViewById(R.id.img_close));
        assertEquals(5, listed.size());
        click(row(periods, 2).findViewById(R.id.img_close));
        sure();
        assertEquals(1, listed.size());
    }

    /** Fan on at high power; custom bars capped at the lamp's power, white kept on, saved to a slot. */
    @Test
    public void powerLimitFanAndSaveSlot() {
        open("WRG-140-P0", 1, false);
        View custom = fragmentView();
        SeekBar power = custom.findViewById(R.id.seekBar_power);
        power.setProgress(power.getMax());
        shadowOf(power).getOnSeekBarChangeListener().onStopTrackingTouch(power);
        ((SeekBar) custom.findViewById(R.id.seekBar_fan)).setProgress(0);
        idle();
        assertEquals(1, ((SeekBar) custom.findViewById(R.id.seekBar_fan)).getProgress());
        assertEquals(26, lamps.get(0).written(CONTROL)[9] & 0xFF);

        // btn_custom1 switches to the colour bars. W, R and G at 100 are accepted, and byte 7
        // reaches 100.
        click(custom.findViewById(R.id.btn_custom1));
        drag(custom, R.id.sb_w, 100);
        drag(custom, R.id.sb_r, 100);
        drag(custom, R.id.sb_g, 100);
        assertEquals(100, lamps.get(0).written(CONTROL)[7]);
        // Raising O as well crosses the power limit. The limit toast shows, byte 5 is cut to
        // between 1 and 99, and byte 6 stays at 100.
        drag(custom, R.id.sb_o, 100);
        assertEquals(activity.getString(R.string.power_limit), ShadowToast.getTextOfLatestToast());
        byte[] capped = lamps.get(0).written(CONTROL);
        assertTrue(capped[5] > 0 && capped[5] < 100);
        assertEquals(100, capped[6]);
        // Dragging W to 0 sends 1, so white stays on.
        drag(custom, R.id.sb_w, 0);
        assertEquals(1, lamps.get(0).written(CONTROL)[6]);

        // btn_custom_save_1 followed by btn_save stores the bars under cache key "-11" with W at
        // 1. After W is moved to 40, pressing the slot button again restores the slot and sends 1.
        click(custom.findViewById(R.id.btn_custom_save_1));
        click(custom.findViewById(R.id.btn_save));
        assertEquals(1, DeviceGroupDaoUtil.getInstance().getDevice(groupId).getCache("-11").getColor_W());
        drag(custom, R.id.sb_w, 40);
        assertEquals(40, lamps.get(0).written(CONTROL)[6]);
        click(custom.findViewById(R.id.btn_custom_save_1));
        assertEquals(1, lamps.get(0).written(CONTROL)[6]);
    }

    /** Start hours: hybrid before 14, red (after a warning) before 12, open-tank hybrid before 14. */
    @Test
    public void startHourLimitsAndIdleSubmit() {
        open("WRG-140-P0", 1, false);
        click(activity.findViewById(R.id.btn_mixture));
        View journey = fragmentView();
        // Submitting before any start time is picked writes nothing to the lamp.
        tap(activity.findViewById(R.id.btn_add));
        assertNull(lamps.get(0).written(TRIPS[0]));
        String before = text(journey, R.id.tv_start_time);
        // 14:00 is refused for the hybrid preset with the 14 o'clock toast, and the old start is
        // kept; 13:59 is accepted.
        pickTime(journey.findViewById(R.id.ll_time_left), 14, 0);
        assertEquals(activity.getString(R.string.time_limit_of_start, 14), ShadowToast.getTextOfLatestToast());
        assertEquals(before, text(journey, R.id.tv_start_time));
        pickTime(journey.findViewById(R.id.ll_time_left), 13, 59);
        assertEquals("13:59", text(journey, R.id.tv_start_time));

        click(activity.findViewById(R.id.btn_red));
        journey = fragmentView();
        assertEquals("09:00", text(journey, R.id.tv_start_time));
        // The red preset shows a warning before its picker opens. sure() answers the warning, then
        // 12:00 is refused and 09:00 stays.
        click(journey.findViewById(R.id.ll_time_left));
        sure();
        answerPicker(12, 0);
        assertEquals(activity.getString(R.string.time_limit_of_start, 12), ShadowToast.getTextOfLatestToast());
        assertEquals("09:00", text(journey, R.id.tv_start_time));

        click(activity.findViewById(R.id.btn_open));
        View open = fragmentView();
        // In open-tank, btn_custom1 likewise refuses a 14:00 start and leaves the start empty.
        // Nothing was submitted, so the mode stays "0".
        click(open.findViewById(R.id.btn_custom1));
        pickTime(open.findViewById(R.id.ll_time_left), 14, 0);
        assertEquals(activity.getString(R.string.time_limit_of_start, 14), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(open, R.id.tv_start_time));
        assertEquals("0", DeviceGroupDaoUtil.getInstance().getDevice(groupId).getModeType());
    }

    // ------------------------------------------------------------------ helpers

    private void open(String lampName, int count, boolean temp) {
        addGroup(lampName, count);
        startScreen(temp);
    }

    /**
     * Stores a 60×40×40 tank of power 48 and a group of count lamps, each a new version 4.2
     * StandInLamp. It then connects them all and waits for onComplete, so the screen opens on
     * connected lamps.
     */
    private void addGroup(String lampName, int count) {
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
        // A one-element array lets the anonymous listener set the flag. The success and error of
        // each lamp are ignored; only completion is awaited.
        boolean[] done = {false};
        LampBleManager.Companion.getINSTANCE().connectList(devices, new BleConnectListener() {
            @Override public void onSuccess(String mac) { }
            @Override public void onError(String mac) { }
            @Override public void onComplete() { done[0] = true; }
        });
        waitFor(() -> done[0]);
    }

    private void startScreen(boolean temp) {
        // A plain Activity acts as the caller, so the intent and its extras come from the app's
        // own startActivity helper.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        TripSettingActivity.Companion.startActivity(list, groupId, aqId, temp);
        Intent intent = shadowOf(list).getNextStartedActivity();
        // setup() takes the captured intent through create, start and resume.
        screen = Robolectric.buildActivity(TripSettingActivity.class, intent).setup();
        activity = screen.get();
        idle();
    }

    /** The group runs the green journey 09:00-17:00, as the app leaves it after a submit. */
    private void runningGreenProgram() {
        // Writes the green defaults for 09:00 to 17:00 straight through LampBleManager and waits
        // for its callback. It then stores mode "1", so the screen opens on a running program.
        addGroup("WRG-140-P0", 1);
        FramContent trip = new FramContent();
        trip.setStartTime("09:00:00");
        trip.setEndTime("17:00:00");
        trip.setConfig(ConfigManager.Companion.getInstance().getDefColorData("WRG-140-P0", "1"));
        List<FramContent> trips = new ArrayList<>(Collections.singletonList(trip));
        boolean[] done = {false};
        LampBleManager.Companion.getINSTANCE().writeTripData(
                DeviceGroupDaoUtil.getInstance().getDevice(groupId).getDeviceList(), trips, ok -> done[0] = true);
        waitFor(() -> done[0]);
        DeviceGroupDaoUtil.getInstance().updateTrip(groupId, "1", trips);
        startScreen(false);
    }

    private View fragmentView() {
        // The fragment in fl_content changes with the chosen tab, so tests fetch its view again
        // after each tab click.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_content).getView();
    }

    private void idle() {
        // 300 ms of looper time per step covers short posted delays after each action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void click(View view) {
        view.performClick();
        idle();
    }

    /** A finger tap: only a clickable view takes it. */
    private void tap(View view) {
        // DOWN and UP, 50 ms apart at (1,1), go through the touch path, so a view that is not
        // clickable ignores them, unlike performClick.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private void pickTime(View row, int hour, int minute) {
        click(row);
        answerPicker(hour, minute);
    }

    private void answerPicker(int hour, int minute) {
        // The latest dialog must be a TimePickerDialog. updateTime followed by the positive button
        // delivers the time as a user's confirm would.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The row at the adapter position (0 is the list's header), laid out. */
    private static View row(RecyclerView list, int position) {
        // The list is measured and laid out to 1080×4000 by hand so the view holder at the
        // position exists.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Slides a custom bar and lets go. */
    private void drag(View root, int bar, int progress) {
        SeekBar seekBar = ((CustomSeekBarView) root.findViewById(bar)).getSeekBar();
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
    }

    /** Confirms the app's question dialog. */
    private void sure() {
        // The app's own dialogs confirm through their tv_sure view, not through an AlertDialog
        // button.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        idle();
    }

    private static String ymd(Calendar day) {
        // Locale.US keeps the digits ASCII whatever the default locale is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void okAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The alert must be showing before its positive button is pressed.
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void waitFor(BooleanSupplier condition) {
        // Up to 200 rounds of 50 ms looper time plus a 10 ms real sleep. The condition is checked
        // before each round, so one that is already true returns at once.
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
        // Takes requests in order, waiting up to 5 s for each, and discards any with another path.
        // It returns the body of the first match, and requests after it stay queued.
        for (RecordedRequest request; (request = server.takeRequest(5, TimeUnit.SECONDS)) != null; ) {
            if (path.equals(request.getPath())) {
                return request.getBody().readUtf8();
            }
        }
        fail("no post to " + path);
        return null;
    }

    /**
     * Checks the five leading bytes of the 10-byte record that starts at offset at.
     */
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
