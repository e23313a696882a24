package com.dranoto.face;

import android.graphics.RectF;

import java.util.List;

/**
 * What FaceDetectionEngine.getScore found in one bitmap: the face count, the average smile,
 * frontal and eyes-open scores (each out of 100) and one box per face in bitmap pixels.
 */
public class FaceDetectionItem {
    private final int faceCount;
    private final float smileScore;
    private final float frontalScore;
    private final float eyesOpenScore;
    private final List<RectF> faceRectList;

    public FaceDetectionItem(int faceCount, float smileScore, float frontalScore, float eyesOpenScore, List<RectF> faceRectList) {
        this.faceCount = faceCount;
        this.smileScore = smileScore;
        this.frontalScore = frontalScore;
        this.eyesOpenScore = eyesOpenScore;
        this.faceRectList = faceRectList;
    }

    public int getFaceCount() {
        return faceCount;
    }

    public float getSmileScore() {
        return smileScore;
    }

    public float getFrontalScore() {
        return frontalScore;
    }

    public float getEyesOpenScore() {
        return eyesOpenScore;
    }

    public List<RectF> getFaceRectList() {
        return faceRectList;
    }
}
