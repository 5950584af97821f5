package com.selvinex;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the extensions' tests: an Activity, the script each extension injects, the
 * events it sends and the arguments that its onSuccess and onFail functions get, in order.
 */
public class TestHost implements SelvinexExtension.Host {

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final List<String> scripts = new ArrayList<>();
    public final List<String> events = new ArrayList<>();
    public final List<Object[]> successes = new ArrayList<>();
    public final List<Object[]> failures = new ArrayList<>();
    public final SelvinexFunction onSuccess = (args, callback) -> successes.add(args);
    public final SelvinexFunction onFail = (args, callback) -> failures.add(args);
    private final PausedExecutorService background = new PausedExecutorService();

    public TestHost() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        SelvinexExtension.host = this;
    }

    /** Runs the main looper and the AsyncTasks until both are done. */
    public void idle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void eval(SelvinexExtension extension, String code) {
        scripts.add(code);
    }

    @Override
    public void notifyEvent(SelvinexExtension extension, String event, Object... args) {
        StringBuilder line = new StringBuilder(event);
        for (Object arg : args) {
            line.append(' ').append(arg);
        }
        events.add(line.toString());
    }
}
