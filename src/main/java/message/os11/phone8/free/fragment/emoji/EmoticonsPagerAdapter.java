/*
 * Pages a flat list of emoji names. getCount gives the number of pages, and instantiateItem copies
 * that page's slice of the list into a GridView backed by an EmoticonsGridAdapter. The inflated
 * page view is also the key object the pager uses to match, remove and look up pages.
 */
package message.os11.phone8.free.fragment.emoji;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;

import message.os11.phone8.free.R;

/**
 * Splits the emoji names into pages of NO_OF_EMOTICONS_PER_PAGE, one grid each.
 */
public class EmoticonsPagerAdapter extends PagerAdapter {
    private static final int NO_OF_EMOTICONS_PER_PAGE = 28;
    private Activity activity;
    private ArrayList<String> paths;
    private EmoticonsGridAdapter.KeyClickListener listener;

    public EmoticonsPagerAdapter(Activity activity, ArrayList<String> paths, EmoticonsGridAdapter.KeyClickListener listener) {
        this.activity = activity;
        this.paths = paths;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Ceiling division: 60 names give (60 + 27) / 28 = 3 pages, with 4 names on the last page.
        // An empty list gives 0 pages.
        return (paths.size() + NO_OF_EMOTICONS_PER_PAGE - 1) / NO_OF_EMOTICONS_PER_PAGE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View layout = activity.getLayoutInflater().inflate(R.layout.emoticons_grid, container, false);
        int initialPosition = position * NO_OF_EMOTICONS_PER_PAGE;
        // Clamps the last page to the end of the list, so page 2 of 60 names covers indexes 56 to
        // 59.
        int end = Math.min(initialPosition + NO_OF_EMOTICONS_PER_PAGE, paths.size());
        // subList is only a view of paths, so the page's slice is copied into its own list before
        // the grid adapter stores it.
        ArrayList<String> emoticonsInAPage = new ArrayList<>(paths.subList(initialPosition, end));

        GridView grid = layout.findViewById(R.id.grid);
        grid.setAdapter(new EmoticonsGridAdapter(activity, emoticonsInAPage, listener));
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page view was returned as the key object, so it is removed directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by identity, since instantiateItem returned the view itself.
        return view == object;
    }
}
