/*
 * Exposes audio recording to JavaScript: initialize injects a script whose start, stop, save,
 * list, remove and isRecording wrappers forward through makeCall to the annotated methods here,
 * plus event listener hooks. start records into a timestamped .wav in a tmp folder under the
 * external cache directory using a freshly created recorder, and stop finalizes and releases that
 * recorder. save copies the newest tmp .wav into an audiorec folder under the external files
 * directory under a caller-given name and then clears the tmp .wav files, while list and remove
 * operate on that audiorec folder. Outcomes of save, list and remove return through success and
 * failure callbacks, while recording progress and recorder problems are reported as start, stop
 * and error events.
 */
package com.selvinex.extension.audiorec;

import android.media.MediaRecorder;
import android.util.Log;

import com.selvinex.SelvinexExtension;
import com.selvinex.SelvinexExtensionMethod;
import com.selvinex.SelvinexFunction;
import com.selvinex.SelvinexFunctionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Registered as both info and error listener on every recorder it creates, so recorder callbacks
 * are turned into the same error events that the exposed methods emit.
 */
public class SelvinexExtensionAudioRec extends SelvinexExtension implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {

	/**
	 * Holds the current recorder. It is null before initialize and after tearDownMediaRecorder,
	 * and stop and isRecording depend on whether it is set.
	 */
	private ExtAudioRecorder recorder = null;
	
	/**
	 * Overwrites the field without releasing the previous recorder, so callers that may already
	 * hold one, such as start, call tearDownMediaRecorder first.
	 */
	private void setupMediaRecorder() {
		recorder = ExtAudioRecorder.getInstanse(false);
		recorder.setOnInfoListener(this);
		recorder.setOnErrorListener(this);
	}

	/**
	 * The null check makes repeated calls harmless: after the first call clears the field, later
	 * calls do nothing.
	 */
	private void tearDownMediaRecorder() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}
	
	@Override
	public void initialize() {
		
		Log.i(getExtensionName(), getExtensionName() + " Version: " + VERSION);
		 
		// Defines the JavaScript wrapper object that routes script calls to the annotated methods
		// of this extension.
		eval(SELVINEX_EXTENSION_JS_CODE);
		
		setupMediaRecorder();
		
	}
	
	@Override
	public void finalize() {
		tearDownMediaRecorder();
	}
	
	@Override
	public String getExtensionName() {
		return "AudioRec";
	}
	
	/********************* Exposed API methods below *************************/
	
	@SelvinexExtensionMethod
	public void start() {

		// Temporary recordings are written to the external cache directory.
		File externalCacheDir = SelvinexExtensionAudioRec.this.getActivity().getExternalCacheDir();		
		// This tmp path must stay identical to the sessionsDir path built in save, which is where
		// save looks for recordings to keep.
		File outputDir = new File(externalCacheDir.getAbsolutePath() + File.separator + "tmp");
		// Files are named by the current time in milliseconds, so a later recording gets a larger
		// number, unless two starts fall in the same millisecond.
		String outputFilePath = outputDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".wav";
		
		// Directory creation is attempted only when it is missing. On failure an error event is
		// sent but execution still continues into the try block below.
		if (!outputDir.exists() && !outputDir.mkdirs()) {
			notifyEvent("error", "Cannot create output directory at: " + outputDir.getAbsolutePath());
		}

		try {
			
			/* A fresh recorder instance is created for every recording. */
			tearDownMediaRecorder();
			// Tearing down first releases any recorder left over from a start that was never
			// followed by stop.
			setupMediaRecorder();
			this.recorder.setOutputFile(outputFilePath);
			// prepare comes before start, and the start event fires only after both calls return
			// without throwing.
			this.recorder.prepare();
			this.recorder.start();
			
			notifyEvent("start");

		} catch (Exception e) {
			// Any failure during setup, prepare or start becomes an error event carrying the
			// exception message, and the recorder field keeps whatever instance was created.
			notifyEvent("error", e.getLocalizedMessage());
		}

	}

	@SelvinexExtensionMethod
	public void stop() {
		
		try {
			// If no recorder exists because stop was called without a successful start, this
			// dereference throws, and the catch reports an error event instead of stop.
			this.recorder.stop();
			// The recorder is stopped, then reset, then released and cleared, so the next start
			// always begins from a new instance.
			this.recorder.reset();
			tearDownMediaRecorder();
			notifyEvent("stop");
		} catch (Exception e) {
			notifyEvent("error", e.getLocalizedMessage());
		}
		
	}

	
	@SelvinexExtensionMethod
	public boolean isRecording() {
		
		if (this.recorder != null) {
			// Only the RECORDING state counts. A prepared recorder or one that stopped on its own
			// returns false.
			return this.recorder.getState() == ExtAudioRecorder.State.RECORDING;
		}
		
		return false; 
	}
	
	@SelvinexExtensionMethod
	public void save(final SelvinexFunction onSuccessFunction, final SelvinexFunction onFailFunction, String recordingId) {

		// Saved recordings are kept in the external files directory.
		File externalFilesDir = SelvinexExtensionAudioRec.this.getActivity().getExternalFilesDir(null);
		// Destination folder for kept recordings. list and remove build this same path.
		File outputDir = new File(externalFilesDir.getAbsolutePath() + File.separator + "audiorec");
		
		// Unlike start, a failure to create the folder ends the call here with the failure
		// callback.
		if (!outputDir.exists() && !outputDir.mkdirs()) {
			onFailFunction.invokeAsync(new Object[]{"Cannot create output directory at: " + outputDir.getAbsolutePath()}, SELVINEX_FUNCTION_CALLBACK);
			return;
		}
		
		ArrayList<File> targetFiles = new ArrayList<File>();
		
		File externalCacheDir = SelvinexExtensionAudioRec.this.getActivity().getExternalCacheDir();
		File sessionsDir = new File(externalCacheDir.getAbsolutePath() + File.separator + "tmp");
		if (sessionsDir.exists()) {
			
			File[] files = sessionsDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Accepts any name ending in "wav", including a name without a dot before it,
					// such as "takewav".
					if (filename.endsWith("wav")) {
						return true;
					}
					return false;
				}
			});
			
			// listFiles returns null when the folder cannot be read, which leaves targetFiles
			// empty and leads to the "No file found to save" failure.
			if (files != null) {
				for (File file: files) {
					targetFiles.add(file);
				}
			}
			
		}
								
		if (targetFiles.size() > 0) {
			
			// Picks the newest file by modification time. For times 100, 300 and 300 in listing
			// order, the first file with time 300 wins, because only a strictly greater time
			// replaces the current pick.
			File lastFile = targetFiles.get(0);
			long lastFileTime = lastFile.lastModified();
			
			for (File file : targetFiles) {
				if (file.lastModified() > lastFileTime) {
					lastFile = file;
					lastFileTime = file.lastModified();
				}
			}

			// A recordingId of "take1" gives audiorec/take1.wav. An existing file with that name
			// is overwritten by the output stream.
			String outputFilePath = outputDir.getAbsolutePath() + File.separator + recordingId + ".wav";

			// Canonical resolution rejects names that escape the folder. For example, "../x"
			// resolves to a path beside audiorec, so the failure callback runs and nothing is
			// copied or deleted.
			if (!isInsideDirectory(outputDir, new File(outputFilePath))) {
				onFailFunction.invokeAsync(new Object[]{"Invalid recording name: " + recordingId}, SELVINEX_FUNCTION_CALLBACK);
				return;
			}

			// try-with-resources closes both streams even if the copy throws. The explicit close
			// calls below only close them earlier, before the deletes.
			try (InputStream in = new FileInputStream(lastFile);
			     OutputStream out = new FileOutputStream(new File(outputFilePath))) {

			    byte[] buf = new byte[1024];
			    int len;
			    // Copies in chunks of up to 1024 bytes until read returns -1 at end of file.
			    while ((len = in.read(buf)) > 0){
			        out.write(buf, 0, len);
			    }
			    
			    in.close();
			    out.close();

			    // Deleting tmp files.
				for (File file : targetFiles) {
					file.delete();
				}
			    
				onSuccessFunction.invokeAsync(new Object[0], SELVINEX_FUNCTION_CALLBACK);
				
			} catch (Exception e) {
				onFailFunction.invokeAsync(new Object[]{e.getLocalizedMessage()}, SELVINEX_FUNCTION_CALLBACK);
			}
			
		} else {
			// Reached when the tmp folder is missing or holds no .wav files.
			onFailFunction.invokeAsync(new Object[]{"No file found to save"}, SELVINEX_FUNCTION_CALLBACK);						
		}
				
	}
	
	@SelvinexExtensionMethod
	public void list(SelvinexFunction onSuccessFunction, SelvinexFunction onFailFunction) {
		
		ArrayList<String> targetFiles = new ArrayList<String>();
		
		// Saved recordings are kept in the external files directory.
		File externalFilesDir = SelvinexExtensionAudioRec.this.getActivity().getExternalFilesDir(null);		
		File audiosDir = new File(externalFilesDir.getAbsolutePath() + File.separator + "audiorec");

		// listFiles returns null when the audiorec folder does not exist yet, which gives an empty
		// list and still calls the success callback. The failure callback is never called by this
		// method.
		File[] files = audiosDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.endsWith("wav")) {
					return true;
				}
				return false;
			}
		});
		
		if (files != null) {
			for (File file: files) {
				targetFiles.add("file://" + file.getAbsolutePath());
			}			
		}

		// The whole array is passed as the single callback argument.
		onSuccessFunction.invokeAsync(new Object[]{targetFiles.toArray()}, SELVINEX_FUNCTION_CALLBACK);
		
	}

	@SelvinexExtensionMethod
	public void remove(SelvinexFunction onSuccessFunction, SelvinexFunction onFailFunction, String recordingId) {
		
		if (recordingId.startsWith("file:///"))
			recordingId = recordingId.replace("file:///", "/");
		
		File targetFile = new File(recordingId);

		// Saved recordings are kept in the external files directory.
		File externalFilesDir = SelvinexExtensionAudioRec.this.getActivity().getExternalFilesDir(null);
		File audiosDir = new File(externalFilesDir.getAbsolutePath() + File.separator + "audiorec");

		// Deletion is only attempted for existing files that resolve inside the audiorec folder.
		// Anything else falls through to the failure callback.
		if (isInsideDirectory(audiosDir, targetFile) && targetFile.exists()) {
			
			if (targetFile.delete()) {
				onSuccessFunction.invokeAsync(new Object[0], SELVINEX_FUNCTION_CALLBACK);
				return;
			} 
			
		}
		
		// The same message is sent whether the file lay outside the folder, did not exist, or
		// could not be deleted.
		onFailFunction.invokeAsync(new Object[]{"File does not exist"}, SELVINEX_FUNCTION_CALLBACK);
		
	}

	/**
	 * The trailing separator means a sibling such as "audiorec2/x.wav" does not match "audiorec",
	 * and the folder itself does not count as inside. If canonical resolution throws IOException,
	 * the answer is false.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/******************** MediaRecorderListener callbacks ********************/	

	/* (non-Javadoc)
	 * @see android.media.MediaRecorder.OnErrorListener#onError(android.media.MediaRecorder, int, int)
	 */
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {	
		// Maps the recorder's error codes to readable text. Codes other than the two handled ones
		// get a generic message.
		switch (what) {
			case MediaRecorder.MEDIA_ERROR_SERVER_DIED: 
				notifyEvent("error", "Media server died");
				break;
			case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN: 
				notifyEvent("error", "Unspecified media recorder error");
				break;
			default: 
				notifyEvent("error", "Unknown error");
		}
	}

	
	/* (non-Javadoc)
	 * @see android.media.MediaRecorder.OnInfoListener#onInfo(android.media.MediaRecorder, int, int)
	 */
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// Every info code, including the maximum-duration and maximum-filesize notices, is
		// reported through the error event.
		switch (what) {
			case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN: 
				notifyEvent("error", "Unspecified media recorder error.");
				break;
			case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:    
				notifyEvent("error", "A maximum duration had been setup and has now been reached.");
				break;
			case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:    
				notifyEvent("error", "A maximum filesize had been setup and has now been reached.");
				break;				        
			default: 
				notifyEvent("error", "Unknown error");
		}		
	}

	public static final String VERSION = "1.0.0";
	
	/**
	 * Shared no-op callback passed to every invokeAsync call, since the result of the script
	 * callback is not used.
	 */
	private static SelvinexFunctionCallback SELVINEX_FUNCTION_CALLBACK = new SelvinexFunctionCallback() {
		@Override
		public void callback(Object result) {
			// The result is ignored.
		}
	};

	/**
	 * The script is injected as one line, so it may not use line comments or double quotes. The
	 * save wrapper sends an empty string when no recordingId is given, and isRecording returns the
	 * value of its native call directly.
	 */
	private static String SELVINEX_EXTENSION_JS_CODE = 
		"/*This code will end up being injected directly by the native extensions." +
		"There are some basic rules to follow:" +
		"1.- Do not use line comments as the code will end up in a single line." +
		"2.- Do not use double quotes but instead use single quotes." +
		"*/" +
		"(function () {" +
		"    window.Cocoon = window.Cocoon || {};" +
		"    /** @namespace Cocoon.AudioRec */" +
		"    window.Cocoon.AudioRec = window.Cocoon.AudioRec || {" +
		"        /**" +
		"         * Event reporting that the recording has been started." +
		"         * @memberof Cocoon.AudioRec" +
		"         * @event start" +
		"         */" +
		"        /**" +
		"         * Event reporting that the recording has been stopped." +
		"         * @memberof Cocoon.AudioRec" +
		"         * @event stop" +
		"         */" +
		"        /**" +
		"         * Event reporting that there was an error while recording." +
		"         * @memberof Cocoon.AudioRec" +
		"         * @event error" +
		"         * @param {String} msg - Error message" +
		"         */" +
			
		"        /**" +
		"         * Starts an audio recording" +
		"         * @memberof Cocoon.AudioRec" +
		"         */" +
		"        start: function () {" +
		"            window.ext.AudioRec.makeCall('start');" +
		"        }," +
		"        /**" +
		"         * Stops an audio recording" +
		"         * @memberof Cocoon.AudioRec" +
		"         */" +
		"        stop: function () {" +
		"            window.ext.AudioRec.makeCall('stop');" +
		"        }," +
		"        /**" +
		"         * Saves the last audio recording." +
		"         * @memberof Cocoon.AudioRec" +
        "         * @param {Cocoon.AudioRec.onSuccess} onSuccess - Called when the audio recording has been saved successfully." +
        "         * @param {Cocoon.AudioRec.onFail} onFail - Called when the audio recording has failed to be save." +
		"         * @param {String} recordingId - The name of the recording to be saved (without the extension)." +
		"         */" +
		"        save: function (onSuccess, onFail, recordingId) {" +
		"            window.ext.AudioRec.makeCall('save', onSuccess, onFail, recordingId || '');" +
		"        }," +
		"        /**" +
		"         * List all the saved audio recordings." +
		"         * @memberof Cocoon.AudioRec" +
		"         * @param {Cocoon.AudioRec.onListSuccess} onSuccess - Callback that returns all the existing audio recordings." +
        "         * @param {Cocoon.AudioRec.onFail} onFail - Called when there was an error listing the recordings." +
		"         */" +
		"        list: function (onSuccess, onFail) {" +
		"            window.ext.AudioRec.makeCall('list', onSuccess, onFail);" +
		"        }," +
		"        /**" +
		"         * Callback function called when the operation has finished successfully." +
		"         * @memberof Cocoon.AudioRec" +
		"         * @callback onListSuccess" +
		"         * @param {Array.<String>} list - An array with all the available audio recordings paths (can later be used for audio playback or removal). " +
		"         */" +
		"        /**" +
		"         * Remove an audio recording from the device storage."	+	
		"         * @memberof Cocoon.AudioRec" +
        "         * @param {Cocoon.AudioRec.onSuccess} onSuccess - Called when the audio recording has been removed successfully." +
        "         * @param {Cocoon.AudioRec.onFail} onFail - Called when the audio recording has failed to be removed." +
		"         */" +
		"        remove: function (onSuccess, onFail, recording) {" +
		"            window.ext.AudioRec.makeCall('remove', onSuccess, onFail, recording);" +
		"        }," +
		"        /**" +
		"         * Returns true if there is an ongoing audio recording." +
		"         * @memberof Cocoon.AudioRec" +
		"         * @returns {boolean} True if there is an ongoing audio recording, false otherwise." +
		"         */" +
		"        isRecording: function () {" +
		"            return window.ext.AudioRec.makeCall('isRecording');" +
		"        }," +
		"        /**" +
		"         * Callback function called when the operation has finished successfully." +
		"         * @memberof Cocoon.AudioRec" +
		"         * @callback onSuccess" +
		"         */" +
		"        /**" +
		"         * Callback function called when the opration has finished failed." +		
		"         * @memberof Cocoon.AudioRec" +
		"         * @callback onFail" +
		"         * @param {string} error - Error message." +
		"         */" +
        "        /**" +
        "         * Adds an event listener to the extension. Available events are: start, stop, error." +
        "         * @memberof Cocoon.AudioRec" +
        "         * @param {string} eventName - The event name, must be start, stop or error." +
        "         * @param {Function} callback - Callback function to be called when the event is fired." +
        "         * @listens Cocoon.AudioRec.start" +
        "         * @listens Cocoon.AudioRec.stop" +
        "         * @listens Cocoon.AudioRec.error" +
        "         */" +
        "        addEventListener: function(eventName, callback) {" +
        "            return window.ext.AudioRec.addEventListener(eventName, callback);" +
        "        }," +
        "        /**" +
        "         * Removes an event listener from the extension. Available events are: start, stop, error." +
        "         * @memberof Cocoon.AudioRec" +
        "         * @param {string} eventName - The event name, must be start, stop or error." +
        "         * @param {Function} callback - Callback function to be removed." +
        "         */" +
        "        removeEventListener: function(eventName, callback) {" +
        "            return window.ext.AudioRec.removeEventListener(eventName, callback);" +
        "        }," +
		"    };" +
		"})();"
	;
		
}
