/*
 * Stand-in for the Android window system's part in a SurfaceView, under Robolectric: once the view
 * is laid out in a window its holder holds a surface (a Bitmap of the view's size) and the
 * callbacks' surfaceCreated is called; lockCanvas(dirty) gives a Canvas on that surface clipped to
 * the dirty rect; surfaceDestroyed is called when the view leaves the window. Pixels need
 * Robolectric's NATIVE graphics mode.
 */
package cn.fennolor.ecg.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplay extends ShadowSurfaceView {
    @RealObject
    private SurfaceView realView;
    private final ReentrantLock lock = new ReentrantLock();
    private final Holder holder = new Holder();
    private volatile Bitmap surface;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return this.holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        this.realView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (this.surface == null && v.getWidth() > 0 && v.getHeight() > 0) {
                this.surface = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                // surfaceChanged is never called here, unlike Android, which calls it at least
                // once after surfaceCreated.
                for (SurfaceHolder.Callback callback : this.holder.getCallbacks()) {
                    callback.surfaceCreated(this.holder);
                }
            }
        });
        this.realView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Only detaching destroys the surface here; Android also destroys it when the view
                // is hidden.
                v.removeOnAttachStateChangeListener(this);
                for (SurfaceHolder.Callback callback : ShadowDisplay.this.holder.getCallbacks()) {
                    callback.surfaceDestroyed(ShadowDisplay.this.holder);
                }
                ShadowDisplay.this.surface = null;
            }
        });
    }

    /** A copy of what the surface shows now, or null when the view has no surface. */
    public Bitmap snapshot() {
        this.lock.lock();
        try {
            return this.surface == null ? null : this.surface.copy(Bitmap.Config.ARGB_8888, false);
        } finally {
            this.lock.unlock();
        }
    }

    private class Holder extends FakeSurfaceHolder {

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            Bitmap bitmap = ShadowDisplay.this.surface;
            if (bitmap == null) {
                return null;
            }
            ShadowDisplay.this.lock.lock();
            Canvas canvas = new Canvas(bitmap);
            if (dirty != null) {
                canvas.clipRect(dirty);
            }
            return canvas;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            ShadowDisplay.this.lock.unlock();
        }
    }
}
