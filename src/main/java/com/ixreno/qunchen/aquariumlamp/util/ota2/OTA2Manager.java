/*
 * Runs a firmware update of a BLE device over one GATT service that has a control characteristic
 * and a data characteristic, through one shared instance. initData subscribes to control
 * notifications. Once the subscription succeeds, the 16-byte file header is parsed and a version
 * request is written, and the device's version reply triggers checkOta. If the versions allow it,
 * the version packet, the size packet and the file body in 100-byte writes follow, each started
 * from the previous write's success callback or after a 100 ms delay. A successful "finished"
 * notification leads to the CRC packet, and all steps share the instance's fields.
 */
package com.ixreno.qunchen.aquariumlamp.util.ota2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.ixreno.qunchen.aquariumlamp.MyApplication;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * 该类负责从main处接收ota的文件和进度提示,主要利用连接BLE的服务通道,发送升级文件流
 */

public class OTA2Manager {
    /**
     * Holder idiom: the JVM creates the instance once, when getInstance first touches InnerOad,
     * and class initialisation guards against concurrent first calls.
     */
    private static class InnerOad{
        public static final OTA2Manager manager = new OTA2Manager();
    }
    public static OTA2Manager getInstance(){
        return InnerOad.manager;
    }

    private static final String TAG = "OTA2Manager";
    /**
     * Bytes per data-characteristic write; the last write of a file carries the remainder, which
     * may be shorter.
     */
    int packetSize = 100;
    /**
     * Offset in fileBuf of the next byte to send. It starts at 16, past the header, and equals
     * fileBuf.length once the last packet is queued, which stops sendOtaData.
     */
    int sendDataIndex = 0;//当前发送位置
    /**
     * Total bytes confirmed by write success callbacks, the numerator of the progress percentage.
     */
    int sendingDataLen = 0;//发送的数据的长度
    /**
     * Highest percentage already passed to otaProgress; sendSize resets it so each run reports
     * from zero.
     */
    int lastProgress = 0;
    /**
     * Whole update file: a 16-byte header read by FileInfo, followed by the body that is actually
     * streamed.
     */
    byte[] fileBuf;
    private Context context;
    /**
     * Looked up only to check that the data characteristic exists; the writes address it again by
     * UUID.
     */
    private BluetoothGattCharacteristic update_cha;
    private OTAListener mListener;
    private BleDevice mDevice;
    /**
     * Parsed file header; deviceVersionInfo comes from the device notification, and both must be
     * non-null before checkOta goes on.
     */
    FileInfo fileInfo;
    VersionInfo deviceVersionInfo;
    /**
     * Device version with the file's project and changed component laid over it; this is what
     * sendVersion writes.
     */
    VersionInfo combinationInfo;

    /**
     * The single instance keeps the application context between runs; initData clears the
     * version and file fields of an earlier run, and the callbacks fill them again.
     */
    private OTA2Manager(){
        context = MyApplication.mInstance;
    }

    public interface OTAListener{
        void onGetVersion();//获取远程蓝牙硬件的版本号
        void otaStep(String step);//调试信息
        void otaProgress(int progress);
        void onFinish();
        void onCannotOta();
        void onCanOtaUp();
        void onCanOtaDown();
        void onNotNeedOta();
        void enableForceUpdate();
        void error(String msg);
        void otaLog(String log);
    }

    /**
     * Clears both parsed versions so checkOta waits for the new file and a new device reply. If
     * the service or the data characteristic is missing, it reports error and returns before
     * subscribing, so none of the later steps start. Otherwise the notify subscription hands the
     * rest of the run to mNotify.
     */
    public void initData(BleDevice device, byte[] buf, OTAListener l){//初始化,传入的是设备、升级文件和监听器
        this.mListener = l;
        this.mDevice = device;
        fileBuf = buf;
        fileInfo = null;
        deviceVersionInfo = null;
        BluetoothGattService service = BleManager.getInstance()
                .getBluetoothGatt(device)
                .getService(OtaService.uuid_service);
        if(service == null){
            mListener.error("uuid_service 无效");
            return;
        }
        update_cha = service.getCharacteristic(OtaService.uuid_characteristic_data);
        if(update_cha == null){
            mListener.error("uuid_characteristic_data  无效");
            return;
        }

      //拿到读取通道服务
        BleManager.getInstance().notify(//连接蓝牙的服务,连接第二个通道来进行ota，利用第二个通道去读取蓝牙模块的一些东西 状态，进度之类的
                mDevice,
                OtaService.uuid_service.toString(),
                OtaService.uuid_characteristic_ctrl.toString(),
                mNotify);

    }
    /**
     * Writes the two bytes of the standard enable-notification descriptor value as a plain write
     * to the control characteristic. The reply, handled in mNotify under opcode_version, carries
     * the device version; a failed write reports nothing to the listener.
     */
    public void getDeviceVersion(){//尝试去查询当前的版本号
        sendCtrl(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        mListener.otaLog("已发送版本信息读取通知");
                        Log.v(TAG, "sent data: len:" +justWrite.length+ " 0x:"+ DataOperate.bytesToHexString(justWrite));

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }
                });
    }

    /**
     * Called from both the header path and the version path; it returns early until both are
     * parsed, so whichever arrives second goes on. The first non-zero field among the file's boot,
     * stack and app picks the component being replaced. Zeros everywhere, including a header of
     * all 0xff that VersionInfo normalises, mean there is nothing to send.
     */
    public void checkOta(){
        if(deviceVersionInfo == null || fileInfo == null){return;}
        // Copies through toBytes, so changes to combinationInfo leave deviceVersionInfo intact for
        // the comparisons below.
        combinationInfo = deviceVersionInfo.copy();
        if(combinationInfo == null){
            Log.e(TAG, "deviceVersion.copy() == null" );
            return;
        }
        // The project always comes from the file, even in branches that send nothing.
        combinationInfo.project = fileInfo.project;

        // Example: with device boot 2 and file boot 3, the combination boot becomes 3 and the up
        // path sends the version. File boot 1 sends it on the down path instead, and equal boots
        // stop here.
        if(fileInfo.boot != 0){
            if(fileInfo.boot == deviceVersionInfo.boot){
                onCannotOta();return;
            }
            combinationInfo.boot = fileInfo.boot;
            if(fileInfo.boot > deviceVersionInfo.boot){
                onCanOtaUp();
            }else{//<
                onCanOtaDown();
            }
        }else if(fileInfo.stack != 0){
            if(fileInfo.stack > deviceVersionInfo.stack){
                combinationInfo.stack = fileInfo.stack;
                onCanOtaUp();
            }else if(fileInfo.stack < deviceVersionInfo.stack){
                combinationInfo.stack = fileInfo.stack;
                onCanOtaDown();
            }else{
                onCannotOta();
            }

        }else if(fileInfo.app != 0){
            // An app image is accepted only if the boot and stack it was built for (appBoot,
            // appStack) match the device's current boot and stack. For example, a file app with
            // appBoot 2 on a device at boot 3 is rejected even though the app numbers differ.
            if(fileInfo.app == deviceVersionInfo.app){
                onCannotOta();
            }else {
                combinationInfo.app = fileInfo.app;
                if(fileInfo.appBoot != deviceVersionInfo.boot ||
                        fileInfo.appStack != deviceVersionInfo.stack){
                    onCannotOta();
                    combinationInfo.app = fileInfo.app;
                }else if(fileInfo.app > deviceVersionInfo.app){
                    onCanOtaUp();
                }else if(fileInfo.app < deviceVersionInfo.app){
                    onCanOtaDown();
                }
            }
        }else {
            onNotNeedOta();
        }
    }

    /**
     * Up and down differ only in the log line; both go on to sendVersion.
     */
    private void onCanOtaUp(){
        mListener.otaLog("开始更新为新版本");
        sendVersion();
    }
    private void onCanOtaDown(){
        mListener.otaLog("开始进行更新为旧版本");
        sendVersion();
    }
    /**
     * Both reports go through otaStep only, so no error or onFinish follows and the run ends
     * there.
     */
    private void onCannotOta(){
        mListener.otaStep("无需进行更新");
    }
    private void onNotNeedOta(){
        mListener.otaStep("无需升级");
    }

    /**
     * First write of the transfer: opcode_version followed by combinationInfo's 8 bytes, so
     * checkOta must have set combinationInfo. The size is sent only from the success callback,
     * after a 100 ms delay on the main thread; a failed write ends the sequence with no report.
     */
    public void sendVersion(){
        sendCtrl(combinationInfo.createVersionPacket(),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        mListener.otaStep("发送ota版本信息");
                        mListener.otaLog("发送ota版本信息:" + DataOperate.bytesToHexString(justWrite));
                        //延迟100ms后再发送数据长度
                        Observable.just(0).delay(100, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<Integer>() {
                                    @Override
                                    public void accept(Integer integer) throws Exception {
                                        sendSize();
                                    }
                                });

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }
                });
    }
    /**
     * Writes opcode_size and the four raw size bytes from the header, unchanged. After another 100
     * ms it starts the body with a fresh index.
     */
    public void sendSize(){
        sendCtrl(fileInfo.createSizePacket(),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        mListener.otaStep("发送数据长度");

                        mListener.otaLog("发送数据长度:" + DataOperate.bytesToHexString(justWrite));
                        // Resetting here, before any data write, keeps an earlier run's progress
                        // from hiding this run's lower percentages.
                        lastProgress = 0;
                        //延迟100ms后开始发送文件数据
                        mListener.otaStep("开始发送data");
                        Observable.just(0).delay(100, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<Integer>() {
                                    @Override
                                    public void accept(Integer integer) throws Exception {
                                        sendOtaData(true);
                                    }
                                });

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }
                });
    }

    /**
     * Called from onNotifySuccess. copyOfRange pads with zeros when fileBuf is shorter than 16
     * bytes, so such a file parses as an all-zero header. A null fileBuf throws, and the exception
     * is reported through error.
     */
    private void initFileInfo(){
        try{
            byte[] buf = Arrays.copyOfRange(fileBuf, 0, 16);//16字节的文件头
            Log.e(TAG, "file head is:0x" + DataOperate.bytesToHexString(buf));
            fileInfo = new FileInfo(buf);
            mListener.otaLog(fileInfo.toString());
            // deviceVersionInfo is still null here, so the decision waits for the version
            // notification.
            checkOta();
        }catch (Exception e){
            e.printStackTrace();
            mListener.error( "ota文件错误：" + e.toString());
        }
    }

    /***
     * 选择是第一次还是其他次数
     * @param first
     */
    private void sendOtaData(boolean first){
        if(fileBuf == null || mDevice == null){
            return;
        }
        int reLen, sendLen;
        int len = packetSize;
        if(first){
            // The header is not streamed; its fields go out in the control packets instead.
            sendDataIndex = 16;//直接跳过了文件头
            sendingDataLen = 0;
        }else{
            if(!(sendDataIndex >= 16 && sendDataIndex < fileBuf.length)){
                return;
            }
        }

        // Remaining body after the current offset; with packetSize 100, only a reLen below 100
        // takes the short-packet path.
        reLen = fileBuf.length - sendDataIndex;//得到剩下的数据长度
        if(reLen > len) {//如果剩余数据比较多,去循环发送呗
            sendLen = len;
        }else if(reLen == len){
            sendLen = len;
        }else {//一下子就结束了
            sendLen = reLen;
            Log.d(TAG, "last pack buf :"+len + " avi:" + reLen + " index:"+sendDataIndex + " file:"+fileBuf.length );
        }

        if(sendLen != len){//如果不是正常的长度
            //发了最后一次数据
            byte[] buff = Arrays.copyOfRange(fileBuf,//将uint8数组赋值过来
                    sendDataIndex,
                    sendDataIndex + sendLen);
            // Jumps straight to the end so the callback's next sendOtaData call finds no data and
            // returns.
            sendDataIndex = fileBuf.length;
  
            Log.d(TAG, "last pack real len :"+buff.length);
            mListener.otaLog( "发送最后" + buff.length + " 数据:"+ DataOperate.bytesToHexString(buff));
            sendData(buff, mSendOtaCallback);

            return;
        }
        byte[] buf = Arrays.copyOfRange(fileBuf,
                sendDataIndex,
                sendDataIndex + len);//准备要发送的数据,
        sendDataIndex += len;
        sendData(buf, mSendOtaCallback);

    }

    /**
     * Sent 100 ms after a successful "finished" notification: opcode_crc plus the four CRC bytes
     * of the header. The device's verdict comes back under rsp_crc in mNotify.
     */
    private void sendCrc(){

        sendCtrl(fileInfo.createCrcPacket(),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        mListener.otaStep("crc校验"+"发送成功");
                        mListener.otaLog("crc校验发送成功：" + DataOperate.bytesToHexString(justWrite));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        mListener.otaStep("crc校验"+"发送失败");
                        mListener.otaLog("crc校验发送失败");
                    }
                });
        //5s后不论是否收到校验结果，都提示设备重启成功
        Observable.just(0).delay(5, TimeUnit.SECONDS)
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        mListener.otaStep("设备重启成功");
                        mListener.otaLog("设备重启成功");
                    }
                });
    }

    /**
     * Writes to the data characteristic of the OTA service on mDevice; a null callback is replaced
     * with one that does nothing.
     */
    public void sendData(byte[] data, BleWriteCallback callback){
        if(callback == null){
            callback = new BleWriteCallback() {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                }

                @Override
                public void onWriteFailure(BleException exception) {

                }
            };
        }
        BleManager.getInstance().write(
                mDevice,
                OtaService.uuid_service.toString(),
                OtaService.uuid_characteristic_data.toString(),
                data,
                callback);
    }

    /**
     * Same as sendData but on the control characteristic, and the default callback logs the
     * written bytes.
     */
    public void sendCtrl(byte[] data, BleWriteCallback callback){
        if(callback == null){
            callback = new BleWriteCallback() {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    Log.v(TAG, "sent ctrl: len:" +justWrite.length+ " 0x:"+ DataOperate.bytesToHexString(justWrite));
                }
                @Override
                public void onWriteFailure(BleException exception) {

                }
            };
        }
        BleManager.getInstance().write(
                mDevice,
                OtaService.uuid_service.toString(),
                OtaService.uuid_characteristic_ctrl.toString(),
                data,
                callback);
    }

    /**
     * Progress is an integer percentage of the data after the 16-byte header and is reported only
     * when it rises. For example, 200 bytes sent of a 350-byte file gives 200*100/334 = 59.
     */
    private BleWriteCallback mSendOtaCallback = new BleWriteCallback() {//发送数据后的状态请求
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            Log.v(TAG, "sent data: len:" +justWrite.length+ " 0x:"+ DataOperate.bytesToHexString(justWrite));
            // justWrite is the chunk just written, so the sum reaches fileBuf.length - 16 after
            // the last packet.
            sendingDataLen += justWrite.length;
            int progress = sendingDataLen* 100 / (fileBuf.length - 16);
            if(progress > lastProgress){
                mListener.otaProgress(progress);
                lastProgress = progress;
            }

            mListener.otaLog(sendingDataLen+ "/" + (fileBuf.length - 16) +";当前进度：" + progress + "%");

            // Chains the next packet; after the last packet this call returns, and the run waits
            // for the finished notification.
            sendOtaData(false);
        }


        @Override
        public void onWriteFailure(BleException exception) {
            // No further packet is sent after a failure, so the transfer stops here.
            mListener.otaStep("升级文件发送失败！");
            mListener.error("数据发送失败：" + exception);
        }
    };

    /**
     * Eight-byte version layout shared by the device reply and the file header: project as
     * little-endian 16 bits, boot, stack, app as little-endian 16 bits, then appStack and appBoot.
     */
    class VersionInfo{
        int project;
        int boot;
        int stack;
        int app;
        int appStack;
        int appBoot;

        VersionInfo(byte[] buf) throws Exception {
            if(buf.length < 8){
                throw new Exception("buf length is less than 8");
            }
            // Example: bytes 0x34 and 0x12 give project 0x1234.
            project = (buf[0] & 0xff) + ((buf[1] & 0xff) << 8);
            boot = buf[2] & 0xff;
            stack = buf[3] & 0xff;
            app = (buf[4] & 0xff) + ((buf[5] & 0xff) << 8);
            appStack = buf[6] & 0xff;
            appBoot = buf[7] & 0xff;
            // A block with every component byte at 0xff (app 0xffff) counts as no version and is
            // zeroed, project excluded, so checkOta sees zero in each of these fields.
            if(0xff == boot && 0xff == stack && 0xff == appBoot &&
                    0xff == appStack && 0xffff == app
                    ){
                boot = 0;
                stack = 0;
                appBoot = 0;
                appStack = 0;
                app = 0;
            }
        }
        /**
         * Inverse of the constructor, low byte first; values wider than their slot lose the high
         * bits.
         */
        byte[] toBytes(){
            byte[] b = new byte[8];
            b[0] = (byte)project;
            b[1] = (byte) (project >> 8);
            b[2] = (byte)boot;
            b[3] = (byte)stack;
            b[4] = (byte)app;
            b[5] = (byte)(app >> 8);
            b[6] = (byte)appStack;
            b[7] = (byte)appBoot;
            return b;
        }
        byte[] createVersionPacket(){
            return DataOperate.bytesConcat(new byte[]{OtaService.opcode_version}, toBytes());
        }

        /**
         * Round-trips through the byte layout. It returns null only if the constructor throws,
         * which an 8-byte array cannot cause.
         */
        VersionInfo copy(){
            try {
                return new VersionInfo(this.toBytes());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public String toString() {
            return "VersionInfo{" +
                    "project=" + project +
                    ", boot=" + boot +
                    ", stack=" + stack +
                    ", app=" + app +
                    ", appStack=" + appStack +
                    ", appBoot=" + appBoot +
                    '}';
        }
    }

    /**
     * Sixteen-byte header: the eight version bytes, then four bytes of code size and four of
     * CRC32. Both are kept raw so they can be resent exactly.
     */
    class FileInfo extends VersionInfo{
        byte[] codeSizeRaw;
        byte[] crc32;
        long codeSize;

        FileInfo(byte[] buf) throws Exception {
            super(buf);
            // super already rejected fewer than 8 bytes; this check covers lengths 8 to 15.
            if(buf.length < 16){
                throw new Exception("buf length is less than 16");
            }
            codeSizeRaw = Arrays.copyOfRange(buf, 8, 12);
            crc32 = Arrays.copyOfRange(buf, 12, 16);
            // Little-endian: bytes 0x00, 0x10, 0x00, 0x00 give 4096. codeSize is only shown in
            // toString.
            codeSize = (codeSizeRaw[0] & 0xff) + ((codeSizeRaw[1] & 0xff) << 8) +
                    ((codeSizeRaw[2] & 0xff) << 16) + ((codeSizeRaw[3] & 0xff) << 24);
        }

        private byte[] createSizePacket(){
            return DataOperate.bytesConcat(new byte[]{OtaService.opcode_size}, codeSizeRaw);
        }
        private byte[] createCrcPacket(){
            return DataOperate.bytesConcat(new byte[]{OtaService.opcode_crc}, crc32);
        }

        @Override
        public String toString() {
            return "FileInfo{" +
                    "project=" + project +
                    ", boot=" + boot +
                    ", stack=" + stack +
                    ", app=" + app +
                    ", appStack=" + appStack +
                    ", appBoot=" + appBoot +
                    ", codeSizeRaw=" + Arrays.toString(codeSizeRaw) +
                    ", crc32=" + Arrays.toString(crc32) +
                    ", codeSize=" + codeSize +
                    '}';
        }

    }


    /**
     * Protocol constants. Requests are one opcode byte plus a payload on the control
     * characteristic; notifications start with rsp, then a code byte, then data. rsp_finished and
     * rsp_crc share their values with opcode_size and opcode_crc.
     */
    private static final class OtaService {
        static final byte opcode_version = 0x01;
        static final byte opcode_size = 0x02;
        static final byte opcode_crc = 0x03;

        static final byte rsp = 0x10;
        static final byte rsp_finished = 0x02;
        static final byte rsp_finished_succeed = 0x55;
        static final byte rsp_crc = 0x03;
        static final byte rsp_crc_succeed = 0x55;

        static final UUID uuid_service = UUID.fromString("0000fd00-0000-1000-8000-00805f9b34fb");
        static final UUID uuid_characteristic_data = UUID.fromString("0000fd01-0000-1000-8000-00805f9b34fb");
        static final UUID uuid_characteristic_ctrl = UUID.fromString("0000fd02-0000-1000-8000-00805f9b34fb");
        static final UUID uuid_descriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Drives the run from the control characteristic. Subscription success starts header parsing
     * and the version request, and each notification moves the run on or reports its state.
     */
    private BleNotifyCallback mNotify = new BleNotifyCallback() {//对应和 Device上语义 接受消息处理,操作这个收到消息步骤

        @Override
        public void onNotifySuccess() {//通道建立成功了以后
            Log.e(TAG, "onNotifySuccess!" );
            initFileInfo();
            // The header is parsed before the version request is written, so fileInfo is normally
            // set before the reply reaches checkOta.
            getDeviceVersion();
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            //连接失败
            Log.e(TAG, "onNotifyFailure!" );
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            // Every accepted notification needs rsp, a code byte and at least one status byte.
            if(data == null || data.length < 3){
                Log.e(TAG, "onCharacteristicChanged length wrong!" );
                mListener.error("onCharacteristicChanged length wrong!");
                return;
            }
            Log.e(TAG, "onCharacteristicChanged:" + DataOperate.bytesToHexString(Arrays.copyOfRange(data,0,2)));
            if(OtaService.rsp != data[0]){
                Log.e(TAG, "onCharacteristicChanged rsp error!" );
                mListener.error("onCharacteristicChanged rsp error!");
                return;
            }

            // Codes other than the three below are ignored without a report.
            switch (data[1]){
                case OtaService.opcode_version:{
                    // Version reply: 0x10, 0x01, then 8 version bytes, 10 bytes in all; any extra
                    // bytes are ignored.
                    if(data.length >= 10){

                        try {
                            byte[] versionbuf = Arrays.copyOfRange(data, 2, 10);
                            deviceVersionInfo = new VersionInfo(versionbuf);
                            Log.d(TAG, "versionInfo toBytes is:0x" + DataOperate.bytesToHexString(deviceVersionInfo.toBytes()));
                            mListener.otaLog(deviceVersionInfo.toString());
                            checkOta();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        //长度不对
                        Log.e(TAG, "got version len error" );
                        mListener.error("got version len error");
                    }
                }

                    break;
                case OtaService.rsp_crc:{
                    // data[2] is the status: 0x55 means success, and any other value is reported
                    // as a CRC failure.
                    if(OtaService.rsp_crc_succeed == data[2]){
                        Log.d(TAG, "crc succeed");
                        mListener.otaStep("CRC校验成功,");
                        mListener.otaLog("crc校验成功，升级成功，即将进行重启");
                    }else{
                        Log.d(TAG, "crc error");
                        mListener.otaStep("CRC校验失败");
                        mListener.error("CRC校验失败");
                    }
                }

                    break;
                case OtaService.rsp_finished:{
                    // Success schedules sendCrc after 100 ms. Either outcome then calls onFinish
                    // at once, before the CRC is written.
                    if(OtaService.rsp_finished_succeed== data[2]){
                        Log.d(TAG, "trans finished succeed");
                        //数据发送完成，准备开始进行crc校验
                        mListener.otaStep("升级文件已成功发送,");
                        mListener.otaLog("数据发送完成，等待校验通知");

                        Observable.just(0).delay(100, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<Integer>() {
                                    @Override
                                    public void accept(Integer integer) throws Exception {
                                        sendCrc();
                                    }
                                });

                    }else{
                        mListener.otaStep("升级文件发送失败！");
                        mListener.otaLog("升级文件发送失败，升级失败，请重启app再次尝试！");
                        Log.d(TAG, "finish error");
                        mListener.error("finish error");
                    }
                    mListener.onFinish();
                }

                    break;
            }

        }
    };

}
