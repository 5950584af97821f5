package com.selvinex.extension.audiorec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a WAV file: 16-bit mono PCM at 44100 Hz, read through AudioRecord.
 * Its life runs like MediaRecorder's: setOutputFile, prepare, start, stop, then reset for a new
 * file or release to free the microphone.
 */
public class ExtAudioRecorder {

	public enum State { INITIALIZING, READY, RECORDING, STOPPED, ERROR }

	/**
	 * The AudioRecord uses the mono and 16-bit AudioFormat constants, not these values, so the two
	 * must change together.
	 */
	private static final int SAMPLE_RATE = 44100;
	private static final int CHANNELS = 1;
	private static final int BITS_PER_SAMPLE = 16;
	private static final int HEADER_SIZE = 44;

	private final AudioRecord audioRecord;
	private final int bufferSize;
	private MediaRecorder.OnErrorListener onErrorListener;
	private String outputFile;
	private RandomAccessFile file;
	private int dataSize;
	private Thread thread;
	private volatile State state = State.INITIALIZING;

	/**
	 * Only the uncompressed recorder is written; the extension always passes false.
	 */
	public static ExtAudioRecorder getInstanse(boolean compressed) {
		return new ExtAudioRecorder();
	}

	private ExtAudioRecorder() {
		// The read buffer has the smallest size the platform gives for this format.
		bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		// In ERROR, setOutputFile, prepare and start all throw.
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			state = State.ERROR;
		}
	}

	/** Taken like MediaRecorder's; no duration or size limit is set, so there is no info to report. */
	public void setOnInfoListener(MediaRecorder.OnInfoListener listener) {
	}

	public void setOnErrorListener(MediaRecorder.OnErrorListener listener) {
		onErrorListener = listener;
	}

	public void setOutputFile(String path) {
		if (state != State.INITIALIZING) {
			throw new IllegalStateException("setOutputFile called in state " + state);
		}
		outputFile = path;
	}

	/** Opens the output file and writes the WAV header, whose sizes stop fills in. */
	public void prepare() throws IOException {
		if (state != State.INITIALIZING || outputFile == null) {
			throw new IllegalStateException("prepare called in state " + state);
		}
		file = new RandomAccessFile(outputFile, "rw");
		// Drops what an older file at this path held.
		file.setLength(0);
		// 88200 bytes a second: 44100 samples of 2 bytes each.
		int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
		// WAV fields are little-endian and RandomAccessFile writes big-endian, hence each
		// reverseBytes. The RIFF size starts at 36, the size of a file with no data.
		file.writeBytes("RIFF");
		file.writeInt(Integer.reverseBytes(HEADER_SIZE - 8));
		file.writeBytes("WAVEfmt ");
		file.writeInt(Integer.reverseBytes(16));
		file.writeShort(Short.reverseBytes((short) 1));
		file.writeShort(Short.reverseBytes((short) CHANNELS));
		file.writeInt(Integer.reverseBytes(SAMPLE_RATE));
		file.writeInt(Integer.reverseBytes(byteRate));
		file.writeShort(Short.reverseBytes((short) (CHANNELS * BITS_PER_SAMPLE / 8)));
		file.writeShort(Short.reverseBytes((short) BITS_PER_SAMPLE));
		file.writeBytes("data");
		// The data size stays 0 until stop writes it at offset 40.
		file.writeInt(0);
		dataSize = 0;
		state = State.READY;
	}

	public void start() {
		if (state != State.READY) {
			throw new IllegalStateException("start called in state " + state);
		}
		audioRecord.startRecording();
		state = State.RECORDING;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[bufferSize];
				try {
					// Reads at least once, so a recording holds what was heard from start on.
					do {
						int read = audioRecord.read(buffer, 0, buffer.length);
						// A negative count is an AudioRecord error code and ends the thread
						// through fail.
						if (read < 0) {
							throw new IOException("AudioRecord read failed: " + read);
						}
						file.write(buffer, 0, read);
						dataSize += read;
					} while (state == State.RECORDING);
				} catch (IOException e) {
					fail();
				}
			}
		}, "ExtAudioRecorder");
		thread.start();
	}

	/** Ends the recording and writes the real RIFF and data sizes into the header. */
	public void stop() {
		if (state != State.RECORDING) {
			throw new IllegalStateException("stop called in state " + state);
		}
		// This is set before the join so the loop ends after its current read; after the join,
		// dataSize is final. 8820 bytes (0.1 s) give a RIFF size of 8856.
		state = State.STOPPED;
		try {
			thread.join();
			audioRecord.stop();
			file.seek(4);
			file.writeInt(Integer.reverseBytes(HEADER_SIZE - 8 + dataSize));
			file.seek(HEADER_SIZE - 4);
			file.writeInt(Integer.reverseBytes(dataSize));
			file.close();
			file = null;
		} catch (IOException | InterruptedException e) {
			fail();
		}
	}

	public void reset() {
		// A running recording is stopped first so the header gets its real sizes.
		if (state == State.RECORDING) {
			stop();
		}
		closeFile();
		outputFile = null;
		state = State.INITIALIZING;
	}

	public void release() {
		reset();
		audioRecord.release();
	}

	public State getState() {
		return state;
	}

	private void fail() {
		state = State.ERROR;
		audioRecord.stop();
		closeFile();
		if (onErrorListener != null) {
			// There is no MediaRecorder, so the listener gets null for it.
			onErrorListener.onError(null, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		}
	}

	private void closeFile() {
		try {
			if (file != null) {
				file.close();
			}
		} catch (IOException e) {
			// The file is dropped either way.
		}
		file = null;
	}
}
