// Stand-in for the Everyplay SDK (screen recording and sharing service), which no registry serves.
// It keeps the settings and the recording state; no screen is captured and no video is encoded:
// a stopped recording leaves a file of placeholder bytes where the SDK keeps its sessions.
package com.everyplay.Everyplay;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Everyplay {

    static String clientId;
    static String clientSecret;
    static String redirectUri;
    static int targetFPS;
    static int motionFactor;
    static int maxRecordingMinutesLength;
    static boolean lowMemoryDevice;
    static boolean disableSingleCoreDevices;

    private static IEveryplayListener listener;
    private static Activity activity;
    private static boolean recording;
    private static boolean paused;
    private static long session;

    public static void configureEveryplay(String clientId, String clientSecret, String redirectUri) {
        Everyplay.clientId = clientId;
        Everyplay.clientSecret = clientSecret;
        Everyplay.redirectUri = redirectUri;
    }

    public static void initEveryplay(IEveryplayListener listener, Activity activity) {
        Everyplay.listener = listener;
        Everyplay.activity = activity;
        listener.onEveryplayReadyForRecording(isRecordingSupported() ? 1 : 0);
    }

    public static void setTargetFPS(int fps) {
        targetFPS = fps;
    }

    public static void setMotionFactor(int factor) {
        motionFactor = factor;
    }

    public static void setMaxRecordingMinutesLength(int minutes) {
        maxRecordingMinutesLength = minutes;
    }

    public static void setLowMemoryDevice(boolean lowMemory) {
        lowMemoryDevice = lowMemory;
    }

    public static void setDisableSingleCoreDevices(boolean disable) {
        disableSingleCoreDevices = disable;
    }

    public static void startRecording() {
        recording = true;
        paused = false;
        session = System.currentTimeMillis();
        listener.onEveryplayRecordingStarted();
    }

    /** Ends the recording and leaves its video in sessions/&lt;session&gt;/ of the external cache dir. */
    public static void stopRecording() {
        recording = false;
        paused = false;
        File dir = new File(activity.getExternalCacheDir(), "sessions" + File.separator + session);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.mp4"))) {
            out.write(("Everyplay stand-in recording " + session).getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
        listener.onEveryplayRecordingStopped();
    }

    public static void pauseRecording() {
        paused = true;
    }

    public static void resumeRecording() {
        paused = false;
    }

    public static boolean isRecording() {
        return recording;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static boolean isRecordingSupported() {
        return true;
    }

    public static boolean isSingleCoreDevice() {
        return Runtime.getRuntime().availableProcessors() == 1;
    }
}
