package ai.dalridex.ixritra.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;

import androidx.appcompat.view.WindowCallbackWrapper;

/**
 * Pinch zoom over a screen area: the touches inside the gesture view's area scale the zoomed layout (1x to 3x)
 * and, once zoomed, move it; they still reach the views beneath. Back to 1x ends the zoom.
 */
public class ZoomUtilsV26 {
    private static final float MAX_ZOOM = 3f;

    public interface Callback {
        void onZoomStart();

        void onZoomEnd();

        void onSingleTapConfirmed();

        void onZoomChanged(float zoomFactor);

        void onScrollChanged(float distanceX, float distanceY);
    }

    /** The zoomed view and how far it is zoomed. */
    public static class ZoomState {
        View zoomView;
        float zoom = 1f;
        boolean zooming;
    }

    /**
     * Starts following the touches on the gesture view. The layout of the given id within the target is the view
     * zoomed; the flags and view ids are kept for the callers' form.
     */
    public static ZoomState prepareZoom(Activity activity, final View gestureView, View target, final Callback callback, int layoutId,
                                        boolean keepElevation, boolean lockScroll, int[] viewIds, boolean animate) {
        final ZoomState state = new ZoomState();
        state.zoomView = target.findViewById(layoutId) != null ? target.findViewById(layoutId) : target;
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (!state.zooming) {
                    state.zooming = true;
                    callback.onZoomStart();
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(state, state.zoom * detector.getScaleFactor());
                callback.onZoomChanged(state.zoom);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (state.zoom <= 1f) {
                    onComplete(state, callback);
                }
            }
        });
        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                callback.onSingleTapConfirmed();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (state.zooming) {
                    state.zoomView.setTranslationX(state.zoomView.getTranslationX() - distanceX);
                    state.zoomView.setTranslationY(state.zoomView.getTranslationY() - distanceY);
                    callback.onScrollChanged(distanceX, distanceY);
                }
                return state.zooming;
            }
        });
        Window window = activity.getWindow();
        window.setCallback(new WindowCallbackWrapper(window.getCallback()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                Rect area = new Rect();
                if (gestureView.isShown() && gestureView.getGlobalVisibleRect(area) && area.contains((int) event.getRawX(), (int) event.getRawY())) {
                    scaleDetector.onTouchEvent(event);
                    gestureDetector.onTouchEvent(event);
                }
                return super.dispatchTouchEvent(event);
            }
        });
        return state;
    }

    private static void setZoom(ZoomState state, float zoom) {
        state.zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
        state.zoomView.setScaleX(state.zoom);
        state.zoomView.setScaleY(state.zoom);
    }

    /** Ends the zoom: back to 1x, in place, then tells the callback. */
    public static void onComplete(ZoomState state, Callback callback) {
        setZoom(state, 1f);
        state.zoomView.setTranslationX(0);
        state.zoomView.setTranslationY(0);
        state.zooming = false;
        callback.onZoomEnd();
    }
}
