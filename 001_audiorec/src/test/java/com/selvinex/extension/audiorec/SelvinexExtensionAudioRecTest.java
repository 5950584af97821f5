/*
 * Drives the audio recording extension under Robolectric with a fake microphone and checks its
 * script-facing calls through a TestHost, which collects the events and the success and failure
 * arguments. The first test runs start, stop, save, list and remove in that order and checks the
 * saved WAV header against the file's real length. The second checks the failure messages for
 * calls made in the wrong state or naming paths outside the recordings folder.
 */
package com.selvinex.extension.audiorec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selvinex.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SelvinexExtensionAudioRecTest {

    private TestHost host;
    private SelvinexExtensionAudioRec audioRec;
    private File savedDir;

    @Before
    public void setUp() {
        // The device's microphone: silence, read at the pace that a real one gives it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // The sleep lasts as long as the requested bytes take to play as 16-bit mono
                    // at 44100 Hz: 8820 bytes are 4410 samples, so 1 + 100 = 101 ms. The added 1
                    // keeps each read at least a millisecond long when the division gives 0.
                    Thread.sleep(1 + sizeInBytes / 2 * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Every requested byte is reported as read and none is written, so the recording
                // holds whatever the caller's buffer held.
                return sizeInBytes;
            }
        });
        host = new TestHost();
        audioRec = new SelvinexExtensionAudioRec();
        audioRec.initialize();
        // The folder where saved recordings are expected: "audiorec" under the app's external
        // files dir.
        savedDir = new File(host.activity.getExternalFilesDir(null), "audiorec");
    }

    @Test
    public void recordsSavesListsAndRemoves() throws Exception {
        audioRec.start();
        assertTrue(audioRec.isRecording());
        // Lets about 100 ms of audio reach the file, so the data chunk is not empty and the length
        // check after save is meaningful.
        Thread.sleep(100);
        audioRec.stop();
        assertFalse(audioRec.isRecording());
        assertEquals(Arrays.asList("start", "stop"), host.events);

        audioRec.save(host.onSuccess, host.onFail, "take1");
        File wav = new File(savedDir, "take1.wav");
        byte[] bytes = Files.readAllBytes(wav.toPath());
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
        assertEquals("WAVE", new String(bytes, 8, 4, StandardCharsets.US_ASCII));
        // The RIFF size counts everything after its own 8 bytes and the data size everything after
        // the 44-byte header, so both must match the file length; this holds only if the sizes
        // were written after recording ended.
        assertEquals(bytes.length - 8, header.getInt(4));
        assertEquals(bytes.length - 44, header.getInt(40));
        assertTrue(bytes.length > 44);
        // Saving must leave the cache's tmp folder empty.
        assertEquals(0, new File(host.activity.getExternalCacheDir(), "tmp").list().length);

        audioRec.list(host.onSuccess, host.onFail);
        String entry = "file://" + wav.getAbsolutePath();
        assertArrayEquals(new Object[]{entry}, (Object[]) host.successes.get(1)[0]);

        audioRec.remove(host.onSuccess, host.onFail, entry);
        assertFalse(wav.exists());
        // The three successes are save, list and remove.
        assertEquals(3, host.successes.size());
        assertTrue(host.failures.isEmpty());
    }

    @Test
    public void reportsWhatCannotBeDone() throws Exception {
        // A stop before any start must be answered by an error event rather than a callback.
        audioRec.stop();
        assertTrue(host.events.get(0).startsWith("error "));

        audioRec.save(host.onSuccess, host.onFail, "take1");
        assertEquals("No file found to save", host.failures.get(0)[0]);

        audioRec.start();
        audioRec.stop();
        // The name "../x" would reach outside the recordings folder; it must be refused, and no
        // x.wav may appear one level up.
        audioRec.save(host.onSuccess, host.onFail, "../x");
        assertEquals("Invalid recording name: ../x", host.failures.get(1)[0]);
        assertFalse(new File(savedDir.getParentFile(), "x.wav").exists());

        File outside = new File(savedDir.getParentFile(), "keep.wav");
        assertTrue(outside.createNewFile());
        // This file exists but lies beside the recordings folder; it must be reported as missing
        // and left in place.
        audioRec.remove(host.onSuccess, host.onFail, outside.getAbsolutePath());
        assertEquals("File does not exist", host.failures.get(2)[0]);
        assertTrue(outside.exists());
        assertTrue(host.successes.isEmpty());
    }
}
