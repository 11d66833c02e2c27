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
import com.ixreno.qunchen.aquariumlamp.dao.util.GreenDaoManager;
import com.ixreno.qunchen.aquariumlamp.entity.AquariumBean;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceGroupBean;
import com.ixreno.qunchen.aquariumlamp.standin.StandInLamp;
import com.ixreno.qunchen.aquariumlamp.util.Constants;
import com.ixreno.qunchen.aquariumlamp.util.SPUtils;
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
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The home screen: agreement, policy links, the tank list, adding, reordering, deleting, test mode. */
@RunWith(RobolectricTestRunner.class)
public class AquariumsActivityTest {

    private static final List<String> posts = new CopyOnWriteArrayList<>();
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
    public void agreementShowsOnFirstStartOnly() {
        AquariumsActivity home = Robolectric.buildActivity(AquariumsActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.tv_message);
        assertEquals(Constants.Companion.getURL_SERVICE_AGREEMENT(), tapLink(home, message, "《Service Agreement》"));
        assertEquals(Constants.Companion.getURL_PRIVACY_POLICY(), tapLink(home, message, "《Privacy Policy》"));

        dialog.findViewById(R.id.tv_sure).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());
        assertEquals(false, SPUtils.INSTANCE.get(app, "KEY_FIRST_START", true));
        Robolectric.buildActivity(AquariumsActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog() == dialog);

        // declining on a first start closes the screen
        SPUtils.INSTANCE.put(app, "KEY_FIRST_START", true);
        AquariumsActivity again = Robolectric.buildActivity(AquariumsActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertTrue(again.isFinishing());
        assertEquals(true, SPUtils.INSTANCE.get(app, "KEY_FIRST_START", true));
    }

    @Test
    public void privacyLinkOpensThePage() {
        AquariumsActivity home = home();
        home.findViewById(R.id.tvPP).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        assertEquals(Constants.Companion.getURL_PRIVACY_POLICY(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void listShowsSavedTanksInOrderAndVersion() {
        tank("B", 1);
        tank("A", 0);
        AquariumsActivity home = home();
        assertEquals("V2.1.670", ((TextView) home.findViewById(R.id.tv_version)).getText().toString());
        RecyclerView list = home.findViewById(R.id.rv_content);
        assertEquals(3, list.getChildCount());
        assertEquals("A", name(list, 0));
        assertEquals("B", name(list, 1));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.img_add).getVisibility());
    }

    @Test
    public void addPresetAndCustomTank() {
        AquariumsActivity home = home();
        RecyclerView list = home.findViewById(R.id.rv_content);
        RecyclerView sizes = openAddPopup(list);
        sizes.getChildAt(2).performClick();
        idle(0);
        AquariumBean preset = AquariumDaoUtil.getInstance().getList().get(0);
        assertEquals(60, preset.getLength());
        assertEquals(40, preset.getWidth());
        assertEquals(40, preset.getHeight());
        assertEquals(48.0, preset.getPower(), 0);
        assertEquals(preset.getName(), name(list, 0));

        sizes = openAddPopup(list);
        sizes.getChildAt(sizes.getChildCount() - 1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.edt_length, "100");
        type(dialog, R.id.edt_width, "50");
        type(dialog, R.id.edt_height, "40");
        dialog.findViewById(R.id.tv_sure).performClick();
        // the first tap fills in the name; the user may change it, then confirms
        assertEquals("100 x 50 x 40 tank", ((EditText) dialog.findViewById(R.id.edt_name)).getText().toString());
        type(dialog, R.id.edt_name, "Reef");
        dialog.findViewById(R.id.tv_sure).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        List<AquariumBean> saved = AquariumDaoUtil.getInstance().getList();
        assertEquals(2, saved.size());
        AquariumBean custom = saved.get(1);
        assertEquals("Reef", custom.getName());
        assertEquals(100, custom.getLength());
        assertEquals(100.0, custom.getPower(), 0);
        assertEquals("Reef", name(list, 1));
        assertEquals(3, list.getChildCount());
    }

    @Test
    public void customSizeDialogRefusesEmptyFields() {
        AquariumsActivity home = home();
        RecyclerView sizes = openAddPopup((RecyclerView) home.findViewById(R.id.rv_content));
        sizes.getChildAt(sizes.getChildCount() - 1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.edt_length, "100");
        type(dialog, R.id.edt_width, "50");
        type(dialog, R.id.edt_name, "Reef");
        dialog.findViewById(R.id.tv_sure).performClick();
        dialog.findViewById(R.id.tv_sure).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Reef", ((EditText) dialog.findViewById(R.id.edt_name)).getText().toString());
        // a changed size regenerates the name before anything is saved
        type(dialog, R.id.edt_height, "40");
        type(dialog, R.id.edt_width, "60");
        dialog.findViewById(R.id.tv_sure).performClick();
        assertEquals("100 x 60 x 40 tank", ((EditText) dialog.findViewById(R.id.edt_name)).getText().toString());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(AquariumDaoUtil.getInstance().getList().isEmpty());
    }

    @Test
    public void dragInEditModeReordersAndPersists() {
        tank("A", 0);
        tank("B", 1);
        tank("C", 2);
        AquariumsActivity home = home();
        RecyclerView list = home.findViewById(R.id.rv_content);
        home.findViewById(R.id.img_trash).performClick();
        idle(0);
        assertEquals(3, list.getChildCount());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.rl_delete).getVisibility());
        drag(list, 0, 2);
        List<AquariumBean> saved = AquariumDaoUtil.getInstance().getList();
        assertEquals("B", saved.get(0).getName());
        assertEquals("C", saved.get(1).getName());
        assertEquals("A", saved.get(2).getName());

        RecyclerView reopened = home().findViewById(R.id.rv_content);
        assertEquals("B", name(reopened, 0));
        assertEquals("A", name(reopened, 2));
    }

    @Test
    public void deleteTankResetsItsLampsAndRemovesItsGroups() {
        StandInLamp lamp1 = StandInLamp.add("WRG-140-P0", "4.2");
        StandInLamp lamp2 = StandInLamp.add("WRG-140-P0", "4.0");
        AquariumBean kept = tank("Kept", 0);
        AquariumBean tank = tank("Gone", 1);
        long group = group(tank, lamp1, lamp2);
        AquariumsActivity home = home();
        RecyclerView list = home.findViewById(R.id.rv_content);
        home.findViewById(R.id.img_trash).performClick();
        idle(0);
        list.getChildAt(1).findViewById(R.id.rl_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        waitFor(() -> lamp1.written(uuid(0xfff1)) != null && lamp2.written(uuid(0xfff1)) != null
                && posts.size() >= 1);
        idle(500);

        for (StandInLamp lamp : new StandInLamp[]{lamp1, lamp2}) {
            for (int c = 0xfff2; c <= 0xfff8; c++) {
                assertArrayEquals(new byte[20], lamp.written(uuid(c)));
            }
            assertEquals(0, lamp.written(uuid(0xfff1))[1]); // temporary mode off
            assertNull(lamp.written(uuid(0xfff9)));
            assertFalse(BleManager.getInstance().isConnected(lamp.mac));
        }
        assertNull(AquariumDaoUtil.getInstance().getAquarium(tank.getId()));
        assertNotNull(AquariumDaoUtil.getInstance().getAquarium(kept.getId()));
        assertTrue(DeviceGroupDaoUtil.getInstance().getList(tank.getId()).isEmpty());
        assertFalse(DeviceDaoUtil.getInstance().isExist(lamp1.mac));
        assertEquals(1, posts.size());
        assertTrue(posts.get(0), posts.get(0).startsWith("/del ") && posts.get(0).contains(lamp1.mac.replace(":", ""))
                && posts.get(0).contains(lamp2.mac.replace(":", "")));
        assertEquals(1, list.getChildCount());
        assertEquals("Kept", name(list, 0));
        assertTrue(group > 0);
    }

    @Test
    public void deletingNeedsConfirmationAndBluetooth() {
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank("T", 0);
        group(tank, lamp);
        AquariumsActivity home = home();
        RecyclerView list = home.findViewById(R.id.rv_content);
        // outside edit mode the delete area does nothing
        list.getChildAt(0).findViewById(R.id.rl_delete).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        home.findViewById(R.id.img_trash).performClick();
        idle(0);
        list.getChildAt(0).findViewById(R.id.rl_delete).performClick();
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
        // the last tank gone, edit mode ends and the empty view offers adding
        assertEquals(View.GONE, home.findViewById(R.id.img_back).getVisibility());
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void sevenQuickTapsOnTheVersionOpenTestMode() {
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        AquariumBean tank = tank("T", 0);
        group(tank, lamp);
        AquariumsActivity home = home();
        TextView version = home.findViewById(R.id.tv_version);
        for (int i = 0; i < 7; i++) {
            version.performClick();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("测试模式"));
        RecyclerView list = home.findViewById(R.id.rv_content);
        list.getChildAt(0).findViewById(R.id.ll_aquarium).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), intent.getComponent().getClassName());

        TestActivity test = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
        RecyclerView log = test.findViewById(R.id.rvLog);
        waitFor(() -> log.getAdapter().getItemCount() >= 5);
        assertTrue(BleManager.getInstance().isConnected(lamp.mac));
        String[] names = {"FFE1", "FFE2", "FFE3", "FFE4", "FFEF"};
        for (int i = 0; i < names.length; i++) {
            String line = ((com.ixreno.qunchen.aquariumlamp.ui.adapter.LogAdapter) log.getAdapter()).getData().get(i);
            assertTrue(line, line.startsWith("WRG-140-P0:" + names[i] + "=") && line.length() > names[i].length() + 12);
        }
    }

    @Test
    public void testModeNeedsSevenTapsWithoutPause() {
        tank("T", 0);
        AquariumsActivity home = home();
        TextView version = home.findViewById(R.id.tv_version);
        for (int i = 0; i < 6; i++) {
            version.performClick();
        }
        sleep(1100);
        version.performClick();
        RecyclerView list = home.findViewById(R.id.rv_content);
        list.getChildAt(0).findViewById(R.id.ll_aquarium).performClick();
        assertEquals(DeviceListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- helpers

    private AquariumsActivity home() {
        SPUtils.INSTANCE.put(app, "KEY_FIRST_START", false);
        AquariumsActivity home = Robolectric.buildActivity(AquariumsActivity.class).setup().get();
        idle(0);
        return home;
    }

    private AquariumBean tank(String name, int index) {
        AquariumBean bean = new AquariumBean();
        bean.setName(name);
        bean.setLength(60);
        bean.setWidth(40);
        bean.setHeight(40);
        bean.setIndex(index);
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

    private static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_name)).getText().toString();
    }

    private RecyclerView openAddPopup(RecyclerView list) {
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.img_add).performClick();
        idle(0);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView sizes = popup.getContentView().findViewById(R.id.rv_content);
        assertEquals(7, sizes.getChildCount());
        return sizes;
    }

    private String tapLink(AquariumsActivity home, TextView text, String title) {
        Spanned spanned = (Spanned) text.getText();
        int at = spanned.toString().indexOf(title);
        ClickableSpan[] spans = spanned.getSpans(at, at + title.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(text);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** A long press on the row, then a finger moved onto the target row and lifted. */
    private static void drag(RecyclerView list, int from, int to) {
        View source = list.getChildAt(from);
        View target = list.getChildAt(to);
        float x = source.getLeft() + source.getWidth() / 2f;
        float y = source.getTop() + source.getHeight() / 2f;
        // a little past the target's middle, so the dragged row overlaps it beyond its edge
        float tx = target.getLeft() + target.getWidth() * 0.7f;
        float ty = target.getTop() + target.getHeight() * 0.7f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        source.findViewById(R.id.ll_aquarium).performLongClick();
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    x + (tx - x) * i / 10, y + (ty - y) * i / 10, 0));
            idle(20);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, tx, ty, 0));
        idle(1000);
    }

    /** Real time: the screens read the wall clock and run RxJava timers on their own threads. */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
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
            sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
