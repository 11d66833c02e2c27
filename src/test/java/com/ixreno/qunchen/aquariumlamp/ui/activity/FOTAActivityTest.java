package com.ixreno.qunchen.aquariumlamp.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.ixreno.qunchen.aquariumlamp.R;
import com.ixreno.qunchen.aquariumlamp.standin.FirmwareResponder;
import com.ixreno.qunchen.aquariumlamp.standin.StandInLamp;
import com.ixreno.qunchen.aquariumlamp.ui.fragment.fota.FOTAHomeFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.plugins.RxJavaPlugins;

/** The firmware update of the "test" build (OAD, or OTA 4.2 where the lamp offers it), against the stand-in lamp. */
@RunWith(RobolectricTestRunner.class)
public class FOTAActivityTest {

    private static final String FILE = "CC2541ImageB_AT1PRO100T0.bin";
    private static final String OTA42_FILE = "N3-60-P0.bin_ota";
    private static final UUID VERIFY = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    /** the screen pick() started */
    private static ActivityController<FOTAActivity> screen;

    @After
    public void tearDown() {
        BleManager.getInstance().destroy();
    }

    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(FOTAActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void oadUpdateRunsToDone() throws Exception {
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.0");
        FirmwareResponder.Oad oad = FirmwareResponder.oad(lamp);
        FOTAActivity activity = pick(lamp, FILE);

        // update: the lamp is asked into OAD mode, the app reconnects and sends the image
        activity.findViewById(R.id.btn_update).performClick();
        run(20);
        ProgressBar progress = activity.findViewById(R.id.progress_bar);
        TreeSet<Integer> seen = new TreeSet<>();
        for (int i = 0; i < 600 && !"升级成功".equals(text(activity, R.id.tv_progress)); i++) {
            run(20);
            seen.add(progress.getProgress());
        }
        assertEquals("升级成功", text(activity, R.id.tv_progress));
        assertEquals("升级完成", text(activity, R.id.tv_message));
        assertEquals(100, progress.getProgress());
        assertTrue("progress rises step by step: " + seen, seen.subSet(1, 100).size() > 50);

        // what reached the lamp: the mode request, then the whole image, whose CRC it accepted
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, lamp.written(VERIFY));
        assertArrayEquals(firmware(FILE), oad.image());
        assertTrue(oad.updated());
    }

    @Test
    public void ota42LampGetsItsFileToTheCrcCheck() throws Exception {
        StandInLamp lamp = StandInLamp.add("N3-60-P0", "4.2");
        FirmwareResponder.Ota42 ota = FirmwareResponder.ota42(lamp, 1, 1, 1, 0x0101, 1, 1);
        FOTAActivity activity = pick(lamp, OTA42_FILE);

        // the lamp goes away as the data is about to be sent: the failed write is shown
        activity.findViewById(R.id.btn_update).performClick();
        run(20);
        for (int i = 0; i < 2000 && !"开始发送data".equals(text(activity, R.id.tv_progress)); i++) {
            run(1);
            Thread.sleep(1);
        }
        lamp.dropConnection();
        for (int i = 0; i < 50; i++) {
            run(20);
            Thread.sleep(5);
        }
        assertEquals("升级文件发送失败！", text(activity, R.id.tv_progress));

        // a second update decides on the version the lamp reports then, and sends the file once
        activity = pick(lamp, OTA42_FILE);
        activity.findViewById(R.id.btn_update).performClick();
        run(20);
        for (int i = 0; i < 500 && !"CRC校验成功,".equals(text(activity, R.id.tv_progress)); i++) {
            run(20);
            Thread.sleep(5);
        }
        assertEquals("CRC校验成功,", text(activity, R.id.tv_progress));
        // the lamp holds the code after the file's header and reports the file's app version
        byte[] file = firmware(OTA42_FILE);
        assertArrayEquals(Arrays.copyOfRange(file, 16, file.length), ota.code());
        assertArrayEquals(new byte[]{1, 0, 1, 1, 2, 1, 1, 1}, ota.version());

        // leaving at once: the log refresh and the restart step still due find no screen
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        screen.pause().stop().destroy();
        Thread.sleep(5500);
        run(100);
        RxJavaPlugins.reset();
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void updateWithoutChosenLampIsRefused() {
        FOTAActivity activity = Robolectric.buildActivity(FOTAActivity.class).setup().get();
        activity.findViewById(R.id.btn_update).performClick();
        run(100);
        assertEquals("请先选择蓝牙", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("update"));
    }

    /** Leaving while the lamp is still asked into OAD mode: the answer that comes after finds no screen. */
    @Test
    public void leavingBeforeTheOadRequestIsAnswered() {
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.0");
        FirmwareResponder.oad(lamp);
        FOTAActivity activity = pick(lamp, FILE);
        activity.findViewById(R.id.btn_update).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        screen.pause().stop().destroy();
        run(1000);
        assertNull(lamp.written(VERIFY));
    }

    /** Search lamps and pick the one lamp found: the home screen names the file the update will send. */
    private static FOTAActivity pick(StandInLamp lamp, String file) {
        screen = Robolectric.buildActivity(FOTAActivity.class).setup();
        FOTAActivity activity = screen.get();
        activity.findViewById(R.id.btn_search).performClick();
        run(1000);
        RecyclerView list = activity.findViewById(R.id.rv_device);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        run(1000);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("home") instanceof FOTAHomeFragment);
        assertEquals(lamp.name, text(activity, R.id.btn_search));
        assertEquals("即将更新的固件：" + file, text(activity, R.id.tv_message));
        return activity;
    }

    /** The firmware file the app ships under assets/ota. */
    private static byte[] firmware(String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("ota/" + name)) {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }
}
