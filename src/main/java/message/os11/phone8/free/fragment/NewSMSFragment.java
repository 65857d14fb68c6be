/*
 * Runs the compose screen for a new text or picture message: a recipient chip field, a text box
 * and a collapsible attachment panel that hosts one child fragment at a time (gallery,
 * handwriting, emoji, map, video link or delay picker). The sheet is placed below the screen after
 * layout and slides in through showView and out through hideView, with resetState clearing it on
 * each show. The child panels call back into onSelected, sentImage, sentMedia, onEmojiChoose and
 * onSetDelay, or post EventBus events, and these fill the shared attachment fields currentUri,
 * currentEmoji and arrPointPaint plus currentDelay. The send button runs performSendSMS, which
 * parses recipients and takes one of three paths: picture message through checkGenGIFandSendMMS
 * and sendMMS, plain text sent at once through sendTransaction, or text handed to the activity's
 * send service with a delay.
 */
package message.os11.phone8.free.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.joooonho.SelectableRoundedImageView;
import com.klinker.android.send_message.ApnUtils;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Transaction;
import com.klinker.android.send_message.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import message.os11.phone8.free.ContextSessionData;
import message.os11.phone8.free.R;
import message.os11.phone8.free.activity.MainActivity;
import message.os11.phone8.free.custom.handwriting.MyHandWritingCanvas;
import message.os11.phone8.free.custom.handwriting.PointPaint;
import message.os11.phone8.free.fragment.base.BaseFragment;
import message.os11.phone8.free.fragment.emoji.EmojiFragment;
import message.os11.phone8.free.fragment.morefeature.MyDelayFragment;
import message.os11.phone8.free.fragment.morefeature.MyGalleryFragment;
import message.os11.phone8.free.fragment.morefeature.MyHandWritingFragment;
import message.os11.phone8.free.smsUltils.SMSUltils;
import message.os11.phone8.free.smsUltils.Settings;
import message.os11.phone8.free.ultility.FileUltils;
import message.os11.phone8.free.ultility.Ultility;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four interfaces are the callbacks of the child panels placed in more_feature_view; each
 * callback sets one attachment or the delay and then refreshes the send icon through updateUI.
 */
public class NewSMSFragment extends BaseFragment implements MyGalleryFragment.OnSelectedListener, MyHandWritingFragment.SendHandWritingListener, EmojiFragment.OnEmojiClickCallback, MyDelayFragment.SetDelay {
    /**
     * Set true just before the background send task starts and back to false when it finishes;
     * while it is true the Cancel button does nothing.
     */
    public boolean isSendingMMS = false;
    private FrameLayout fl_toolbar;
    private FrameLayout fl_content_container;
    private LinearLayout ll_more_feature_view_ultility_container;
    private LinearLayout ll_main_content_container;
    private LinearLayout ll_bottom_view_container;
    private FrameLayout more_feature_view;
    private EditText edt_message_input;
    private LinearLayout ll_message_input_bottom_view;
    private LinearLayout ll_plugin_container;
    private ImageView imv_camera;
    private ImageView imv_more_and_draw;
    private ImageView imv_send_btn;
    /**
     * True from the moment the attachment panel starts expanding until hideMoreFeatureBottomView
     * starts collapsing it; both methods check it so that each direction animates only once.
     */
    private boolean isMoreFeatureModeEnable = false;
    private RecipientEditTextView edt_contact;
    private TextView tv_new_message_title;
    private TextView tv_recipient_to;
    private TextView tv_cancel;
    private LinearLayout ll_recipient;
    private View divider;
    private RelativeLayout rlMmsImage;
    private SelectableRoundedImageView imvMMS;
    private ImageView imvCloseImMms;
    private RelativeLayout rlMmsPaint;
    private MyHandWritingCanvas handWritingCanvas;
    private ImageView imvCloseCanvas;
    private boolean isImage;
    /**
     * Attached picture or video, or the GIF built from a drawing just before sending; the attach
     * callbacks clear currentEmoji and arrPointPaint whenever they set it.
     */
    private Uri currentUri;
    /**
     * Strokes of the handwriting attachment, replayed in the preview canvas and turned into a GIF
     * at send time; null means there is no drawing.
     */
    private ArrayList<PointPaint> arrPointPaint;
    /**
     * Height animation of the attachment panel that is still running, kept so the next show or
     * hide can cancel it and the two never animate the same view at once.
     */
    private ViewAnimator currentMoreFeatureBottomViewAnimator;
    /**
     * Shared transaction for immediate plain-text sends, built in initSMS with default settings;
     * onViewCreated later adds the broadcast for sent-status reports.
     */
    private Transaction sendTransaction;
    /**
     * Carrier picture-message settings (MMSC, proxy, port) that sendMMS copies into a fresh
     * settings object for each send.
     */
    private Settings mmsSettings;
    private com.klinker.android.send_message.Settings sendSettings;
    private LinearLayout ll_ultility_container;
    /**
     * Height of the expanded panel, read once after the first layout and used as the target of the
     * expand animation; it stays 0 until that measurement runs.
     */
    private float ll_more_feature_view_ultility_containerHeight;
    /**
     * Asset-relative path of the chosen emoji, sent as a decoded bitmap; null when no emoji is
     * attached.
     */
    private String currentEmoji;
    /**
     * Panel shown most recently. updateMoreFeature compares against it to skip replacing a child
     * fragment that is already showing, and the more button uses it to reopen the same panel after
     * a collapse.
     */
    private MORE_FEATURE_SELECTED_ITEM moreFeatureSelectedItem;
    private String imv_more_icon_path;
    private String imv_camera_icon_path;
    private String imv_camera_selected_icon_path;
    private String imv_draw_icon_path;
    private String imv_draw_selected_icon_path;
    private String imv_send_btn_brown_icon_path;
    private String imv_send_btn_green_icon_path;
    private RelativeLayout rlDelay;
    private TextView tv_time_set;
    private ImageView imv_delay;
    private ImageView imv_map;
    private ImageView imv_youtube;
    private ImageView imv_emoji;
    private ImageView imv_hand_draw;
    private String ic_delay;
    private String ic_delay_selected;
    private String ic_emoji;
    private String ic_emoji_selected;
    private String ic_google_map;
    private String ic_google_map_selected;
    private String ic_youtube;
    private String ic_youtube_selected;
    private String ic_hand_draw;
    private String ic_hand_draw_selected;
    private String imv_delay_icon_path;
    private String imv_delay_selected_icon_path;
    /**
     * Slide-in or slide-out animation of the whole sheet; non-null while it runs, and showView and
     * hideView return early in that case.
     */
    private ViewAnimator viewAnimator;
    /**
     * Delay for plain-text sends, shown to the user as minutes; 0 means send at once.
     */
    private int currentDelay;
    /**
     * True only after the slide-in animation ends and false again after the slide-out ends, so it
     * stays false while either animation is running.
     */
    private boolean isShow;

    /**
     * Takes no arguments; all state is built in onViewCreated.
     */
    public static NewSMSFragment newInstance() {
        NewSMSFragment fragment = new NewSMSFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is the field inherited from BaseFragment; every init step and both slide
        // animations read it.
        rootView = inflater.inflate(R.layout.fragment_new_message, container, false);
        return rootView;
    }

    /**
     * The init steps run in a fixed order: initSMS must come before the broadcast call at the end
     * because it creates sendTransaction, and initView must come before initEvent and initData
     * because both dereference the views it looks up.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //init settings sms
        initSettings();

        //init sms
        initSMS();

        initView();

        initEvent();

        initData();

        doWithData();
        // Explicit broadcast fired for sent-SMS status on this app's action string; its receiver
        // is registered elsewhere.
        Intent deliver = new Intent("message.os11.phone8.free.sms_status");
        sendTransaction.setExplicitBroadcastForSentSms(deliver);
    }

    /**
     * Loads stored carrier settings. When no MMSC is stored on a release older than Lollipop,
     * default APNs are filled in asynchronously, so picture sends made before that finishes still
     * see the empty values.
     */
    private void initSettings() {
        mmsSettings = Settings.get(getActivity());
        if (TextUtils.isEmpty(mmsSettings.getMmsc()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            initApns();
        }
    }

    /**
     * After the library writes the default APNs, the settings are reloaded with the second
     * argument set to true so the new values replace the ones read first.
     */
    private void initApns() {
        ApnUtils.initDefaultApns(getActivity(), new ApnUtils.OnApnFinishedListener() {
            @Override
            public void onFinished() {
                // load the settings again now that they are populated with the good data
                mmsSettings = Settings.get(getActivity(), true);
            }
        });
    }

    /**
     * The settings object is created empty, so plain-text sends through sendTransaction use the
     * library defaults.
     */
    private void initSMS() {
        sendSettings = new com.klinker.android.send_message.Settings();
        sendTransaction = new Transaction(getContext(), sendSettings);
    }

    /**
     * Only view lookups; listeners and theming are attached later by initEvent and initData.
     */
    private void initView() {
        //init view
        divider = rootView.findViewById(R.id.divider);
        fl_content_container = rootView.findViewById(R.id.fl_content_container);
        ll_message_input_bottom_view = rootView.findViewById(R.id.ll_message_input_bottom_view);
        ll_recipient = rootView.findViewById(R.id.ll_recipient);
        tv_new_message_title = rootView.findViewById(R.id.tv_new_message_title);
        tv_recipient_to = rootView.findViewById(R.id.tv_recipient_to);
        ll_main_content_container = rootView.findViewById(R.id.ll_main_content_container);
        tv_cancel = rootView.findViewById(R.id.tv_cancel);
        edt_contact = rootView.findViewById(R.id.edt_contact);
        ll_plugin_container = rootView.findViewById(R.id.ll_plugin_container);
        imv_camera = rootView.findViewById(R.id.imv_camera);
        imv_more_and_draw = rootView.findViewById(R.id.imv_more_and_draw);
        edt_message_input = rootView.findViewById(R.id.edt_message_input);
        imv_send_btn = rootView.findViewById(R.id.imv_send_btn);
        more_feature_view = rootView.findViewById(R.id.more_feature_view);
        ll_bottom_view_container = rootView.findViewById(R.id.ll_bottom_view_container);
        ll_more_feature_view_ultility_container = rootView.findViewById(R.id.ll_more_feature_view_ultility_container);
        rlMmsImage = rootView.findViewById(R.id.rl_mms_image);
        imvMMS = rootView.findViewById(R.id.imTabTextMms);
        imvCloseImMms = rootView.findViewById(R.id.imTabTextClose);
        rlMmsPaint = rootView.findViewById(R.id.rl_mms_paint);
        handWritingCanvas = rootView.findViewById(R.id.view_mms_paint);
        // The preview canvas only replays a finished drawing, so touch input is switched off to
        // stop the user drawing on it.
        handWritingCanvas.setTouchActive(false);
        imvCloseCanvas = rootView.findViewById(R.id.imTabTextClosePaint);
        fl_toolbar = rootView.findViewById(R.id.fl_toolbar);
        ll_ultility_container = rootView.findViewById(R.id.ll_ultility_container);
        rlDelay = rootView.findViewById(R.id.rl_mms_delay);
        tv_time_set = rootView.findViewById(R.id.tv_time_delay);
        imv_delay = rootView.findViewById(R.id.imv_delay);
        imv_map = rootView.findViewById(R.id.imv_map);
        imv_youtube = rootView.findViewById(R.id.imv_youtube);
        imv_emoji = rootView.findViewById(R.id.imv_emoji);
        imv_hand_draw = rootView.findViewById(R.id.imv_hand_draw);
    }

    private void initEvent() {
        // Returning true consumes touches that land on empty parts of the sheet so they do not
        // reach the screen underneath it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Tapping the delay chip cancels the delay and goes back to immediate sending.
        rlDelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeDelay();
            }
        });

        // When the panel is closed it opens and shows the previous panel, or handwriting if there
        // was none or it was the camera; for example, after emoji was collapsed it reopens on
        // emoji. When the panel is open, the camera panel switches to handwriting and any other
        // panel collapses.
        imv_more_and_draw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView(false);
                    updateMoreFeature((moreFeatureSelectedItem != MORE_FEATURE_SELECTED_ITEM.NONE) &&
                            (moreFeatureSelectedItem != MORE_FEATURE_SELECTED_ITEM.CAMERA) ? moreFeatureSelectedItem : MORE_FEATURE_SELECTED_ITEM.HAND_WRITING);
                } else {
                    if (moreFeatureSelectedItem != MORE_FEATURE_SELECTED_ITEM.CAMERA) {
                        hideMoreFeatureBottomView();
                    } else {
                        updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.HAND_WRITING);
                    }
                }
            }
        });

        // Opens the panel if needed and shows the gallery; when the gallery is already selected,
        // updateMoreFeature leaves the child fragment in place.
        imv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView(false);
                }
                updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.CAMERA);

            }
        });

        // Ignored while a picture message is being sent, so the sheet cannot close under the
        // running task.
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSendingMMS) {
                    if (!edt_message_input.getText().toString().equalsIgnoreCase("")) {
                        // unsent text is discarded without confirmation
                    }
                    hideView();
                }
            }
        });

        // All sending, including the choice between text, picture and delayed text, happens in
        // performSendSMS.
        imv_send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSendSMS();
            }
        });

        // Focus on the recipient field collapses the panel so the keyboard and the panel are not
        // both on screen.
        edt_contact.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    //remove plugin
                    hideMoreFeatureBottomView();
                }
            }
        });

        // Same collapse rule as the recipient field, applied to the message box.
        edt_message_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    //remove plugin
                    hideMoreFeatureBottomView();
                }
            }
        });

        // Returning false lets the text box still handle the touch itself, so the cursor and focus
        // behave as usual.
        edt_message_input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideMoreFeature();
                return false;
            }
        });

        // Picture and emoji share this preview, so closing it drops both and the send icon is
        // re-evaluated.
        imvCloseImMms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlMmsImage.setVisibility(View.GONE);
                currentUri = null;
                currentEmoji = null;
                updateUI();
            }
        });

        // Dropping the strokes is enough to remove the drawing from sending, because sending is
        // keyed on arrPointPaint being non-null.
        imvCloseCanvas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlMmsPaint.setVisibility(View.GONE);
                arrPointPaint = null;
                updateUI();
            }
        });

        // Each edit re-evaluates whether the send icon shows as ready.
        edt_message_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Adding or removing a recipient chip can change the send icon as well.
        edt_contact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Each tool icon follows the same pattern: open the panel if it is closed, then select the
        // tool.
        imv_delay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView(false);
                }
                updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.DELAY);
            }
        });

        imv_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView(false);
                }
                updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.GOOGLE_MAP);
            }
        });

        imv_youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView(false);
                }
                updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.YOUTUBE);
            }
        });

        imv_emoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView(false);
                }
                updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.EMOJI);
            }
        });

        imv_hand_draw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView(false);
                }
                updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.HAND_WRITING);
            }
        });
    }

    /**
     * Resets to immediate sending and hides the chip. It is called whenever an attachment is
     * picked, after a send and on reset, because a delay is used only for plain text.
     */
    private void removeDelay() {
        currentDelay = 0;
        tv_time_set.setText("");
        rlDelay.setVisibility(View.GONE);
    }

    /**
     * Sets up the phone-number suggestions and then applies the theme. The first key missing from
     * the theme JSON throws and skips every theming step after it, because the catch only prints
     * the trace.
     */
    private void initData() {
        isShow = false;
        // Chips are separated by commas, and performSendSMS splits the recipient text on the same
        // character.
        edt_contact.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        BaseRecipientAdapter adapter = new BaseRecipientAdapter(BaseRecipientAdapter.QUERY_TYPE_PHONE, getContext());
        adapter.setShowMobileOnly(false);
        edt_contact.setAdapter(adapter);
        moreFeatureSelectedItem = MORE_FEATURE_SELECTED_ITEM.NONE;
        try {
            // Colours and icon names come from the new_message_fragment section under fragment in
            // the shared theme JSON; themePath is the theme's folder inside the app assets.
            JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("new_message_fragment");
            String themePath = ContextSessionData.getInstance().theme_path;
            //init theme
            if (ContextSessionData.getInstance().usedMainBackground()) {
                // The full-screen background image is loaded from the theme folder only when the
                // theme says it uses one.
                Glide.with(getContext())
                        .load("file:///android_asset/" + ContextSessionData.getInstance().theme_path + "background.png")
                        .into(((ImageView) rootView.findViewById(R.id.imv_overlay)));
            }

            if (ContextSessionData.getInstance().usedToolbarBackground()) {
                Glide
                        .with(getContext())
                        .load("file:///android_asset/" + themePath + "toolbar_background.png")
                        .into(((ImageView) rootView.findViewById(R.id.imv_toolbar)));
            } else {
                fl_toolbar.setBackgroundColor(Color.parseColor(themeJson.getString("toolbar_background_color")));
            }

            // theme of the message input container
            LinearLayout ll_message_input_container = rootView.findViewById(R.id.ll_message_input_container);
            // The cast needs the input container's background to be a shape drawable; its fill and
            // 1 dp border are then recoloured in place.
            GradientDrawable input_drawable = (GradientDrawable) ll_message_input_container.getBackground();
            if (ContextSessionData.getInstance().usedMainBackground()) {
                input_drawable.setColor(Color.parseColor(themeJson.getString("ll_message_input_bottom_view_bg_color")));
                input_drawable.setStroke(Ultility.dpToPx(getContext(), 1), Color.WHITE);
            } else {
                input_drawable.setColor(Color.parseColor(themeJson.getString("ll_message_input_bottom_view_bg_color")));
                input_drawable.setStroke(Ultility.dpToPx(getContext(), 1), Color.parseColor("#c7c7cc"));
            }

            edt_message_input.setHintTextColor(Color.parseColor(themeJson.getString("edt_colorx")));
            edt_message_input.setTextColor(Color.parseColor(themeJson.getString("edt_colorx")));
            tv_time_set.setTextColor(Color.parseColor(themeJson.getString("edt_colorx")));
            tv_time_set.setTextColor(Color.WHITE);
            // Icon sources are asset URIs built from the theme folder plus file names read from
            // the JSON, so different themes can use different icon files.
            imv_more_icon_path = "file:///android_asset/" + themePath + themeJson.getString("imv_more_icon");
            imv_delay_icon_path = "file:///android_asset/" + themePath + themeJson.getString("imv_delay_icon");
            imv_delay_selected_icon_path = "file:///android_asset/" + themePath + themeJson.getString("imv_delay_selected_icon");
            imv_camera_icon_path = "file:///android_asset/" + themePath + themeJson.getString("imv_camera_icon");
            imv_camera_selected_icon_path = "file:///android_asset/" + themePath + themeJson.getString("imv_camera_selected_icon");
            imv_draw_icon_path = "file:///android_asset/" + themePath + themeJson.getString("imv_draw_icon");
            imv_draw_selected_icon_path = "file:///android_asset/" + themePath + themeJson.getString("imv_draw_selected_icon");
            imv_send_btn_brown_icon_path = "file:///android_asset/" + themePath + themeJson.getString("imv_send_brown_icon");
            imv_send_btn_green_icon_path = "file:///android_asset/" + themePath + themeJson.getString("imv_send_btn_green_icon");
            ll_message_input_bottom_view.setBackgroundColor(Color.parseColor(themeJson.getString("ll_message_input_bottom_view_bg_color")));
            Glide.with(getContext()).load(imv_draw_icon_path).into(imv_more_and_draw);
            // The camera icon is loaded into a bitmap target and set by hand rather than loaded
            // straight into the view.
            Glide.with(getContext()).load(imv_camera_icon_path).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    imv_camera.setImageBitmap(resource);
                }
            });

            Glide.with(getContext()).load(imv_send_btn_brown_icon_path).into(imv_send_btn);
            fl_toolbar.setBackgroundColor(Color.parseColor(themeJson.getString("toolbar_background_color")));
            tv_cancel.setTextColor(Color.parseColor(themeJson.getString("tv_cancel_text_color")));
            tv_new_message_title.setTextColor(Color.parseColor(themeJson.getString("tv_new_message_title_text_color")));
            ll_recipient.setBackgroundColor(Color.parseColor(themeJson.getString("ll_recipient_background_color")));
            tv_recipient_to.setTextColor(Color.parseColor(themeJson.getString("tv_recipient_to_text_color")));
            if (!ContextSessionData.getInstance().usedMainBackground()) {
                fl_content_container.setBackgroundColor(Color.parseColor(themeJson.getString("background_color")));
            } else {
                fl_content_container.setBackgroundColor(Color.TRANSPARENT);
            }

            divider.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            edt_contact.setTextColor(Color.parseColor(themeJson.getString("edt_contact_text_color")));

            // These icon names are fixed, so every theme folder must contain files with exactly
            // these names.
            ic_delay = "file:///android_asset/" + themePath + "ic_delay.png";
            ic_delay_selected = "file:///android_asset/" + themePath + "ic_delay_selected.png";
            ic_emoji = "file:///android_asset/" + themePath + "ic_emoji.png";
            ic_emoji_selected = "file:///android_asset/" + themePath + "ic_emoji_selected.png";
            ic_google_map = "file:///android_asset/" + themePath + "ic_google_map.png";
            ic_google_map_selected = "file:///android_asset/" + themePath + "ic_google_map_selected.png";
            ic_youtube = "file:///android_asset/" + themePath + "ic_youtube.png";
            ic_youtube_selected = "file:///android_asset/" + themePath + "ic_youtube_selected.png";
            ic_hand_draw = "file:///android_asset/" + themePath + "ic_hand_draw.png";
            ic_hand_draw_selected = "file:///android_asset/" + themePath + "ic_hand_draw_selected.png";

            // dontAnimate stops Glide from cross-fading, so swapping between plain and selected
            // icons shows at once.
            Glide.with(getActivity()).load(ic_hand_draw).dontAnimate().into(imv_hand_draw);
            Glide.with(getActivity()).load(ic_delay).dontAnimate().into(imv_delay);
            Glide.with(getActivity()).load(ic_youtube).dontAnimate().into(imv_youtube);
            Glide.with(getActivity()).load(ic_google_map).dontAnimate().into(imv_map);
            Glide.with(getActivity()).load(ic_emoji).dontAnimate().into(imv_emoji);

            // A top-level colour for the tool strip takes precedence; otherwise it reuses the
            // input bar colour.
            if (ContextSessionData.getInstance().jsonThemeFile.has("utilities_container_background_color")) {
                ll_ultility_container.setBackgroundColor(Color.parseColor(ContextSessionData.getInstance().jsonThemeFile.getString("utilities_container_background_color")));
            } else {
                ll_ultility_container.setBackgroundColor(Color.parseColor(themeJson.getString("ll_message_input_bottom_view_bg_color")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Places the sheet off screen and measures the panel. post defers each step until after the
     * first layout pass, which is when heights and positions are known.
     */
    private void doWithData() {

        final int screenHeight = Ultility.getScreenHeight(getContext());
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // Putting the sheet at screen height puts it just below the visible area, which is
                // where showView starts its slide.
                rootView.setY(screenHeight);
            }
        });

        ll_main_content_container.post(new Runnable() {
            @Override
            public void run() {
                // The content container is offset separately because showView animates it
                // separately, ending slightly later than the sheet.
                ll_main_content_container.setY(screenHeight);
            }
        });

        rootView.post(new Runnable() {
            @Override
            public void run() {
                // The panel's natural height is captured here before any animation changes it;
                // resetState skips its panel reset while this value is still 0.
                ll_more_feature_view_ultility_containerHeight = ll_more_feature_view_ultility_container.getHeight();
            }
        });

    }

    /**
     * The send icon is brown when the recipient text is empty or when there is no text, picture,
     * drawing or emoji; otherwise it is green. For example, a chip "5551234" with only an emoji
     * attached shows green.
     */
    @Override
    public void updateUI() {
        if (edt_contact.getText().toString().equals("") || (currentUri == null && edt_message_input.getText().toString().equals("") && arrPointPaint == null && currentEmoji == null)) {
            Glide.with(getActivity()).load(imv_send_btn_brown_icon_path).dontAnimate().into(imv_send_btn);
        } else {
            Glide.with(getActivity()).load(imv_send_btn_green_icon_path).dontAnimate().into(imv_send_btn);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so map and video-link events reach this
        // fragment only while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void showMoreFeature() {
        edt_message_input.clearFocus();
    }

    private void hideMoreFeature() {

    }

    /**
     * Without strokes it sends at once. Otherwise a blocking progress dialog stays up while the
     * drawing is rendered to a GIF, the GIF Uri is stored in currentUri, and then sendMMS runs. If
     * no GIF is produced, a toast is shown and nothing is sent; the dialog is dismissed in both
     * cases.
     */
    private void checkGenGIFandSendMMS(final String addresses[]) {
        if (arrPointPaint == null || arrPointPaint.size() == 0) {
            sendMMS(addresses);
        } else {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Generating GIF ...");
            progressDialog.show();
            MyHandWritingCanvas.generateGIF(arrPointPaint, new MyHandWritingCanvas.OnGIFGenerateCallback() {
                @Override
                public void onGIFGenerateComplete(Uri gifOutput) {
                    if (gifOutput != null) {
                        currentUri = gifOutput;
                        sendMMS(addresses);
                    } else {
                        Toast.makeText(getContext(), "Error occurs, please try again later", Toast.LENGTH_LONG).show();
                    }
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Reads the text before clearing the input, hides the previews, and then sends from a
     * background task, one message per recipient. Carrier settings come from mmsSettings, and
     * system sending is turned on. When the task finishes it clears every attachment and slides
     * the sheet away.
     */
    @SuppressLint("StaticFieldLeak")
    private void sendMMS(final String addresses[]) {
        final String messageToSend = edt_message_input.getText().toString();
        if (currentUri != null || currentEmoji != null) {
            rlMmsImage.setVisibility(View.GONE);
        }

        if (arrPointPaint != null) {
            rlMmsPaint.setVisibility(View.GONE);
        }

        // Clearing the text fires the text watcher, and updateUI is called again so the icon
        // reflects the cleared text.
        edt_message_input.setText("");
        updateUI();
        isSendingMMS = true;
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // This local settings object hides the sendSettings field, so picture sends never
                // use the shared settings.
                com.klinker.android.send_message.Settings sendSettings = new com.klinker.android.send_message.Settings();
                sendSettings.setMmsc(mmsSettings.getMmsc());
                sendSettings.setProxy(mmsSettings.getMmsProxy());
                sendSettings.setPort(mmsSettings.getMmsPort());
                sendSettings.setUseSystemSending(true);
                // Each recipient gets a separate message with its own transaction, so three
                // numbers produce three sends rather than one group message.
                for (String number : addresses) {
                    Transaction transaction = new Transaction(getActivity(), sendSettings);
                    Message outgoingMessage = new Message(messageToSend, number);
                    // What the Uri points to is attached with the type the content resolver, or
                    // else the file's extension, gives it, and "image/gif" when neither does. An
                    // emoji is decoded from the app assets into a bitmap and attached as an image
                    // instead.
                    if (currentUri != null) {
                        // Reads all the bytes of the attachment; any failure is ignored, and the
                        // message still goes out with its text only.
                        try (InputStream iStream = getContext().getContentResolver().openInputStream(currentUri)) {
                            byte[] inputData = FileUltils.getBytes(iStream);
                            outgoingMessage.setMedia(inputData, FileUltils.getMimeType(getContext(), currentUri, "image/gif"));
                        } catch (Exception e) {
                        }
                    }
                    if (currentEmoji != null) {
                        // The emoji is read from the app assets by its relative path and attached
                        // as a decoded bitmap.
                        try (InputStream ims = getContext().getAssets().open(currentEmoji)) {
                            Bitmap bitmap = BitmapFactory.decodeStream(ims);
                            outgoingMessage.setImage(bitmap);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // NO_THREAD_ID leaves the choice of conversation to the library.
                    transaction.sendNewMessage(outgoingMessage, Transaction.NO_THREAD_ID);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
                isSendingMMS = false;
            }

            // Runs on the main thread, so touching the fields and views here is allowed.
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                isSendingMMS = false;
                arrPointPaint = null;
                currentUri = null;
                currentEmoji = null;
                hideView();
            }
        }.execute();
    }

    /**
     * Removes spaces and angle brackets from the chip text and splits it on commas. For example,
     * "<5551234>, <7770000>, " becomes "5551234,7770000," and then two numbers, because split
     * drops trailing empty parts. Checks run in order: a recipient is present, this app is the
     * default SMS app, then any attachment (which sends a picture message) before plain text. With
     * no attachment and no text, nothing happens.
     */
    private void performSendSMS() {
        String res = edt_contact.getText().toString().trim();
        res = res.replace(" ", "");
        res = res.replace("<", "");
        res = res.replace(">", "");
        Log.e("res", res);
        String addresses[] = res.split(",");
        // The length check catches input made only of commas: ",," splits to an empty array even
        // though res is not empty.
        if (res.isEmpty() || addresses.length == 0) {
            Toast.makeText(getActivity(), "No recipient ...", Toast.LENGTH_LONG).show();
        } else if (!SMSUltils.isDefaultSmsApp(getContext())) {
            // Sending needs this app to be the default SMS app; the user is asked to grant that,
            // and the send does not retry by itself.
            SMSUltils.askForDefaultSmsApp(getActivity(), MessageDetailFragment.REQUEST_DEFAULT_SMS_PERMISSION);
        } else if (currentUri != null || arrPointPaint != null || currentEmoji != null) {
            checkGenGIFandSendMMS(addresses);
        } else if (!edt_message_input.getText().toString().equals("")) {
            String messageText = edt_message_input.getText().toString();
            Ultility.log("send string = " + messageText);
            // Delay 0 sends immediately through the shared transaction, one message per recipient.
            if (currentDelay == 0) {


                for (int i = 0; i < addresses.length; i++) {
                    Ultility.log("send message_sound to " + addresses[i]);
                    Message mMessage = new Message(messageText, addresses[i]);
                    sendTransaction.sendNewMessage(mMessage, Transaction.NO_THREAD_ID);
                }

                // With more than one recipient, one extra outbox row is written into the
                // conversation for the whole set of numbers, so the send also appears as a group
                // conversation. The HashSet drops repeated numbers.
                if (addresses.length > 1) {
                    Calendar cal = Calendar.getInstance();
                    ContentValues values = new ContentValues();
                    values.put("body", messageText);
                    // The date is stored as the millisecond time turned into a string.
                    values.put("date", cal.getTimeInMillis() + "");
                    values.put("read", 1);
                    values.put("type", Telephony.Sms.MESSAGE_TYPE_OUTBOX);
                    HashSet<String> numbersSet = new HashSet<String>();
                    for (int i = 0; i < addresses.length; i++) {
                        numbersSet.add(addresses[i]);
                    }
                    values.put("thread_id", Utils.getOrCreateThreadId(getContext(), numbersSet));
                    Uri contentUri = Uri.parse("content://sms");
                    getContext().getContentResolver().insert(contentUri, values);
                }
            } else {
                // Delayed sending depends on the activity's send service. If the service is not
                // there, the method returns before clearing anything, so the text and delay stay
                // for another attempt.
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity.headlessSmsSendService == null) {
                    Toast.makeText(getContext(), "Error: service!, please try again latter!", Toast.LENGTH_SHORT).show();
                    return;
                }

                for (int i = 0; i < addresses.length; i++) {
                    //add to db
                    Uri result = SMSUltils.pushToSql(getContext(), addresses[i], messageText);
                    String[] uriSegments = result.toString().split("/");
                    mainActivity.headlessSmsSendService.addMessDelay(Integer.parseInt(uriSegments[uriSegments.length - 1]), addresses[i], messageText, currentDelay);
                }

                Toast.makeText(getContext(), "Success set delay!", Toast.LENGTH_SHORT).show();
            }

            // Both the immediate and the delayed branch end here: clear the text, drop the delay
            // and close the sheet.
            edt_message_input.setText("");
            removeDelay();
            hideView();
        }
    }

    /**
     * Does nothing while a slide is running. Otherwise it clears the form and slides both the
     * sheet and its content from their current height up to 0. When the slide ends, the recipient
     * field gets focus and the keyboard opens.
     */
    public void showView() {
        if (viewAnimator != null) {
            return;
        }
        resetState();
        viewAnimator = ViewAnimator.animate(rootView).duration(350).translationY(rootView.getY(), 0).andAnimate(ll_main_content_container).translationY(rootView.getY(), 0).duration(400).onStop(new AnimationListener.Stop() {
            @Override
            public void onStop() {
                viewAnimator = null;
                edt_contact.requestFocus();
                Ultility.showKeyboard(getContext(), edt_contact);
                isShow = true;
            }
        }).decelerate().start();


    }

    /**
     * The conversation list is refreshed before the slide starts and again after it ends. The
     * early return for a running animation comes after the first refresh, so that refresh happens
     * even when the slide is skipped.
     */
    public void hideView() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).updateSMSData();
        }
        if (viewAnimator != null) {
            return;
        }

        // Slides both views down to screen height, back to the off-screen spot set in doWithData;
        // accelerate makes the exit speed up.
        viewAnimator = ViewAnimator.animate(rootView).duration(350).translationY(rootView.getY(), Ultility.getScreenHeight(getContext())).andAnimate(ll_main_content_container).translationY(rootView.getY(), Ultility.getScreenHeight(getContext())).duration(400).onStop(new AnimationListener.Stop() {
            @Override
            public void onStop() {
                viewAnimator = null;
                Ultility.hideKeyboard(getContext(), edt_contact);
                isShow = false;
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).updateSMSData();
                }
            }
        }).accelerate().start();

    }

    /**
     * Clears recipients, text, every attachment and the delay, then restores the panel. While the
     * panel height is still unmeasured (0), the panel step is skipped.
     */
    private void resetState() {
        edt_contact.setText("");
        edt_message_input.setText("");
        rlMmsImage.setVisibility(View.GONE);
        rlMmsPaint.setVisibility(View.GONE);
        currentUri = null;
        currentEmoji = null;
        arrPointPaint = null;
        removeDelay();
        Glide.with(getActivity()).load(imv_send_btn_brown_icon_path).dontAnimate().into(imv_send_btn);
        hideMoreFeature();
        // A wrap_content layout undoes any fixed height left by the height animation. The collapse
        // and the NONE selection are posted so they run after that layout, and NONE also removes
        // the child panel's views.
        if (ll_more_feature_view_ultility_containerHeight != 0) {
            more_feature_view.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll_more_feature_view_ultility_container.setLayoutParams(params);
            ll_more_feature_view_ultility_container.post(new Runnable() {
                @Override
                public void run() {
                    isMoreFeatureModeEnable = false;
                    more_feature_view.setVisibility(View.GONE);

                    updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.NONE);
                }
            });
        }
        updateUI();
    }

    public boolean isShow() {
        return isShow;
    }

    /**
     * Any running panel animation is cancelled first. The panel is made visible every time, but
     * the expand only runs if it is not already open: the flag is set, the keyboard is hidden,
     * both text fields lose focus, and the height animates to the measured value. quick=true would
     * jump there in 0 ms; the callers in this class pass false.
     */
    private void showMoreFeatureBottomView(boolean quick) {
        if (currentMoreFeatureBottomViewAnimator != null) {
            currentMoreFeatureBottomViewAnimator.cancel();
            currentMoreFeatureBottomViewAnimator = null;
        }
        more_feature_view.setVisibility(View.VISIBLE);
        if (!isMoreFeatureModeEnable) {
            isMoreFeatureModeEnable = true;
            Ultility.hideKeyboard(getContext(), edt_contact);
            edt_contact.clearFocus();
            edt_message_input.clearFocus();

            currentMoreFeatureBottomViewAnimator = ViewAnimator
                    .animate(ll_more_feature_view_ultility_container)
                    .height(ll_more_feature_view_ultility_containerHeight)
                    .duration(quick ? 0 : 300)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {

                            currentMoreFeatureBottomViewAnimator = null;
                        }
                    })
                    .start();

        }
    }

    /**
     * Collapses only when open. The HIDE_WITH_SAVE selection resets the tool icons but keeps the
     * last selected panel and its child fragment, so reopening shows it again without rebuilding
     * it. The height animates from its current value to 0, and the container itself stays visible.
     */
    private void hideMoreFeatureBottomView() {
        if (currentMoreFeatureBottomViewAnimator != null) {
            currentMoreFeatureBottomViewAnimator.cancel();
            currentMoreFeatureBottomViewAnimator = null;
        }
        if (isMoreFeatureModeEnable) {
            isMoreFeatureModeEnable = false;
            updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.HIDE_WITH_SAVE);
            currentMoreFeatureBottomViewAnimator = ViewAnimator.animate(ll_more_feature_view_ultility_container)
                    .height(ll_more_feature_view_ultility_container.getHeight(), 0)
                    .duration(300)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {

                            currentMoreFeatureBottomViewAnimator = null;
                        }
                    })
                    .start();
        }
    }


    /**
     * Every tool icon is first reset to its plain form, and then the chosen one is marked
     * selected. A child fragment replaces the panel's content only when the chosen item differs
     * from the last one. For example, choosing emoji twice builds the emoji panel once. The camera
     * case does not mark the more button as selected, and the more button's handler relies on that
     * difference.
     */
    private void updateMoreFeature(MORE_FEATURE_SELECTED_ITEM more_feature_selected_item) {
        Glide.with(getActivity()).load(imv_draw_icon_path).dontAnimate().into(imv_more_and_draw);
        Glide.with(getActivity()).load(imv_camera_icon_path).dontAnimate().into(imv_camera);

        Glide.with(getActivity()).load(ic_delay).dontAnimate().into(imv_delay);
        Glide.with(getActivity()).load(ic_youtube).dontAnimate().into(imv_youtube);
        Glide.with(getActivity()).load(ic_google_map).dontAnimate().into(imv_map);
        Glide.with(getActivity()).load(ic_emoji).dontAnimate().into(imv_emoji);
        Glide.with(getActivity()).load(ic_hand_draw).dontAnimate().into(imv_hand_draw);
        switch (more_feature_selected_item) {
            case NONE:
                // NONE clears the panel's views, and the item is then stored as NONE, so the next
                // selection of any tool builds a new child fragment.
                more_feature_view.removeAllViews();
                break;
            case CAMERA:
                if (moreFeatureSelectedItem != more_feature_selected_item) {
                    MyGalleryFragment galleryFragment = MyGalleryFragment.newInstance();
                    galleryFragment.onSelectedListener = this;
                    // The transaction is committed asynchronously, so the gallery appears on a
                    // later frame; the listener is set before the commit so it is in place when
                    // the gallery first calls back.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, galleryFragment).commit();
                }
                Glide.with(getActivity()).load(imv_camera_selected_icon_path).dontAnimate().into(imv_camera);
                break;
            case HAND_WRITING:
                if (moreFeatureSelectedItem != more_feature_selected_item) {
                    MyHandWritingFragment handWritingFragment = MyHandWritingFragment.newInstance();
                    handWritingFragment.sendHandWritingListener = this;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, handWritingFragment).commit();
                }
                Glide.with(getActivity()).load(ic_hand_draw_selected).dontAnimate().into(imv_hand_draw);
                Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                break;
            // Returning before the assignment below keeps moreFeatureSelectedItem unchanged, which
            // is what lets the panel be restored later.
            case HIDE_WITH_SAVE:
                // keep the current selection so it can be restored
                return;
            case EMOJI:
                if (moreFeatureSelectedItem != more_feature_selected_item) {
                    EmojiFragment emojiFragment = EmojiFragment.newInstance(this);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, emojiFragment).commit();
                }
                Glide.with(getActivity()).load(ic_emoji_selected).dontAnimate().into(imv_emoji);
                Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                break;
            case GOOGLE_MAP:
                if (moreFeatureSelectedItem != more_feature_selected_item) {
                    MapFragment mapFragment = MapFragment.newInstance();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, mapFragment).commit();
                }
                Glide.with(getActivity()).load(ic_google_map_selected).dontAnimate().into(imv_map);
                Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                break;
            case YOUTUBE:
                if (moreFeatureSelectedItem != more_feature_selected_item) {
                    YoutubeFragment youtubeFragment = YoutubeFragment.newInstance();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, youtubeFragment).commit();
                }
                Glide.with(getActivity()).load(ic_youtube_selected).dontAnimate().into(imv_youtube);
                Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                break;
            case DELAY:
                if (moreFeatureSelectedItem != more_feature_selected_item) {
                    MyDelayFragment myDelayFragment = MyDelayFragment.newIntance();
                    myDelayFragment.setDelay = this;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, myDelayFragment).commit();
                }
                Glide.with(getActivity()).load(ic_delay_selected).dontAnimate().into(imv_delay);
                Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                break;
        }
        // Every case except HIDE_WITH_SAVE records its item here.
        moreFeatureSelectedItem = more_feature_selected_item;
    }

    /**
     * Gallery picks go through the same path as images sent from the drawing panel; the flag tells
     * pictures apart from other media.
     */
    @Override
    public void onSelected(Uri uri, boolean isImage) {
        updateMultiMedia(uri, isImage);
    }

    /**
     * The strokes are copied into a new list. Send stays disabled until the preview canvas has
     * finished replaying the drawing. The image or emoji it replaces is dropped with its preview,
     * and any delay is dropped, since delays apply only to plain SMS.
     */
    @Override
    public void sentMedia(ArrayList<PointPaint> arrPointPaint, int idImage, MyHandWritingFragment handWritingFragment) {
        // Puts the handwriting panel back in its large, cleared state now that the drawing has
        // moved into the preview.
        handWritingFragment.imBigPaint.setVisibility(View.VISIBLE);
        handWritingFragment.imSentTabMedia.setVisibility(View.GONE);
        handWritingFragment.imClearPaint.setVisibility(View.GONE);
        handWritingFragment.handWritingCanvas.removeImage();
        isImage = true;
        rlMmsPaint.setVisibility(View.VISIBLE);
        rlMmsImage.setVisibility(View.GONE);
        currentUri = null;
        currentEmoji = null;
        this.arrPointPaint = new ArrayList<>();
        this.arrPointPaint.addAll(arrPointPaint);
        // The send button is turned off here, and the replay's end callback turns it back on.
        imv_send_btn.setEnabled(false);
        handWritingCanvas.setArrPointPaint(arrPointPaint);
        handWritingCanvas.paintImage(idImage, new MyHandWritingCanvas.EndAnimationPaint() {
            @Override
            public void endPaint() {
                imv_send_btn.setEnabled(true);
            }
        });
        removeDelay();
        updateUI();
    }

    @Override
    public void sentImage(Uri uri) {
        updateMultiMedia(uri, true);
    }


    /**
     * A picture replaces any drawing or emoji. A null Uri leaves the current attachment as it is,
     * but the delay is still removed.
     */
    private void updateMultiMedia(Uri uri, boolean isImage) {
        // A non-null Uri replaces any drawing or emoji; only pictures get a preview image, but
        // other media are still attached through currentUri.
        if (uri != null) {
            currentUri = uri;
            rlMmsImage.setVisibility(View.VISIBLE);
            rlMmsPaint.setVisibility(View.GONE);
            arrPointPaint = null;
            currentEmoji = null;
            if (isImage) {
                Glide.with(getContext()).load(uri).into(imvMMS);
            }
            this.isImage = isImage;
        }
        removeDelay();
        updateUI();
    }

    /**
     * The path is relative to the app assets, and the preview bitmap is set once Glide finishes
     * loading. The emoji replaces any picture or drawing.
     */
    @Override
    public void onEmojiChoose(String emojiPath) {
        // Clearing currentUri and arrPointPaint keeps the emoji as the only attachment, and the
        // shared preview box is reused to show it.
        currentEmoji = emojiPath;
        rlMmsImage.setVisibility(View.VISIBLE);
        rlMmsPaint.setVisibility(View.GONE);
        currentUri = null;
        arrPointPaint = null;
        Glide.with(getContext()).load("file:///android_asset/" + emojiPath).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                imvMMS.setImageBitmap(resource);
            }

        });
        isImage = true;
        updateUI();
    }

    /**
     * Appends a directions link from the current location to the shared point, padded with spaces;
     * for latitude 1.5 and longitude 2.0 it ends in "daddr=1.5,2.0". Replacing the text fires the
     * text watcher, which refreshes the send icon.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MapFragment.ShareLocationWithGoogleMapMessageEvent event) {
        String locationLink = "https://www.google.com/maps?saddr=My+Location&daddr=" + event.latLng.latitude + "," + event.latLng.longitude;
        String currentText = edt_message_input.getText().toString();
        currentText += (" " + locationLink + " ");
        edt_message_input.setText(currentText);

    }

    /**
     * Appends a watch link built from the video id, padded with spaces like the map link.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(YoutubeFragment.YoutubeShareMessageEvent event) {
        String youtubeLink = "https://www.youtube.com/watch?v=" + event.youtubeEntity.videoID;
        String currentText = edt_message_input.getText().toString();
        currentText += (" " + youtubeLink + " ");
        edt_message_input.setText(currentText);
    }

    /**
     * A delay is refused while an image, drawing or emoji is attached. The value is in minutes, for
     * example 15 shows "15 minutes".
     */
    @Override
    public void onSetDelay(int time) {
        // A delay is refused while any attachment is set. Otherwise the chip shows the value
        // followed by "minutes" until removeDelay hides it again.
        if (currentUri != null || currentEmoji != null || arrPointPaint != null) {
            Toast.makeText(getContext(), "Error: delay for mms will be next update!", Toast.LENGTH_SHORT).show();
        } else {
            currentDelay = time;
            rlDelay.setVisibility(View.VISIBLE);
            tv_time_set.setText(currentDelay + " minutes");

        }
    }

    /**
     * Selections for the attachment panel. HIDE_WITH_SAVE is a command to collapse while keeping
     * the current panel, not a panel of its own, and updateMoreFeature never stores it as the
     * selection.
     */
    public enum MORE_FEATURE_SELECTED_ITEM {
        CAMERA(1),
        HAND_WRITING(2),
        NONE(0),
        HIDE_WITH_SAVE(6),
        GOOGLE_MAP(3),
        YOUTUBE(4),
        EMOJI(5),
        DELAY(7);

        int id;

        MORE_FEATURE_SELECTED_ITEM(int id) {
            this.id = id;
        }
    }
}
