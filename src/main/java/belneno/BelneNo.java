/*
 * A Cordova plugin that lets JavaScript drive a Bluetooth door-access SDK and also download and
 * launch an app update package. execute dispatches on the action name and fills one shared
 * LibDevModel from the call arguments. It then hands that model to a helper that calls the SDK.
 * Each helper's int result is a status where 0 means the request was accepted. The final answer
 * comes either from that status alone or from an SDK callback that fires later. apkDownload saves
 * the package into the app's files directory, and apkInstall reads the same file, so a download
 * has to finish before an install can succeed.
 */
package belneno;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.intelligoo.sdk.LibDevModel;
import com.intelligoo.sdk.LibInterface;
import com.intelligoo.sdk.ScanCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BelneNo extends CordovaPlugin {
    /**
     * Null when the device has no Bluetooth adapter; only the initBooth action checks this.
     */
    private BluetoothAdapter bth;
    /**
     * One model is shared by every call; execute overwrites devSn, devMac, devType and eKey on
     * each device action, and async callbacks such as initDev's later read the same object.
     */
    private LibDevModel dev = new LibDevModel();
    /**
     * Application context, used for the files directory and package name, so it is not tied to the
     * activity's lifetime.
     */
    private Context appContext;

    // 结果由调用方的返回值处理，回调无需操作
    private final LibInterface.ManagerCallback cbFun = new LibInterface.ManagerCallback() {
        @Override
        public void setResult(final int code, Bundle data) {

        }
    };

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.appContext = cordova.getActivity().getApplication().getApplicationContext();
        bth = BluetoothAdapter.getDefaultAdapter();
        // Passes false, so Bluetooth is only switched on through the initBooth action rather than
        // by the SDK.
        LibDevModel.automaticallyTurnOnBluetooth(false);
        // These fixed fields are set once here and never changed by execute, so every device
        // request sends the same values.
        dev.openType = 1;
        dev.privilege = 1;
        dev.verified = 1;
        dev.startDate = null; //录入开始日期   String
        dev.endDate = null;//录入结束日期    String
        dev.useCount = 10000;//开门次数   int
    }


    /**
     * Used for requests whose callback is cbFun, which does nothing, so the status alone decides
     * the answer: 0 sends an empty success and, for example, -201 sends error(-201).
     */
    private boolean returnWithCb(int sta, CallbackContext callbackContext) {
        if (sta == 0) {
            callbackContext.success();
            return true;
        } else {
            callbackContext.error(sta);
            return false;
        }
    }


    /**
     * Used for requests whose own callback sends the final result: 0 sends nothing and leaves the
     * answer to that callback, while a non-zero status means the request was not started and is
     * reported at once.
     */
    private boolean returnWaitCb(int sta, CallbackContext callbackContext) {
        if (sta == 0) {
            return true;
        } else {
            callbackContext.error(sta);
            return false;
        }
    }


    @Override
    public synchronized boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        try {
            if (action.equals("scanDev")) {
                // Argument 0 is the scan time passed to the SDK; argument 1 chooses between a
                // single-result scan and a list scan.
                return returnWaitCb(this.scanDev(args.getInt(0), args.getBoolean(1), callbackContext), callbackContext);
            }

            if (action.equals("openDoor")) {
                // openDoor sets the device fields itself because it is matched before the shared
                // block further down.
                dev.devSn = args.getString(0);
                dev.devMac = args.getString(1);
                dev.devType = args.getInt(2);
                dev.eKey = args.getString(3);
                return returnWaitCb(this.openDoor(dev, callbackContext), callbackContext);
            }

            if (action.equals("initBooth")) {
                // A missing adapter and a disabled one both report the string "-101".
                if (this.bth == null) {
                    callbackContext.error("-101");
                    return false;
                } else if (!this.bth.isEnabled()) {
                    // enable() only asks for Bluetooth to be switched on, so the caller still gets
                    // "-101" and has to call initBooth again to get success(0).
                    this.bth.enable();
                    callbackContext.error("-101");
                    return false;
                } else {
                    callbackContext.success(0);
                    return true;
                }
            }

            if (action.equals("apkDownload")) {
                return returnWaitCb(this.apkDownload(args.getString(0), callbackContext), callbackContext);
            }

            if (action.equals("apkInstall")) {
                // Install finishes synchronously, so its status decides the answer.
                return returnWithCb(this.apkInstall(), callbackContext);
            }

            // The remaining device actions share arguments 0 to 3 (serial, MAC, type, eKey); any
            // extra arguments start at index 4.
            dev.devSn = args.getString(0);
            dev.devMac = args.getString(1);
            dev.devType = args.getInt(2);
            dev.eKey = args.getString(3);

            if (action.equals("getInfo")) {
                return returnWaitCb(this.getInfo(dev, callbackContext), callbackContext);
            }

            if (action.equals("setCfg")) {
                return returnWithCb(this.setCfg(dev, args.getInt(4), args.getInt(5), args.getInt(6)), callbackContext);
            }

            if (action.equals("initDev")) {
                // initDev sends its own errors and returns the boolean directly, so neither
                // wrapper is used.
                return this.initDev(dev, args.getString(4), args.getInt(5), args.getString(6), args.getInt(7), callbackContext);
            }

            if (action.equals("chgPwd")) {
                return returnWaitCb(this.chgPwd(dev, args.getString(4), args.getString(5),callbackContext), callbackContext);
            }

            if (action.equals("chgTime")) {
                return returnWithCb(this.chgTime(dev, args.getString(4)), callbackContext);
            }

            if (action.equals("setWifi")) {
                return returnWithCb(this.setWifi(dev, args.getString(4), args.getInt(5), args.getString(6), args.getString(7)), callbackContext);
            }

            if (action.equals("chgCardMode")) {
                return returnWithCb(this.chgCardMode(dev, args.getInt(4)), callbackContext);
            }

            if (action.equals("addCard")) {
                return returnWithCb(this.addCard(dev, args.getString(4)), callbackContext);
            }

            if (action.equals("delCard")) {
                return returnWithCb(this.delCard(dev, args.getString(4)), callbackContext);
            }

            if (action.equals("clearData")) {
                return returnWithCb(this.clearData(dev), callbackContext);
            }

            // Reached only when no action name matched and the four device arguments parsed.
            callbackContext.error(-200);

        } catch (JSONException e) {
            callbackContext.error(-202);
        }
        return false;
    }


    //开门
    private int openDoor(LibDevModel dev, final CallbackContext callbackContext) {
        // The SDK callback answers success(0) or error(code); the returned status goes to
        // returnWaitCb, which reports only failures to start.
        return LibDevModel.openDoor(cordova.getActivity(), dev, new LibInterface.ManagerCallback() {
            @Override
            public void setResult(final int code, Bundle data) {
                if (code == 0) {
                    callbackContext.success(0);
                } else {
                    callbackContext.error(code);
                }
            }
        });
    }


    //扫描设备
    private int scanDev(int tm, final boolean isone, final CallbackContext callbackContext) {
        // isone decides which callback answers: a single-result scan replies from
        // onScanResultAtOnce, and a list scan replies from onScanResult. The other callback
        // returns without acting.
        return LibDevModel.scanDevice(cordova.getActivity(), isone, tm, new ScanCallback() {
            @Override
            public void onScanResult(ArrayList<String> devSnList, ArrayList<Integer> arrayList1) {
                if (isone) return;
                // Each serial gets a leading comma, so ["A","B"] builds ",A,B" and substring(1)
                // gives "A,B"; an empty list sends "".
                StringBuilder sb = new StringBuilder();
                for (String item : devSnList) {
                    sb.append(",");
                    sb.append(item);
                }
                callbackContext.success(sb.length() > 0 ? sb.substring(1) : "");
            }

            @Override
            public void onScanResultAtOnce(String devSn, int i) {
                if (!isone) return;
                // An empty serial sends nothing, so this call gets no success from this path.
                if (devSn.length() != 0)
                    callbackContext.success(devSn);
            }
        });
    }


    //读取设备信息
    private int getInfo(LibDevModel dev, final CallbackContext callbackContext) {
        // On code 0 the SDK bundle values are copied into a JSON object under short keys. On any
        // other code only the bare code is sent, so the "sta" field is seen only as 0.
        return LibDevModel.getDeviceConfig(cordova.getActivity(), dev, new LibInterface.ManagerCallback() {
            @Override
            public void setResult(final int code, Bundle data) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("sta", code);
                    if (code == 0) {
                        obj.put("openTime", data.getInt("com.intelligoo.sdk.ConstantsUtils.OPEN_DELAY"));
                        obj.put("ctrType", data.getInt("com.intelligoo.sdk.ConstantsUtils.CONTROL"));
                        obj.put("wig", data.getInt("com.intelligoo.sdk.ConstantsUtils.WIEGAND"));
                        obj.put("regNum", data.getInt("com.intelligoo.sdk.ConstantsUtils.REG_CARDS_NUMS"));
                        obj.put("maxNum", data.getInt("com.intelligoo.sdk.ConstantsUtils.MAX_CONTAINER"));
                        obj.put("devVer", data.getInt("com.intelligoo.sdk.ConstantsUtils.DEV_VERSION"));
                        callbackContext.success(obj);
                    } else {
                        callbackContext.error(code);
                    }
                } catch (JSONException e) {
                    // Raised only if put fails; reported with the same -202 that execute uses for
                    // bad arguments.
                    callbackContext.error(-202);
                }
            }
        });
    }


    //修改门禁密码
    private int chgPwd(LibDevModel dev, String oldPwd, String newPwd,final CallbackContext callbackContext) {
        // Unlike most setters this one answers from its callback, sending the code itself (0) on
        // success.
        return LibDevModel.modifyPwd(cordova.getActivity(), dev, oldPwd, newPwd, new LibInterface.ManagerCallback() {
            @Override
            public void setResult(final int code, Bundle data) {
                if(code==0){
                    callbackContext.success(code);
                }else{
                    callbackContext.error(code);
                }
            }
        });
    }


    //同步门禁时间
    private int chgTime(LibDevModel dev, String date) {
        // Uses the no-op cbFun, so the date sync is reported only by the status returned here.
        return LibDevModel.syncDeviceTime(cordova.getActivity(), dev, date, cbFun);
    }


    //修改设备刷卡模式
    private int chgCardMode(LibDevModel dev, int mode) {
        // Modes 1 and 2 call swipeAddCardModel and swipeCardDeleteModel, and -1 and -2 call their
        // existSwipe... counterparts. Any other value returns -201 without contacting the device,
        // which returnWithCb reports as error(-201).
        switch (mode) {
            case -1: {
                return LibDevModel.existSwipeCardAddModel(cordova.getActivity(), dev, cbFun);
            }

            case 1: {
                return LibDevModel.swipeAddCardModel(cordova.getActivity(), dev, cbFun);
            }

            case -2: {
                return LibDevModel.existSwipeCardDeleteModel(cordova.getActivity(), dev, cbFun);
            }

            case 2: {
                return LibDevModel.swipeCardDeleteModel(cordova.getActivity(), dev, cbFun);
            }
        }
        return -201;
    }


    //添加卡
    private int addCard(LibDevModel dev, String cardId) {
        // The SDK takes a list, so the single card id is wrapped in a one-element list; the
        // trailing true is passed through as given.
        ArrayList<String> list = new ArrayList<>();
        list.add(cardId);
        return LibDevModel.writeCard(cordova.getActivity(), dev, list, cbFun, true);
    }


    //删除卡
    private int delCard(LibDevModel dev, String cardId) {
        ArrayList<String> list = new ArrayList<>();
        list.add(cardId);
        return LibDevModel.deleteCard(cordova.getActivity(), dev, list, cbFun);
    }


    //设置设备配置
    private int setCfg(LibDevModel dev, int wig, int delay, int val) {
        // Arguments 4, 5 and 6 from execute arrive here as wig, delay and val, in that order.
        return LibDevModel.setDeviceConfig(cordova.getActivity(), dev, wig, delay, val, cbFun);
    }


    //设置WiFi配置
    private int setWifi(LibDevModel dev, String ip, int port, String apName, String apPwd) {
        // The SDK reads the Wi-Fi settings from the bundle under these string keys.
        Bundle param = new Bundle();
        param.putString("com.intelligoo.sdk.ConstantsUtils.IP_ADDRESS", ip);
        param.putInt("com.intelligoo.sdk.ConstantsUtils.PORT", port);
        param.putString("com.intelligoo.sdk.ConstantsUtils.AP_NAME", apName);
        param.putString("com.intelligoo.sdk.ConstantsUtils.AP_PASSWORD", apPwd);
        return LibDevModel.configWifi(cordova.getActivity(), dev, param, cbFun);
    }

    //清除记录
    private int clearData(LibDevModel dev) {
        return LibDevModel.deleteDeviceData(cordova.getActivity(), dev, cbFun);
    }


    //初始化设备
    private boolean initDev(final LibDevModel dev, final String date, final int sect, final String key, final int readType, final CallbackContext callbackContext) {
        // Runs three device steps in a chain: controlDevice with 13, then a time sync, then a
        // read-sector key. Each step starts only inside the previous step's callback after code 0.
        // The first non-zero code, synchronous or from a callback, is sent as the error and the
        // chain stops.
        final Activity act = cordova.getActivity();
        int result = LibDevModel.controlDevice(act, 13, dev, null, new LibInterface.ManagerCallback() {
            @Override
            public void setResult(final int code, Bundle data) {
                if (code != 0) {
                    callbackContext.error(code);
                    return;
                }
                // Reuses the shared dev; its fields are whatever execute last wrote, which can
                // differ from this call's if another action ran in between.
                int result_2 = LibDevModel.syncDeviceTime(act, dev, date, new LibInterface.ManagerCallback() {
                    @Override
                    public void setResult(final int code2, Bundle data2) {
                        if (code2 != 0) {
                            callbackContext.error(code2);
                            return;
                        }
                        // 类型2和13的设备无需设置读卡扇区密钥
                        if (dev.devType == 2 || dev.devType == 13) {
                            callbackContext.success(code2);
                        } else {
                            int sta_3 = LibDevModel.setReadSectorKey(act, dev, readType, sect, key, new LibInterface.ManagerCallback() {
                                @Override
                                public void setResult(final int code3, Bundle data3) {
                                    if (code3 != 0) {
                                        callbackContext.error(code3);
                                        return;
                                    }
                                    callbackContext.success(code3);
                                }
                            });
                            // A non-zero status here means the key request was not started, so its
                            // callback will not answer.
                            if (sta_3 != 0) {
                                callbackContext.error(sta_3);
                            }
                        }
                    }
                });
                // Same pattern for the time-sync step: a non-zero status reports the failure to
                // start.
                if (result_2 != 0) {
                    callbackContext.error(result_2);
                }
            }
        });
        // true means only that the first step was accepted; the chain's outcome reaches JavaScript
        // later through the callbacks.
        if (result != 0) {
            callbackContext.error(result);
            return false;
        }
        return true;
    }


    //APK下载
    private int apkDownload(String url, final CallbackContext callbackContext) {
        // The download runs on a background thread. This method returns 0 straight away, so
        // returnWaitCb sends nothing and the task answers by itself.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                HttpURLConnection connection = null;
                InputStream is = null;
                FileOutputStream os = null;
                try {
                    File file = new File(appContext.getFilesDir(), "zonepark.apk");
                    // Removes any earlier package so a failed download does not leave the old file
                    // to be installed.
                    if (file.exists()) file.delete();
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    // Connecting may take up to 2 s, and each read may wait up to 120 s, not the
                    // whole transfer.
                    connection.setConnectTimeout(2000);
                    connection.setReadTimeout(120000);
                    connection.connect();
                    is = connection.getInputStream();
                    os = new FileOutputStream(file, false);
                    byte[] bs = new byte[4096];
                    int len;
                    // Copies in 4096-byte chunks until read returns -1 at end of stream.
                    while ((len = is.read(bs)) > 0) {
                        os.write(bs, 0, len);
                    }
                    os.flush();
                    // Makes the file readable by all apps, which the installer needs when it gets
                    // a plain file URI below Android N.
                    file.setReadable(true, false);
                    callbackContext.success(0);
                    return 0;
                } catch (Exception e) {
                    callbackContext.error(-1);
                    return -1;
                } finally {
                    // Closes the connection and both streams on every path; close errors are only
                    // printed.
                    if (connection != null)
                        connection.disconnect();
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }.execute();
        return 0;
    }


    //APK安装
    private int apkInstall() {
        // Uses the same name as apkDownload. A missing file returns -1, which returnWithCb reports
        // as error(-1).
        File file = new File(this.appContext.getFilesDir(), "zonepark.apk");
        if (!file.exists()) {
            return -1;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The activity is started in a new task because it belongs to another app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android N on, file URIs cannot be shared with other apps, so a content URI from
        // FileProvider is used, with a read grant. This relies on a provider declared with the
        // authority packageName plus ".fileprovider".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri = FileProvider.getUriForFile(cordova.getActivity(), appContext.getPackageName() + ".fileprovider", file);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        // Returns 0 once the installer is launched; the install's own result is not reported.
        cordova.getActivity().startActivity(intent);
        return 0;
    }



}
