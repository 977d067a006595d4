/*
 * Lists the user's courses for the current book and lets one be chosen as the active course.
 * Courses are fetched asynchronously from the application's data store into the shared courses
 * list. In that list, the entry matching the book's active course is replaced by the active Course
 * object itself, and then the adapter is rebuilt. The adapter reads that same list and marks the
 * row whose id matches the active course, and tapping a row's radio image calls
 * SettingsActivity.setActiveCourse. Instructors can add or edit courses through
 * CourseEditorFragment unless the application flag checked in onCreateView is set; other users get
 * a join-course screen.
 */
package com.melvivik.android.etext.controller.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.callbacks.CourseListCallback;

import java.util.ArrayList;
import java.util.List;

public class CourseListFragment extends Fragment {
    
    private Button newCourseOrJoinCourseButton;
    private ListView courseList;
    private ProgressBar progressBar;
    /**
     * Shared by the retrieval callback and the adapter. The adapter's getCount and getItem read it
     * directly, so changes appear only after the adapter is notified or replaced.
     */
    List<Course> courses;
    private boolean isInstructor;
    private int selectedCourse;
    ActiveBook activeBook;
    
    public static CourseListFragment newInstance(boolean isInstructor) {
        CourseListFragment f = new CourseListFragment();
        
        Bundle args = new Bundle();
        args.putBoolean("isInstructor", isInstructor);
        f.setArguments(args);
        
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isInstructor = getArguments().getBoolean("isInstructor");
        courses = new ArrayList<>();
        // Retained so the courses list survives activity recreation, which lets onCreateView skip
        // the fetch.
        setRetainInstance(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings_course_list_fragment, null);
        newCourseOrJoinCourseButton = (Button) root.findViewById(R.id.new_course_join_course_button);
        courseList = (ListView) root.findViewById(R.id.course_list);
        progressBar = (ProgressBar) root.findViewById(R.id.course_list_progressbar);
        
        // When this application flag is set, the add/join button is hidden, and the item click
        // listener applies the same check to block editing.
        if (((PearsonApplication) getActivity().getApplication()).isEcollege()) {
            newCourseOrJoinCourseButton.setVisibility(View.GONE);
        } else {
            
            if (!isInstructor) {
                newCourseOrJoinCourseButton.setText(R.string.join_course);
                newCourseOrJoinCourseButton.setOnClickListener(v -> joinCourse());
            } else {
                newCourseOrJoinCourseButton.setText(R.string.add_new_course);
                newCourseOrJoinCourseButton.setOnClickListener(v -> editCourse(null));
            }
        }
        
        // Keeps the retained list unless it is empty or SettingsActivity reports a first launch.
        // Otherwise a fetch starts, and onResume meanwhile attaches the current, possibly empty,
        // list.
        if (!((SettingsActivity) getActivity()).isFirstLaunch() && courses != null && !courses.isEmpty()) {
            return root;
        }
        refreshCourses();

        
        return root;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (courseList != null) {
            // Setting a new adapter on each resume redraws every row, so the checkmark reflects
            // the book's active course at that moment.
            courseList.setAdapter(new CourseListAdapter());
        }
    }
    
    private void joinCourse() {
        JoinCourseFragment joinCourse = JoinCourseFragment.newInstance();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace together with a back-stack entry means pressing back returns to this list.
        fragmentTransaction.replace(R.id.settings_activity_detail_fragment, joinCourse);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.addToBackStack(CourseListFragment.class.getName());
        fragmentTransaction.commit();
    }
    
    private void editCourse(Course course) {
        // A null course means adding one: the editor receives newCourse as true, and setCourse
        // creates a fresh available Course.
        CourseEditorFragment setCourseEditor = CourseEditorFragment.newInstance(course == null);
        setCourseEditor.setCourse(course);
        
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The editor is added and this fragment removed in one transaction with a back-stack
        // entry, so pressing back undoes both.
        fragmentTransaction.add(R.id.settings_activity_detail_fragment, setCourseEditor);
        fragmentTransaction.remove(this);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
    
    public void refreshCourses() {
        Log.d("ANDROID-266", "CLF:refreshCourses");
        // The progress bar is shown before the fetch; only the retrieval callback hides it again.
        showProgress(true);
        
        Activity a = getActivity();
        if (a != null) {
            Log.d("ANDROID-266", "CLF:refreshCourses activity != null");
            PearsonApplication pa = (PearsonApplication) a.getApplication();
            // The fetch is scoped to the current book's user book, and the results arrive in
            // CourseListFragmentCourseCallback.
            pa.getDataStore().getMyCourses(new CourseListFragmentCourseCallback(), pa.getCurrentBook().getUserBook());
            
        }
    }
    
    public class CourseListFragmentCourseCallback extends CourseListCallback {
        
        @Override
        public void courseListRetrieved(Course.CourseList courseList) {
            Log.d("ANDROID-266", "CLFCC clearing courses and adding list");
            // The list is replaced before the activity check, so the retained list gets the new
            // courses even while the fragment is detached.
            courses.clear();
            courses.addAll(courseList.getCourses());
            // replace the matching entry with the active course held by the current book
            Log.d("ANDROID-266", "CLFCC getting activeCourse");
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activeBook = ((PearsonApplication) activity.getApplication()).getCurrentBook();
            Course activeCourse = activeBook.getActiveCourse();
            for (int i = 0; i < courses.size(); i++) {
                Course indexCourse = courses.get(i);
                // Entries are matched by id, and the match is replaced with the book's own active
                // Course so the list and the book share one instance.
                if (indexCourse.getCourseId() == activeCourse.getCourseId()) {
                    Log.d("ANDROID-266", "CLFCC found active course, removing old and adding updated one");
                    courses.remove(i);
                    courses.add(i, activeCourse);
                    selectedCourse = courses.indexOf(indexCourse);
                }
                
            }
            showProgress(false);
            // After the progress bar is hidden, a fresh adapter is set instead of notifying the
            // old one.
            CourseListFragment.this.courseList.setAdapter(new CourseListAdapter());
        }
        
    }
    
    /**
     * The null checks let this run before the views exist. The list uses INVISIBLE rather than
     * GONE so the layout keeps its space.
     */
    public void showProgress(boolean show) {
        Log.d("ANDROID-266", "CLF:showProgress - " + show);
        if (show) {
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            if (courseList != null) courseList.setVisibility(View.INVISIBLE);
        } else {
            if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
            if (courseList != null) courseList.setVisibility(View.VISIBLE);
        }
    }
    
    public class CourseListAdapter extends ArrayAdapter<Course> {
        public CourseListAdapter() {
            super(CourseListFragment.this.getActivity(), R.layout.settings_course_list_item);
        }
        
        @Override
        public int getCount() {
            // The count comes from the fragment's list, not from the ArrayAdapter's own storage,
            // which is never filled; getItem and getView read the same list.
            return CourseListFragment.this.courses.size();
        }
        
        @Override
        public Course getItem(int position) {
            return courses.get(position);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View courseView = convertView;
            // Recycled rows are reused, and each field is set again below so no data from an
            // earlier row remains.
            if (courseView == null) {
                courseView = LayoutInflater.from(CourseListFragment.this.getActivity())
                        .inflate(R.layout.settings_course_list_item, parent, false);
            }
            TextView courseTitle = (TextView) courseView.findViewById(R.id.course_title);
            TextView courseId = (TextView) courseView.findViewById(R.id.course_id);
            TextView courseSection = (TextView) courseView.findViewById(R.id.course_section);
            ImageView selectButton = (ImageView) courseView.findViewById(R.id.course_select_radiobutton);
            
            Course course = CourseListFragment.this.courses.get(position);
            String courseTitleStr = course.getCourseNameForDisplay(getContext());
            String sectionNameStr = course.getSectionNameForDisplay(getContext());
            
            courseTitle.setText(courseTitleStr);
            courseId.setText(
                    CourseListFragment.this.getString(R.string.etext_course_id) + ": " + course.getDisplayCourseIdForDisplay(getContext()));
            
            // For a course titled Math, the row shows the course label, a colon and Math, and adds
            // " - A" only when the section name is A.
            if (TextUtils.isEmpty(sectionNameStr)) {
                courseSection.setText(CourseListFragment.this.getString(R.string.course) + ": " + courseTitleStr);
            } else {
                courseSection.setText(
                        CourseListFragment.this.getString(R.string.course) + ": " + courseTitleStr + " - " + sectionNameStr);
            }
            
            // The active course is read from the current book for each row rather than from
            // selectedCourse, so the checkmark follows the book.
            activeBook = ((PearsonApplication) getActivity().getApplication()).getCurrentBook();
            Course activeCourse = activeBook.getActiveCourse();
            if (course.getCourseId() == activeCourse.getCourseId()) {
                selectButton.setBackgroundResource(R.drawable.circle_check);
            } else {
                selectButton.setBackgroundResource(R.drawable.circle_nocheck);
            }
            
            // Each bind creates a new listener carrying this row's position, so a recycled view
            // selects the course it currently shows.
            selectButton.setOnClickListener(new SelectCourseButtonListener(position));
            
            return courseView;
        }
        
        private class SelectCourseButtonListener implements View.OnClickListener {
            
            private int position;
            
            public SelectCourseButtonListener(int position) {
                this.position = position;
            }
            
            @Override
            public void onClick(View v) {
                // The course at this position goes to setActiveCourse, then the adapter is
                // notified so every row recomputes its checkmark.
                CourseListFragment.this.selectedCourse = position;
                ((SettingsActivity) getActivity()).setActiveCourse(CourseListFragment.this.courses.get(selectedCourse));
                
                final CourseListAdapter adapter = (CourseListAdapter) courseList.getAdapter();
                adapter.notifyDataSetChanged();
            }
            
        }
        
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Item clicks are bound here because courseList already exists once onCreateView has run.
        courseList.setOnItemClickListener(courseClickListener);
    }
    
    private AdapterView.OnItemClickListener courseClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only instructors, and only while the application flag is clear, open the editor for
            // the tapped course; taps from anyone else do nothing.
            if (!((PearsonApplication) getActivity().getApplication()).isEcollege() && isInstructor) {
                editCourse(courses.get(position));
            }
        }
    };

}
