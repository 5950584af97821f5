/*
 * Feeds images as base64 data URLs to the face detection extension and checks the map its success
 * callback gets: a face box, eye and mouth points inside it, and a rotation. The detector needs
 * JavaCV's native libraries. setUp records whether initialize could load them, and each test then
 * expects either real results or the "cannot be initialized" failure. Each detect is followed by
 * host.idle, so its callbacks have arrived before the asserts read them.
 */
package com.selvinex.extension.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.selvinex.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelvinexExtensionDetectionTest {

    /** JavaCV's natives for these versions were published for x86_64 only. */
    private static final boolean NATIVES_PUBLISHED = System.getProperty("os.arch").matches("amd64|x86_64");
    /**
     * The failure message expected from detect when the natives did not load.
     */
    private static final String NOT_INITIALIZED = "Face detection cannot be initialized.";

    private TestHost host;
    private SelvinexExtensionDetection detection;
    private boolean loaded;

    @Before
    public void setUp() {
        host = new TestHost();
        detection = new SelvinexExtensionDetection();
        // A missing native library shows up as one of these two errors from initialize. The assert
        // below fails the test if the natives are missing on x86_64 or do load on another
        // architecture.
        try {
            detection.initialize();
            loaded = true;
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            loaded = false;
        }
        assertEquals(NATIVES_PUBLISHED, loaded);
    }

    private void detect(String image) {
        detection.detect(host.onSuccess, host.onFail, image, new HashMap<String, Object>());
        host.idle();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> parent, String key) {
        return (Map<String, Object>) parent.get(key);
    }

    /**
     * Widens whatever Number type the result holds to float, so Integer and Double coordinates
     * compare alike.
     */
    private static float number(Map<String, Object> map, String key) {
        return ((Number) map.get(key)).floatValue();
    }

    @Test
    public void findsTheFaceWithItsEyesAndMouth() throws Exception {
        byte[] jpeg = getClass().getResourceAsStream("/face.jpg").readAllBytes();
        detect("data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP));
        // Without the natives, detect must still answer, through onFail.
        if (!loaded) {
            assertEquals(NOT_INITIALIZED, host.failures.get(0)[0]);
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> face = map((Map<String, Object>) host.successes.get(0)[0], "face");
        float left = number(face, "x");
        float top = number(face, "y");
        // Right and bottom come from x + width and y + height, so the points below can be checked
        // against the box.
        float right = left + number(face, "width");
        float bottom = top + number(face, "height");
        // Each edge may be off by up to 10 pixels, so small shifts in the detector's output still
        // pass.
        assertEquals(70, left, 10);
        assertEquals(67, top, 10);
        assertEquals(183, right, 10);
        assertEquals(180, bottom, 10);

        Map<String, Object> leftEye = map(map(face, "eyes"), "left");
        Map<String, Object> rightEye = map(map(face, "eyes"), "right");
        Map<String, Object> mouth = map(face, "mouth");
        // Each of the three points must lie strictly inside the face box.
        for (Map<String, Object> point : new Map[]{leftEye, rightEye, mouth}) {
            assertTrue(number(point, "x") > left && number(point, "x") < right);
            assertTrue(number(point, "y") > top && number(point, "y") < bottom);
        }
        // The left eye must have the smaller x, so "left" means left in the image. The mouth must
        // have a larger y than both eyes, since y grows downward.
        assertTrue(number(leftEye, "x") < number(rightEye, "x"));
        assertTrue(number(mouth, "y") > number(leftEye, "y"));
        assertTrue(number(mouth, "y") > number(rightEye, "y"));
        // The rotation must come boxed as a Double.
        assertTrue(face.get("rotation") instanceof Double);
    }

    @Test
    public void failsOnWhatHoldsNoFace() throws Exception {
        // A plain gray 120 by 120 image, which holds no face.
        Bitmap plain = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.GRAY);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        plain.compress(Bitmap.CompressFormat.PNG, 100, png);
        String noFace = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        // Called from the script's thread, both calls wait on the main looper; each answers its own caller.
        List<Object[]> firstFailures = new ArrayList<>();
        Thread script = new Thread(() -> {
            // The first call's failures go to their own list, so its answer can be told apart from
            // the second call's.
            detection.detect(host.onSuccess, (args, callback) -> firstFailures.add(args), noFace, new HashMap<>());
            detection.detect(host.onSuccess, host.onFail, "not an image", new HashMap<>());
        });
        script.start();
        // The script thread is joined before host.idle, so both calls are issued before any queued
        // callback runs.
        script.join();
        host.idle();
        // With the natives loaded, an image without a face fails as "No faces detected"; without
        // them, the init failure is expected.
        assertEquals(loaded ? "No faces detected" : NOT_INITIALIZED, firstFailures.get(0)[0]);
        assertEquals("Cannot decode Base64 image.", host.failures.get(0)[0]);
        // Only the undecodable string's failure may reach host.onFail, since the first call's
        // failure went to its own list.
        assertEquals(1, host.failures.size());
        assertTrue(host.successes.isEmpty());
    }
}
