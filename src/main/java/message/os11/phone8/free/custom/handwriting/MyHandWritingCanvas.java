/*
 * Records finger strokes as coloured paths and stores each point as a size-relative PointPaint, so
 * the drawing can be replayed, erased point by point, or encoded as a small GIF. Touch events add
 * to paired lists of paths and paints, which onDraw renders pair by pair, and to arrPointPaint.
 * Each replay rebuilds paths from those points by scaling the stored ratios to its target size.
 * paintImage and removeImage animate on the main thread with 20 ms Handler ticks, while
 * GifGeneratorAsync renders up to five frames in the background and returns a file Uri.
 */
package message.os11.phone8.free.custom.handwriting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.waynejo.androidndkgif.GifEncoder;

import java.io.File;
import java.util.ArrayList;

import message.os11.phone8.free.R;
import message.os11.phone8.free.ultility.Ultility;

public class MyHandWritingCanvas extends View implements View.OnTouchListener {
    /**
     * Paired with arrPaint by index: path i is drawn with paint i, so both lists must grow and
     * shrink together.
     */
    private ArrayList<Path> arrPath;
    private ArrayList<Paint> arrPaint;
    /**
     * Every recorded touch point in input order; it survives clearPaint, which is what lets
     * paintImage replay the drawing.
     */
    public ArrayList<PointPaint> arrPointPaint;
    /**
     * Replay cursor for paintImage, advanced once per 20 ms tick.
     */
    private int count;
    private int color;
    /**
     * Set by setColor and consumed by the next ACTION_DOWN, which opens a new path and paint in
     * the new colour.
     */
    private boolean flagChangeColor;
    /**
     * Set by a second finger so ACTION_MOVE stops extending the current path until the next
     * ACTION_DOWN clears it.
     */
    private boolean isMultiTouch;
    /**
     * Drawable id shown as background; 0 means a plain black background.
     */
    public int idImage;
    private boolean touchActive;

    public interface OnGIFGenerateCallback {
        void onGIFGenerateComplete(Uri uri);
    }

    public interface EndAnimationPaint {
        void endPaint();
    }

    public MyHandWritingCanvas(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MyHandWritingCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyHandWritingCanvas(Context context) {
        super(context);
        init();
    }


    private void init() {
        setBackgroundColor(Color.BLACK);
        touchActive = true;
        arrPath = new ArrayList<>();
        arrPointPaint = new ArrayList<>();
        arrPaint = new ArrayList<>();
        setOnTouchListener(this);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each path is paired with the paint at the same index, so this relies on arrPath being at
        // least as long as arrPaint.
        if (arrPaint.size() > 0)
            for (int i = 0; i < arrPaint.size(); i++)
                canvas.drawPath(arrPath.get(i), arrPaint.get(i));
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (touchActive) {
            boolean flagStep;

            float x = event.getX();
            float y = event.getY();

            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:
                    // The startTouch listener is called with no null check, so a caller assigns it
                    // before touches arrive.
                    startTouch.startTouch();
                    // The first stroke on an empty canvas gets its path and paint here, in
                    // whatever colour is current.
                    if (arrPaint.size() == 0) {
                        arrPath.add(new Path());
                        arrPaint.add(paint(color));
                    }
                    isMultiTouch = false;
                    flagStep = false;

                    // A pending colour change only opens a new segment if the colour really
                    // differs. flagStep records that, so replays know to start a new paint at this
                    // point.
                    if (flagChangeColor && arrPaint.get(arrPaint.size() - 1).getColor() != color) {
                        flagChangeColor = false;
                        arrPath.add(new Path());
                        arrPaint.add(paint(color));
                        flagStep = true;
                    }

                    // moveTo starts a new subpath inside the current path, so strokes of the same
                    // colour share one Path.
                    arrPath.get(arrPath.size() - 1).moveTo(x, y);

                    // points are stored relative to the view size so they can be replayed at any size
                    float ratioX = x / this.getWidth();
                    float ratioY = y / this.getHeight();

                    // For example, a touch at x = 270 on a 540-wide view stores 0.5, which a
                    // 200-pixel GIF frame redraws at x = 100.
                    arrPointPaint.add(new PointPaint(ratioX, ratioY, color, flagStep, true));
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // a second finger clears the drawing and shows the heart image
                    isMultiTouch = true;
                    // After 500 ms, the drawing, paint and point lists are all emptied. The heart
                    // drawable becomes the background and idImage is set to it.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            arrPath.clear();
                            arrPaint.clear();
                            arrPointPaint.clear();
                            invalidate();
                            idImage = R.drawable.ic_heart;
                            setBackgroundResource(R.drawable.ic_heart);
                            handler.removeCallbacks(this);
                        }
                    }, 500);

                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting one of several fingers opens a fresh path and paint, but records no
                    // point for it.
                    arrPath.add(new Path());
                    arrPaint.add(paint(color));
                    break;

                case MotionEvent.ACTION_MOVE:
                    // The arrPath size check keeps lineTo from running after the delayed
                    // multi-touch clear has emptied the lists.
                    if (!isMultiTouch && arrPath.size() > 0) {
                        arrPath.get(arrPath.size() - 1).lineTo(x, y);
                        ratioX = x / this.getWidth();
                        ratioY = y / this.getHeight();

                        arrPointPaint.add(new PointPaint(ratioX, ratioY, color, false, false));
                    }
                    break;

            }

            invalidate();
        }

        return true;
    }

    public static void generateGIF(ArrayList<PointPaint> arrPointPaint, OnGIFGenerateCallback onGIFGenerateCallback) {
        // Starts the background task; params[0] must be the point list and params[1] the callback,
        // matching the casts in doInBackground.
        Ultility.log("arrPointPaint size = " + arrPointPaint.size());
        new GifGeneratorAsync().execute(arrPointPaint, onGIFGenerateCallback);
    }


    public void setColor(int color) {
        // With no strokes yet, no flag is needed because the next ACTION_DOWN creates its first
        // paint from this colour anyway.
        this.color = color;
        if (arrPaint.size() != 0)
            flagChangeColor = true;

    }

    public void setBackground(int idImage) {
        this.idImage = idImage;
        if (idImage != 0)
            this.setBackgroundResource(idImage);
        else
            this.setBackgroundColor(Color.BLACK);
    }

    /**
     * Only the visible paths and paints are cleared; the recorded points remain for replay.
     */
    public void clearPaint() {
        arrPath.clear();
        arrPaint.clear();
        invalidate();
    }

    public void paintImage(int idImage, EndAnimationPaint endAnimationPaint) {
        // Shows the background, wipes the canvas and rewinds the cursor, then rebuilds the stored
        // drawing one point per tick.
        setBackground(idImage);
        clearPaint();
        count = 0;

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (count < arrPointPaint.size()) {
                    // The first point and every flagStep point open a new paint and path,
                    // mirroring how recording split colour segments.
                    if (count == 0 || arrPointPaint.get(count).flagStep) {
                        arrPaint.add(paint(arrPointPaint.get(count).color));
                        arrPath.add(new Path());
                    }

                    if (count != 0) {
                        if (!arrPointPaint.get(count).startTouch) {
                            // Ratios are scaled by the current view size, so the replay fits
                            // whatever size the view has now.
                            arrPath.get(arrPath.size() - 1).lineTo(arrPointPaint.get(count).x * getWidth(), arrPointPaint.get(count).y * getHeight());
                        } else {
                            arrPath.get(arrPath.size() - 1).moveTo(arrPointPaint.get(count).x * getWidth(), arrPointPaint.get(count).y * getHeight());
                        }
                    } else {
                        arrPath.get(arrPath.size() - 1).moveTo(arrPointPaint.get(count).x * getWidth(), arrPointPaint.get(count).y * getHeight());
                    }


                    invalidate();
                    count++;
                    // Reposting itself gives one point per 20 ms; for example, 150 points take
                    // about 3 seconds before endPaint is called.
                    handler.postDelayed(this, 20);
                } else {
                    handler.removeCallbacks(this);
                    endAnimationPaint.endPaint();
                }
            }
        }, 20);
    }

    public void removeImage() {
        // Erases the drawing from its start. Each tick drops the first recorded point and rebuilds
        // every remaining path at the current size, until no points are left and the background
        // returns to black.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (arrPointPaint.size() > 0) {
                    arrPath.clear();
                    // When the head point opened a colour segment, the first paint is dropped so
                    // paints stay aligned with the rebuilt paths.
                    if (arrPointPaint.get(0).flagStep)
                        arrPaint.remove(0);
                    for (int i = 0; i < arrPointPaint.size(); i++) {
                        if (i != 0 && !arrPointPaint.get(i).flagStep) {
                            if (arrPointPaint.get(i).startTouch) {
                                arrPath.get(arrPath.size() - 1).moveTo(arrPointPaint.get(i).x * getWidth(), arrPointPaint.get(i).y * getHeight());
                            } else {
                                arrPath.get(arrPath.size() - 1).lineTo(arrPointPaint.get(i).x * getWidth(), arrPointPaint.get(i).y * getHeight());
                            }
                        } else {
                            // Index 0 and each flagStep point begin a separate Path, one per
                            // remaining colour segment.
                            Path path = new Path();
                            path.moveTo(arrPointPaint.get(i).x * getWidth(), arrPointPaint.get(i).y * getHeight());
                            arrPath.add(path);
                        }

                    }

                    invalidate();
                    // Removing the head point each tick shortens the drawing by one point per 20
                    // ms.
                    arrPointPaint.remove(0);
                    handler.postDelayed(this, 20);
                } else {
                    arrPaint.clear();
                    arrPath.clear();
                    invalidate();
                    setBackground(0);
                    handler.removeCallbacks(this);
                }
            }
        }, 20);
    }

    /**
     * Builds a 5-pixel anti-aliased stroke paint, used both for live drawing and for every replay.
     */
    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(5f);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        return paint;
    }

    public void setArrPointPaint(ArrayList<PointPaint> arrPointPaint) {
        // The list is refilled in place rather than replaced; a null argument leaves it empty.
        this.arrPointPaint.clear();
        if (arrPointPaint != null)
            this.arrPointPaint.addAll(arrPointPaint);
    }

    public void setTouchActive(boolean touchActive) {
        this.touchActive = touchActive;
    }

    public interface StartTouch {
        void startTouch();
    }

    /**
     * Called at the start of every single-finger touch.
     */
    public StartTouch startTouch;

    /**
     * Renders the recorded points onto 200x200 bitmaps off the main thread. It writes them as a
     * GIF under the public Pictures directory and delivers the file Uri on the main thread.
     */
    public static class GifGeneratorAsync extends AsyncTask<Object, Void, Uri> {

        OnGIFGenerateCallback onGIFGenerateCallback;
        ArrayList<PointPaint> arrPointPaint;

        @Override
        protected Uri doInBackground(Object... params) {
            onGIFGenerateCallback = (OnGIFGenerateCallback) params[1];
            arrPointPaint = (ArrayList<PointPaint>) params[0];
            Uri uri = null;

            try {

                int WIDTH = 200;
                int HEIGHT = 200;


                File gifFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/iMESSAGE_GIF/");
                if (!gifFolder.exists()) {
                    gifFolder.mkdir();
                }
                // A millisecond timestamp in the name gives each GIF its own file.
                File writeFile = new File(gifFolder, "IMG_" + System.currentTimeMillis() + ".gif");
                GifEncoder gifEncoder = new GifEncoder();
                gifEncoder.init(WIDTH, HEIGHT, writeFile.getPath(), GifEncoder.EncodingType.ENCODING_TYPE_NORMAL_LOW_MEMORY);

                ArrayList<Paint> arrPaint = new ArrayList<>();
                ArrayList<Path> arrPath = new ArrayList<>();
                int MAX_FRAME = 5;
                // Frames are taken every step points. For 11 points, (11 - 2) / 3 = 3, so frames
                // come at points 0, 3, 6 and 9, plus the final frame, for five in all. For 0 or 1
                // points the result is 0 and is raised to 1.
                int step = Math.max(1, Math.min((arrPointPaint.size() - 2) / 3, arrPointPaint.size()));
                Ultility.log("step = " + step);
                int count = 0;

                Ultility.log("in thread arrPointPaint size = " + arrPointPaint.size());
                for (int i = 0; i < arrPointPaint.size(); i++) {
                    if (i == 0 || arrPointPaint.get(i).flagStep) {
                        arrPaint.add(paint(arrPointPaint.get(i).color));
                        arrPath.add(new Path());
                    }

                    if (i != 0) {
                        if (!arrPointPaint.get(i).startTouch) {
                            arrPath.get(arrPath.size() - 1).lineTo(arrPointPaint.get(i).x * WIDTH, arrPointPaint.get(i).y * HEIGHT);
                        } else {
                            arrPath.get(arrPath.size() - 1).moveTo(arrPointPaint.get(i).x * WIDTH, arrPointPaint.get(i).y * HEIGHT);
                        }
                    } else {
                        arrPath.get(arrPath.size() - 1).moveTo(arrPointPaint.get(i).x * WIDTH, arrPointPaint.get(i).y * HEIGHT);
                    }

                    // The last point is left to the final frame, so at most MAX_FRAME - 1
                    // frames come before it.
                    if (i % step == 0 && i != arrPointPaint.size() - 1 && count < MAX_FRAME - 1) {
                        Bitmap bitmapFrame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
                        Canvas canvasFrame = new Canvas(bitmapFrame);
                        // Each frame paints a black background and then every path built so far,
                        // so frames accumulate the drawing progressively.
                        canvasFrame.drawColor(Color.BLACK);
                        for (int j = 0; j < arrPaint.size(); j++)
                            canvasFrame.drawPath(arrPath.get(j), arrPaint.get(j));
                        Ultility.log("encode frame ...");
                        // A delay of 0 is passed for every frame.
                        gifEncoder.encodeFrame(bitmapFrame, 0);
                        count++;
                        bitmapFrame.recycle();
                    }
                }
                //encode last frame -> only count <MAX_FRAME
                if (count < MAX_FRAME) {
                    Bitmap bitmapFrame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
                    Canvas canvasFrame = new Canvas(bitmapFrame);
                    canvasFrame.drawColor(Color.BLACK);
                    for (int j = 0; j < arrPaint.size(); j++)
                        canvasFrame.drawPath(arrPath.get(j), arrPaint.get(j));
                    Ultility.log("encode last frame");
                    gifEncoder.encodeFrame(bitmapFrame, 0);
                }


                gifEncoder.close();

                Ultility.log("Finish encode GIF ...");

                uri = Uri.fromFile(writeFile);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return uri;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            super.onPostExecute(uri);
            // Runs on the main thread, where the callback receives the file Uri or null.
            if (onGIFGenerateCallback != null)
                onGIFGenerateCallback.onGIFGenerateComplete(uri);
        }
    }
}
