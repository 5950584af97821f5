/*
 * Checks the webview capture extension: the script API it injects, saving a base64 image under the
 * app's files folder, and loading a saved image back as a data URL. Saving is checked with and
 * without a thumbnail size, with the format taken from the file extension, and with a gallery
 * copy. setUp builds a 4 by 2 red PNG with one blue pixel, and every save sends that image.
 */
package com.selvinex.extension.webviewcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.selvinex.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import javax.script.ScriptEngine;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelvinexExtensionWebviewCaptureTest {

    private static final String PNG_PREFIX = "data:image/png;base64,";

    private TestHost host;
    private SelvinexExtensionWebviewCapture capture;
    private String image;

    @Before
    public void setUp() {
        host = new TestHost();
        capture = new SelvinexExtensionWebviewCapture();
        capture.initialize();
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        bitmap.setPixel(3, 1, Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        image = PNG_PREFIX + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Builds the options from fileName plus alternating key and value pairs, then runs host.idle
     * so the callback has arrived before the caller checks it.
     */
    private void save(String fileName, Object... more) {
        HashMap<String, Object> options = new HashMap<>();
        options.put("fileName", fileName);
        for (int i = 0; i < more.length; i += 2) {
            options.put((String) more[i], more[i + 1]);
        }
        capture.saveImage(host.onSuccess, host.onFail, image, options);
        host.idle();
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }

    @Test
    public void injectsItsScriptApi() throws Exception {
        // Nashorn runs the first injected script against a bare window object; both functions must
        // then be defined on window.Cocoon.WebviewCapture.
        ScriptEngine js = new NashornScriptEngineFactory().getScriptEngine();
        js.eval("var window = {};");
        js.eval(host.scripts.get(0));
        assertEquals("function", js.eval("typeof window.Cocoon.WebviewCapture.saveImage"));
        assertEquals("function", js.eval("typeof window.Cocoon.WebviewCapture.loadImage"));
    }

    @Test
    public void savesAndLoadsImages() throws Exception {
        // The thumbnail sizes are passed as doubles, as script numbers arrive. The file must be 2
        // by 1, at the relative name resolved under getFilesDir, inside a new shots folder.
        save("shots/a.png", "thumbWidth", 2.0, "thumbHeight", 1.0);
        String path = (String) host.successes.get(0)[0];
        assertEquals(new File(host.activity.getFilesDir(), "shots/a.png").getPath(), path);
        assertSize(2, 1, BitmapFactory.decodeFile(path));

        // Without thumbnail options, the full 4 by 2 image is kept.
        save("b.png");
        assertSize(4, 2, BitmapFactory.decodeFile((String) host.successes.get(1)[0]));

        // A .jpg name must produce a JPEG, which starts with the FF D8 start-of-image marker.
        save("c.jpg");
        byte[] jpeg = Files.readAllBytes(new File((String) host.successes.get(2)[0]).toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // A gallery copy must still be reported as a single success.
        save("d.png", "saveToGallery", true);
        assertEquals(4, host.successes.size());

        // Loading the thumbnail must answer with a PNG data URL of the 2 by 1 image, followed by
        // the path it was read from.
        capture.loadImage(host.onSuccess, host.onFail, path);
        host.idle();
        Object[] loaded = host.successes.get(4);
        String data = (String) loaded[0];
        assertTrue(data.startsWith(PNG_PREFIX));
        byte[] bytes = Base64.decode(data.substring(PNG_PREFIX.length()), Base64.DEFAULT);
        assertSize(2, 1, BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        assertEquals(path, loaded[1]);
        assertTrue(host.failures.isEmpty());
    }

    @Test
    public void reportsWhatCannotBeDone() {
        // A name leading out of the folder, an extension with no known format and a missing file
        // must each fail with a message naming the value.
        save("../a.png");
        save("a.gif");
        String missing = new File(host.activity.getFilesDir(), "missing.png").getPath();
        capture.loadImage(host.onSuccess, host.onFail, missing);
        host.idle();
        assertEquals("Invalid file name: ../a.png", host.failures.get(0)[0]);
        assertEquals("Unknown image format: a.gif", host.failures.get(1)[0]);
        assertEquals("File doesn't exist: " + missing, host.failures.get(2)[0]);
        assertTrue(host.successes.isEmpty());
    }
}
