/*
 * Drives a tank's lamp-group screen end to end in Robolectric, with each test opening the screen
 * from the home screen's tank list. Lamps are put in range with StandInLamp.add, and checks are
 * made on what was written to their characteristics, on the rows, dialogs, toasts and popups
 * shown, on the stored groups and devices, and on the recorded posts. The helpers at the end hold
 * the shared steps: opening a tank, opening the scan, waiting for the connection, finding a scan
 * row, draining started screens, and answering dialogs. Tests wait with idle and waitFor because
 * connecting, writing and reading run on later looper turns.
 */
package com.ixreno.qunchen.aquariumlamp.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.clj.fastble.BleManager;
import com.ixreno.qunchen.aquariumlamp.R;
import com.ixreno.qunchen.aquariumlamp.dao.DeviceDaoUtil;
import com.ixreno.qunchen.aquariumlamp.dao.DeviceGroupDaoUtil;
import com.ixreno.qunchen.aquariumlamp.entity.AquariumBean;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceGroupBean;
import com.ixreno.qunchen.aquariumlamp.entity.config.AllConfig;
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent;
import com.ixreno.qunchen.aquariumlamp.standin.StandInLamp;
import com.ixreno.qunchen.aquariumlamp.util.Constants;
import com.ixreno.qunchen.aquariumlamp.util.ble.LampBleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** A tank's lamp groups: adding lamps, the group's state, deleting it, temporary light, connection feedback, read-data popup. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest extends LampScreens {

    /**
     * Characteristic of the control bytes; the tests read byte 0 for the light on or off and byte
     * 1, which is 1 while a temporary mode runs.
     */
    private static final UUID CONTROL = uuid(0xfff1);
    /**
     * Characteristic of the clock; its last written byte is the lamp's id within the group.
     */
    private static final UUID CLOCK = uuid(0xfff9);

    @Test
    public void scanAndAddTwoLamps() {
        // Two lamps of one version and a third device named Speaker1 are in range.
        StandInLamp lamp1 = StandInLamp.add("WRG-140-P0A1", "4.2");
        StandInLamp lamp2 = StandInLamp.add("WRG-140-P0B1", "4.2");
        StandInLamp.add("Speaker1", "4.0");
        // a device that advertises no name (a tracker, a TV) is in range too, and is not listed
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // It advertises no name, so it adds no row: the 3 rows counted below are lamp1, lamp2 and
        // Speaker1.
        scanner.addScanResult(new ScanResult(adapter.getRemoteDevice("11:22:33:44:55:66"),
                ScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06}), -60, 0));
        AquariumBean tank = tank("T", 0);
        DeviceListActivity screen = open(tank);
        RecyclerView found = openScan(screen);
        View content = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(3, found.getAdapter().getItemCount());
        // the filter leaves out what is no lamp; a refresh waits for the running scan
        content.findViewById(R.id.img_filter_state).performClick();
        content.findViewById(R.id.img_refresh).performClick();
        assertEquals("Scanning, please wait", ShadowToast.getTextOfLatestToast());
        assertEquals(2, found.getAdapter().getItemCount());
        // The signal strength is shown per row as text.
        assertEquals("-55", text(row(found, "WRG-140-P0A"), R.id.tv_rssi));
        row(found, "WRG-140-P0A").performClick();
        row(found, "WRG-140-P0B").performClick();
        // After confirming, the popup must close before the screen connects both chosen lamps and
        // sends 2 posts.
        content.findViewById(R.id.btn_confirm).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertFalse(popup.isShowing());
        connected(screen, lamp1, lamp2);
        waitFor(() -> posts.size() == 2);

        List<DeviceGroupBean> groups = DeviceGroupDaoUtil.getInstance().getList(tank.getId());
        assertEquals(1, groups.size());
        int ids = 0;
        for (StandInLamp lamp : new StandInLamp[]{lamp1, lamp2}) {
            DeviceBean saved = DeviceDaoUtil.getInstance().getDevice(lamp.mac);
            assertEquals(groups.get(0).getId(), saved.getGroupId());
            assertEquals("4.2", saved.getVersionType());
            // initialised: the clock with the lamp's id in the group, the weeks cleared, the start light on
            byte[] clock = lamp.written(CLOCK);
            // Each lamp adds a bit for its id, so ids 1 and 2 give 2 + 4 = 6 in either order, and
            // a repeated id would fail the sum.
            ids += 1 << clock[clock.length - 1];
            assertArrayEquals(new byte[20], lamp.written(uuid(0xfff5)));
            assertEquals(1, lamp.written(CONTROL)[0]);
        }
        assertEquals(2 + 4, ids);
        assertEquals("No schedule", rowText(screen, R.id.tv_mode));
        // Both a "/band " and an "/active " post must name both lamps, with the colons taken out
        // of their MAC addresses.
        for (String post : new String[]{"/band ", "/active "}) {
            assertTrue(posts.toString(), posts.stream().anyMatch(p -> p.startsWith(post)
                    && p.contains(lamp1.mac.replace(":", "")) && p.contains(lamp2.mac.replace(":", ""))));
        }
    }

    @Test
    public void scanRefusesNoneChosenKnownMixedAndASixthLamp() {
        // Lamp K already belongs to a group of another tank.
        group(tank("Other", 1), StandInLamp.add("WRG-140-P0K1", "4.2"));
        // Lamp V has version 4.0 while all the others have 4.2, which gives the 7 rows: K, V and
        // lamps 0 to 4.
        StandInLamp.add("WRG-140-P0V1", "4.0");
        for (int i = 0; i < 5; i++) {
            StandInLamp.add("WRG-140-P0" + i + "1", "4.2");
        }
        AquariumBean tank = tank("T", 0);
        RecyclerView found = openScan(open(tank));
        assertEquals(7, found.getAdapter().getItemCount());
        View confirm = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_confirm);

        // Confirming with nothing chosen is refused first.
        confirm.performClick();
        assertEquals("Select at least one device", ShadowToast.getTextOfLatestToast());
        row(found, "WRG-140-P0K").performClick();
        confirm.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Device already in a group"));
        // A second tap takes K out of the choice again; then V and lamp 0 mix two versions.
        row(found, "WRG-140-P0K").performClick();
        row(found, "WRG-140-P0V").performClick();
        row(found, "WRG-140-P00").performClick();
        confirm.performClick();
        assertEquals("Select lamps of the same version", ShadowToast.getTextOfLatestToast());
        row(found, "WRG-140-P0V").performClick();
        // With V left out, lamps 0 to 4 make 5 chosen lamps; choosing K as a sixth is refused at
        // the tap itself, not at confirm.
        for (int i = 1; i < 5; i++) {
            row(found, "WRG-140-P0" + i).performClick();
        }
        row(found, "WRG-140-P0K").performClick();
        assertEquals("You can select at most 5 devices", ShadowToast.getTextOfLatestToast());

        // None of the refusals closes the popup, stores a group or, even after 500 ms, sends a
        // post.
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        assertTrue(DeviceGroupDaoUtil.getInstance().getList(tank.getId()).isEmpty());
        idle(500);
        assertTrue(posts.isEmpty());
    }

    @Test
    public void openingATankConnectsItsFirstGroupAndShowsTheLampState() {
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank("T", 0);
        // The group's program is written to the lamp beforehand with LampBleManager, so the screen
        // must read it back from the lamp.
        long group = group(tank, lamp);
        // the group runs a custom program all day long, as the settings screen leaves it
        List<DeviceBean> devices = DeviceGroupDaoUtil.getInstance().getDevice(group).getDeviceList();
        FramContent trip = new FramContent();
        trip.setStartTime("00:00:00");
        trip.setEndTime("23:59:00");
        trip.setColor_model(Constants.ColorModel.INSTANCE.getWHILE());
        trip.setConfig(new AllConfig());
        DeviceGroupDaoUtil.getInstance().updateTrip(group, Constants.ModelType.INSTANCE.getCUSTOM(), Collections.singletonList(trip));
        // Bluetooth is switched on here because the home screen, which would do it, is not open
        // yet.
        BluetoothAdapter.getDefaultAdapter().enable();
        LampBleManager manager = LampBleManager.Companion.getINSTANCE();
        manager.connectList(devices, null);
        waitFor(() -> BleManager.getInstance().isConnected(lamp.mac));
        manager.writeTripData(devices, Collections.singletonList(trip), null);
        idle(1000);
        // The manager is destroyed after the writes have had time to finish, so the screen opens
        // with the lamp no longer connected.
        manager.destory();
        idle(1000);

        DeviceListActivity screen = open(tank);
        connected(screen, lamp);
        assertTrue(ShadowToast.showedToast("Connected"));
        // The mode name, the times cut to hours and minutes, and the name of the colour model are
        // shown on the first row.
        assertEquals("Custom", rowText(screen, R.id.tv_mode));
        assertEquals("00:00~23:59", rowText(screen, R.id.tv_time));
        assertEquals("White spectrum", rowText(screen, R.id.tv_spectrum));
    }

    @Test
    public void openTankRowShowsTheDaysWindow() {
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank("T", 0);
        long group = group(tank, lamp);
        // the lamp runs the open-tank weeks; the group keeps its week table and no day trip
        List<DeviceBean> devices = DeviceGroupDaoUtil.getInstance().getDevice(group).getDeviceList();
        FramContent week = new FramContent();
        week.setStartTime("08:00:00");
        week.setEndTime("12:00:00");
        week.setTime("4");
        week.setConfig(new AllConfig());
        List<FramContent> weeks = new ArrayList<>(Collections.singletonList(week));
        // The day trips are an empty list; only the week table is stored.
        DeviceGroupDaoUtil.getInstance().updateOpenTrip(group, new ArrayList<>(), weeks, "1", System.currentTimeMillis());
        BluetoothAdapter.getDefaultAdapter().enable();
        LampBleManager manager = LampBleManager.Companion.getINSTANCE();
        manager.connectList(devices, null);
        waitFor(() -> BleManager.getInstance().isConnected(lamp.mac));
        // The week table goes to the lamp itself, which is what the screen reads back.
        manager.writeOpenData(devices, weeks, 0, null);
        idle(1000);
        manager.destory();
        idle(1000);

        DeviceListActivity screen = open(tank);
        connected(screen, lamp);
        // The time shown is the window of the week entry, 08:00 to 12:00.
        assertEquals("Tank-opening mode", rowText(screen, R.id.tv_mode));
        assertEquals("08:00~12:00", rowText(screen, R.id.tv_time));
    }

    @Test
    public void deleteAGroupResetsItsLamps() {
        StandInLamp lamp1 = StandInLamp.add("WRG-140-P0", "4.2");
        // This one has the same name and version 4.0; both go into one group of the tank.
        StandInLamp lamp2 = StandInLamp.add("WRG-140-P0", "4.0");
        AquariumBean tank = tank("T", 0);
        group(tank, lamp1, lamp2);
        DeviceListActivity screen = open(tank);
        // deleted while the screen is still connecting and reading the lamps
        RecyclerView rows = screen.findViewById(R.id.rv_content);
        // The delete button is tapped before waiting for the connection, so the delete must cope
        // with lamps still being connected and read.
        rows.getChildAt(0).findViewById(R.id.right).performClick();
        assertEquals("Deleting resets the lamps. Keep them powered on and nearby. Delete?", dialogMessage(true));
        // Done once a post is recorded and the first row has no delete button left.
        waitFor(() -> !posts.isEmpty() && rows.getChildAt(0).findViewById(R.id.right) == null);

        for (StandInLamp lamp : new StandInLamp[]{lamp1, lamp2}) {
            // Each of the characteristics from 0xfff2 through 0xfff8 must end with 20 zero bytes.
            for (int c = 0xfff2; c <= 0xfff8; c++) {
                assertArrayEquals(new byte[20], lamp.written(uuid(c)));
            }
            // Control byte 1 is 0 after the reset, and the lamp is disconnected and removed from
            // the store.
            assertEquals(0, lamp.written(CONTROL)[1]);
            assertFalse(BleManager.getInstance().isConnected(lamp.mac));
            assertFalse(DeviceDaoUtil.getInstance().isExist(lamp.mac));
        }
        assertTrue(DeviceGroupDaoUtil.getInstance().getList(tank.getId()).isEmpty());
        // only the "add device" footer is left
        assertEquals(1, rows.getAdapter().getItemCount());
        // Exactly one post, a "/del " that names lamp2's MAC address.
        assertEquals(1, posts.size());
        assertTrue(posts.get(0), posts.get(0).startsWith("/del ") && posts.get(0).contains(lamp2.mac.replace(":", "")));
    }

    @Test
    public void lightButtonSwitchesTemporarilyAndThirdPressLeaves() {
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank("T", 0);
        group(tank, lamp);
        DeviceListActivity screen = open(tank);
        connected(screen, lamp);

        // The first press switches the light off, byte 0 to 0 with byte 1 at 1, and the mode label
        // offers the way back.
        press(screen);
        assertEquals("The light is temporarily turned off.", dialogMessage(false));
        waitFor(() -> "Temporarily off".equals(rowText(screen, R.id.tv_right)));
        assertEquals(0, lamp.written(CONTROL)[0]);
        assertEquals(1, lamp.written(CONTROL)[1]);
        assertEquals("Back to schedule", rowText(screen, R.id.tv_mode));

        // The second press switches it on: byte 0 becomes 1 and byte 1 stays 1.
        press(screen);
        assertEquals("The light is temporarily turned on.", dialogMessage(false));
        waitFor(() -> "Temporarily on".equals(rowText(screen, R.id.tv_right)));
        assertEquals(1, lamp.written(CONTROL)[0]);
        assertEquals(1, lamp.written(CONTROL)[1]);

        // The third press leaves temporary mode: byte 1 returns to 0, and bytes 10 and 11 are
        // written as 0xFF.
        press(screen);
        assertEquals("Temporary mode ended. The lamp follows its schedule again.", dialogMessage(false));
        waitFor(() -> "No schedule".equals(rowText(screen, R.id.tv_mode)));
        byte[] control = lamp.written(CONTROL);
        assertEquals(0, control[1]);
        assertEquals((byte) 0xFF, control[10]);
        assertEquals((byte) 0xFF, control[11]);
    }

    @Test
    public void rowActionsNeedAConnectionAndNoTemporaryMode() {
        // a group whose lamp is off the air stays unconnected: its buttons are refused
        AquariumBean offlineTank = tank("Offline", 1);
        // Stored directly with a device whose address no lamp answers, so the screen can never
        // connect it.
        DeviceGroupBean absent = new DeviceGroupBean(offlineTank.getId(), 1);
        DeviceGroupDaoUtil.getInstance().insert(absent);
        DeviceBean gone = new DeviceBean("C4:7F:51:AA:BB:CC", "WRG-140-P0");
        gone.setGroupId(absent.getId());
        DeviceDaoUtil.getInstance().insertDevice(gone);
        DeviceListActivity offline = open(offlineTank);
        // Three seconds give the connection attempt time to fail before the row is tapped.
        idle(3000);
        View row = ((RecyclerView) offline.findViewById(R.id.rv_content)).getChildAt(0);
        row.findViewById(R.id.img_state).performClick();
        assertEquals("Device not connected", ShadowToast.getTextOfLatestToast());
        // Without a connection, tapping the row opens no settings screen.
        row.findViewById(R.id.content).performClick();
        assertNull(started());
        // Closed before the second tank's screen is opened.
        offline.finish();

        // switched temporarily (by the light tile), the group's settings are refused until the mode label is tapped
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank("T", 0);
        group(tank, lamp);
        DeviceListActivity screen = open(tank);
        connected(screen, lamp);
        RecyclerView rows = screen.findViewById(R.id.rv_content);
        // The light tile switches the light off temporarily, as a press on the light button does.
        rows.getChildAt(0).findViewById(R.id.ll_trip).performClick();
        assertEquals("The light is temporarily off.", dialogMessage(false));
        waitFor(() -> "Back to schedule".equals(rowText(screen, R.id.tv_mode)));
        // While temporary, the settings are refused with a dialog and nothing is started.
        rows.getChildAt(0).findViewById(R.id.content).performClick();
        assertEquals("Temporary mode is on. Leave it before editing the schedule.", dialogMessage(false));
        assertNull(started());
        // Tapping the mode label leaves temporary mode, after which the same row tap starts
        // TripSettingActivity.
        rows.getChildAt(0).findViewById(R.id.ll_mode).performClick();
        assertEquals("Temporary mode ended. The lamp follows its schedule again.", dialogMessage(false));
        waitFor(() -> "No schedule".equals(rowText(screen, R.id.tv_mode)));
        rows.getChildAt(0).findViewById(R.id.content).performClick();
        assertEquals(TripSettingActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void aDroppedLampIsToldAndReconnected() {
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank("T", 0);
        group(tank, lamp);
        DeviceListActivity screen = open(tank);
        connected(screen, lamp);
        // Nothing has been written to the clock yet on this first connection.
        assertNull(lamp.written(CLOCK));
        // After the drop, two toasts appear: the failure with its code, and the count of lamps
        // lost.
        lamp.dropConnection();
        idle(300);
        assertFalse(BleManager.getInstance().isConnected(lamp.mac));
        assertTrue(ShadowToast.showedToast("Connection failed：19"));
        assertTrue(ShadowToast.showedToast("1 lamp(s) disconnected"));
        // reconnected after a while, the lamp gets the clock again with its id
        waitFor(() -> BleManager.getInstance().isConnected(lamp.mac) && lamp.written(CLOCK) != null);
        // The only lamp of the group gets id 1.
        assertEquals(1, lamp.written(CLOCK)[lamp.written(CLOCK).length - 1]);
    }

    @Test
    public void longPressOnTheTitleShowsTheLampData() {
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank("T", 0);
        group(tank, lamp);
        DeviceListActivity screen = open(tank);
        connected(screen, lamp);
        screen.findViewById(R.id.tv_name).performLongClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Waits until the popup lists 5 lines; their labels are checked below.
        waitFor(() -> text(popup.getContentView(), R.id.tvMsg).split("\n").length == 5);
        String shown = text(popup.getContentView(), R.id.tvMsg);
        for (String c : new String[]{"FFE1:", "FFE2:", "FFE3:", "FFE4:"}) {
            assertTrue(shown, shown.contains(c));
        }
        // idle, switched on, not temporary
        assertTrue(shown, shown.contains("FFEF:00 01 00"));
    }

    // ---------------------------------------------------------------- helpers

    /** From the home screen (which switches Bluetooth on), a tap on the tank. */
    private DeviceListActivity open(AquariumBean tank) {
        // The last child of the home list is left out of the search, and a tap goes to each row
        // whose name matches.
        RecyclerView tanks = home().findViewById(R.id.rv_content);
        for (int i = 0; i < tanks.getChildCount() - 1; i++) {
            if (tank.getName().equals(text(tanks.getChildAt(i), R.id.tv_name))) {
                tanks.getChildAt(i).findViewById(R.id.ll_aquarium).performClick();
            }
        }
        Intent intent = started();
        // The tank's id travels in the "id" extra; the 0 default would fail this check.
        assertEquals(tank.getId().longValue(), intent.getLongExtra("id", 0));
        // The activity is built from the captured intent, because Robolectric records a started
        // activity without creating it.
        DeviceListActivity screen = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
        // Runs the work queued during setup before the screen is handed back.
        idle(0);
        return screen;
    }

    /** The footer offered while the tank has no group opens the scan; the lamps found are listed. */
    private RecyclerView openScan(DeviceListActivity screen) {
        RecyclerView rows = screen.findViewById(R.id.rv_content);
        ((ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // A second of scanning fills the list of lamps found.
        idle(1000);
        return popup.getContentView().findViewById(R.id.rv_right);
    }

    /** Waits until the screen has connected the lamps and read their state. */
    private static void connected(DeviceListActivity screen, StandInLamp... lamps) {
        // The loading view must be gone and every given lamp connected; the two extra seconds
        // leave time to read the lamps' state.
        waitFor(() -> screen.findViewById(R.id.ll_load).getVisibility() == View.GONE
                && Arrays.stream(lamps).allMatch(l -> BleManager.getInstance().isConnected(l.mac)));
        idle(2000);
    }

    /** The scan row showing the name. */
    private static View row(RecyclerView found, String name) {
        for (int i = 0; i < found.getAdapter().getItemCount(); i++) {
            // Scrolling and idling first binds a row, since findViewHolderForAdapterPosition gives
            // no holder for a row not laid out.
            found.scrollToPosition(i);
            idle(100);
            View row = found.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(text(row, R.id.tv_name))) {
                return row;
            }
        }
        // A missing name fails the test instead of returning null.
        throw new AssertionError(name + " not listed");
    }

    /** The screen started next, permission requests left aside. */
    private Intent started() {
        // Each call takes an intent off the queue of started activities, so a screen returned here
        // is not seen again.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Intents with no component, or whose class name contains "Permission", are skipped;
            // null means none is left.
            if (intent.getComponent() != null && !intent.getComponent().getClassName().contains("Permission")) {
                return intent;
            }
        }
        return null;
    }

    /** A tap on the light button, once it takes taps again. */
    private static void press(DeviceListActivity screen) {
        View button = ((RecyclerView) screen.findViewById(R.id.rv_content)).getChildAt(0).findViewById(R.id.img_state);
        // The press waits until the button is clickable again, as it is between presses.
        waitFor(button::isClickable);
        button.performClick();
    }

    /** The message of the dialog shown, answered yes or closed. */
    private static String dialogMessage(boolean sure) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is read before the dialog is answered, since answering may close it.
        String message = text(dialog.getWindow().getDecorView(), R.id.tv_message);
        if (sure) {
            dialog.findViewById(R.id.tv_sure).performClick();
        } else {
            dialog.dismiss();
        }
        return message;
    }

    /**
     * Text of the given view on the first row of the list.
     */
    private static String rowText(DeviceListActivity screen, int id) {
        View row = ((RecyclerView) screen.findViewById(R.id.rv_content)).getChildAt(0);
        // Gives null when the row or view is absent, so the waitFor checks can poll it while the
        // list is rebuilt.
        return row == null || row.findViewById(id) == null ? null : text(row, id);
    }
}
