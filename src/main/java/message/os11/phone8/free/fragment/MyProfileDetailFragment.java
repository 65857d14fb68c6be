/*
 * Shows a profile screen for the people in one message thread and lets the user call them, edit or
 * add their contact, and toggle do-not-disturb for them. The thread arrives through newInstance,
 * is read back in onCreate, and is then used by onViewCreated, which must run after onCreate.
 * onViewCreated builds the display name from parallel name and number arrays, wires the click
 * handlers, and colors the views from the theme JSON held in ContextSessionData. The
 * do-not-disturb state lives in Realm ContactEntity rows keyed by phone number. The contacts field
 * is filled by the first query and then replaced by the toggle handler after each change. A tap on
 * done only posts an EventBus event, leaving the closing of the screen to whoever subscribes.
 */
package message.os11.phone8.free.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import io.realm.Realm;
import io.realm.RealmResults;

import message.os11.phone8.free.ContextSessionData;
import message.os11.phone8.free.R;
import message.os11.phone8.free.entity.ContactEntity;
import message.os11.phone8.free.entity.ItemThreadMessage;
import message.os11.phone8.free.fragment.base.BaseFragment;
import message.os11.phone8.free.smsUltils.PhoneCallUltils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileDetailFragment extends BaseFragment {
    public static final String PROFILE_DETAIL_FRAGMENT = "ProfileDetailFragment";
    /**
     * Filled in onCreate from the arguments. Its names, numbers, recipient_ids and uriPhotos
     * arrays are read by position, so entry i of each array describes the same participant.
     */
    public ItemThreadMessage itemThreadMessage;
    /**
     * Realm results for rows whose phoneNumber equals numbers[0]. It stays null when the thread
     * has no numbers, and the do-not-disturb handler then ignores taps because both of its
     * branches test for null.
     */
    private RealmResults<ContactEntity> contacts;

    public MyProfileDetailFragment() {
    }

    /**
     * The message goes in the arguments bundle, so an instance the system recreates with the
     * no-arg constructor reads it back in onCreate.
     */
    public static MyProfileDetailFragment newInstance(ItemThreadMessage itemThreadMessage) {
        MyProfileDetailFragment fragment = new MyProfileDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemThreadMessage", itemThreadMessage);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the bundle written by newInstance; the cast assumes the stored value is an
        // ItemThreadMessage.
        itemThreadMessage = (ItemThreadMessage) getArguments().getSerializable("itemThreadMessage");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_detail, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Returning true consumes every touch that reaches the root and is not taken by a child
        // view, so no touch passes on to whatever lies beneath this fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        final ImageView imv_done = rootView.findViewById(R.id.imv_done);
        final ImageView imv_avatar = rootView.findViewById(R.id.imv_avatar);
        TextView tv_name = rootView.findViewById(R.id.tv_name);
        ImageView imv_call = rootView.findViewById(R.id.imv_call);
        LinearLayout ll_info = rootView.findViewById(R.id.ll_info);
        TextView tv_send_current_location = rootView.findViewById(R.id.tv_send_current_location);
        TextView tv_share_my_location = rootView.findViewById(R.id.tv_share_my_location);
        LinearLayout ll_do_not_disturb = rootView.findViewById(R.id.ll_do_not_disturb);

        final ImageView imv_do_not_disturb = rootView.findViewById(R.id.imv_do_not_disturb);

        final FrameLayout fl_toolbar = rootView.findViewById(R.id.fl_toolbar);

        TextView tv_title = rootView.findViewById(R.id.tv_title);
        ImageView imv_brown_arrow = rootView.findViewById(R.id.imv_brown_arrow);
        FrameLayout fl_content_container = rootView.findViewById(R.id.fl_content_container);
        TextView tv_dnd = rootView.findViewById(R.id.tv_dnd);
        View divider1 = rootView.findViewById(R.id.divider1);
        View divider2 = rootView.findViewById(R.id.divider2);
        View divider3 = rootView.findViewById(R.id.divider3);
        View divider4 = rootView.findViewById(R.id.divider4);
        View divider5 = rootView.findViewById(R.id.divider5);
        View divider6 = rootView.findViewById(R.id.divider6);
        View divider7 = rootView.findViewById(R.id.divider7);

        // This instance is captured by the do-not-disturb listener, which runs its write
        // transactions on it long after this method returns.
        final Realm realm = Realm.getDefaultInstance();

        // Only the rows for the first number decide the switch image. When no row exists, the
        // switch keeps the image set in the layout.
        if (itemThreadMessage.numbers.length > 0) {
            contacts = realm.where(ContactEntity.class).equalTo("phoneNumber", itemThreadMessage.numbers[0]).findAll();
            if (contacts.size() > 0) {
                imv_do_not_disturb.setImageResource(contacts.get(0).realmGet$isDND() ? R.drawable.switch_on : R.drawable.switch_off);
            }
        }

        imv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event has no payload; subscribers react to its type alone.
                EventBus.getDefault().post(new ProfileDetailDoneClickMessageEvent());
            }
        });
        // The first photo URI is decoded into a bitmap and set directly on the avatar view when it
        // is ready, without going through Glide's ImageView target.
        Glide.with(getContext()).load(itemThreadMessage.uriPhotos[0]).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                imv_avatar.setImageBitmap(resource);
            }
        });
        // Falls back from name to number to "Anonymous" for each participant and joins several
        // with " & ". For example, names ["Ann", ""] and numbers ["111", ""] give "Ann &
        // Anonymous2", where the suffix is the 1-based position. With no recipients the text stays
        // empty.
        String senderText = "";
        if (itemThreadMessage.recipient_ids.length == 1) {
            if (!itemThreadMessage.names[0].equals(""))
                senderText += itemThreadMessage.names[0];
            else {
                if (!itemThreadMessage.numbers[0].equals(""))
                    senderText += itemThreadMessage.numbers[0];
                else {
                    senderText = "Anonymous";
                }
            }

        } else if (itemThreadMessage.recipient_ids.length > 1) {
            // Indexes names and numbers by recipient position, so both arrays need at least
            // recipient_ids.length entries.
            for (int i = 0; i < itemThreadMessage.recipient_ids.length; i++) {
                if (!itemThreadMessage.names[i].equals("")) {
                    senderText = senderText + (i == 0 ? itemThreadMessage.names[i] : " & " + itemThreadMessage.names[i]);
                } else {
                    if (!itemThreadMessage.numbers[i].equals("")) {
                        senderText = senderText + (i == 0 ? itemThreadMessage.numbers[i] : " & " + itemThreadMessage.numbers[i]);
                    } else
                        senderText = senderText + (i == 0 ? "Anonymous" + (i + 1) : " & Anonymous" + (i + 1));
                }
            }

        }
        tv_name.setText(senderText);
        imv_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //call phone
                if (itemThreadMessage.numbers.length != 0) {
                    try {
                        PhoneCallUltils.makePhoneCall(getContext(), itemThreadMessage.numbers[0]);
                    } catch (PhoneCallUltils.NoPhoneCallPermissionException e) {
                        e.printStackTrace();
                        PhoneCallUltils.askPhoneCallPermission(getActivity());
                    }
                }

            }
        });
        ll_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //edit/add contact
                if (itemThreadMessage.names.length != 0 && itemThreadMessage.numbers.length != 0) {

                    // A non-empty first name is taken to mean the number is already a saved
                    // contact, so that contact is opened for editing. Otherwise a create form
                    // prefilled with the number is opened.
                    if (!itemThreadMessage.names[0].isEmpty()) {
                        Uri contactUri = null;
                        // PhoneLookup matches the number against stored numbers, so different
                        // formatting of the same number can still find the contact. A null cursor
                        // leads to neither branch, and nothing happens.
                        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(itemThreadMessage.numbers[0]));
                        Cursor cur = getContext().getContentResolver().query(uri, null, null, null, null);
                        if (cur != null && !cur.moveToFirst()) {
                            // No contact has the number any more, so there is none to edit.
                            cur.close();
                        } else if (cur != null) {
                            long contactID = cur.getLong(cur.getColumnIndex(ContactsContract.PhoneLookup._ID));
                            String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
                            // The lookup URI joins the row id with the lookup key, which lets the
                            // contacts app still find the contact if its id changes.
                            contactUri = ContactsContract.Contacts.getLookupUri(contactID, lookupKey);
                            cur.close();
                            Intent editIntent = new Intent(Intent.ACTION_EDIT);
                            editIntent.setDataAndType(contactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                            // Asks the contacts editor to close once the contact is saved,
                            // returning the user to this screen.
                            editIntent.putExtra("finishActivityOnSaveCompleted", true);
                            getContext().startActivity(editIntent);
                        }
                    } else {
                        // EXTRA_FORCE_CREATE skips the prompt that asks whether to add the number
                        // to an existing contact and opens the new-contact form directly.
                        Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + itemThreadMessage.numbers[0]));
                        intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
                        intent.putExtra("finishActivityOnSaveCompleted", true);
                        getContext().startActivity(intent);
                    }

                }

            }
        });
        // The two location entries are always disabled; they are dimmed to half opacity only when
        // no main background image is in use.
        if (!ContextSessionData.getInstance().usedMainBackground()) {
            tv_send_current_location.setAlpha(0.5f);
            tv_share_my_location.setAlpha(0.5f);
        }
        tv_send_current_location.setEnabled(false);
        tv_share_my_location.setEnabled(false);

        ll_do_not_disturb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning do-not-disturb off deletes every stored row for each number of the thread
                // instead of clearing its flag, so the next tap finds no rows and goes to the create
                // branch below, which stores a row for each number again.
                if (contacts != null && contacts.size() > 0) {
                    // Holds the new state after the toggle. If the switch was on, _state is false
                    // and the rows are deleted; if it was off, the rows are kept and their flag is
                    // set.
                    boolean _state = !contacts.get(0).realmGet$isDND();
                    if (_state == false) {
                        realm.beginTransaction();
                        // Deletes the rows for every number of the thread, reusing contacts as the
                        // per-number result.
                        for (String number : itemThreadMessage.numbers) {
                            contacts = realm.where(ContactEntity.class).equalTo("phoneNumber", number).findAll();
                            // Walking from the last index down means that if the results shrink as
                            // rows are deleted, the indices still to be visited stay valid.
                            for (int i = contacts.size() - 1; i >= 0; i--) {
                                ContactEntity item = contacts.get(i);
                                item.deleteFromRealm();
                            }
                        }
                        realm.commitTransaction();
                    } else {
                        realm.beginTransaction();
                        // Sets the flag only on the rows currently held in contacts, that is, the
                        // rows for numbers[0].
                        for (int i = 0; i < contacts.size(); i++) {
                            contacts.get(i).realmSet$isDND(true);
                        }
                        realm.commitTransaction();
                    }
                    if (itemThreadMessage.numbers.length > 0) {
                        // The query is run again so that contacts reflects the committed change.
                        // After a delete it is empty, so the next tap falls into the create
                        // branch.
                        contacts = realm.where(ContactEntity.class).equalTo("phoneNumber", itemThreadMessage.numbers[0]).findAll();
                    }
                    imv_do_not_disturb.setImageResource(!_state ? R.drawable.switch_off : R.drawable.switch_on);
                } else if (contacts != null && contacts.size() == 0 && itemThreadMessage.numbers.length > 0 && itemThreadMessage.names.length > 0) {
                    realm.beginTransaction();
                    for (int i = 0; i < itemThreadMessage.numbers.length; i++) {
                        ContactEntity contact = realm.createObject(ContactEntity.class);
                        contact.realmSet$phoneName(itemThreadMessage.names[i]);
                        contact.realmSet$phoneNumber(itemThreadMessage.numbers[i]);
                        contact.realmSet$isDND(true);
                    }
                    realm.commitTransaction();
                    if (itemThreadMessage.numbers.length > 0) {
                        contacts = realm.where(ContactEntity.class).equalTo("phoneNumber", itemThreadMessage.numbers[0]).findAll();
                        if (contacts.size() > 0) {
                            // The switch is drawn from the stored value read back after the
                            // commit, not from an assumed true.
                            imv_do_not_disturb.setImageResource(!contacts.get(0).realmGet$isDND() ? R.drawable.switch_off : R.drawable.switch_on);
                        }
                    }
                }


            }
        });


        try {
            // Each missing key throws JSONException, which skips every styling step after it, so
            // the views that follow keep their layout defaults. A malformed color string raises
            // IllegalArgumentException from Color.parseColor, and the catch below does not handle
            // that.
            JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("profile_detail_fragment");
            String prefix_path = ContextSessionData.getInstance().theme_path;
            if (ContextSessionData.getInstance().usedMainBackground()) {
                Glide.with(getContext()).load("file:///android_asset/" + ContextSessionData.getInstance().theme_path + "background.png").into((ImageView) rootView.findViewById(R.id.imv_overlay));
            }
            if (ContextSessionData.getInstance().usedToolbarBackground()) {
                Glide.with(getContext()).load("file:///android_asset/"+prefix_path + "toolbar_background.png").into((ImageView) rootView.findViewById(R.id.imv_toolbar));
            } else {
                // The toolbar gets a plain color only when there is no toolbar image, so the two
                // never compete.
                fl_toolbar.setBackgroundColor(Color.parseColor(themeJson.getString("fl_toolbar_background")));
            }
            tv_title.setTextColor(Color.parseColor(themeJson.getString("tv_title_text_color")));
            ll_info.setBackgroundColor(Color.parseColor(themeJson.getString("ll_info_background_color")));
            tv_name.setTextColor(Color.parseColor(themeJson.getString("tv_name_text_color")));
            Glide.with(getContext()).load("file:///android_asset/"+prefix_path + themeJson.getString("imv_call_icon")).into(imv_call);
            Glide.with(getContext()).load("file:///android_asset/"+prefix_path + themeJson.getString("imv_brown_arrow_icon")).into(imv_brown_arrow);
            tv_send_current_location.setTextColor(Color.parseColor(themeJson.getString("tv_send_current_location_text_color")));
            tv_share_my_location.setTextColor(Color.parseColor(themeJson.getString("tv_share_my_location_text_color")));
            ll_do_not_disturb.setBackgroundColor(Color.parseColor(themeJson.getString("ll_do_not_disturb_background_color")));
            tv_send_current_location.setBackgroundColor(Color.parseColor(themeJson.getString("tv_send_current_location_background_color")));
            tv_share_my_location.setBackgroundColor(Color.parseColor(themeJson.getString("tv_share_my_location_text_color_background_color")));
            tv_dnd.setTextColor(Color.parseColor(themeJson.getString("tv_dnd_text_color")));

            // When a main background image is used, the container is made transparent so that the
            // overlay image loaded above shows through.
            if (!ContextSessionData.getInstance().usedMainBackground()) {
                fl_content_container.setBackgroundColor(Color.parseColor(themeJson.getString("background_color")));
            } else {
                fl_content_container.setBackgroundColor(Color.TRANSPARENT);
            }
            // All seven dividers share one theme key, so they always get the same color.
            divider1.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider2.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider3.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider4.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider5.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider6.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider7.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));


            // The avatar view also receives this themed icon, separately from the photo bitmap
            // requested earlier; whichever result arrives last is the one shown.
            Glide.with(getContext()).load("file:///android_asset/"+prefix_path + "ic_contact.png").into(imv_avatar);
            Glide.with(getContext()).load("file:///android_asset/"+prefix_path + "ic_done.png").into(imv_done);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void updateUI() {

    }

    /**
     * A marker type with no fields. It is posted when done is tapped, and subscribers tell it
     * apart from other events by its class alone.
     */
    public static class ProfileDetailDoneClickMessageEvent {
    }
}
