// Stand-in for Google Play Services' vision FaceDetector (part of a host program this machine lacks).
// It finds faces with OpenCV (org.openpnp:opencv) and the Haar cascades of Debian's opencv-data:
// frontal faces in the frame, then inside each face the eye cascade in the two upper quarters and
// the smile cascade in the lower half. A probability is n / (n + K), n being the number of raw
// cascade windows that agree on the strongest hit (0 when none), K the count that rates 0.5.
// Euler Y comes from where the two eyes' midpoint sits across the face box.
// The builder's options are accepted and not used: it always finds every face in a frame, with its
// probabilities, and tracks nothing.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class FaceDetector {
    public static final int ALL_CLASSIFICATIONS = 1;
    public static final int ALL_LANDMARKS = 1;
    public static final int ACCURATE_MODE = 1;

    private static final String CASCADES = "/usr/share/opencv4/haarcascades/";
    /** Each face is scaled to this side before the eye and smile cascades run, so counts compare. */
    private static final int SIDE = 100;
    /** Raw windows that must agree on a face: fewer let cloth and foliage pass as faces. */
    private static final int FACE_NEIGHBOURS = 4;
    private static final float EYE_K = 5;
    private static final float SMILE_K = 20;

    private CascadeClassifier faceCascade;
    private CascadeClassifier eyeCascade;
    private CascadeClassifier smileCascade;

    private FaceDetector() {
        try {
            nu.pattern.OpenCV.loadLocally();
            faceCascade = new CascadeClassifier(CASCADES + "haarcascade_frontalface_alt2.xml");
            eyeCascade = new CascadeClassifier(CASCADES + "haarcascade_eye.xml");
            smileCascade = new CascadeClassifier(CASCADES + "haarcascade_smile.xml");
        } catch (Throwable t) {
            faceCascade = null;
        }
    }

    /** True when OpenCV's native library loaded and all three cascades were read. */
    public boolean isOperational() {
        return faceCascade != null && !faceCascade.empty() && !eyeCascade.empty() && !smileCascade.empty();
    }

    public SparseArray<Face> detect(Frame frame) {
        Bitmap bitmap = frame.getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] grey = new byte[w * h];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            grey[i] = (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
        }
        Mat image = new Mat(h, w, CvType.CV_8UC1);
        image.put(0, 0, grey);
        Imgproc.equalizeHist(image, image);
        MatOfRect found = new MatOfRect();
        faceCascade.detectMultiScale(image, found, 1.1, FACE_NEIGHBOURS, 0, new Size(), new Size());
        SparseArray<Face> faces = new SparseArray<>();
        Rect[] boxes = found.toArray();
        for (int i = 0; i < boxes.length; i++) {
            faces.append(i, describe(image, boxes[i]));
        }
        found.release();
        image.release();
        return faces;
    }

    private Face describe(Mat image, Rect box) {
        Mat face = new Mat();
        Mat region = image.submat(box);
        Imgproc.resize(region, face, new Size(SIDE, SIDE));
        region.release();
        int half = SIDE / 2;
        Size eyeMin = new Size(SIDE / 8, SIDE / 8);
        // The subject's right eye is on the image's left.
        double[] right = strongest(eyeCascade, face.submat(0, half, 0, half), eyeMin);
        double[] left = strongest(eyeCascade, face.submat(0, half, half, SIDE), eyeMin);
        double[] smile = strongest(smileCascade, face.submat(half, SIDE, 0, SIDE), new Size(SIDE / 4, SIDE / 8));
        face.release();
        float eulerY = 0;
        if (right[0] > 0 && left[0] > 0) {
            // The face as a sphere seen from the front: the eyes' midpoint moves by sin(yaw).
            double offset = ((right[1] + half + left[1]) / 2 - half) / half;
            eulerY = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, offset))));
        }
        return new Face(new PointF(box.x, box.y), box.width, box.height, eulerY,
                (float) (left[0] / (left[0] + EYE_K)), (float) (right[0] / (right[0] + EYE_K)),
                (float) (smile[0] / (smile[0] + SMILE_K)));
    }

    /** Window count and centre x of the cascade's strongest hit in the region; {0, 0} when none. */
    private static double[] strongest(CascadeClassifier cascade, Mat region, Size min) {
        MatOfRect hits = new MatOfRect();
        MatOfInt counts = new MatOfInt();
        cascade.detectMultiScale2(region, hits, counts, 1.1, 1, 0, min);
        Rect[] rects = hits.toArray();
        double[] best = {0, 0};
        // An empty count list has a shape toArray refuses, so it is read only after a hit.
        int[] n = rects.length > 0 ? counts.toArray() : new int[0];
        for (int i = 0; i < rects.length; i++) {
            if (n[i] > best[0]) {
                best[0] = n[i];
                best[1] = rects[i].x + rects[i].width / 2.0;
            }
        }
        hits.release();
        counts.release();
        region.release();
        return best;
    }

    /** Lets the detector's cascades go; isOperational is false afterwards. */
    public void release() {
        faceCascade = null;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
            return this;
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
