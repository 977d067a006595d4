/*
 * Hosts the settings screens and builds the result returned to the caller. One reused Intent
 * carries the Course Changed and Text Audio Changed flags, and each change calls setResult again
 * with it. Course actions from the fragments go to the data store with a callback. When a callback
 * fires, it refreshes MasterFragment and the CourseListFragment found by its class-name tag.
 * Saving a course can lead to setting it active through SaveCourseCallback, whose result refreshes
 * the master fragment. On resume, an offline data store shows a dialog whose OK button closes the
 * activity.
 */
package com.melvivik.android.etext.controller.settings;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.JoinCourseResponse;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.callbacks.ActiveCourseCallback;

import roboguice.activity.RoboActivity;

public class SettingsActivity extends RoboActivity
{
    /**
     * One-shot flag: set on each onCreate and cleared by the first isFirstLaunch call.
     */
    private boolean firstLaunch;
    /**
     * Extras build up on this one Intent, so a flag set to true stays true in the result until the
     * activity ends.
     */
    private Intent resultIntent = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        // Defaults the result to RESULT_OK with Course Changed false, so the caller gets the key
        // even when nothing changes.
        resultIntent.putExtra("Course Changed", false);
        setResult(RESULT_OK, resultIntent);

        GAManager.sendEvent("Book", "Settings accessed", "Settings");

        Log.d("ANDROID-266", "firstLaunch == true");

        firstLaunch = true;

        FragmentManager fm = getFragmentManager();
        MasterFragment masterFragment = getMasterFragment();

        // After recreation the fragment manager restores the master fragment, so a new one is
        // added only when none is found; adding again would stack a second copy.
        if (masterFragment == null)
        {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.settings_activity_master_fragment, MasterFragment.newInstance());
            ft.commit();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        PearsonApplication application = (PearsonApplication)getApplication();

        // Checked on every resume, so coming back to the screen while offline shows the dialog
        // again.
        if (application.getDataStore().isOffline())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.info);
            builder.setMessage(R.string.you_appear_to_be_offline_message);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> SettingsActivity.this.finish());

            builder.create().show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings_options, menu);

        // Create the done button
        MenuItem doneButton = menu.findItem(R.id.settings_menu_done);

        // The menu item shows this Button as its action view, and the Button's own listener
        // finishes the activity.
        Button button = new Button(this);
        button.setText(R.string.done);
        button.setOnClickListener(doneButtonClick);
        doneButton.setActionView(button);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.settings_menu_done) {
            this.finish();
        }

        // Returns true for every item, so no selection is passed on.
        return true;
    }

    private MasterFragment getMasterFragment() {
        return (MasterFragment)getFragmentManager().findFragmentById(R.id.settings_activity_master_fragment);
    }

    public void joinCourse(Course course)
    {
        // The result is flagged before the request is sent, so the caller sees the change even if
        // the activity closes before the callback.
        resultIntent.putExtra("Course Changed", true);
        setResult(RESULT_OK, resultIntent);

        PearsonApplication application = (PearsonApplication) getApplication();
        application.getDataStore().joinCourse(course, new JoinCourseCallback());
        getFragmentManager().popBackStack();

        // Relies on CourseListFragment having been added with its class name as tag; the progress
        // stays on until JoinCourseCallback refreshes the list.
        CourseListFragment courseListFragment = (CourseListFragment)getFragmentManager().findFragmentByTag(CourseListFragment.class.getName());
        courseListFragment.showProgress(true);
    }

    public void setActiveCourse(Course course)
    {
        resultIntent.putExtra("Course Changed", true);
        setResult(RESULT_OK, resultIntent);

        PearsonApplication application = (PearsonApplication)getApplication();
        UserBook userBook = application.getCurrentBook().getUserBook();
        // Sends the course with the current book's id and edition id; SettingsActiveCourseCallback
        // refreshes the master fragment when it returns.
        application.getDataStore().setActiveCourse(course, userBook.getBook().getBookId(), userBook.getBook().getBookEditionId(), new SettingsActiveCourseCallback());
    }

    public void exitCourseEditor(Course course, boolean newCourse)
    {
        Log.d("ANDROID-266", "SA:exitCourseEditor");

        String courseString = course.getCourseNameForDisplay(this);

        // Looked up before popBackStack, so the same fragment gets the progress call afterwards.
        CourseListFragment courseListFragment = (CourseListFragment)getFragmentManager().findFragmentByTag(CourseListFragment.class.getName());
        Log.d("ANDROID-266", "SA:exitCourseEditor popBackStack()");
        getFragmentManager().popBackStack();

        // Only a course that has a display name and is not self-study is saved. A new course is
        // first stored as the book's pending active course. The progress stays on until
        // SaveCourseCallback refreshes the list.
        if (!TextUtils.isEmpty(courseString) && !course.isSelfStudy())
        {
            PearsonApplication application = (PearsonApplication) getApplication();
            if (newCourse)
            {
                Log.d("ANDROID-266", "SA:exitCourseEditor newCourse = true");
                application.getCurrentBook().setPendingActiveCourse(course);
            }

            Log.d("ANDROID-266", "SA:exitCourseEditor saveCourse()");
            application.getDataStore().saveCourse(course, new SaveCourseCallback());

            Log.d("ANDROID-266", "SA:exitCourseEditor showProgress()");
            courseListFragment.showProgress(true);
        }
        else
        {
            Log.d("ANDROID-266", "SA:exitCourseEditor dont show progress");
            courseListFragment.showProgress(false);
        }
    }

    public void textAudioChanged()
    {
        // Called from the audio checkbox listener in PersonalSettingsFragment.
        resultIntent.putExtra("Text Audio Changed", true);
        setResult(RESULT_OK, resultIntent);
    }

    private View.OnClickListener doneButtonClick = view -> SettingsActivity.this.finish();

    private void refreshMasterFragment(int userCourseId)
    {
        MasterFragment masterFragment = getMasterFragment();

        // An id of 0 means no course, so the master fragment is left as it is; a missing fragment
        // is also skipped.
        if (userCourseId != 0 && masterFragment != null) {
            masterFragment.updateCourseInfo();
        }
    }

    private void refreshCourseListFragment() {
        CourseListFragment courseListFragment = (CourseListFragment)getFragmentManager().findFragmentByTag(CourseListFragment.class.getName());

        if (courseListFragment != null) {
            Log.d("ANDROID-266", "SA:SaveCourseCallback: CourseListFragment.refreshCourses()");
            courseListFragment.refreshCourses();
        }
    }

    /**
     * Returns true to the first caller after onCreate and false to every caller after that.
     */
    public boolean isFirstLaunch()
    {
        if (firstLaunch)
        {
            firstLaunch = false;
            return true;
        }

        return false;
    }

    public class JoinCourseCallback
    {
        public void courseJoined(JoinCourseResponse response)
        {
            // A null response skips the master refresh, but the course list is still refreshed.
            if (response != null)
            {
                int userCourseId = response.getUserCourseId();
                refreshMasterFragment(userCourseId);
            }
            
            refreshCourseListFragment();
        }
    }

    public class SettingsActiveCourseCallback extends ActiveCourseCallback
    {
        @Override
        public void activeCourseSet(int userCourseId)
        {
            refreshMasterFragment(userCourseId);
        }
    }

    public class SaveCourseCallback
    {
        public void courseSaved(Course.CourseList courses, Course activeCourse)
        {
            Log.d("ANDROID-266", "SA:SaveCourseCallback");

            // A non-null active course goes on to setActiveCourse, which flags Course Changed and
            // later refreshes the master fragment.
            if (activeCourse != null)
            {
                Log.d("ANDROID-266", "SA:SaveCourseCallback: activeCourse != null");
                setActiveCourse(activeCourse);
            }

            refreshCourseListFragment();
        }
    }
}
