/*
 * Shows the host MainActivity's conversation list in a RecyclerView, coloured from the JSON theme
 * held in ContextSessionData, with an optional blurred background image behind it. The list is the
 * activity's own arrConversation, so the activity edits it and then calls the notify methods here
 * to report which positions changed. Until the activity reports that every SMS is loaded, the
 * adapter adds one loading row at the end, and binding that row posts a LoadMoreDataMessageEvent
 * on EventBus. In edit mode a tap toggles a thread id in arrThreadIdMarkToDelete; otherwise a tap
 * posts OpenMessageDetailMessageEvent, and only one row's swipe-out delete button is tracked as
 * open at a time.
 */
package message.os11.phone8.free.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.daimajia.swipe.SwipeLayout;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;

import java.util.ArrayList;
import java.util.Arrays;

import jp.wasabeef.blurry.Blurry;

import message.os11.phone8.free.ContextSessionData;
import message.os11.phone8.free.R;
import message.os11.phone8.free.activity.MainActivity;
import message.os11.phone8.free.entity.ItemThreadMessage;
import message.os11.phone8.free.fragment.base.BaseFragment;
import message.os11.phone8.free.smsUltils.SMSUltils;
import message.os11.phone8.free.ultility.Ultility;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getActivity() is cast to MainActivity throughout, so this fragment only works while attached to
 * that activity.
 */
public class MyInboxFragment extends BaseFragment {
    public static final boolean IS_FAKE = false;

    public static MyInboxFragment newInstance() {
        return new MyInboxFragment();
    }

    RecyclerView rv_sms;

    FrameLayout fl_content_container;

    ImageView imv_overlay;

    ViewAnimator appearanceViewAnimator;

    /**
     * Stays null until onViewCreated runs, which is why each notify method returns early when it
     * is null.
     */
    public SMSAdapter adapter;
    /**
     * Holds the same list object as MainActivity.arrConversation, not a copy, so a change made by
     * either side is seen by the other, and the adapter must be told about it.
     */
    private ArrayList<ItemThreadMessage> arrConversation;
    private LinearLayoutManager layoutManager;

    //make a list of threadIds for marking to delete
    public ArrayList<Long> arrThreadIdMarkToDelete;

    String[] names = {"Jane Sample", "Mark Placeholder", "Tom Example", "Nina Demo", "Family", "Paul Testman",
            "Rita Mockley", "Oakley", "UMass", "Dorian", "Vega", "Mira"};
    String[] message_2 = {"At 8h45 pm, play football in the marica stadium", "Hehe",
            "I have a song for you, its called want u back",
            "From totally awesome teeth, Hi, we have an opening at 2:00", "Thank so much", "Your mom is hk people",
            "You are currently in 'dogfood' as 'xy'", "Hey, Sexy!!!",
            "The Early English Text Society, present, past and future", "Am here, it's rainy", "Open the package",
            "Was sunny in los gatos"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept in the base class and read again in onViewCreated and by the fade
        // animations.
        rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        rv_sms = rootView.findViewById(R.id.rv_sms);
        fl_content_container = rootView.findViewById(R.id.fl_content_container);
        imv_overlay = rootView.findViewById(R.id.imv_overlay);

        // A new list is made each time the view is created, so marks do not survive a recreated
        // view.
        arrThreadIdMarkToDelete = new ArrayList<>();
        arrConversation = ((MainActivity)getActivity()).arrConversation;
        adapter = new SMSAdapter();
        layoutManager = new LinearLayoutManager(getContext());
        rv_sms.setLayoutManager(layoutManager);
        rv_sms.setAdapter(adapter);

        // The background is loaded only when the custom background is on and the URI is not empty;
        // equals is called on the URI, so it must not be null.
        if (!ContextSessionData.getInstance().backgroundImageUri.equals("") &&
                ContextSessionData.getInstance().customBackgroundOn) {
            Glide.with(getContext())
                    .load(ContextSessionData.getInstance().backgroundImageUri)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            try {
                                // The bitmap is scaled to the screen height and its width keeps
                                // the aspect ratio. For example, with a 2400 px screen and a
                                // 1000x2000 image, ratioH is 1.2 and the new size is 1200x2400.
                                int newHeight = Ultility.getScreenHeight(getContext());
                                float ratioH = (float)newHeight/(float)resource.getHeight();
                                int newWidth = (int) (ratioH*resource.getWidth());
                                Bitmap newBitmap = Bitmap.createScaledBitmap(resource, newWidth, newHeight, true);
                                // The blur runs off the main thread with the session's radius and
                                // draws into imv_overlay; any exception in this block leaves the
                                // overlay as it was.
                                Blurry.with(getContext())
                                        .radius(ContextSessionData.getInstance().blurRadius)
                                        .async()
                                        .from(newBitmap)
                                        .into(imv_overlay);
                            }catch (Exception ex) {

                            }

                        }
                    });
        }

        // A missing key makes getJSONObject or getString throw JSONException, which is printed,
        // and the container keeps the background from the layout.
        try {
            JSONObject json = ContextSessionData.getInstance().jsonThemeFile
                    .getJSONObject("fragment")
                    .getJSONObject("inbox_fragment");
            String theme_path = ContextSessionData.getInstance().theme_path;

            if (!ContextSessionData.getInstance().usedMainBackground()) {
                fl_content_container.setBackgroundColor(Color.parseColor(json.getString("background_color")));
            }else {
                // When the main background is in use the container is made fully transparent, so
                // whatever lies behind it shows through.
                fl_content_container.setBackgroundColor(0x00000000);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void updateUI() {
        Ultility.log("update UI ...");
        // Rebinds every row, including the loading row.
        adapter.notifyDataSetChanged();
    }

    public void notifyItemAddWithRange(int position, int range) {
        if (adapter == null) return;
        // The fully visible range is read before the insert is reported, so it describes the list
        // as the user saw it. When no item is fully visible, both calls return -1, and the test
        // below is false.
        int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastPosition = layoutManager.findLastCompletelyVisibleItemPosition();
        // A range of 1 uses the single-item call, and every other value goes to the range call,
        // including 0.
        if(range == 1) {
            adapter.notifyItemInserted(position);
        }else {
            adapter.notifyItemRangeInserted(position, range);
        }

        // Scrolls only when the insert is at position 0 and row 0 was fully visible, meaning the
        // user was at the top. For example, with rows 0 to 7 visible and an insert at 0, the list
        // moves to show the new row; if row 3 was the first visible row, the scroll position is
        // left alone.
        if ((position >= firstPosition) && (position <= lastPosition) && position == 0) {
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    public void notifyItemChange(int position, int range) {
        if (adapter == null) return;
        // Uses the same single-or-range choice as the insert method.
        if(range == 1) {
            adapter.notifyItemChanged(position);
        }else {
            adapter.notifyItemRangeChanged(position, range);
        }
    }

    public void notifyDataSetChange() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Positions follow the list after the removal, so the activity should already have taken the
     * entries out of arrConversation.
     */
    public void notifyDataRemove(int position, int range) {
        if(adapter == null) return;
        if(range == 1) {
            adapter.notifyItemRemoved(position);
        }else {
            adapter.notifyItemRangeRemoved(position, range);
        }
    }

    /**
     * Onbind reads MainActivity.isEditing, so the activity's flag should already hold the new
     * state when this is called. Entering edit mode closes any open swipe row, leaving it clears
     * the marks, and a full rebind then shows or hides the checkers.
     */
    public void requestEditModeStateChange(boolean isUserRequestEdit) {
        if(adapter == null) return;

        if(isUserRequestEdit) {
            adapter.closeAndReleasecurrentOpenSwipeLayoutIffPossible();
        }else {
            arrThreadIdMarkToDelete.clear();
        }
        adapter.notifyDataSetChanged();
    }

    public void showInboxFragment() {

        // A running fade is cancelled first so two animations do not drive alpha at once; starting
        // from the current alpha lets a reversed fade continue from where it was.
        if(appearanceViewAnimator != null) {
            appearanceViewAnimator.cancel();
        }
        appearanceViewAnimator = ViewAnimator
                .animate(getView())
                .duration(400)
                .alpha(rootView.getAlpha(), 1.0f)
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        // Clearing the field marks that no fade is running.
                        appearanceViewAnimator = null;
                    }
                })
                .start();
    }

    public void hideInboxFragment() {
        if(appearanceViewAnimator != null) {
            appearanceViewAnimator.cancel();
        }
        // Mirrors showInboxFragment but fades to alpha 0 over the same 400 ms.
        appearanceViewAnimator = ViewAnimator
                .animate(getView())
                .duration(400)
                .alpha(rootView.getAlpha(), 0.0f)
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        appearanceViewAnimator = null;
                    }
                })
                .start();
    }

    /*==================================================================================
    * SMS Adapter
    * ==================================================================================*/
    private class SMSAdapter extends RecyclerView.Adapter<SMSVH> implements View.OnClickListener, SwipeLayout.SwipeListener{

        /**
         * The row whose swipe is open or opening, or null when none is. The adapter keeps at most
         * one such row by closing the previous one when another starts to open.
         */
        private SwipeLayout currentOpenSwipeLayout = null;
        /**
         * Set whenever a swipe starts to open or finishes opening, so the next row tap only clears
         * this flag instead of acting on a row.
         */
        private boolean shouldDismissNextTouch = false;

        @Override
        public SMSVH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SMSVH(LayoutInflater.from(getContext()).inflate(R.layout.item_sms_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(final SMSVH holder, final int position) {
            // Any position at or past the list size is the loading row added by getItemCount.
            if(position < arrConversation.size()) {
                try {
                    // In edit mode right swipe is turned off so rows cannot be deleted one by one,
                    // and the checker shows whether the row's thread id is among the marks, found
                    // by a linear scan.
                    if(((MainActivity)getActivity()).isEditing) {
                        holder.showChecker();
                        holder.swipe_layout.setRightSwipeEnabled(false);
                        //bind checked icon view
                        boolean isContained = false;
                        for (int i=0; i<arrThreadIdMarkToDelete.size(); i++) {
                            if (arrThreadIdMarkToDelete.get(i) == arrConversation.get(position).threadId) {
                                isContained = true;
                                break;
                            }
                        }
                        holder.imv_checked.setImageResource(isContained?R.drawable.ic_checked:R.drawable.ic_unchecked);
                    }else {
                        holder.swipe_layout.setRightSwipeEnabled(true);
                        holder.hideChecker();
                    }
                }catch (Exception ex) {

                }

                // The tag lets the shared onClick find the holder, and through it the row's
                // current adapter position.
                holder.itemView.setTag(holder);
                holder.itemView.setOnClickListener(this);
                // A recycled holder already has the listener, so it is taken off before it is added.
                holder.swipe_layout.removeSwipeListener(this);
                holder.swipe_layout.addSwipeListener(this);

                ItemThreadMessage itemSMS = arrConversation.get(position);
                holder.tv_clear.setTag(holder);
                // The position is read from the holder when clicked, not from the position it was
                // bound with, because later inserts and removals shift rows without rebinding
                // them. The thread id is read before the entry is removed, the delete is started
                // for that single id, and the removal is then reported so the row animates out.
                holder.tv_clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A row already removed, and still animating out, has no adapter position.
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        long removeThreadId = arrConversation.get(holder.getAdapterPosition()).threadId;
                        SMSUltils.startDelete(getContext(),
                                false,
                                new ArrayList<Long>(Arrays.asList(removeThreadId)));
                        arrConversation.remove(holder.getAdapterPosition());
                        adapter.notifyItemRemoved(holder.getAdapterPosition());
                    }
                });

                // A read value of 0 is shown as unread: bold text with the theme's unread colours.
                if(itemSMS.read == 0) {
                    holder.tv_receive_time.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.tv_message_content.setTypeface(Typeface.DEFAULT_BOLD);
                    try {
                        JSONObject json = ContextSessionData.getInstance().jsonThemeFile
                                .getJSONObject("fragment")
                                .getJSONObject("inbox_fragment")
                                .getJSONObject("SMSVH");
                        String theme_path = ContextSessionData.getInstance().theme_path;
                        holder.tv_receive_time.setTextColor(Color.parseColor(json.getString("tv_receive_time_text_color_unread")));
                        holder.tv_message_content.setTextColor(Color.parseColor(json.getString("tv_message_content_text_color_unread")));
                    } catch (JSONException e) {

                    }

                }else {
                    // Any other read value is shown in normal weight with the theme's read
                    // colours.
                    holder.tv_receive_time.setTypeface(null, Typeface.NORMAL);
                    holder.tv_message_content.setTypeface(null, Typeface.NORMAL);
                    try {
                        JSONObject json = ContextSessionData.getInstance().jsonThemeFile
                                .getJSONObject("fragment")
                                .getJSONObject("inbox_fragment")
                                .getJSONObject("SMSVH");
                        String theme_path = ContextSessionData.getInstance().theme_path;
                        holder.tv_receive_time.setTextColor(Color.parseColor(json.getString("tv_message_content_text_color_read")));
                        holder.tv_message_content.setTextColor(Color.parseColor(json.getString("tv_message_content_text_color_read")));
                    } catch (JSONException e) {

                    }
                }

                // Builds the sender label, using each recipient's name, else their number, else a
                // numbered Anonymous. For example, names {"Ann",""} and numbers {"","555"} give
                // "Ann & 555", and two blank recipients give "Anonymous1 & Anonymous2". A single
                // blank recipient gives plain "Anonymous", and no recipients gives an empty label.
                // names and numbers are indexed up to recipient_ids.length.
                String nameTxt = "";
                if(itemSMS.recipient_ids.length == 1) {
                    if (!itemSMS.names[0].equals("")) nameTxt += itemSMS.names[0];
                    else if (!itemSMS.numbers[0].equals("")) nameTxt += itemSMS.numbers[0];
                    else  nameTxt += "Anonymous";
                }else if (itemSMS.recipient_ids.length > 1) {
                    for (int i=0; i<itemSMS.recipient_ids.length; i++) {
                        if (!itemSMS.names[i].equals("")) nameTxt += (i==0)?(itemSMS.names[i]):(" & " + itemSMS.names[i]);
                        else if (!itemSMS.numbers[i].equals("")) nameTxt += (i==0)?(itemSMS.numbers[i]):(" & " + itemSMS.numbers[i]);
                        else  nameTxt += ((i==0)?("Anonymous"+(i+1)):(" & " + "Anonymous"+(i+1)));
                    }
                }
                holder.tv_sender.setText(nameTxt);

                //has attachment
                if(arrConversation.get(position).hasAttach != 0) {
                    holder.tv_message_content.setText("Attachment ...");
                }else{
                    // String concatenation turns a null body into the text "null" instead of
                    // throwing.
                    holder.tv_message_content.setText(""+itemSMS.body);
                }
                holder.tv_receive_time.setText(Ultility.getTimeAgo(itemSMS.date));

                // Without a first photo URI, the theme's ic_contact.png is loaded from the app
                // assets under theme_path.
                if(itemSMS.uriPhotos.length == 0 || itemSMS.uriPhotos[0].equals("")) {
                    try {
                        String theme_path = ContextSessionData.getInstance().theme_path;
                        Glide.with(getContext())
                                .load("file:///android_asset/"+theme_path+"ic_contact.png")
                                .into(holder.imv_avatar);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    Glide.with(getContext())
                            .load(itemSMS.uriPhotos[0])
                            .asBitmap()
                            // A target bound to the view, so binding the row again cancels a load
                            // that has not finished.
                            .into(new BitmapImageViewTarget(holder.imv_avatar) {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    holder.imv_avatar.setImageBitmap(resource);
                                }
                            });
                }

                // A recycled holder may last have been a loading row, so both visibilities are set
                // on every bind.
                holder.progress_bar.setVisibility(View.GONE);
                holder.ll_conversation_container.setVisibility(View.VISIBLE);
            } else {
                // The loading row cannot be swiped or clicked, so onClick and the swipe callbacks
                // never see it.
                holder.swipe_layout.setRightSwipeEnabled(false);
                holder.swipe_layout.removeSwipeListener(this);

                holder.itemView.setTag(holder);
                holder.itemView.setOnClickListener(null);
                holder.progress_bar.setVisibility(View.VISIBLE);
                holder.ll_conversation_container.setVisibility(View.GONE);

                // This row may be bound many times while it is on screen; a load-more request is
                // posted only when no loader is running and not all SMS have been loaded.
                MainActivity mainActivity = (MainActivity)getActivity();
                if (mainActivity.currentSMSLoader == null && !mainActivity.isLoadAllSMS) {
                    EventBus.getDefault().post(new LoadMoreDataMessageEvent());
                }
            }
        }

        @Override
        public int getItemCount() {
            MainActivity mainActivity = (MainActivity)getActivity();
            // One extra slot is counted for the loading row until everything is loaded; so with 20
            // conversations not yet complete, the count is 21.
            return mainActivity.isLoadAllSMS ? arrConversation.size() : arrConversation.size() + 1;
        }

        @Override
        public void onClick(View view) {
            // An exception anywhere in this handler is absorbed, such as get(-1) for a row that
            // has no adapter position.
            try {
                if (((MainActivity)getActivity()).isEditing) {
                    //toggle the delete mark of the clicked thread
                    final RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) view.getTag();
                    int clickPosition = holder.getAdapterPosition();
                    // -1 means the clicked thread is not yet marked; otherwise it is the mark's
                    // index, which is then removed.
                    int itemIndex = -1;
                    for (int i=0; i<arrThreadIdMarkToDelete.size(); i++) {
                        if (arrConversation.get(clickPosition).threadId == arrThreadIdMarkToDelete.get(i)) {
                            itemIndex = i;
                            break;
                        }
                    }

                    if (itemIndex < 0) {
                        arrThreadIdMarkToDelete.add(arrConversation.get(clickPosition).threadId);
                    }else {
                        arrThreadIdMarkToDelete.remove(itemIndex);
                    }

                    // Only the clicked row's icon is refreshed here, with the same check as in
                    // onBindViewHolder, instead of a rebind.
                    if(holder instanceof SMSVH) {
                        //bind checked icon view
                        boolean isContained = false;
                        for (int i=0; i<arrThreadIdMarkToDelete.size(); i++) {
                            if (arrThreadIdMarkToDelete.get(i) == arrConversation.get(clickPosition).threadId) {
                                isContained = true;
                                break;
                            }
                        }
                        ((SMSVH) holder).imv_checked.setImageResource(isContained?R.drawable.ic_checked:R.drawable.ic_unchecked);
                    }

                    ((MainActivity)getActivity()).bottom_view.updateUI(arrConversation, arrThreadIdMarkToDelete);
                }else{
                    // After a swipe opens, the first tap only clears the flag, a second tap closes
                    // the open row, and only a tap with nothing open posts the open-detail event
                    // with the row's current position.
                    if (shouldDismissNextTouch) {
                        shouldDismissNextTouch = false;
                    }else if (currentOpenSwipeLayout != null) {
                        closeAndReleasecurrentOpenSwipeLayoutIffPossible();
                    }else {
                        final RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) view.getTag();
                        int clickPosition = holder.getAdapterPosition();
                        EventBus.getDefault().post(new OpenMessageDetailMessageEvent(clickPosition));
                    }
                }


            } catch (Exception ex) {

            }
        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

        }

        @Override
        public void onStartOpen(SwipeLayout layout) {
            // Opening a different row closes the previous one first, which keeps at most one row
            // tracked as open.
            if (currentOpenSwipeLayout!=layout && currentOpenSwipeLayout != null) {
                closeAndReleasecurrentOpenSwipeLayoutIffPossible();
            }
            currentOpenSwipeLayout = layout;
            shouldDismissNextTouch = true;
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            // The same rule is repeated on onOpen, so the tracked row is correct whichever of the
            // two callbacks arrives.
            if (currentOpenSwipeLayout!=layout && currentOpenSwipeLayout != null) {
                closeAndReleasecurrentOpenSwipeLayoutIffPossible();
            }
            currentOpenSwipeLayout = layout;
            shouldDismissNextTouch = true;
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
            // The tracked row is cleared only when the closing layout is that row, so an old row
            // finishing its close cannot clear a newer open one.
            if(currentOpenSwipeLayout == layout) {
                currentOpenSwipeLayout = null;
            }
        }

        @Override
        public void onClose(SwipeLayout layout) {
            if(currentOpenSwipeLayout == layout) {
                currentOpenSwipeLayout = null;
            }
        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

        }

        /**
         * Returns true when a row was closed; the callers shown ignore the result.
         */
        private boolean closeAndReleasecurrentOpenSwipeLayoutIffPossible() {
            boolean flag = false;
            if (currentOpenSwipeLayout != null) {
                currentOpenSwipeLayout.close();
                currentOpenSwipeLayout = null;
                flag = true;
            }
            return flag;
        }
    }

    /*===================================================================================
   * SMS view holder
   * ==================================================================================*/
    private class SMSVH extends RecyclerView.ViewHolder {
        ImageView imv_avatar;
        TextView tv_sender;
        TextView tv_receive_time;
        TextView tv_message_content;
        ProgressBar progress_bar;
        LinearLayout ll_conversation_container;
        ImageView imv_right_arrow;
        SwipeLayout swipe_layout;
        TextView tv_clear;
        View divider;
        ImageView imv_checked;

        /**
         * Theme colours and icons that do not depend on the row's data are applied once here, when
         * the holder is created, while read and unread colours are set on each bind.
         */
        public SMSVH(View itemView) {
            super(itemView);
            imv_avatar = itemView.findViewById(R.id.imv_avatar);
            tv_sender = itemView.findViewById(R.id.tv_sender);
            tv_receive_time = itemView.findViewById(R.id.tv_receive_time);
            tv_message_content = itemView.findViewById(R.id.tv_message_content);
            progress_bar = itemView.findViewById(R.id.progress_bar);
            ll_conversation_container = itemView.findViewById(R.id.ll_conversation_container);
            imv_right_arrow = itemView.findViewById(R.id.imv_right_arrow);
            swipe_layout = itemView.findViewById(R.id.swipe_layout);
            // PullOut mode slides the hidden delete view in alongside the row.
            swipe_layout.setShowMode(SwipeLayout.ShowMode.PullOut);
            tv_clear = itemView.findViewById(R.id.tv_clear);
            divider = itemView.findViewById(R.id.divider);
            imv_checked = itemView.findViewById(R.id.imv_checked);

            //check mode
            try {
                // Sets the first checker state from the activity's edit flag; each bind sets it
                // again.
                if(((MainActivity)getActivity()).isEditing) {
                    showChecker();
                }else {
                    hideChecker();
                }
            } catch (Exception ex) {

            }

            try {
                JSONObject json = ContextSessionData.getInstance().jsonThemeFile
                        .getJSONObject("fragment")
                        .getJSONObject("inbox_fragment")
                        .getJSONObject("SMSVH");
                String theme_path = ContextSessionData.getInstance().theme_path;

                //forground theme
                tv_clear.setBackgroundColor(Color.parseColor(json.getString("tv_clear_background_color")));
                tv_clear.setTextColor(Color.parseColor(json.getString("tv_clear_color")));
                Glide.with(getContext())
                        .load("file:///android_asset/"+theme_path+json.getString("imv_checked_icon"))
                        .into(imv_checked);

                tv_sender.setTextColor(Color.parseColor(json.getString("tv_sender_text_color")));

                Glide.with(getContext())
                        .load("file:///android_asset/"+theme_path+json.getString("imv_right_arrow_icon"))
                        .into(imv_right_arrow);

                // With the main background in use the divider is hidden instead of coloured.
                if(!ContextSessionData.getInstance().usedMainBackground()) {
                    divider.setBackgroundColor(Color.parseColor(json.getString("divider_background_color")));
                }else {
                    divider.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        void showChecker() {
            imv_checked.setVisibility(View.VISIBLE);
        }

        void hideChecker() {
            imv_checked.setVisibility(View.GONE);
        }
    }

    /*==================================================================================
     * Event Bus
     * ==================================================================================*/
    public static class LoadMoreDataMessageEvent {

    }

    /**
     * Carries the adapter position at the moment of the tap, which indexes arrConversation as it
     * stood then.
     */
    public static class OpenMessageDetailMessageEvent {
        int clickPosition;
        public OpenMessageDetailMessageEvent(int clickPosition){
            this.clickPosition = clickPosition;
        }

        public int getClickPosition(){
            return clickPosition;
        }
    }
}
