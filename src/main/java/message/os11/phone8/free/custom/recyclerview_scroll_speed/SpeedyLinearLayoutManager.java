/*
 * Makes RecyclerView.smoothScrollToPosition faster by starting a LinearSmoothScroller whose time
 * per pixel comes from a fixed milliseconds-per-inch constant, in place of the default scroller.
 */
package message.os11.phone8.free.custom.recyclerview_scroll_speed;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * A LinearLayoutManager whose smooth scroll runs faster than the default of 25 ms per inch.
 */
public class SpeedyLinearLayoutManager extends LinearLayoutManager {
    /**
     * Time spent scrolling one inch of screen. A lower value gives a faster scroll.
     */
    private static final float MILLISECONDS_PER_INCH = 5f;

    public SpeedyLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel: on a 420 dpi screen this is 5 / 420 ≈ 0.012 ms, so a
                // 1000-pixel distance takes about 12 ms of scrolling.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }
}
