package com.melvivik.android.etext.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.service.KeepAliveService;

/**
 * The screen after sign-in. It hosts the bookshelf, which reads the launch extras (bookid,
 * lastaccessedcourseid, page numbers) from this activity's intent, and starts the service that
 * keeps the session alive.
 */
public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // The bookshelf fragment is retained, so after recreation it is already there.
        if (getFragmentManager().findFragmentByTag(BookshelfFragment.FRAGMENT_TAG) == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.home_fragment_content, new BookshelfFragment(), BookshelfFragment.FRAGMENT_TAG)
                    .commit();
        }

        Intent keepAlive = new Intent(this, KeepAliveService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(keepAlive);
        } else {
            startService(keepAlive);
        }
    }
}
