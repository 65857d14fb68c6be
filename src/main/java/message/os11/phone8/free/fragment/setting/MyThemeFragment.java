/*
 * Shows the available themes as a two-column grid of thumbnails, each read from a theme folder
 * under the app's assets, with a check mark on the current theme. Tapping a thumbnail asks for
 * confirmation. It then switches the theme in ContextSessionData, persists it and relaunches
 * MainActivity so the screens are rebuilt in the new theme. The back icon only posts
 * ThemeFragmentBackClickMessageEvent for a subscriber to handle. Colors come from the theme JSON's
 * "theme_fragment" object.
 */
package message.os11.phone8.free.fragment.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import message.os11.phone8.free.ContextSessionData;
import message.os11.phone8.free.R;
import message.os11.phone8.free.activity.MainActivity;
import message.os11.phone8.free.fragment.base.BaseFragment;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MyThemeFragment extends BaseFragment {
    public static final String THEME_FRAGMENT = "ThemeFragment";

    public static MyThemeFragment newInstance() {
        return new MyThemeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_theme,container,false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View divider = rootView.findViewById(R.id.divider);

        FrameLayout fl_toolbar = rootView.findViewById(R.id.fl_toolbar);
        LinearLayout ll_content_container = rootView.findViewById(R.id.ll_content_container);

        ImageView imv_back = rootView.findViewById(R.id.imv_back);

        TextView tv_title = rootView.findViewById(R.id.tv_title);

        TextView tv_choose_theme = rootView.findViewById(R.id.tv_choose_theme);

        RecyclerView rv_theme = rootView.findViewById(R.id.rv_theme);

        rv_theme.setLayoutManager(new GridLayoutManager(getContext(),2));
        rv_theme.setAdapter(new ThemeAdapter());

        // Consumes touches on the root so they are not handed on to views behind this screen.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        imv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new ThemeFragmentBackClickMessageEvent());
            }
        });

        try {
            JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("theme_fragment");

            String themePath = ContextSessionData.getInstance().theme_path;

            // Unlike the settings screen, the content color is applied only when no background
            // image is used.
            if (ContextSessionData.getInstance().usedMainBackground())
                Glide.with(getContext()).load("file:///android_asset/" + ContextSessionData.getInstance().theme_path + "background.png").into((ImageView) rootView.findViewById(R.id.imv_overlay));
            else
                ll_content_container.setBackgroundColor(Color.parseColor(themeJson.getString("background_color")));

            if (ContextSessionData.getInstance().usedToolbarBackground())
                Glide.with(getContext()).load("file:///android_asset/"+themePath + "toolbar_background.png").into((ImageView) rootView.findViewById(R.id.imv_toolbar));
            else
                fl_toolbar.setBackgroundColor(Color.parseColor(themeJson.getString("fl_toolbar_background")));

            tv_title.setTextColor(Color.parseColor(themeJson.getString("tv_title_text_color")));

            // The back icon's file name comes from the theme JSON and is resolved inside the
            // current theme's asset folder.
            Glide.with(getContext()).load("file:///android_asset/"+themePath + themeJson.getString("imv_back_icon")).into(imv_back);

            tv_choose_theme.setTextColor(Color.parseColor(themeJson.getString("tv_choose_theme_text_color")));

            divider.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Left empty: the grid's check marks are set when rows are bound, and nothing else on this
     * screen shows changing state.
     */
    @Override
    public void updateUI(){

    }

    /**
     * Asset folder prefixes with a trailing slash; file names such as "thumb.png" are appended
     * directly. The check mark uses equals() against theme_path, so these strings must match it
     * exactly.
     */
    public static final String[] FOLDER_NAME = new String[]{
            "theme/default/",
            "theme/black/",
            "theme/white/",
            "theme/christmas/",
            "theme/new_year/",
            "theme/spring/",
            "theme/winter/"
    };

    /**
     * One adapter instance is the click listener for every row. It finds which row was tapped
     * through the holder stored as the row view's tag.
     */
    private class ThemeAdapter extends RecyclerView.Adapter<ThemeVH> implements View.OnClickListener {

        @Override
        public ThemeVH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ThemeVH(LayoutInflater.from(getContext()).inflate(R.layout.item_theme_layout,parent,false));
        }

        @Override
        public void onBindViewHolder(ThemeVH holder, final int position) {
            // The tag is set on every bind because recycled row views are reused for other
            // positions.
            holder.itemView.setTag(holder);
            holder.itemView.setOnClickListener(this);

            Glide.with(getContext()).load("file:///android_asset/"+FOLDER_NAME[position] + "thumb.png").into(holder.imv_theme);

            // Only the row whose folder equals theme_path gets the checked icon. Every other row
            // is set to unchecked explicitly, so a recycled view never keeps a stale check.
            if (ContextSessionData.getInstance().theme_path.equals(FOLDER_NAME[position]))
                holder.imv_checked.setImageResource(R.drawable.ic_checked);
            else
                holder.imv_checked.setImageResource(R.drawable.ic_unchecked);

        }

        @Override
        public int getItemCount() {
            return FOLDER_NAME.length;
        }

        @Override
        public void onClick(final View view) {

            new AlertDialog.Builder(getContext())
                    .setTitle("Are you sure")
                    .setPositiveButton("Change Theme", new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialogInterface, int i) {
                            ThemeVH themeVH = (ThemeVH) view.getTag();
                            // The position is read when the change is confirmed, from the holder
                            // tagged on the clicked view.
                            int position = themeVH.getAdapterPosition();
                            ContextSessionData.getInstance().changeTheme(FOLDER_NAME[position]);
                            // Persisted before the relaunch so the new MainActivity starts with
                            // the chosen theme.
                            ContextSessionData.getInstance().overwritePrefData();

                            // Styling is applied only in onViewCreated, so the theme takes effect
                            // by restarting MainActivity with CLEAR_TOP and finishing the current
                            // activity.
                            Intent mIntent = new Intent(getActivity(), MainActivity.class);
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mIntent);
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Holds the thumbnail and check-mark views of one grid cell, looked up once per inflated row.
     */
    private class ThemeVH extends RecyclerView.ViewHolder {

        ImageView imv_theme;
        ImageView imv_checked;

        public ThemeVH(View itemView) {
            super(itemView);

            imv_theme = itemView.findViewById(R.id.imv_theme);
            imv_checked = itemView.findViewById(R.id.imv_checked);
        }
    }

    public static class ThemeFragmentBackClickMessageEvent{
        public ThemeFragmentBackClickMessageEvent(){

        }
    }
}
