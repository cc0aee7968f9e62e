/*
 * Shows a tray of image thumbnails, optionally preceded at position 0 by an add-more-photos cell,
 * with every item targetSize wide. Thumbnails arrive by one of two paths, fixed at construction.
 * In the first, Universal Image Loader loads them directly from each image's thumbnail URL or
 * path. In the second, the adapter sends a local ACTION_GET_IMAGE broadcast and waits for an
 * ACTION_GET_IMAGE_RESPONSE carrying either a bitmap or a path to load. In the broadcast path, a
 * map from image identifier to the holder showing it, guarded by mSyncRoot, routes each response
 * to its cell. Each image view's tag holds the image index once a real thumbnail shows and -1
 * otherwise.
 */
package com.elsadex.libs.spa.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elsadex.libs.spa.FFBrandingInfo;
import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.R;
import com.elsadex.libs.spa.listeners.AddMorePhotosListener;
import com.elsadex.libs.spa.models.AddMorePhotosViewHolder;
import com.elsadex.libs.spa.models.ImageRequest;
import com.elsadex.libs.spa.models.ViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageTrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Shared by every load: a placeholder shows while loading and a broken-media drawable on
     * failure, and the view is reset first. EXIF orientation is honoured, bitmaps are cached in
     * memory and on disk, decoding subsamples by powers of two, and images fade in over 300 ms.
     */
    private static final DisplayImageOptions mDisplayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.placeholder).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).showImageOnFail(R.drawable.img_broken_media).resetViewBeforeLoading(true).considerExifParams(true).cacheInMemory(true).cacheOnDisk(true).displayer(new FadeInBitmapDisplayer(300)).build();
    private final AddMorePhotosListener mAddMorePhotosListener;
    private final Handler mHandler;
    /**
     * Maps an image's unique identifier to the holder currently bound to it. A response whose
     * identifier is missing is dropped, since its cell has been rebound.
     */
    private HashMap<String, ViewHolder> mImagesToViewHolders;
    private final ImageSize mImageSize;
    private List<FFImage> mImages;
    private RecyclerView mRecyclerView;
    /**
     * Chooses the broadcast path over direct loading; it also decides whether the receiver is
     * registered on attach and unregistered on detach.
     */
    private final boolean mSendBroadcastForThumbnail;
    /**
     * Lock shared by binding and by response handling, so the identifier map is never read while a
     * rebind is rewriting it.
     */
    private final Object mSyncRoot;
    private final BroadcastReceiver mThumbnailBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null && intent.getAction() != null) {
                // Captured now into a final local because the posted runnable runs later, when
                // mRecyclerView may already be null after a detach.
                final RecyclerView recyclerView = ImageTrayAdapter.this.mRecyclerView;
                if (intent.getAction().equals("ACTION_GET_IMAGE_RESPONSE") && recyclerView != null) {
                    final ImageRequest request = (ImageRequest) intent.getSerializableExtra("EXTRA_IMAGE_REQUEST");
                    // Responses for other request types share the same action and are ignored
                    // here.
                    if (request.getRequestType() == ImageRequest.ImageRequestType.IMAGE_TRAY_THUMBNAIL) {
                        ImageTrayAdapter.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Bitmap bitmap;
                                synchronized (ImageTrayAdapter.this.mSyncRoot) {
                                    // A null result means no holder is bound to this image any
                                    // more, so the response is discarded rather than drawn into a
                                    // recycled cell.
                                    ViewHolder holder = ImageTrayAdapter.this.mImagesToViewHolders.get(request.getImage().getUniqueIdentifier());
                                    if (holder == null) {
                                        return;
                                    }
                                    // A bitmap extra, even a null one, settles the cell at once.
                                    // Without it, the response carries a path string that is
                                    // loaded like a direct thumbnail.
                                    if (intent.hasExtra("EXTRA_GENERATED_IMAGE")) {
                                        bitmap = intent.getParcelableExtra("EXTRA_GENERATED_IMAGE");
                                        if (bitmap != null) {
                                            holder.image.setTag(request.getImage().getIndex());
                                            holder.image.setImageBitmap(bitmap);
                                        } else {
                                            // A null bitmap counts as a failure: the tag goes back
                                            // to -1 and the broken-media drawable is shown.
                                            holder.image.setTag(-1);
                                            holder.image.setImageDrawable(recyclerView.getContext().getResources().getDrawable(R.drawable.img_broken_media));
                                        }
                                    } else {
                                        ImageTrayAdapter.this.loadImageInView(holder, request.getImage(), intent.getStringExtra("EXTRA_GENERATED_IMAGE_STRING"));
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    };
    private FFBrandingInfo brandingInfo;
    private final boolean includeAddMorePhotosButton;
    private final int targetSize;

    public ImageTrayAdapter(List<FFImage> images, int targetSize, boolean includeAddMorePhotosButton, AddMorePhotosListener addMorePhotosListener, boolean sendBroadcastForThumbnail, FFBrandingInfo brandingInfo) {
        this.mImages = images;
        this.targetSize = targetSize;
        // Decode size is half the item width in each direction, using integer division, so a
        // targetSize of 201 gives 100 by 100.
        this.mImageSize = new ImageSize(targetSize / 2, targetSize / 2);
        this.includeAddMorePhotosButton = includeAddMorePhotosButton;
        this.mAddMorePhotosListener = addMorePhotosListener;
        this.mSendBroadcastForThumbnail = sendBroadcastForThumbnail;
        this.mHandler = new Handler(Looper.getMainLooper());
        this.mImagesToViewHolders = new HashMap<>();
        this.mSyncRoot = new Object();
        this.brandingInfo = brandingInfo;
    }

    public int getItemViewType(int position) {
        // Type 0 is the add-more cell and exists only at position 0 when the button is enabled;
        // every other position is type 1.
        return (this.includeAddMorePhotosButton && position == 0) ? 0 : 1;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.image_tray_item, parent, false);
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        params.width = this.targetSize;
        itemView.setLayoutParams(params);
        // The image-tray layout is inflated for every type. For type 0 it is discarded and
        // replaced by the add-more layout. brandingInfo must be non-null when the button is
        // included, since its colour is read here.
        if (viewType != 0) {
            return new ViewHolder(itemView);
        }
        itemView = inflater.inflate(R.layout.add_more_image_tray, parent, false);
        params = itemView.getLayoutParams();
        params.width = this.targetSize;
        itemView.setLayoutParams(params);
        return new AddMorePhotosViewHolder(itemView, this.mAddMorePhotosListener, this.brandingInfo.getPrimaryBackgroundColor());
    }

    public void onBindViewHolder(RecyclerView.ViewHolder rvHolder, int position) {
        if (!(rvHolder instanceof AddMorePhotosViewHolder)) {
            ViewHolder holder = (ViewHolder) rvHolder;
            // Shifts past the add-more cell: with the button on, position 3 maps to image index 2;
            // with it off, the two are equal.
            int positionInArray = position - (this.includeAddMorePhotosButton ? 1 : 0);
            FFImage image = this.mImages.get(positionInArray);
            if (this.mSendBroadcastForThumbnail) {
                // mRecyclerView is dereferenced below, so binding in this mode relies on
                // onAttachedToRecyclerView having already stored it.
                synchronized (this.mSyncRoot) {
                    // Drop any earlier image mapped to this recycled holder
                    ArrayList<String> idsToRemove = new ArrayList<>();
                    for (String imageId : this.mImagesToViewHolders.keySet()) {
                        ViewHolder trackedHolder = this.mImagesToViewHolders.get(imageId);
                        if (trackedHolder.equals(holder)) {
                            idsToRemove.add(imageId);
                        }
                    }
                    for (String imageId : idsToRemove) {
                        this.mImagesToViewHolders.remove(imageId);
                    }
                    this.mImagesToViewHolders.put(image.getUniqueIdentifier(), holder);
                    // The cell shows the placeholder with tag -1 until the matching response
                    // arrives in mThumbnailBroadcastReceiver.
                    holder.image.setTag(-1);
                    holder.image.setImageDrawable(this.mRecyclerView.getContext().getResources().getDrawable(R.drawable.placeholder));
                    ImageRequest<Void> request = new ImageRequest<>(image, ImageRequest.ImageRequestType.IMAGE_TRAY_THUMBNAIL, null);
                    Intent intent = new Intent("ACTION_GET_IMAGE");
                    intent.putExtra("EXTRA_IMAGE_REQUEST", request);
                    LocalBroadcastManager.getInstance(this.mRecyclerView.getContext()).sendBroadcast(intent);
                }
            } else {
                String thumbnail = image.getThumbnailUrl();
                loadImageInView(holder, image, thumbnail);
            }
        }
    }

    private void loadImageInView(ViewHolder holder, FFImage image, String thumbnail) {
        String imagePath = thumbnail.startsWith("http") ? thumbnail : String.format("file://%s", thumbnail);
        ImageAware imageAware = new ImageViewAware(holder.image, false);
        CustomImageLoadingListener customImageLoadingListener = new CustomImageLoadingListener(holder, image, imageAware, mDisplayOptions, this.mImageSize);
        CustomImageLoadingProgressListener customImageLoadingProgressListener = new CustomImageLoadingProgressListener();
        ImageLoader.getInstance().displayImage(imagePath, imageAware, mDisplayOptions, this.mImageSize, customImageLoadingListener, customImageLoadingProgressListener);
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for its context, used to send requests, resolve drawables and reach
        // LocalBroadcastManager.
        this.mRecyclerView = recyclerView;
        if (this.mSendBroadcastForThumbnail) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_GET_IMAGE_RESPONSE");
            // Registered only in broadcast mode; the flag is final, so onDetachedFromRecyclerView
            // unregisters exactly when this registered.
            LocalBroadcastManager.getInstance(recyclerView.getContext()).registerReceiver(this.mThumbnailBroadcastReceiver, filter);
        }
    }

    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Clearing this makes responses that arrive after detach fail the null check in the
        // receiver.
        this.mRecyclerView = null;
        if (this.mSendBroadcastForThumbnail) {
            LocalBroadcastManager.getInstance(recyclerView.getContext()).unregisterReceiver(this.mThumbnailBroadcastReceiver);
        }
    }

    public int getItemCount() {
        // One extra slot for the add-more cell, so five images with the button gives 6.
        return this.mImages.size() + (this.includeAddMorePhotosButton ? 1 : 0);
    }

    public void updateImages(List<FFImage> images) {
        // Stores the caller's list reference as is, and notifyDataSetChanged rebinds every visible
        // cell against it.
        this.mImages = images;
        notifyDataSetChanged();
    }

    private void runOnUiThread(Runnable runnable) {
        // Posted through a main-looper handler, so the runnable always runs later on the UI
        // thread, even when called from it.
        this.mHandler.post(runnable);
    }
}
