/*
 * Runs the four extensions off a device. main hands a calls file to JUnit, whose Robolectric
 * runner builds an Activity and installs this class as the extensions' host and a tone generator
 * as the microphone. It then creates each extension and keeps, by name, those that initialize.
 * Each line of the calls file has its placeholders replaced and runs as a pause, a resume or a
 * reflective call on an annotated method. After each line, the main looper and the paused
 * background executor are drained in turn until no task is left, and the host callbacks print
 * injected function names, events and callback arguments.
 */
package com.selvinex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.selvinex.SelvinexExtension;
import com.selvinex.SelvinexExtensionMethod;
import com.selvinex.SelvinexFunction;
import com.selvinex.extension.audiorec.SelvinexExtensionAudioRec;
import com.selvinex.extension.detection.SelvinexExtensionDetection;
import com.selvinex.extension.videorec.SelvinexExtensionVideoRec;
import com.selvinex.extension.webviewcapture.SelvinexExtensionWebviewCapture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does the script host's part for the four extensions, with Robolectric as Android: creates an
 * Activity and the extensions, prints what they inject and send, and runs the calls of a file,
 * one a line: {@code <extension name> <method> <JSON array of the script arguments>}, or
 * {@code pause} / {@code resume}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example implements SelvinexExtension.Host {

    public static void main(String[] args) {
        // The path goes through a system property because JUnit creates and runs the test itself,
        // passing it no arguments.
        System.setProperty("selvinex.calls", args[0]);
        Result result = new JUnitCore().run(Example.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        // The exit status is 0 only when the run had no failures; their stack traces are printed
        // first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * LinkedHashMap keeps the extensions in load order, so pause and resume reach them in that
     * order.
     */
    private final Map<String, SelvinexExtension> extensions = new LinkedHashMap<>();
    /**
     * AsyncTask work is held here and runs only when runAll is called after each line.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private Activity activity;

    @Test
    public void run() throws Exception {
        // Robolectric deletes its own folders at exit; this one stays, so the saved files are left.
        Path storage = Files.createTempDirectory("selvinex-storage");
        // Public external storage is pointed at the temporary folder, so saved files end up there.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        System.out.println("External files in " + storage);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowAudioRecord.setSource(new Microphone());
        SelvinexExtension.host = this;
        for (Class<? extends SelvinexExtension> type : List.of(SelvinexExtensionAudioRec.class,
                SelvinexExtensionDetection.class, SelvinexExtensionVideoRec.class, SelvinexExtensionWebviewCapture.class)) {
            // An extension that throws anything while being constructed or initialized is reported
            // and left out, so later lines naming it print "is not loaded".
            try {
                SelvinexExtension extension = type.getConstructor().newInstance();
                extension.initialize();
                extensions.put(extension.getExtensionName(), extension);
            } catch (Throwable e) {
                System.out.println(type.getSimpleName() + " could not initialize: " + e);
            }
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("selvinex.calls")))) {
            // The placeholders let a calls file name folders that are known only once the Activity
            // exists.
            line = line.trim().replace("{files}", activity.getFilesDir().getPath())
                    .replace("{externalFiles}", activity.getExternalFilesDir(null).getPath())
                    .replace("{externalCache}", activity.getExternalCacheDir().getPath());
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("pause")) {
                extensions.values().forEach(SelvinexExtension::onActivityPause);
            } else if (line.equals("resume")) {
                extensions.values().forEach(SelvinexExtension::onActivityResume);
            } else {
                // Splitting into at most three parts keeps spaces inside the JSON array intact.
                call(line.split(" ", 3));
            }
            // A looper callback can queue background work, and background work can post back to
            // the looper, so the two are drained in turn until a pass of the executor runs
            // nothing.
            do {
                shadowOf(Looper.getMainLooper()).idle();
            } while (background.runAll() > 0);
        }
    }

    private void call(String[] parts) throws Exception {
        SelvinexExtension extension = extensions.get(parts[0]);
        if (extension == null) {
            System.out.println("  " + parts[0] + " is not loaded");
            return;
        }
        Method method = null;
        // If several annotated overloads share the name, whichever getMethods lists last is used.
        for (Method candidate : extension.getClass().getMethods()) {
            if (candidate.getName().equals(parts[1]) && candidate.isAnnotationPresent(SelvinexExtensionMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            System.out.println("  no such extension method");
            return;
        }
        // A line with no third part calls the method with no script arguments.
        JSONArray json = new JSONArray(parts.length > 2 ? parts[2] : "[]");
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        int functions = 0;
        // SelvinexFunction parameters get printing callbacks, the first named onSuccess and any
        // later one onFail. Every other parameter takes the next JSON element in order, and opt
        // gives null past the end. For types (function, function, String, Map) and ["a",{}], the
        // arguments are onSuccess, onFail, "a" and an empty HashMap.
        for (int i = 0, next = 0; i < types.length; i++) {
            args[i] = types[i] == SelvinexFunction.class ? function(functions++ == 0 ? "onSuccess" : "onFail")
                    : value(json.opt(next++));
        }
        try {
            // Exceptions thrown inside the method are printed rather than failing the run.
            // Argument mismatches raised by invoke itself propagate and fail the test.
            Object result = method.invoke(extension, args);
            if (method.getReturnType() != void.class) {
                System.out.println("  returns " + result);
            }
        } catch (InvocationTargetException e) {
            System.out.println("  throws " + e.getCause());
        }
    }

    private static SelvinexFunction function(String name) {
        return (args, callback) -> {
            System.out.println("  " + name + " " + Arrays.deepToString(args));
            // Each call is answered at once by passing null to the given callback.
            callback.callback(null);
        };
    }

    /**
     * JSONObjects become HashMaps, converted recursively, and JSON null becomes Java null. Arrays
     * and scalars pass through unchanged, so a nested JSONArray stays a JSONArray.
     */
    private static Object value(Object json) {
        if (json instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, value(((JSONObject) json).opt(key)));
            }
            return map;
        }
        return json == JSONObject.NULL ? null : json;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void eval(SelvinexExtension extension, String code) {
        // Block comments are removed first, so names inside them are not counted. Each "name:
        // function" or "name:function" then adds its name; for example, "saveImage: function("
        // adds " saveImage".
        Matcher functions = Pattern.compile("(\\w+): ?function").matcher(code.replaceAll("/\\*.*?\\*/", ""));
        StringBuilder names = new StringBuilder();
        while (functions.find()) {
            names.append(' ').append(functions.group(1));
        }
        System.out.println(extension.getExtensionName() + " injects Cocoon." + extension.getExtensionName() + ":" + names);
    }

    @Override
    public void notifyEvent(SelvinexExtension extension, String event, Object... args) {
        System.out.println("  " + extension.getExtensionName() + " event " + event + " " + Arrays.deepToString(args));
    }

    /** A microphone stand-in: a 440 Hz tone, read at the pace a real one gives it. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Counts samples across reads, so the sine wave continues without a jump from one buffer
         * to the next.
         */
        private long sample;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Writes whole 16-bit samples, low byte first. With an odd size, the last byte is left
            // untouched.
            for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                // Sample n is 8000 · sin(2π · 440 · n / 44100); for n = 25 the angle is about
                // 1.567 rad, giving about 7999.
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100));
                data[i] = (byte) value;
                data[i + 1] = (byte) (value >> 8);
            }
            try {
                // The sleep lasts size / 2 samples at 44100 per second, so a request of fewer than
                // 88 bytes sleeps 0 ms.
                Thread.sleep(size / 2 * 1000L / 44100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Every requested byte is reported as read.
            return size;
        }
    }
}
