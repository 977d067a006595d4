/*
 * Shows a single image fetched from a URL passed in the intent, inside a dialog that can be
 * dismissed by touching outside it. onCreate starts the download with a Drawable format
 * preference, and the inner completion puts the result on the ImageView when it arrives.
 */
package com.melvivik.android.etext.controller;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.TouchOutsideDismissableDialog;

public class ImageViewDialog extends TouchOutsideDismissableDialog
{
    private ImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_view_dialog);

        image = ((ImageView) findViewById(R.id.image));
        String url = getIntent().getStringExtra("Image URL");
        PearsonApplication app = (PearsonApplication) this.getApplication();

        AsyncTask<?, ?, ?> task = app.getDataStore().downloadDocumentAtUrl(url, new StreamDownloadCompletion());

        // The task is handed to the superclass's pending-task list rather than kept in a field
        // here.
        addPendingTask(task);
    }

    private class StreamDownloadCompletion extends DocumentDownloadCompletion
    {

        public StreamDownloadCompletion()
        {
            super(FormatPreference.Drawable);
        }

        @Override
        public void documentDownloaded(Drawable drawable)
        {
            // A failed download leaves the image view empty and only logs.
            if (drawable == null) {
                Log.d("Pearson ImageViewDialog", "Image was not downloaded successfully");
                return;
            }

            image.setImageDrawable(drawable);
            image.invalidate();
        }
    }

    @Override
    public Stash getStash()
    {
        // A new Stash on each call, so this dialog carries nothing of its own across recreation.
        return new Stash();
    }
}
