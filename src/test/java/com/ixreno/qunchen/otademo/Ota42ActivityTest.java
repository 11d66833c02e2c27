package com.ixreno.qunchen.otademo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixreno.qunchen.aquariumlamp.R;
import com.ixreno.qunchen.aquariumlamp.standin.FirmwareResponder;
import com.ixreno.qunchen.aquariumlamp.standin.StandInLamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** The OTA 4.2 tool of the "update" build, against the stand-in lamp and a local server. */
@RunWith(RobolectricTestRunner.class)
public class Ota42ActivityTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * The firmware from the test assets: both what the server sends and what the lamp should end
     * up holding.
     */
    private byte[] file;

    @Before
    public void setUp() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("ota42/firmware.bin_ota")) {
            // available() is taken as the whole length; asserting read's count fails the test if
            // one read returned fewer bytes.
            file = new byte[in.available()];
            assertEquals(file.length, in.read(file));
        }
        // Every path gets the same bytes except paths holding SHORT.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // "SHORT" lamps get a file cut short: its header no longer matches its size
                byte[] body = request.getPath().contains("SHORT") ? Arrays.copyOf(file, file.length - 1) : file;
                return new MockResponse().setBody(new Buffer().write(body));
            }
        });
        server.start();
        // The activity's download URL comes from this property: the test below expects /btrom/
        // followed by the type name and .bin_ota.
        System.setProperty("aquariumlamp.firmware", server.url("/btrom/").toString());
        // the phone has Bluetooth LE, switched on
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        // Stopped after each test, since setUp starts a new server every time.
        server.shutdown();
    }

    /** Runs the main looper until the condition holds, letting the network threads work too. */
    private static void until(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        // Advances the looper clock 50 ms a step, so maxMillis counts simulated time. The 5 ms
        // real sleep lets server and download threads run. For example, 10000 allows 200 steps and
        // about 1 s of real sleep.
        for (long t = 0; t < maxMillis && !condition.getAsBoolean(); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    private static String text(Ota42Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Scan, pick the lamp in the scan dialog, and wait until the downloaded firmware was checked. */
    private Ota42Activity connect(StandInLamp lamp) throws InterruptedException {
        // Request count before connecting, so the wait below reacts only to this lamp's download.
        int downloads = server.getRequestCount();
        Ota42Activity activity = Robolectric.buildActivity(Ota42Activity.class).setup().get();
        activity.findViewById(R.id.buttonScan).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView devices = dialog.findViewById(R.id.listViewScannedDevice);
        // Lets the scan run 100 ms of looper time to fill the list before it is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int position = -1;
        // Matches on MAC rather than name, since two lamps can share a name; the last match wins.
        for (int i = 0; i < devices.getCount(); i++) {
            if (((Ota42Activity.ScannedDevice) devices.getItemAtPosition(i)).bluetoothDevice.getAddress().equals(lamp.mac)) {
                position = i;
            }
        }
        assertTrue("the lamp is in the scan list", position >= 0);
        shadowOf(devices).performItemClick(position);
        // Waits for a new download request and for the scan dialog to close. The idle after it
        // lets the file check post its results.
        until(() -> server.getRequestCount() > downloads && !ShadowDialog.getLatestDialog().isShowing(), 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(dialog.isShowing());
        assertEquals(lamp.name, text(activity, R.id.textViewDeviceName));
        return activity;
    }

    @Test
    public void otaSendsDownloadedFirmwareToCrcSuccess() throws Exception {
        StandInLamp lamp = StandInLamp.add("WRG-140-P0", "4.2");
        // Against the file's 1,0,0,0x0102,1,1 the log says the lamp can be updated. The next test
        // shows the same file refused once the lamp's fourth field is already 0x0102.
        FirmwareResponder.Ota42 ota = FirmwareResponder.ota42(lamp, 1, 1, 1, 0x0101, 1, 1);
        Ota42Activity activity = connect(lamp);

        assertEquals(activity.getString(R.string.device_version_format, 1, 1, 1, 0x0101, 1, 1),
                text(activity, R.id.textViewDeviceVersion));
        // takeRequest gives the first request recorded, here the only download made.
        assertEquals("/btrom/WRG-140-P0.bin_ota", server.takeRequest().getPath());
        assertEquals(activity.getString(R.string.device_version_format, 1, 0, 0, 0x0102, 1, 1),
                text(activity, R.id.textViewFileVersion));
        assertTrue(text(activity, R.id.textViewLog).contains(activity.getString(R.string.can_up)));
        View start = activity.findViewById(R.id.buttonStartOta);
        assertEquals(View.VISIBLE, start.getVisibility());

        start.performClick();
        String crcSucceed = activity.getString(R.string.crc_succeed);
        until(() -> text(activity, R.id.textViewLog).contains(crcSucceed), 10000);
        assertTrue(text(activity, R.id.textViewLog).contains(crcSucceed));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        // the lamp got the code after the header, and now runs the file's app version
        assertArrayEquals(Arrays.copyOfRange(file, 16, file.length), ota.code());
        assertArrayEquals(new byte[]{1, 0, 1, 1, 2, 1, 1, 1}, ota.version());
    }

    @Test
    public void badFileAndSameVersionAreNotOffered() throws Exception {
        // SHORT-1 is served a file one byte short, so the check rejects it: a toast, no start
        // button and an empty file version.
        StandInLamp cut = StandInLamp.add("SHORT-1", "4.2");
        FirmwareResponder.ota42(cut, 1, 1, 1, 0x0101, 1, 1);
        Ota42Activity activity = connect(cut);
        assertEquals("not OTA file", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonStartOta).getVisibility());
        assertEquals("", text(activity, R.id.textViewFileVersion));

        StandInLamp same = StandInLamp.add("WRG-140-P0", "4.2");
        FirmwareResponder.ota42(same, 1, 1, 1, 0x0102, 1, 1);
        activity = connect(same);
        assertTrue(text(activity, R.id.textViewLog).contains(activity.getString(R.string.cannot_ota)));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonStartOta).getVisibility());
    }
}
