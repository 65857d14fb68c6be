/*
 * Shows one conversation's messages in a reversed list, so the newest message sits at the bottom,
 * and composes and sends text or media replies to every number of that conversation. onViewCreated
 * takes the thread from the activity's conversation list by position, loads its messages into
 * contentMessageData, and wires the input bar and a collapsible tools panel. That panel's child
 * fragments report back through the callbacks this class implements. The pending attachment lives
 * in currentUri, currentBitmap, currentEmoji and arrPointPaint; each attach path clears the
 * others, and updateUI recolours the send icon from them. Event bus handlers, registered only
 * between onStart and onStop, merge incoming messages, send results and id changes into the same
 * list, where index 0 is always the newest item.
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
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wasabeef.blurry.Blurry;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.IOverScrollState;
import me.everything.android.ui.overscroll.IOverScrollStateListener;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

import message.os11.phone8.free.ContextSessionData;
import message.os11.phone8.free.R;
import message.os11.phone8.free.activity.MainActivity;
import message.os11.phone8.free.custom.handwriting.MyHandWritingCanvas;
import message.os11.phone8.free.custom.handwriting.PointPaint;
import message.os11.phone8.free.custom.message_item.PreviewLinkView;
import message.os11.phone8.free.custom.recyclerview_scroll_speed.SpeedyLinearLayoutManager;
import message.os11.phone8.free.entity.ItemMessageEntity;
import message.os11.phone8.free.fragment.base.BaseFragment;
import message.os11.phone8.free.fragment.emoji.EmojiFragment;
import message.os11.phone8.free.fragment.morefeature.MyDelayFragment;
import message.os11.phone8.free.fragment.morefeature.MyGalleryFragment;
import message.os11.phone8.free.fragment.morefeature.MyHandWritingFragment;
import message.os11.phone8.free.receiver.SmsSendStatusReceiver;
import message.os11.phone8.free.receiver.delivery.IncomingSmsReceiver;
import message.os11.phone8.free.smsUltils.SMSUltils;
import message.os11.phone8.free.smsUltils.Settings;
import message.os11.phone8.free.smsUltils.UntilSoundAndImage;
import message.os11.phone8.free.ultility.FileUltils;
import message.os11.phone8.free.ultility.Ultility;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four listener interfaces let the gallery, hand-writing, emoji and delay panels hand their
 * results straight back here. updateMoreFeature gives each panel this fragment, either as a
 * listener field or as a factory argument.
 */
public class MessageDetailFragment extends BaseFragment
        implements MyGalleryFragment.OnSelectedListener,
        MyHandWritingFragment.SendHandWritingListener, EmojiFragment.OnEmojiClickCallback,
        MyDelayFragment.SetDelay {

    /**
     * Set true when sendMMS starts its background work and set back to false in onProgressUpdate,
     * once the first outgoing item has been published to the list.
     */
    public boolean isSendingMMS = false;
    /**
     * Request code passed to askForDefaultSmsApp whenever a send or resend finds this app is not
     * the default SMS app. onActivityResult here only calls the superclass.
     */
    public static final int REQUEST_DEFAULT_SMS_PERMISSION = 65478;


    private static final Pattern urlPattern = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                    + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                    + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * Rows the adapter draws. Index 0 is the newest item and, with the reversed layout, appears at
     * the bottom. Items created locally before the provider has a row for them carry id -1. The
     * incoming-message handler drops every negative-id item when it refreshes.
     */
    private ArrayList<ItemMessageEntity> contentMessageData;
    private RecyclerView rv_message_detail;
    private LinearLayout ll_message_input_bottom_view, ll_ultility_container, ll_plugin_container;
    private ImageView imv_camera, imv_more_and_draw, imv_map, imv_youtube, imv_emoji, imv_hand_draw, imv_send_btn, imv_delay;
    private com.klinker.android.send_message.Settings sendSettings;
    private Transaction sendTransaction;
    private EditText edt_message_input;
    /**
     * Pending "scroll to newest" task posted when the input is touched. It is kept so that a
     * second touch within 500 ms cancels the first one before posting a new one.
     */
    private Runnable rv_message_detailRunnable;
    /**
     * Index into MainActivity.arrConversation, read back from the "position" argument written by
     * newInstance.
     */
    private int position;
    private SpeedyLinearLayoutManager layoutManager;
    private MessageAdapter adapter;
    private boolean isImage;

    /**
     * Copied from the conversation entry and passed with threadID to saveDraft, so drafts are
     * stored against both the thread and its recipients.
     */
    private long[] recipient_ids;
    /**
     * Thread whose messages are read, whose draft is restored and saved, and which locally created
     * items are tagged with.
     */
    private long threadID;
    /**
     * Phone numbers of the conversation. Every send path (SMS, delayed SMS, MMS and resend) loops
     * over this array and sends one separate message per number.
     */
    private String[] numbers;
    private FrameLayout more_feature_view;
    private LinearLayout ll_bottom_view_container;
    /**
     * Animator currently resizing the tools panel. Show and hide both cancel it first so two
     * height animations never run at once, and its stop listener sets the field back to null.
     */
    private ViewAnimator currentMoreFeatureBottomViewAnimator;
    private ImageView imv_overlay;
    /**
     * Delay picked in the delay panel and shown as minutes; 0 means send immediately. removeDelay
     * and a completed performSendMessage both reset it to 0.
     */
    private int currentTimeDelay;
    /**
     * MMS carrier settings whose MMSC, proxy and port are copied into a fresh library Settings
     * object for every MMS send. initApns may replace this object later, from its callback.
     */
    private      Settings mmsSettings;

    private RelativeLayout rlTime, rlMmsImage, rlMmsPaint;
    private TextView tvTimeSet;
    /**
     * True while the tools panel is open. Show and hide check it so that each only animates when
     * it actually changes state.
     */
    private boolean isMoreFeatureModeEnable = false;
    /**
     * Asset URLs for the normal and selected icons, filled in onViewCreated. The theme folder is
     * joined with either a file name from the theme JSON or a fixed file name. If theme parsing
     * throws before a given line runs, the fields after it stay null.
     */
    private  String imv_send_btn_brown_icon_path,imv_send_btn_green_icon_path,imv_delay_icon_path,imv_delay_selected_icon_path,imv_more_icon_path,imv_camera_icon_path,
        imv_camera_selected_icon_path,imv_draw_icon_path,imv_draw_selected_icon_path,ic_delay,ic_delay_selected,ic_emoji,ic_emoji_selected,ic_google_map,
        ic_google_map_selected,ic_youtube,ic_youtube_selected,ic_hand_draw,ic_hand_draw_selected;

    private LinearLayout ll_more_feature_view_ultility_container;
    /**
     * Open height of the tools panel, measured once after the first layout. Hiding animates the
     * height down to 0, so reopening needs this stored value as its target.
     */
    private float ll_more_feature_view_ultility_containerHeight;
    /**
     * Content uri of the attached media or of the generated GIF. sendMMS reads its bytes as the
     * MMS media, and performSendMessage treats a non-null value as an attachment.
     */
    private Uri currentUri;
    private SelectableRoundedImageView imvMMS;
    private ImageView imvCloseImMms,imvCloseCanvas;
    private LinearLayout ll_content_container;
    private MyHandWritingCanvas handWritingCanvas;
    /**
     * Private copy of the hand-drawn strokes. Non-null means a drawing is attached, and
     * checkGenGIFandSendMMS renders it to a GIF before sending.
     */
    private ArrayList<PointPaint> arrPointPaint;
    /**
     * Decoded preview of the picked image or emoji. It is loaded asynchronously, so it can still
     * be null just after an attachment is chosen. sendMMS stores it as bytes on the outgoing list
     * item.
     */
    private Bitmap currentBitmap;
    /**
     * Asset-relative path of the chosen emoji. sendMMS opens it from the assets and decodes it
     * into the MMS image for each number.
     */
    private String currentEmoji;
    /**
     * Panel currently selected. updateMoreFeature compares against it and only replaces the child
     * fragment when the selection changes. Hiding keeps it, so the same panel comes back when the
     * tools are reopened.
     */
    private NewSMSFragment.MORE_FEATURE_SELECTED_ITEM moreFeatureSelectedItem;
    /**
     * Adds a bounce overscroll to the list. Its state listener, set in initEvent, hides the
     * keyboard when an overscroll drag begins.
     */
    private VerticalOverScrollBounceEffectDecorator overScrollBounceEffectDecorator;



    /**
     * Stores the conversation index in the fragment arguments. The platform keeps arguments when
     * it recreates the fragment, so onViewCreated can always read "position" back.
     */
    public static MessageDetailFragment newInstance(int position){
        MessageDetailFragment fragment = new MessageDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;

    }

    public MessageDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Only inflates the layout into the inherited rootView. All view lookups and wiring happen in
     * onViewCreated, which runs after this returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_message_detail, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new list is made each time the view is created, so a recreated view never shows items
        // from an earlier one.
        contentMessageData = new ArrayList<>();
        moreFeatureSelectedItem = NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.NONE;
        imv_overlay = rootView.findViewById(R.id.imv_overlay);
        rv_message_detail = rootView.findViewById(R.id.rv_message_detail);
        ll_message_input_bottom_view = rootView.findViewById(R.id.ll_message_input_bottom_view);
        ll_ultility_container = rootView.findViewById(R.id.ll_ultility_container);
        layoutManager = new SpeedyLinearLayoutManager(getContext());
        // Reverse layout draws item 0 at the bottom. Inserting at 0 therefore adds a message at
        // the bottom, and smoothScrollToPosition(0) shows the newest one.
        layoutManager.setReverseLayout(true);
        rv_message_detail.setLayoutManager(layoutManager);
        // The decorator wraps the same RecyclerView that gets the adapter next. initEvent attaches
        // its state listener.
        overScrollBounceEffectDecorator = new VerticalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(rv_message_detail));
        adapter = new MessageAdapter();
        rv_message_detail.setAdapter(adapter);
        ll_plugin_container = rootView.findViewById(R.id.ll_plugin_container);
        imv_camera = rootView.findViewById(R.id.imv_camera);
        imv_more_and_draw = rootView.findViewById(R.id.imv_more_and_draw);
        edt_message_input = rootView.findViewById(R.id.edt_message_input);
        imv_delay = rootView.findViewById(R.id.imv_delay);
        imv_map = rootView.findViewById(R.id.imv_map);
        imv_youtube = rootView.findViewById(R.id.imv_youtube);
        imv_emoji = rootView.findViewById(R.id.imv_emoji);
        imv_hand_draw = rootView.findViewById(R.id.imv_hand_draw);
        imv_send_btn = rootView.findViewById(R.id.imv_send_btn);
        // Reads the index written by newInstance. getArguments is non-null only when the fragment
        // was built through that factory.
        position = getArguments().getInt("position");
        // The conversation list may have shrunk since this fragment was created. When the index is
        // out of range the fragment backs out, and threadID, numbers and recipient_ids keep their
        // default values for the rest of this method.
        if(position < ((MainActivity)getActivity()).arrConversation.size()) {
            threadID = ((MainActivity)getActivity()).arrConversation.get(position).threadId;
            numbers = ((MainActivity)getActivity()).arrConversation.get(position).numbers;
            recipient_ids = ((MainActivity)getActivity()).arrConversation.get(position).recipient_ids;

        } else {
            if(getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
        try {
            // Reads the thread's messages and appends them one at a time in the order returned.
            // Each unread one (read == 0) is marked read in the provider. Any exception in the
            // callback is swallowed, so items added before the failure stay shown.
            SMSUltils.readMessageContent(getContext(), threadID, false, new SMSUltils.OnReadContentMessageCallback() {
                @Override
                public void onReadContentMessageComplete(ArrayList<ItemMessageEntity> data) {
                    try {
                        for(int i = 0; i < data.size(); i++) {
                            contentMessageData.add(data.get(i));
                            adapter.notifyItemInserted(contentMessageData.size() - 1);
                            if(data.get(i).read == 0) {
                                SMSUltils.markMessageRead(getContext(), data.get(i).id);
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            });
        } catch (SMSUltils.NoPermissionException e) {
            // Without SMS permission only the stack trace is printed, and the list stays empty.
            e.printStackTrace();
        }
        ll_more_feature_view_ultility_container = rootView.findViewById(R.id.ll_more_feature_view_ultility_container);
        more_feature_view = rootView.findViewById(R.id.more_feature_view);
        ll_bottom_view_container = rootView.findViewById(R.id.ll_bottom_view_container);
        rlTime = rootView.findViewById(R.id.rl_mms_delay);
        tvTimeSet = rootView.findViewById(R.id.tv_time_delay);
        rlMmsImage = rootView.findViewById(R.id.rl_mms_image);
        imvMMS = rootView.findViewById(R.id.imTabTextMms);
        imvCloseImMms = rootView.findViewById(R.id.imTabTextClose);
        rlMmsPaint = rootView.findViewById(R.id.rl_mms_paint);
        handWritingCanvas = rootView.findViewById(R.id.view_mms_paint);
        handWritingCanvas.setTouchActive(false);
        imvCloseCanvas = rootView.findViewById(R.id.imTabTextClosePaint);

        // Posted so it runs after the first layout, when getHeight returns the panel's measured
        // open height. Only after that is the panel hidden, so the stored height is the open one.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                ll_more_feature_view_ultility_containerHeight = ll_more_feature_view_ultility_container.getHeight();
                isMoreFeatureModeEnable = false;
                more_feature_view.setVisibility(View.GONE);
            }
        });
        // initSMS must run before the explicit broadcast is set on sendTransaction below.
        // initEvent must run before the draft is restored, so the text watcher is already in
        // place.
        initSettings();
        initSMS();
        initEvent();


        // The broadcast intent is attached only to the shared sendTransaction. Sent-SMS
        // notifications for plain text sends and resends use this action. The per-recipient
        // transactions built in sendMMS do not get it.
        Intent intent = new Intent("message.os11.phone8.free.sms_status");
        sendTransaction.setExplicitBroadcastForSentSms(intent);
        // Restores the thread's saved draft. Because initEvent already added the text watcher,
        // setText triggers updateUI.
        String currentDraft = SMSUltils.getDraft(getContext(),threadID);
        edt_message_input.setText(""+currentDraft);
        ll_content_container = rootView.findViewById(R.id.ll_content_container);
        try{
            // Theme section for this screen. A missing key throws JSONException, which skips every
            // remaining line of the block and leaves later colours and icon paths unset.
            JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("message_detail_fragment");
            String themePath = ContextSessionData.getInstance().theme_path;
            LinearLayout ll_message_input_container = rootView.findViewById(R.id.ll_message_input_container);
            // The input container's background is cast to GradientDrawable so its fill and stroke
            // can be recoloured in place.
            GradientDrawable input_drawable = (GradientDrawable)ll_message_input_container.getBackground();
            // Both branches set the same fill colour and differ only in the 1 dp stroke: white
            // when the main background image is in use, a fixed colour otherwise.
            if(ContextSessionData.getInstance().usedMainBackground()) {
                input_drawable.setColor(Color.parseColor(themeJson.getString("ll_message_input_bottom_view_bg_color")));

                input_drawable.setStroke(Ultility.dpToPx(getContext(), 1), Color.WHITE);
            } else {
                input_drawable.setColor(Color.parseColor(themeJson.getString("ll_message_input_bottom_view_bg_color")));

                input_drawable.setStroke(Ultility.dpToPx(getContext(), 1), Color.parseColor("#c7c7cc"));
            }

            edt_message_input.setHintTextColor(Color.parseColor(themeJson.getString("edt_colorx")));
            edt_message_input.setTextColor(Color.parseColor(themeJson.getString("edt_colorx")));
            tvTimeSet.setTextColor(Color.parseColor(themeJson.getString("edt_colorx")));

            imv_delay_icon_path = "file:///android_asset/"+themePath+themeJson.getString("imv_delay_icon");
            imv_delay_selected_icon_path = "file:///android_asset/"+themePath+themeJson.getString("imv_delay_selected_icon");
            imv_more_icon_path = "file:///android_asset/"+themePath+themeJson.getString("imv_more_icon");
            imv_camera_icon_path = "file:///android_asset/"+themePath+themeJson.getString("imv_camera_icon");
            imv_camera_selected_icon_path = "file:///android_asset/"+themePath+themeJson.getString("imv_camera_selected_icon");
            imv_draw_icon_path = "file:///android_asset/"+themePath+themeJson.getString("imv_draw_icon");
            imv_draw_selected_icon_path = "file:///android_asset/"+themePath+themeJson.getString("imv_draw_selected_icon");
            imv_send_btn_brown_icon_path = "file:///android_asset/"+themePath+themeJson.getString("imv_send_brown_icon");
            imv_send_btn_green_icon_path = "file:///android_asset/"+themePath+themeJson.getString("imv_send_btn_green_icon");
            // These icons use fixed file names inside the theme folder rather than names from the
            // theme JSON.
            ic_delay = "file:///android_asset/"+themePath+"ic_delay.png";
            ic_delay_selected = "file:///android_asset/"+themePath+"ic_delay_selected.png";
            ic_emoji = "file:///android_asset/"+themePath+"ic_emoji.png";
            ic_emoji_selected = "file:///android_asset/"+themePath+"ic_emoji_selected.png";
            ic_google_map = "file:///android_asset/"+themePath+"ic_google_map.png";
            ic_google_map_selected = "file:///android_asset/"+themePath+"ic_google_map_selected.png";
            ic_youtube = "file:///android_asset/"+themePath+"ic_youtube.png";
            ic_youtube_selected = "file:///android_asset/"+themePath+"ic_youtube_selected.png";
            ic_hand_draw = "file:///android_asset/"+themePath+"ic_hand_draw.png";
            ic_hand_draw_selected = "file:///android_asset/"+themePath+"ic_hand_draw_selected.png";
            ll_message_input_bottom_view.setBackgroundColor(Color.parseColor(themeJson.getString("ll_message_input_bottom_view_bg_color")));
            // Every icon starts in its unselected state; updateMoreFeature later swaps in the
            // selected versions.
            Glide.with(getContext()).load(imv_draw_icon_path).into(imv_more_and_draw);
            Glide.with(getContext()).load(imv_camera_icon_path).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    imv_camera.setImageBitmap(resource);
                }
            });
            Glide.with(getContext()).load(imv_send_btn_brown_icon_path).into(imv_send_btn);

            // The content area takes the theme's background colour unless the main background
            // image is used. In that case it is made transparent so the image shows through.
            if(!ContextSessionData.getInstance().usedMainBackground()){
                ll_content_container.setBackgroundColor(Color.parseColor(themeJson.getString("background_color")));
            } else {
                ll_content_container.setBackgroundColor(Color.TRANSPARENT);
            }
            Glide.with(getActivity()).load(ic_hand_draw).dontAnimate().into(imv_hand_draw);
            Glide.with(getActivity()).load(ic_youtube).dontAnimate().into(imv_youtube);
            Glide.with(getActivity()).load(ic_google_map).dontAnimate().into(imv_map);
            Glide.with(getActivity()).load(ic_emoji).dontAnimate().into(imv_emoji);
            Glide.with(getActivity()).load(ic_delay).dontAnimate().into(imv_delay);

            // A top-level theme key for the tools bar colour wins. Without it the bar uses the
            // same colour as the input bar.
            if(ContextSessionData.getInstance().jsonThemeFile.has("utilities_container_background_color")) {
                ll_ultility_container.setBackgroundColor(Color.parseColor(ContextSessionData.getInstance().jsonThemeFile.getString("utilities_container_background_color")));
            } else {
                ll_ultility_container.setBackgroundColor(Color.parseColor(themeJson.getString("ll_message_input_bottom_view_bg_color")));

            }
        }catch (JSONException e) {
            e.printStackTrace();
        }

        // Only runs when a background image uri is set and the custom background is switched on.
        // The image is loaded as a bitmap, scaled to fit the screen, blurred off the main thread
        // and placed in imv_overlay.
        if(!ContextSessionData.getInstance().backgroundImageUri.equals("") && ContextSessionData.getInstance().customBackgroundOn) {
            Glide.with(getContext()).load(ContextSessionData.getInstance().backgroundImageUri).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    try{
                        // The image is scaled to the screen height and keeps its aspect ratio. For
                        // example, a 1000x2000 image on a 1920 px high screen becomes 1920 / 2000
                        // * 1000 = 960 px wide.
                        int newHeight = Ultility.getScreenHeight(getContext());
                        int newWidth = (int)((float)newHeight / (float)resource.getHeight() * resource.getWidth());

                        Bitmap bitmap = Bitmap.createScaledBitmap(resource,newWidth,newHeight, true);

                        // Blur radius comes from the session settings. Any failure while scaling
                        // or blurring is swallowed, and the overlay keeps whatever it showed
                        // before.
                        Blurry.with(getContext()).radius(ContextSessionData.getInstance().blurRadius).async().from(bitmap).into(imv_overlay);


                    }catch (Exception e) {

                    }

                }
            });
        }
    }


    /**
     * Builds default library settings and the one shared Transaction that performSendMessage and
     * resendSMS use for plain text SMS.
     */
    private void initSMS() {
        sendSettings = new com.klinker.android.send_message.Settings();
        sendTransaction = new Transaction(getContext(), sendSettings);
    }

    /**
     * Loads the stored MMS settings. Default APNs are filled in only when no MMSC is set and the
     * device runs below Lollipop. In that case initApns reloads the settings from its callback, so
     * an MMS sent before that finishes uses the earlier values.
     */
    private void initSettings() {
        mmsSettings = Settings.get(getActivity());
        if (TextUtils.isEmpty(mmsSettings.getMmsc()) && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            initApns();
        }
    }
    /**
     * Fills default APNs through the library, then replaces mmsSettings in the completion
     * callback.
     */
    private void initApns() {
        ApnUtils.initDefaultApns(getActivity(), new ApnUtils.OnApnFinishedListener() {
            @Override
            public void onFinished() {
                mmsSettings = Settings.get(getActivity(), true);
            }
        });
    }
    /**
     * Clears the chosen delay and hides its chip. Tapping the chip, attaching media through
     * updateMultiMedia, or finishing a send all lead back to this state.
     */
    private void removeDelay(){
        currentTimeDelay = 0;
        tvTimeSet.setText("");
        rlTime.setVisibility(View.GONE);
    }

    /**
     * Wires every input-bar control. Each tool icon opens the panel if it is closed and then
     * selects its own panel through updateMoreFeature.
     */
    private void initEvent() {
        rlTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeDelay();
            }
        });
        imv_delay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView();
                }
                updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.DELAY);




            }
        });

        // Toggles the panel. When it is closed, this opens it and restores the last panel, falling
        // back to hand writing when nothing or the camera was selected. When it is open, the
        // camera panel switches to hand writing and any other panel closes.
        imv_more_and_draw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView();
                    if(moreFeatureSelectedItem == NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.NONE || moreFeatureSelectedItem == NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.CAMERA) {
                        updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.HAND_WRITING);
                    } else {
                        updateMoreFeature(moreFeatureSelectedItem);
                    }
                } else {
                    if(moreFeatureSelectedItem == NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.CAMERA) {
                        updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.HAND_WRITING);
                    } else {
                        hideMoreFeatureBottomView(false);
                    }

                }



            }
        });

        imv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView();
                }
                updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.CAMERA);




            }
        });

        // Starting to drag the list hides the keyboard. Flings and idle states leave it alone.
        rv_message_detail.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    Ultility.hideKeyboard(getContext(), edt_message_input);
                }
            }
        });
        // The decorator reports overscroll states. Only a move out of idle into a drag at either
        // end hides the keyboard and removes focus from the input.
        overScrollBounceEffectDecorator.setOverScrollStateListener(new IOverScrollStateListener() {
            @Override
            public void onOverScrollStateChange(IOverScrollDecor decor, int oldState, int newState) {
                if(oldState == IOverScrollState.STATE_IDLE) {
                    // User starts to drag recyclerView
                    if (newState == IOverScrollState.STATE_DRAG_START_SIDE  || newState == IOverScrollState.STATE_DRAG_END_SIDE) {

                        Ultility.hideKeyboard(getContext(), edt_message_input);
                        edt_message_input.clearFocus();
                    }

                }
            }
        });


        // Each touch on the input schedules one scroll to the newest message, 500 ms later. Any
        // earlier pending scroll is cancelled first, so rapid touches cause only one scroll.
        edt_message_input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(rv_message_detailRunnable != null) {
                    rv_message_detail.removeCallbacks(rv_message_detailRunnable);
                }
                rv_message_detailRunnable = new Runnable() {
                    @Override
                    public void run() {
                        rv_message_detail.smoothScrollToPosition(0);
                        rv_message_detailRunnable = null;
                    }
                };
                rv_message_detail.postDelayed(rv_message_detailRunnable, 500L);
                hideMoreFeature();
                // Returning false leaves the touch unconsumed, so the EditText still handles
                // focus, cursor placement and the keyboard.
                return false;
            }
        });



        imv_send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSendMessage();


            }
        });
        // When the input gains focus the tools panel closes with its normal 300 ms animation.
        edt_message_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    hideMoreFeatureBottomView(false);
                }
            }
        });
        // Closing the image preview drops every attachment field, not just the uri, then recolours
        // the send icon.
        imvCloseImMms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlMmsImage.setVisibility(View.GONE);
                currentUri = null;
                arrPointPaint = null;
                currentBitmap = null;
                currentEmoji = null;
                updateUI();

            }
        });
        // Closing the drawing preview also clears every attachment field, so sending afterwards
        // takes the plain text path.
        imvCloseCanvas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlMmsPaint.setVisibility(View.GONE);
                arrPointPaint = null;
                currentBitmap = null;
                currentEmoji = null;
                currentUri = null;
                updateUI();

            }
        });
        // Every edit recolours the send icon, so it turns green as soon as there is text and
        // returns to brown when the text is cleared with no attachment.
        edt_message_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        imv_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView();
                }
                updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.GOOGLE_MAP);

            }
        });

        imv_youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView();
                }
                updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.YOUTUBE);
            }
        });

        imv_emoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView();
                }
                updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.EMOJI);
            }
        });

        imv_hand_draw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView();
                }
                updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.HAND_WRITING);
            }
        });
    }

    /**
     * With no strokes the MMS is sent directly. With strokes, a non-cancellable progress dialog
     * covers GIF generation. On success the GIF uri becomes currentUri before sendMMS reads it. On
     * a null result an error toast is shown and the attachment is kept for another try. The dialog
     * is dismissed in both cases.
     */
    private void checkGenGIFandSendMMS(){
        if (arrPointPaint == null || arrPointPaint.size() == 0) {
            sendMMS();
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
                        sendMMS();

                    } else {
                        Toast.makeText(getContext(), "Error occurs, please try again later", Toast.LENGTH_LONG).show();

                    }
                    progressDialog.dismiss();
                }
            });

        }
    }

    /**
     * Hides the previews, clears the input, and then builds and sends one MMS per number on a
     * background thread. The attachment fields are read from that thread and cleared only in
     * onPostExecute, so they must not change while the task runs.
     */
    @SuppressLint("StaticFieldLeak")
    private void sendMMS(){
        // The text is captured before the input is cleared a few lines below.
        final String messageToSend = edt_message_input.getText().toString();
        if(currentUri != null || currentEmoji != null) {
            rlMmsImage.setVisibility(View.GONE);
        }
        if(arrPointPaint != null) {
            rlMmsPaint.setVisibility(View.GONE);
        }
        // Clearing the input already triggers updateUI through the text watcher. The explicit call
        // refreshes the icon once more before the background work starts.
        edt_message_input.setText("");
        updateUI();


        isSendingMMS = true;
        new AsyncTask<Void, ItemMessageEntity, Void>(){

            @Override
            protected Void doInBackground(Void... voids) {
                // A fresh settings object per send carries the current MMS carrier values and
                // turns on system sending. The shared sendSettings field is left untouched.
                com.klinker.android.send_message.Settings sendSettings = new com.klinker.android.send_message.Settings();
                sendSettings.setMmsc(mmsSettings.getMmsc());
                sendSettings.setProxy(mmsSettings.getMmsProxy());
                sendSettings.setPort(mmsSettings.getMmsPort());
                sendSettings.setUseSystemSending(true);
                // Each number gets its own Transaction, Message and list item. A conversation with
                // three numbers therefore sends three MMS and adds three rows.
                for (String number : numbers) {
                    ItemMessageEntity itemMessage = new ItemMessageEntity();
                    itemMessage.body = messageToSend;
                    itemMessage.typeMMS = 1;
                    itemMessage.date = System.currentTimeMillis();
                    // id -1 marks the item as not yet stored. The incoming-message refresh removes
                    // negative-id items, and the send-result handler matches -1 items by body.
                    itemMessage.id = -1;
                    itemMessage.threadId = threadID;
                    itemMessage.type = ItemMessageEntity.OUTBOX;
                    itemMessage.read = 1;
                    // The preview bitmap's bytes are used first. When the uri can be read, its raw
                    // bytes replace them below, and the adapter draws whichever dataMMS holds.
                    if (currentBitmap != null) {
                        itemMessage.typeMMS = 1;
                        itemMessage.dataMMS = UntilSoundAndImage.bitmapToByte(currentBitmap);
                    }

                    Transaction transaction = new Transaction(getActivity(), sendSettings);
                    Message mms = new Message(messageToSend, number);
                    // The uri is read fully into memory. The media type is taken from the uri,
                    // with "image/gif" passed as the fallback, which fits the generated GIF. If
                    // reading fails the exception is swallowed and the message goes out without
                    // that media.
                    if(currentUri != null) {
                        try (InputStream iStream = getContext().getContentResolver().openInputStream(currentUri)) {
                            byte[] inputData = FileUltils.getBytes(iStream);

                            // add the binary for the photo to the message
                            mms.setMedia(inputData, FileUltils.getMimeType(getContext(), currentUri, "image/gif"));
                            itemMessage.typeMMS = 1;
                            itemMessage.dataMMS = inputData;


                        } catch (Exception e) {
                        }
                    }
                    // The item is handed to onProgressUpdate, which inserts it at position 0 on the
                    // main thread in the same step that notifies the adapter.
                    publishProgress(itemMessage);

                    // The emoji asset is decoded separately for each number and attached as an
                    // image.
                    if(currentEmoji != null) {
                        try (InputStream ims = getContext().getAssets().open(currentEmoji)) {
                            Bitmap bitmap = BitmapFactory.decodeStream(ims);

                            mms.setImage(bitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    transaction.sendNewMessage(mms, Transaction.NO_THREAD_ID);
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(ItemMessageEntity... values) {
                super.onProgressUpdate(values);
                contentMessageData.add(0, values[0]);

                if(arrPointPaint != null) {
                    adapter.notifyDataSetChanged();
                    rv_message_detail.smoothScrollToPosition(0);
                } else {
                    adapter.notifyItemInserted(0);
                    rv_message_detail.smoothScrollToPosition(0);
                }
                isSendingMMS = false;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs after every number has been handled. Only then are the attachment fields
                // cleared; the previews were already hidden when the send started.
                super.onPostExecute(aVoid);
                arrPointPaint = null;
                currentUri = null;
                currentEmoji = null;
                currentBitmap = null;
            }
        }.execute();


    }


    /**
     * Checks run in this order: no numbers shows a toast; not the default SMS app asks to become
     * it; any attachment goes to the MMS path, which also sends the typed text; otherwise
     * non-empty text is sent now or scheduled. Empty text with no attachment does nothing.
     */
    private void performSendMessage() {
        if(numbers.length == 0) {
            Toast.makeText(getActivity(), "Can not find phone number ...", Toast.LENGTH_LONG).show();
        } else {
            if(!SMSUltils.isDefaultSmsApp(getContext())) {
                SMSUltils.askForDefaultSmsApp(getActivity(), REQUEST_DEFAULT_SMS_PERMISSION);
            } else if(currentUri != null || arrPointPaint != null || currentEmoji != null) {
                checkGenGIFandSendMMS();
            } else {
                if (!edt_message_input.getText().toString().equals("")) {
                    String messageToSend = edt_message_input.getText().toString();
                    // Immediate send: one SMS per number, all through the shared sendTransaction.
                    if(currentTimeDelay == 0) {

                        for (int i = 0; i < numbers.length; i++) {
                            Message mMessage = new Message(messageToSend, numbers[i]);
                            sendTransaction.sendNewMessage(mMessage, Transaction.NO_THREAD_ID);
                        }
                        // With more than one number, one extra outbox row is written to the
                        // provider under the thread for the whole number set, with status -5. The
                        // set drops duplicate numbers, so ["1","1","2"] looks up the thread for
                        // {"1","2"}.
                        if(numbers.length > 1) {
                            Calendar cal = Calendar.getInstance();
                            ContentValues values = new ContentValues();
                            values.put("body", messageToSend);
                            values.put("date", "" + cal.getTimeInMillis());
                            values.put("read", 1);
                            values.put("type", Telephony.Sms.MESSAGE_TYPE_OUTBOX);
                            values.put("status", -5);
                            HashSet<String> numbersSet = new HashSet<String>();
                            for (int i = 0; i < numbers.length; i++) {
                                numbersSet.add(numbers[i]);
                            }
                            values.put("thread_id", Utils.getOrCreateThreadId(getContext(), numbersSet));
                            Uri contentUri = Uri.parse("content://sms");
                            getContext().getContentResolver().insert(contentUri, values);
                        }
                        // Only one local item is added however many numbers there are. id -1 lets
                        // the send-result handler replace it by matching the body, status -5 shows
                        // "Sending..", and typeMMS 2 hides the attachment view.
                        ItemMessageEntity itemMessage = new ItemMessageEntity();
                        itemMessage.id = -1;
                        itemMessage.body = messageToSend;
                        itemMessage.date = System.currentTimeMillis();
                        itemMessage.threadId = threadID;
                        itemMessage.type = ItemMessageEntity.SENT;
                        itemMessage.status = -5;
                        itemMessage.typeMMS = 2;
                        contentMessageData.add(0, itemMessage);
                        adapter.notifyItemInserted(0);
                        rv_message_detail.smoothScrollToPosition(0);
                    } else {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        if(mainActivity.headlessSmsSendService == null) {
                            Toast.makeText(getContext(), "Error: service!, please try again latter!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        for (int i = 0; i < numbers.length; i++) {
                            final Uri uri = SMSUltils.pushToSql(getContext(),numbers[i],messageToSend);
                            String[] uriSegments = uri.toString().split("/");
                            mainActivity.headlessSmsSendService.addMessDelay(Integer.parseInt(uriSegments[uriSegments.length-1]),numbers[i], messageToSend,currentTimeDelay);
                            ItemMessageEntity itemMessageEntity = new ItemMessageEntity();
                            itemMessageEntity.id = Integer.parseInt(uriSegments[uriSegments.length-1]);
                            itemMessageEntity.body = messageToSend;
                            itemMessageEntity.type = ItemMessageEntity.SENT;
                            // These items keep their real provider id rather than -1, so the
                            // negative-id cleanup on incoming messages does not remove them.
                            // Status -6 shows "Wait delay...".
                            itemMessageEntity.status = -6;
                            itemMessageEntity.isMe();
                            itemMessageEntity.date= System.currentTimeMillis();
                            contentMessageData.add(0, itemMessageEntity);
                            adapter.notifyItemInserted(0);
                        }
                        Toast.makeText(getContext(), "Success set delay!", Toast.LENGTH_SHORT).show();
                    }
                    // Shared reset for both the immediate and the delayed path: clears the input,
                    // the delay and its chip, and saves an empty draft.
                    edt_message_input.setText("");
                    currentTimeDelay = 0;
                    tvTimeSet.setText("");
                    rlTime.setVisibility(View.GONE);
                    SMSUltils.saveDraft(getContext(), "", threadID, recipient_ids);


                }
            }

        }

    }

    /**
     * Resends the item at position. If an attachment is pending, that attachment goes out through
     * the MMS path instead. Otherwise the item's body is sent to every number, its provider row is
     * deleted by id, and the row is replaced by a new id -1 item at index 0.
     */
    private void resendSMS(int position) {
        if(!SMSUltils.isDefaultSmsApp(getContext())) {
            SMSUltils.askForDefaultSmsApp(getActivity(), REQUEST_DEFAULT_SMS_PERMISSION);
        } else {


            if(position < contentMessageData.size()) {
                if(currentUri != null || arrPointPaint != null || currentEmoji != null) {
                    checkGenGIFandSendMMS();
                } else {
                    String messageToSend = contentMessageData.get(position).body;
                    for (int i = 0; i < numbers.length; i++) {
                        Message mMessage = new Message(messageToSend, numbers[i]);
                        sendTransaction.sendNewMessage(mMessage, Transaction.NO_THREAD_ID);
                    }
                    // The row is deleted by its provider id, and the number of deleted rows is
                    // logged.
                    Uri contentUri = Uri.parse("content://sms/" + contentMessageData.get(position).id);
                    int row = getContext().getContentResolver().delete(contentUri, null, null);
                    Ultility.log(row + " row deleted ...");
                    // The old item is removed before the new one is inserted at 0, so positions
                    // stay consistent. For example, a failed item at index 3 is removed, and the
                    // resent copy then appears at index 0.
                    contentMessageData.remove(position);
                    adapter.notifyItemRemoved(position);
                    edt_message_input.setText("");

                    ItemMessageEntity itemMessage = new ItemMessageEntity();
                    itemMessage.id = -1;
                    itemMessage.body = messageToSend;
                    itemMessage.date = System.currentTimeMillis();
                    itemMessage.threadId = threadID;
                    itemMessage.status = -5;
                    itemMessage.type = ItemMessageEntity.SENT;
                    itemMessage.typeMMS = 2;
                    contentMessageData.add(0, itemMessage);
                    adapter.notifyItemInserted(0);
                    rv_message_detail.smoothScrollToPosition(0);
                    SMSUltils.saveDraft(getContext(), "", threadID, recipient_ids);
                }



            }


        }




    }

    private void showMoreFeature(){
        edt_message_input.clearFocus();
    }

    private void hideMoreFeature(){

    }
    /**
     * Persists the current input text as this thread's draft, tied to its thread id and recipient
     * ids.
     */
    public void saveDraft(){
        String draft = edt_message_input.getText().toString();
        SMSUltils.saveDraft(getContext(), draft, threadID, recipient_ids);
    }

    /**
     * The send icon is green when text or any attachment is present and brown otherwise. It is
     * reloaded through Glide on every call.
     */
    @Override
    public void updateUI() {
        if(arrPointPaint != null || currentUri != null || !edt_message_input.getText().toString().equals("") || currentEmoji != null) {
            Glide.with(getActivity()).load(imv_send_btn_green_icon_path).dontAnimate().into(imv_send_btn);
        } else {
            Glide.with(getActivity()).load(imv_send_btn_brown_icon_path).dontAnimate().into(imv_send_btn);
        }
    }

    /**
     * Registration is paired with onStop, so the subscriber methods only receive events posted
     * while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

    }
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Re-reads the thread when an SMS arrives, then merges the result into the list on the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IncomingSmsReceiver.IncomingSmsMessageEvent event) {
        Ultility.log("IncomingSmsReceiver.IncomingSmsMessageEvent invoked ...");
        try {
            SMSUltils.readMessageContent(getContext(), threadID, true, new SMSUltils.OnReadContentMessageCallback() {
                @Override
                public void onReadContentMessageComplete(ArrayList<ItemMessageEntity> data) {
                    try {
                        // First every negative-id local item is removed. The loop walks from the
                        // end so that removing an item does not shift the indices still to be
                        // checked.
                        for(int i = contentMessageData.size() - 1; i >= 0; i--) {
                            if(contentMessageData.get(i).id < 0) {
                                contentMessageData.remove(i);
                                adapter.notifyItemRemoved(i);
                            }
                        }
                        // Each fetched message whose id is not already listed is inserted at 0 and
                        // marked read if it was unread. For example, with fetched ids 10 and 11
                        // and only 11 listed, just 10 is added. Later items in the fetched data
                        // end up nearer index 0. Exceptions are swallowed, leaving a partial
                        // merge.
                        for(int i = 0; i < data.size(); i++) {
                            int duplicateIndex = -1;
                            for(int j = 0; j < contentMessageData.size(); j++) {
                                if(data.get(i).id == contentMessageData.get(j).id) {
                                    duplicateIndex = j;
                                    break;
                                }
                            }
                            if(duplicateIndex < 0) {
                                contentMessageData.add(0, data.get(i));
                                adapter.notifyItemInserted(0);
                                rv_message_detail.smoothScrollToPosition(0);
                                if(data.get(i).read == 0) {
                                    SMSUltils.markMessageRead(getContext(), data.get(i).id);
                                }
                            }

                        }


                    } catch (Exception e) {
                    }

                }
            });
        } catch (SMSUltils.NoPermissionException e) {
            e.printStackTrace();
        }
    }
    /**
     * The event carries a provider row id in listid[0] and a status in listid[1]. The stored row
     * is read back and given that status.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SmsSendStatusReceiver.SmsResultMessageEvent event) {
        Ultility.log("SmsResultMessageEvent id = "+event.listid[0]+"/"+event.listid[1]);
        try {
            int[] listid = event.listid;
            ItemMessageEntity itemMessage = SMSUltils.readAMessageContent(getContext(), listid[0]);
            itemMessage.status = listid[1];
            Ultility.log("item body = "+itemMessage.body);
            // Every id -1 item whose body equals the stored row's body is replaced by it. Two
            // pending items with the same text are therefore both replaced by the same row.
            for(int i = contentMessageData.size() - 1; i >= 0; i--) {
                if(contentMessageData.get(i).id == -1 && itemMessage.body.equals(contentMessageData.get(i).body)) {
                    contentMessageData.set(i, itemMessage);
                    adapter.notifyItemChanged(i);
                }
            }

        } catch (SMSUltils.NoPermissionException e) {
            e.printStackTrace();
        }


    }
    /**
     * Resets the first item with the given id to id -1 and status -5. It then shows "Sending.."
     * and can later be matched by body in the send-result handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeIDSend(OnChangIdSend event) {
        for (int i = 0; i < contentMessageData.size(); i++){
            if(contentMessageData.get(i).id == event.id){
                contentMessageData.get(i).id = -1;
                contentMessageData.get(i).status = -5;
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * A delay is refused while any attachment is present. Otherwise the value is stored and shown
     * in the chip, for example 5 becomes "5 minutes".
     */
    @Override
    public void onSetDelay(int time) {
        if(currentUri != null || currentBitmap != null || currentEmoji != null || arrPointPaint != null) {
            Toast.makeText(getContext(),"Error: delay for mms will be next update!",Toast.LENGTH_SHORT).show();
            return;
        }
        currentTimeDelay = time;
        rlTime.setVisibility(View.VISIBLE);
        tvTimeSet.setText(currentTimeDelay + " minutes");
    }

    /**
     * Only calls the superclass. The result of the default-SMS-app request is not handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds contentMessageData rows and also listens for clicks on the resend icons. Each icon's
     * tag is its holder, so a click can look up the holder's current adapter position.
     */
    private class MessageAdapter extends RecyclerView.Adapter implements View.OnClickListener{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageVH(LayoutInflater.from(getContext()).inflate(R.layout.item_message_detail_layout, parent, false));
        }

        /**
         * Every bind starts from resetView, because recycled holders keep the visibility left by
         * earlier items. The whole bind sits in one try, so an exception only prints a stack trace
         * and leaves the row partly bound.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            try {
                MessageVH holder = (MessageVH) viewHolder;
                holder.resetView();

                // These are the container's own layout params. Setting gravity and margins on this
                // object changes the container without a setLayoutParams call.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)holder.fl_message_container.getLayoutParams();
                int marginLeft ;
                int marginRight;
                int marginBottom;
                int marginTop;

                marginTop = Ultility.dpToPx(getContext(), 7);
                marginBottom = marginTop;

                // Own messages sit to the right with 100 dp left and 20 dp right margins, and
                // incoming messages are mirrored. Link colours fall back to a default when the
                // theme lacks the key.
                if(contentMessageData.get(position).isMe()) {
                    holder.tvStatus.setVisibility(View.VISIBLE);
                    String my_message_text_link_color = "#007aff";
                    if(ContextSessionData.getInstance().jsonThemeFile.has("my_message_text_link_color")) {
                        my_message_text_link_color = ContextSessionData.getInstance().jsonThemeFile.getString("my_message_text_link_color");
                    }

                    setLayoutGravity(Gravity.RIGHT, holder.ll_message_and_resend_container);
                    params.gravity = Gravity.END;
                    marginLeft = Ultility.dpToPx(getContext(), 100);
                    marginRight = Ultility.dpToPx(getContext(), 20);
                    Ultility.log("my type == "+contentMessageData.get(position).type);

                    holder.message_content.setTextColor(ContextSessionData.getInstance().bubble_right_text_color);
                    holder.message_content.setUrlModeColor(Color.parseColor(my_message_text_link_color));
                    holder.preview_link.setColor("#ffffff");
                    // Sent and outbox items get the normal bubble. Other own types get the fail
                    // background, a visible resend icon and no status text. The status switch
                    // below may still change the resend icon and status text.
                    if(contentMessageData.get(position).type == ItemMessageEntity.SENT || contentMessageData.get(position).type == ItemMessageEntity.OUTBOX) {
                        holder.ll_message_container.setBackgroundResource(R.drawable.message_detail_my_text_background);
                        GradientDrawable bgShape = (GradientDrawable)holder.ll_message_container.getBackground();
                        bgShape.setColor(ContextSessionData.getInstance().bubble_right_bg_color);

                        holder.imv_resend.setVisibility(View.GONE);
                    } else {
                        holder.tvStatus.setVisibility(View.GONE);
                        holder.imv_resend.setVisibility(View.VISIBLE);
                        holder.imv_resend.setTag(holder);
                        holder.imv_resend.setOnClickListener(this);
                        holder.ll_message_container.setBackgroundResource(R.drawable.message_detail_my_text_fail_background);

                        // Unsent text colour and bubble fill each come from the theme when the key
                        // exists, with a fixed default used for the fill.
                        if(ContextSessionData.getInstance().jsonThemeFile.has("my_message_text_unsend_color")) {
                            String my_message_text_unsend_color = ContextSessionData.getInstance().jsonThemeFile.getString("my_message_text_unsend_color");
                            holder.message_content.setTextColor(Color.parseColor(my_message_text_unsend_color));

                        }

                        String my_message_unsend_color = "#e84b4b";
                        if(ContextSessionData.getInstance().jsonThemeFile.has("my_message_unsend_color")) {
                            my_message_unsend_color = ContextSessionData.getInstance().jsonThemeFile.getString("my_message_unsend_color");
                        }
                        GradientDrawable bgShape = (GradientDrawable) holder.ll_message_container.getBackground();
                        bgShape.setColor(Color.parseColor(my_message_unsend_color));

                    }


                } else {
                    // Incoming messages never show the resend icon and take the left bubble
                    // colours from the session.
                    String incoming_message_text_link_color = "#007aff";

                    if(ContextSessionData.getInstance().jsonThemeFile.has("incoming_message_text_link_color")) {
                        incoming_message_text_link_color = ContextSessionData.getInstance().jsonThemeFile.getString("incoming_message_text_link_color");
                    }
                    setLayoutGravity(Gravity.LEFT, holder.ll_message_and_resend_container);
                    holder.imv_resend.setVisibility(View.GONE);
                    params.gravity = Gravity.START;
                    marginLeft = Ultility.dpToPx(getContext(), 20);
                    marginRight = Ultility.dpToPx(getContext(), 100);
                    holder.message_content.setTextColor(ContextSessionData.getInstance().bubble_left_text_color);
                    holder.message_content.setUrlModeColor(Color.parseColor(incoming_message_text_link_color));
                    holder.preview_link.setColor("#000000");
                    holder.ll_message_container.setBackgroundResource(R.drawable.message_detail_text_background);
                    GradientDrawable bgShape = (GradientDrawable) holder.ll_message_container.getBackground();
                    bgShape.setColor(ContextSessionData.getInstance().bubble_left_bg_color); //that inside of the shape
                }
                // -6 and -5 are this app's delay and sending markers. 4 and 64 hide the status
                // text and show resend. Any other value leaves the status text as the code above
                // set it.
                switch (contentMessageData.get(position).status){
                    case -6:
                        holder.imv_resend.setVisibility(View.GONE);
                        holder.tvStatus.setText("Wait delay...");
                        break;
                    case -5:
                        holder.imv_resend.setVisibility(View.GONE);
                        holder.tvStatus.setText("Sending..");
                        break;
                    case -1:
                        holder.imv_resend.setVisibility(View.GONE);
                        holder.tvStatus.setText("Sended");
                        break;
                    case 0:
                        holder.imv_resend.setVisibility(View.GONE);
                        holder.tvStatus.setText("Delived");
                        break;
                    case 4:
                    case 64:
                        holder.tvStatus.setVisibility(View.GONE);
                        holder.imv_resend.setVisibility(View.VISIBLE);
                        holder.imv_resend.setTag(holder);
                        holder.imv_resend.setOnClickListener(this);
                        break;
                }
                // typeMMS 1 loads the dataMMS bytes into the attachment view. Any other value
                // hides it, including the 2 used for local text items.
                switch (contentMessageData.get(position).typeMMS) {
                    case 1:
                        holder.imv_attachment.setVisibility(View.VISIBLE);
                        Glide.with(getContext()).load(contentMessageData.get(position).dataMMS).into(holder.imv_attachment);
                        break;
                    case 2:
                        holder.imv_attachment.setVisibility(View.GONE);
                        break;
                    default:
                        holder.imv_attachment.setVisibility(View.GONE);
                        break;
                }
                // An empty body hides the bubble, leaving a media-only item with just its
                // attachment.
                if(!contentMessageData.get(position).body.equals("")) {
                    holder.ll_message_container.setVisibility(View.VISIBLE);
                    holder.message_content.setAutoLinkText(""+contentMessageData.get(position).body);

                } else {
                    holder.ll_message_container.setVisibility(View.GONE);
                }

                params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
                String foundUrl = "";
                Matcher matcher = urlPattern.matcher(contentMessageData.get(position).body);
                if (matcher.find()){
                    int matchStart = matcher.start(1);
                    int matchEnd = matcher.end();
                    foundUrl = contentMessageData.get(position).body.substring(matchStart, matchEnd);
                }

                if(!foundUrl.equals("")) {
                    holder.preview_link.setVisibility(View.VISIBLE);
                    // The preview loads asynchronously. When it finishes, the list is invalidated
                    // so the finished preview is drawn.
                    holder.preview_link.makePreview(foundUrl, new PreviewLinkView.OnPreviewLoadCompleteCallback() {
                        @Override
                        public void onPreviewCompleteListener(boolean isSuccess) {
                            Ultility.log("onPreviewCompleteListener");
                            try {
                                rv_message_detail.invalidate();
                            } catch (Exception e) {
                            }

                        }
                    });


                } else {
                    holder.preview_link.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }



        }

        @Override
        public int getItemCount() {
            return contentMessageData.size();
        }

        /**
         * The position comes from the holder at click time, not from bind time. A holder no longer
         * in the adapter returns -1, which the range check rejects.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imv_resend:
                    final RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder)view.getTag();
                    final int position = holder.getAdapterPosition();
                    if(position < contentMessageData.size() && position >= 0) {
                        // Items with typeMMS 1 or 2 are ignored here. Only other values call
                        // resendSMS.
                        switch (contentMessageData.get(position).typeMMS) {
                            case 1:
                                break;
                            case 2:
                                break;
                            default:
                                resendSMS(position);
                                break;
                        }

                    }
                    break;
            }
        }
    }

    /**
     * Holds the views of one message row. The link mode and link click handling are set once here
     * rather than on every bind.
     */
    private class MessageVH extends RecyclerView.ViewHolder {

        LinearLayout ll_message_and_resend_container;
        AutoLinkTextView message_content;
        TextView tvStatus;
        FrameLayout fl_message_container;
        ImageView imv_resend;
        PreviewLinkView preview_link;
        LinearLayout ll_message_container;
        ImageView imv_attachment;

        public MessageVH(View itemView) {
            super(itemView);
            ll_message_and_resend_container = itemView.findViewById(R.id.ll_message_and_resend_container);
            message_content = itemView.findViewById(R.id.message_content);
            // Only URLs are turned into links and underlined. Clicks are handled by the listener
            // below.
            message_content.addAutoLinkMode(
                    AutoLinkMode.MODE_URL);
            message_content.enableUnderLine();
            message_content.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
                @Override
                public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                    if (autoLinkMode == AutoLinkMode.MODE_URL) {
                        try{
                            String s = matchedText.trim();

                            Uri webpage = Uri.parse(s);
                            Ultility.log("match text = "+s);
                            if(!s.startsWith("http://") && !s.startsWith("https://")){
                                webpage = Uri.parse("http://"+s);
                                Ultility.log("vao day ...");
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            // The browser intent is started only when some activity can handle it,
                            // and any failure is swallowed.
                            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }catch (Exception e){

                        }

                    }
                }
            });
            tvStatus = itemView.findViewById(R.id.smsStatus);
            fl_message_container = itemView.findViewById(R.id.fl_message_container);
            imv_resend = itemView.findViewById(R.id.imv_resend);
            preview_link = itemView.findViewById(R.id.preview_link);
            ll_message_container = itemView.findViewById(R.id.ll_message_container);
            imv_attachment = itemView.findViewById(R.id.imv_attachment);
        }
        /**
         * Baseline before each bind: the bubble and container are visible; resend, preview,
         * attachment and status are hidden.
         */
        public void resetView() {
            fl_message_container.setVisibility(View.VISIBLE);
            imv_resend.setVisibility(View.GONE);
            preview_link.setVisibility(View.GONE);
            ll_message_container.setVisibility(View.VISIBLE);
            imv_attachment.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);


        }
    }

    /**
     * onBindViewHolder uses this to push the message-and-resend row right for own messages and
     * left for incoming ones.
     */
    void setLayoutGravity(int gravity, View view) {
        // Get the current layout parameters, which will be an instance
        // of LinearLayout.LayoutParams since the parent is a linear layout
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) view.getLayoutParams();

        // Set the gravity of the layout
        params.gravity = gravity;

        // Apply the updated layout parameters to the view
        view.setLayoutParams(params);
    }




    // more feature actions start here
    private void showMoreFeatureBottomView() {
        // Any running resize is cancelled first, and the panel container is made visible. When the
        // panel is closed it is marked open, the keyboard is hidden, the input loses focus, and
        // the height grows from its current value to the measured open height over 300 ms.
        if(currentMoreFeatureBottomViewAnimator != null) {
            currentMoreFeatureBottomViewAnimator.cancel();
            currentMoreFeatureBottomViewAnimator = null;
        }
        more_feature_view.setVisibility(View.VISIBLE);
        if(!isMoreFeatureModeEnable) {
            isMoreFeatureModeEnable = true;
            Ultility.hideKeyboard(getContext(), edt_message_input);
            edt_message_input.clearFocus();

            currentMoreFeatureBottomViewAnimator = ViewAnimator
                    .animate(ll_more_feature_view_ultility_container)
                    .height(ll_more_feature_view_ultility_container.getHeight(), ll_more_feature_view_ultility_containerHeight)
                    .duration(300L)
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
     * Any running resize is cancelled first. When the panel is open it is marked closed, the icons
     * are reset to unselected, and the height shrinks to 0 over 300 ms, or at once when quick is
     * true.
     */
    private void hideMoreFeatureBottomView(boolean quick) {
        if(currentMoreFeatureBottomViewAnimator != null) {
            currentMoreFeatureBottomViewAnimator.cancel();
            currentMoreFeatureBottomViewAnimator = null;
        }
        if(isMoreFeatureModeEnable) {
            isMoreFeatureModeEnable = false;
            // HIDE_WITH_SAVE only resets the icons. It returns before moreFeatureSelectedItem is
            // overwritten, so reopening the panel restores the same selection.
            updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.HIDE_WITH_SAVE);
            currentMoreFeatureBottomViewAnimator = ViewAnimator
                    .animate(ll_more_feature_view_ultility_container)
                    .height(ll_more_feature_view_ultility_container.getHeight(), 0)
                    .duration(quick ? 0 : 300L)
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
     * Every icon is first reset to its unselected image, then the chosen case sets its selected
     * icons. A child fragment replaces the panel content only when the selection differs from the
     * current one. Choosing EMOJI twice therefore builds one EmojiFragment and only refreshes the
     * icons the second time.
     */
    private void updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM more_feature_selected_item){
        Glide.with(getActivity()).load(imv_draw_icon_path).dontAnimate().into(imv_more_and_draw);
        Glide.with(getActivity()).load(imv_camera_icon_path).dontAnimate().into(imv_camera);

        Glide.with(getActivity()).load(ic_youtube).dontAnimate().into(imv_youtube);
        Glide.with(getActivity()).load(ic_google_map).dontAnimate().into(imv_map);
        Glide.with(getActivity()).load(ic_emoji).dontAnimate().into(imv_emoji);
        Glide.with(getActivity()).load(ic_hand_draw).dontAnimate().into(imv_hand_draw);
        Glide.with(getActivity()).load(ic_delay).dontAnimate().into(imv_delay);
        // Most panels also mark the more/draw button as selected. The camera case leaves that
        // button unselected.
        switch (more_feature_selected_item) {
            case HAND_WRITING:
                if(moreFeatureSelectedItem != more_feature_selected_item){
                    MyHandWritingFragment handWritingFragment = MyHandWritingFragment.newInstance();
                    handWritingFragment.sendHandWritingListener = this;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, handWritingFragment).commit();
                }
                Glide.with(getActivity()).load(ic_hand_draw_selected).dontAnimate().into(imv_hand_draw);
                Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                break;
            case CAMERA:
                if(moreFeatureSelectedItem != more_feature_selected_item) {
                    MyGalleryFragment galleryFragment = MyGalleryFragment.newInstance();
                    galleryFragment.onSelectedListener = this;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, galleryFragment).commit();
                }
                Glide.with(getActivity()).load(imv_camera_selected_icon_path).dontAnimate().into(imv_camera);
                break;
            case GOOGLE_MAP:
                if(moreFeatureSelectedItem != more_feature_selected_item){
                    MapFragment mapFragment = MapFragment.newInstance();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, mapFragment).commit();
                }
                Glide.with(getActivity()).load(ic_google_map_selected).dontAnimate().into(imv_map);
                Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                break;
            case YOUTUBE:
                if(moreFeatureSelectedItem != more_feature_selected_item) {
                    YoutubeFragment youtubeFragment = YoutubeFragment.newInstance();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, youtubeFragment).commit();
                }
                Glide.with(getActivity()).load(ic_youtube_selected).dontAnimate().into(imv_youtube);
                Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                break;
            case EMOJI:
                if(moreFeatureSelectedItem != more_feature_selected_item) {
                    EmojiFragment emojiFragment = EmojiFragment.newInstance(this);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, emojiFragment).commit();
                }
                Glide.with(getActivity()).load(ic_emoji_selected).dontAnimate().into(imv_emoji);
                Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                break;
            case DELAY:
                if(moreFeatureSelectedItem != more_feature_selected_item) {
                    MyDelayFragment myDelayFragment = MyDelayFragment.newIntance();
                    myDelayFragment.setDelay = this;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, myDelayFragment).commit();
                }
                Glide.with(getActivity()).load(ic_delay_selected).dontAnimate().into(imv_delay);
                Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                break;
            // Returns before the selection is stored, which keeps the panel remembered while it is
            // hidden.
            case HIDE_WITH_SAVE:
                return;
            // NONE clears the panel container's views and becomes the stored selection.
            case NONE:
                more_feature_view.removeAllViews();
                break;
        }
        // Stored last, so the comparisons above see the previous selection.
        moreFeatureSelectedItem = more_feature_selected_item;

    }
    // more feature actions end here


    // MyGalleryFragment.OnSelectedListener
    @Override
    public void onSelected(Uri uri, boolean isImage) {
        // A gallery pick goes through the same path as any other media uri.
        updateMultiMedia(uri,isImage);

    }
    // END MyGalleryFragment.OnSelectedListener

    // MyHandWritingFragment.SendHandWritingListener
    @Override
    public void sentMedia(ArrayList<PointPaint> arrPointPaint, int idImage, MyHandWritingFragment handWritingFragment) {
        // The drawing is copied into a new list for sending, while the preview canvas draws from
        // the list it was given, and replaces any image or emoji. The send button stays disabled
        // until the replay animation ends, so a send cannot start mid-animation.
        handWritingFragment.imBigPaint.setVisibility(View.VISIBLE);
        handWritingFragment.imSentTabMedia.setVisibility(View.GONE);
        handWritingFragment.imClearPaint.setVisibility(View.GONE);
        handWritingFragment.handWritingCanvas.removeImage();

        // isImage is set and the drawing preview replaces the image preview. The other attachment
        // fields are cleared so only the drawing is sent.
        isImage = true;
        rlMmsPaint.setVisibility(View.VISIBLE);
        rlMmsImage.setVisibility(View.GONE);
        currentUri = null;
        currentBitmap = null;
        currentEmoji = null;
        this.arrPointPaint = new ArrayList<>();
        this.arrPointPaint.addAll(arrPointPaint);
        imv_send_btn.setEnabled(false);
        handWritingCanvas.setArrPointPaint(arrPointPaint);
        handWritingCanvas.paintImage(idImage, new MyHandWritingCanvas.EndAnimationPaint() {
            @Override
            public void endPaint() {
                imv_send_btn.setEnabled(true);
            }
        });
        updateUI();

    }

    /**
     * Every uri from the hand-writing panel is treated as an image, so a preview bitmap is loaded
     * for it.
     */
    @Override
    public void sentImage(Uri uri) {
        updateMultiMedia(uri,true);
    }

    /**
     * A uri replaces any drawing or emoji. A null uri leaves the current attachment untouched but
     * still refreshes the send icon and clears the delay. A delay is always removed here because
     * onSetDelay refuses to set one while media is attached.
     */
    private void updateMultiMedia(Uri uri, boolean isImage) {
        // A null uri skips this block, so the current attachment stays.
        if(uri != null) {
            currentUri = uri;
            rlMmsImage.setVisibility(View.VISIBLE);
            rlMmsPaint.setVisibility(View.GONE);
            arrPointPaint = null;
            currentBitmap = null;
            currentEmoji = null;
            // The preview bitmap arrives asynchronously. Until it does, currentBitmap is null and
            // sendMMS relies on the uri bytes.
            if(isImage) {
                Glide.with(getContext()).load(uri).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        currentBitmap = resource;
                        imvMMS.setImageBitmap(currentBitmap);
                    }
                });
            }
            this.isImage = isImage;
        }
        updateUI();
        removeDelay();

    }
    // END MyHandWritingFragment.SendHandWritingListener



    //EMOJICALLBACK
    @Override
    public void onEmojiChoose(String emojiPath) {
        // The path is relative to the assets. sendMMS opens it with getAssets, and the preview
        // loads it with the asset prefix.
        currentEmoji = emojiPath;
        rlMmsImage.setVisibility(View.VISIBLE);
        rlMmsPaint.setVisibility(View.GONE);
        // The emoji replaces any image or drawing.
        currentUri = null;
        arrPointPaint = null;
        currentBitmap = null;
        // The preview bitmap is loaded asynchronously into currentBitmap and shown in the image
        // preview.
        Glide.with(getContext()).load("file:///android_asset/"+emojiPath).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                currentBitmap = resource;

                imvMMS.setImageBitmap(currentBitmap);
            }
        });
        isImage = true;
        updateUI();


    }
    // END EMOJICALLBACK

    /* Map Event*/

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MapFragment.ShareLocationWithGoogleMapMessageEvent event) {
        // Appends a map directions link built from the event's latitude and longitude, wrapped in
        // spaces, so "hi" becomes "hi " + link + " ". setText triggers updateUI through the text
        // watcher.
        String locationLink = "https://www.google.com/maps?saddr=My+Location&daddr="+event.latLng.latitude+","+event.latLng.longitude;
        String currentText = edt_message_input.getText().toString();
        currentText = currentText + " " + locationLink + " ";
        edt_message_input.setText(currentText);
    }

    /**
     * Appends a video watch link built from the event's video id, wrapped in spaces the same way
     * as the map link.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(YoutubeFragment.YoutubeShareMessageEvent event) {
        String youtubeLink = "https://www.youtube.com/watch?v="+event.youtubeEntity.videoID;
        String currentText = edt_message_input.getText().toString();
        currentText = currentText + " " + youtubeLink + " ";
        edt_message_input.setText(currentText);
    }
    /* END Map Event*/

    @Override
    public void onDestroyView() {
        // The attachment bitmap belongs to the image loader, which may hand it out again, so the
        // field is only cleared once the view is gone; the bitmap is not recycled here.
        super.onDestroyView();
        currentBitmap = null;
    }

    /**
     * Event carrying a message id. onChangeIDSend handles it by resetting the first list item with
     * that id to the pending state.
     */
    public static class OnChangIdSend {
        public int id;

        public OnChangIdSend(int id) {
            this.id = id;
        }
    }




}
