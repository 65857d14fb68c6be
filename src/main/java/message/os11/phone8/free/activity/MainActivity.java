/*
 * Hosts the messaging screens: an inbox list fragment and a new-message fragment are placed at
 * creation, and other screens (message detail, settings, theme, bubble color, background, apps,
 * profile) are stacked on top through back-stack transactions started by toolbar callbacks or
 * EventBus events. Conversation rows live in arrConversation, which the inbox fragment displays;
 * loadSomeSMSData fills it page by page and updateSMSData refreshes it in place, telling the
 * fragment about each insert, change or removal. updateTabType swaps the two toolbars with an
 * alpha fade and records which one is showing in mainToolbarType. A bound HeadlessSmsSendService
 * and a location GoogleApiClient follow the lifecycle: bound in onCreate and unbound in onDestroy,
 * connected in onStart and disconnected in onStop.
 */
package message.os11.phone8.free.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.startapp.build.RateDialog;
import com.startapp.build.Wallpaper;

import java.util.ArrayList;
import java.util.Arrays;

import message.os11.phone8.free.Config;
import message.os11.phone8.free.ContextSessionData;
import message.os11.phone8.free.R;
import message.os11.phone8.free.custom.BottomInboxView;
import message.os11.phone8.free.custom.MyInboxToolbar;
import message.os11.phone8.free.custom.MyMessageDetailToolbar;
import message.os11.phone8.free.entity.ItemThreadMessage;
import message.os11.phone8.free.fragment.MapFragment;
import message.os11.phone8.free.fragment.MessageDetailFragment;
import message.os11.phone8.free.fragment.MyInboxFragment;
import message.os11.phone8.free.fragment.MyProfileDetailFragment;
import message.os11.phone8.free.fragment.NewSMSFragment;
import message.os11.phone8.free.fragment.setting.AppsFragment;
import message.os11.phone8.free.fragment.setting.BackgroundFragment;
import message.os11.phone8.free.fragment.setting.BubbleColorFragment;
import message.os11.phone8.free.fragment.setting.MySettingFragment;
import message.os11.phone8.free.fragment.setting.MyThemeFragment;
import message.os11.phone8.free.receiver.delivery.IncomingSmsReceiver;
import message.os11.phone8.free.service.HeadlessSmsSendService;
import message.os11.phone8.free.service.NotifService;
import message.os11.phone8.free.smsUltils.SMSUltils;
import message.os11.phone8.free.ultility.Ultility;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Receives the inbox toolbar, message-detail toolbar and bottom edit bar clicks, plus the Google
 * API connection callbacks, whose bodies are empty.
 */
public class MainActivity extends AppCompatActivity implements
        MyMessageDetailToolbar.OnMessageDetailClickCallback,
        MyInboxToolbar.OnInboxToolbarClickListener,
        BottomInboxView.OnBottomInboxClick ,
        GoogleApiClient.ConnectionCallbacks ,
GoogleApiClient.OnConnectionFailedListener{

    /**
     * Edit-mode bar: onEditClick shows it and onFinishEditClick hides it, and it is given the list
     * and the marked thread ids so it can show the current selection.
     */
    public BottomInboxView bottom_view;

    public NewSMSFragment newMessageFragment;
    /**
     * Stays null until onServiceConnected runs, which happens after the bind requested in onCreate
     * completes, so code that uses it must allow for null.
     */
    public HeadlessSmsSendService headlessSmsSendService;
    public MessageDetailFragment messageDetailFragment;
    public GoogleApiClient mGoogleApiClient;
    /**
     * Row order here is the inbox display order: every notify call passes indices into this list,
     * so a change to the list must be followed by the matching notification at the same index.
     */
    public ArrayList<ItemThreadMessage> arrConversation = new ArrayList<>();
    /**
     * Set once a page read returns a count other than LOAD_MESSAGE_COUNT; while true, load-more
     * requests do nothing until a full reload resets it to false.
     */
    public boolean isLoadAllSMS = false;

    private MyInboxFragment inboxFragment;
    /**
     * The connection object is both passed to bindService and later to unbindService, so it must
     * stay the same instance for the activity's life.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The cast only holds for a same-process bind, where the service hands back its own
            // Mybinder object.
            HeadlessSmsSendService.Mybinder binder = (HeadlessSmsSendService.Mybinder) iBinder;
            headlessSmsSendService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    public ImageView imv_overlay;

    /**
     * Page size for the inbox; also the threshold that decides whether more pages may exist.
     */
    public static final int LOAD_MESSAGE_COUNT = 10;
    /**
     * Tracks the toolbar currently shown so updateTabType can skip repeat requests for the same
     * type.
     */
    private Config.MAIN_TOOLBAR_TYPE mainToolbarType;
    /**
     * The running toolbar fade, kept so a new switch can cancel it before starting another.
     */
    ViewAnimator currentToolbarAnimator;
    public boolean isEditing = false;
    /**
     * Non-null only while a page read is running; loadSomeSMSData uses it to allow a single read
     * at a time.
     */
    public AsyncTask currentSMSLoader;
    /**
     * Non-null only while a refresh read is running; each updateSMSData call cancels the previous
     * one first.
     */
    public AsyncTask currentSMSUpdater;
    private MyInboxToolbar inbox_toolbar;

    private MyMessageDetailToolbar message_detail_toolbar;
    public static final String MESSAGE_DETAIL_FRAGMENT = "MessageDetailFragment";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library substitute fonts in every view
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = new Intent(this,HeadlessSmsSendService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the matching unbind is in
        // onDestroy.
        bindService(intent,connection, Context.BIND_AUTO_CREATE);


        imv_overlay = findViewById(R.id.imv_overlay);

        // Only when the theme uses a main background is the overlay image loaded from the theme
        // folder in the app assets.
        if(ContextSessionData.getInstance().usedMainBackground()){
            //generate new background
            Ultility.log("gen new background");

            Glide.with(this)
                    .load("file:///android_asset/"+ ContextSessionData.getInstance().theme_path+"background.png")
                    .into(imv_overlay)
            ;


        }

        // On a new instance the field starts null, so a single client is built per activity and
        // reused by onStart and onStop.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getBaseContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        try {
            // A theme without a status_bar key throws JSONException, which is caught and leaves
            // the default bar color; setStatusBarColor exists only from Lollipop, hence the
            // version check.
            String status_barColor = ContextSessionData.getInstance().jsonThemeFile.getString("status_bar");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(status_barColor));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Wallpaper.Init(this);
        Ultility.startService(getBaseContext());

        inbox_toolbar = findViewById(R.id.inbox_toolbar);
        inbox_toolbar.setOnInboxToolbarClickListener(this);
        message_detail_toolbar = findViewById(R.id.message_detail_toolbar);
        message_detail_toolbar.setOnMessageDetailClickCallback(this);
        bottom_view = findViewById(R.id.bottom_view);
        bottom_view.setOnBottomInboxClick(this);

        newMessageFragment = NewSMSFragment.newInstance();
        // fl_new_message is the container that settings, theme, bubble color, background, apps and
        // profile screens are later added to, above this fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_new_message,newMessageFragment).commit();

        // Runs before inboxFragment is assigned, so the reset's notify is skipped here; the page
        // itself arrives through a callback, which checks inboxFragment again when it runs.
        loadSomeSMSData(false);
        inboxFragment = MyInboxFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_hover,inboxFragment).commit();

        mainToolbarType = Config.MAIN_TOOLBAR_TYPE.INBOX;

        SMSUltils.askForDefaultSmsApp(this,-1);
    }


    //region Bus event
    @Override
    public void onStart() {
        // Connecting here and disconnecting in onStop keeps the client active only while the
        // activity is visible.
        mGoogleApiClient.connect();

        super.onStart();
        // Registering in onStart and unregistering in onStop means the subscriber methods below
        // only fire while the activity is started.
        EventBus.getDefault().register(this);
    }
    @Override
    public void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
    @Override
    protected void onDestroy() {
        // The service bound in onCreate is released here.
        unbindService(connection);
        super.onDestroy();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IncomingSmsReceiver.IncomingSmsMessageEvent event) {
        // A newly received SMS triggers a refresh of the rows already loaded, which moves or
        // inserts the affected thread.
        updateSMSData();

    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MyProfileDetailFragment.ProfileDetailDoneClickMessageEvent event) {
        FragmentManager fm = getSupportFragmentManager();
        // Pops and refreshes only when something is stacked, so a stray event with an empty stack
        // does nothing.
        if(fm.getBackStackEntryCount() != 0) {
            fm.popBackStack();
            updateSMSData();
        }

    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MySettingFragment.SettingFragmentDoneClickMessageEvent event) {
        FragmentManager fm = getSupportFragmentManager();
        if(fm.getBackStackEntryCount() != 0) {
            fm.popBackStack();
            updateSMSData();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MyThemeFragment.ThemeFragmentBackClickMessageEvent event) {
        FragmentManager fm = getSupportFragmentManager();
        if(fm.getBackStackEntryCount() != 0) {
            fm.popBackStack();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BubbleColorFragment.BubbleFragmentBackClickMessageEvent event) {
        FragmentManager fm = getSupportFragmentManager();
        if(fm.getBackStackEntryCount() != 0) {
            fm.popBackStack();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MySettingFragment.SettingFragmentAppsMessageEvent event) {
        // Shows a short "Apps" toast before stacking the apps screen.
        Toast.makeText(this,"Apps",Toast.LENGTH_SHORT).show();
        AppsFragment appsFragment = AppsFragment.newInstance();
        // The back-stack name equals the fragment tag, which lets the back handlers find the
        // fragment below the top with findFragmentByTag.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left,R.anim.enter_from_left,R.anim.exit_to_right)
                .add(R.id.fl_new_message,appsFragment,AppsFragment.APP_FRAGMENT)
                .addToBackStack(AppsFragment.APP_FRAGMENT)
                .commit();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 89:{
                if(NotifService.IS_RUNNING){

                }
                break;
            } default:{
                break;
            }
        }
    }

    //endregion

    //region                change color and change background
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MySettingFragment.SettingFragmentChooseThemeMessageEvent event) {
        MyThemeFragment themeFragment = MyThemeFragment.newInstance();
        // Slides the theme screen in from the right over the settings screen; back reverses the
        // slide.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left,R.anim.enter_from_left,R.anim.exit_to_right)
                .add(R.id.fl_new_message,themeFragment, "ThemeFragment")
                .addToBackStack("ThemeFragment")
                .commit();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MySettingFragment.SettingFragmentBubbleColorMessageEvent event) {
        BubbleColorFragment bubbleColorFragment = BubbleColorFragment.newInstance();
        // Same stacking as the theme screen, with tag and back-stack name both set to the bubble
        // color name.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left,R.anim.enter_from_left,R.anim.exit_to_right)
                .add(R.id.fl_new_message,bubbleColorFragment,"ChangeBubbleColorFragment")
                .addToBackStack("ChangeBubbleColorFragment")
                .commit();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MySettingFragment.SettingFragmentChangeBackgroundMessageEvent event) {
        BackgroundFragment backgroundFragment = BackgroundFragment.newInstance();
        // Here the tag and the back-stack name differ, so looking up this entry's name with
        // findFragmentByTag does not return this fragment.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left,R.anim.enter_from_left,R.anim.exit_to_right)
                .add(R.id.fl_new_message,backgroundFragment,"ChangeBubbleColorFragment")
                .addToBackStack("BackgroundFragment")
                .commit();
    }
    //endregion

    //region inbox and message detail
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MyInboxFragment.OpenMessageDetailMessageEvent event) {
        Ultility.log("request addToBackStack MessageDetail");
        FragmentManager fm = getSupportFragmentManager();

		// Ignores the request when the top entry is already a message detail, so a quick double
		// tap does not stack two detail screens; the lookup works because the name equals the tag.
		if(fm.getBackStackEntryCount() != 0) {
            String lastName = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            Fragment f = fm.findFragmentByTag(lastName);
            if(f instanceof MessageDetailFragment){
                return;
            }
        }

        // The clicked position indexes arrConversation, so it must still be in range when the
        // event is handled.
        message_detail_toolbar.setData(arrConversation.get(event.getClickPosition()));
        messageDetailFragment = MessageDetailFragment.newInstance(event.getClickPosition());
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left,R.anim.enter_from_left,R.anim.exit_to_right)
                    .add(R.id.fl_hover,messageDetailFragment, MESSAGE_DETAIL_FRAGMENT)
                .addToBackStack(MESSAGE_DETAIL_FRAGMENT)
                .commit();

        // Switches to the detail toolbar and hides the inbox list view.
        updateTabType(Config.MAIN_TOOLBAR_TYPE.MESSAGE_DETAIL);
        Ultility.log("addToBackStack MessageDetail");
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MyInboxFragment.LoadMoreDataMessageEvent event) {
        // Appends the next page after the rows already loaded.
        loadSomeSMSData(true);
    }


    //endregion


    @Override
    public void onBackPressed() {

         // Back is handled in order: close the new-message panel if open, else pop the stack, and
         // only with an empty stack offer the rating dialog or finish.
         if (newMessageFragment != null && newMessageFragment.isShow()) {
             newMessageFragment.hideView();
        }
        else {
             FragmentManager fm = getSupportFragmentManager();
             if(fm.getBackStackEntryCount() == 0){
                 // When showRate returns true the dialog takes this back press; otherwise the
                 // activity is closed by the default handler.
                 if (RateDialog.build(this).showRate()){
                 }
                 else {
                     super.onBackPressed();
                 }
             }
             else {
                 //                 pop backstack
                 if (fm.getBackStackEntryCount() >= 2) {
                     // With two or more entries, the one just below the top is what shows after
                     // the pop; for a stack of message detail then profile, it finds the detail
                     // fragment and picks the MESSAGE_DETAIL toolbar.
                     String lastName = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 2).getName();
                     Fragment f = fm.findFragmentByTag(lastName);
                     updateTabType(getMainToolbarType(f));
                 } else {
                     // With one entry left, popping returns to the inbox, so the open conversation
                     // saves its draft first and the reference is cleared.
                     if(messageDetailFragment != null){
                         messageDetailFragment.saveDraft();
                         messageDetailFragment = null;
                     }
                     updateTabType(Config.MAIN_TOOLBAR_TYPE.INBOX);
                 }
                 fm.popBackStack();
                 // Refreshes the loaded rows so any message sent or read on the popped screen
                 // shows in the inbox.
                 updateSMSData();
             }
        }



    }

    private void updateTabType(final Config.MAIN_TOOLBAR_TYPE type){
        // Cancelling first prevents two fades from acting on the same toolbars at once.
        if(currentToolbarAnimator != null){
            currentToolbarAnimator.cancel();
            currentToolbarAnimator = null;
        }
        // The type is recorded before the animation starts, so repeated calls with the same type
        // during the fade do nothing further.
        if(mainToolbarType != type ){
            mainToolbarType = type; //prevent multi call

            switch (type){
                case INBOX:{

                    // Fades the inbox toolbar in from its current alpha and the detail toolbar
                    // out, then sets the detail toolbar GONE so it takes no touches.
                    currentToolbarAnimator = ViewAnimator.animate(inbox_toolbar)
                            .alpha(inbox_toolbar.getAlpha(),1)
                            .duration(500)
                            .onStart(new AnimationListener.Start() {
                                @Override
                                public void onStart() {
                                    inbox_toolbar.setVisibility(View.VISIBLE);
                                }
                            }).andAnimate(message_detail_toolbar)
                            .alpha(message_detail_toolbar.getAlpha(),0)
                            .duration(500).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            message_detail_toolbar.setVisibility(View.GONE);
                            currentToolbarAnimator = null;
                        }
                    })
                            .start();
                    inboxFragment.showInboxFragment();
                    break;
                }
                case MESSAGE_DETAIL:{
                    // The reverse of the INBOX case: inbox toolbar fades to 0 and becomes GONE,
                    // the detail toolbar becomes visible as its fade to 1 starts.
                    currentToolbarAnimator = ViewAnimator.animate(inbox_toolbar)
                            .alpha(inbox_toolbar.getAlpha(),0)
                            .duration(500)
                            .onStop(new AnimationListener.Stop() {
                                @Override
                                public void onStop() {
                                    inbox_toolbar.setVisibility(View.GONE);
                                }
                            })
                            .andAnimate(message_detail_toolbar)
                            .alpha(message_detail_toolbar.getAlpha(),1)
                            .duration(500)
                            .onStart(new AnimationListener.Start() {
                                @Override
                                public void onStart() {
                                    message_detail_toolbar.setVisibility(View.VISIBLE);
                                    currentToolbarAnimator = null;
                                }
                            })
                            .start();
                    inboxFragment.hideInboxFragment();
                    break;
                }
            }
        }
    }

    /**
     * Maps the fragment that will be on top to a toolbar: inbox and settings use INBOX; message
     * detail, any other fragment and null (tag not found) all give MESSAGE_DETAIL.
     */
    private Config.MAIN_TOOLBAR_TYPE getMainToolbarType(Fragment fragment){
        if(fragment instanceof MyInboxFragment || fragment instanceof MySettingFragment){
            return Config.MAIN_TOOLBAR_TYPE.INBOX;
        } else if(fragment instanceof MessageDetailFragment){
            return Config.MAIN_TOOLBAR_TYPE.MESSAGE_DETAIL;
        }
        else return Config.MAIN_TOOLBAR_TYPE.MESSAGE_DETAIL;
    }

    @Override
    public void onImvInfoClick(ItemThreadMessage itemThreadMessage) {
        // Slides the contact profile up from the bottom into the container stacked above the
        // conversation.
        MyProfileDetailFragment profileDetailFragment = MyProfileDetailFragment.newInstance(itemThreadMessage);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_bottom,R.anim.exit_to_bottom,R.anim.enter_from_bottom,R.anim.exit_to_bottom)
                .add(R.id.fl_new_message,profileDetailFragment, "ProfileDetailFragment")
                .addToBackStack("ProfileDetailFragment")
                .commit();
    }

    @Override
    public void onBackClick() {
        // Toolbar back mirrors the stack branch of onBackPressed, also hiding the keyboard; with
        // an empty stack it does nothing.
        FragmentManager fm = getSupportFragmentManager();
        if(fm.getBackStackEntryCount() == 0){

        }
        else{
//                 pop backstack
            if(fm.getBackStackEntryCount() >= 2) {
                String lastName = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 2).getName();
                Fragment f = fm.findFragmentByTag(lastName);
                updateTabType(getMainToolbarType(f));
            } else {
                if(messageDetailFragment != null){
                    messageDetailFragment.saveDraft();
                    messageDetailFragment = null;
                }
                updateTabType(Config.MAIN_TOOLBAR_TYPE.INBOX);
            }
            fm.popBackStack();
            // Closes the soft keyboard left open by typing in the conversation.
            Ultility.hideKeyboard(this,message_detail_toolbar);
            updateSMSData();

        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume so changes to threads made while the activity was paused
        // appear.
        updateSMSData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once SMS read permission is granted, the inbox is reloaded from the first page.
        if(requestCode == SMSUltils.SMS_PERMISSION_REQUEST_CODE && SMSUltils.hasReadPermission(getBaseContext())){
            loadSomeSMSData(false);
        }
        switch (requestCode){
            // The location request code is a final int set from a constant, so it can be used as a
            // case label.
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:{
                if(   grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // Tells the map screen that permission was granted so it can try to read the
                    // location again.
                    EventBus.getDefault().post(new MapFragment.LocationPermissionRequestMessageEvent()); // try to get
                }
                else {

                }
                break;
            }
        }
    }

    //region Load Some SMS
    private void loadSomeSMSData(final boolean isLoadMore){
        // Full reload (isLoadMore false) discards current rows and reads from offset 0; load more
        // reads the next page after the rows already held; results are appended in the callback.
        Ultility.log("request load more ... "+isLoadMore);
        // Cancelling the running read before clearing the list stops an older page from being
        // appended to the new list.
        if(!isLoadMore){
            if(currentSMSLoader != null) {
                currentSMSLoader.cancel(true);
                currentSMSLoader = null;
            }

            this.isLoadAllSMS = false;

            this.arrConversation.clear();
            if(inboxFragment != null){
                inboxFragment.notifyDataSetChange();
            }

        }
        if(!this.isLoadAllSMS ){
            // A load-more request that arrives while a read is running is dropped rather than
            // queued.
            if(currentSMSLoader == null) {
                try {
                    // The offset is the current row count: with 20 rows loaded the read starts at
                    // 20 and asks for up to 10 threads.
                    currentSMSLoader = SMSUltils.readSMSThread(getBaseContext(), this.arrConversation.size(), LOAD_MESSAGE_COUNT, new SMSUltils.OnReadThreadMessageCallback() {

                        @Override
                        public void onReadThreadMessageComplete(ArrayList<ItemThreadMessage> data) {
                            Ultility.log("loadSomeSMSData size = " + data.size());

                            int lastSize = arrConversation.size();

                            if (data.size() == 0) {
                                isLoadAllSMS = true;

                            } else {
                                // Exactly 10 rows means more may exist; 7 rows, or more than 10,
                                // marks the end and stops further paging.
                                if (data.size() < LOAD_MESSAGE_COUNT || data.size() > LOAD_MESSAGE_COUNT) {
                                    isLoadAllSMS = true;
                                }

                                for (int i = 0; i < data.size(); i++) {
                                    arrConversation.add(data.get(i));
                                }
                            }

                            if (inboxFragment != null) {
                                if (data.size() == 0) {
                                    inboxFragment.updateUI();
                                } else if (isLoadMore) {
                                    // For a load more, row lastSize (the first new one) is marked
                                    // changed and then the range of new rows starting there is
                                    // announced as inserted.
                                    inboxFragment.notifyItemChange(lastSize, 1);
                                    inboxFragment.notifyItemAddWithRange(lastSize, data.size());
                                } else {
                                    inboxFragment.notifyDataSetChange();
                                }
                            }


                            // Clearing the handle lets the next load-more request start a new
                            // read.
                            currentSMSLoader = null;

                        }
                    });
                } catch (SMSUltils.NoPermissionException e) {
                    // Without read permission the inbox is redrawn with what it has and permission
                    // is requested; onRequestPermissionsResult reloads after a grant.
                    currentSMSLoader = null;
                    if (inboxFragment != null) {
                        inboxFragment.updateUI();
                    }
                    SMSUltils.askReadPermission(this);
                }
            }
        }
    }


    /**
     * Rereads the same number of threads already shown, from offset 0, and merges them into
     * arrConversation by threadId, moving changed threads to their new position and inserting
     * unknown ones at the top.
     */
    public void updateSMSData() {
        if(currentSMSUpdater != null) {
            currentSMSUpdater.cancel(true);
            currentSMSUpdater = null;
        }

        // With no rows loaded there is nothing to refresh; the first page comes from
        // loadSomeSMSData instead.
        if(currentSMSUpdater == null  && arrConversation.size() != 0) {
            try {
                currentSMSUpdater = SMSUltils.readSMSThread(getBaseContext(), 0, arrConversation.size(), new SMSUltils.OnReadThreadMessageCallback() {
                    @Override
                    public void onReadThreadMessageComplete(ArrayList<ItemThreadMessage> data) {
                        Ultility.log("data size = "+data.size());
                        // Each fresh row i is matched to the held row with the same threadId by a
                        // linear search, so the merge costs rows times rows comparisons.
                        for (int i = 0; i < data.size(); i++) {
                            int index = -1;
                            for (int j = 0; j < arrConversation.size(); j++) {
                                if (data.get(i).threadId == arrConversation.get(j).threadId) {
                                    index = j;
                                    break;
                                }
                            }

                            if (index >= 0) {
                                // A held row is replaced only when its date, read flag or body
                                // (case-insensitive) differ; unchanged rows stay where they are.
                                if (data.get(i).date != arrConversation.get(index).date || data.get(i).read != arrConversation.get(index).read || !data.get(i).body.equalsIgnoreCase(arrConversation.get(index).body)) {
                                    // Same position: replace in place with a single change
                                    // notification.
                                    if (index == i) {
                                        arrConversation.remove(index);
                                        arrConversation.add(i, data.get(i));
                                        if (inboxFragment != null) {
                                            inboxFragment.notifyItemChange(i, 1);
                                        }

                                    } else {
                                        // Different position: for a thread at index 3 whose new
                                        // message puts it at index 0, it is removed at 3 and
                                        // reinserted at 0, with a remove then an insert
                                        // notification.
                                        arrConversation.remove(index);

                                        if (inboxFragment != null) {
                                            inboxFragment.notifyDataRemove(index, 1);
                                        }

                                        arrConversation.add(i, data.get(i));

                                        if (inboxFragment != null) {
                                            inboxFragment.notifyItemAddWithRange(i, 1);
                                        }

                                    }
                                    Ultility.log("update lai ...");
                                }

                            } else {
                                // A thread not yet held, such as one from a new sender, is
                                // inserted at the top.
                                arrConversation.add(0, data.get(i));

                                if (inboxFragment != null) {
                                    inboxFragment.notifyItemAddWithRange(0, 1);
                                }
                                Ultility.log("add item when update");
                            }
                        }
                        // Clearing the handle marks the refresh as finished.
                        currentSMSUpdater = null;
                    }
                });
            } catch (SMSUltils.NoPermissionException e) {
                currentSMSUpdater = null;

                if (inboxFragment != null) {
                    inboxFragment.updateUI();
                }
                SMSUltils.askReadPermission(this);
            }

        }

    }

    //endregion

    @Override
    public void onEditClick() {
        // Switches the inbox into selection mode and brings up the bottom bar showing the current
        // marks.
        this.isEditing = true;

        if(inboxFragment != null){
            inboxFragment.requestEditModeStateChange(this.isEditing);

            bottom_view.updateUI(this.arrConversation,inboxFragment.arrThreadIdMarkToDelete);
        }
        bottom_view.showView();
    }

    @Override
    public void onFinishEditClick() {
        // Leaves selection mode in the inbox and hides the bottom bar.
        this.isEditing = false;
        if(inboxFragment != null){
            inboxFragment.requestEditModeStateChange(this.isEditing);
        }
        bottom_view.hideView();
    }

    @Override
    public void onNewMessageClick() {
        if(newMessageFragment != null){
            // Reveals the new-message panel, which onBackPressed closes before any stack handling.
            newMessageFragment.showView();
        }
    }

    @Override
    public void onSettingClick() {
        MySettingFragment settingFragment = MySettingFragment.newInstance();
        // Settings rise from the bottom into the upper container; its done and sub-screen events
        // are handled by the subscribers above.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_bottom,R.anim.exit_to_bottom,R.anim.enter_from_bottom,R.anim.exit_to_bottom)
                .add(R.id.fl_new_message,settingFragment,"SettingFragment")
                .addToBackStack("SettingFragment")
                .commit();
    }


    @Override
    public void onReadClick() {
        if(inboxFragment != null){
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Processing ...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The task reads this copy, made on the main thread, because updateSMSData may change
            // arrConversation on the main thread while the rows are being marked.
            final ArrayList<ItemThreadMessage> rows = new ArrayList<>(arrConversation);

            AsyncTask<Void, Integer, Void> asyncTask = new AsyncTask<Void,Integer,Void>(){

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // With nothing marked every loaded thread is marked read; otherwise only
                        // threads whose id is in the marked list.
                        if(inboxFragment.arrThreadIdMarkToDelete.size() == 0){
                            for (int i = 0; i < rows.size(); i++) {
                                SMSUltils.markThreadMessageRead(getBaseContext(), rows.get(i).threadId);
                                // The copied list holds the same item objects as arrConversation,
                                // so setting read here also changes the row shown in the inbox.
                                rows.get(i).read = 1;
                                // publishProgress hands row i to onProgressUpdate on the main
                                // thread, which refreshes that row where the list now holds it.
                                publishProgress(i);
                            }

                        }
                        else {
                            for (int i = 0; i < rows.size(); i++) {
                                for (int j = 0; j < inboxFragment.arrThreadIdMarkToDelete.size(); j++) {
                                    if (rows.get(i).threadId == inboxFragment.arrThreadIdMarkToDelete.get(j)) {
                                        SMSUltils.markThreadMessageRead(getBaseContext(), rows.get(i).threadId);
                                        rows.get(i).read = 1;
                                        publishProgress(i);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e){

                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    super.onProgressUpdate(values);
                    // Finds the row's current position, since a refresh may have moved it; -1
                    // means it is no longer listed and no notification is sent.
                    int index = arrConversation.indexOf(rows.get(values[0]));
                    if(inboxFragment != null && index >= 0) {
                        inboxFragment.notifyItemChange(index, 1);
                    }
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if(inbox_toolbar != null){
                        // Ends selection mode through the inbox toolbar once every thread is
                        // processed, before the dialog closes.
                        inbox_toolbar.performEditDoneClick();
                    }
                    progressDialog.dismiss();
                }
            };
            asyncTask.execute();
        }

    }

    @Override
    public void onDeleteClick() {
        if(inboxFragment != null){

            // Each pass finds the row for the first marked id, deletes that thread, then removes
            // the id from the marks and the row from the list.
            while (inboxFragment.arrThreadIdMarkToDelete.size() > 0 ){

                for (int i = 0; i < arrConversation.size(); i++) {
                    if(inboxFragment.arrThreadIdMarkToDelete.get(0) == arrConversation.get(i).threadId){
                        // Builds a one-element list so each thread is deleted by its own
                        // startDelete call.
                        ArrayList<Long> mark = new ArrayList(Arrays.asList(arrConversation.get(i).threadId));
                        SMSUltils.startDelete(getBaseContext(), false, mark);


                        inboxFragment.arrThreadIdMarkToDelete.remove(0);

                        arrConversation.remove(i);
                        // Notifies removal at i right after removing the row so the list and the
                        // inbox stay in step for the next pass.
                        inboxFragment.notifyDataRemove(i, 1);

                        break;
                    }
                }

            }

            if(bottom_view != null){
                // Refreshes the bottom bar with the shortened list and the now-empty mark list.
                bottom_view.updateUI(this.arrConversation,inboxFragment.arrThreadIdMarkToDelete);
            }
        }
    }

    //region location
    public final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 9453;
    /**
     * Requests fine location only if it is not already granted; the answer arrives in
     * onRequestPermissionsResult under PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION.
     */
    public void getLocationPermission(){
        if( ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED ){
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }



    /**
     * The client is only connected and disconnected by the lifecycle methods; these connection
     * callbacks take no action.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }




    //endregion
}
