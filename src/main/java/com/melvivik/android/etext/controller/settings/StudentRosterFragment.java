/*
 * Shows a course's students in a list and lets the user email one student by tapping a row, or
 * switch to an edit mode where rows are ticked and the ticked students are emailed together or
 * removed from the course after confirmation. The roster comes from the application's data store:
 * each fetch clears and refills the shared students list and installs a fresh adapter, and a
 * removal callback triggers another fetch. Selection is kept as a set of list positions, so it is
 * cleared whenever edit mode starts and after a removal.
 */
package com.melvivik.android.etext.controller.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.ConfirmationDialogFragment;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.CourseRoster;
import com.melvivik.android.etext.model.CourseRoster.CourseRosterList;
import com.melvivik.android.etext.view.PlainToggleButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This fragment shows the Student Roster list.
 *
 */
public class StudentRosterFragment extends Fragment {

    private static String CONFIRM_REMOVE_STUDENT_DIALOG = "ConfirmRemoveStudentDialog";
    // this is the list of all students
    private List<CourseRoster> students;
    /**
     * True while edit mode is on; set from the edit toggle and, because the instance is retained,
     * still set when the view is rebuilt.
     */
    private boolean editing;
    /**
     * Positions into students of the ticked rows; only meaningful while editing, and reset when
     * edit mode starts or students are removed.
     */
    private HashSet<Integer> selectedStudents;
    private PlainToggleButton editDoneToggle;
    private Button sendEmailToSelectedButton;
    private Button removeSelectedFromRosterButton;
    private ListView studentList;
    private View emptyRosterMessage;
    private View editOptions;
    private ProgressBar loadingIndicator;
    /**
     * Refreshed in onCreate and onCreateView so email launches and toasts go through the current
     * host activity.
     */
    Activity activity;

    /** Use this factory method to create a new instance of this fragment. **/
    public static StudentRosterFragment newInstance(CourseRosterList courseRosterList) {
        StudentRosterFragment fragment = new StudentRosterFragment();
        Bundle args = new Bundle();

        // Without a list no argument is stored, and onCreate then falls back to an empty roster.
        if (courseRosterList != null) {
            args.putParcelable("student list", courseRosterList);
        }

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the same key newInstance wrote; whatever is shown first is replaced once
        // refreshRoster's callback arrives.
        CourseRosterList courseRosterList = getArguments().getParcelable("student list");
        if (courseRosterList == null) {
            students = new ArrayList<>();
        }
        else {
            students = courseRosterList.getCourseRosters(); 
        }
        
        new StudentListAdapter();
        selectedStudents = new HashSet<>();
        this.activity = getActivity();
        // Keeps fields such as editing and selectedStudents across configuration changes, which
        // onCreateView relies on to restore edit mode.
        setRetainInstance(true);
    }

    /**
     * set the content of the fragment (view)
     **/
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_student_roster_fragment, container, false);

        TextView emptyListMessage = (TextView) v.findViewById(R.id.student_roster_fragment_empty_list_message);
        studentList = (ListView)v.findViewById(R.id.student_roster_list_listview);
        emptyRosterMessage = v.findViewById(R.id.student_roster_fragment_empty_list_message);
        editOptions = v.findViewById(R.id.edit_options);
        sendEmailToSelectedButton = (Button) v.findViewById(R.id.send_email_to_selected_button);
        removeSelectedFromRosterButton = (Button) v.findViewById(R.id.remove_selected_from_roster_button);
        loadingIndicator = (ProgressBar)v.findViewById(R.id.roster_loading_indicator);
        editDoneToggle = (PlainToggleButton) v.findViewById(R.id.student_roster_edit_togglebutton);
        v.findViewById(R.id.student_roster_edit_togglebutton).setOnClickListener(new OnRosterEditToggleButtonClicked());
        this.activity = getActivity();

        studentList.setOnItemClickListener(new OnStudentListClickedListener());
        sendEmailToSelectedButton.setOnClickListener(new OnSendEmailToSelectedClicked());
        removeSelectedFromRosterButton.setOnClickListener(new OnRemoveSelectionFromRosterClicked());
        // Hides the edit toggle for LMS courses; the roster callback applies the same check again
        // each time data arrives.
        if (!isEditingAllowed()) {
            editDoneToggle.setVisibility(View.GONE);
        }

        // Restores edit mode for a retained instance whose view was recreated, enabling the option
        // buttons only if something is still ticked.
        if ( editing ) {
            editOptions.setVisibility(View.VISIBLE);
            enableEditOptions(selectedStudents.size() > 0);
        }

        // ask the data store to refresh the students (roster)
        refreshRoster();
        return v;
    }



    /**
     * Editing is allowed unless the current book's active course is an LMS course; having no book
     * or no active course both count as allowed.
     */
    private boolean isEditingAllowed() {
        Course activeCourse = null;

        ActiveBook book = ((PearsonApplication) getActivity().getApplication()).getCurrentBook();
        if ( book != null ) {
            activeCourse = book.getActiveCourse();
        }

        return activeCourse == null || !activeCourse.isLmsCourse();

    }


    /**
     * notification that the activity has been created
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /** called when a student is selected/unselected **/
    private void toggleStudentSelected(int position) {
        // Example: tapping position 3 twice adds 3 and then removes it, leaving the set as before;
        // the option buttons are enabled only while the set is non-empty.
        if (selectedStudents.contains(position) ){
            selectedStudents.remove(new Integer(position));
        }
        else {
            selectedStudents.add(new Integer(position));
        }

        if ( selectedStudents.size() == 0 ) {
            enableEditOptions(false);
        }
        else {
            enableEditOptions(true);
        }

        // Notifying the adapter makes the ListView rebind every visible row, so the check
        // marks and decorations reflect the new selection.
        ((ArrayAdapter<?>) studentList.getAdapter()).notifyDataSetChanged();
    }

    /** trigger an email client with the emails **/
    private void emailStudents(String[] emails) {
        // Hands the addresses to an app that handles ACTION_SEND, through the host activity; one
        // address for a row tap, several for the ticked set.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
        activity.startActivity(emailIntent);
    }

    /** custom Array Adapter for Student List **/
    private class StudentListAdapter extends ArrayAdapter<CourseRoster> {
        /**
         * Wraps the students field directly, so clearing and refilling that list changes what this
         * adapter shows.
         */
        public StudentListAdapter() {
            super(getActivity(), R.layout.settings_student_roster_list_item, students);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // if we weren't given a view, inflate one
            if (convertView == null) {
                convertView = (LinearLayout)LayoutInflater.from(getActivity())
                        .inflate(R.layout.settings_student_roster_list_item, parent, false);
            }

            // A recycled row gets a new selection listener on every bind, so the stored position
            // always matches the student the row now shows.
            TextView name = (TextView) convertView.findViewById(R.id.student_name);
            TextView email = (TextView) convertView.findViewById(R.id.student_email);
            ImageView emailDecoration = (ImageView)convertView.findViewById(R.id.student_roster_email_decoration);
            ImageView selectionDecoration = (ImageView)convertView.findViewById(R.id.student_roster_selection_decoration);

            // listen for clicks to toggle selection of students
            selectionDecoration.setOnClickListener(new OnSelectionDecorationClicked(position));

            // Fill the view
            CourseRoster courseRoster = students.get(position);
            name.setText(courseRoster.getFirstName()+" "+courseRoster.getLastName());
            email.setText(courseRoster.getEmailAddress());

            // Outside edit mode each row shows the email decoration; in edit mode it shows a
            // checked or unchecked circle depending on whether its position is in
            // selectedStudents.
            if ( !editing ) {
                // show email decoration, hide select decoration
                emailDecoration.setVisibility(View.VISIBLE);
                selectionDecoration.setVisibility(View.GONE);
            }
            else {
                if ( selectedStudents.contains(new Integer(position)) ) {
                    selectionDecoration.setVisibility(View.VISIBLE);
                    emailDecoration.setVisibility(View.GONE);
                    selectionDecoration.setImageResource(R.drawable.circle_check);
                }
                else {
                    selectionDecoration.setVisibility(View.VISIBLE);
                    emailDecoration.setVisibility(View.GONE);
                    selectionDecoration.setImageResource(R.drawable.circle_nocheck);
                }
            }

            return convertView;
        }
    }

    /** handle clicking on the rows of the table **/
    class OnStudentListClickedListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Row taps toggle selection in edit mode and otherwise email that single student.
            if (editing) {
                toggleStudentSelected(position);
            }
            else{
                emailStudents(new String[]{students.get(position).getEmailAddress()});
            }
        }
    }

    /** handle clicking on the edit toggle button **/
    class OnRosterEditToggleButtonClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Edit state follows the toggle's checked state after the click.
            editing = ((PlainToggleButton)v).isChecked();

            // state based on of the button
            if ( editing ) {
                // Entering edit mode starts from an empty selection with both option buttons
                // disabled.
                selectedStudents.clear();
                enableEditOptions(false);
                editOptions.setVisibility(View.VISIBLE);
            }
            else {
                editOptions.setVisibility(View.GONE);
            }

            // Setting the same adapter again makes the list rebuild its rows, so every row
            // switches between the email and selection decorations.
            studentList.setAdapter(studentList.getAdapter());
        }
    }

    /** handle clicking on the email option button **/
    class OnSendEmailToSelectedClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The array is sized to the selection count and filled in the set's iteration order,
            // which need not follow row order; e.g. positions 0 and 4 give two addresses.
            String[] emails = new String[selectedStudents.size()];

            int i = 0;
            for(Integer position : selectedStudents) {
                CourseRoster student = students.get(position.intValue());
                emails[i++] = student.getEmailAddress();
            }

            emailStudents(emails);
        }
    }

    /** handle clicking on the remove option button **/
    class OnRemoveSelectionFromRosterClicked implements View.OnClickListener {
        ConfirmationDialogFragment cdf;
        public OnRemoveSelectionFromRosterClicked() {
            // The dialog is built once per listener, that is once per created view, and reused for
            // every click.
            cdf = ConfirmationDialogFragment.newInstance(
                    R.string.remove_students,
                    R.string.remove_students_message
            );

            cdf.setOnConfirmListener(
                    new ConfirmationDialogFragment.OnConfirmListener() {
                        public void onConfirm() {
                            // Selected students are collected when the user confirms, not when the
                            // dialog is built, so the current ticks are used.
                            ArrayList list = new ArrayList<CourseRoster>();
                            for(Integer position : selectedStudents) {
                                list.add(students.get(position.intValue()));
                            }
                            ((PearsonApplication) getActivity().getApplication()).getDataStore()
                                    .removeStudentFromCourse(new RemoveStudentCallback(), list);
                            // The spinner stays visible until RemoveStudentCallback starts a
                            // refresh whose roster callback hides it.
                            loadingIndicator.setVisibility(View.VISIBLE);
                        }
                    }
            );
        }

        @Override
        public void onClick(View v) {
            cdf.show(getFragmentManager(), CONFIRM_REMOVE_STUDENT_DIALOG);
        }
    }

    /** handle clicking on the box that tells if the line is selected **/
    class OnSelectionDecorationClicked implements View.OnClickListener {
        /**
         * Row position captured when the row was bound.
         */
        int position;

        public OnSelectionDecorationClicked(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            toggleStudentSelected(position);
        }
    }

    /** enable or disable option buttons **/
    private void enableEditOptions(boolean enable) {
        // Both buttons always share the same enabled state.
        sendEmailToSelectedButton.setEnabled(enable);
        removeSelectedFromRosterButton.setEnabled(enable);
    }

    /** reload students by contacting the data store **/
    void refreshRoster() {
        ((PearsonApplication) getActivity().getApplication()).getDataStore()
                .getCourseRoster(new CourseRosterCallback());
        // Shown while the data store fetches; CourseRosterCallback hides it when the roster
        // arrives.
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    /** called back from the data store after retrieving the student roster **/
    public class CourseRosterCallback {
        public void courseRosterListRetrieved(CourseRosterList courseRosterList) {
            // Refills the same list the adapters wrap rather than replacing it; a null result
            // leaves it empty.
            students.clear();
            if ( courseRosterList != null ) {
                students.addAll(courseRosterList.getCourseRosters());
                studentList.setAdapter(new StudentListAdapter());

                // we have students - make sure the empty-list message is hidden and the edit toggle is shown if editing is allowed
                emptyRosterMessage.setVisibility(View.GONE);
                if ( isEditingAllowed() ) {
                    editDoneToggle.setVisibility(View.VISIBLE);
                }
                else {
                    editDoneToggle.setVisibility(View.GONE);
                }
            }
            else {
                studentList.setAdapter(new StudentListAdapter());

                // no students - make sure the empty-list message is showing and the edit toggle is hidden/disabled
                emptyRosterMessage.setVisibility(View.VISIBLE);
                editDoneToggle.setEnabled(false);
                editDoneToggle.setVisibility(View.INVISIBLE);
                editOptions.setVisibility(View.GONE);
            }
            // Runs for both branches, ending the loading state started by refreshRoster.
            loadingIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /** called back from the data store after students have been removed - reloads the student list **/
    public class RemoveStudentCallback {
        public void studentRemovedFromRoster(Integer removeCount) {
            String message = getString(R.string.could_not_remove_student_from_roster);

            // A count of zero keeps the failure message; a count of 2 instead gives the removing
            // message with "2" substituted.
            if ( removeCount.intValue() > 0 ) {
                message = getString(R.string.removing_n_students_from_roster, removeCount+"");
            }

            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            // Positions are cleared before refreshing because the reloaded list can shift rows.
            selectedStudents.clear();
            enableEditOptions(false);
            refreshRoster();
        }
    }
}
