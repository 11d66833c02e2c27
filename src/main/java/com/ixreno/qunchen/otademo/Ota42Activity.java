/*
 * Runs a Bluetooth LE firmware update from one screen: it scans for devices, connects over GATT,
 * reads the device version, gets an update image, compares versions and streams the image to the
 * device. Control moves through GATT callbacks. A finished control write starts the next step
 * (version, then size, then data), and each finished data write sends the next chunk.
 * Notifications on the control characteristic bring the device version, the end-of-transfer result
 * and the CRC result. The connection objects, loaded image, parsed versions, chunk cursor and
 * packet size live in activity fields shared by the UI thread, the GATT callback thread and a
 * timer thread, and reset clears them on disconnect. ViewHolder owns the screen views and posts
 * its updates to the UI thread.
 */
package com.ixreno.qunchen.otademo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PathUtils;
import com.ixreno.qunchen.aquariumlamp.BuildConfig;
import com.ixreno.qunchen.aquariumlamp.R;
import com.ixreno.qunchen.aquariumlamp.net.ConfigLoader;
import com.ixreno.qunchen.aquariumlamp.net.down.DownloadListener;
import com.ixreno.qunchen.aquariumlamp.ui.dialog.HintDialog;
import com.ixreno.qunchen.aquariumlamp.util.ProgressUtil;
import com.ixreno.qunchen.aquariumlamp.util.ToastUtil;
import com.ixreno.qunchen.aquariumlamp.util.ota2.DataOperate;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The activity is the click listener for all six buttons. onClick checks that the adapter exists
 * and Bluetooth is on before it dispatches by view id.
 */
public class Ota42Activity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";
    /**
     * Request codes tell the results apart in onActivityResult and onRequestPermissionsResult;
     * REQUEST_CODE_SET_LOCATION has no case there, so the result of the location settings screen
     * is ignored.
     */
    private static final int REQUEST_CODE_SET_LOCATION = 11;
    private static final int REQUEST_CODE_ENABLE_BT = 12;
    private static final int REQUEST_CODE_SELECT_FILE = 13;
    private static final int PERMISSION_CODE_COARSE_LOCATION = 0;
    private static final int PERMISSION_CODE_FILE = 1;
    /**
     * Created during construction on the main thread, so postDelayed runs its work on the UI
     * thread, also when called from GATT callbacks.
     */
    private Handler handler = new Handler();
    /**
     * A daemon timer (argument true), so its thread does not keep the process alive. Its monitor
     * also guards flagCrcRsp, which the GATT callback thread writes and the timer thread reads.
     */
    private final Timer crcTimer = new Timer(true);
    private BluetoothAdapter btAdapter;
    private ViewHolder viewHolder;
    private AlertDialog scanDialog;
    private BluetoothDevice connectDevice;
    /**
     * One-shot watchdog scheduled by sendCrc for 5 s later. It logs the timeout text only if no
     * CRC notification has set flagCrcRsp in the meantime, then cancels itself. sendCrc creates a
     * new instance for each send.
     */
    private class crcTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "timer run");
            synchronized (crcTimer) {
                if (!flagCrcRsp) {
                    printLog(getString(R.string.crc_timeout));
                }
                this.cancel();
            }
        }
    }

    /**
     * Set by connect and cleared by reset. Null means there is no GATT client, and most send paths
     * return early on it.
     */
    BluetoothGatt bluetoothGatt;
    /**
     * Volatile because the GATT callback thread writes it and other threads read it. While it is
     * false, write completions, notifications and MTU changes are ignored.
     */
    volatile boolean flagConnected = false;
    /**
     * Largest payload of one data write. It starts at 20, which fits the default ATT MTU of 23
     * minus the 3-byte header. reset sets it back to 20, and onMtuChanged (API 21+) or
     * setPacketSize (older) change it, always under the activity's lock.
     */
    int packetSize = 20;

    //service
    private static final class OtaService {
        //uuid
        static final UUID uuid_service = UUID.fromString("0000fd00-0000-1000-8000-00805f9b34fb");
        /**
         * One service with two characteristics: data carries image chunks, and ctrl carries
         * commands out and notifications back. 0x2902 is the standard Client Characteristic
         * Configuration descriptor, and writing it turns on notifications for ctrl.
         */
        static final UUID uuid_characteristic_data = UUID.fromString("0000fd01-0000-1000-8000-00805f9b34fb");
        static final UUID uuid_characteristic_ctrl = UUID.fromString("0000fd02-0000-1000-8000-00805f9b34fb");
        static final UUID uuid_descriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        //opcode
        static final byte opcode_version = 0x01;
        /**
         * Each control write starts with one of these opcodes. onCharacteristicWrite reads that
         * first byte back to pick the next step.
         */
        static final byte opcode_size = 0x02;
        static final byte opcode_crc = 0x03;
        //rsp
        static final byte rsp = 0x10;
        /**
         * A notification starts with rsp (0x10), then a type byte, then a status byte. 0x55 means
         * success for both the finish and CRC types. The type value 0x01 (opcode_version) marks a
         * version report.
         */
        static final byte rsp_finished = 0x02;
        static final byte rsp_finished_succeed = 0x55;
        static final byte rsp_crc = 0x03;
        static final byte rsp_crc_succeed = 0x55;
    }

    /**
     * Looked up in onServicesDiscovered. They stay null before discovery, after a failed lookup
     * and after reset, and getVersion, startOTA and sendData check for that.
     */
    BluetoothGattCharacteristic dataChar;
    BluetoothGattCharacteristic ctrlChar;
    BluetoothGattDescriptor ctrlDescriptor;
    /**
     * The version the device last reported. compareVersion decides nothing without it, and
     * selectFile will not open the picker.
     */
    VersionInfo deviceVersionInfo;
    /**
     * Parsed 16-byte header of the loaded image. It is cleared when a new device version arrives
     * or when the length check fails, so compareVersion and sendCrc then skip.
     */
    FileInfo fileInfo;
    /**
     * The 8-byte version that sendVersion sends: the device version with the file's project and
     * the chosen boot, stack or app part. compareVersion builds it.
     */
    VersionInfo combinationInfo;
    /**
     * The whole image, header included. Data chunks come from offset 16 onward.
     */
    byte[] fileBuf;
    /**
     * sendDataIndex is the offset of the next chunk and runs from 16 up to fileBuf.length.
     * sendingDataLen counts payload bytes whose writes succeeded, for the progress bar.
     */
    int sendDataIndex = 0;
    int sendingDataLen = 0;
    /**
     * The last percent shown, so the bar only moves forward and one UI post is made per new
     * percent, not per chunk.
     */
    int lastProgress = 0;
    /**
     * Cleared by sendCrc, set by the CRC notification and read by crcTimerTask, always under
     * crcTimer's monitor.
     */
    boolean flagCrcRsp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        Log.e("getAppName", getAppName(this));

        // setContentView must run before init, because the ViewHolder field initializers call
        // findViewById on this layout.
        setContentView(R.layout.ota_activity_main);
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the version item shows a dialog with the app name and version name. Every item,
        // handled or not, returns true.
        if (id == R.id.menu_item_version) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message = getString(R.string.app_version_format, getString(com.clj.fastble.R.string.app_name), BuildConfig.VERSION_NAME);
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.create().show();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen stays on only while the activity is in the foreground; onPause clears the
        // flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    private void init() {
        // If Bluetooth setup fails, viewHolder stays null. The buttons then get no listeners, and
        // printLog and setPacketSize quietly do nothing.
        if (!bleInit()) {
            return;
        }

        viewHolder = new ViewHolder();
    }

    /**
     * Returns false only when the Bluetooth manager, the adapter or the BLE feature is missing,
     * each with a toast. On Android 6 and later it also asks for coarse location and opens the
     * location settings if no provider is on, since scans find nothing there without both. Neither
     * step changes the return value. A disabled adapter is only logged, because onClick asks to
     * enable it on the next tap.
     */
    private boolean bleInit() {
        BluetoothManager btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (null == btManager) {
            Toast.makeText(this, "get bluetooth service error", Toast.LENGTH_LONG).show();
            return false;
        }

        btAdapter = btManager.getAdapter();
        if (null == btAdapter) {
            Toast.makeText(this, "get bluetooth adapter error", Toast.LENGTH_LONG).show();
            return false;
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE not support", Toast.LENGTH_LONG).show();
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Toast.makeText(this, "without this permission,apk can not find BLE device", Toast.LENGTH_LONG).show();
                }
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_CODE_COARSE_LOCATION);
            }

            // Android 6.0以上,判断 定位服务是否开启
            if (!isLocationEnable(this)) {
                Toast.makeText(this, "please enable location or apk can not find BLE device", Toast.LENGTH_LONG).show();
                //跳转到GPS设置页面让用户开启定位
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_SET_LOCATION);
            }
        }

        // BT is not enabled: only log it, it doesn't need to be enabled now.
        if (!btAdapter.isEnabled()) {
            Log.i(TAG, "BT not enable");
        }

        return true;
    }

    /**
     * True if the network or the GPS provider is enabled. A missing LocationManager also counts as
     * true, so the settings screen is not opened for it. This runs from bleInit before viewHolder
     * exists, so its printLog line is dropped and only the toast shows.
     */
    private boolean isLocationEnable(Activity context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null) {
            Toast.makeText(this, "LOCATION_SERVICE null!", Toast.LENGTH_SHORT).show();
            printLog("LOCATION_SERVICE null!");
            return true;
        }

        // 获取定位服务状态
        boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return networkProvider || gpsProvider;
    }

    private void enableBt() {
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_CODE_ENABLE_BT);
    }

    @Override
    public void finish() {
        // The GATT client is closed before finishing. After that, System.exit(0) ends the whole
        // process, so pending handler posts and timer tasks never run.
        if (null != bluetoothGatt) {
            bluetoothGatt.close();
        }

        super.finish();
        System.exit(0);
    }

    /**
     * Only the first permission and result are read, because each request asks for exactly one
     * permission. A granted storage permission calls selectFile again, which had returned early to
     * ask for it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_CODE_COARSE_LOCATION:
                if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])) {
                    if (PackageManager.PERMISSION_GRANTED != grantResults[0]) {
                        toast(" location permission request false,you cannot find device");
                    }
                }
                break;
            case PERMISSION_CODE_FILE:
                if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[0])) {
                    if (PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                        selectFile();
                    } else {
                        toast("permission request false");
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_ENABLE_BT:
                if (Activity.RESULT_OK != resultCode) {
                    Toast.makeText(this, "please enable bt", Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CODE_SELECT_FILE:
                // do/while(false) lets each failed check break straight out to the one finally
                // that closes the stream, so the steps after it are skipped.
                do {
                    if (Activity.RESULT_OK != resultCode) {
                        Toast.makeText(this, "no ota file selected", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    Uri uri = data.getData();
                    if (null == uri) {
                        Toast.makeText(this, "get file error - uri null", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    ContentResolver resolver = getContentResolver();
                    if (null == resolver) {
                        Toast.makeText(this, "get file error - contentResolver null", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    InputStream is = null;
                    try {
                        is = resolver.openInputStream(uri);
                        if (null == is) {
                            Toast.makeText(this, "get file error - inputStream null", Toast.LENGTH_SHORT).show();
                            break;
                        }

                        // available() is taken as the file size. Fewer than 16 bytes cannot hold
                        // the header. A read that returns fewer bytes than asked counts as an
                        // error and is not retried.
                        int dataSize = is.available();
                        if (dataSize < 16) {
                            Toast.makeText(this, "not OTA file", Toast.LENGTH_SHORT).show();
                            break;
                        }

                        byte[] buf = new byte[dataSize];

                        if (dataSize != is.read(buf)) {
                            Toast.makeText(this, "read file error", Toast.LENGTH_SHORT).show();
                            break;
                        }

                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Header layout: 8 bytes of version, 4 of code size, 4 of CRC. FileInfo
                        // throws if it cannot parse them.
                        byte[] head = Arrays.copyOfRange(buf, 0, 16); //16 = 8 + 4 + 4
                        try {
                            fileInfo = new FileInfo(head);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this, "getVersion failed", Toast.LENGTH_SHORT).show();
                            break;
                        }

                        Log.d(TAG, "file head is:0x" + DataOperate.bytesToHexString(head));
                        Log.d(TAG, "buf length:" + buf.length + " ota codeSize:" + fileInfo.codeSize);

                        // The file must be exactly the header plus codeSize. For example, codeSize
                        // 250 needs 266 bytes. Any other length clears fileInfo, so nothing later
                        // uses a partial image.
                        if (fileInfo.codeSize + 16 != buf.length) {
                            Toast.makeText(this, "not OTA file", Toast.LENGTH_SHORT).show();
                            fileInfo = null;
                            break;
                        }

                        // Only an image that passed every check reaches fileBuf. compareVersion
                        // then shows its version and decides whether Start appears.
                        fileBuf = buf;
                        compareVersion();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "IOException", Toast.LENGTH_SHORT).show();
                    } finally {
                        if (null != is) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } while (false);
                break;
        }
    }

    /**
     * Holds the main screen views; UI updates are posted to the UI thread.
     */
    class ViewHolder {

        /**
         * These field initializers run findViewById when the ViewHolder is built, so it must be
         * built after setContentView. A missing id leaves the field null, and the constructor's
         * setVisibility calls then throw.
         */
        Button buttonScan = (Button) findViewById(R.id.buttonScan);
        Button buttonDisconnect = (Button) findViewById(R.id.buttonDisconnect);
        LinearLayout linearLayoutOtaButtons = (LinearLayout) findViewById(R.id.linearLayoutOtaButtons);
        Button buttonGetVersion = (Button) findViewById(R.id.buttonGetVersion);
        Button buttonSelectFile = (Button) findViewById(R.id.buttonSelectFile);
        Button buttonStart = (Button) findViewById(R.id.buttonStartOta);
        TextView textViewConnState = (TextView) findViewById(R.id.textViewConnState);
        TextView textViewDeviceName = (TextView) findViewById(R.id.textViewDeviceName);
        TextView textViewDeviceAddr = (TextView) findViewById(R.id.textViewDeviceAddr);
        RelativeLayout relativeLayoutPacketSize = (RelativeLayout) findViewById(R.id.relativeLayoutPacketSize);
        Button buttonSetPacketSize = (Button) findViewById(R.id.buttonSetPacketSize);
        EditText editTextPacketSize = (EditText) findViewById(R.id.editTextPacketSize);
        TextView textViewPacketSize = (TextView) findViewById(R.id.textViewPacketSize);
        TextView textViewDeviceVersion = (TextView) findViewById(R.id.textViewDeviceVersion);
        TextView textViewFileVersion = (TextView) findViewById(R.id.textViewFileVersion);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        TextView textViewLog = (TextView) findViewById(R.id.textViewLog);
        ScrollView scrollViewLog = (ScrollView) findViewById(R.id.scrollViewLog);

        /**
         * ARGB colors for the verdict lines: blue for upgrade, black for downgrade, red for cannot
         * and not-needed. The strings are read once, when the ViewHolder is built.
         */
        int colorUp = 0xFF0000FF;
        int colorDown = 0xFF000000;
        int colorCannot = 0xFFFF0000;
        String stringUp = getString(R.string.can_up);
        String stringDown = getString(R.string.can_down);
        String stringCannot = getString(R.string.cannot_ota);
        String stringNotNeed = getString(R.string.not_need_ota);

        ViewHolder() {
            // Every OTA control stays hidden until a connection exists; onConnected reveals the
            // button row and packet size row.
            linearLayoutOtaButtons.setVisibility(View.GONE);
            buttonGetVersion.setVisibility(View.GONE);
            buttonSelectFile.setVisibility(View.GONE);
            buttonStart.setVisibility(View.GONE);
            relativeLayoutPacketSize.setVisibility(View.GONE);

            // Focused buttons turn orange. Scan and disconnect go back to the accent color when
            // focus leaves, and the second listener below returns the OTA buttons to black.
            // Context.getColor exists only from API 23, so older versions use Resources.getColor.
            View.OnFocusChangeListener buttonFocusedListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ((Button) view).setTextColor(getColor(R.color.colorOrange));
                        } else {
                            ((Button) view).setTextColor(getResources().getColor(R.color.colorOrange));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ((Button) view).setTextColor(getColor(R.color.colorAccent));
                        } else {
                            ((Button) view).setTextColor(getResources().getColor(R.color.colorAccent));
                        }
                    }
                }
            };
            buttonScan.setOnFocusChangeListener(buttonFocusedListener);
            buttonDisconnect.setOnFocusChangeListener(buttonFocusedListener);
            buttonFocusedListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ((Button) view).setTextColor(getColor(R.color.colorOrange));
                        } else {
                            ((Button) view).setTextColor(getResources().getColor(R.color.colorOrange));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ((Button) view).setTextColor(getColor(R.color.colorBlack));
                        } else {
                            ((Button) view).setTextColor(getResources().getColor(R.color.colorBlack));
                        }
                    }
                }
            };
            buttonGetVersion.setOnFocusChangeListener(buttonFocusedListener);
            buttonSelectFile.setOnFocusChangeListener(buttonFocusedListener);
            buttonStart.setOnFocusChangeListener(buttonFocusedListener);
            buttonSetPacketSize.setOnFocusChangeListener(buttonFocusedListener);

            // All six buttons go to Ota42Activity.onClick, which switches on the view id.
            buttonScan.setOnClickListener(Ota42Activity.this);
            buttonDisconnect.setOnClickListener(Ota42Activity.this);
            buttonGetVersion.setOnClickListener(Ota42Activity.this);
            buttonSelectFile.setOnClickListener(Ota42Activity.this);
            buttonStart.setOnClickListener(Ota42Activity.this);
            buttonSetPacketSize.setOnClickListener(Ota42Activity.this);
        }

        /**
         * Shows the OTA row and packet size row, then clears the log before the connected line.
         * packetSize is read under the activity lock because onMtuChanged may write it from the
         * GATT thread.
         */
        void onConnected() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    linearLayoutOtaButtons.setVisibility(View.VISIBLE);
                    relativeLayoutPacketSize.setVisibility(View.VISIBLE);
                    synchronized (Ota42Activity.this) {
                        textViewPacketSize.setText(getString(R.string.packet_size_format, packetSize));
                    }
                    textViewLog.setText("");
                    printLog(getString(R.string.device_state_connected));
                }
            });
        }

        /**
         * Runs once the OTA service, both characteristics and the descriptor are found. It puts
         * 100 in the packet size field and applies it (on API 21+ this requests MTU 103). One
         * second later it enables notifications through getVersion, so the descriptor write is not
         * issued while the MTU request may still be pending. Android's GATT client takes one
         * outstanding operation at a time.
         */
        void onInitOK() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editTextPacketSize.setText("100");
                    setPacketSize();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getVersion();
                        }
                    }, 1000);
                }
            });
        }

        /**
         * Runs after a version notification. It clears the old file version and hides Start, then
         * downloads the image named after the device's Bluetooth name. If connectDevice or its
         * name is null, no download starts and no image gets loaded.
         */
        void onGetVersion() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textViewFileVersion.setText("");
                    buttonStart.setVisibility(View.GONE);

                    if (connectDevice != null && connectDevice.getName() != null) {
                        //根据设备蓝牙名称下载升级文件
                        download(connectDevice.getName());
                    }

                }
            });
        }

        /**
         * Used by the file picker path: it clears the shown file version, hides Start and shows
         * the select button.
         */
        void onSelectFile() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textViewFileVersion.setText("");
                    buttonStart.setVisibility(View.GONE);
                    buttonSelectFile.setVisibility(View.VISIBLE);
                }
            });
        }

        void onCanOtaUp() {
            // The verdict replaces the whole log (clear true), then Start is shown. onCanOtaDown
            // does the same in black, and onCannotOta and onNotNeedOta use red and hide Start.
            printLog(scrollViewLog, textViewLog, stringUp, colorUp, 18, true, false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buttonStart.setVisibility(View.VISIBLE);
                }
            });
        }

        void onCanOtaDown() {
            printLog(scrollViewLog, textViewLog, stringDown, colorDown, 18, true, false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buttonStart.setVisibility(View.VISIBLE);
                }
            });
        }

        void onCannotOta() {
            printLog(scrollViewLog, textViewLog, stringCannot, colorCannot, 18, true, false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buttonStart.setVisibility(View.GONE);
                }
            });
        }

        void onNotNeedOta() {
            printLog(scrollViewLog, textViewLog, stringNotNeed, colorCannot, 18, true, false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buttonStart.setVisibility(View.GONE);
                }
            });
        }

        /**
         * Appends a tappable 13dp line after the verdict. The span is built on the calling thread
         * and appended on the UI thread. LinkMovementMethod is what lets the TextView pass taps on
         * to the ClickableSpan.
         */
        private void enableForceUpdate() {
            SpannableString ss = new SpannableString(getString(R.string.ota_force_update_string));
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    forceUpdateConfirm();
                }
            };
            ss.setSpan(clickableSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            AbsoluteSizeSpan ssSizeSpan = new AbsoluteSizeSpan(13, true);
            ss.setSpan(ssSizeSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textViewLog.setMovementMethod(LinkMovementMethod.getInstance());
                    textViewLog.append(ss);
                }
            });
        }

        /**
         * Confirming replaces the log with a red notice, shows Start and clicks it in code. That
         * runs onClick and then startOTA with the combinationInfo that compareVersion already
         * filled with the file's app version. The cancel button only closes the dialog.
         */
        private void forceUpdateConfirm() {
            AlertDialog.Builder builder = new AlertDialog.Builder(Ota42Activity.this);
            builder.setTitle(R.string.ota_force_update_string);
            builder.setMessage(getString(R.string.ota_force_update_confirm));
            builder.setPositiveButton(R.string.ota_force_update_confirmed, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.i(TAG, "ota_force_update_confirmed button clicked");
                    printLog(scrollViewLog, textViewLog, getString(R.string.ota_force_update_string), 0xFFFF0000, 18, true, false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            buttonStart.setVisibility(View.VISIBLE);
                            buttonStart.performClick();
                        }
                    });

                }
            });
            builder.setNegativeButton(R.string.ota_force_update_cancel, null);
            builder.create().show();
        }

        /**
         * Hides the get-version, select and start buttons for the transfer, then adds the started
         * line in blue. onFinish brings back only the get-version button.
         */
        void onStartOta() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buttonGetVersion.setVisibility(View.GONE);
                    buttonSelectFile.setVisibility(View.GONE);
                    buttonStart.setVisibility(View.GONE);
                    printLog(scrollViewLog, textViewLog, getString(R.string.started), 0xFF0000FF, 18, false, true);
                }
            });
        }

        /**
         * Puts the screen back to its disconnected state. The packet size text shows 20 to match
         * the value reset restores, and the progress bar is set back to 0.
         */
        void onReset() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textViewConnState.setText(getString(R.string.device_state_disconnected));
                    textViewDeviceName.setText("");
                    textViewDeviceAddr.setText("");
                    textViewPacketSize.setText(getString(R.string.packet_size_format, 20));
                    textViewDeviceVersion.setText("");
                    textViewFileVersion.setText("");
                    textViewLog.setText("");
                    printLog(getString(R.string.device_state_disconnected));
                    linearLayoutOtaButtons.setVisibility(View.GONE);
                    buttonGetVersion.setVisibility(View.GONE);
                    buttonSelectFile.setVisibility(View.GONE);
                    buttonStart.setVisibility(View.GONE);
                    relativeLayoutPacketSize.setVisibility(View.GONE);
                    setProgress(0);
                }
            });
        }

        /**
         * Called on either finish notification, success or failure, so another version read can
         * start.
         */
        void onFinish() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buttonGetVersion.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Shows the payload size that is now in effect, both in the label and as a toast.
         */
        void onPacketSizeSet(final int size) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textViewPacketSize.setText(getString(R.string.packet_size_format, size));
                    toast(getString(R.string.packet_size_change_format, size));
                }
            });
        }

        /**
         * Posted because the progress updates come from onCharacteristicWrite on the GATT thread.
         */
        void setProgress(final int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(progress);
                }
            });
        }
    }

    /**
     * Builds one colored span, sized in dp unless size is 0. clear replaces the view's text and
     * otherwise appends. newLine adds a leading line break only when the view already has text, so
     * the first line has none. Any non-null scrollView causes a scroll of viewHolder.scrollViewLog
     * to the bottom, while null, as for the version fields, skips scrolling.
     */
    private void printLog(final ScrollView scrollView, final TextView textView,
                          final String text, final int color, final int size, final boolean clear, final boolean newLine) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String str;
                if (newLine && textView.getText().length() > 0) {
                    str = "\n" + text;
                } else {
                    str = text;
                }
                SpannableString ss = new SpannableString(str);
                ForegroundColorSpan ssColorSpan = new ForegroundColorSpan(color);
                ss.setSpan(ssColorSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (0 != size) {
                    AbsoluteSizeSpan ssSizeSpan = new AbsoluteSizeSpan(size, true);
                    ss.setSpan(ssSizeSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (!clear) {
                    textView.append(ss);
                } else {
                    textView.setText(ss);
                }
                if (null != scrollView) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.scrollViewLog.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
            }
        });
    }

    /**
     * The default log line: blue, 18dp, appended on its own line in the main log. It is dropped
     * while viewHolder is null.
     */
    private void printLog(final String text) {
        if (null == viewHolder) {
            return;
        }

        printLog(viewHolder.scrollViewLog, viewHolder.textViewLog, text, 0xFF0000FF, 18, false, true);
    }

    /**
     * Posts to the UI thread, so GATT callbacks and timer code can call it directly.
     */
    private void toast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Ota42Activity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns false when there is no GATT client, when setValue rejects the value, or when the
     * stack will not queue the write. True means only that the write was queued. Its result
     * arrives later in onCharacteristicWrite.
     */
    private boolean writeChar(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (null == bluetoothGatt) {
            return false;
        }

        if (!characteristic.setValue(value)) {
            return false;
        }

        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    @Override
    public void onClick(View view) {
        if (null == btAdapter) {
            return;
        }

        // With Bluetooth off, every button only asks to turn it on and does nothing else; the user
        // has to tap again afterwards.
        if (!btAdapter.isEnabled()) {
            enableBt();
            return;
        }

        switch (view.getId()) {
            case R.id.buttonScan:
                startScan();
                break;
            case R.id.buttonDisconnect:
                disconnect();
                break;
            case R.id.buttonGetVersion:
                getVersion();
                break;
            case R.id.buttonSelectFile:
                selectFile2();
                break;
            case R.id.buttonStartOta:
                startOTA();
                break;
            case R.id.buttonSetPacketSize:
                setPacketSize();
                break;
        }
    }

    /*
     *scan
     */
    boolean isScanning = false;

    /**
     * Read and changed only on the UI thread: scan callbacks post their additions with
     * runOnUiThread.
     */
    ArrayList<ScannedDevice> scannedDevices = new ArrayList<ScannedDevice>();

    /**
     * Backs the device list in the scan dialog. Rows are reused through the view tag, so each
     * row's three TextViews are looked up once.
     */
    private BaseAdapter scanAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return scannedDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return scannedDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ScannedDeviceViewHolder scannedDeviceViewHolder = null;
            if (null != view) {
                scannedDeviceViewHolder = (ScannedDeviceViewHolder) view.getTag();
            } else {
                scannedDeviceViewHolder = new ScannedDeviceViewHolder();
                view = getLayoutInflater().inflate(R.layout.list_item_scanned_device, viewGroup, false);
                scannedDeviceViewHolder.textViewDeviceName = (TextView) view.findViewById(R.id.textViewDeviceName);
                scannedDeviceViewHolder.textViewDeviceAddr = (TextView) view.findViewById(R.id.textViewDeviceAddr);
                scannedDeviceViewHolder.textViewRssi = (TextView) view.findViewById(R.id.textViewDeviceRssi);
                view.setTag(scannedDeviceViewHolder);
            }

            ScannedDevice scannedDevice = (ScannedDevice) getItem(i);
            scannedDeviceViewHolder.textViewDeviceName.setText(scannedDevice.bluetoothDevice.getName());
            scannedDeviceViewHolder.textViewDeviceAddr.setText(scannedDevice.bluetoothDevice.getAddress());
            scannedDeviceViewHolder.textViewRssi.setText(scannedDevice.rssi + "dbm");

            return view;
        }

        class ScannedDeviceViewHolder {
            public TextView textViewDeviceName;
            public TextView textViewDeviceAddr;
            public TextView textViewRssi;
        }
    };

    /**
     * Equality is decided by the wrapped BluetoothDevice alone, and a raw BluetoothDevice also
     * matches. scannedDevices.contains relies on this, so each device appears once and keeps the
     * RSSI of its first result.
     */
    class ScannedDevice {
        public BluetoothDevice bluetoothDevice;
        public int rssi;

        public ScannedDevice(BluetoothDevice bluetoothDevice, int rssi) {
            this.bluetoothDevice = bluetoothDevice;
            this.rssi = rssi;
        }

        @Override
        public boolean equals(Object o) {
            if (null == o) {
                return false;
            }

            if (this == o) {
                return true;
            }

            if (o instanceof ScannedDevice) {
                return ((ScannedDevice) o).bluetoothDevice.equals(this.bluetoothDevice);
            }

            if (o instanceof BluetoothDevice) {
                return this.bluetoothDevice.equals(o);
            }

            return false;
        }
    }

    /**
     * Sorts by descending RSSI. Comparing -40 with -70 gives -70 - (-40) = -30, so the -40 dBm
     * device, which is stronger, comes first.
     */
    private final Comparator<ScannedDevice> scannedDeviceComparator = new Comparator<ScannedDevice>() {
        @Override
        public int compare(ScannedDevice scannedDevice, ScannedDevice t1) {
            return t1.rssi - scannedDevice.rssi;
        }
    };

    /**
     * Ignored while a scan runs. The dialog is built once and reused. Dismissing it in any way,
     * including the cancel after a device is picked, calls stopScan. The list is emptied at the
     * start of every scan.
     */
    private void startScan() {
        if (isScanning) {
            return;
        }

        Log.d(TAG, "startScan");

        if (null != scanDialog) {
            scanDialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    stopScan();
                }
            });
            scanDialog = builder.create();

            View view = getLayoutInflater().inflate(R.layout.ota_scan_dialog_view, null, false);
            ListView listViewScannedDevices = (ListView) view.findViewById(R.id.listViewScannedDevice);
            listViewScannedDevices.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            listViewScannedDevices.setScrollbarFadingEnabled(false);
            listViewScannedDevices.setAdapter(scanAdapter);
            listViewScannedDevices.setSelector(R.drawable.selector_scanned_devices);
            listViewScannedDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                    // The device is taken now, before the 200 ms delay, because new results may
                    // re-sort the list in the meantime. Cancelling the dialog then triggers
                    // onDismiss, which stops the scan before connect starts.
                    final BluetoothDevice device = scannedDevices.get(i).bluetoothDevice;
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (scanDialog.isShowing()) {
                                scanDialog.cancel();
                            }
                            connect(device);
                        }
                    }, 200);
                }
            });

            scanDialog.setView(view);
            scanDialog.show();
        }

        scannedDevices.clear();
        scanAdapter.notifyDataSetChanged();

        // Set before the scan starts. stopScan and startScan both check it, so neither repeats its
        // work.
        isScanning = true;

        // API 21 and later scan with BluetoothLeScanner, older versions with startLeScan. Each
        // callback is created once and kept in a field, so stopScan can pass the same object back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (null == scanCallback) {
                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        if (null == result) {
                            return;
                        }

                        BluetoothDevice device = result.getDevice();
                        int rssi = result.getRssi();

                        if (null == device) {
                            return;
                        }

                        final ScannedDevice scannedDevice = new ScannedDevice(device, rssi);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Duplicate results for a known device are ignored. Each new
                                // device re-sorts the list and refreshes the dialog.
                                if (!scannedDevices.contains(scannedDevice)) {
                                    scannedDevices.add(scannedDevice);
                                    Collections.sort(scannedDevices, scannedDeviceComparator);
                                    scanAdapter.notifyDataSetChanged();
                                }
                            }
                        });

                        super.onScanResult(callbackType, result);
                    }
                };
            }
            btAdapter.getBluetoothLeScanner().startScan(scanCallback);
        } else {
            if (null == leScanCallback) {
                leScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
                        if (null == bluetoothDevice) {
                            return;
                        }

                        final ScannedDevice scannedDevice = new ScannedDevice(bluetoothDevice, rssi);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!scannedDevices.contains(scannedDevice)) {
                                    scannedDevices.add(scannedDevice);
                                    Collections.sort(scannedDevices, scannedDeviceComparator);
                                    scanAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                };
            }
            btAdapter.startLeScan(leScanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;

    /**
     * Returns at once when no scan is running. Otherwise it stops whichever scanner API startScan
     * used for this platform level.
     */
    void stopScan() {
        if (!isScanning) {
            return;
        }
        Log.d(TAG, "stopScan");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (null != scanCallback) {
                btAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
        } else {
            if (null != leScanCallback) {
                btAdapter.stopLeScan(leScanCallback);
            }
        }

        isScanning = false;
    }

    /**
     * These callbacks run on a Bluetooth binder thread, not the UI thread, so UI work goes through
     * runOnUiThread, handler or ViewHolder's posting methods.
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange() - status:" + status + " newState:" + newState);
            super.onConnectionStateChange(gatt, status, newState);
            // On connect, the UI update and service discovery run 600 ms later on the main thread.
            // Any other new state, disconnected included, goes to reset, which closes the client
            // and clears all transfer state.
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                flagConnected = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.textViewConnState.setText(getString(R.string.device_state_connected));
                        viewHolder.onConnected();
                        gatt.discoverServices();
                    }
                }, 600);
            } else {
                flagConnected = false;
                reset();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // The status argument is not checked. A missing service, characteristic or descriptor
            // logs a reason and stops, and the null fields then block getVersion, startOTA and
            // sendData.
            BluetoothGattService service = gatt.getService(OtaService.uuid_service);
            if (null == service) {
                printLog("init failed : service null");
                return;
            }

            ctrlChar = service.getCharacteristic(OtaService.uuid_characteristic_ctrl);
            dataChar = service.getCharacteristic(OtaService.uuid_characteristic_data);
            if (null == ctrlChar || null == dataChar) {
                printLog("init failed : char null");
                return;
            }

            ctrlDescriptor = ctrlChar.getDescriptor(OtaService.uuid_descriptor);
            if (null == ctrlDescriptor) {
                printLog("init failed : ctrlDescriptor null");
                return;
            }

            viewHolder.onInitOK();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            // Late completions that arrive after a disconnect are ignored, so they cannot restart
            // the chain on cleared fields.
            if (!flagConnected) {
                return;
            }

            // getValue returns the bytes just written, so data[0] is the opcode of the command
            // that finished.
            byte[] data = characteristic.getValue();
            if (null == data) {
                Log.e(TAG, "onCharacteristicWrite get null");
                printLog("onCharacteristicWrite get null");
                return;
            }

            if (characteristic.equals(ctrlChar)) {
                Log.d(TAG, "on write ctrl");
                // Control writes form a chain. When the version write finishes, sendSize runs.
                // When the size write finishes, progress goes back to 0 and sendData(true) starts
                // at offset 16. A finished CRC write is only logged. A failed control write is
                // only logged, and the chain stops there.
                if (BluetoothGatt.GATT_SUCCESS != status) {
                    Log.d(TAG, "on gatt error");
                } else {
                    if (OtaService.opcode_version == data[0]) {
                        Log.d(TAG, "send version succeed");
                        printLog(getString(R.string.send_version_succeed));
                        sendSize();
                    } else if (OtaService.opcode_size == data[0]) {
                        Log.d(TAG, "send size succeed");
                        printLog(getString(R.string.send_size_succeed));
                        printLog(getString(R.string.start_send_data));
                        viewHolder.setProgress(0);
                        lastProgress = 0;
                        sendData(true);
                    } else if (OtaService.opcode_crc == data[0]) {
                        Log.d(TAG, "crc sent");
                    }
                }
            } else if (characteristic.equals(dataChar)) {
                // A failed data write is reported and no further chunk is sent, so the transfer
                // stalls at that point.
                if (BluetoothGatt.GATT_SUCCESS != status) {
                    toast(getString(R.string.trans_error_format, "status:" + status));
                    printLog(getString(R.string.trans_error_format, "status:" + status));
                } else {
                    Log.v(TAG, "sent data: len:" + data.length + " 0x:" + DataOperate.bytesToHexString(data));
                    // Percent of the payload, which excludes the header. For example, 100 of 250
                    // payload bytes gives 100 * 100 / 250 = 40.
                    sendingDataLen += data.length;
                    int progress = (sendingDataLen * 100) / (fileBuf.length - 16);
                    if (progress > lastProgress) {
                        viewHolder.setProgress(progress);
                        lastProgress = progress;
                    }
                    // Each successful write sends the next chunk. After the last one,
                    // sendData(false) returns because sendDataIndex has reached fileBuf.length,
                    // and the code then waits for the finish notification.
                    sendData(false);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            if (!flagConnected) {
                return;
            }

            if (!characteristic.equals(ctrlChar)) {
                return;
            }

            byte[] data = characteristic.getValue();
            Log.d(TAG, "onCharacteristicChanged - raw:0x" + DataOperate.bytesToHexString(data));
            // The shortest valid notification is 3 bytes: rsp, type and status.
            if (null == data || data.length < 3) {
                Log.e(TAG, "onCharacteristicChanged length wrong!");
                printLog("onCharacteristicChanged length wrong!");
                return;
            }

            if (OtaService.rsp != data[0]) {
                Log.e(TAG, "onCharacteristicChanged rsp error!");
                printLog("onCharacteristicChanged rsp error!");
                return;
            }

            if (OtaService.opcode_version == data[1]) {
                Log.d(TAG, "got version");
                // A version report needs 10 bytes: 2 header bytes and 8 version bytes taken from
                // offset 2.
                if (data.length < 10) {
                    Log.e(TAG, "got version len error");
                    printLog("got version len error");
                    return;
                }

                try {
                    //8 byte
                    deviceVersionInfo = new VersionInfo(Arrays.copyOfRange(data, 2, 2 + 8));
                    Log.d(TAG, "versionInfo toBytes is:0x" + DataOperate.bytesToHexString(deviceVersionInfo.toBytes()));
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // A new device version discards any loaded image, so an image is only compared
                // against the version it was loaded for.
                fileBuf = null;
                fileInfo = null;

                final String version = getString(
                        R.string.device_version_format,
                        deviceVersionInfo.project,
                        deviceVersionInfo.boot,
                        deviceVersionInfo.stack,
                        deviceVersionInfo.app,
                        deviceVersionInfo.appStack,
                        deviceVersionInfo.appBoot
                );

                // Shown in the device version field with clear true and no scrolling.
                printLog(null, viewHolder.textViewDeviceVersion, version, 0xFF0000FF, 14, true, false);
                viewHolder.onGetVersion();
            } else if (OtaService.rsp_finished == data[1]) {
                // On success, the CRC packet follows 100 ms later on the main thread. In both
                // cases the get-version button comes back.
                if (OtaService.rsp_finished_succeed == data[2]) {
                    Log.d(TAG, "trans finished succeed");
                    printLog(getString(R.string.finished_succeed));
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendCrc();
                        }
                    }, 100);
                } else {
                    Log.d(TAG, "finish error");
                    printLog(getString(R.string.finished_error));
                }
                viewHolder.onFinish();
            } else if (OtaService.rsp_crc == data[1]) {
                // Set under crcTimer's monitor so the pending watchdog sees it and skips its
                // timeout line.
                synchronized (crcTimer) {
                    flagCrcRsp = true;
                }
                if (OtaService.rsp_crc_succeed == data[2]) {
                    Log.d(TAG, "crc succeed");

                    // The success line is logged one second later on the main thread, and the
                    // failure line right away.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            printLog(getString(R.string.crc_succeed));
                        }
                    }, 1000);

                } else {
                    Log.d(TAG, "crc error");
                    printLog(getString(R.string.crc_error));
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only checks that the notification enable on ctrl succeeded. On success nothing more
            // happens here; the device's answers arrive through onCharacteristicChanged.
            super.onDescriptorWrite(gatt, descriptor, status);

            if (descriptor.equals(ctrlDescriptor)) {
                if (BluetoothGatt.GATT_SUCCESS != status) {
                    Log.e("onDescriptorWrite", "status:" + status);
                    printLog("onDescriptorWrite - status:" + status);
                    return;
                }

                byte[] value = descriptor.getValue();
                if (!Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value)) {
                    Log.e("onDescriptorWrite", "value error");
                    printLog("onDescriptorWrite value error");
                    return;
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            if (!flagConnected) {
                return;
            }

            // The payload is the MTU minus the 3-byte ATT header. For example, MTU 103 gives
            // packetSize 100. If the device agrees to a smaller MTU, the smaller value is used.
            if (BluetoothGatt.GATT_SUCCESS == status) {
                int mtuSize;
                synchronized (Ota42Activity.this) {
                    packetSize = mtu - 3;
                    mtuSize = packetSize;
                }
                viewHolder.onPacketSizeSet(mtuSize);
            } else {
                toast(getString(R.string.mtu_status_error_format, status));
                printLog(getString(R.string.mtu_status_error_format, status));
            }
        }
    };

    /**
     * Needs two steps. setCharacteristicNotification routes notifications to the callback on this
     * side, and the descriptor write tells the device to send them. Any failure is logged, and the
     * remaining steps are skipped.
     */
    private void enableNotify(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor) {
        if (null == bluetoothGatt) {
            return;
        }

        if (!bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            Log.e(TAG, "setCharacteristicNotification() return false");
            printLog("setCharacteristicNotification() return false");
            return;
        }

        if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            Log.e(TAG, "descriptor.setValue() return false");
            printLog("descriptor.setValue() return false");
            return;
        }

        if (!bluetoothGatt.writeDescriptor(descriptor)) {
            Log.e(TAG, "gatt.writeDescriptor() return false");
            printLog("gatt.writeDescriptor() return false");
        }
    }

    /**
     * connectDevice is kept so onGetVersion can name the download after it. The UI update and
     * connectGatt run 600 ms later on the main thread. autoConnect false asks for a direct
     * connection, and the result comes to onConnectionStateChange.
     */
    private void connect(final BluetoothDevice device) {
        connectDevice = device;
        Log.d(TAG, "connect() - " + device.getName());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewHolder.textViewConnState.setText(R.string.device_state_connecting);
                viewHolder.textViewLog.setText("");

                printLog(getString(R.string.device_state_connecting));
                viewHolder.textViewDeviceName.setText(device.getName());
                viewHolder.textViewDeviceAddr.setText(device.getAddress());
                bluetoothGatt = device.connectGatt(Ota42Activity.this, false, bluetoothGattCallback);
            }
        }, 600);
    }

    /**
     * Only asks the stack to disconnect. reset runs later, when onConnectionStateChange reports
     * the new state.
     */
    private void disconnect() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (null == bluetoothGatt) {
                    return;
                }
                viewHolder.textViewConnState.setText(R.string.device_state_disconnecting);
                bluetoothGatt.disconnect();
            }
        });

    }

    /**
     * Closes the client and clears every characteristic, version, image and transfer counter, so
     * the next connection starts from nothing. packetSize goes back to 20 under the lock shared
     * with onMtuChanged and setPacketSize.
     */
    private void reset() {

        bluetoothGatt.close();
        bluetoothGatt = null;

        dataChar = null;
        ctrlChar = null;
        ctrlDescriptor = null;
        fileInfo = null;
        combinationInfo = null;
        deviceVersionInfo = null;
        fileBuf = null;
        synchronized (this) {
            packetSize = 20;
        }
        sendDataIndex = 0;
        sendingDataLen = 0;
        lastProgress = 0;

        viewHolder.onReset();
    }

    /**
     * Only enables notifications on ctrl. The device version is handled when a version
     * notification arrives in onCharacteristicChanged, which then clears any loaded image.
     */
    private void getVersion() {
        if (null == bluetoothGatt || null == ctrlChar || null == ctrlDescriptor) {
            return;
        }

        enableNotify(ctrlChar, ctrlDescriptor);
    }

    /**
     * 下载
     *
     * @param btName 蓝牙名称
     */
    private void download(String btName) {
        // The server is a setting: the system property "aquariumlamp.firmware", this address by default.
        String url = System.getProperty("aquariumlamp.firmware", "https://firmware.example/btrom/") + btName + ".bin_ota";
        // The local copy goes in the app's external data directory, named after the device.
        String localDir = PathUtils.getExternalAppDataPath();
        String localFile = localDir + File.separator + btName + ".bin_ota";
        // The device name comes from the remote device and becomes part of a path. A name such as
        // ../x resolves outside localDir and is rejected before anything is downloaded.
        if (!isInsideFolder(localDir, localFile)) {
            toast("invalid device name: " + btName);
            printLog("invalid device name: " + btName);
            return;
        }
        // The progress dialog is updated on each onProgress call and closed on error or finish. A
        // finished download passes the local path to selectFileDM.
        ProgressUtil.INSTANCE.showProgress(this, "正在下载..");
        ConfigLoader.Companion.getINSTANCE().downloadBin(url, localFile, new DownloadListener<InputStream>() {
            @Override
            public void onError(String e) {
                ProgressUtil.INSTANCE.dismiss();
                HintDialog.Companion.showAutoMsg(Ota42Activity.this, e);
            }

            @Override
            public void onProgress(int progress) {
                ProgressUtil.INSTANCE.showProgress(Ota42Activity.this, "正在下载:" + progress + "%");
            }

            @Override
            public void onDownloadFinish(String e) {
                ProgressUtil.INSTANCE.dismiss();
                LogUtils.e("下载完成:" + e);
                selectFileDM(e);
            }
        }).subscribe(new Observer<InputStream>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(InputStream stream) {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });


    }

    /**
     * A separator is appended before comparing so that a sibling such as /a/bc/f does not match
     * base /a/b. For example, /a/b/../c.bin canonicalizes to /a/c.bin and fails the prefix test.
     * An IOException also counts as outside.
     */
    private static boolean isInsideFolder(String baseDir, String filePath) {
        try {
            String base = new File(baseDir + File.separator).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return new File(filePath).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Loads the image from the app's assets folder ota42, which must hold exactly one entry;
     * otherwise a toast explains the problem and nothing loads. The image then goes through the
     * same header and length checks as the other two paths.
     */
    private void selectFile2() {
        String file42 = "";
        try {
            String[] list = getAssets().list("ota42");
            if (list.length != 1) {
                ToastUtil.INSTANCE.show("请确保ota42文件夹下有且只有一个更新文件！");
                return;
            }
            file42 = list[0];
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtil.INSTANCE.show("bin文件获取错误！");
            return;
        }


        ToastUtil.INSTANCE.show("当前更新文件：" + file42);

        byte[] buf = DataOperate.loadFile("ota42/" + file42, this);

        byte[] head = Arrays.copyOfRange(buf, 0, 16); //16 = 8 + 4 + 4

        try {
            fileInfo = new FileInfo(head);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(Ota42Activity.this, "getVersion failed", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.e(TAG, "file head is:0x" + DataOperate.bytesToHexString(head));
        Log.d(TAG, "buf length:" + buf.length + " ota codeSize:" + fileInfo.codeSize);

        if (fileInfo.codeSize + 16 != buf.length) {
            Toast.makeText(Ota42Activity.this, "not OTA file", Toast.LENGTH_SHORT).show();
            fileInfo = null;
            return;
        }

        fileBuf = buf;
        compareVersion();
    }

    /**
     * 读取下载的升级文件
     *
     * @param fileName 文件名
     */
    private void selectFileDM(String fileName) {

        // Reads the downloaded file whole and applies the same 16-byte header parse and length
        // check as the picker and asset paths.
        byte[] buf = FileIOUtils.readFile2BytesByStream(fileName);
        byte[] head = Arrays.copyOfRange(buf, 0, 16); //16 = 8 + 4 + 4

        try {
            fileInfo = new FileInfo(head);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(Ota42Activity.this, "getVersion failed", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.e(TAG, "file head is:0x" + DataOperate.bytesToHexString(head));
        Log.d(TAG, "buf length:" + buf.length + " ota codeSize:" + fileInfo.codeSize);

        if (fileInfo.codeSize + 16 != buf.length) {
            Toast.makeText(Ota42Activity.this, "not OTA file", Toast.LENGTH_SHORT).show();
            fileInfo = null;
            return;
        }

        fileBuf = buf;
        compareVersion();
    }


    /**
     * Shows the file version, then decides as OTA2Manager.checkOta does: the first nonzero part of
     * the file (boot, stack, app) is compared with the device. combinationInfo, which startOTA
     * sends, is the device version with the file's project and that part. Without a device
     * version nothing is decided.
     */
    private void compareVersion() {
        if (null == fileInfo) {
            return;
        }
        final String version = getString(
                R.string.device_version_format,
                fileInfo.project,
                fileInfo.boot,
                fileInfo.stack,
                fileInfo.app,
                fileInfo.appStack,
                fileInfo.appBoot
        );
        // The file version is shown even when no device version is known yet. Only the decision
        // below needs one.
        printLog(null, viewHolder.textViewFileVersion, version, 0xFF0000FF, 14, true, false);

        if (null == deviceVersionInfo) {
            return;
        }
        // The copy goes through toBytes, so it is a new object that can be changed without
        // touching deviceVersionInfo.
        combinationInfo = deviceVersionInfo.copy();
        if (null == combinationInfo) {
            return;
        }
        combinationInfo.project = fileInfo.project;

        // Worked case: device boot 3, file boot 4 gives onCanOtaUp and combinationInfo.boot 4.
        // File boot 3 gives onCannotOta, and combinationInfo keeps the device boot.
        if (fileInfo.boot != 0) {
            if (fileInfo.boot == deviceVersionInfo.boot) {
                viewHolder.onCannotOta();
                return;
            }
            if (fileInfo.boot > deviceVersionInfo.boot) {
                viewHolder.onCanOtaUp();
            } else {
                viewHolder.onCanOtaDown();
            }
            combinationInfo.boot = fileInfo.boot;
        } else if (fileInfo.stack != 0) {
            // Only reached when file boot is 0. Equal stack versions leave combinationInfo.stack
            // at the device value and hide Start.
            if (fileInfo.stack > deviceVersionInfo.stack) {
                viewHolder.onCanOtaUp();
                combinationInfo.stack = fileInfo.stack;
            } else if (fileInfo.stack < deviceVersionInfo.stack) {
                viewHolder.onCanOtaDown();
                combinationInfo.stack = fileInfo.stack;
            } else {
                viewHolder.onCannotOta();
            }
        } else if (fileInfo.app != 0) {
            // Example: device boot 2, stack 3, app 5. A file with app 6, appBoot 2 and appStack 3
            // gives onCanOtaUp. With appBoot 1 instead, the verdict is cannot with a force link.
            // Both cases set combinationInfo.app to 6.
            if (fileInfo.app == deviceVersionInfo.app) {
                viewHolder.onCannotOta();
            } else {
                if (fileInfo.appBoot != deviceVersionInfo.boot ||
                        fileInfo.appStack != deviceVersionInfo.stack) {
                    // The app was built for another boot/stack: only a forced update sends it.
                    viewHolder.onCannotOta();
                    viewHolder.enableForceUpdate();
                } else if (fileInfo.app > deviceVersionInfo.app) {
                    viewHolder.onCanOtaUp();
                } else {
                    viewHolder.onCanOtaDown();
                }
                combinationInfo.app = fileInfo.app;
            }
        } else {
            viewHolder.onNotNeedOta();
        }
    }

    /**
     * Returns the string behind the application label resource, or null if any step throws. That
     * includes a label with no resource id, where getString(0) fails.
     */
    public static synchronized String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                    0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Needs a device version first. On Android 6 and later, a missing storage permission starts a
     * request and returns, and onRequestPermissionsResult calls back here once it is granted. The
     * picker accepts any openable file, and its result is handled in onActivityResult.
     */
    private void selectFile() {
        if (null == deviceVersionInfo) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "please access to get ota file", Toast.LENGTH_SHORT).show();
                }
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_CODE_FILE);
                return;
            }
        }

        viewHolder.onSelectFile();

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (null != intent.resolveActivity(getPackageManager())) {
            Log.d(TAG, "selectFile() - startActivityForResult");
            startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
        } else {
            Log.d(TAG, "selectFile() - resolveActivity return null");
            Toast.makeText(this, "no file manager installed", Toast.LENGTH_SHORT).show();
        }
    }

    void setPacketSize() {
        if (null == viewHolder) {
            return;
        }
        // This local variable shadows the field; this.packetSize below is the shared field.
        int packetSize = 0;
        try {
            packetSize = Integer.parseInt(viewHolder.editTextPacketSize.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }

        // Non-numeric input and values under 20 are ignored without any message.
        if (packetSize < 20) {
            return;
        }

        // On API 21 and later it asks for an MTU 3 bytes larger, for example 100 becomes 103.
        // packetSize changes only when onMtuChanged reports success. Older versions accept 20 to
        // 249 directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            packetSize += 3;
            if (!bluetoothGatt.requestMtu(packetSize)) {
                printLog(getString(R.string.request_mtu_failed));
            }
        } else {
            if (packetSize > 249) {
                return;
            }
            synchronized (this) {
                this.packetSize = packetSize;
                viewHolder.onPacketSizeSet(this.packetSize);
            }
        }
    }

    /**
     * Needs the control characteristic and a combinationInfo from compareVersion. Only the version
     * write starts here; each later step is chained from onCharacteristicWrite.
     */
    private void startOTA() {
        if (null == ctrlChar || null == combinationInfo || null == viewHolder) {
            return;
        }

        viewHolder.onStartOta();

        sendVersion();
    }

    private void sendVersion() {
        Log.d(TAG, "send version");
        // 9 bytes: opcode 0x01, then the 8 version bytes.
        byte[] data = combinationInfo.createVersionPacket();
        Log.e("发送信息 sendVersion：", DataOperate.bytesToHexString(data));
        if (!writeChar(ctrlChar, data)) {
            toast("sendVersion false");
            printLog("sendVersion false");
        }
    }

    private void sendSize() {
        Log.d(TAG, "send size");
        // 5 bytes: opcode 0x02, then the 4 raw size bytes exactly as they appear in the file
        // header.
        byte[] data = fileInfo.createSizePacket();
        Log.e("发送信息 sendSize：", DataOperate.bytesToHexString(data));
        if (!writeChar(ctrlChar, data)) {
            toast("sendSize false");
            printLog("sendSize false");
        }
    }

    /**
     * Sends one chunk from sendDataIndex. Trace with a 266-byte file and packetSize 100: offsets
     * 16 to 116, then 116 to 216, then the remaining 50 bytes, and sendDataIndex ends at 266.
     * syncStart restarts at offset 16. Otherwise a cursor that is out of range means there is
     * nothing left to send.
     */
    private void sendData(boolean syncStart) {
        if (null == fileBuf || null == dataChar || null == bluetoothGatt) {
            return;
        }

        if (syncStart) {
            sendDataIndex = 16;
            sendingDataLen = 0;
        } else if (sendDataIndex < 16 || sendDataIndex >= fileBuf.length) {
            return;
        }

        // packetSize is read once, so each chunk uses one size even if the MTU changes while it is
        // being built.
        int size = packetSize;
        int avi = fileBuf.length - sendDataIndex;
        if (avi > size) {
            byte[] data = Arrays.copyOfRange(fileBuf, sendDataIndex, sendDataIndex + size);
            sendDataIndex += size;
            dataChar.setValue(data);
            bluetoothGatt.writeCharacteristic(dataChar);
        } else if (avi == size) {
            byte[] data = Arrays.copyOfRange(fileBuf, sendDataIndex, sendDataIndex + size);
            sendDataIndex = fileBuf.length;
            if (!writeChar(dataChar, data)) {
                toast("sendData false");
                printLog("sendData false");
            }
        } else {
            Log.d(TAG, "last pack buf :" + size + " avi:" + avi + " index:" + sendDataIndex + " file:" + fileBuf.length);
            byte[] data = Arrays.copyOfRange(fileBuf, sendDataIndex, sendDataIndex + avi);
            Log.d(TAG, "last pack real len :" + data.length);
            Log.e("发送信息 最后字节：", DataOperate.bytesToHexString(data));
            sendDataIndex = fileBuf.length;
            if (!writeChar(dataChar, data)) {
                toast("sendData false");
                printLog("sendData false");
            }
        }
    }

    /**
     * Sends the CRC packet and waits up to 5 s for the device's CRC response.
     */
    private void sendCrc() {
        if (null == ctrlChar || null == fileInfo) {
            return;
        }

        Log.d(TAG, "send crc");
        synchronized (crcTimer) {
            // Cleared before the write so an earlier CRC response cannot satisfy the new watchdog.
            flagCrcRsp = false;
        }

        // 5 bytes: opcode 0x03, then the 4 CRC bytes copied from the file header. Nothing here
        // computes a CRC.
        byte[] data = fileInfo.createCrcPacket();
        Log.e("发送信息 sendCrc：", DataOperate.bytesToHexString(data));
        if (!writeChar(ctrlChar, data)) {
            toast("sendCrc false");
            printLog("sendCrc false");
        } else {
            // A new task each time, because a TimerTask can be scheduled only once. It is
            // scheduled only when the write was queued.
            crcTimer.schedule(new crcTimerTask(), 5000); // 5 s
        }
    }


    /**
     * Parses the 8-byte little-endian version layout: project (2 bytes), boot, stack, app (2
     * bytes), appStack, appBoot. For example, bytes 0x34 0x12 give project 0x1234, or 4660. The
     * input must have at least 8 bytes, and only the first 8 are read.
     */
    class VersionInfo {
        int project;
        int boot;
        int stack;
        int app;
        int appStack;
        int appBoot;

        VersionInfo(byte[] buf) throws Exception {
            if (buf.length < 8) {
                throw new Exception("buf length is less than 8");
            }

            int index = 0;
            project = buf[index++] & 0xFF;
            project += (buf[index++] & 0xFF) << 8;
            boot = buf[index++] & 0xFF;
            stack = buf[index++] & 0xFF;
            app = buf[index++] & 0xFF;
            app += (buf[index++] & 0xFF) << 8;
            appStack = buf[index++] & 0xFF;
            appBoot = buf[index++] & 0xFF;

            // All fields 0xFF means no version is set: treat them as 0.
            if (0xFF == boot &&
                    0xFF == stack &&
                    0xFF == appBoot &&
                    0xFF == appStack &&
                    0xFFFF == app) {
                // Project is not part of the all-0xFF test and keeps its value.
                boot = 0;
                stack = 0;
                appBoot = 0;
                appStack = 0;
                app = 0;
            }
        }

        /**
         * The inverse of the constructor. It keeps the low byte of each one-byte field and the low
         * 16 bits of project and app.
         */
        byte[] toBytes() {
            byte[] buf = new byte[8];
            buf[0] = (byte) project;
            buf[1] = (byte) (project >> 8);
            buf[2] = (byte) boot;
            buf[3] = (byte) stack;
            buf[4] = (byte) app;
            buf[5] = (byte) (app >> 8);
            buf[6] = (byte) appStack;
            buf[7] = (byte) appBoot;
            return buf;
        }

        /**
         * The control packet for the version step: opcode 0x01 and then toBytes.
         */
        byte[] createVersionPacket() {
            return DataOperate.bytesConcat(new byte[]{OtaService.opcode_version}, toBytes());
        }

        /**
         * Rebuilds the object from toBytes. That array always has 8 bytes, so the constructor's
         * length check passes. The all-0xFF rule is applied again, and null comes back only if
         * construction throws.
         */
        VersionInfo copy() {
            VersionInfo versionInfo = null;
            try {
                versionInfo = new VersionInfo(this.toBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return versionInfo;
        }
    }

    // file header: version(8) + code size(4) + crc32(4)
    class FileInfo extends VersionInfo {
        /**
         * The raw bytes are kept so the size packet carries exactly the header's bytes. codeSize
         * reads them little-endian, so bytes 0xFA 0x00 0x00 0x00 give 250.
         */
        byte[] codeSizeRaw;     // 4
        long codeSize;        // 4 bytes

        byte[] crc32;

        FileInfo(byte[] buf) throws Exception {
            // super runs before the 16-byte check, so fewer than 8 bytes throws in VersionInfo and
            // 8 to 15 bytes throws here.
            super(buf);
            if (buf.length < 16) { // 8 + 4 + 4
                throw new Exception("buf length is less than 16");
            }

            codeSizeRaw = Arrays.copyOfRange(buf, 8, 12);
            crc32 = Arrays.copyOfRange(buf, 12, 16);

            codeSize = codeSizeRaw[0] & 0xFF;
            codeSize += (codeSizeRaw[1] & 0xFF) << 8;
            codeSize += (codeSizeRaw[2] & 0xFF) << 16;
            codeSize += (codeSizeRaw[3] & 0xFF) << 24;
        }

        /**
         * Used only by sendSize, after the version write has finished.
         */
        private byte[] createSizePacket() {
            return DataOperate.bytesConcat(new byte[]{OtaService.opcode_size}, codeSizeRaw);
        }

        /**
         * Used only by sendCrc, after the device reports a successful finish.
         */
        private byte[] createCrcPacket() {
            return DataOperate.bytesConcat(new byte[]{OtaService.opcode_crc}, crc32);
        }
    }
}
