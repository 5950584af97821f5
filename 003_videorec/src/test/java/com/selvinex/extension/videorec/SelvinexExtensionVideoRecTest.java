package com.selvinex.extension.videorec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selvinex.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SelvinexExtensionVideoRecTest {

    private TestHost host;
    private SelvinexExtensionVideoRec videoRec;

    @Before
    public void setUp() {
        host = new TestHost();
        videoRec = new SelvinexExtensionVideoRec();
        videoRec.initialize();
    }

    /**
     * Builds an options map from alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key, and a non-String key throws
     * ClassCastException.
     */
    private static HashMap<String, Object> params(Object... keysAndValues) {
        HashMap<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    @Test
    public void setsUpRecordsSavesListsAndRemoves() {
        // Both the client id and the secret are given, so setup must answer with one success.
        videoRec.setup(host.onSuccess, host.onFail, params("clientId", "id", "clientSecret", "secret"));
        assertEquals(1, host.successes.size());

        // start takes no callbacks; its outcome is checked through isRecording and the events
        // list.
        videoRec.start(params("targetFPS", 30, "lowMemoryDevice", true, "disableSingleCoreDevices", false));
        assertTrue(videoRec.isRecording());
        // Pausing and resuming the Activity must pause and resume the recording, as isPaused
        // shows.
        videoRec.onActivityPause();
        assertTrue(videoRec.isPaused());
        videoRec.onActivityResume();
        assertFalse(videoRec.isPaused());
        videoRec.stop();
        assertEquals(Arrays.asList("start", "stop"), host.events);

        // With false there is no gallery insert. The clip must land at videorec/clip.mp4 in
        // external files, and every session folder must be left empty.
        videoRec.save(host.onSuccess, host.onFail, "clip", false);
        File clip = new File(host.activity.getExternalFilesDir(null), "videorec/clip.mp4");
        assertTrue(clip.exists());
        for (File session : new File(host.activity.getExternalCacheDir(), "sessions").listFiles()) {
            assertEquals(0, session.list().length);
        }

        videoRec.list(host.onSuccess, host.onFail);
        String entry = "file://" + clip.getAbsolutePath();
        // list's result is the third success, after setup and save.
        assertArrayEquals(new Object[]{entry}, (Object[]) host.successes.get(2)[0]);

        videoRec.remove(host.onSuccess, host.onFail, entry);
        assertFalse(clip.exists());
        // The four successes are setup, save, list and remove.
        assertEquals(4, host.successes.size());
        assertTrue(host.failures.isEmpty());
    }

    @Test
    public void savesTheLastRecording() throws Exception {
        File sessionsDir = new File(host.activity.getExternalCacheDir(), "sessions");
        // Each session's video holds the session's own name as its bytes, so the saved clip shows
        // which session was taken.
        for (String session : new String[]{"1", "2"}) {
            new File(sessionsDir, session).mkdirs();
            Files.write(new File(sessionsDir, session + "/screen.mp4").toPath(), session.getBytes());
        }
        // Whichever session the file system lists first is made the older one.
        File[] sessions = sessionsDir.listFiles();
        // A modification time of 0 makes this session the older one.
        new File(sessions[0], "screen.mp4").setLastModified(0);

        videoRec.save(host.onSuccess, host.onFail, "clip", false);
        File clip = new File(host.activity.getExternalFilesDir(null), "videorec/clip.mp4");
        // save must copy the video modified most recently, here the one not set to 0.
        assertEquals(sessions[1].getName(), new String(Files.readAllBytes(clip.toPath())));
    }

    @Test
    public void reportsWhatCannotBeDone() {
        // Each setup lacks one of the two required settings and must fail naming it. save fails
        // because no session exists yet, and remove fails because the path does not exist.
        videoRec.setup(host.onSuccess, host.onFail, params("clientSecret", "secret"));
        videoRec.setup(host.onSuccess, host.onFail, params("clientId", "id"));
        videoRec.save(host.onSuccess, host.onFail, "clip", false);
        videoRec.remove(host.onSuccess, host.onFail, "file:///no/such/clip.mp4");
        assertEquals("No clientId provided", host.failures.get(0)[0]);
        assertEquals("No clientSecret provided", host.failures.get(1)[0]);
        assertEquals("No file found to save", host.failures.get(2)[0]);
        assertEquals("File does not exist", host.failures.get(3)[0]);
        assertTrue(host.successes.isEmpty());

        // A stop while idle and a second start while recording are answered by error events, and
        // they leave the state as it was, so the final stop still succeeds.
        videoRec.stop();
        videoRec.start(params());
        videoRec.start(params());
        videoRec.stop();
        assertEquals(Arrays.asList("error Not recording", "start", "error Already recording", "stop"), host.events);

        // Android 10 on refuses a _data path in MediaStore inserts, and so does Robolectric's media provider.
        videoRec.save(host.onSuccess, host.onFail, "gallery", true);
        // The gallery insert fails, yet the clip has already been written to videorec, as the next
        // assert shows.
        assertEquals("Error adding the video to the gallery", host.failures.get(4)[0]);
        assertTrue(new File(host.activity.getExternalFilesDir(null), "videorec/gallery.mp4").exists());
    }
}
