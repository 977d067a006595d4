package com.melvivik.android.etext.controller.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The JoinCourseFragment handles the tab for joining a course.
 */
public class JoinCourseFragment extends Fragment{

	private RadioGroup searchCriterion;
	private EditText searchText;
	private ListView searchResults;
	private Button searchButton;
	private TextView noResultsTextView;
	private ProgressBar progressBar;
	private List<Course> foundCourses;
	private int searchType;
	private boolean isFirstSearch;

	/**
	 * Instantiates a JoinCourseFragment.
	 */
	public JoinCourseFragment() {
		super();

		this.isFirstSearch = true;
		this.foundCourses = new ArrayList<>();
	}

	/**
	 * Similar to a constructor. Instantiates a JoinCourseFragment.
	 * 
	 * @return the new fragment
	 */
	public static JoinCourseFragment newInstance() {
		JoinCourseFragment theFragment = new JoinCourseFragment();
		theFragment.setRetainInstance(true);
		return theFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_join_course_fragment, null);

		// Get references to the necessary fields.
		searchCriterion = (RadioGroup) view.findViewById(R.id.join_course_search_criterion);
		searchText = (EditText) view.findViewById(R.id.join_course_search_term);
		searchResults = (ListView) view.findViewById(R.id.join_course_results_list);
		searchButton = (Button) view.findViewById(R.id.join_course_search_button);
		noResultsTextView = (TextView) view.findViewById(R.id.course_search_results_empty);
		progressBar= (ProgressBar) view.findViewById(R.id.course_search_progressbar);
		// Hide search criterion that aren't ready to use yet.
		((RadioButton) view.findViewById(R.id.institution_name_selector)).setVisibility(View.GONE);
		((RadioButton) view.findViewById(R.id.course_instructor_name_selector)).setVisibility(View.GONE);

		//If there are no search results, show "no results" text.
		if (!this.isFirstSearch && this.foundCourses.size() == 0) {
			noResultsTextView.setVisibility(View.VISIBLE);
		}

		//Set up the search button click listener.
		searchButton.setOnClickListener(arg0 -> {
			// If no search option is selected yet, have the user pick one of the available ones.
			if (searchType == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.select_search_option);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();

				// If there's nothing in the text field, have the user type in the search term.
			} else if (TextUtils.isEmpty(searchText.getText())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.select_search_term);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();
			} else {
				searchForCourses();
			}
		});

		//Set up the selector button listener for search type.
		searchCriterion.setOnCheckedChangeListener((radioGroup, checkedId) -> {
			// Set search type correspondingly.
			if (checkedId == R.id.course_id_search_selector) {
				searchType = 2; // course id
			} else if (checkedId == R.id.course_title_search_selector) {
				searchType = 3; // course title
			} else if (checkedId == R.id.course_instructor_name_selector) {
				searchType = 1; // instructor name
			} else if (checkedId == R.id.institution_name_selector) {
				searchType = 4; // institution name
			}

		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Set up search results list view.
		searchResults.setAdapter(new FoundCoursesListAdapter(getActivity()));

		if (isFirstSearch) {
			searchText.requestFocus();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Executes courses search using the data store.
	 * Uses the search parameters that be in the corresponding EditTexts.
	 */
	public void searchForCourses() {
		// Make the list view temporarily invisible so the user knows something is happening.
		searchResults.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);

		// Dismiss keyboard
		InputMethodManager imm = (InputMethodManager)getActivity().
				getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

		// Execute search.
		DataStore store = ((PearsonApplication) getActivity().getApplication()).getDataStore();
		SearchPublicCoursesCallback callback = new SearchPublicCoursesCallback();
		store.getPublicCourses(callback, searchType, searchText.getText().toString());
	}

	/**
	 * Calls Settings Activity to join a course.
	 * 
	 * @param course	The course to be joined.
	 */
	private void joinCourse(Course course) {

		((SettingsActivity) getActivity()).joinCourse(course);
	}

	/**
	 * The List Adapter for the courses found by the search.
	 * 
	 */
	public class FoundCoursesListAdapter extends ArrayAdapter<Course> {

		public FoundCoursesListAdapter(Activity activity) {
			super(activity, R.layout.settings_join_course_list_item);
		}

		@Override
		public int getCount() {
			return foundCourses.size();
		}

		@Override
		public Course getItem(int position) {
			return foundCourses.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// Inflate the view if needed.
			if(view == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.settings_join_course_list_item, parent, false);
			}

			// Get references to the various text views.
			TextView courseTitle = (TextView) view.findViewById(R.id.course_title);
			TextView instructor = (TextView) view.findViewById(R.id.course_instructor);
			TextView courseId = (TextView) view.findViewById(R.id.course_id);
			TextView institution = (TextView) view.findViewById(R.id.course_institution);
			TextView password = (TextView) view.findViewById(R.id.course_password_required);
			// Get reference to the join course button
			Button joinCourse = (Button) view.findViewById(R.id.join_course_button);

			//Set the title, instructor, and other details
			Course currentCourse = foundCourses.get(position);
			courseTitle.setText(currentCourse.getCourseNameForDisplay(getContext()));
			instructor.setText(getString(R.string.instructor) + ": " 
					+ currentCourse.getInstructorFirstName() + " " 
					+ currentCourse.getInstructorLastName());
			courseId.setText(getString(R.string.etext_course_id) + ": " 
					+ currentCourse.getDisplayCourseIdForDisplay(getContext()));
			institution.setText(getString(R.string.institution) + ": " 
					+ currentCourse.getInstitutionName());

			password.setVisibility(currentCourse.isPasswordNeeded() ? View.VISIBLE : View.GONE);

			//Finally, set the listener on the join course button.
			joinCourse.setOnClickListener(new JoinCourseButtonListener(currentCourse));

			return view;
		}
	}

	/**
	 * Custom OnClick listener for the join course button.
	 * 
	 *
	 */
	private class JoinCourseButtonListener implements View.OnClickListener {

		//The course this button is associated with.
		private Course course;

		/**
		 * Instantiates a new JoinCourseButtonListener.
		 * 
		 * @param course	The course this button is associated with.
		 */
		public JoinCourseButtonListener(Course course) {
			this.course = course;
		}

		@Override
		public void onClick(View v) {
			// If a course password is needed, get it from the user before calling join Course in DataStore.
			if (course.isPasswordNeeded()) {
				// Use a dialog with a simple, password only field to collect the password from the user.
				final Dialog dialog = new Dialog(getActivity());
				dialog.setContentView(R.layout.course_password_dialog);
				dialog.setTitle(R.string.enter_password);
				final EditText password = (EditText) dialog.findViewById(R.id.course_password_dialog_password_field);
				// if cancel button is clicked, close the dialog.
				Button cancel = (Button) dialog.findViewById(R.id.course_password_dialog_cancel_button);
				cancel.setOnClickListener(v1 -> dialog.dismiss());

				//If OK is clicked, check to see if the password is correct.
				Button ok = (Button) dialog.findViewById(R.id.course_password_dialog_ok_button);
				ok.setOnClickListener(v12 -> {
					// The password is correct, call join Course in DataStore and close the dialog.
					if (course.getPassword().equals(password.getText().toString())) {
						Log.d("Pearson JoinCourseFragment", "password correct, call to datastore");
						joinCourse(course);
						dialog.dismiss();
					} else {// password incorrect, take action.
						// Tell the user the entered password is incorrect.
						AlertDialog.Builder builder;
						builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.password_incorrect);
						builder.setMessage(R.string.retry_password_again);
						builder.setPositiveButton(android.R.string.ok, null);
						builder.show();
					}
				});
				dialog.show();
			} else {// no password needed, go ahead and call join course in DataStore.
				Log.d("Pearson JoinCourseFragment", "password not needed, call to datastore");
				joinCourse(course);
			}

		}
	} 

	/**
	 * Call back for the course search.
	 * 
	 *
	 */
	public class SearchPublicCoursesCallback {

		/**
		 * Called when the course list has been retrieved.
		 * 
		 * @param courseList	The retrieved course list.
		 */
		public void courseListRetrieved(final Course.CourseList courseList) {
			isFirstSearch = false;

			// Show the result list view and dismiss the progress spinner
			searchResults.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);

			//Clear the old search results.
			foundCourses.clear();

			List<Course> onlyNonLmsCourses = new ArrayList<>();
			if (courseList != null && courseList.getCourses() != null) {
				for(Course course : courseList.getCourses()) {
					if (!course.isLmsCourse()) {
						onlyNonLmsCourses.add(course);
					}
				}
			}

			// If there are no search results, show "no results" text.
			if(onlyNonLmsCourses.isEmpty()) {
				noResultsTextView.setVisibility(View.VISIBLE);
				FoundCoursesListAdapter emptyAdapter = (FoundCoursesListAdapter) searchResults.getAdapter();
				if (emptyAdapter != null) {
					emptyAdapter.notifyDataSetChanged();
				}
			} else {
				// Hide "no results" text.
				noResultsTextView.setVisibility(View.GONE);
				// Add a list of courses to found courses.
				foundCourses.addAll(onlyNonLmsCourses);
				// Update the search result list view. 
				FoundCoursesListAdapter adapter = (FoundCoursesListAdapter) searchResults.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				} else {// Create the adapter
					searchResults.setAdapter(new FoundCoursesListAdapter(getActivity()));
				}
			}
		}
	}

}
