/*
 * Inbox header bar with a title, settings and new-message icons, and an Edit/Done toggle whose
 * taps are forwarded to an OnInboxToolbarClickListener. The isEditing flag is the only state.
 * Tapping Edit sets it and calls onEditClick. Tapping Done, or calling performEditDoneClick,
 * clears it and calls onFinishEditClick. Each change runs updateUI to cross-fade between the two
 * labels. Theme colors, icons and the optional toolbar background image are read from the session
 * theme JSON once, during construction.
 */
package message.os11.phone8.free.custom;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;

import message.os11.phone8.free.ContextSessionData;
import message.os11.phone8.free.R;
import message.os11.phone8.free.ultility.Ultility;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInboxToolbar extends FrameLayout {
    private View rootView;
    private FrameLayout fl_content_container;
    private ImageView imv_overlay;
    private TextView tv_edit;
    private ImageView imv_new_message;
    private TextView tv_edit_done;
    private ImageView imv_setting;
    private TextView tv_title;
    private View divider;
    private OnInboxToolbarClickListener onInboxToolbarClickListener;
    /**
     * Guards the toggle: Edit acts only while this is false and Done only while it is true. The
     * flag flips synchronously, so a second tap during the fade never fires the same callback
     * twice.
     */
    private boolean isEditing = false;

    public void setOnInboxToolbarClickListener(OnInboxToolbarClickListener onInboxToolbarClickListener) {
        this.onInboxToolbarClickListener = onInboxToolbarClickListener;
    }
    public interface OnInboxToolbarClickListener{
        void onEditClick();
        void onFinishEditClick();
        void onNewMessageClick();
        void onSettingClick();
    }

    public MyInboxToolbar(@NonNull Context context) {
        super(context);
        initView();
    }

    public MyInboxToolbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MyInboxToolbar(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){
        // Clears any existing children so the inflated layout is the toolbar's only content.
        removeAllViews();
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.inbox_custom_layout,this, true);
        // With attachToRoot true, inflate returns this toolbar itself, so the listener consumes
        // every touch that reaches the toolbar without being taken by a child button. Taps on
        // empty toolbar space therefore count as handled here.
        rootView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        fl_content_container = rootView.findViewById(R.id.fl_content_container);
        tv_edit = rootView.findViewById(R.id.tv_edit);
        imv_new_message = rootView.findViewById(R.id.imv_new_message);
        tv_edit_done = rootView.findViewById(R.id.tv_edit_done);
        imv_setting = rootView.findViewById(R.id.imv_setting);
        tv_title = rootView.findViewById(R.id.tv_title);
        divider = rootView.findViewById(R.id.divider);
        imv_overlay = rootView.findViewById(R.id.imv_overlay);

        tv_edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Ultility.log("tv_edit clicked");
                // Order matters: the flag is set first, the listener is notified next, and only
                // then do the labels start animating toward the editing state.
                if (!isEditing){
                    isEditing=true;
                    if (onInboxToolbarClickListener!=null){
                        onInboxToolbarClickListener.onEditClick();
                    }
                    updateUI();
                }
            }
        });

        tv_edit_done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performEditDoneClick();
            }
        });

        imv_new_message.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInboxToolbarClickListener!=null){
                    onInboxToolbarClickListener.onNewMessageClick();
                }
            }
        });

        imv_setting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInboxToolbarClickListener!=null){
                    onInboxToolbarClickListener.onSettingClick();
                }
            }
        });

        // Reads toolbar.inbox_toolbar from the session theme; icons are loaded by Glide from the
        // app's asset folder, under the theme path, using the file names given in the JSON.
        try {
            JSONObject jsonObject = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("toolbar").getJSONObject("inbox_toolbar");
            String path = ContextSessionData.getInstance().theme_path;
            tv_edit.setTextColor(Color.parseColor(jsonObject.getString("tv_edit_color")));
            tv_edit_done.setTextColor(Color.parseColor(jsonObject.getString("tv_edit_done_color")));
            Glide.with(getContext()).load("file:///android_asset/" + path + jsonObject.getString("imv_setting_icon")).into(imv_setting);
            Glide.with(getContext()).load("file:///android_asset/" + path + jsonObject.getString("imv_new_message_icon")).into(imv_new_message);
            tv_title.setTextColor(Color.parseColor(jsonObject.getString("tv_title_color")));
            // When the theme supplies a toolbar background image, the container is made
            // transparent and toolbar_background.png is drawn into imv_overlay instead of a solid
            // color. A themed main background hides the divider entirely instead of coloring it.
            if (!ContextSessionData.getInstance().usedToolbarBackground())
                fl_content_container.setBackgroundColor(Color.parseColor(jsonObject.getString("background_color")));
            else
                fl_content_container.setBackgroundColor(Color.TRANSPARENT);

            if (ContextSessionData.getInstance().usedToolbarBackground())
                Glide.with(getContext()).load("file:///android_asset/" + path + "toolbar_background.png").into(imv_overlay);
            if (!ContextSessionData.getInstance().usedMainBackground())
                divider.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));
            else
                divider.setVisibility(GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public counterpart of the Done tap, letting callers leave edit mode from code; it does
     * nothing unless editing is active, so calling it twice notifies the listener only once.
     */
    public void performEditDoneClick() {
        Ultility.log("tv_edit_done clicked");
        if (isEditing){
            isEditing=false;
            if (onInboxToolbarClickListener!=null){
                onInboxToolbarClickListener.onFinishEditClick();
            }
            updateUI();
        }
    }

    /**
     * Holds the running cross-fade; it is cleared when the second half of a chain finishes or when
     * updateUI cancels it to start a new one.
     */
    ViewAnimator viewAnimator;
    private void updateUI(){
        Ultility.log("k vao day");
        // Cancelling first means a quick Edit followed by Done restarts the fade from the new
        // state, instead of letting two chains change the same labels.
        if (viewAnimator!=null){
            viewAnimator.cancel();
            viewAnimator=null;
        }
        // Two 300 ms steps are chained with thenAnimate. The outgoing label fades from 1 to 0 and
        // is set GONE at its end. Then the incoming label is made VISIBLE and fades from 0 to 1. A
        // toggle therefore takes about 600 ms, and the labels do not both show at full opacity.
        if (isEditing){
            viewAnimator = ViewAnimator.animate(tv_edit)
                    .alpha(1,0)
                    .onStart(new AnimationListener.Start() {
                                 @Override
                                 public void onStart() {
                                     tv_edit.setVisibility(VISIBLE);
                                 }
                             })
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            tv_edit.setVisibility(GONE);
                        }
                    })
                    .duration(300)
                    .thenAnimate(tv_edit_done)
                    .alpha(0,1)
                    .duration(300)
                    .onStart(new AnimationListener.Start() {
                        @Override
                        public void onStart() {
                            tv_edit_done.setVisibility(VISIBLE);
                        }
                    })
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            viewAnimator = null;
                        }
                    })
                    .start();
        }else{
            // The same sequence reversed: Done fades out and goes GONE, then Edit is made visible
            // and fades back in.
            viewAnimator = ViewAnimator.animate(tv_edit_done)
                    .alpha(1,0)
                    .onStart(new AnimationListener.Start() {
                        @Override
                        public void onStart() {
                            tv_edit_done.setVisibility(VISIBLE);
                        }
                    })
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            tv_edit_done.setVisibility(GONE);
                        }
                    })
                    .duration(300)
                    .thenAnimate(tv_edit)
                    .alpha(0,1)
                    .duration(300)
                    .onStart(new AnimationListener.Start() {
                        @Override
                        public void onStart() {
                            tv_edit.setVisibility(VISIBLE);
                        }
                    })
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            viewAnimator = null;
                        }
                    })
                    .start();
        }

        Ultility.log("updateUI + " + isEditing);
    }
}
