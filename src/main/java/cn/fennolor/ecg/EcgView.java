/*
 * Draws a scrolling trace on a SurfaceView from integer samples that any thread may put into the
 * shared static queue. Once the view is sized and its surface exists, a background thread wakes
 * about every 12 ms. Whenever more than one sample is queued, it repaints only a narrow
 * full-height strip: background, grid and one line segment. The strip's left edge moves right by a
 * fixed pixel step and wraps to zero past the right edge, so new trace overwrites old trace with a
 * small blank gap ahead of it. The static isRunning flag starts and ends the loop, and init, which
 * needs the view's height, sets up the y mapping.
 */
package cn.fennolor.ecg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class EcgView extends SurfaceView implements SurfaceHolder.Callback {
    private static SoundPool soundPool;
    private Canvas mCanvas;
    private Context mContext;
    private int mHeight;
    private Paint mPaint;
    private int mWidth;
    private Paint penOfGrid;
    private SurfaceHolder surfaceHolder;
    /**
     * Left edge of the next strip to repaint.
     */
    private int startX;
    /**
     * Y of the last point drawn, so each segment starts where the previous one ended.
     */
    private int startY;
    private static int soundId;
    public static boolean isRunning;
    protected int mGridWidth = 50;
    protected int mSGridWidth = 10;
    protected int mGridColor = Color.parseColor("#f5beab");
    protected int mSGridColor = Color.parseColor("#f0e4c0");
    /**
     * Sample value mapped to the top edge; 0 maps to the middle and -ecgMax to the bottom.
     */
    private float ecgMax = 500.0f;
    private String bgColor = "#FFFFFF";
    private int wave_speed = 20;
    private int sleepTime = 12;
    /**
     * Samples drawn per frame; init splits the horizontal step lockWidth evenly among them.
     */
    private int ecgPerCount = 1;
    /**
     * Extra pixels cleared to the right of each strip, leaving a gap between the new trace and the
     * old one.
     */
    private int blankLineWidth = 6;
    private double ecgXOffset;
    private float ecgYRatio;
    private float lockWidth;
    private Rect rect;
    /**
     * Loops on its own thread until isRunning is cleared. Each pass sleeps for the rest of its
     * sleepTime, so passes start no faster than every 12 ms; a pass that takes longer does not
     * sleep at all.
     */
    Runnable drawRunnable = new Runnable() {
        @Override
        public void run() {
            while (EcgView.isRunning) {
                long start_time = System.currentTimeMillis();
                // More than ecgPerCount samples must be waiting, so with the default of 1 a frame
                // is drawn only when at least two are queued.
                if (EcgView.ecgDatas.size() > EcgView.this.ecgPerCount) {
                    EcgView.this.startDrawWave();
                }
                long end_time = System.currentTimeMillis();
                if (end_time - start_time < EcgView.this.sleepTime) {
                    try {
                        Thread.sleep(EcgView.this.sleepTime - (end_time - start_time));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * Static and shared by every instance; producers add from other threads while the draw thread
     * polls, so it is a concurrent queue.
     */
    public static Queue<Integer> ecgDatas = new LinkedBlockingQueue<>();

    public EcgView(Context context) {
        super(context);
        this.mContext = context;
        this.surfaceHolder = getHolder();
        this.surfaceHolder.addCallback(this);
        this.rect = new Rect();
        // Can run before any size is known because it reads display metrics, not the view's size;
        // init later divides its result.
        convertXOffset();
    }

    private void init() {
        this.mPaint = new Paint();
        this.mPaint.setColor(Color.RED);
        this.mPaint.setStrokeWidth(4.0f);
        this.mPaint.setAntiAlias(true);
        this.mPaint.setFilterBitmap(true);
        this.mPaint.setDither(true);
        // Created once and shared by all instances through the static field.
        if (soundPool == null) {
            soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
        }
        this.ecgXOffset = this.lockWidth / this.ecgPerCount;
        this.startY = this.mHeight / 2;
        // mHeight / 2 is integer division done before dividing by the float ecgMax; a height of
        // 600 gives 300 / 500 = 0.6.
        this.ecgYRatio = (this.mHeight / 2) / this.ecgMax;
    }

    // Pixels the wave advances per frame, derived from the physical screen size and wave speed (mm/s)
    private void convertXOffset() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Diagonal pixels / dpi gives inches, times 25.4 gives millimetres.
        double screenMillimetres = (Math.sqrt((width * width) + (height * height)) / dm.densityDpi) * 2.54d * 10.0d;
        // Diagonal pixels divided by millimetres reduce to densityDpi / 25.4, so the step depends
        // only on dpi, wave speed and frame time, not on the screen's pixel count.
        double px1mm = Math.sqrt((width * width) + (height * height)) / screenMillimetres;
        double px1s = this.wave_speed * px1mm;
        // At 20 mm/s and 12 ms per frame (one of about 83 samples a second) the wave moves 0.24 mm,
        // about 4.5 px at 480 dpi.
        this.lockWidth = (float) ((this.sleepTime / 1000.0f) * px1s);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Paints the whole surface once; later frames lock only a strip, so this fill is what the
        // rest of the screen shows until the trace reaches it.
        Canvas canvas = holder.lockCanvas();
        canvas.drawColor(Color.parseColor(this.bgColor));
        drawGrid(canvas);
        holder.unlockCanvasAndPost(canvas);
        // The draw thread needs an existing surface, so it is started only here.
        startThread();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.mWidth = w;
        this.mHeight = h;
        isRunning = true;
        // Must run before drawing, since the thread uses mPaint, ecgXOffset, startY and ecgYRatio
        // set here.
        init();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the static flag ends the draw loop after its current pass, and because the flag
        // is static this applies to every instance.
        stopThread();
    }

    private void startThread() {
        isRunning = true;
        new Thread(this.drawRunnable).start();
    }

    private void stopThread() {
        isRunning = false;
    }

    private void startDrawWave() {
        // At startX 100 with a 4.54 px step, the rect spans x 100 to 110 over the full height.
        this.rect.set(this.startX, 0, (int) (this.startX + this.lockWidth + this.blankLineWidth), this.mHeight);
        // lockCanvas returns null when the surface is unavailable; then nothing is drawn and
        // startX stays where it is.
        this.mCanvas = this.surfaceHolder.lockCanvas(this.rect);
        if (this.mCanvas != null) {
            this.mCanvas.drawColor(Color.parseColor(this.bgColor));
            drawGrid(this.mCanvas);
            drawWave();
            this.surfaceHolder.unlockCanvasAndPost(this.mCanvas);
            // Truncated to whole pixels, so a 4.54 px step advances startX by 4.
            this.startX += (int) this.lockWidth;
            if (this.startX > this.mWidth) {
                this.startX = 0;
            }
        }
    }

    private void drawGrid(Canvas canvas) {
        this.penOfGrid = new Paint();
        // Counts of 10 px cells across and down; the loops draw one line more than each count to
        // close the last cell.
        int vSNum = this.mWidth / this.mSGridWidth;
        int hSNum = this.mHeight / this.mSGridWidth;
        this.penOfGrid.setColor(this.mSGridColor);
        this.penOfGrid.setStrokeWidth(1.0f);
        for (int i = 0; i < vSNum + 1; i++) {
            // Every fifth line, that is each 50 px, is a major line in the darker colour at double
            // width.
            if (i % 5 == 0) {
                this.penOfGrid.setColor(this.mGridColor);
                this.penOfGrid.setStrokeWidth(2.0f);
            } else {
                this.penOfGrid.setColor(this.mSGridColor);
                this.penOfGrid.setStrokeWidth(1.0f);
            }
            canvas.drawLine(this.mSGridWidth * i, 0.0f, this.mSGridWidth * i, this.mHeight, this.penOfGrid);
        }
        for (int i = 0; i < hSNum + 1; i++) {
            if (i % 5 == 0) {
                this.penOfGrid.setColor(this.mGridColor);
                this.penOfGrid.setStrokeWidth(2.0f);
            } else {
                this.penOfGrid.setColor(this.mSGridColor);
                this.penOfGrid.setStrokeWidth(1.0f);
            }
            canvas.drawLine(0.0f, this.mSGridWidth * i, this.mWidth, this.mSGridWidth * i, this.penOfGrid);
        }
    }

    private void drawWave() {
        // Set on each call, so the trace is black at width 3 rather than the red set in init.
        this.mPaint.setColor(Color.BLACK);
        this.mPaint.setStrokeWidth(3.0f);
        try {
            float x = this.startX;
            // Rechecked because the queue is shared; with more than ecgPerCount queued, the
            // ecgPerCount polls below leave at least one sample behind.
            if (ecgDatas.size() > this.ecgPerCount) {
                for (int i = 0; i < this.ecgPerCount; i++) {
                    float newX = (float) (x + this.ecgXOffset);
                    int newY = ecgToY(ecgDatas.poll());
                    this.mCanvas.drawLine(x, this.startY, newX, newY, this.mPaint);
                    x = newX;
                    // Kept in the field so the next strip's first segment starts at this point.
                    this.startY = newY;
                }
            }
        } catch (NoSuchElementException e) {
            e.printStackTrace();
        }
    }

    private int ecgToY(int data) {
        // Flips the axis so larger values go up; with a ratio of 0.6, 0 maps to y 300, 400 to 60,
        // -400 to 540 and 600 to -60, above the top edge.
        return (int) ((this.ecgMax - data) * this.ecgYRatio);
    }

    /**
     * Static, so decoders can push samples without holding a reference to a view.
     */
    public static void addEcgData(int ecg_val) {
        ecgDatas.add(ecg_val);
    }
}
