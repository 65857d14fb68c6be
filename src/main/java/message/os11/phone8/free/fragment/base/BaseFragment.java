/*
 * Base for fragments that keep their inflated view in rootView and implement updateUI; "visible"
 * means the view exists and some part of it is on screen.
 */
package message.os11.phone8.free.fragment.base;

import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment {
    public View rootView;

    public abstract void updateUI();

    public boolean isFragmentVisibleToUser() {
        View view = getView();
        Rect rect = new Rect();
        return (view != null && view.getGlobalVisibleRect(rect));
    }
}
