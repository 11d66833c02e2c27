/*
 * Robolectric tests of the home screen AquariumsActivity, using inherited helpers such as home,
 * tank, group, idle, waitFor and posts, and StandInLamp devices. They drive the real views: the
 * first-start agreement dialog and its links, the add popup with preset and custom sizes, drag
 * reordering in edit mode, deletion with its confirmation and Bluetooth handling, and the
 * seven-tap entry to test mode. Each test then checks the database, the bytes written to lamp
 * characteristics, the server posts or the started intents. Private helpers at the end tap text
 * spans, type into dialog fields and perform a long-press drag.
 */
package com.ixreno.qunchen.aquariumlamp.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.ixreno.qunchen.aquariumlamp.R;
import com.ixreno.qunchen.aquariumlamp.dao.AquariumDaoUtil;
import com.ixreno.qunchen.aquariumlamp.dao.DeviceDaoUtil;
import com.ixreno.qunchen.aquariumlamp.dao.DeviceGroupDaoUtil;
import com.ixreno.qunchen.aquariumlamp.entity.AquariumBean;
import com.ixreno.qunchen.aquariumlamp.standin.StandInLamp;
import com.ixreno.qunchen.aquariumlamp.ui.adapter.LogAdapter;
import com.ixreno.qunchen.aquariumlamp.util.Constants;
import com.ixreno.qunchen.aquariumlamp.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The home screen: agreement, policy links, the tank list, adding, reordering, deleting, test mode. */
@RunWith(RobolectricTestRunner.class)
public class AquariumsActivityTest extends LampScreens {

    @Test
    public void agreementShowsOnFirstStartOnly() {
        AquariumsActivity home = Robolectric.buildActivity(AquariumsActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.tv_message);
        // Each title in the message must carry exactly one ClickableSpan, and tapping it must
        // start WebViewActivity with the matching URL extra.
        assertEquals(Constants.Companion.getURL_SERVICE_AGREEMENT(), tapLink(home, message, "《Service Agreement》"));
        assertEquals(Constants.Companion.getURL_PRIVACY_POLICY(), tapLink(home, message, "《Privacy Policy》"));

        dialog.findViewById(R.id.tv_sure).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());
        // Accepting stores false; the check uses true as its default, so it passes only if the key
        // was actually written.
        assertEquals(false, SPUtils.INSTANCE.get(app, "KEY_FIRST_START", true));
        Robolectric.buildActivity(AquariumsActivity.class).setup();
        // A second start shows no new dialog, because the latest dialog is still the one that was
        // accepted.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // declining on a first start closes the screen
        SPUtils.INSTANCE.put(app, "KEY_FIRST_START", true);
        AquariumsActivity again = Robolectric.buildActivity(AquariumsActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertTrue(again.isFinishing());
        // Declining leaves the flag true, so the agreement is shown again on the next start.
        assertEquals(true, SPUtils.INSTANCE.get(app, "KEY_FIRST_START", true));
    }

    @Test
    public void privacyLinkOpensThePage() {
        AquariumsActivity home = home();
        // The version label shows the app version with a V prefix.
        assertEquals("V2.1.670", text(home.getWindow().getDecorView(), R.id.tv_version));
        home.findViewById(R.id.tvPP).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The captured intent is replayed into a real WebViewActivity, so the test checks the URL
        // its WebView actually loaded.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        assertEquals(Constants.Companion.getURL_PRIVACY_POLICY(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void addPresetAndCustomTank() {
        AquariumsActivity home = home();
        RecyclerView list = home.findViewById(R.id.rv_content);
        RecyclerView sizes = openAddPopup(list);
        // Child 2 of the seven size tiles is a preset whose tank is expected to be stored with
        // length 60 and power 48.0.
        sizes.getChildAt(2).performClick();
        idle(0);
        AquariumBean preset = AquariumDaoUtil.getInstance().getList().get(0);
        assertEquals(60, preset.getLength());
        assertEquals(48.0, preset.getPower(), 0);
        // The new tank is the first row because the list was empty.
        assertEquals(preset.getName(), name(list, 0));

        Dialog dialog = customSizeDialog(list);
        type(dialog, R.id.edt_length, "100");
        type(dialog, R.id.edt_width, "50");
        type(dialog, R.id.edt_height, "40");
        dialog.findViewById(R.id.tv_sure).performClick();
        // the first tap fills in the name; the user may change it, then confirms
        assertEquals("100 x 50 x 40 tank", field(dialog, R.id.edt_name));
        type(dialog, R.id.edt_name, "Reef");
        dialog.findViewById(R.id.tv_sure).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        AquariumBean custom = AquariumDaoUtil.getInstance().getList().get(1);
        assertEquals("Reef", custom.getName());
        assertEquals(100, custom.getLength());
        // A custom 100 by 50 by 40 tank is expected to get power 100.0.
        assertEquals(100.0, custom.getPower(), 0);
        assertEquals("Reef", name(list, 1));
    }

    /** A size edited and set back keeps the generated name; the next tap saves the tank. */
    @Test
    public void customTankSavedAfterSizeSetBack() {
        AquariumsActivity home = home();
        Dialog dialog = customSizeDialog(home.findViewById(R.id.rv_content));
        type(dialog, R.id.edt_length, "100");
        type(dialog, R.id.edt_width, "50");
        type(dialog, R.id.edt_height, "40");
        dialog.findViewById(R.id.tv_sure).performClick();
        // After the first tap generated the name, the width goes to 5 and then back to 50, so the
        // size matches the one the name was made from.
        type(dialog, R.id.edt_width, "5");
        type(dialog, R.id.edt_width, "50");
        dialog.findViewById(R.id.tv_sure).performClick();
        dialog.findViewById(R.id.tv_sure).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertEquals("100 x 50 x 40 tank", AquariumDaoUtil.getInstance().getList().get(0).getName());
    }

    @Test
    public void customSizeDialogRefusesEmptyFields() {
        AquariumsActivity home = home();
        Dialog dialog = customSizeDialog(home.findViewById(R.id.rv_content));
        type(dialog, R.id.edt_length, "100");
        type(dialog, R.id.edt_width, "50");
        type(dialog, R.id.edt_name, "Reef");
        // With the height still empty, neither tap saves or closes the dialog, and the typed name
        // is kept.
        dialog.findViewById(R.id.tv_sure).performClick();
        dialog.findViewById(R.id.tv_sure).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Reef", field(dialog, R.id.edt_name));
        // a changed size regenerates the name before anything is saved
        type(dialog, R.id.edt_height, "40");
        type(dialog, R.id.edt_width, "60");
        dialog.findViewById(R.id.tv_sure).performClick();
        // The generated name lists length, width and height in that order, separated by " x ",
        // followed by "tank".
        assertEquals("100 x 60 x 40 tank", field(dialog, R.id.edt_name));
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancelling after all of this stores nothing.
        assertTrue(AquariumDaoUtil.getInstance().getList().isEmpty());
    }

    @Test
    public void dragInEditModeReordersAndPersists() {
        tank("A", 0);
        tank("B", 1);
        tank("C", 2);
        AquariumsActivity home = home();
        RecyclerView list = home.findViewById(R.id.rv_content);
        // The trash icon switches to edit mode, where each row shows its delete overlay.
        home.findViewById(R.id.img_trash).performClick();
        idle(0);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.rl_delete).getVisibility());
        // Dragging the first row onto the third moves A to the end, so the stored order becomes B,
        // C, A.
        drag(list, 0, 2);
        List<AquariumBean> saved = AquariumDaoUtil.getInstance().getList();
        assertEquals("B", saved.get(0).getName());
        assertEquals("C", saved.get(1).getName());
        assertEquals("A", saved.get(2).getName());

        // the list shows the saved order, with the add tile last
        RecyclerView reopened = home().findViewById(R.id.rv_content);
        assertEquals("B", name(reopened, 0));
        assertEquals("A", name(reopened, 2));
        // The three tanks take rows 0 to 2, so the add tile is child 3.
        assertEquals(View.VISIBLE, reopened.getChildAt(3).findViewById(R.id.img_add).getVisibility());
    }

    @Test
    public void deleteTankResetsItsLampsAndRemovesItsGroups() {
        // Two lamps with different firmware versions, grouped under the tank that will be deleted.
        StandInLamp lamp1 = StandInLamp.add("WRG-140-P0", "4.2");
        StandInLamp lamp2 = StandInLamp.add("WRG-140-P0", "4.0");
        tank("Kept", 0);
        AquariumBean tank = tank("Gone", 1);
        group(tank, lamp1, lamp2);
        AquariumsActivity home = home();
        RecyclerView list = home.findViewById(R.id.rv_content);
        home.findViewById(R.id.img_trash).performClick();
        idle(0);
        list.getChildAt(1).findViewById(R.id.rl_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        // Waits until both lamps have received a write to FFF1 and a server post has been
        // recorded, then gives queued work another 500 ms.
        waitFor(() -> lamp1.written(uuid(0xfff1)) != null && lamp2.written(uuid(0xfff1)) != null && !posts.isEmpty());
        idle(500);

        for (StandInLamp lamp : new StandInLamp[]{lamp1, lamp2}) {
            // Each of the characteristics FFF2 through FFF8 must have been overwritten with 20
            // zero bytes.
            for (int c = 0xfff2; c <= 0xfff8; c++) {
                assertArrayEquals(new byte[20], lamp.written(uuid(c)));
            }
            assertEquals(0, lamp.written(uuid(0xfff1))[1]); // temporary mode off
            // FFF9 is not written during the reset, and each lamp ends up disconnected.
            assertNull(lamp.written(uuid(0xfff9)));
            assertFalse(BleManager.getInstance().isConnected(lamp.mac));
        }
        assertNull(AquariumDaoUtil.getInstance().getAquarium(tank.getId()));
        assertTrue(DeviceGroupDaoUtil.getInstance().getList(tank.getId()).isEmpty());
        assertFalse(DeviceDaoUtil.getInstance().isExist(lamp1.mac));
        assertEquals(1, posts.size());
        // The single delete post must contain lamp2's MAC with its colons removed.
        assertTrue(posts.get(0), posts.get(0).startsWith("/del ") && posts.get(0).contains(lamp2.mac.replace(":", "")));
        // After the deletion the list holds one child, the Kept row.
        assertEquals(1, list.getChildCount());
        assertEquals("Kept", name(list, 0));
    }

    @Test
    public void deletingNeedsConfirmationAndBluetooth() {
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank("T", 0);
        group(tank, lamp);
        AquariumsActivity home = home();
        RecyclerView list = home.findViewById(R.id.rv_content);
        home.findViewById(R.id.img_trash).performClick();
        idle(0);
        list.getChildAt(0).findViewById(R.id.rl_delete).performClick();
        // Cancelling the confirmation leaves the tank stored.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertNotNull(AquariumDaoUtil.getInstance().getAquarium(tank.getId()));

        // with Bluetooth off the tank goes and Bluetooth is switched on, no lamp is written
        BluetoothAdapter.getDefaultAdapter().disable();
        list.getChildAt(0).findViewById(R.id.rl_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        idle(3000);
        assertNull(AquariumDaoUtil.getInstance().getAquarium(tank.getId()));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertNull(lamp.written(uuid(0xfff1)));
        // the last tank gone, edit mode ends
        assertEquals(View.GONE, home.findViewById(R.id.img_back).getVisibility());
    }

    @Test
    public void sevenQuickTapsOnTheVersionOpenTestMode() {
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank("T", 0);
        group(tank, lamp);
        AquariumsActivity home = home();
        TextView version = home.findViewById(R.id.tv_version);
        // a pause of over a second starts the count again
        for (int i = 0; i < 6; i++) {
            version.performClick();
        }
        // Six taps, a pause longer than a second, then one more tap never reach seven in a row, so
        // no toast appears.
        sleep(1100);
        version.performClick();
        assertNull(ShadowToast.getLatestToast());
        // Seven taps in a row switch test mode on and show a toast.
        for (int i = 0; i < 7; i++) {
            version.performClick();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("测试模式"));
        RecyclerView list = home.findViewById(R.id.rv_content);
        // With test mode on, tapping a tank row is expected to start TestActivity.
        list.getChildAt(0).findViewById(R.id.ll_aquarium).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), intent.getComponent().getClassName());

        TestActivity test = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
        RecyclerView log = test.findViewById(R.id.rvLog);
        // At least five log lines are needed: four characteristic reads and one status line.
        waitFor(() -> log.getAdapter().getItemCount() >= 5);
        assertTrue(BleManager.getInstance().isConnected(lamp.mac));
        List<String> lines = ((LogAdapter) log.getAdapter()).getData();
        String[] names = {"FFE1", "FFE2", "FFE3", "FFE4"};
        for (int i = 0; i < names.length; i++) {
            // Each of the first four lines is the lamp name, a colon, the characteristic name,
            // then its bytes in hex, starting with two zero bytes.
            assertTrue(lines.get(i), lines.get(i).startsWith("WRG-140-P0:" + names[i] + "=00 00 "));
        }
        // the status: idle, switched on, not temporary
        assertEquals("WRG-140-P0:FFEF=00 01 00 ", lines.get(4));
    }

    @Test
    public void testModeReadsEachLampByItsOwnVersion() {
        StandInLamp lamp42 = StandInLamp.add("WRG-140-P0A1", "4.2");
        StandInLamp lamp40 = StandInLamp.add("WRG-140-P0B1", "4.0");
        AquariumBean tank = tank("T", 0);
        // a stored group of a 4.2 lamp and an older one
        group(tank, lamp42, lamp40);
        BluetoothAdapter.getDefaultAdapter().enable();
        // TestActivity is opened directly, with the tank's id as its id extra, without going
        // through the home screen.
        Intent intent = new Intent(app, TestActivity.class).putExtra("id", tank.getId());
        ActivityController<TestActivity> test = Robolectric.buildActivity(TestActivity.class, intent).setup();
        List<String> lines = ((LogAdapter) ((RecyclerView) test.get().findViewById(R.id.rvLog)).getAdapter()).getData();
        // The 4.2 lamp is expected to log an FFE1 line and the 4.0 lamp an FFF1 line; the wait
        // ends once both have appeared.
        waitFor(() -> lines.stream().anyMatch(l -> l.startsWith(lamp42.name + ":FFE1="))
                && lines.stream().anyMatch(l -> l.startsWith(lamp40.name + ":FFF1=")));
        test.pause().stop().destroy();
    }

    // ---------------------------------------------------------------- helpers

    private static String name(RecyclerView list, int row) {
        // Reads the tv_name text of the given visible row.
        return text(list.getChildAt(row), R.id.tv_name);
    }

    private RecyclerView openAddPopup(RecyclerView list) {
        // The last child is taken as the add tile; after the tap the popup must be showing with
        // seven size tiles.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.img_add).performClick();
        idle(0);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView sizes = popup.getContentView().findViewById(R.id.rv_content);
        assertEquals(7, sizes.getChildCount());
        return sizes;
    }

    /** The add popup's last tile, the custom size, opens its dialog. */
    private Dialog customSizeDialog(RecyclerView list) {
        RecyclerView sizes = openAddPopup(list);
        sizes.getChildAt(sizes.getChildCount() - 1).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private String tapLink(AquariumsActivity home, TextView text, String title) {
        Spanned spanned = (Spanned) text.getText();
        int at = spanned.toString().indexOf(title);
        // Exactly one ClickableSpan must cover the title's character range; its onClick is then
        // called directly, as a tap on the link would.
        ClickableSpan[] spans = spanned.getSpans(at, at + title.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(text);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // Returns the url extra of the WebViewActivity intent that the tap started.
        return intent.getStringExtra("url");
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String field(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    /** A long press on the row, then a finger moved onto the target row and lifted. */
    private static void drag(RecyclerView list, int from, int to) {
        View source = list.getChildAt(from);
        View target = list.getChildAt(to);
        // The gesture starts at the centre of the source row.
        float x = source.getLeft() + source.getWidth() / 2f;
        float y = source.getTop() + source.getHeight() / 2f;
        // a little past the target's middle, so the dragged row overlaps it beyond its edge
        float tx = target.getLeft() + target.getWidth() * 0.7f;
        float ty = target.getTop() + target.getHeight() * 0.7f;
        long down = SystemClock.uptimeMillis();
        // A down event is sent before the long click, so the drag has a pointer position to start
        // from.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        source.findViewById(R.id.ll_aquarium).performLongClick();
        // Ten move events, 20 ms apart, step the finger evenly from the source centre to the
        // target point; at i = 5 it is halfway.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    x + (tx - x) * i / 10, y + (ty - y) * i / 10, 0));
            idle(20);
        }
        // Lifting the finger at the target point ends the drag.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, tx, ty, 0));
        idle(1000);
    }
}
