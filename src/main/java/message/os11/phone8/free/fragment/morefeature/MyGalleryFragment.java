/*
 * Shows device images in a horizontal list and reports the image the user picks as a Uri through
 * onSelectedListener. ReadGalleryUltil fills arrUri, and the inner adapter reads that list
 * directly by position. If read permission is missing, the fragment asks for it and reloads the
 * list in onRequestPermissionsResult. A null entry is drawn as a header with camera and gallery
 * buttons, and any other entry as a cell with a top image and an optional bottom image. Camera and
 * picker results return through onActivityResult under TAKE_PICTURE and SELECT_IMAGE.
 */
package message.os11.phone8.free.fragment.morefeature;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import message.os11.phone8.free.R;
import message.os11.phone8.free.entity.ItemGridViewGallery;
import message.os11.phone8.free.fragment.base.BaseFragment;
import message.os11.phone8.free.ultility.ReadGalleryUltil;
import message.os11.phone8.free.ultility.Ultility;

public class MyGalleryFragment extends BaseFragment{

    /**
     * Request codes that onActivityResult compares against to choose between the camera path and
     * the picker path.
     */
    public final int SELECT_IMAGE = 430;
    public final int TAKE_PICTURE = 102;
    public OnSelectedListener onSelectedListener;
    private RecyclerView rv_gallery;
    /**
     * Set just before the camera is launched, because the camera writes to this file through
     * EXTRA_OUTPUT and the result intent is not read for that case.
     */
    private Uri pendingCameraUri;
    /**
     * Backing list shared with the adapter. It is refilled in place with clear and addAll, so the
     * adapter keeps reading the same object.
     */
    private ArrayList<ItemGridViewGallery> arrUri;

    GalleryAdapter galleryAdapter;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so the list exists before onViewCreated builds the adapter that reads it.
        arrUri = new ArrayList<>();
    }

    public static MyGalleryFragment newInstance() {
        return new MyGalleryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rv_gallery = view.findViewById(R.id.rv_gallery);
        rv_gallery.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        galleryAdapter = new GalleryAdapter();
        rv_gallery.setAdapter(galleryAdapter);
        // When permission is missing, the method throws NoPermissionException instead of loading.
        // The list then stays empty until the permission callback below reloads it.
        try {
            ReadGalleryUltil.readImageFromGallery(getContext(), new ReadGalleryUltil.ReadGalleryComplete() {
                @Override
                public void loadComplete(ArrayList<ItemGridViewGallery> _arrUri) {
                    // Clearing first makes a repeated load replace the contents instead of adding
                    // a second copy.
                    arrUri.clear();
                    arrUri.addAll(_arrUri);
                    galleryAdapter.notifyDataSetChanged();
                }
            });
        } catch (ReadGalleryUltil.NoPermissionException e) {
            e.printStackTrace();
            ReadGalleryUltil.askReadPermission(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this fragment's permission request is handled. The grant is checked again through
        // hasReadPermission instead of reading grantResults.
        if (requestCode == ReadGalleryUltil.PERMISSION_REQUEST_CODE) {
            if (ReadGalleryUltil.hasReadPermission(getContext())) {
                try {
                    ReadGalleryUltil.readImageFromGallery(getContext(), new ReadGalleryUltil.ReadGalleryComplete() {
                        @Override
                        public void loadComplete(ArrayList<ItemGridViewGallery> _arrUri) {
                            arrUri.clear();
                            arrUri.addAll(_arrUri);
                            galleryAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (ReadGalleryUltil.NoPermissionException e) {
                    // A failure here is only logged, and the gallery stays empty.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void updateUI() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Ultility.log("result ???");
        Ultility.log("resultCode = " + resultCode);
        // Cancelled or failed results fall through with no callback.
        if (resultCode == Activity.RESULT_OK) {
            Ultility.log("ok ...");
            if (requestCode == TAKE_PICTURE) {
                Ultility.log("take picture");
                if (onSelectedListener != null){
                    // The camera case reports the file Uri recorded at launch, not anything from
                    // data.
                    onSelectedListener.onSelected(pendingCameraUri, true);
                }
            } else if (requestCode == SELECT_IMAGE) {
                Ultility.log("select image");
                if (data != null) {
                    if (onSelectedListener != null) {
                        // The picker returns the chosen document in data.getData(), and a null
                        // intent is ignored. Both paths pass true as isImage.
                        onSelectedListener.onSelected(data.getData(), true);
                    }
                }
            }
        }
    }

    public interface OnSelectedListener {
        void onSelected(Uri uri, boolean isImage);
    }

    /**
     * One listener serves all four clickable views and tells them apart by view id. Each view's
     * tag holds its holder, so the click can find the list position.
     */
    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{

        @Override
        public int getItemViewType(int position) {
            // A null entry gets type 0 (header) and any other entry gets type 1 (image cell);
            // onCreateViewHolder switches on these values.
            return arrUri.get(position) == null ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            RecyclerView.ViewHolder holder;
            if (viewType == 1) {
                View rowRecycleView = inflater.inflate(R.layout.item_girdview_gallery, parent, false);
                holder = new RecycleViewHolder(rowRecycleView);
            } else {
                View rowRecycleView = inflater.inflate(R.layout.header_girdview, parent, false);
                holder = new RecycleViewHeader(rowRecycleView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof  RecycleViewHolder) {
                RecycleViewHolder viewHolder = (RecycleViewHolder) holder;
                Glide.with(getContext())
                    .load(arrUri.get(position).uriTop)
                    .placeholder(-1)
                    .centerCrop()
                    .into(viewHolder.getImTop());

                // The holder is stored as a tag so onClick can ask it for the item's current
                // adapter position.
                viewHolder.ll_item_gallery_top.setTag(viewHolder);
                viewHolder.ll_item_gallery_bottom.setTag(viewHolder);

                viewHolder.ll_item_gallery_top.setOnClickListener(this);
                viewHolder.ll_item_gallery_bottom.setOnClickListener(this);

                // With no bottom image the lower view is hidden, so the cell shows only its top
                // image.
                if (arrUri.get(position).uriBottom  != null){
                    viewHolder.getImBottom().setVisibility(View.VISIBLE);
                    Glide.with(getContext())
                        .load(arrUri.get(position).uriBottom)
                        .placeholder(-1)
                        .centerCrop()
                        .into(viewHolder.getImBottom());
                } else {
                    viewHolder.getImBottom().setVisibility(View.GONE);
                }
            } else if (holder instanceof RecycleViewHeader){
                RecycleViewHeader viewHeader = (RecycleViewHeader) holder;

                // The header binds no data, only the tag and listener for its two buttons.
                viewHeader.rlCamera.setTag(viewHeader);
                viewHeader.rlGallery.setTag(viewHeader);
                viewHeader.rlCamera.setOnClickListener(this);
                viewHeader.rlGallery.setOnClickListener(this);
            }

        }

        @Override
        public int getItemCount() {
            return arrUri.size();
        }

        @Override
        public void onClick(View view) {
            RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) view.getTag();
            // The position is read at click time, so it matches the item's current place in the
            // list rather than where it was when bound.
            int position = viewHolder.getAdapterPosition();
            Ultility.log("position = " + position);
            switch (view.getId()) {
                case R.id.rl_header_camera:
                    Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The output folder under external storage is created if absent. Each file
                    // name includes the current time in milliseconds, Message<millis>.jpg, so
                    // every capture gets its own file.
                    String path = Environment.getExternalStorageDirectory().toString() + "/message_sound";
                    File file = new File(path);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    File photo = new File(path, "Message" + System.currentTimeMillis() + ".jpg");
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                    pendingCameraUri = Uri.fromFile(photo);
                    startActivityForResult(intentCamera, TAKE_PICTURE);
                    break;
                case R.id.rl_header_gallery:
                    Intent intentGallery = new Intent();
                    intentGallery.setType("image/*");
                    intentGallery.addCategory(Intent.CATEGORY_OPENABLE);
                    intentGallery.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    startActivityForResult(Intent.createChooser(intentGallery, "Select image"),SELECT_IMAGE);
                    break;
                case R.id.ll_item_gallery_top:
                    if (onSelectedListener != null){
                        // uriTop holds a file path string, so it is wrapped into a file Uri before
                        // being reported.
                        onSelectedListener.onSelected(Uri.fromFile(new File(arrUri.get(position).uriTop)), true);
                    }
                    break;
                case R.id.ll_item_gallery_bottom:
                    if (onSelectedListener != null){
                        // Same as the top case, using the cell's second path.
                        onSelectedListener.onSelected(Uri.fromFile(new File(arrUri.get(position).uriBottom)),true);
                    }
                    break;
            }

        }
    }
    /**
     * Holder for the header row that holds the camera and gallery buttons.
     */
    class RecycleViewHeader extends RecyclerView.ViewHolder{

        RelativeLayout rlCamera, rlGallery;

        RecycleViewHeader(View itemView) {
            super(itemView);
            rlCamera = itemView.findViewById(R.id.rl_header_camera);
            rlGallery = itemView.findViewById(R.id.rl_header_gallery);
        }
    }

        /**
         * Holder for an image cell with a top and a bottom slot, each with a clickable container.
         */
        class RecycleViewHolder extends RecyclerView.ViewHolder{

        private ImageView imTop, imBottom;
        private LinearLayout ll_item_gallery_top, ll_item_gallery_bottom;

        RecycleViewHolder(View itemView) {
            super(itemView);
            imTop = itemView.findViewById(R.id.im_item_gallery_top);
            imBottom = itemView.findViewById(R.id.im_item_gallery_bottom);
            ll_item_gallery_top = itemView.findViewById(R.id.ll_item_gallery_top);
            ll_item_gallery_bottom = itemView.findViewById(R.id.ll_item_gallery_bottom);

        }

        ImageView getImTop() {
            return imTop;
        }

        ImageView getImBottom() {
            return imBottom;
        }
    }
}
