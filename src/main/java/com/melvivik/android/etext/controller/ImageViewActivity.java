/*
 * Shows one downloaded image full-screen with pan and zoom, and keeps the download alive across
 * configuration changes. onCreate either reuses a decoded image from the retained Stash or starts
 * a download through the DataStore. The static ImageDownloadCompletion decodes the file with a
 * sample size fitted to the screen and hands the drawable back through handleNewImage.
 * setImageDrawable then installs the bitmap and, once the view has been laid out, builds the
 * ScrollViewController that onTouchEvent forwards gestures to. The Stash is the only state that
 * survives rotation.
 */
package com.melvivik.android.etext.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bignerdranch.android.view.BitmapScrollView;
import com.bignerdranch.android.view.ScrollViewController;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.util.Log;

import roboguice.activity.RoboActivity;

public class ImageViewActivity extends RoboActivity {

    /**
     * Null until resetSVC has run, so touches before the first image is shown are left unhandled.
     */
    private ScrollViewController<BitmapScrollView> scrollViewController;
    private BitmapScrollView imageView;
    private ProgressBar loadingIndicator;
    private Stash stash;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    
        setContentView(R.layout.image_view_activity);
        imageView = (BitmapScrollView)findViewById(R.id.image_view);
        loadingIndicator = (ProgressBar) findViewById(R.id.image_loading_indicator);

        String imageLocation = this.getIntent().getStringExtra("Asset Location");

        // A Stash retained from a configuration change carries the image, task and completion into
        // this new instance; a fresh one is made on first launch.
        stash = (Stash) getLastNonConfigurationInstance();
        if (stash == null) stash = new Stash();

        // The completion outlives the old activity, so it must be pointed at this instance before
        // any further callback reaches it.
        if (stash.imageDownloadCompletion != null) {
            stash.imageDownloadCompletion.setActivity(this);
        }

        if (stash.image != null) {
            
            handleNewImage(stash.image);
            
        
        } else {

            // A task already in the Stash is still running for a previous instance and will call
            // back here once rebound, so a second download is not started.
            if (stash.imageDownloadTask == null) {
                        
                stash.imageDownloadCompletion = new ImageDownloadCompletion(this);
                        
                DataStore data = ((PearsonApplication) getApplication()).getDataStore();
                if (!data.isOffline()) {
                    stash.imageDownloadTask = data.downloadDocumentAtUrl(imageLocation, stash.imageDownloadCompletion);
                
                } else {
                    // When offline, the location string is handed straight to the completion as a
                    // local file path, so decoding runs synchronously inside onCreate.
                    stash.imageDownloadCompletion.documentDownloaded(Uri.parse(imageLocation), imageLocation);
                }
            } 
            
        }
    }

    /**
     * If we're about to go away, cancel our async image download task.
     */
    @Override
    protected void onDestroy() {
        // A rotation also destroys the activity but keeps the Stash, so the task is cancelled and
        // the completion detached only when the user is actually leaving.
        if (isFinishing()) {
            if (stash.imageDownloadCompletion != null) stash.imageDownloadCompletion.setActivity(null);
            if (stash.imageDownloadTask != null) stash.imageDownloadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return stash;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return scrollViewController != null && scrollViewController.onTouchEvent(event);
    }

    /**
     * Handle a new image once it has been downloaded
     */
    void handleNewImage(BitmapDrawable image) {
        
        // Stored even when null, so a recreated activity takes the same branch and shows the error
        // again.
        stash.image = image;
       
        if (image != null && image.getBitmap() != null) {
            setImageDrawable(image);
        } else {
            Log.d("ImageViewActivity", "Image was empty");
            SimpleAlertDialogFragment frag = SimpleAlertDialogFragment.newInstance(R.string.image_viewer_title, R.string.error_image_not_downloaded);
            // Dismissing the error dialog finishes the activity, since there is nothing else to
            // show.
            frag.setOnDismissListener(dismissListener);
            frag.show(getFragmentManager(), "alert");
        }
        
        loadingIndicator.setVisibility(View.INVISIBLE);
    
    }
    
    private SimpleAlertDialogFragment.OnDismissListener dismissListener = new SimpleAlertDialogFragment.OnDismissListener() {

        @Override
        public void onDismiss() {
            finish();
        }
        
    };

    private Runnable resetSVC = new Runnable() {

        @Override
        public void run()
        {
            // Run through post so the view has been laid out and getWidth and getHeight report its
            // real size rather than zero.
            scrollViewController =
                new ScrollViewController<BitmapScrollView>(ImageViewActivity.this, imageView, imageView.getWidth(),
                        imageView.getHeight());
            scrollViewController.setScaleMode(ScrollViewController.ScaleMode.FIT_LARGEST);
        }
    };
        
    private void setImageDrawable(BitmapDrawable image) {
        // Clearing the task reference marks the download as done, so a later recreation reuses the
        // stored image.
        stash.imageDownloadTask = null;
        imageView.setBitmapDrawable(image);
        imageView.post(resetSVC);
    }

    /**
     * Static so it holds no implicit reference to an activity; the activity field is swapped by
     * setActivity across recreations and cleared on finish.
     */
    private static class ImageDownloadCompletion extends DocumentDownloadCompletion {

        /**
         * Images wider (landscape) or taller (portrait) than this many screen widths or heights
         * are downsampled when decoded.
         */
        private static float MAX_FACTOR = 1.5f;
        
        private ImageViewActivity activity;

        public ImageDownloadCompletion(ImageViewActivity activity_)
        {
            super(FormatPreference.File);
            activity = activity_;
        }

        public void setActivity(ImageViewActivity activity_) {
            activity = activity_;
        }
        
        @Override
        public void documentDownloaded(Uri imageUri, String path)
        {
            // A null path means the download failed, so a message is shown and the activity
            // closes.
            if (path == null) {
                Toast.makeText(activity, R.string.error_could_not_view_image, Toast.LENGTH_SHORT).show();
                activity.finish();
                return;
            }

            Display display = activity.getWindowManager().getDefaultDisplay();
            int screenWidth = display.getWidth();
            int screenHeight = display.getHeight();

            int sampleSize = 1;
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the image size into options without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            int bitmapWidth = options.outWidth;
            int bitmapHeight = options.outHeight;

            // Square images count as landscape and are judged by width.
            boolean isLandscape = bitmapWidth >= bitmapHeight;

            // Example: a 3000-pixel-wide landscape image on an 800-pixel screen exceeds 1200, so
            // sampleSize is (int)(3000 / 1200) = 2; an image within the limit keeps sampleSize 1.
            if (isLandscape && bitmapWidth > (screenWidth * MAX_FACTOR)) {
                
                sampleSize = (int)(bitmapWidth / (screenWidth * MAX_FACTOR));
            
            } else if (!isLandscape && bitmapHeight > (screenHeight * MAX_FACTOR)) {
            
                sampleSize = (int)(bitmapHeight / (screenHeight * MAX_FACTOR));
                
            }

            // A fresh Options object drops inJustDecodeBounds, so this decode returns pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;

            Bitmap bitmap;
            try {

                bitmap = BitmapFactory.decodeFile(path, options);

            } catch (OutOfMemoryError error) {
                
                // On running out of memory the decode is retried with the size divided by the
                // plain screen size; the 3000 by 800 example gives 3.
                if (isLandscape) {
                    sampleSize = bitmapWidth / screenWidth;
                } else {
                    sampleSize = bitmapHeight / screenHeight;
                }

                options.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeFile(path, options);
            }

            BitmapDrawable drawable = new BitmapDrawable(bitmap);

            // The activity is null once it has finished, in which case the decoded image is
            // dropped.
            if (activity != null) {
                activity.handleNewImage(drawable);
            } else {
                Log.d("ImageViewActivity", "activity or drawable was null; not setting image");
            }
        }

    }

    /**
     * Returned from onRetainNonConfigurationInstance, so one instance is shared by successive
     * activities across rotations.
     */
    private static class Stash {
        BitmapDrawable image;
        ImageDownloadCompletion imageDownloadCompletion;
        AsyncTask<?, ?, ?> imageDownloadTask;
    }

}
