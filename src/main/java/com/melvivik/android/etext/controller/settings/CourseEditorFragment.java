/*
 * Edits one Course in a form. The caller creates the fragment with newInstance and hands it the
 * course through setCourse before the view exists. onCreateView then fills the fields once, using
 * a read-only layout for the course with id -1 or an LMS course and an editable one otherwise.
 * Text watchers and checkbox listeners switch the single button from a back label to a save label
 * once something is edited, and show the password fields only while both checkboxes allow them. On
 * click, the handler checks the password and title, writes URI-encoded text and the visible
 * settings back into the same Course, and passes it to SettingsActivity.exitCourseEditor with the
 * new-course flag.
 */
package com.melvivik.android.etext.controller.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.model.Course;

public class CourseEditorFragment extends Fragment {
    
    /**
     * Course being edited, assigned by setCourse and changed in place by the save handler, so
     * whoever holds the same object sees the edits. If it is still null when the view is created,
     * every field is left blank.
     */
    private Course course;
    private EditText courseTitle;
    private EditText courseSection;
    private CheckBox courseAvailable;
    private CheckBox coursePasswordRequired;
    private TextView coursePasswordLabel;
    private TextView coursePasswordRequiredLabel;
    private EditText coursePasswordField;
    private Button courseSaveButton;
    /**
     * True when the editor was opened to add a course; it is read from the arguments and passed
     * unchanged to exitCourseEditor.
     */
    private boolean newCourse;
    
    public static CourseEditorFragment newInstance(boolean creatingNewCourse) {
        CourseEditorFragment f = new CourseEditorFragment();
        
        Bundle args = new Bundle();
        args.putBoolean("newcourse", creatingNewCourse);
        f.setArguments(args);
        
        // The instance is retained because the course field is set directly and is not stored in
        // the arguments, so it would otherwise be lost when the activity is recreated.
        f.setRetainInstance(true);
        return f;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings_course_editor_fragment, null);
        
        courseTitle = (EditText) root.findViewById(R.id.course_title_field);
        courseSection = (EditText) root.findViewById(R.id.course_section_name_field);
        courseAvailable = (CheckBox) root.findViewById(R.id.course_available_checkbox);
        coursePasswordRequired = (CheckBox) root.findViewById(R.id.course_password_required_checkbox);
        coursePasswordLabel = (TextView) root.findViewById(R.id.course_password_label);
        coursePasswordField = (EditText) root.findViewById(R.id.course_password_field);
        courseSaveButton = (Button) root.findViewById(R.id.course_save_button);
        // The button starts on the back label and becomes the save label only after an edit. The
        // click handler compares this label text to decide whether an empty title counts as an
        // error.
        courseSaveButton.setText(getActivity().getResources().getString(R.string.back_to_course_list));
        coursePasswordRequiredLabel = (TextView) root.findViewById(R.id.course_password_required_label);
        

        newCourse = getArguments().getBoolean("newcourse");

        // The password fields are hidden by default; only the editable branch below shows them
        // again, based on the course's password flag.
        showPasswordField(false);
        
        if (course != null) {
            // An id of -1 puts the course name into both fields, hides both fields behind static
            // text views, and hides the extra fields so nothing can be changed.
            if (course.getCourseId() == -1) {
                // "Self-Study" course
                
                courseTitle.setText(course.getCourseNameForDisplay(this.getActivity()));
                courseTitle.setEnabled(false);
                courseTitle.setVisibility(View.GONE);
                TextView onlyCourseTitle = (TextView) root.findViewById(R.id.course_self_study_title);
                onlyCourseTitle.setVisibility(View.VISIBLE);
                courseSection.setText(course.getCourseNameForDisplay(this.getActivity()));
                courseSection.setEnabled(false);
                courseSection.setVisibility(View.GONE);
                TextView onlySectionTitle = (TextView) root.findViewById(R.id.course_self_study_name);
                onlySectionTitle.setVisibility(View.VISIBLE);
                
                hideExtraFields(root);
                
                courseSaveButton.setText(getActivity().getResources().getString(R.string.back_to_course_list));
                
            } else {
                // Non-LMS courses are fully editable. LMS courses show a static title and hide the
                // extra fields, and both kinds share the section setup after this branch.
                if (!course.isLmsCourse()) {
                    courseTitle.setText(course.getCourseNameForDisplay(this.getActivity()));
                    
                    courseTitle.addTextChangedListener(new TextWatcher() {
                        
                        @Override
                        public void afterTextChanged(Editable s) {
                            // An empty title restores the back label, so clearing the title turns
                            // the button back into plain navigation instead of a save.
                            if (s.toString().length() > 0) {
                                courseSaveButton.setText(getActivity().getResources().getString(R.string.course_save_button));
                            } else {
                                courseSaveButton.setText(getActivity().getResources().getString(R.string.back_to_course_list));
                            }
                        }
                        
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    });
                    
                    courseAvailable.setChecked(course.isAvailable());
                    coursePasswordRequired.setChecked(course.isPasswordNeeded());
                    
                    // An unavailable course hides the password-required row, the same as the
                    // availability listener does when the box is unchecked.
                    if (!courseAvailable.isChecked() || !course.isAvailable()) {
                        coursePasswordRequired.setVisibility(View.GONE);
                        coursePasswordRequiredLabel.setVisibility(View.GONE);
                    }
                    
                    // The stored password is shown again only when the course requires one.
                    if (course.isPasswordNeeded()) {
                        coursePasswordField.setText(course.getPassword());
                    }
                    
                    showPasswordField(course.isPasswordNeeded());
                    
                    // Watchers are added after the initial setText calls, so filling the form does
                    // not count as an edit.
                    coursePasswordField.addTextChangedListener(new TextWatcher() {
                        
                        @Override
                        public void afterTextChanged(Editable s) {
                            courseEdited();
                        }
                        
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    });
                    
                } else {
                    courseTitle.setText(course.getCourseNameForDisplay(this.getActivity()));
                    courseTitle.setEnabled(false);
                    courseTitle.setVisibility(View.GONE);
                    TextView onlyCourseTitle = (TextView) root.findViewById(R.id.course_self_study_title);
                    onlyCourseTitle.setVisibility(View.VISIBLE);
                    onlyCourseTitle.setText(course.getCourseNameForDisplay(this.getActivity()));
                    hideExtraFields(root);
                }
                // The section is filled for both editable and LMS courses and is not hidden, so it
                // stays editable in both cases.
                courseSection.setText(course.getSectionName(true));
                
                courseSection.addTextChangedListener(new TextWatcher() {
                    
                    @Override
                    public void afterTextChanged(Editable s) {
                        courseEdited();
                    }
                    
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                });
            }
        }
        
        return root;
    }
    
    /**
     * Hides the availability and password controls together with their labels, looking the labels
     * up again from root. The save handler later checks courseAvailable's visibility to decide
     * whether to write availability and password.
     */
    protected void hideExtraFields(View root) {
        // hide remaining course information no longer editable
        TextView courseAvailableLabel = (TextView) root.findViewById(R.id.course_available_checkbox_label);
        courseAvailableLabel.setVisibility(View.GONE);
        courseAvailable.setVisibility(View.GONE);
        
        TextView coursePasswordRequiredLabel = (TextView) root.findViewById(R.id.course_password_required_label);
        coursePasswordRequiredLabel.setVisibility(View.GONE);
        
        TextView coursePasswordLabel = (TextView) root.findViewById(R.id.course_password_label);
        coursePasswordLabel.setVisibility(View.GONE);
        
        coursePasswordRequired.setVisibility(View.GONE);
        coursePasswordField.setVisibility(View.GONE);
    }
    
    /**
     * Switches to the save label only when the title is non-empty and never switches back; the
     * title watcher does that. Example: editing the section while the title is empty keeps the
     * back label.
     */
    private void courseEdited() {
        if (courseTitle.getText().length() > 0) {
            courseSaveButton.setText(getActivity().getResources().getString(R.string.course_save_button));
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Listeners are attached here, after onCreateView's setChecked calls, so loading the
        // course does not fire them.
        courseAvailable.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                // reset checkbox
                coursePasswordRequired.setChecked(false);
                coursePasswordRequired.setVisibility(View.GONE);
                coursePasswordRequiredLabel.setVisibility(View.GONE);
                showPasswordField(false);
            } else {
                coursePasswordRequired.setVisibility(View.VISIBLE);
                coursePasswordRequiredLabel.setVisibility(View.VISIBLE);
                // Re-checking availability shows the password field only if password-required is
                // still checked. Unchecking availability has already cleared that box, so after an
                // uncheck and re-check the field stays hidden.
                showPasswordField(coursePasswordRequired.isChecked());
            }
            courseEdited();
        });
        
        coursePasswordRequired.setOnCheckedChangeListener((buttonView, isChecked) -> {
            showPasswordField(isChecked);
            courseEdited();
        });
        
        courseSaveButton.setOnClickListener(arg0 -> {
            
            // A required password must be non-empty; otherwise the dialog is shown and the editor
            // stays open. The text is not trimmed, so spaces count as a password.
            if (coursePasswordRequired.isChecked()) {
                if (coursePasswordField.getText().toString().isEmpty()) {
                    AlertDialog.Builder alertD = new AlertDialog.Builder(getActivity());
                    alertD.setMessage(R.string.error_no_password).setTitle(R.string.error_no_password_title)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
                    alertD.create().show();
                    return;
                }
            }
            
            // The title is trimmed only for this check; the stored name keeps its surrounding
            // spaces.
            if (courseTitle.getText().toString().trim().length() > 0) {
                
                // Title and section are stored URI-encoded, so "Biology 101" is saved as
                // "Biology%20101".
                String courseTitleEncoded = Uri.encode(courseTitle.getText().toString());
                String courseSectionEncoded = Uri.encode(courseSection.getText().toString());
                course.setCourseName(courseTitleEncoded);
                course.setSectionName(courseSectionEncoded);
                // Availability and password are written only when those controls are visible, so
                // self-study and LMS courses keep their stored values. The password is written
                // only when required, so otherwise the previous one remains on the course.
                if (courseAvailable.getVisibility() == View.VISIBLE) {
                    course.setAvailable(courseAvailable.isChecked());
                    course.setPasswordNeeded(coursePasswordRequired.isChecked());
                    
                    if (course.isPasswordNeeded()) {
                        course.setPassword(coursePasswordField.getText().toString());
                    }
                }
            } else {
                // An empty title is an error only after an edit, when the save label is showing.
                // With the back label the handler falls through and exits with the course
                // unchanged.
                if (courseSaveButton.getText().toString()
                        .equalsIgnoreCase(getActivity().getResources().getString(R.string.course_save_button))) {
                    // show error
                    AlertDialog.Builder alertD = new AlertDialog.Builder(getActivity());
                    alertD.setMessage(R.string.error_no_course).setTitle(R.string.error_generic_title).setCancelable(false)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
                    alertD.create().show();
                    
                    // reset fragment to be as when it started
                    courseSaveButton.setText(getActivity().getResources().getString(R.string.back_to_course_list));
                    // In the editable layout, clearing the title also fires the title watcher,
                    // which sets the back label again.
                    courseTitle.setText("");
                    return;
                }
            }
            ((SettingsActivity) getActivity()).exitCourseEditor(course, newCourse);
            
            // The keyboard is hidden after exitCourseEditor using whichever view currently has
            // focus; if nothing has focus, this step is skipped.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && getActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        });
    }
    
    /**
     * Must be called before the view is created, because onCreateView reads the course only once.
     * A null argument creates a fresh Course marked available, which is what
     * CourseListFragment.editCourse(null) relies on for a new course.
     */
    public void setCourse(Course courseIn) {
        if (courseIn == null) {
            course = new Course();
            course.setAvailable(true);
        } else {
            course = courseIn;
        }
    }
    
    /**
     * The password label and field are shown or hidden together; GONE removes them from the layout
     * so they take no space.
     */
    private void showPasswordField(boolean flag) {
        int visibility = flag ? View.VISIBLE : View.GONE;
        
        coursePasswordLabel.setVisibility(visibility);
        coursePasswordField.setVisibility(visibility);
    }
    
}
