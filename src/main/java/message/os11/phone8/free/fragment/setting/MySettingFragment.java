/*
 * Builds the settings screen: toggle rows for app notifications, sound and vibration, a
 * notification-sound picker, and rows that hand theme, background, bubble and apps actions to
 * other screens by posting EventBus events. Every setting lives in the ContextSessionData
 * singleton. Each change flips or sets a field there, calls overwritePrefData() to persist it,
 * then calls updateUI() so the switch images and the current-sound label are redrawn from the
 * singleton. Colors and background images come from the "setting_fragment" object of the loaded
 * theme JSON and are applied once, when the view is created.
 */
package message.os11.phone8.free.fragment.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import message.os11.phone8.free.ContextSessionData;
import message.os11.phone8.free.R;
import message.os11.phone8.free.fragment.base.BaseFragment;
import message.os11.phone8.free.service.NotifService;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MySettingFragment extends BaseFragment implements View.OnClickListener {

    public static final String SETTING_FRAGMENT = "SettingFragment";

    /**
     * Player for the sound preview in the picker dialog; null when no preview is held. It is
     * replaced on each new pick and released when playback completes.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Raw sound resources in picker order, parallel to SOUND_NAME: both hold 25 entries, and the
     * same index names and plays one sound. soundIndex in ContextSessionData indexes both arrays,
     * so it must stay in 0..24.
     */
    public static final int[] SOUND_TYPE = new int []{
            R.raw.bang,
            R.raw.bird_bird,
            R.raw.blut,
            R.raw.chic_chic_chic_choet,
            R.raw.crank_sound,
            R.raw.discreet_tone_sound,
            R.raw.fiyya_sound,
            R.raw.fly_fly_fly,
            R.raw.ice_cream_sound,
            R.raw.imessage_sound,
            R.raw.iphone_new_sound,
            R.raw.ken_sound,
            R.raw.message_sound,
            R.raw.messenger_sound,
            R.raw.number_one_sound,
            R.raw.old_nokia_sound,
            R.raw.one_piece_sound,
            R.raw.ping_ping_ping,
            R.raw.pop_pop_pop,
            R.raw.ring_sound,
            R.raw.samsung_tone_sound,
            R.raw.sound_sound,
            R.raw.spectrum_iphone_sound,
            R.raw.text_message_effect,
            R.raw.windows_sound
    };

    /**
     * Labels shown in the picker dialog and in tv_current_sound. Index 15, for example, shows "Old
     * Nokia" and plays R.raw.old_nokia_sound; adding or reordering an entry here needs the same
     * change in SOUND_TYPE.
     */
    public static final String[] SOUND_NAME = new String[]{
            "Bang Bang",
            "Bird",
            "Blut Blut",
            "Chic Chic Chic",
            "Crank",
            "Discreet tone",
            "Fiyya",
            "Fly Fly",
            "Ice Cream",
            "Imessage",
            "Iphone new",
            "Ken",
            "Message",
            "Messenger",
            "Number one",
            "Old Nokia",
            "One Piece",
            "Ping Ping",
            "Pop Pop",
            "Ring",
            "Samsung tone",
            "Sound",
            "Spectrum Iphone",
            "Text Message",
            "Windows"
    };


    private ImageView imv_apps;
    private ImageView imv_sound;
    private ImageView imv_vibrate;
    private TextView tv_current_sound;

    public MySettingFragment() {
    }

    public static MySettingFragment newInstance() {
        return new MySettingFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting,container,false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Consumes every touch that reaches the root, so taps on empty parts of this screen are
        // not handed on to views lying behind it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        TextView tv_done = rootView.findViewById(R.id.tv_done);
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the screen is left to whatever subscribes to this event type; the
                // fragment does not remove itself.
                EventBus.getDefault().post(new SettingFragmentDoneClickMessageEvent());
            }
        });

        LinearLayout ll_apps = rootView.findViewById(R.id.ll_apps);
        LinearLayout ll_theme = rootView.findViewById(R.id.ll_theme);
        LinearLayout ll_background = rootView.findViewById(R.id.ll_background);
        LinearLayout ll_sound_type = rootView.findViewById(R.id.ll_sound_type);

        LinearLayout ll_sound = rootView.findViewById(R.id.ll_sound);
        imv_sound = rootView.findViewById(R.id.imv_sound);

        imv_apps = rootView.findViewById(R.id.imv_app);

        LinearLayout ll_vibrate = rootView.findViewById(R.id.ll_vibrate);
        imv_vibrate = rootView.findViewById(R.id.imv_vibrate);

        LinearLayout ll_reset_to_default = rootView.findViewById(R.id.ll_reset_to_default);

        FrameLayout fl_content_container = rootView.findViewById(R.id.fl_content_container);
        FrameLayout fl_toolbar = rootView.findViewById(R.id.fl_toolbar);

        TextView tv_title = rootView.findViewById(R.id.tv_title);

        LinearLayout ll_bubble = rootView.findViewById(R.id.ll_bubble);
        LinearLayout ll_mms_setting = rootView.findViewById(R.id.ll_mms_setting);

        TextView tv_apps = rootView.findViewById(R.id.tv_app);
        TextView tv_theme = rootView.findViewById(R.id.tv_theme);
        TextView tv_background = rootView.findViewById(R.id.tv_background);
        TextView tv_sound_type = rootView.findViewById(R.id.tv_sound_type);
        tv_current_sound = rootView.findViewById(R.id.tv_current_sound);
        TextView tv_sound = rootView.findViewById(R.id.tv_sound);
        TextView tv_vibrate = rootView.findViewById(R.id.tv_vibrate);
        TextView tv_reset_to_default = rootView.findViewById(R.id.tv_reset_to_default);

        TextView tv_bubble = rootView.findViewById(R.id.tv_bubble);
        TextView tv_mms_setting = rootView.findViewById(R.id.tv_mms_setting);

        View divider1 = rootView.findViewById(R.id.divider1);
        View divider2 = rootView.findViewById(R.id.divider2);
        View divider3 = rootView.findViewById(R.id.divider3);
        View divider4 = rootView.findViewById(R.id.divider4);
        View divider5 = rootView.findViewById(R.id.divider5);
        View divider6 = rootView.findViewById(R.id.divider6);
        View divider7 = rootView.findViewById(R.id.divider7);
        View divider8 = rootView.findViewById(R.id.divider8);
        View divider9 = rootView.findViewById(R.id.divider9);
        View divider10 = rootView.findViewById(R.id.divider10);
        View divider11 = rootView.findViewById(R.id.divider11);

        // The switch image has its own toggle, separate from the ll_apps row, which only posts
        // SettingFragmentAppsMessageEvent. Turning on opens the system notification-listener
        // settings with request code 89 and starts NotifService; turning off stops the service.
        // The new value is persisted either way and the switch is redrawn.
        imv_apps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ContextSessionData.getInstance().appOn = !ContextSessionData.getInstance().appOn;

                if (ContextSessionData.getInstance().appOn) {
                    Intent intent = new Intent(
                            "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    startActivityForResult(intent, 89);
                    getContext().startService(new Intent(getContext(), NotifService.class));
                } else {
                    getActivity().stopService(new Intent(getContext(), NotifService.class));
                }

                ContextSessionData.getInstance().overwritePrefData();

                updateUI();

            }
        });

        ll_theme.setOnClickListener(this);
        ll_background.setOnClickListener(this);
        ll_sound_type.setOnClickListener(this);
        ll_sound.setOnClickListener(this);
        ll_vibrate.setOnClickListener(this);
        ll_reset_to_default.setOnClickListener(this);
        ll_bubble.setOnClickListener(this);
        ll_mms_setting.setOnClickListener(this);
        ll_apps.setOnClickListener(this);


        try {
            // Any key missing from the theme JSON throws JSONException, which skips every styling
            // step after it. updateUI() still runs afterwards because it sits outside the try.
            JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("setting_fragment");

            String themePath = ContextSessionData.getInstance().theme_path;

            if (ContextSessionData.getInstance().usedMainBackground())
                Glide.with(getContext()).load("file:///android_asset/" + ContextSessionData.getInstance().theme_path + "background.png").into((ImageView) rootView.findViewById(R.id.imv_overlay));

            // The toolbar shows either the theme's toolbar_background.png image or the flat
            // "fl_toolbar_background" color, never both.
            if (ContextSessionData.getInstance().usedToolbarBackground())
                Glide.with(getContext()).load("file:///android_asset/"+themePath + "toolbar_background.png").into((ImageView) rootView.findViewById(R.id.imv_toolbar));
            else
                fl_toolbar.setBackgroundColor(Color.parseColor(themeJson.getString("fl_toolbar_background")));

            tv_done.setTextColor(Color.parseColor(themeJson.getString("tv_done_text_color")));

            tv_title.setTextColor(Color.parseColor(themeJson.getString("tv_title_text_color")));

            tv_apps.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_theme.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_background.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_sound_type.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_sound.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_vibrate.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_reset_to_default.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_bubble.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_mms_setting.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));

            ll_theme.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_background.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_sound_type.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_sound.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_vibrate.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_reset_to_default.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_bubble.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_mms_setting.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_apps.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));

            tv_current_sound.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));

            // The container color is set even when a main background image is used, so the image
            // must sit above this container in the layout to be seen.
            fl_content_container.setBackgroundColor(Color.parseColor(themeJson.getString("background_color")));
            // With a background image the dividers are made transparent instead of using the
            // theme's divider color.
            if (ContextSessionData.getInstance().usedMainBackground()) {
                divider1.setBackgroundColor(Color.TRANSPARENT);
                divider2.setBackgroundColor(Color.TRANSPARENT);
                divider3.setBackgroundColor(Color.TRANSPARENT);
                divider4.setBackgroundColor(Color.TRANSPARENT);
                divider5.setBackgroundColor(Color.TRANSPARENT);
                divider6.setBackgroundColor(Color.TRANSPARENT);
                divider7.setBackgroundColor(Color.TRANSPARENT);
                divider8.setBackgroundColor(Color.TRANSPARENT);
                divider9.setBackgroundColor(Color.TRANSPARENT);
                divider10.setBackgroundColor(Color.TRANSPARENT);
                divider11.setBackgroundColor(Color.TRANSPARENT);
            } else {
                divider1.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
                divider2.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
                divider3.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
                divider4.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
                divider5.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
                divider6.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
                divider7.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
                divider8.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
                divider9.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
                divider10.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
                divider11.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sets the initial switch states and sound label after styling.
        updateUI();
    }

    @Override
    public void updateUI(){
        imv_apps.setImageResource(ContextSessionData.getInstance().appOn ? R.drawable.switch_on : R.drawable.switch_off);
        imv_sound.setImageResource(ContextSessionData.getInstance().soundOn ? R.drawable.switch_on : R.drawable.switch_off);
        imv_vibrate.setImageResource(ContextSessionData.getInstance().vibrateOn ? R.drawable.switch_on : R.drawable.switch_off);
        tv_current_sound.setText("" + SOUND_NAME[ContextSessionData.getInstance().soundIndex]);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ll_theme:
                EventBus.getDefault().post(new SettingFragmentChooseThemeMessageEvent());
                break;
            case R.id.ll_background:
                EventBus.getDefault().post(new SettingFragmentChangeBackgroundMessageEvent());
                break;
            case R.id.ll_bubble:
                EventBus.getDefault().post(new SettingFragmentBubbleColorMessageEvent());
                break;
            case R.id.ll_sound_type:
                showAlertWithRadioButtons();
                break;
            case R.id.ll_reset_to_default:
                // Persisting comes after the reset so the stored preferences hold the default
                // values, not the old ones.
                ContextSessionData.getInstance().resetToDefault();
                ContextSessionData.getInstance().overwritePrefData();
                updateUI();
                Toast.makeText(getActivity(),"Reset to default successfully ..",Toast.LENGTH_LONG).show();
                break;
            case R.id.ll_apps:
                EventBus.getDefault().post(new SettingFragmentAppsMessageEvent());
                break;
            case R.id.ll_sound:
                ContextSessionData.getInstance().soundOn = !ContextSessionData.getInstance().soundOn;
                ContextSessionData.getInstance().overwritePrefData();
                break;
            case R.id.ll_vibrate:
                ContextSessionData.getInstance().vibrateOn = !ContextSessionData.getInstance().vibrateOn;
                ContextSessionData.getInstance().overwritePrefData();
                break;
        }

        updateUI();
    }

    /**
     * These event classes carry no data. Subscribers tell the actions apart by class alone, so
     * each action needs its own type.
     */
    public static class SettingFragmentChooseThemeMessageEvent{
        public SettingFragmentChooseThemeMessageEvent(){

        }
    }

    public static class SettingFragmentDoneClickMessageEvent{
        public SettingFragmentDoneClickMessageEvent(){

        }
    }

    public static class SettingFragmentChangeBackgroundMessageEvent{
        public SettingFragmentChangeBackgroundMessageEvent(){

        }
    }

    public static class SettingFragmentBubbleColorMessageEvent{
        public SettingFragmentBubbleColorMessageEvent(){

        }
    }

    public static class SettingFragmentAppsMessageEvent{
        public SettingFragmentAppsMessageEvent(){

        }
    }

    /**
     * Opens a single-choice list whose checked row starts at the current soundIndex. Tapping a row
     * only plays a preview; soundIndex changes only when "Set Sound" is pressed. Closing the
     * dialog any other way leaves the stored sound as it was.
     */
    private void showAlertWithRadioButtons(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Notification Sound");
        builder.setSingleChoiceItems(SOUND_NAME, ContextSessionData.getInstance().soundIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // A preview that already finished was released in onCompletion and the field
                // cleared, so only a player still playing is released here. A second tap therefore
                // stops the first preview instead of overlapping it.
                if (mediaPlayer!= null && mediaPlayer.isPlaying()){
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                // item is the tapped row, so it indexes SOUND_TYPE in step with SOUND_NAME.
                mediaPlayer = MediaPlayer.create(getContext(),SOUND_TYPE[item]);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Releases the player that finished. The field is cleared only while it
                        // still holds that player, so a newer preview keeps playing.
                        mediaPlayer.release();
                        if (MySettingFragment.this.mediaPlayer == mediaPlayer)
                            MySettingFragment.this.mediaPlayer = null;
                    }
                });
                mediaPlayer.start();// no need to call prepare(); create() does that for you

            }
        });
        builder.setPositiveButton("Set Sound", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // Reads the checked row from the dialog's own list, which single-choice taps keep
                // current. This is the last row tapped, or the initial soundIndex if none was
                // tapped.
                ListView lw = ((AlertDialog)dialog).getListView();
                int selectedPosition = lw.getCheckedItemPosition();
                ContextSessionData.getInstance().soundIndex = selectedPosition;
                ContextSessionData.getInstance().overwritePrefData();
                updateUI();

            }
        });

        AlertDialog dialog   = builder.create();
        dialog.show();
    }
}
