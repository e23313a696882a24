/*
 * Decides whether an image contains faces and scores the faces in a bitmap, using the Google
 * Mobile Services Vision face detector. isFaces decodes a file at reduced size and answers yes or
 * no. getScore turns every face into frontal, smile and eyes-open percentages, averages them over
 * the faces and collects their bounding boxes into a FaceDetectionItem. Both methods build one
 * static FaceDetector with the same settings on first use and share it. close releases that
 * detector, and the next call to either method builds a new one.
 */
package com.dranoto.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.util.ArrayList;
import java.util.List;

public class FaceDetectionEngine {
    private static final String TAG = FaceDetectionEngine.class.getSimpleName();
    private static FaceDetectionEngine INSTANCE = null;
    private static FaceDetector faceDetector;
    /**
     * Each probability is divided by its max and multiplied by 100 to give a percentage, so the
     * probability maxes of 1.0 map the range 0 to 1 onto 0 to 100. The 60 is the yaw in degrees at
     * which the frontal score reaches 0.
     */
    private static float FACE_EYES_OPEN_MAX = 1.0f;
    private static float FACE_SMILE_MAX = 1.0f;
    private static float FACE_FRONTAL_ANGLE_MAX = 60;

    /**
     * Built on the first call and then reused, although every other method here is static and
     * needs no instance.
     */
    public static FaceDetectionEngine getInstance( ) {
        if (INSTANCE == null) {
            INSTANCE = new FaceDetectionEngine();
        }
        return INSTANCE;
    }

    public static boolean isFaces( final Context context , final String strImagePath) {
        boolean isFaces = false;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes a subsampled image, which uses less memory and detects faster, because only a
        // yes or no answer is needed.
        options.inSampleSize = 3;
        Bitmap bitmap = BitmapFactory.decodeFile( strImagePath , options );
        // decodeFile returns null when the path can't be decoded, and the method then returns
        // false without detecting.
        if (bitmap == null) {
            Log.i(TAG, "isFaces: bitmap is null!");
        } else {
            try {
                long startTime = System.currentTimeMillis();
                // Built here only when neither method has created the detector yet, or after
                // close. ALL_CLASSIFICATIONS supplies the smile and eye probabilities that
                // getScore reads.
                if (faceDetector == null) {
                    faceDetector = new FaceDetector.Builder( context )
                            .setClassificationType( FaceDetector.ALL_CLASSIFICATIONS )
                            .setLandmarkType( FaceDetector.ALL_LANDMARKS )
                            .setMode(FaceDetector.ACCURATE_MODE)
                            .setProminentFaceOnly(false)
                            .setTrackingEnabled(false)
                            .build();
                    Log.i( TAG , "isFaces: FaceDetector initialized");
                }
                Frame frame = new Frame.Builder().setBitmap( bitmap ).build();
                // While the detector is not operational, detection is skipped and the result stays
                // false.
                if( faceDetector.isOperational()) {
                    SparseArray<Face> faces = faceDetector.detect(frame);
                    Log.i(TAG, "isFaces: faces.size(): "+faces.size());
                    if (faces.size() > 0) {
                        // has faces
                        isFaces = true;
                    }
                } else {
                    Log.i( TAG , "isFaces: faceDetector.isOperational() is false case!" );
                }
                long stopTime = System.currentTimeMillis();
                long elapsedTime = stopTime - startTime;
                Log.i( TAG , "isFaces: taken time: "+ elapsedTime + " ms");
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        // Frees the pixels of the decoded copy. The exception is caught so that the result is
        // still returned.
        try {
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isFaces;
    }

    /**
     * Returns null for a null bitmap, for a detector that is not operational, or when detection
     * throws. Otherwise it returns an item, even for zero faces. The caller's bitmap is not
     * recycled.
     */
    public static FaceDetectionItem getScore(final Context context, final Bitmap bitmap) {
        Log.i(TAG, "getScore: ++ ");
        if (bitmap == null) {
            Log.i(TAG, "getScore: bitmap is null!");
            return null;
        } else {
            try {
                FaceDetectionItem faceDetectionItem = null;
                long startTime = System.currentTimeMillis();
                if (faceDetector == null) {
                    faceDetector = new FaceDetector.Builder(context)
                            .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                            .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                            .setMode(FaceDetector.ACCURATE_MODE)
                            .setProminentFaceOnly(false)
                            .setTrackingEnabled(false)
                            .build();
                    Log.i(TAG, "getScore: FaceDetector initialized");
                }
                Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                if (faceDetector.isOperational()) {
                    SparseArray<Face> faces = faceDetector.detect(frame);
                    float fFaceFrontalScoreAvg = 0;
                    float fFaceSmileScoreAvg = 0;
                    float fFaceEyesOpenScoreAvg = 0;
                    List<RectF> mArrayListRect = new ArrayList<>();
                    Log.i(TAG, "getScore: faces.size(): " + faces.size());
                    float fScoreFaceFrontalTotal = 0;
                    float fScoreFaceSmileTotal = 0;
                    float fScoreFaceEyesOpenTotal = 0;
                    for (int i = 0; i < faces.size(); i++) {
                        Face face = faces.valueAt(i);

                        Log.i(TAG, "getScore: getEulerY(): " + face.getEulerY() + ", getIsSmilingProbability(): " + face.getIsSmilingProbability() + ", getIsLeftEyeOpenProbability(): " + face.getIsLeftEyeOpenProbability() + ", getIsRightEyeOpenProbability(): " + face.getIsRightEyeOpenProbability());
                        // A yaw of 0 scores 100 and a yaw of ±60 scores 0. For example,
                        // getEulerY() = -15 gives (60 - 15) / 60 * 100 = 75. A yaw beyond 60
                        // degrees gives a negative score.
                        float fScoreFaceFrontal = ( FACE_FRONTAL_ANGLE_MAX - Math.abs(face.getEulerY()) ) / FACE_FRONTAL_ANGLE_MAX * 100;
                        fScoreFaceFrontalTotal += fScoreFaceFrontal;
                        // Math.max clamps the negative value the Vision API reports for an
                        // uncomputed probability to 0. For example, a smile probability of 0.8
                        // gives 80.
                        float fScoreFaceSmile = Math.max(0, face.getIsSmilingProbability()) / FACE_SMILE_MAX * 100;
                        fScoreFaceSmileTotal += fScoreFaceSmile;
                        // The mean of the two eye percentages. For example, left 0.9 and right 0.5
                        // give (90 + 50) / 2 = 70.
                        float fScoreFaceEyesOpen =
                                (Math.max(0, face.getIsLeftEyeOpenProbability()) / FACE_EYES_OPEN_MAX * 100 +
                                        Math.max(0, face.getIsRightEyeOpenProbability()) / FACE_EYES_OPEN_MAX * 100) / 2;
                        fScoreFaceEyesOpenTotal += fScoreFaceEyesOpen;

                        Log.i(TAG, "getScore: face.getPosition().x: " + face.getPosition().x + ", face.getPosition().y: " + face.getPosition().y + ", face.getWidth(): " + face.getWidth() + ", face.getHeight(): " + face.getHeight());
                        // The box is in the pixel space of the bitmap passed in. Only the left and
                        // top are truncated to int before the width and height are added.
                        RectF boundingBox = new RectF( (int) face.getPosition().x,
                                    (int) face.getPosition().y,
                                    (int) face.getPosition().x + face.getWidth(),
                                    (int) face.getPosition().y + face.getHeight());
                        mArrayListRect.add(boundingBox);
                    }
                    // Each average is the per-face total divided by the number of faces. With no
                    // face they stay 0.
                    if (faces.size() > 0) {
                        fFaceFrontalScoreAvg = fScoreFaceFrontalTotal / faces.size();
                        fFaceSmileScoreAvg = fScoreFaceSmileTotal / faces.size();
                        fFaceEyesOpenScoreAvg = fScoreFaceEyesOpenTotal / faces.size();
                    }
                    // The constructor takes smile before frontal, which differs from the order the
                    // scores are computed in, so keep the arguments matched to its parameters.
                    faceDetectionItem = new FaceDetectionItem(faces.size(), fFaceSmileScoreAvg, fFaceFrontalScoreAvg , fFaceEyesOpenScoreAvg , mArrayListRect );
                } else {
                    Log.i(TAG, "getScore: faceDetector.isOperational() is false case!");
                }
                long stopTime = System.currentTimeMillis();
                long elapsedTime = stopTime - startTime;
                Log.i(TAG, "getScore: taken time: " + elapsedTime + " ms");
                return faceDetectionItem;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Releases the detector's native resources and nulls the field, so that the next isFaces or
     * getScore call rebuilds the detector.
     */
    public static void close() {
        Log.i(TAG, "close: ++");
        if (faceDetector != null) {
            faceDetector.release();
            faceDetector = null;
        }
    }

}
