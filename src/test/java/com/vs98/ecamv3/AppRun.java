/*
 * Runs the whole app in one Robolectric test: a CameraStandIn serves as the device, and a shadow
 * AudioRecord source paces the microphone. An AudioTrack listener and DartSide's callback print
 * what the app plays and what it sends to Dart. run sets this up once, then for each script line
 * swaps in $DEVICE_HOST, $DEVICE_PORT and $RECORDING(...), skips blank and # lines, calls step,
 * and drains the main looper before the next line. The steps share the activity, its controller,
 * the Flutter engine, the content layout and the last platform view created.
 */
package com.vs98.ecamv3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vs98.PlaySDK.GL2JNIView;
import com.vs98.stubs.CameraStandIn;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The start: launches MainActivity under Robolectric and plays the Dart side and the Android host
 * from the script file named by -Dscript, one step a line (see README). It prints every step, every
 * reply and every call into Dart. Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FlutterEngine engine;
    private FrameLayout content;
    /**
     * Set by the view step and used by touch, screen and dispose; a later view step replaces it.
     */
    private PlatformView platformView;
    /**
     * Time of the last touch event sent; it only moves forward, across touch steps too.
     */
    private long eventTime;
    private CameraStandIn camera;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        // Without a script there is nothing to run, so the test fails at once rather than passing
        // empty.
        if (script == null) {
            throw new IllegalArgumentException("give the script file with -Dscript=FILE");
        }
        camera = new CameraStandIn(null, System.out);
        System.setProperty("stubs.device", camera.address());
        print("camera stand-in on " + camera.address());
        // Robolectric's AudioRecord reads return at once; this microphone takes as long as the
        // samples last (16-bit mono at 8000 Hz: 16 bytes a millisecond) and hears silence.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // A 640-byte chunk, the size the player reads, takes 40 ms; an interrupt ends
                    // the read with 0 bytes.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });

        ShadowAudioTrack.addAudioDataListener((track, data, format) -> print("sound: " + data.length
                + " bytes, " + format.getSampleRate() + " Hz, " + format.getChannelCount() + " ch, encoding " + format.getEncoding()));
        DartSide side = new DartSide((channel, method, arguments) ->
                print("dart <- " + channel + " " + method + " " + format(arguments)));
        // DartSide has started MainActivity; its controller and activity are kept for the pause,
        // resume, rotate and permissions steps.
        controller = side.controller;
        activity = side.activity;
        engine = activity.getFlutterEngine();
        // Platform views are added to this layout, which is the activity's content, so they are
        // laid out inside it.
        content = new FrameLayout(activity);
        activity.setContentView(content);
        idle();

        // Placeholders are replaced before the blank and # checks, so a line that resolves to
        // empty is skipped.
        for (String raw : Files.readAllLines(Paths.get(script))) {
            String line = raw.replace("$DEVICE_HOST", camera.host())
                    .replace("$DEVICE_PORT", String.valueOf(camera.port())).trim();
            line = recording(line);
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            print("> " + line);
            step(line);
            // Draining the main looper after each step lets replies and posted UI work land before
            // the next line runs.
            idle();
        }
        camera.close();
    }

    private void step(String line) throws Exception {
        // The line is split into at most four words, so a call's JSON arguments keep their spaces,
        // whole in w[3]: call CHANNEL METHOD {...}.
        String[] w = line.split("\\s+", 4);
        switch (w[0]) {
            case "call": {
                Object args = w.length > 3 ? toJava(new JSONObject(w[3])) : null;
                String name = w[1] + " " + w[2];
                DartExecutor.Reply reply = engine.getDartExecutor().call(w[1], w[2], args);
                idle();
                // A reply with no kind after the looper has drained is still open; whenAnswered
                // prints it whenever it comes.
                if (reply.kind() != null) {
                    print("reply " + name + ": " + replyText(reply));
                } else {
                    print("reply " + name + ": none yet");
                    reply.whenAnswered(() -> print("reply (later) " + name + ": " + replyText(reply)));
                }
                break;
            }
            case "view":
                // view TYPE ID: the registry makes the platform view for that type, and the view
                // joins the content layout.
                platformView = engine.getPlatformViewRegistry().createView(activity, w[1], Integer.parseInt(w[2]), null);
                content.addView(platformView.getView());
                print("view created: " + platformView.getClass().getSimpleName());
                break;
            case "dispose":
                content.removeView(platformView.getView());
                platformView.dispose();
                print("view disposed");
                break;
            case "touch":
                // Touch needs more than four words, so it gets the whole line split again.
                touch(line.split("\\s+"));
                break;
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            case "rotate": {
                // A word starting with land gives landscape and anything else portrait; the
                // configuration is copied after the qualifiers change, so the activity gets the
                // new orientation.
                RuntimeEnvironment.setQualifiers(w[1].startsWith("land") ? "+land" : "+port");
                Configuration config = new Configuration(activity.getResources().getConfiguration());
                controller.configurationChange(config);
                break;
            }
            case "grant":
                shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(w[1]);
                break;
            case "permissions": {
                // Answers only the latest request, with all of its permissions granted or all
                // denied. Granted ones are also granted to the application first, so a check made
                // while handling the result agrees with it.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request == null) {
                    print("no permission request to answer");
                    break;
                }
                boolean granted = "granted".equals(w[1]);
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                if (granted) {
                    shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            }
            case "wait":
                // The condition never holds, so this waits the whole time given.
                DartSide.waitUntil(Long.parseLong(w[1]), () -> false);
                break;
            case "screen":
                screen();
                break;
            case "camera": // camera close: the camera goes away
                camera.close();
                print("camera stand-in closed");
                break;
            default:
                print("unknown step: " + line);
        }
    }

    /** $RECORDING(FOLDER) becomes the newest file in FOLDER with no extension, as recordings are named. */
    private static String recording(String line) {
        // Only the first $RECORDING(...) in a line is replaced.
        Matcher m = Pattern.compile("\\$RECORDING\\(([^)]*)\\)").matcher(line);
        if (!m.find()) {
            return line;
        }
        File newest = null;
        // listFiles gives null for a missing folder, which counts as empty; with no file found,
        // the placeholder becomes an empty string. Ties in lastModified keep the file listed
        // first.
        File[] files = new File(m.group(1)).listFiles((dir, name) -> !name.contains("."));
        for (File f : files == null ? new File[0] : files) {
            if (newest == null || f.lastModified() > newest.lastModified()) {
                newest = f;
            }
        }
        return line.replace(m.group(0), newest == null ? "" : newest.getPath());
    }

    /** touch tap X Y | drag X1 Y1 X2 Y2 | fling X1 Y1 X2 Y2 | pinch X Y D1 D2 */
    private void touch(String[] w) {
        View view = platformView == null ? null : platformView.getView();
        if (view == null) {
            print("no view to touch");
            return;
        }
        // The numbers start at the third word; tap uses two of them, and the other gestures four.
        float[] v = new float[w.length - 2];
        for (int i = 0; i < v.length; i++) {
            v[i] = Float.parseFloat(w[i + 2]);
        }
        // Events never go back in time, even when the clock has not moved since the last touch
        // step.
        eventTime = Math.max(eventTime, SystemClock.uptimeMillis());
        long down = eventTime;
        switch (w[1]) {
            case "tap":
                send(view, down, MotionEvent.ACTION_DOWN, v[0], v[1]);
                send(view, down, MotionEvent.ACTION_UP, v[0], v[1]);
                break;
            case "drag":
            case "fling": {
                // Ten moves along a straight line: a drag spaces them 100 ms apart (1 s in all), a
                // fling 5 ms (50 ms). From 0,0 to 100,0 the moves land at x = 10, 20, ..., 100,
                // all sharing the one down time.
                long step = "drag".equals(w[1]) ? 100 : 5;
                send(view, down, MotionEvent.ACTION_DOWN, v[0], v[1]);
                for (int i = 1; i <= 10; i++) {
                    eventTime += step;
                    send(view, down, MotionEvent.ACTION_MOVE, v[0] + (v[2] - v[0]) * i / 10, v[1] + (v[3] - v[1]) * i / 10);
                }
                send(view, down, MotionEvent.ACTION_UP, v[2], v[3]);
                break;
            }
            case "pinch": {
                // The first finger goes down at X − D1/2. Touch.two gets X, Y and the current
                // distance, which runs from D1 to D2 over ten moves 20 ms apart.
                send(view, down, MotionEvent.ACTION_DOWN, v[0] - v[2] / 2, v[1]);
                send2(view, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), v, v[2]);
                for (int i = 1; i <= 10; i++) {
                    eventTime += 20;
                    send2(view, down, MotionEvent.ACTION_MOVE, v, v[2] + (v[3] - v[2]) * i / 10);
                }
                // The second pointer lifts at distance D2, then the first at X − D2/2 to match.
                send2(view, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), v, v[3]);
                send(view, down, MotionEvent.ACTION_UP, v[0] - v[3] / 2, v[1]);
                break;
            }
            default:
                print("unknown touch: " + w[1]);
        }
    }

    /**
     * Both helpers stamp each event with the current eventTime and the gesture's shared down time.
     */
    private void send(View view, long down, int action, float x, float y) {
        Touch.one(view, down, eventTime, action, x, y);
    }

    private void send2(View view, long down, int action, float[] v, float dist) {
        Touch.two(view, down, eventTime, action, v[0], v[1], dist);
    }

    private void screen() {
        if (platformView != null && platformView.getView() != null) {
            View view = platformView.getView();
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            print("screen: view " + view.getWidth() + "x" + view.getHeight()
                    + (lp == null ? "" : " (layout " + lp.width + "x" + lp.height + ")"));
            // Renderer state is printed only for the GL player view.
            if (view instanceof GL2JNIView && ((GL2JNIView) view).renderer != null) {
                GL2JNIView.Renderer r = ((GL2JNIView) view).renderer;
                print("screen: renderer type " + r.getgType() + ", angles " + r.mAngleX + "," + r.mAngleY
                        + ", zoom " + r.zoom + " [" + r.minZoom + "," + r.maxZoom + "], port " + r.avHandle);
            }
        } else {
            print("screen: no player view");
        }
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        for (NotificationChannelGroup g : nm.getNotificationChannelGroups()) {
            print("screen: notification group " + g.getId() + " \"" + g.getName() + "\"");
        }
        for (NotificationChannel c : nm.getNotificationChannels()) {
            print("screen: notification channel " + c.getId() + " \"" + c.getName() + "\" group " + c.getGroup()
                    + " importance " + c.getImportance() + " sound " + c.getSound());
        }
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity consumes intents newest first; adding each one at the front puts
        // them back in start order, and each is printed by only one screen step.
        for (Intent i; (i = shadowOf((Activity) activity).getNextStartedActivity()) != null; ) {
            started.add(0, i);
        }
        for (Intent i : started) {
            print("screen: started activity " + i.getAction() + " " + i.getData());
        }
    }

    private static void idle() {
        // Runs every task that is due now on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String replyText(DartExecutor.Reply reply) {
        // A success prints just the value; errors and other kinds lead with the kind.
        return DartExecutor.Reply.SUCCESS.equals(reply.kind()) ? format(reply.value()) : reply.kind() + " " + format(reply.value());
    }

    /** JSON to the values Dart sends: maps, lists, numbers, strings, and "hex:..." as byte[]. */
    private static Object toJava(Object json) throws Exception {
        // LinkedHashMap keeps the JSON key order.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject o = (JSONObject) json;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, toJava(o.get(k)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        // For example "hex:0aff" becomes {0x0a, (byte) 0xff}; an odd last digit is dropped.
        if (json instanceof String && ((String) json).startsWith("hex:")) {
            String hex = ((String) json).substring(4);
            byte[] b = new byte[hex.length() / 2];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return b;
        }
        // JSONObject.NULL becomes null; numbers, strings and booleans pass through as org.json
        // parsed them.
        return json == JSONObject.NULL ? null : json;
    }

    private static String format(Object value) {
        if (value instanceof byte[]) {
            byte[] b = (byte[]) value;
            return "byte[" + b.length + "] " + CameraStandIn.hex(b);
        }
        if (value instanceof Map) {
            // sb.length() > 1 means an entry already follows the brace, so commas go only between
            // entries: {a=1, b=2}.
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(format(e.getValue()));
            }
            return sb.append('}').toString();
        }
        return String.valueOf(value);
    }

    /**
     * Synchronized so that lines printed from different threads do not interleave; the flush keeps
     * the output current even if the run dies midway.
     */
    private static synchronized void print(String s) {
        System.out.println(s);
        System.out.flush();
    }
}
