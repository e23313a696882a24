/*
 * Turns the faces that MVImageAnalyser finds in a bitmap into an average smile probability, an
 * average eyes-open probability, a face count and a list of scaled OpenCV rectangles. detect fills
 * these fields and the getters read them, so the values belong to the most recent detect call. The
 * analyser is static and shared by every instance. Calling close on any instance closes the
 * analyser for all of them, and the next detect creates a new one.
 */
package com.dranoto.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.android.gms.vision.face.Face;
import com.dranoto.mvimageanalyser.MVImageAnalyser;

import java.util.ArrayList;
import java.util.List;

public class FaceEmotion {

    private static final String TAG = FaceEmotion.class.getSimpleName();
    private static final float FACE_DETECTION_DESIRED_LONG_EDGE = 480;

    /**
     * Shared across instances, while the results below belong to each instance.
     */
    private static MVImageAnalyser mImageAnalyser;
    private float mSmileProbability;
    private float mEyesOpenProbability;
    private int nFaceCount;
    private List<org.opencv.core.Rect> opencvFacesRectList;
    private Context mContext;

    FaceEmotion( Context context ) {
        mContext = context;
    }

    void setAnalyser( MVImageAnalyser mvimageAnalyser ) {
        mImageAnalyser = mvimageAnalyser;
    }

    void close() {
        Log.i(TAG, "close+");

        if (mImageAnalyser != null) {
            mImageAnalyser.close();
        }
        mImageAnalyser = null;
    }

    void detect( Bitmap src ) {
        Log.i( TAG, "detect+");
        if ( src == null ) {
            Log.e( TAG, "Error, bitmap is null");
            return;
        }
        if( mImageAnalyser == null ) {
            // Created lazily with this instance's context, and created again after close.
            mImageAnalyser = new MVImageAnalyser( mContext );
        }
        if (opencvFacesRectList == null) {
            opencvFacesRectList = new ArrayList<>();
        }

        int mSrcWidth = src.getWidth();
        int mSrcHeight = src.getHeight();

        // Long edge divided by 480. For example, a 1920x1080 bitmap gives 4, so a face at x = 100
        // becomes a rectangle at x = 400.
        float face_scale = (mSrcWidth > mSrcHeight) ?
                mSrcWidth / FACE_DETECTION_DESIRED_LONG_EDGE :
                mSrcHeight / FACE_DETECTION_DESIRED_LONG_EDGE;

        // Cleared before detection so that a run with no faces does not report the previous run's
        // values.
        mSmileProbability = 0;
        mEyesOpenProbability = 0;

        if (opencvFacesRectList.size() > 0) {
            opencvFacesRectList.clear();
        }

        List<Face> faces = mImageAnalyser.getDetectedFaces( src );
        nFaceCount = faces.size();

        if( nFaceCount > 0 ) {
            Log.i(TAG, "No. of faces found: " + nFaceCount);
            float[] sum = new float[2];
            int[] nFaces = new int[2];

            for ( int i = 0; i < nFaceCount; i++ ) {
                Face face = faces.get(i);
                float smile = face.getIsSmilingProbability();
                float leftEyeOpen = face.getIsLeftEyeOpenProbability();
                float rightEyeOpen = face.getIsRightEyeOpenProbability();

                Log.d(TAG, i + ": smile: " + smile);
                Log.d(TAG, "leftEyeOpen: " + leftEyeOpen);
                Log.d(TAG, "rightEyeOpen: " + rightEyeOpen);

                // Only positive probabilities count toward the sum and the divisor, so uncomputed
                // (negative) values and zeros are left out. For example, smiles of 0.6, -1 and 0.8
                // average to (0.6 + 0.8) / 2 = 0.7.
                if (smile > 0.0) {
                    sum[0] += smile;
                    nFaces[0]++;
                }

                // Both eyes of every face pool into sum[1] and nFaces[1], giving one average over
                // all eye readings. For example, (0.9, 0.7) and (0.5, -1) give (0.9 + 0.7 + 0.5) /
                // 3 = 0.7.
                if (leftEyeOpen > 0.0) {
                    sum[1] += leftEyeOpen;
                    nFaces[1]++;
                }

                if (rightEyeOpen > 0.0) {
                    sum[1] += rightEyeOpen;
                    nFaces[1]++;
                }

                // OpenCV's Rect takes x, y, width and height, each scaled and then truncated to
                // int.
                org.opencv.core.Rect rt = new org.opencv.core.Rect
                        ((int)(face.getPosition().x * face_scale),
                         (int)(face.getPosition().y * face_scale),
                         (int)(face.getWidth() * face_scale),
                         (int) (face.getHeight() * face_scale));
                opencvFacesRectList.add(rt);
            }

            // When no face has a positive value, the probability stays at the 0 set above.
            if( nFaces[0] > 0) {
                mSmileProbability = sum[0] / nFaces[0];
            }
            if( nFaces[1] > 0) {
                mEyesOpenProbability = sum[1] / nFaces[1];
            }
        } else {
            Log.i(TAG, "No faces found.");
        }

        Log.i(TAG, "Smile Prob: " + mSmileProbability);
        Log.i(TAG, "Eyes Open Prob: " + mEyesOpenProbability);
        Log.i( TAG, "detect-");
    }

    public float getSmileProbability() {
        return mSmileProbability;
    }

    public float getEyesOpenProbability() {
        return mEyesOpenProbability;
    }

    public int getFacesCount() {
        return nFaceCount;
    }

    /**
     * Returns null rather than an empty list when the last detect found no faces, or before a
     * detect.
     */
    public List<org.opencv.core.Rect> getSalientFaceRegionList() {
        if (opencvFacesRectList == null || opencvFacesRectList.size() <= 0) {
            return null;
        }
        return opencvFacesRectList;
    }

}
