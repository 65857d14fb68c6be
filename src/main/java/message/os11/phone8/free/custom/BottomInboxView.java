/*
 * Bottom action bar for the inbox's edit mode, offering a read action and a delete action whose
 * taps are forwarded to an OnBottomInboxClick listener. Construction inflates the layout, wires
 * both buttons, applies theme colors from the session theme JSON and schedules a slide-out half a
 * second later, so the bar starts hidden. Callers then slide it in and out with showView and
 * hideView. These share one ViewAnimator, so only one slide runs at a time. Callers also call
 * updateUI whenever the set of threads marked for deletion changes.
 */
package message.os11.phone8.free.custom;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;

import java.util.ArrayList;

import message.os11.phone8.free.ContextSessionData;
import message.os11.phone8.free.R;
import message.os11.phone8.free.entity.ItemThreadMessage;
import message.os11.phone8.free.ultility.Ultility;

import org.json.JSONException;
import org.json.JSONObject;

public class BottomInboxView extends FrameLayout{
    View rootView;
    FrameLayout fl_container;
    ViewAnimator viewAnimator;
    TextView tv_read;
    TextView tv_delete;
    View divider;
    public interface OnBottomInboxClick{
        void onReadClick();
        void onDeleteClick();
    }

    /**
     * Optional; while it is null, taps on either button do nothing beyond the delete log line.
     */
    private OnBottomInboxClick onBottomInboxClick;

    public void setOnBottomInboxClick(OnBottomInboxClick onBottomInboxClick) {
        this.onBottomInboxClick = onBottomInboxClick;
    }

    public BottomInboxView(@NonNull Context context) {
        super(context);
        initView();
    }

    public BottomInboxView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BottomInboxView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.bottom_inbox_layout, this, true);
        tv_read = rootView.findViewById(R.id.tv_read);
        tv_delete = rootView.findViewById(R.id.tv_delete_all);
        fl_container = rootView.findViewById(R.id.fl_container);
        divider = rootView.findViewById(R.id.divider);
        tv_read.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBottomInboxClick!=null){
                    onBottomInboxClick.onReadClick();
                }
            }
        });
        tv_delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Ultility.log("onDeleteClick");
                if (onBottomInboxClick!=null){
                    onBottomInboxClick.onDeleteClick();
                }
            }
        });
        // Deferring by 500 ms lets layout run first, because hideView measures its slide distance
        // with getHeight(), which is 0 before the view has been laid out; the bar then slides down
        // by its own height and ends GONE.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                hideView();
            }
        },500);
        // Theme colors come from toolbar.bottom_inbox_view in the session theme JSON; a missing
        // key throws JSONException at that step, so every color after it keeps its layout default.
        try {
            JSONObject jsonObject = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("toolbar").getJSONObject("bottom_inbox_view");
            String path = ContextSessionData.getInstance().theme_path;
            tv_read.setTextColor(Color.parseColor(jsonObject.getString("tv_read_color")));
            tv_delete.setTextColor(Color.parseColor(jsonObject.getString("tv_delete_all_color")));
            fl_container.setBackgroundColor(Color.parseColor(jsonObject.getString("background_color")));
            divider.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Cancels any running slide first so show and hide never animate the view at the same time;
     * the bar becomes VISIBLE as the animation starts and moves from one full height below its
     * resting place up to 0 over 300 ms.
     */
    public void showView(){
        if (viewAnimator !=null){
            viewAnimator.cancel();
            viewAnimator=null;
        }
        viewAnimator = ViewAnimator.animate(this)
                .translationY(getHeight(),0)
                .onStart(new AnimationListener.Start() {
                    @Override
                    public void onStart() {
                        setVisibility(VISIBLE);
                    }
                })
                .duration(300)
                .start();
    }

    /**
     * Mirror of showView: slides from 0 down by the view's height over 300 ms and sets GONE only
     * when the animation stops, so the bar stays visible while it moves.
     */
    public void hideView(){
        if (viewAnimator !=null){
            viewAnimator.cancel();
            viewAnimator=null;
        }
        viewAnimator = ViewAnimator.animate(this)
                .translationY(0,getHeight())
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        setVisibility(GONE);
                    }
                })
                .duration(300)
                .start();
    }

    /**
     * Only the size of arrThreadIdMarkToDelete decides the state. With nothing marked, the read
     * button shows Read All and delete is grey and disabled. With one or more marked, for example
     * two threads, it shows Read and delete turns blue and tappable. These fixed colors replace
     * the themed delete color set in initView.
     */
    public void updateUI(ArrayList<ItemThreadMessage> arrConversation, ArrayList<Long> arrThreadIdMarkToDelete){
        if (arrThreadIdMarkToDelete.size()==0){
            tv_read.setText("Read All");
            tv_delete.setTextColor(Color.parseColor("#cdcdcd"));
            tv_delete.setEnabled(false);
        }
        else {
            tv_read.setText("Read");
            tv_delete.setTextColor(Color.parseColor("#007aff"));
            tv_delete.setEnabled(true);
        }

    }
}
