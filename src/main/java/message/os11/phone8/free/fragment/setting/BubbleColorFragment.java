/*
 * Shows a settings screen where the user picks four chat bubble colors: the left and right bubble
 * backgrounds and the left and right text colors. onViewCreated looks up the views and styles them
 * from the "bubble_fragment" section of the session's theme JSON. It then wires the rows to
 * onClick and ends with updateUI, so the four preview swatches show the current colors. Each color
 * row opens a color-picker dialog through openColorChooser, whose integer type code selects which
 * field on the shared ContextSessionData singleton is read as the initial color and written on
 * Pick. After every change, including reset, overwritePrefData is called and updateUI repaints the
 * swatches, while the back arrow only posts a BubbleFragmentBackClickMessageEvent on the default
 * EventBus.
 */
package message.os11.phone8.free.fragment.setting;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import message.os11.phone8.free.ContextSessionData;
import message.os11.phone8.free.R;
import message.os11.phone8.free.fragment.base.BaseFragment;
import message.os11.phone8.free.ultility.Ultility;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class BubbleColorFragment extends BaseFragment implements View.OnClickListener {

    public static final String CHANGE_BUBBLE_COLOR = "ChangeBubbleColorFragment";

    /**
     * Preview swatches are kept as fields because updateUI repaints them outside onViewCreated;
     * they stay null until onViewCreated assigns them, so updateUI must not run before that.
     */
    View left_bubble_view;
    View left_bubble_text_view;
    View right_bubble_view;
    View right_bubble_text_view;

    /**
     * No arguments Bundle is set, so all state the screen shows comes from the ContextSessionData
     * singleton.
     */
    public static BubbleColorFragment newInstance() {
        return new BubbleColorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is stored in the inherited rootView, which onViewCreated reads
        // instead of its own view parameter.
        rootView = inflater.inflate(R.layout.fragment_change_bubble_color, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning true consumes every touch on the root, so touches don't pass through to views
        // lying beneath this screen.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        FrameLayout fl_content_container, fl_toolbar;
        ImageView imv_back;
        TextView tv_title;
        LinearLayout ll_left_bubble;
        TextView tv_left_bubble;
        LinearLayout ll_left_bubble_text;
        TextView tv_left_bubble_text;
        LinearLayout ll_right_bubble;
        TextView tv_right_bubble;
        LinearLayout ll_right_bubble_text;
        TextView tv_right_bubble_text;

        LinearLayout ll_reset_to_default;
        TextView tv_reset_to_default;
        View divider1, divider2, divider3, divider4, divider5, divider6, divider7;

        // Every lookup reads from rootView, so each id must exist in fragment_change_bubble_color
        // or the later calls on the result hit a null reference.
        fl_content_container = rootView.findViewById(R.id.fl_content_container);
        fl_toolbar = rootView.findViewById(R.id.fl_toolbar);
        imv_back = rootView.findViewById(R.id.imv_back);
        tv_title = rootView.findViewById(R.id.tv_title);

        ll_left_bubble = rootView.findViewById(R.id.ll_left_bubble);
        tv_left_bubble = rootView.findViewById(R.id.tv_left_bubble);
        left_bubble_view = rootView.findViewById(R.id.left_bubble_view);


        ll_left_bubble_text = rootView.findViewById(R.id.ll_left_bubble_text);
        tv_left_bubble_text = rootView.findViewById(R.id.tv_left_bubble_text);
        left_bubble_text_view = rootView.findViewById(R.id.left_bubble_text_view);


        ll_right_bubble = rootView.findViewById(R.id.ll_right_bubble);
        tv_right_bubble = rootView.findViewById(R.id.tv_right_bubble);
        right_bubble_view = rootView.findViewById(R.id.right_bubble_view);

        ll_right_bubble_text = rootView.findViewById(R.id.ll_right_bubble_text);
        tv_right_bubble_text = rootView.findViewById(R.id.tv_right_bubble_text);
        right_bubble_text_view = rootView.findViewById(R.id.right_bubble_text_view);

        ll_reset_to_default = rootView.findViewById(R.id.ll_reset_to_default);
        tv_reset_to_default = rootView.findViewById(R.id.tv_reset_to_default);

        divider1 = rootView.findViewById(R.id.divider1);
        divider2 = rootView.findViewById(R.id.divider2);
        divider3 = rootView.findViewById(R.id.divider3);
        divider4 = rootView.findViewById(R.id.divider4);
        divider5 = rootView.findViewById(R.id.divider5);
        divider6 = rootView.findViewById(R.id.divider6);
        divider7 = rootView.findViewById(R.id.divider7);

        // All theme styling sits in one try: a missing key throws JSONException at the first
        // getString that needs it, so styling stops partway, but the listeners after the catch are
        // still attached.
        try {
            JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("bubble_fragment");

            String themePath = ContextSessionData.getInstance().theme_path;

            if (ContextSessionData.getInstance().usedMainBackground()) {
                Glide.with(getContext())
                        .load("file:///android_asset/" + ContextSessionData.getInstance().theme_path + "background.png")
                        .into((ImageView) rootView.findViewById(R.id.imv_overlay));
            }

            // A toolbar image takes the place of the flat toolbar color; only when no image is
            // used does fl_toolbar get fl_toolbar_background.
            if (ContextSessionData.getInstance().usedToolbarBackground()) {
                Glide.with(getContext())
                        .load("file:///android_asset/" + themePath + "toolbar_background.png")
                        .into((ImageView) rootView.findViewById(R.id.imv_toolbar));
            } else {
                fl_toolbar.setBackgroundColor(Color.parseColor(themeJson.getString("fl_toolbar_background")));
            }

            tv_title.setTextColor(Color.parseColor(themeJson.getString("tv_title_text_color")));
            fl_content_container.setBackgroundColor(Color.parseColor(themeJson.getString("background_color")));
            Glide.with(getContext())
                    .load("file:///android_asset/" + themePath + themeJson.getString("imv_back_icon"))
                    .into(imv_back);
            // One item_text_color and one item_background_color value are shared by all five rows,
            // the reset row included.
            tv_left_bubble.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_right_bubble.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_left_bubble_text.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_right_bubble_text.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_reset_to_default.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));

            ll_left_bubble.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_left_bubble_text.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_right_bubble.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_right_bubble_text.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_reset_to_default.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));

            fl_content_container.setBackgroundColor(Color.parseColor(themeJson.getString("background_color")));

            // When the main background image is shown, the dividers are made transparent so the
            // image shows through them instead of the theme's divider color.
            if (ContextSessionData.getInstance().usedMainBackground()) {
                divider1.setBackgroundColor(Color.TRANSPARENT);
                divider2.setBackgroundColor(Color.TRANSPARENT);
                divider3.setBackgroundColor(Color.TRANSPARENT);
                divider4.setBackgroundColor(Color.TRANSPARENT);
                divider5.setBackgroundColor(Color.TRANSPARENT);
                divider6.setBackgroundColor(Color.TRANSPARENT);
                divider7.setBackgroundColor(Color.TRANSPARENT);
            } else {


                divider1.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
                divider2.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
                divider3.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
                divider4.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
                divider5.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
                divider6.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
                divider7.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // All five rows share this fragment as their listener; onClick tells them apart by view
        // id.
        ll_left_bubble.setOnClickListener(this);
        ll_left_bubble_text.setOnClickListener(this);
        ll_right_bubble.setOnClickListener(this);
        ll_right_bubble_text.setOnClickListener(this);
        ll_reset_to_default.setOnClickListener(this);

        // Back is not handled here; the event is posted and the EventBus subscriber of
        // BubbleFragmentBackClickMessageEvent decides what happens.
        imv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new BubbleFragmentBackClickMessageEvent());
            }
        });

        // Runs last, after the swatch fields are assigned, so the previews show the stored colors
        // on first display.
        updateUI();
    }

    /**
     * Empty marker class: its type alone carries the back-click signal over the EventBus.
     */
    public static class BubbleFragmentBackClickMessageEvent {

    }

    @Override
    public void updateUI() {
        // Reads the four color ints straight from the singleton and sets each as a background, so
        // the two text swatches show their text color as a filled block.
        right_bubble_text_view.setBackgroundColor(ContextSessionData.getInstance().bubble_right_text_color);
        left_bubble_view.setBackgroundColor(ContextSessionData.getInstance().bubble_left_bg_color);
        left_bubble_text_view.setBackgroundColor(ContextSessionData.getInstance().bubble_left_text_color);
        right_bubble_view.setBackgroundColor(ContextSessionData.getInstance().bubble_right_bg_color);
    }

    @Override
    public void onClick(View view) {
        // Maps each row to openColorChooser's code: left background 2, left text 1, right
        // background 4, right text 3. Tapping ll_right_bubble passes 4, so the dialog opens on
        // bubble_right_bg_color and Pick writes back to that same field.
        switch (view.getId()) {
            case R.id.ll_left_bubble:
                openColorChooser(2);
                break;
            case R.id.ll_left_bubble_text:
                openColorChooser(1);
                break;
            case R.id.ll_right_bubble:
                openColorChooser(4);
                break;
            case R.id.ll_right_bubble_text:
                openColorChooser(3);
                break;
            case R.id.ll_reset_to_default:
                // Reset follows the same order as a pick: change the singleton fields, call
                // overwritePrefData, then call updateUI to repaint the swatches.
                ContextSessionData.getInstance().resetBubbleColorsToDefault();
                ContextSessionData.getInstance().overwritePrefData();
                updateUI();
                Toast.makeText(getActivity(), "Reset to default successfully ..", Toast.LENGTH_LONG).show();
                break;
            default:
        }
    }

    private void openColorChooser(final int type) {
        Ultility.log("choose ...");
        // 1 = left text ,2 = left bg,3 = right text,4 = right bg
        int currentBackgroundColor;
        // Any code other than 1, 2 or 3 falls to the last branch and uses the right background
        // color, which is how 4 is handled.
        if (type == 1)
            currentBackgroundColor = ContextSessionData.getInstance().bubble_left_text_color;
        else if (type == 2) currentBackgroundColor = ContextSessionData.getInstance().bubble_left_bg_color;
        else if (type==3) currentBackgroundColor = ContextSessionData.getInstance().bubble_right_text_color;
        else currentBackgroundColor = ContextSessionData.getInstance().bubble_right_bg_color;


        // The dialog starts at the current color for the chosen type, and nothing on the singleton
        // changes until Pick is pressed.
        ColorPickerDialogBuilder
                .with(getContext())
                .setTitle("Choose color")
                .initialColor(currentBackgroundColor)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {
                        //Not used
                    }
                })
                .setPositiveButton("Pick", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        // Uses the same type-to-field mapping as the read above; the two chains
                        // must stay in step, or a pick would overwrite a different field than the
                        // one offered as the initial color. type is final so this anonymous
                        // listener can capture it.
                        if (type == 1)
                            ContextSessionData.getInstance().bubble_left_text_color = selectedColor;
                        else if (type == 2)
                            ContextSessionData.getInstance().bubble_left_bg_color = selectedColor;
                        else if (type== 3)
                            ContextSessionData.getInstance().bubble_right_text_color = selectedColor;
                        else ContextSessionData.getInstance().bubble_right_bg_color = selectedColor;
                        // The new color is saved and the swatches are repainted only here, so
                        // Cancel, whose listener is empty, leaves all four colors as they were.
                        ContextSessionData.getInstance().overwritePrefData();
                        updateUI();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .build()
                .show();
    }

}
