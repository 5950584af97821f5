/*
 * Saves images sent from the web page as Base64 text into the app's private files directory, and
 * loads saved image files back as Base64 data URLs. Each call from the page starts an AsyncTask
 * that decodes, re-encodes and writes or reads off the main thread. The task then hands its
 * AsyncTaskResult to the success or fail JavaScript function in onPostExecute. `initialize` must
 * run first: it injects the JavaScript wrapper and creates the maps that `loadImage` writes to.
 */
package com.selvinex.extension.webviewcapture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.selvinex.SelvinexExtension;
import com.selvinex.SelvinexExtensionMethod;
import com.selvinex.SelvinexFunction;
import com.selvinex.SelvinexFunctionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class SelvinexExtensionWebviewCapture extends SelvinexExtension {

    /**
     * Logged by initialize together with the extension name.
     */
    public static final String VERSION = "1.0.0";

    /**
     * Callbacks from the most recent saveImage call; a CaptureScreenBackground copies them when it
     * is constructed.
     */
    private SelvinexFunction onCaptureScreenSuccess;
    private SelvinexFunction onCaptureScreenFail;

    /**
     * Keyed by the file name passed to loadImage and cleared by LoadImageBackground once its
     * result has been delivered.
     */
    private HashMap <String, SelvinexFunction> loadSuccessFunctionMap;
    private HashMap <String, SelvinexFunction> loadFailFunctionMap;

    /**
     * Shared no-op receiver for every invokeAsync call, so whatever the JavaScript callbacks
     * return is ignored.
     */
    private static SelvinexFunctionCallback SELVINEX_FUNCTION_CALLBACK = new SelvinexFunctionCallback() {
        @Override
        public void callback(Object object) {
        }
    };

    /**
     * Evaluates the injected script, which defines page-side saveImage and loadImage functions
     * that forward to these annotated methods through makeCallAsync with the same names and
     * argument order.
     */
    public void initialize() {
        Log.i(this.getExtensionName(), this.getExtensionName() + " Version: " + VERSION);
        eval(SELVINEX_EXTENSION_JS_CODE);
        this.loadSuccessFunctionMap = new HashMap< String, SelvinexFunction>();
        this.loadFailFunctionMap = new HashMap< String, SelvinexFunction>();
    }

    @Override
    public void finalize() {
    }

    public String getExtensionName() {
        return "WebviewCapture";
    }

    /**
     * The two callback fields are assigned before the task is built, because the task's field
     * initializers read them at construction.
     */
    @SelvinexExtensionMethod
    public void saveImage(SelvinexFunction onSuccessFunction, SelvinexFunction onFailFunction, String strEncodeData, HashMap <String, Object> options) {
        this.onCaptureScreenSuccess = onSuccessFunction;
        this.onCaptureScreenFail = onFailFunction;

        // Option values come from JavaScript, so numbers arrive as Double; a missing key becomes
        // false or 0.0, and a size of 0 later means keep the original size.
        Boolean saveToGallery = (Boolean)options.get("saveToGallery");
        if (saveToGallery == null) saveToGallery = false;
        Double thumbWidth = (Double)options.get("thumbWidth");
        if (thumbWidth == null) thumbWidth = 0.0;
        Double thumbHeight = (Double)options.get("thumbHeight");
        if (thumbHeight == null) thumbHeight = 0.0;
        // May be null here; the background task then uses Image.png.
        String fileName = (String)options.get("fileName");

        // The Base64 text reaches doInBackground as params[0].
        new CaptureScreenBackground(saveToGallery, fileName, thumbWidth, thumbHeight).execute(strEncodeData);
    }

    @SelvinexExtensionMethod
    public void loadImage(SelvinexFunction onSuccessFunction, SelvinexFunction onFailFunction, String fileName) {
        this.loadSuccessFunctionMap.put(fileName, onSuccessFunction);
        this.loadFailFunctionMap.put(fileName, onFailFunction);
        new LoadImageBackground().execute(fileName);
    }


    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The added separator stops
     * a sibling such as /x/files2 from matching base /x/files. Example: base /x/files with file
     * /x/files/../a.png resolves to /x/a.png and returns false.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Carries the outcome to onPostExecute; data becomes the callback arguments: one message on
     * failure, the saved path after a save, or the data URL and path after a load.
     */
    class AsyncTaskResult
    {
        boolean success;
        Object[] data;
        public AsyncTaskResult(boolean success, Object[] data)
        {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * Decodes, optionally rescales and writes one image, then optionally adds it to the gallery;
     * results are reported to the callbacks captured when the task was created.
     */
    class CaptureScreenBackground extends AsyncTask<String, Void, AsyncTaskResult> {

        boolean saveToGallery;
        String fileName;
        double thumbWidth;
        double thumbHeight;
        // Taken when the task is created, so each save answers its own caller.
        SelvinexFunction onCaptureScreenSuccess = SelvinexExtensionWebviewCapture.this.onCaptureScreenSuccess;
        SelvinexFunction onCaptureScreenFail = SelvinexExtensionWebviewCapture.this.onCaptureScreenFail;



        public CaptureScreenBackground(boolean saveToGallery, String fileName, double thumbWidth, double thumbHeight)
        {
            super();
            this.saveToGallery = saveToGallery;
            this.fileName = fileName;
            this.thumbWidth = thumbWidth;
            this.thumbHeight = thumbHeight;
        }


        protected AsyncTaskResult doInBackground(String... params)
        {
            try {


                // Decoding starts at the first comma, which drops a data URL prefix such as
                // data:image/png;base64, from the payload.
                int index = params[0].indexOf(",");
                byte[] decodedBytes = Base64.decode(params[0].substring(index), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

                // Without a thumbnail size the image keeps its original size
                if (this.thumbHeight == 0 || this.thumbWidth == 0) {
                    // Both sizes are replaced even when only one was zero, so 200 by 0 saves the
                    // image at its full decoded size.
                    this.thumbWidth = bitmap.getWidth();
                    this.thumbHeight = bitmap.getHeight();
                }

                if (fileName == null) {
                    fileName = "Image.png";
                }

                // Every output path is built under the app's private files directory.
                File baseDir = getActivity().getFilesDir();
                String outputDir = baseDir.toString();
                FileOutputStream fos = null;
                // Position just after the last slash. For "shots/day1/a.png" this is 11, so the
                // directory part is "shots/day1/" and the base name is "a.png"; for "a.png" it is
                // 0.
                int fileNameIndex = fileName.lastIndexOf("/") + 1;

                // Checked before any directory is made, so a name such as "../a.png" that resolves
                // outside the files directory is refused without touching the disk.
                if (!isInsideDirectory(baseDir, new File(outputDir + File.separator + fileName))) {
                    return new AsyncTaskResult(false, new Object[]{"Invalid file name: " + fileName});
                }

                File dir = new File (outputDir + File.separator + fileName.substring(0, fileNameIndex));
                // mkdirs also creates any missing parent directories; an existing directory skips
                // creation.
                if (!dir.exists() && !dir.mkdirs()) {
                    return new AsyncTaskResult(false, new Object[]{"Can't create output directory for: " + fileName});
                }

                // outputDir now holds the full file path, which is also the value returned on
                // success.
                outputDir += File.separator + fileName;
                // The inner catch closes the stream if scaling or compressing throws and reports
                // that exception's message.
                try {
                    fos = new FileOutputStream(outputDir);
                    if (fos != null) {
                        // The format comes from the text after the last dot, so "a.jpeg" gives
                        // "jpeg"; a name with no dot yields the whole name and falls into the
                        // unknown-format branch.
                        int extIndex = fileName.lastIndexOf(".") + 1;
                        String ext =  fileName.substring(extIndex);

                        // Casting truncates the sizes, so a width of 120.7 becomes 120.
                        Bitmap scaledBmp = Bitmap.createScaledBitmap(bitmap, (int)thumbWidth, (int)thumbHeight, false);

                        if (ext.equalsIgnoreCase("png")) {
                            // PNG ignores the quality value; for JPEG 100 is the highest quality.
                            scaledBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.close();
                        } else if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
                            scaledBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.close();
                        } else {
                            fos.close();
                            return new AsyncTaskResult(false, new Object[]{"Unknown image format: " + fileName});
                        }
                    }
                }
                catch (Exception e)
                {
                    if (fos != null) fos.close();
                    return new AsyncTaskResult(false, new Object[]{e.getLocalizedMessage()});
                }


                // The gallery receives the decoded bitmap at its full size rather than the scaled
                // copy, titled with the base file name. This step runs only after the file was
                // written, so a gallery failure still leaves the file on disk.
                if (saveToGallery) {
                    String url = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap,
                            fileName.substring(fileNameIndex), null);

                    if (url == null)
                        return new AsyncTaskResult(false, new Object[]{"Couldn't save image to gallery"});
                }

                return new AsyncTaskResult(true, new Object[]{outputDir});

            }catch (Exception e)
            {
                // Catches failures outside the inner block, such as bad Base64 data, a failed
                // canonical path lookup or a close that throws.
                return new AsyncTaskResult(false, new Object[]{e.getLocalizedMessage()});
            }
        }

        /**
         * Runs on the main thread after doInBackground; a missing callback simply drops the
         * result.
         */
        protected void onPostExecute(AsyncTaskResult result) {
            if (result.success)
            {
                if (onCaptureScreenSuccess!=null) onCaptureScreenSuccess.invokeAsync(result.data, SELVINEX_FUNCTION_CALLBACK);
            }
            else
            {
                if (onCaptureScreenFail!=null) onCaptureScreenFail.invokeAsync(result.data, SELVINEX_FUNCTION_CALLBACK);
            }
        }
    }

    /**
     * Reads an image file and returns it as a Base64 data URL. The path is used exactly as given,
     * so the absolute path returned by saveImage can be passed straight back.
     */
    class LoadImageBackground extends AsyncTask<String, Void, AsyncTaskResult> {

        /**
         * Set in doInBackground and read in onPostExecute to find the callbacks registered for
         * this path.
         */
        private String filePath;


        protected AsyncTaskResult doInBackground(String... params) {
            filePath = params[0];
            try {
                File imgFile = new  File(filePath);
                if (imgFile.exists()) {
                    // The extension is taken from the absolute path, with the same last-dot rule
                    // as saving.
                    int extIndex = imgFile.getAbsolutePath().lastIndexOf(".") + 1;
                    String ext =  imgFile.getAbsolutePath().substring(extIndex);
                    String header="";

                    // The file is decoded and then compressed again, so the returned bytes are a
                    // fresh encoding in the format named by the extension rather than the file's
                    // original bytes.
                    Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    if (ext.equalsIgnoreCase("png")) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                        header = "data:image/png;base64,";
                    } else if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        header = "data:image/jpeg;base64,";
                    } else {
                        return new AsyncTaskResult(false, new Object[]{"Unknown image format: " + imgFile});
                    }
                    byte[] byteArray = byteArrayOutputStream.toByteArray();

                    // Base64.DEFAULT wraps its output into lines, so the data URL may contain
                    // newlines.
                    String image64 = header + Base64.encodeToString(byteArray, Base64.DEFAULT);
                    // The path is returned with the image so the page can tell which load
                    // finished.
                    return new AsyncTaskResult(true, new Object[]{image64, filePath});
                } else {
                    return new AsyncTaskResult(false, new Object[]{"File doesn't exist: " + imgFile});
                }

            }
            catch (Exception e)
            {
                return new AsyncTaskResult(false, new Object[]{e.getLocalizedMessage()});
            }
        }

        protected void onPostExecute(AsyncTaskResult result) {
            if (result.success)
            {
                // A second loadImage for the same name before this one finishes replaces the map
                // entries, and whichever task finishes first fires them.
                if (loadSuccessFunctionMap.get(filePath) != null) loadSuccessFunctionMap.get(filePath).invokeAsync(result.data, SELVINEX_FUNCTION_CALLBACK);
            }
            else
            {
                if (loadFailFunctionMap.get(filePath) != null) loadFailFunctionMap.get(filePath).invokeAsync(result.data, SELVINEX_FUNCTION_CALLBACK);
            }
            // Entries are removed after success and after failure alike, so each registration is
            // answered at most once.
            loadSuccessFunctionMap.remove(filePath);
            loadFailFunctionMap.remove(filePath);
        }
    }

    /**
     * Script run by initialize; it creates the Cocoon.WebviewCapture namespace and gives missing
     * callbacks empty default functions before forwarding each call to the native extension.
     */
    private static String SELVINEX_EXTENSION_JS_CODE =
            "/*This code will end up being injected directly by the native extensions.There are some basic rules to follow:1.- Do not use line comments as the code will end up in a single line.2.- Do not use double quotes but instead use single quotes.*/(function() {" +
                    "    window.Cocoon = window.Cocoon || {};" +
                    "    /** @namespace Cocoon.WebviewCapture */" +
                    "    window.Cocoon.WebviewCapture = window.Cocoon.WebviewCapture || {" +
                    "        /**" +
                    "         * @typedef CaptureOptions" +
                    "         * @memberof Cocoon.WebviewCapture" +
                    "         * @type {object}" +
                    "         * @property {object} [saveToGallery] - Should be this image also saved to gallery?" +
                    "         * @property {number} [fileName] - Name for the saved file (can include direstories)" +
                    "         * @property {number} [thumbWidth] - The width of the thumbnail" +
                    "         * @property {number} [thumbHeight] - The height of the thumbnail" +
                    "         */" +
                    "        /**" +
                    "         * Captures a screenshot of the webvierw content and saves it to the gallery and also saves a thumbnail to disk." +
                    "         * @memberof Cocoon.WebviewCapture" +
                    "         * @param {Cocoon.WebviewCapture.onSuccess} onSuccess - Called when the audio recording has been saved successfully." +
                    "         * @param {Cocoon.WebviewCapture.onFail} onFail - Called when the audio recording has failed to be save." +
                    "         * @param {Cocoon.WebviewCapture.CaptureOptions} options - The capture options." +
                    "         */" +
                    "        /* captureScreen: function(onSuccess, onFail, options) {" +
                    "        //     onSuccess = onSuccess || function() {};" +
                    "        //     onFail = onFail || function() {};" +
                    "        //     window.ext.WebviewCapture.makeCallAsync('captureScreen', onSuccess, onFail, options);" +
                    "        // }, */" +
                    "        /**" +
                    "         * Saves the Base64 image data to disk and a thumbmail to disk." +
                    "         * @memberof Cocoon.WebviewCapture" +
                    "         * @param {Cocoon.WebviewCapture.onSuccess} onSuccess - Called when the image saved successfully saved." +
                    "         * @param {Cocoon.WebviewCapture.onFail} onFail - Called when the image couldn't be saved." +
                    "         * @param {Cocoon.WebviewCapture.CaptureOptions} options - The capture options." +
                    "         */" +
                    "        saveImage: function(onSuccess, onFail, base64Data, options) {" +
                    "            onSuccess = onSuccess || function() {};" +
                    "            onFail = onFail || function() {};" +
                    "            window.ext.WebviewCapture.makeCallAsync('saveImage', onSuccess, onFail, base64Data, options);" +
                    "        }," +
                    "        /**" +
                    "         * Loads an image from a file path and returns it base64 representation" +
                    "         * @memberof Cocoon.WebviewCapture" +
                    "         * @param {Cocoon.WebviewCapture.onSuccess} onSuccess - Called when the image recording has been successfully loaded." +
                    "         * @param {Cocoon.WebviewCapture.onFail} onFail - Called when the image couldn't be loaded." +
                    "         * @param {Cocoon.WebviewCapture.CaptureOptions} filePath - File to load the image from." +
                    "         */" +
                    "        loadImage: function(onSuccess, onFail, filePath) {" +
                    "            onSuccess = onSuccess || function() {};" +
                    "            onFail = onFail || function() {};" +
                    "            /*" +
                    "            onSuccess.CocoonJSDontDelete = true;" +
                    "            onFail.CocoonJSDontDelete = true;" +
                    "            */" +
                    "            window.ext.WebviewCapture.makeCallAsync('loadImage', onSuccess, onFail, filePath);" +
                    "        }," +
                    "        /**" +
                    "         * Callback function called when the operation has finished successfully." +
                    "         * @memberof Cocoon.WebviewCapture" +
                    "         * @callback onSuccess" +
                    "         */" +
                    "        /**" +
                    "         * Callback function called when the opration has finished failed." +
                    "         * @memberof Cocoon.WebviewCapture" +
                    "         * @callback onFail" +
                    "         * @param {string} error - Error message." +
                    "         */" +
                    "    };" +
                    "})();";

}
