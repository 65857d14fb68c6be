/*
 * Builds a settings screen for the chat background. The user can take a photo, pick one with the
 * system document picker or tap a three-column grid of device gallery images, then choose a blur
 * radius and switch the custom background on or off. All choices are written to the
 * ContextSessionData singleton and saved with overwritePrefData. onViewCreated binds and themes
 * the views from the theme JSON, then loads the gallery into arrUri for GalleryAdapter. Every
 * chosen image goes through changeChatBackground's confirm dialog and then openBlurRadiusChooser,
 * which restarts MainActivity so the new background takes effect. The camera's output file is kept
 * in pendingCameraUri and saved in the instance state, so a result that arrives after the fragment
 * is recreated still finds it.
 */
package message.os11.phone8.free.fragment.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import message.os11.phone8.free.ContextSessionData;
import message.os11.phone8.free.R;
import message.os11.phone8.free.activity.MainActivity;
import message.os11.phone8.free.entity.SingleItemGallery;
import message.os11.phone8.free.fragment.base.BaseFragment;
import message.os11.phone8.free.ultility.ReadGalleryUltil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the four setting rows through its own onClick, which switches on the view id.
 * The back arrow and the gallery cells use separate listeners.
 */
public class BackgroundFragment extends BaseFragment
        implements View.OnClickListener
{

    /**
     * Request code for the document picker. It must differ from TAKE_PICTURE (2102), because
     * onActivityResult tells the two results apart only by this number.
     */
    public final int SELECT_IMAGE = 8930;

    /**
     * Kept as a field so updateUI can redraw the on/off switch after every toggle.
     */
    private ImageView imv_background_enable;

    /**
     * Backing list for the gallery grid. The load callbacks clear it and refill it in place, and
     * the adapter reads it by position.
     */
    private ArrayList< SingleItemGallery > arrUri;

    /**
     * Created once in onViewCreated. The gallery callbacks call notifyDataSetChanged on it after
     * refilling arrUri.
     */
    private GalleryAdapter galleryAdapter;

    private RecyclerView rv_gallery;

    /**
     * Working value while the blur dialog is open. It is seeded from the session, changed by the
     * seek bar and written back only when "Set Blur Radius" is pressed.
     */
    int blurRadius;

    /**
     * Snapshot of the custom-background switch taken when the view is built. The back arrow
     * compares it with the current value to decide whether the main screen must be rebuilt.
     */
    boolean initCustomBackgroundOn;

    /**
     * The file URI given to the camera as EXTRA_OUTPUT. The camera result carries no image, so
     * onActivityResult reads the photo location from here.
     */
    private Uri pendingCameraUri;

    public static final String BACKGROUND_FRAGMENT = "BackgroundFragment";

    /**
     * Takes no arguments and sets no arguments bundle. All state comes from ContextSessionData.
     */
    public static BackgroundFragment newInstance()
    {
        return new BackgroundFragment();
    }

    @Override
    public void onCreate( @Nullable Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // A fragment recreated while the camera was open reads back the file it is waiting for.
        if( savedInstanceState != null )
            pendingCameraUri = savedInstanceState.getParcelable( "pendingCameraUri" );
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // Uses the same "pendingCameraUri" key that onCreate reads, so a capture that is still in
        // progress survives recreation.
        outState.putParcelable( "pendingCameraUri", pendingCameraUri );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // Inflated with attachToRoot false because the fragment manager attaches the view. The
        // result goes into the inherited rootView field, which onViewCreated uses for every
        // lookup.
        rootView =
                inflater.inflate( R.layout.fragment_background, container, false );

        return rootView;
    }

    @Override
    public void onViewCreated( View view, @Nullable Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );
        // Returning true consumes every touch that reaches the root, so taps on empty areas are
        // not passed through to views beneath this fragment.
        rootView.setOnTouchListener(
                new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch( View view, MotionEvent motionEvent )
                    {
                        return true;
                    }
                } );

        // Must be read before anything can toggle the switch, otherwise the back arrow could not
        // detect a change.
        initCustomBackgroundOn =
                ContextSessionData.getInstance()
                        .customBackgroundOn;

        FrameLayout fl_content_container =
                rootView.findViewById( R.id.fl_content_container );

        FrameLayout fl_toolbar =
                rootView.findViewById( R.id.fl_toolbar );

        ImageView imv_back =
                rootView.findViewById( R.id.imv_back );

        TextView tv_title =
                rootView.findViewById( R.id.tv_title );

        LinearLayout ll_camera =
                rootView.findViewById( R.id.ll_camera );

        TextView tv_camera =
                rootView.findViewById( R.id.tv_camera );

        LinearLayout ll_blur_radius =
                rootView.findViewById( R.id.ll_blur_radius );

        TextView tv_blur_radius =
                rootView.findViewById( R.id.tv_blur_radius );

        LinearLayout ll_photo_library =
                rootView.findViewById( R.id.ll_photo_library );

        TextView tv_photo_library =
                rootView.findViewById( R.id.tv_photo_library );

        LinearLayout ll_background_enable =
                rootView.findViewById( R.id.ll_background_enable );

        TextView tv_background_enable =
                rootView.findViewById( R.id.tv_background_enable );

        imv_background_enable =
                rootView.findViewById( R.id.imv_background_enable );

        this.arrUri =
                new ArrayList<>();

        this.rv_gallery =
                rootView.findViewById( R.id.rv_gallery );

        // Three spans to match GalleryVH, which sizes each cell to a third of the list's width.
        this.rv_gallery.setLayoutManager(
                new GridLayoutManager( getActivity(),
                        3 ) );

        this.galleryAdapter =
                new GalleryAdapter();

        this.rv_gallery.setAdapter(
                this.galleryAdapter );

        // All four rows share this fragment's onClick.
        ll_camera.setOnClickListener(
                this );

        ll_blur_radius.setOnClickListener(
                this );

        ll_photo_library.setOnClickListener(
                this );

        ll_background_enable.setOnClickListener(
                this );

        imv_back.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        // If the switch is unchanged, an event is posted so the host can simply go
                        // back. Otherwise MainActivity is restarted: CLEAR_TOP removes activities
                        // above an existing instance, and finish closes this screen, so the new
                        // setting is applied.
                        if( initCustomBackgroundOn == ContextSessionData.getInstance()
                                .customBackgroundOn )
                        {
                            EventBus.getDefault()
                                    .post(
                                            new BubbleColorFragment.BubbleFragmentBackClickMessageEvent() );
                        }
                        else
                        {
                            Intent mIntent =
                                    new Intent( getActivity(),
                                            MainActivity.class );
                            mIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                            startActivity(
                                    mIntent );

                            getActivity().finish();
                        }
                    }
                } );

        View divider1 =
                rootView.findViewById( R.id.divider1 );

        View divider2 =
                rootView.findViewById( R.id.divider2 );

        View divider3 =
                rootView.findViewById( R.id.divider3 );

        View divider4 =
                rootView.findViewById( R.id.divider4 );

        View divider5 =
                rootView.findViewById( R.id.divider5 );

        View divider6 =
                rootView.findViewById( R.id.divider6 );

        // Styles the views from the "fragment" → "bubble_fragment" object of the theme JSON. A
        // missing key throws JSONException and ends the block at that step, so the views styled
        // after it keep their layout defaults.
        try
        {
            JSONObject themeJson =
                    ContextSessionData.getInstance()
                            .jsonThemeFile.getJSONObject( "fragment" )
                            .getJSONObject( "bubble_fragment" );

            String themePath =
                    ContextSessionData.getInstance()
                            .theme_path;


            if(ContextSessionData.getInstance().usedMainBackground())
            {
                ImageView imv_overlay =
                        rootView.findViewById(R.id.imv_overlay);

                Glide.with(getContext())
                        .load("file:///android_asset/" + ContextSessionData.getInstance().theme_path + "background.png")
                        .into(imv_overlay);
            }

            // A themed toolbar image replaces the plain colour. Only one of the two is applied.
            if( ContextSessionData.getInstance()
                    .usedToolbarBackground() )
            {
                ImageView imv_toolbar =
                        rootView.findViewById( R.id.imv_toolbar );

                Glide.with( getContext() )
                        .load(
                                "file:///android_asset/" + themePath + "toolbar_background.png" )
                        .into( imv_toolbar );

            }
            else
            {
                fl_toolbar.setBackgroundColor(
                        Color.parseColor(
                                themeJson.getString( "fl_toolbar_background" ) ) );
            }

            tv_title.setTextColor(
                    Color.parseColor(
                            themeJson.getString( "tv_title_text_color" ) ) );

            fl_content_container.
                    setBackgroundColor(
                    Color.parseColor(
                            themeJson.getString( "background_color" ) ) );

            // The icon's file name comes from the theme, so each theme can ship its own back
            // arrow.
            Glide.with( getContext() )
                    .load( "file:///android_asset/" + themePath + themeJson.getString( "imv_back_icon" ) )
                    .into( imv_back );

            tv_camera.setTextColor(
                    Color.parseColor(
                            themeJson.getString( "item_text_color" ) ) );

            tv_blur_radius.setTextColor(
                    Color.parseColor(
                            themeJson.getString( "item_text_color" ) ) );

            tv_photo_library.setTextColor(
                    Color.parseColor(
                            themeJson.getString( "item_text_color" ) ) );

            tv_background_enable.setTextColor(
                    Color.parseColor(
                            themeJson.getString( "item_text_color" ) ) );

            ll_camera.setBackgroundColor(
                    Color.parseColor(
                            themeJson.getString( "item_background_color" ) ) );

            ll_blur_radius.setBackgroundColor(
                    Color.parseColor(
                            themeJson.getString( "item_background_color" ) ) );

            ll_photo_library.setBackgroundColor(
                    Color.parseColor(
                            themeJson.getString( "item_background_color" ) ) );

            ll_background_enable.setBackgroundColor(
                    Color.parseColor(
                            themeJson.getString( "item_background_color" ) ) );

            fl_content_container.setBackgroundColor(
                    Color.parseColor(

                            themeJson.getString( "background_color" ) ) );

            // When a main background image is shown, the dividers become transparent so the image
            // shows through. Otherwise they take the theme's divider colour.
            if( ContextSessionData.getInstance()
                    .usedMainBackground() )
            {
                divider1.setBackgroundColor(
                        Color.TRANSPARENT );

                divider2.setBackgroundColor(
                        Color.TRANSPARENT );

                divider3.setBackgroundColor(
                        Color.TRANSPARENT );

                divider4.setBackgroundColor(
                        Color.TRANSPARENT );

                divider5.setBackgroundColor(
                        Color.TRANSPARENT );

                divider6.setBackgroundColor(
                        Color.TRANSPARENT );
            }
            else
            {
                divider1.setBackgroundColor(
                        Color.parseColor(
                                themeJson.getString( "divider_background_color" ) ) );

                divider2.setBackgroundColor(
                        Color.parseColor(
                                themeJson.getString( "divider_background_color" ) ) );

                divider3.setBackgroundColor(
                        Color.parseColor(
                                themeJson.getString( "divider_background_color" ) ) );

                divider4.setBackgroundColor(
                        Color.parseColor(
                                themeJson.getString( "divider_background_color" ) ) );

                divider5.setBackgroundColor(
                        Color.parseColor(
                                themeJson.getString( "divider_background_color" ) ) );

                divider6.setBackgroundColor(
                        Color.parseColor(
                                themeJson.getString( "divider_background_color" ) ) );

            }
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        try
        {
            // Results arrive through the callback. Clearing before addAll means a repeated load
            // replaces the grid instead of duplicating it. Without permission, the read is skipped
            // and a request is made; the grant is handled in onRequestPermissionsResult.
            ReadGalleryUltil.readImageFromGallery( getContext(), new ReadGalleryUltil.ReadGalleryIntoSingleArrayComplete()
            {
                @Override
                public void loadComplete( ArrayList< SingleItemGallery > arrUri )
                {
                    BackgroundFragment.this.arrUri.clear();

                    BackgroundFragment.this.arrUri
                            .addAll( arrUri );

                    galleryAdapter.notifyDataSetChanged();
                }
            } );
        }
        catch ( ReadGalleryUltil.NoPermissionException e )
        {
            e.printStackTrace();

            ReadGalleryUltil.askReadPermission( this );
        }
        // Sets the switch image from the saved value before the first draw.
        updateUI();
    }

    @Override
    public void updateUI()
    {
        // Picks switch_on or switch_off from the session flag. It is called on view creation and
        // after each toggle.
        this.imv_background_enable
                .setImageResource( ContextSessionData.getInstance()
                        .customBackgroundOn
                        ? R.drawable.switch_on
                        : R.drawable.switch_off );
    }

    @Override
    public void onClick( View view )
    {
        switch ( view.getId() )
        {
            case R.id.ll_camera:
            {
                // The photo goes into a folder under external storage, which is created if
                // missing. The file is named "Message" + current milliseconds + ".jpg", so each
                // capture gets a new name.
                Intent intentCamera =
                        new Intent( MediaStore.ACTION_IMAGE_CAPTURE );

                String path =
                        Environment.getExternalStorageDirectory()
                                .toString() + "/message_sound";

                File file =
                        new File( path );

                if( !file.exists() )
                    file.mkdirs();

                File photo =
                        new File( path,
                                "Message" + System.currentTimeMillis() + ".jpg" );

                intentCamera.putExtra( MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile( photo ) );

                // Stored before launching, because onActivityResult has only this field to locate
                // the captured file.
                pendingCameraUri =
                        Uri.fromFile( photo );

                startActivityForResult(
                        intentCamera, TAKE_PICTURE );
            }
            break;
            case R.id.ll_photo_library:
            {
                // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns document URIs. These can
                // receive the persistable read grant taken in onActivityResult. The chooser only
                // adds a title.
                Intent intentGallery =
                        new Intent();

                intentGallery.setType( "image/*" );

                intentGallery
                        .addCategory(
                        Intent.CATEGORY_OPENABLE);

                intentGallery
                        .setAction(
                        Intent.ACTION_OPEN_DOCUMENT);

                startActivityForResult(
                        Intent.createChooser(
                        intentGallery,"Select image"),
                        SELECT_IMAGE);
            }
            break;
            case R.id.ll_blur_radius:
            {
                // A null listener means pressing Close just dismisses the dialog, with no restart.
                openBlurRadiusChooser(null);
            }
            break;
            case R.id.ll_background_enable:
            {
                // Flips the flag and saves it at once. The main screen is not restarted here; the
                // back arrow notices the difference from initCustomBackgroundOn.
                ContextSessionData.getInstance()
                        .customBackgroundOn = !ContextSessionData.getInstance()
                        .customBackgroundOn;

                ContextSessionData.getInstance()
                        .overwritePrefData();

                updateUI();
            }
            break;
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults )
    {
        // Reacts only to ReadGalleryUltil's request code. It rechecks the permission directly
        // instead of reading grantResults. If access is still denied, nothing more happens and no
        // second prompt is shown.
        super.onRequestPermissionsResult(
                requestCode, permissions, grantResults );

        if ( requestCode == ReadGalleryUltil.PERMISSION_REQUEST_CODE )
        {
            if( ReadGalleryUltil.hasReadPermission( getContext() ) )
            {
                try
                {
                    // Same reload as in onViewCreated, run once access is granted, so the grid
                    // fills without reopening the screen.
                    ReadGalleryUltil.readImageFromGallery( getContext(), new ReadGalleryUltil.ReadGalleryIntoSingleArrayComplete()
                    {
                        @Override
                        public void loadComplete( ArrayList< SingleItemGallery > arrUri )
                        {
                            BackgroundFragment.this.arrUri.clear();

                            BackgroundFragment.this.arrUri
                                    .addAll( arrUri );

                            galleryAdapter.notifyDataSetChanged();
                        }
                    } );
                }
                catch ( ReadGalleryUltil.NoPermissionException e )
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Request code for the camera capture. It is checked against SELECT_IMAGE in onActivityResult.
     */
    public final int TAKE_PICTURE = 2102;

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        // Cancelled or failed results are ignored, so a backed-out camera or picker leaves the
        // settings untouched.
        if ( resultCode == Activity.RESULT_OK )
        {
            if( requestCode == TAKE_PICTURE )
            {
                changeChatBackground(
                        pendingCameraUri.toString() );
            }
            else if( requestCode == SELECT_IMAGE
                    && data != null)
            {
                // The picker's read grant ends with this process unless it is kept, and the saved
                // background is read again after a restart.
                getContext().getContentResolver()
                        .takePersistableUriPermission( data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION );

                changeChatBackground(
                        data.getData()
                                .toString() );
            }
        }
    }

    /**
     * Asks for confirmation before any change. "Change Background" saves the URI with the switch
     * on, then opens the blur chooser. "Later" only dismisses, leaving the saved background as it
     * was.
     */
    private void changeChatBackground( final String backgroundUri )
    {
        new AlertDialog.Builder( getActivity() )
                .setTitle("Change background")
                .setMessage("Do you want to change chat background?")
                .setPositiveButton("Change Background", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // The switch is forced on, so choosing an image also enables it, whatever
                        // its previous state.
                        ContextSessionData.getInstance()
                                .customBackgroundOn = true;

                        ContextSessionData.getInstance()
                                .backgroundImageUri = backgroundUri;

                        ContextSessionData.getInstance()
                                .overwritePrefData();

                        // This listener runs on the blur dialog's Close button. MainActivity is
                        // therefore restarted whether or not a radius is set, so the newly saved
                        // image is always applied.
                        openBlurRadiusChooser(
                                new OnDialogCloseListener() {
                                    @Override
                                    public void onDialogClose()
                                    {
                                        Intent mIntent =
                                                new Intent( getActivity(),
                                                        MainActivity.class );

                                        mIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                                        startActivity(
                                                mIntent );

                                        getActivity().finish();
                                    }
                                } );
                    }
                } )
                .setNegativeButton(
                        "Later", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dialogInterface.dismiss();
                            }
                        })
                .create().show();
    }

    /**
     * The seek bar's progress range is 0..24, mapped to radius 1..25. "Set Blur Radius" saves the
     * radius, turns the custom background on, saves everything and restarts MainActivity. "Close"
     * dismisses the dialog and calls the optional listener.
     */
    private void openBlurRadiusChooser( final OnDialogCloseListener onDialogCloseListener )
    {
        android.app.AlertDialog.Builder builder =
                new android.app.AlertDialog.Builder( getActivity() );

        View v =
                LayoutInflater.from(
                        getContext())
                        .inflate(
                                R.layout.item_dialog_blur_chooser_layout,
                                null );

        builder.setView(v);
        builder.setTitle("Pick Blur Radius");

        final SeekBar sbBetVal =
                v.findViewById(R.id.sbBetVal);

        final TextView tvBetVal =
                v.findViewById(R.id.tvBetVal);

        // With max 24 and the +1 shift, the radius ranges from 1 to 25.
        sbBetVal.setMax(24);
        blurRadius =
                ContextSessionData.getInstance()
                        .blurRadius;

        tvBetVal.setText( "Blur Radius : " + blurRadius );
        // seek bar progress maps to radius - 1
        sbBetVal.setProgress( ContextSessionData.getInstance().blurRadius - 1 );

        sbBetVal.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Progress 0 gives radius 1, so the chosen radius is never 0. Progress 24 gives
                // 25.
                blurRadius = progress + 1;
                tvBetVal.setText(
                        "Blur Radius : " + blurRadius );
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        } );

        builder.setPositiveButton(
                "Set Blur Radius", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Setting a radius also turns the custom background on, even when the
                        // dialog was opened from the blur row alone.
                        ContextSessionData.getInstance()
                                .customBackgroundOn = true;

                        ContextSessionData.getInstance()
                                .blurRadius = blurRadius;

                        ContextSessionData.getInstance()
                                .overwritePrefData();

                        // Restarts the main screen the same way as the back arrow, so the new
                        // radius is applied.
                        Intent mIntent =
                                new Intent( getActivity(),
                                        MainActivity.class );

                        mIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                        startActivity(
                                mIntent );

                        getActivity().finish();
                    }
                } );

        builder.setNegativeButton(
                "Close", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();

                        // Only the path from changeChatBackground passes a listener. The blur row
                        // passes null.
                        if( onDialogCloseListener != null )
                            onDialogCloseListener.onDialogClose();
                    }
                } );

        builder.create();
        builder.show();
    }

    /**
     * Callback for the blur dialog's Close button, used to run follow-up work after the user
     * declines to set a radius.
     */
    public interface OnDialogCloseListener
    {
        void onDialogClose();
    }

    /**
     * Shows one cell per entry in arrUri. The adapter is also the click listener for every cell
     * and finds the item from the clicked view at click time.
     */
    private class GalleryAdapter
            extends RecyclerView.Adapter< GalleryVH >
            implements View.OnClickListener
    {
        @Override
        public GalleryVH onCreateViewHolder( ViewGroup parent, int viewType )
        {
            return
                    new GalleryVH(
                            LayoutInflater.from(
                                    BackgroundFragment.this.getContext())
                            .inflate(
                                    R.layout.item_background_fragment_gallery_layout,
                                    parent,
                                    false ) );
        }

        @Override
        public void onBindViewHolder( GalleryVH holder, int position )
        {
            // Attached on each bind, and the position is looked up only when clicked, so recycled
            // cells report their current item.
            holder.itemView.setOnClickListener(
                    this );

            // Loads each item's image URI string and crops it to fill the square cell.
            Glide.with(
                    BackgroundFragment.this.getContext())
                    .load(
                            arrUri.get( position ).imageUri )
                    .placeholder( -1 )
                    .centerCrop()
                    .into( holder.imv_gallery );
        }

        @Override
        public int getItemCount()
        {
            // Follows arrUri, so the grid is empty until the gallery load completes.
            return arrUri.size();
        }

        @Override
        public void onClick( View view )
        {
            // Converts the clicked cell back to its adapter position, then offers that item's URI
            // for confirmation.
            int position =
                    rv_gallery.getChildAdapterPosition(
                            view );

            changeChatBackground(
                    arrUri.get( position ).imageUri );
        }
    }

    /**
     * Holds one gallery cell and makes its image a square one third as wide as the list, matching
     * the three spans.
     */
    private class GalleryVH extends RecyclerView.ViewHolder
    {
        ImageView imv_gallery;

        public GalleryVH( View itemView )
        {
            super( itemView );

            imv_gallery =
                    itemView.findViewById( R.id.imv_gallery );

            // The cast requires the image's parent in the item layout to be a LinearLayout.
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) imv_gallery.getLayoutParams();

            // The list width is read when the holder is created. Width and height are both set to
            // a third of it, which makes the cell square.
            params.width =
                    rv_gallery.getWidth() / 3;

            params.height =
                    rv_gallery.getWidth() / 3;

            imv_gallery.
                    setLayoutParams(
                    params );
        }
    }
}
