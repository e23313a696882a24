// Stand-in for Google Play Services' vision Face (part of a host program this machine lacks):
// one face found by the stand-in FaceDetector, in the pixels of the frame it was found in.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face {
    private final PointF position;
    private final float width;
    private final float height;
    private final float eulerY;
    private final float leftEyeOpen;
    private final float rightEyeOpen;
    private final float smiling;

    public Face(PointF position, float width, float height, float eulerY,
                float leftEyeOpen, float rightEyeOpen, float smiling) {
        this.position = position;
        this.width = width;
        this.height = height;
        this.eulerY = eulerY;
        this.leftEyeOpen = leftEyeOpen;
        this.rightEyeOpen = rightEyeOpen;
        this.smiling = smiling;
    }

    /** Top left corner of the face box. */
    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** Head yaw in degrees; positive when the face turns towards the image's right. */
    public float getEulerY() {
        return eulerY;
    }

    /** The subject's left eye, on the image's right. */
    public float getIsLeftEyeOpenProbability() {
        return leftEyeOpen;
    }

    public float getIsRightEyeOpenProbability() {
        return rightEyeOpen;
    }

    public float getIsSmilingProbability() {
        return smiling;
    }
}
