/*
 * Launches MainActivity through DartSide for each test and checks the jobs it answers itself on
 * the scan channel. These are notification channels, permission requests whose replies wait for
 * the permission result, the app settings screen, error and not-implemented replies, lifecycle
 * reports to Dart, and configuration changes posted on the default EventBus.
 */
package com.vs98.ecamv3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** MainActivity's own jobs on channel samples.flutter.dev/scan, and its lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SCAN = "samples.flutter.dev/scan";
    private DartSide side;

    @Before
    public void launch() {
        side = new DartSide();
    }

    @Test
    public void initChannelCreatesTheGroupAndThreeChannelsWithTheAlarmSound() {
        side.call(SCAN, "init_channel", null);

        NotificationManager nm = side.activity.getSystemService(NotificationManager.class);
        assertEquals("MyGroupId", nm.getNotificationChannelGroups().get(0).getId());
        List<String> ids = new ArrayList<>();
        Uri sound = Uri.parse("android.resource://com.vs98.ecamv3/raw/notify_alarm");
        for (NotificationChannel c : nm.getNotificationChannels()) {
            ids.add(c.getId());
            assertEquals("MyGroupId", c.getGroup());
            assertEquals(NotificationManager.IMPORTANCE_HIGH, c.getImportance());
            assertEquals(sound, c.getSound());
        }
        // The notification manager's order is not relied on, so ids are sorted before the list is
        // compared.
        ids.sort(null);
        assertEquals(List.of("140299", "ecam_custom_sounds", "ecampro.oppo.push"), ids);
        assertNotEquals(0, side.activity.getResources().getIdentifier("notify_alarm", "raw", "com.vs98.ecamv3"));
    }

    @Test
    public void allowStateRequestsThePermissionsAndRepliesWhenTheAnswerComesAfterOtherCalls() {
        // A reply whose kind is still null has not been answered. allow_state stays open until
        // onRequestPermissionsResult comes with code 100.
        DartExecutor.Reply reply = side.call(SCAN, "allow_state", DartSide.args("allow_state_info", "true"));
        ShadowActivity.PermissionsRequest request = shadowOf(side.activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(side.activity.getMyPermission(), request.requestedPermissions);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        assertNull(reply.kind());
        // The channel keeps answering other calls while the allow_state reply is pending.
        assertEquals("success", side.call(SCAN, "lanSearchStop", null).value());

        // The results are DENIED for the first permission and 0 (GRANTED) for the rest. The reply
        // is GRANTED, so it does not come from the first entry.
        side.activity.onRequestPermissionsResult(100, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, 0, 0, 0});
        assertEquals(PackageManager.PERMISSION_GRANTED, reply.value());
    }

    @Test
    public void allowStateFalseAndOtherRequestCodesAnswerNothing() {
        DartExecutor.Reply reply = side.call(SCAN, "allow_state", DartSide.args("allow_state_info", "false"));
        assertNull(shadowOf(side.activity).getLastRequestedPermission());

        // Only code 100 answers allow_state, so a result for code 200 leaves the earlier reply
        // unanswered.
        side.activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(reply.kind());
    }

    @Test
    public void openStateOpensAppSettingsOrAsksAgainWhenARationaleIsDue() {
        // With no rationale due, open_state opens this package's app details settings and requests
        // nothing.
        side.call(SCAN, "open_state", DartSide.args("open_state_info", "true"));
        Intent settings = shadowOf(side.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", "com.vs98.ecamv3", null), settings.getData());
        assertNull(shadowOf(side.activity).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        side.call(SCAN, "open_state", DartSide.args("open_state_info", "true"));
        ShadowActivity.PermissionsRequest request = shadowOf(side.activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The permission request also shows up as the next started activity. No settings intent
        // follows it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(side.activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(side.activity).getNextStartedActivity());
    }

    @Test
    public void unknownMethodsAreNotImplementedThrowsAreErrorsAndViewCallsGetNoReply() {
        // "abc" is not a number, so the handler's failure comes back as an ERROR reply.
        assertEquals(DartExecutor.Reply.ERROR, side.call(SCAN, "lanSetWifiParam",
                DartSide.args("SetWifiWaitTime", "abc", "SetWifiSsId", "HomeNet", "SetWifiPass", "x")).kind());
        assertEquals(DartExecutor.Reply.NOT_IMPLEMENTED, side.call(SCAN, "noSuchMethod", null).kind());
        // setFullScreen gets neither a result nor NOT_IMPLEMENTED; its kind stays null.
        assertNull(side.call(SCAN, "setFullScreen", null).kind());
    }

    @Test
    public void lifecycleIsSentToDartAndConfigurationChangesArePosted() {
        // The launch in setUp already sent one onResume; pause and resume add onPause and
        // onResume, which makes three.
        side.controller.pause().resume();
        List<Object> states = side.callsTo("androidState");
        assertEquals(3, states.size());
        assertEquals("onResume", ((Map<?, ?>) states.get(0)).get("state"));
        assertEquals("onPause", ((Map<?, ?>) states.get(1)).get("state"));
        assertEquals("onResume", ((Map<?, ?>) states.get(2)).get("state"));

        ConfigSubscriber subscriber = new ConfigSubscriber();
        List<Configuration> posted = subscriber.posted;
        EventBus.getDefault().register(subscriber);
        try {
            // The default EventBus is process-wide, so the subscriber is unregistered in finally
            // and cannot receive posts in later tests.
            RuntimeEnvironment.setQualifiers("+land");
            side.controller.configurationChange(new Configuration(side.activity.getResources().getConfiguration()));
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
        assertEquals(1, posted.size());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, posted.get(0).orientation);
    }

    public static class ConfigSubscriber {
        final List<Configuration> posted = new ArrayList<>();

        @Subscribe
        public void onConfig(Configuration c) {
            posted.add(c);
        }
    }
}
