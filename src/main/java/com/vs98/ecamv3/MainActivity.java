/*
 * Connects a Flutter app to native Android code over the "samples.flutter.dev/scan" method
 * channel, which configureFlutterEngine registers. That channel starts and stops LAN device search
 * through NetUtils, sends Wi-Fi settings to a device, creates notification channels and asks for
 * runtime permissions. Each device found by a search is sent back to Dart, one call at a time, on
 * a second channel called "samples.flutter.dev/scan_callback". Lifecycle callbacks tell Dart about
 * pause and resume. Orientation changes are posted on EventBus. The permission reply is held in
 * mResult by the "allow_state" handler and sent later from onRequestPermissionsResult.
 */
package com.vs98.ecamv3;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.vs98.PlaySDK.MyFlutterPlugin;
import com.vs98.test.MyMethodChannelHandler;
import com.vs98.vscore.NetUtils;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends FlutterActivity {
    private static final String VIEW_TYPE_ID = "com.rex.custom.android/customView";
    private static final String TAG = "Lyx.";
    // 当前待回复的flutter调用结果
    MethodChannel.Result mResult;
    /**
     * Assigned in configureFlutterEngine and used again by onPause and onResume to send
     * "androidState" to Dart.
     */
    private MethodChannel methodChannel;
    // 创建一个回调对象，用于在其他线程中访问扫描到的data
    private NetUtils.CBScanEvent mScanCallback;
    /**
     * Built on the same binary messenger as methodChannel and kept in this field. Nothing else in
     * this class calls it.
     */
    private MyMethodChannelHandler channelHandler;
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        EventBus.getDefault().post(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            Log.d(TAG,"onConfigurationChanged: \u6a2a\u5c4f\u6a21\u5f0f " );
        }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            Log.d(TAG,"onConfigurationChanged: \u7ad6\u5c4f\u6a21\u5f0f " );
        }
    }
    // ############### init channel ###############
    private void initChannel() {
        // Notification channels exist only from API 26 (O), so on older devices this does nothing.
        // The three channels share one group, importance HIGH, lights, vibration and the raw
        // notify_alarm sound. They differ only in ID and name. Because the IDs are fixed, calling
        // "init_channel" again reuses the same channels and does not add new ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                List<NotificationChannel> list = new ArrayList<>();
                NotificationChannelGroup group = new NotificationChannelGroup("MyGroupId", "eCamNotifyGroup");
                notificationManager.createNotificationChannelGroup(group);
                // One attribute set serves all three channels. It marks the sound as a
                // notification sonification, so the system plays it on the notification stream.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                NotificationChannel oppoChannel = new NotificationChannel("ecampro.oppo.push", "eCamNotify (OPPO)", NotificationManager.IMPORTANCE_HIGH);
                oppoChannel.setGroup(group.getId());
                oppoChannel.enableLights(true);
                oppoChannel.enableVibration(true);
                oppoChannel.setSound(Uri.parse("android.resource://com.vs98.ecamv3/raw/notify_alarm"), audioAttributes);
                NotificationChannel xiaomiChannel = new NotificationChannel("140299", "eCamNotify (Xiaomi)", NotificationManager.IMPORTANCE_HIGH);
                xiaomiChannel.setGroup(group.getId());
                xiaomiChannel.enableLights(true);
                xiaomiChannel.enableVibration(true);
                xiaomiChannel.setSound(Uri.parse("android.resource://com.vs98.ecamv3/raw/notify_alarm"), audioAttributes);
                NotificationChannel defaultChannel = new NotificationChannel("ecam_custom_sounds", "eCamNotify (Default)", NotificationManager.IMPORTANCE_HIGH);
                defaultChannel.setGroup(group.getId());
                defaultChannel.enableLights(true);
                defaultChannel.enableVibration(true);
                defaultChannel.setSound(Uri.parse("android.resource://com.vs98.ecamv3/raw/notify_alarm"), audioAttributes);

                list.add(oppoChannel);
                list.add(xiaomiChannel);
                list.add(defaultChannel);
                notificationManager.createNotificationChannels(list);
            }

        }
    }

    /**
     * Permissions asked for by "allow_state" with request code 100. POST_NOTIFICATIONS became a
     * runtime permission in API 33 (TIRAMISU), so it is added only from that level up.
     */
    String[] getMyPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.POST_NOTIFICATIONS,Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE};
        } else {
            return new String[]{Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE};
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult: \u83b7\u53d6\u4e86\u6743\u9650 :" + Arrays.toString(permissions));
        // Only code 100, from "allow_state", gets a reply through mResult. Code 200, sent by
        // "open_state", only reaches the log line above.
        if (requestCode == 100) {
            // On API 31 and above the reply is always GRANTED. At or below API 30 (R), the denied
            // permissions are collected and only a storage denial turns the reply into DENIED. For
            // example, if ACCESS_WIFI_STATE is denied, the list holds only that entry and Dart
            // still gets GRANTED. An empty grantResults array, as when the request is interrupted,
            // gives DENIED.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                if (grantResults.length > 0) {
                    List<String> permissionList = new ArrayList<>();
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            permissionList.add(permissions[i]);
                        }
                    }
                    if (permissionList.isEmpty()) {
                        // 全部同意
                        mResult.success(PackageManager.PERMISSION_GRANTED);
                    } else {
                        if (permissionList.contains(Manifest.permission.READ_EXTERNAL_STORAGE) || permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            //读写存储权限被拒绝
                            mResult.success(PackageManager.PERMISSION_DENIED);
                        } else {
                            //其他权限被拒绝
                            mResult.success(PackageManager.PERMISSION_GRANTED);
                        }
                    }
                } else {
                    mResult.success(PackageManager.PERMISSION_DENIED);
                }
            } else {
                mResult.success(PackageManager.PERMISSION_GRANTED);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: resultCode code = " + resultCode);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, " android MainActivity onDestroy: ");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, " android MainActivity onPause: ");
        super.onPause();
        // The state is sent as a one-entry map, {"state": "onPause"}, which Dart reads by key.
        Map<String, String> map = new HashMap<>();
        map.put("state", "onPause");
        // This relies on configureFlutterEngine having already assigned methodChannel. Dart is
        // told after the pause has run.
        methodChannel.invokeMethod("androidState", map);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, " android MainActivity onResume: ");
        // Unlike onPause, this message goes out before super.onResume runs.
        Map<String, String> map = new HashMap<>();
        map.put("state", "onResume");
        methodChannel.invokeMethod("androidState", map);
        super.onResume();

    }

    @Override
    protected void onRestart() {
        Log.d(TAG, " android MainActivity onRestart: ");
        super.onRestart();
    }

    /**
     * The "package:<name>" URI opens this app's own system details page. The user can grant
     * permissions there that can no longer be requested from a dialog.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // ############### method channel ###############
        // flutter搜索设备是通过搜索和回调 搜索sdk提供
        final String CHANNELNAME = "samples.flutter.dev/scan";
        // Dart's invokeMethod calls on this name reach the handler registered below.
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNELNAME);

        flutterEngine.getPlugins().add(new MyFlutterPlugin());

        // Only "allow_state" keeps its result in mResult, so the permission reply sent later from
        // onRequestPermissionsResult goes to it whatever calls arrive in between.
        methodChannel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                // These two methods are accepted but do nothing here. Unlike unknown names, they
                // do not report notImplemented.
                case "setFullScreen":
                case "startClear":
                    break;
                case "init_channel":
                    initChannel();

                    break;
                // 搜索设备
                case "lanSearchStart":
                    Integer waitTime = call.argument("waitTime");
                    // 前置操作，先注册扫描结果回调，否则拿不到局域网内的回包数据
                    registerScanCallback();
                    // Each start replaces mScanCallback with a new one, so results go only to the
                    // callback from the latest search. Only a return code of 0 counts as success,
                    // and every other code reaches Dart as -1.
                    int resultCode = NetUtils.lanSearchStart(waitTime, mScanCallback);
                    Log.d("flutter", "resultCode : " + resultCode);
                    if(resultCode ==0){
                        result.success(0);
                    }else {
                        result.success(-1);
                    }
                    break;

                // 停止搜索
                case "lanSearchStop":
                    Log.d("TAG", "lanSearchStop \u6267\u884c\u4e86: ");
                    NetUtils.lanSearchStop();
                    result.success("success");
                    break;
                // 添加Wifi设备配网
                case "lanSetWifiParam":
                    // All three arguments come as strings, and the wait time is turned into a
                    // number here. For example, "30" becomes 30.
                    String lanSetWifiParamWaitingTime = call.argument("SetWifiWaitTime");
                    String lanSetWifiParamSsId =  call.argument("SetWifiSsId");
                    String lanSetWifiParamPass = call.argument("SetWifiPass");
                    int res = NetUtils.lanSetWifiParam(Integer.parseInt(lanSetWifiParamWaitingTime), lanSetWifiParamSsId, lanSetWifiParamPass);
                    Log.d(TAG, "configureFlutterEngine: lanSetWifiParam res = " + res);
                    // Success is tested differently from lanSearchStart: any result of zero or
                    // more counts. For example, 3 gives 0 and -2 gives -1.
                    if(res >=0){
                        // 成功
                        result.success(0);
                    }else{
                        // 失败
                        result.success(-1);
                    }
                    break;
                case "open_state":
                    String open_state = call.argument("open_state_info");
                    if (Boolean.parseBoolean(open_state)) {
                        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // A true result means the user has denied storage access before. In that
                        // case the dialog is shown again with request code 200. Otherwise the user
                        // is sent to the app settings page.
                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (showRationale) {
                            Log.d(TAG, "configureFlutterEngine: \u6743\u9650\u672a\u88ab\u6c38\u4e45\u62d2\u7edd");
                            requestPermissions(permissions, 200);
                        } else {
                            Log.d(TAG, "configureFlutterEngine: \u6743\u9650\u88ab\u6c38\u4e45\u62d2\u7edd ");
                            openAppSettings();
                        }
                        Log.d(TAG, "Boolean.parseBoolean(open_state: ");
                    }

                    break;
                // 允许 申请权限
                case "allow_state":
                    Log.d(TAG, "configureFlutterEngine: ALLOW_STATE 111 ");
                    String allow_state = call.argument("allow_state_info");
                    Log.d(TAG, "configureFlutterEngine: ALLOW_STATE = " + allow_state);
                    // Only a true value asks for permissions. A false value logs and does not
                    // reply to result.
                    if (Boolean.parseBoolean(allow_state)) {
                        // 将当前结果 赋值给全局变量
                        mResult = result;
                        ActivityCompat.requestPermissions(this, getMyPermission(), 100);
                        Log.d(TAG, "allow_state : true");
                    } else {
                        Log.d(TAG, "allow_state : false: ");
                    }

                    break;

                default:
                    result.notImplemented();
            }
        });

        channelHandler = new MyMethodChannelHandler(flutterEngine.getDartExecutor().getBinaryMessenger());

    }

    private void registerScanCallback() {
        Log.d("flutter", "registerScanCallback \u8c03\u7528: ");
        // onEvent may run on a thread other than the main one, so the handling is posted to the
        // main looper, where Flutter's method channels must be used.
        mScanCallback = new NetUtils.CBScanEvent() {
            @Override
            public void onEvent(String cloudId, String ipAddr, int devType, String version, String model, String hid, String mac, int odmId, int netFamily, int serverId) {
                new Handler(Looper.getMainLooper()).post(() -> {
                // After the activity is destroyed there is no engine to send the result to.
                if (getFlutterEngine() == null) {
                    return;
                }
                // A new channel object is created for each device. The map keys are fixed names
                // that Dart reads, and three of them use different casing from the parameters:
                // cloudID, odmID and serverID.
                MethodChannel scanCallbackChannel = new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "samples.flutter.dev/scan_callback");
                Map<String, Object> map = new HashMap<>();
                map.put("cloudID", cloudId);
                map.put("ipAddr", ipAddr);
                map.put("devType", devType);
                map.put("version", version);
                map.put("model", model);
                map.put("mac", mac);
                map.put("hid", hid);
                map.put("odmID", odmId);
                map.put("netFamily", netFamily);
                map.put("serverID", serverId);
                scanCallbackChannel.invokeMethod("onScanResult", map);
                });
            }
        };


    }




}
