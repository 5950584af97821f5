/*
 * Exposes a JavaScript face-detection API and, on each detect call, turns a base64 data-URI image
 * into a face box, eye and mouth centres and a rotation angle, which it returns to JavaScript
 * through callbacks. initialize injects the script and loads the Haar face cascade and the
 * flandmark landmark model once, keeping them in fields. detect queues work on the UI thread,
 * where the caller's callbacks are placed in fields that processPicture reads when it reports.
 * processPicture builds OpenCV images from the decoded bitmap, detectFaceInImage fills a corner
 * array and a landmark array, and the native images and storage are freed in finally blocks.
 */
package com.selvinex.extension.detection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.selvinex.SelvinexExtension;
import com.selvinex.SelvinexExtensionMethod;
import com.selvinex.SelvinexFunction;
import com.selvinex.SelvinexFunctionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.flandmark;
import org.bytedeco.javacpp.opencv_objdetect;

import static java.lang.Math.abs;
import static org.bytedeco.javacpp.opencv_core.*;
import static org.bytedeco.javacpp.opencv_imgproc.*;
import static org.bytedeco.javacpp.opencv_objdetect.*;

public class SelvinexExtensionDetection extends SelvinexExtension {

    /** Constant value which contains the current version of the extension. */
    public static final String VERSION = "1.0.0";

    /**
     * Script evaluated by initialize, defining window.Cocoon.Detection.detect, which forwards the
     * two callbacks, the image string and options (an empty object when omitted) to
     * window.ext.Detection.makeCall under the name 'detect'; it is joined into one line, hence the
     * rules in its header.
     */
    private static String SELVINEX_EXTENSION_JS_CODE = "/*This code will end up being injected directly by the native extensions." +
        "There are some basic rules to follow:" +
        "1.- Do not use line comments as the code will end up in a single line." +
        "2.- Do not use double quotes but instead use single quotes.*/" +
        "(function () {" +
        "    window.Cocoon = window.Cocoon || {};" +
        "    /** @namespace Cocoon.Detection */" +
        "    window.Cocoon.Detection = window.Cocoon.Detection || {" +
        "        /**" +
        "         * @typedef DetectionFeatures" +
        "         * @memberof Cocoon.Detection" +
        "         * @type {object}" +
        "         * @property {object} [face] - The face object" +
        "         * @property {number} [face.x] - The face x position." +
        "         * @property {number} [face.y] - The face y position." +
        "         * @property {number} [face.width] - The face width." +
        "         * @property {number} [face.height] - The face height." +
        "         * @property {object} [face.eyes] - The eyes object." +
        "         * @property {object} [face.eyes.left] - The left eye object." +
        "         * @property {number} [face.eyes.left.x] - The left eye center x position." +
        "         * @property {number} [face.eyes.left.y] - The left eye center y position." +
        "         * @property {boolean} [face.eyes.left.closed] - The left eye close boolean. (iOS only)" +
        "         * @property {object} [face.eyes.right] - The right eye object." +
        "         * @property {number} [face.eyes.right.x] - The right eye center x position." +
        "         * @property {number} [face.eyes.right.y] - The right eye center y position." +
        "         * @property {boolean} [face.eyes.right.closed] - The right eye close boolean. (iOS only)" +
        "         * @property {object} [face.mouth] - The mouth object." +
        "         * @property {number} [face.mouth.x] - The mouth center x position." +
        "         * @property {number} [face.mouth.y] - The mouth center y position." +
        "         * @property {boolean} [face.mouth.smile] - The mouth smile boolean. (iOS only)" +
        "         */" +
        "        /**" +
        "         * Detectect the facial features in the base64 image sent as parameter." +
        "         * @memberof Cocoon.Detection" +
        "         * @param {Cocoon.AudioRec.onSuccess} onSuccess - Called when the detection has finished." +
        "         * @param {Cocoon.AudioRec.onFail} onFail - Called if the detection has failed." +
        "         */" +
        "        detect: function (onSuccess, onFail, base64Image, options) {" +
        "            window.ext.Detection.makeCall('detect', onSuccess, onFail, base64Image, options || {});" +
        "        }," +
        "        /**" +
        "         * Save to gallery success callback." +
        "         * @memberof Cocoon.Detection" +
        "         * @callback onSuccess" +
        "         * @param {Cocoon.Detection.DetectionFeatures} deatures - The detected features object." +
        "         */" +
        "        /**" +
        "         * Error callback." +
        "         * @memberof Cocoon.Detection" +
        "         * @callback onFail" +
        "         * @param {string} error - Error message." +
        "         */" +
        "    };" +
        "})();";


    /**
     * Shared no-op completion handler passed to every invokeAsync, so whatever the JavaScript
     * callbacks return is ignored.
     */
    private static SelvinexFunctionCallback SELVINEX_FUNCTION_CALLBACK = new SelvinexFunctionCallback() {
        public void callback(Object result) {
        }
    };

    /**
     * Set by detect's Runnable just before decoding and read by processPicture to report; cleared
     * after processPicture returns.
     */
    private SelvinexFunction onSuccessFunction;
    private SelvinexFunction onFailFunction;


    /**
     * Loaded in initialize; either may stay null if its resource cannot be extracted, and
     * processPicture then reports failure instead of detecting.
     */
    private opencv_objdetect.CvHaarClassifierCascade mCascade = null;
    private flandmark.FLANDMARK_Model mLandmark = null;

    /**
     * Models are loaded only while null, so a repeated initialize reuses what was already loaded.
     */
    public void initialize() {
        Log.i(getExtensionName(), getExtensionName() + " Version: " + SelvinexExtensionDetection.VERSION);
        this.eval(SELVINEX_EXTENSION_JS_CODE);

        if (mCascade == null ) {
            mCascade = loadFaceCascade();
        }

         if (mLandmark == null) {
            mLandmark = loadLandmarkModel();
        }
        
    }

    public String getExtensionName() {
        return "Detection";
    }


    /**
     * Returns null when the string has no data-URI prefix, when every decode attempt throws, or
     * when the bytes are not a decodable image.
     */
    private Bitmap base64ImageToBitmap(String base64String)
    {
        byte [] decodedBytes = null;
        String base64Data = null;
        try {
            // Group 2 is everything after the data-URI prefix; input without that prefix leaves
            // base64Data null, so nothing is decoded and null is returned.
            Pattern p = Pattern.compile("data:image/(.*);base64,(.*)");
            Matcher m = p.matcher(base64String);
            if (m.find()) {
                base64Data = m.group(2);
            }
            if (base64Data != null) {
                decodedBytes = Base64.decode(base64Data.getBytes(), Base64.DEFAULT);
            }
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
            // Try other flags
            try {
                decodedBytes = Base64.decode(base64Data.getBytes(), Base64.CRLF);
            } catch(IllegalArgumentException e2) {
                e2.printStackTrace();
                try {
                    decodedBytes = Base64.decode(base64Data.getBytes(), Base64.NO_CLOSE);
                } catch (IllegalArgumentException e3) {
                    e3.printStackTrace();
                    try {
                        decodedBytes = Base64.decode(base64Data.getBytes(), Base64.NO_PADDING);
                    } catch (IllegalArgumentException e4) {
                        e4.printStackTrace();
                        try {
                            decodedBytes = Base64.decode(base64Data.getBytes(), Base64.NO_WRAP);
                        } catch(IllegalArgumentException e5) {
                            e5.printStackTrace();
                            try {
                                decodedBytes = Base64.decode(base64Data.getBytes(), Base64.URL_SAFE);
                            } catch (IllegalArgumentException e6) {
                                e6.printStackTrace();
                            }
                        }

                    }

                }

            }
        }

        // BitmapFactory.decodeByteArray itself returns null for bytes it cannot decode, so a null
        // result covers both bad base64 and a bad image.
        Bitmap bitmap = null;
        if (decodedBytes != null) {
            bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        }
        else {
            System.out.println("Cannot decode Base64 image");
        }
        return bitmap;
    }


    /**
     * Returns at once; decoding and detection run later on the UI thread, and results arrive only
     * through the two callbacks.
     */
    @SelvinexExtensionMethod
    public void detect(final SelvinexFunction onSuccessFunction, final SelvinexFunction onFailFunction, final String base64Image, HashMap<String, Object> options) {
        // Run the detection on the UI thread.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each run puts its own call's callbacks in the fields, so calls queued before it
                // answer their own callers.
                SelvinexExtensionDetection.this.onSuccessFunction = onSuccessFunction;
                SelvinexExtensionDetection.this.onFailFunction = onFailFunction;
                Bitmap bitmap = base64ImageToBitmap(base64Image);
                if (bitmap == null) {
                    // An undecodable image is reported here and processPicture is never called, so
                    // no OpenCV work is done for it.
                    SelvinexExtensionDetection.this.onFailFunction.invokeAsync(new Object[]{"Cannot decode Base64 image."}, SELVINEX_FUNCTION_CALLBACK);
                    return;
                }
                // processPicture reports success or failure itself through the callback fields set
                // above.
                processPicture(bitmap);
                // Callbacks are cleared after each call so nothing else can report through a stale
                // pair; each run sets them again.
                SelvinexExtensionDetection.this.onSuccessFunction = null;
                SelvinexExtensionDetection.this.onFailFunction = null;
            }
        });


    }


    /**
     * Reports exactly one result per call when a callback is set: the features map on success, or
     * an error message if the models are missing or any step throws, including the no-face case.
     */
    private void processPicture(Bitmap bitmap) {
        IplImage image = null, imageBW = null, imageEQ = null;
        try {
            HashMap <String, Object> featuresDict = null;
            if (mCascade == null || mLandmark == null) {
                if (onFailFunction != null) {
                    onFailFunction.invokeAsync(new Object[]{"Face detection cannot be initialized."}, SELVINEX_FUNCTION_CALLBACK);
                }
                return;
            }

            featuresDict = new HashMap<String, Object>();
            // read the image to OpenCV
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The bitmap is re-encoded as JPEG at quality 100 and decoded again, so the copy has
            // BitmapFactory's default ARGB_8888 layout of 4 bytes per pixel, matching the
            // 4-channel 8-bit image below.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            Bitmap convertedBitmap = BitmapFactory.decodeByteArray(os.toByteArray(), 0, os.toByteArray().length);

            // Sized to the bitmap so copyPixelsToBuffer fills exactly width*height*4 bytes.
            image = IplImage.create(convertedBitmap.getWidth(), convertedBitmap.getHeight(), IPL_DEPTH_8U, 4);
            convertedBitmap.copyPixelsToBuffer(image.getByteBuffer());
            imageBW = cvCreateImage( cvGetSize(image), IPL_DEPTH_8U, 1 );
            cvCvtColor( image, imageBW, CV_BGR2GRAY );

            // Detection and landmarking run on this histogram-equalized grey copy, which evens out
            // contrast.
            imageEQ = cvCreateImage( cvGetSize(image), IPL_DEPTH_8U, 1);
            cvEqualizeHist( imageBW, imageEQ );

            // detect one face in the image
            int bbox[] = new int[4];
            // Holds an x,y pair for each of the model's M points, so an 8-point model gives 16
            // entries.
            double landmarks[] = new double[2*mLandmark.data().options().M()];
            detectFaceInImage(image, imageEQ, mCascade, mLandmark, bbox, landmarks );

            // bbox holds corners x0,y0,x1,y1 from detectFaceInImage; e.g. a face at x=50 with
            // width 100 gives bbox[0]=50, bbox[2]=150 and width 150-50=100.
            if ( bbox.length == 4 ) {
                HashMap <String, Object> faceDict = new HashMap<String,Object>();
                faceDict.put("x", bbox[0]);
                faceDict.put("y", bbox[1]);
                // bbox holds the corners of the face rectangle
                faceDict.put("width", bbox[2] - bbox[0]);
                faceDict.put("height", bbox[3] - bbox[1]);
                featuresDict.put("face", faceDict);

                // Eye and mouth entries are added only for an 8-point model; pairs (10,11) and
                // (2,3) make the left eye, (4,5) and (12,13) the right eye, (6,7) and (8,9) the
                // mouth.
                if ( landmarks.length == 16 )
                {
                    // compute eye position from landmarks
                    CvPoint2D32f leyel = cvPoint2D32f( landmarks[10], landmarks[11] );
                    CvPoint2D32f leyer = cvPoint2D32f( landmarks[2], landmarks[3] );
                    // Example: leyel (100,120) and leyer (140,110) give x=100+40/2=120 and
                    // y=120+10/2=125; since 110<120 the next line resets y to 110+5=115, the
                    // midpoint of the two y values.
                    CvPoint2D32f leyem = cvPoint2D32f( leyel.x()+abs(leyer.x()-leyel.x())/2, leyel.y()+abs(leyer.y()-leyel.y())/2);
                    if ( leyer.y()<leyel.y() )
                        leyem.y(leyer.y()+abs(leyer.y()-leyel.y())/2);

                    CvPoint2D32f reyel = cvPoint2D32f( landmarks[4], landmarks[5] );
                    CvPoint2D32f reyer = cvPoint2D32f( landmarks[12], landmarks[13] );
                    CvPoint2D32f reyem = cvPoint2D32f( reyel.x()+abs(reyer.x()-reyel.x())/2, reyel.y()+abs(reyer.y()-reyel.y())/2);
                    if ( reyer.y()<reyel.y() )
                        reyem.y(reyer.y()+abs(reyer.y()-reyel.y())/2);

                    HashMap <String, Object> eyesDict = new HashMap<String,Object>();

                    HashMap <String, Object> leftEyeDict = new HashMap<String,Object>();
                    leftEyeDict.put("x", leyem.x());
                    leftEyeDict.put("y", leyem.y());
                    leftEyeDict.put("closed", false);
                    eyesDict.put("left", leftEyeDict);

                    HashMap <String, Object> rightEyeDict = new HashMap<String,Object>();
                    rightEyeDict.put("x", reyem.x());
                    rightEyeDict.put("y", reyem.y());
                    rightEyeDict.put("closed", false);
                    eyesDict.put("right", rightEyeDict);
                    faceDict.put("eyes", eyesDict);


                    // calculate face rotation angle
                    double deltaX = reyem.x()-leyem.x();
                    double deltaY = reyem.y()-leyem.y();
                    double rotation = Math.atan2(deltaY,deltaX);
                    // convert to degrees
                    faceDict.put("rotation", rotation*180.0/Math.PI );


                    // The eye points are freed only after their coordinates were copied into the
                    // maps as boxed values.
                    leyel.close();
                    leyel.deallocate();
                    leyer.close();
                    leyer.deallocate();
                    leyem.close();
                    leyem.deallocate();
                    reyel.close();
                    reyel.deallocate();
                    reyer.close();
                    reyer.deallocate();
                    reyem.close();
                    reyem.deallocate();

                    // compute mouth position from landmarks
                    CvPoint2D32f mouthl = cvPoint2D32f( landmarks[6], landmarks[7] );
                    CvPoint2D32f mouthr = cvPoint2D32f( landmarks[8], landmarks[9] );
                    CvPoint2D32f mouthm = cvPoint2D32f( mouthl.x()+abs(mouthr.x()-mouthl.x())/2,
                            mouthl.y()+abs(mouthr.y()-mouthl.y())/2);

                    HashMap <String, Object> mouthDict = new HashMap<String,Object>();
                    // Same midpoint rule as the eyes: when the right corner is higher, y is
                    // measured from it.
                    if ( mouthr.y()<mouthl.y() )
                        mouthm.y(mouthr.y()+abs(mouthr.y()-mouthl.y())/2 );

                    mouthDict.put("x", mouthm.x());
                    mouthDict.put("y", mouthm.y());
                    mouthDict.put("smile", false);
                    faceDict.put("mouth", mouthDict);

                    mouthl.close();
                    mouthl.deallocate();
                    mouthr.close();
                    mouthr.deallocate();
                    mouthm.close();
                    mouthm.deallocate();

                }
            }

            // Sent with only the face entry when the model does not have 8 points.
            if (onSuccessFunction != null) {
                onSuccessFunction.invokeAsync(new Object[]{featuresDict}, SELVINEX_FUNCTION_CALLBACK);
            }

        } catch (Exception e) {
            if (onFailFunction != null) {
                onFailFunction.invokeAsync(new Object[]{e.getLocalizedMessage()}, SELVINEX_FUNCTION_CALLBACK);
            }
        } finally {
            // Native images are released whether a face was found or not.
            if (image != null) {
                image.close();
                image.deallocate();
            }
            if (imageBW != null) {
                imageBW.close();
                imageBW.deallocate();
            }
            if (imageEQ != null) {
                imageEQ.close();
                imageEQ.deallocate();
            }
        }


    }


    /**
     * Copies the cascade XML from the classpath into a file in the cache directory, since cvLoad
     * reads a path; an IOException leaves the result null.
     */
    private opencv_objdetect.CvHaarClassifierCascade loadFaceCascade() {
        opencv_objdetect.CvHaarClassifierCascade faceCascade = null;
        try {
            File classifierFile = Loader.extractResource(this.getClass(),
                    "/com/selvinex/extension/detection/haarcascade_frontalface_alt.xml",
                    getActivity().getCacheDir(), "classifier", ".xml");

            faceCascade = new opencv_objdetect.CvHaarClassifierCascade(
                    cvLoad(classifierFile.getAbsolutePath()));

        } catch (IOException e) {
            e.printStackTrace();
        }
        return faceCascade;
    }

    /**
     * Extracts the model the same way as the cascade and initializes flandmark from the file; an
     * IOException yields null.
     */
    private flandmark.FLANDMARK_Model loadLandmarkModel() {
        flandmark.FLANDMARK_Model model = null;
        try {
            File modelFile = Loader.extractResource(this.getClass(),
                    "/com/selvinex/extension/detection/flandmark_model.dat",
                    getActivity().getCacheDir(), "flandmark", ".dat");

            model = flandmark.flandmark_init(modelFile.getAbsolutePath());

        } catch (IOException e) {
            e.printStackTrace();
        }
        return model;
    }


    /**
     * Fills bbox with corner coordinates and landmarks with x,y pairs in place; throws when no
     * face is found. The storage holds the detection sequence and is released in finally even on
     * that throw.
     */
    public void detectFaceInImage(IplImage orig, IplImage input, opencv_objdetect.CvHaarClassifierCascade cascade,
                                  flandmark.FLANDMARK_Model model, int bbox[], double landmarks[]) throws Exception {
        CvMemStorage storage = cvCreateMemStorage(0);
        cvClearMemStorage(storage);


        try {
            // The search window grows by 10% per scale step, starting from 40x40 pixels; the
            // cvSize(0,0) maximum places no upper bound on size.
            double search_scale_factor = 1.1;

            // CV_HAAR_DO_CANNY_PRUNING uses edge detection to skip regions with too few edges.
            int flags = CV_HAAR_DO_CANNY_PRUNING; // skip regions unlikely to contain a face

            // intialize search parameters
            CvSize minFeatureSize = cvSize(40, 40);

            // minimum number of neighbouring detections for a face
            int min_neighbors = 2;

            // detect all the faces in the supplied image
            CvSeq rects = cvHaarDetectObjects( input, cascade, storage, search_scale_factor,
                    min_neighbors, flags, minFeatureSize, cvSize(0,0) );

            // A sequence with no elements is turned into an exception so processPicture's catch
            // reports it to onFail.
            int nFaces = rects.total();
            if ( nFaces == 0 ) {
                throw new Exception("No faces detected");
            }

            // iterate over the faces and locate their landmarks
            for (int iface = 0; iface < nFaces; iface++) {
                // extract the rectanlges only
                BytePointer elem = cvGetSeqElem(rects, iface);
                // Reads the sequence element as a CvRect of position and size, which the next
                // lines turn into opposite corners.
                CvRect rect = new CvRect(elem);

                bbox[0] = rect.x();
                bbox[1] = rect.y();
                bbox[2] = rect.x()+rect.width();
                bbox[3] = rect.y()+rect.height();

                rect.close();
                rect.deallocate();

                // Locates landmarks on the equalized image inside the current box; each pass
                // overwrites bbox and landmarks, so after the loop they hold the last face in the
                // sequence.
                flandmark.flandmark_detect(input, bbox, model, landmarks);

            }
        }
        finally
        {
            // Frees the storage that owns the rects sequence, so no element read from it may be
            // used after this method.
            cvReleaseMemStorage(storage);
        }

    }


}
