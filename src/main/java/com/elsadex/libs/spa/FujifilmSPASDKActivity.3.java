package com.elsadex.libs.spa;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import com.elsadex.libs.spa.adapters.ImageTrayAdapter;
import com.elsadex.libs.spa.listeners.AddMorePhotosListener;
import com.elsadex.libs.spa.listeners.BraintreeCheckoutListener;
import com.elsadex.libs.spa.listeners.ImageTrayDragListener;
import com.elsadex.libs.spa.listeners.NewPauseOnScrollListener;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;
import com.elsadex.libs.spa.listeners.SPAUploadTaskListener;
import com.elsadex.libs.spa.models.LocationFixFailReason;
import com.elsadex.libs.spa.utils.SPAHelper;
import com.elsadex.libs.spa.utils.ThumbnailGenerationQueue;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FujifilmSPASDKActivity extends AppCompatActivity
        implements SPAUploadTaskListener,
        SPAThumbnailTaskListener,
        ImageTrayDragListener, AddMorePhotosListener ,BraintreeCheckoutListener,
        ToolbarManager.ToolbarManagerEventHandler {

    /**
     * Wrapped for concurrent access, but iteration still needs synchronized (images), as the
     * picker handler does.
     */
    private List<FFImage> images = Collections.synchronizedList(new ArrayList<FFImage>());
    /**
     * Images restored from a preserved cart that are not in images; getFFImagebyID searches here
     * second.
     */
    private final ArrayList<FFImage> imagesFromPreservedCart = new ArrayList<>();
    private boolean useBroadcastForThumbnail;

    private String newImageSet;

    // Holds the images that should be uploaded in a batch.
    private List<FFImage> mImagesToUploadNext;
    private LinkedHashMap<String, FFImage> mPrioritizedImages;
    private ThumbnailGenerationQueue mThumbnailQueue;
    private Context mContext;
    private final WebAppInterface webAppInterface = new WebAppInterface();
    private int mTotalImageCount;

    private boolean mGotLoctionResult;
    private RecyclerView mRecyclerView;
    private ImageTrayAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private boolean mShouldShowAddMorePhotosButton;
    /**
     * Only ever incremented here, so each new image gets a fresh index no matter how orderBy is
     * later renumbered.
     */
    private int highestImageIndex = 0;
    private boolean mShouldStartUploading;
    private String mInsetID;
    private FFBrandingInfo brandingInfo = null;


    private void onImagePickerFinished(ArrayList<FFImage> selectedImages) {
        Log.d("fujifilm.spa.sdk", String.format("Got %d images from the image picker", selectedImages.size()));
        int highestOrderBy = images.size();

        HashMap<String, FFImage> existingActive = new HashMap<>();
        HashMap<String, FFImage> existingInactive = new HashMap<>();

        synchronized (images) {
            // For PHOTOBOOK, images in the set that the picker did not return land in
            // existingInactive, so the deactivation loop below leaves them in the set.
            if (newImageSet.equals("PHOTOBOOK")) {
                for (FFImage image : images) {
                    if (selectedImages.contains(image) && image.getUserImageSet().contains(newImageSet)) {
                        existingActive.put(image.getUniqueIdentifier(), image);
                    } else {
                        existingInactive.put(image.getUniqueIdentifier(), image);
                    }
                }
            } else {
                for (FFImage image : images) {
                    if (image.getUserImageSet().contains(newImageSet)) {
                        existingActive.put(image.getUniqueIdentifier(), image);
                    } else {
                        existingInactive.put(image.getUniqueIdentifier(), image);
                    }
                }
            }

        }

        mShouldStartUploading = false;

        ArrayList<FFImage> uniqueSelectedImages = FujifilmSPASDKActivity.removeDuplicates(selectedImages);
        ArrayList<FFImage> imagesToBeAdded = new ArrayList<>();

        for (FFImage image : uniqueSelectedImages) {
            if (existingActive.containsKey(image.getUniqueIdentifier())) {
                if (image.getImageSource() != null && !image.getImageSource().isEmpty()) {
                    existingActive.get(image.getUniqueIdentifier()).setImageSource(image.getImageSource());
                }
                // Removing reselected images leaves existingActive holding only the ones the user
                // deselected.
                existingActive.remove(image.getUniqueIdentifier());
            } else if (existingInactive.containsKey(image.getUniqueIdentifier())) {
                FFImage existing = existingInactive.get(image.getUniqueIdentifier());
                existing.addUserImageSet(newImageSet);
                // Reactivated images go after every existing image, since highestOrderBy starts at
                // images.size().
                existing.orderBy = highestOrderBy++;

                if (image.getImageSource() != null && !image.getImageSource().isEmpty()) {
                    existing.setImageSource(image.getImageSource());
                }
            } else {
                image.orderBy = highestOrderBy++;
                image.index = highestImageIndex++;
                image.addUserImageSet(newImageSet);
                images.add(image);
                imagesToBeAdded.add(image);

                if (mShouldStartUploading) {
                    mImagesToUploadNext.add(image);
                }
            }
        }

        ArrayList<String> selectedImagesArrayList = new ArrayList<>();
        for (FFImage image: selectedImages){
            selectedImagesArrayList.add(image.getUniqueIdentifier());
        }
        String selectedImagesString = new Gson().toJson(selectedImagesArrayList);

        // Entries still here were active but not reselected, so they leave this image set while
        // staying in images.
        for (FFImage wasActive : existingActive.values()) {
            for (FFImage imageToDeactivate : images) {
                if (imageToDeactivate.getUniqueIdentifier().equals(wasActive.getUniqueIdentifier())) {
                    imageToDeactivate.removeUserImageSet(newImageSet);
                }
            }
        }
        String userImagesJsonString = serializeFFImages(imagesToBeAdded);
        // The JSON is inserted into a single-quoted JS string literal, so it must not contain an
        // unescaped single quote.
        String js = String.format(Locale.US, "fromAppGetUserImages('%s')", userImagesJsonString);

        evaluateJavaScriptOnUIThread(js);

        // sortAndNormalize renumbers orderBy on the shared FFImage objects, not only on the copy.
        List<FFImage> activeImages = filterByEnabled(sortAndNormalize(images));

        // Counts inactive images too, not just the ones shown in the tray.
        mTotalImageCount = images.size();
        mAdapter.updateImages(activeImages);

        String allImagesJsonString = serializeFFImages(images);
        // let web known about current photos
        js = String.format(Locale.US, "fromAppUpdateUserImages('%s')", allImagesJsonString);
        evaluateJavaScriptOnUIThread(js);

        // inform the web about added photos
        js = String.format(Locale.US, "fromAppImagesSelectedFromImagePicker('%s')", selectedImagesString);
        evaluateJavaScriptOnUIThread(js);

        // Only newly added images get thumbnails; reactivated ones are assumed to have them
        // already.
        if (imagesToBeAdded.size() > 0) {
            for (FFImage image : imagesToBeAdded) {
                mThumbnailQueue.enqueueImage(this, image, false);
            }
        }

        if (mShouldStartUploading) {
            startNextBatchOfUploads();
        }
    }

    private List<FFImage> filterByEnabled(List<FFImage> images) {
        List<FFImage> newImages = new ArrayList<>();
        for (FFImage image : images) {
            if (image.getUserImageSet().contains("GLOBAL")) {
                newImages.add(image);
            }
        }

        return newImages;
    }


    /**
     * Sorts a copy by orderBy, null first, then rewrites orderBy to 0..n-1. For example, orderBy
     * [5, null, 2] becomes [null, 2, 5], renumbered 0, 1, 2.
     */
    private List<FFImage> sortAndNormalize(List<FFImage> images) {
        List<FFImage> arrayCopy = new ArrayList<FFImage>(images);

        Collections.sort(arrayCopy, new Comparator<FFImage>() {
            @Override
            public int compare(FFImage lhs, FFImage rhs) {
                Integer lhsOrderBy = lhs.orderBy;
                Integer rhsOrderBy = rhs.orderBy;
                if (lhsOrderBy == null) {
                    if (rhsOrderBy == null)
                        return 0;
                    return -1;
                }

                if (rhsOrderBy == null) {
                    return 1;
                }

                return lhsOrderBy - rhsOrderBy;
            }
        });

        for (int i = 0; i < arrayCopy.size(); i++) {
            arrayCopy.get(i).orderBy = i;
        }

        return arrayCopy;
    }


    /**
     * An index of -1 marks an image that came from the preserved cart rather than the picker.
     */
    private void queuePendingUploadForMissingImage(FFImage image) {
        image.index = -1;
        mPrioritizedImages.put(image.getUniqueIdentifier(), image);
        imagesFromPreservedCart.add(image);
    }

    /**
     * Matches case-insensitively and returns null if neither list has the id.
     */
    private FFImage getFFImagebyID(String uid) {
        for (FFImage img : images) {
            if (img.getUniqueIdentifier().equalsIgnoreCase(uid)) {
                return img;
            }
        }

        for (FFImage pImg : imagesFromPreservedCart) {
            if (pImg.getUniqueIdentifier().equalsIgnoreCase(uid)) {
                return pImg;
            }
        }

        return null;
    }

    private void setupImageTray(int screenWidth) {
        int screenDensity = SPAHelper.GetScreenDesnsity(mContext);
        int spanCount = 6;
        // Denser screens show fewer, larger items. For example, 1080 px at density 320 gives 1080
        // / 5 = 216 px per item, which is also the tray height.
        if (screenDensity > 160) spanCount = 5;
        int itemSize = screenWidth / spanCount;

        mRecyclerView = (RecyclerView) findViewById(R.id.imageTray);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        ViewGroup.LayoutParams params = mRecyclerView.getLayoutParams();
        params.height = itemSize;
        mRecyclerView.setLayoutParams(params);

        mAdapter = new ImageTrayAdapter(sortAndNormalize(images), itemSize, mShouldShowAddMorePhotosButton, this, useBroadcastForThumbnail, brandingInfo);
        // Starts hidden. The adapter is only attached in showHideImageTray.
        mRecyclerView.setVisibility(View.GONE);
    }

    private void showHideImageTray(boolean show, int height, int top) {
        if (show) {
            mRecyclerView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = mRecyclerView.getLayoutParams();

            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) mRecyclerView.getLayoutParams();

            float scale = getResources().getDisplayMetrics().density;

            float webViewHeight = findViewById(R.id.webView).getHeight();
            // Web values are dp and the web view height is px. For example, 1800 - (400 + 100) * 3
            // = 300 px bottom margin.
            int bottomMargin = (int) (webViewHeight - (top + height) * scale);

            // the px used from web is actually dp, so conversion to px is needed before we render it on screen.
            marginParams.setMargins(0, 0, 0, bottomMargin);

            height = (int) (height * scale);
            if (params.height != height) {
                params.height = height;
                // Detached before resizing. A new adapter is built for the new item size and
                // attached below.
                mRecyclerView.setAdapter(null);
                mRecyclerView.setLayoutParams(params);
                mAdapter = new ImageTrayAdapter(filterByEnabled(sortAndNormalize(images)), height, mShouldShowAddMorePhotosButton, this, useBroadcastForThumbnail, brandingInfo);
            }
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            // A listener is added on every show; hiding clears them all.
            mRecyclerView.addOnScrollListener(new NewPauseOnScrollListener(ImageLoader.getInstance(),
                    true, false));
        } else {
            mRecyclerView.clearOnScrollListeners();
            mRecyclerView.setAdapter(null);
            mRecyclerView.setVisibility(View.GONE);

            ImageLoader.getInstance().clearMemoryCache();
        }
        // Thumbnail generation pauses while the tray is visible and resumes when it is hidden.
        if (mThumbnailQueue != null) {
            if (show)
                mThumbnailQueue.pause();
            else
                mThumbnailQueue.resume();
        }
    }

    /**
     * Last aperture bounds in dp. The single-aperture branch of onDragComplete reuses them.
     */
    private float mFromWebApertureX = 0;
    private float mFromWebApertureY = 0;
    private float mFromWebApertureWidth = 0;
    private float mGetFromWebApertureHeight = 0;
    private JSONArray mFromWebBoundsOfApertures;

    @Override
    public void onDragComplete(float x, float y, int position) {
        // Touch coordinates are px; aperture bounds from the web are dp.
        float scale = getResources().getDisplayMetrics().density;
        x /= scale;
        y /= scale;

        // With two or more apertures, the first one containing the drop wins. A malformed entry is
        // logged and skipped. Otherwise the stored bounds and mInsetID are used with aperture 0.
        if (mFromWebBoundsOfApertures != null && mFromWebBoundsOfApertures.length() > 1) {
            for (int i = 0; i < mFromWebBoundsOfApertures.length(); i++) {
                try {
                    JSONObject bounds = mFromWebBoundsOfApertures.getJSONObject(i);
                    mFromWebApertureX = BigDecimal.valueOf(bounds.getDouble("x")).floatValue();
                    mFromWebApertureY = BigDecimal.valueOf(bounds.getDouble("y")).floatValue();
                    mFromWebApertureWidth = BigDecimal.valueOf(bounds.getDouble("w")).floatValue();
                    mGetFromWebApertureHeight = BigDecimal.valueOf(bounds.getDouble("h")).floatValue();
                    String InsetID = String.valueOf(bounds.getString("id"));

                    // Edges are inclusive.
                    if ((x >= mFromWebApertureX && x <= (mFromWebApertureX + mFromWebApertureWidth)) && (y >= mFromWebApertureY && y <= (mFromWebApertureY + mGetFromWebApertureHeight))) {
                        // A position of -1 means no tray item; the scan still stops at the
                        // containing aperture.
                        if (position != -1) {

                            webAppInterface.getHiResImageData(String.valueOf(position), false, i, InsetID);
                        }
                        break;
                    }
                } catch (JSONException e) {
                    Log.d("fujifilm.spa.sdk", "JSON Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } else {
            if ((x >= mFromWebApertureX && x <= (mFromWebApertureX + mFromWebApertureWidth)) && (y >= mFromWebApertureY && y <= (mFromWebApertureY + mGetFromWebApertureHeight))) {
                if (position != -1) {

                    webAppInterface.getHiResImageData(String.valueOf(position), false, 0, mInsetID);
                }
            }
        }
    }

    @Override
    public void onAddMorePhotosTapped() {
        String js = "fromAppRequestImagesInCart()";

        evaluateJavaScriptOnUIThread(js);
    }

    private boolean webSiteDidFinishLoading = false;

    /**
     * Runs on the Timer thread. It reports only if loading has not finished by then.
     */
    private final class webViewLoadTimeoutTask extends TimerTask {
        @Override
        public void run() {
            if (!webSiteDidFinishLoading) {
                putUpMessage(FFSDKStatusCode.SERVER_UNAVAILABLE);
            }
        }
    }

    private Timer mLocationRequestTimeoutTimer;

    private final class locationRequestTimeoutTask extends TimerTask {
        @Override
        public void run() {
            Log.w("fujifilm.spa.sdk", "Location request timed out :(");
            // Failure is reported only without a prior result, but the listener and timer are
            // always stopped. A cancelled Timer cannot be scheduled again.
            if (!mGotLoctionResult) {
                onGetLocationFail(LocationFixFailReason.ERROR);
            }
            stopLocationListener();
            mLocationRequestTimeoutTimer.cancel();
            mLocationRequestTimeoutTimer.purge();
        }
    }
}
