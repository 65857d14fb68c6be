/*
 * Header bar for a conversation screen, showing a sender line between back and info icons and
 * forwarding taps to an OnMessageDetailClickCallback. Construction inflates the layout, wires the
 * icons and applies theme colors and icons from the session theme JSON. setData then stores the
 * thread and builds the displayed sender text from its recipients. The info tap hands the stored
 * thread back, so it fires only after setData has been called.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import message.os11.phone8.free.ContextSessionData;
import message.os11.phone8.free.R;
import message.os11.phone8.free.entity.ItemThreadMessage;
import message.os11.phone8.free.ultility.Ultility;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMessageDetailToolbar extends FrameLayout {
    private View rootView;
    private ImageView imv_back;
    private TextView tv_sender;
    private ImageView imv_info;
    /**
     * Set by setData; it stays null until then, and while null the info tap triggers no callback.
     */
    private ItemThreadMessage smsEntity;
    private FrameLayout fl_content_container;
    private View divider;
    private ImageView imv_overlay;

    public interface OnMessageDetailClickCallback{
        void onBackClick();
        void onImvInfoClick(ItemThreadMessage smsEntity);
    }
    private OnMessageDetailClickCallback onMessageDetailClickCallback;

    public void setOnMessageDetailClickCallback(OnMessageDetailClickCallback onMessageDetailClickCallback) {
        this.onMessageDetailClickCallback = onMessageDetailClickCallback;
    }

    public MyMessageDetailToolbar(@NonNull Context context) {
        super(context);
        initView();
    }

    public MyMessageDetailToolbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MyMessageDetailToolbar(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){
        // Clears any existing children so the inflated layout is the toolbar's only content.
        removeAllViews();
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.message_detail_custom_layout,this, true);

        imv_back = rootView.findViewById(R.id.imv_back);
        imv_info = rootView.findViewById(R.id.imv_info);
        tv_sender = rootView.findViewById(R.id.tv_sender);
        fl_content_container = rootView.findViewById(R.id.fl_content_container);
        divider = rootView.findViewById(R.id.divider);
        imv_overlay = rootView.findViewById(R.id.imv_overlay);

        imv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMessageDetailClickCallback!=null){
                    onMessageDetailClickCallback.onBackClick();
                }
            }
        });

        imv_info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (smsEntity!=null && onMessageDetailClickCallback!=null){
                    onMessageDetailClickCallback.onImvInfoClick(smsEntity);
                }
            }
        });
        // Reads toolbar.message_detail_toolbar from the theme. With a toolbar background image,
        // the container goes transparent and toolbar_background.png fills imv_overlay. With a main
        // background, the divider is hidden instead of colored. A missing key throws JSONException
        // and skips every theme step after it.
        try {
            JSONObject jsonObject = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("toolbar").getJSONObject("message_detail_toolbar");
            String path = ContextSessionData.getInstance().theme_path;
            tv_sender.setTextColor(Color.parseColor(jsonObject.getString("tv_sender")));
            Glide.with(getContext()).load("file:///android_asset/" + path + jsonObject.getString("imv_back_icon")).into(imv_back);
            Glide.with(getContext()).load("file:///android_asset/" + path + jsonObject.getString("imv_info_icon")).into(imv_info);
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
     * Expects a non-null thread whose names and numbers arrays are at least as long as
     * recipient_ids. With zero recipients the sender text stays empty.
     */
    public void setData(ItemThreadMessage smsEntity) {
        this.smsEntity = smsEntity;
        String sendertText="";
        // Single recipient: the name wins, then the number, else plain Anonymous with no index.
        if (smsEntity.recipient_ids.length==1){
            if (!smsEntity.names[0].equals("")){
                sendertText += smsEntity.names[0];
            }
            else if (!smsEntity.numbers[0].equals("")){
                sendertText += smsEntity.numbers[0];
            }else{
                sendertText = "Anonymous";
            }
        }
        else if (smsEntity.recipient_ids.length>1){
            for (int i=0;i<smsEntity.recipient_ids.length;i++){
                if (!smsEntity.names[i].equals("")){
                    sendertText += i==0 ? "" + smsEntity.names[i] : " & " + smsEntity.names[i];
                }
                else if (!smsEntity.numbers[i].equals("")){
                    sendertText += i==0 ? "" + smsEntity.numbers[i] : " & " + smsEntity.numbers[i];
                }else{
                    sendertText += i==0 ? "Anonymous" + (i+1) : " & Anonymous" + (i+1);
                }
            }
        }
        tv_sender.setText(sendertText);
        Ultility.log("senderText = " + sendertText);
    }
}
