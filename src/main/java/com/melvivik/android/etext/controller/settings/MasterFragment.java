/*
 * Shows the settings screen's fixed navigation list beside the current book's and active course's
 * details, and swaps the detail pane to match the chosen row. onCreateView binds the views and
 * shows the detail fragment for the stored position. onActivityCreated then fills in the book and
 * course text, starts the thumbnail download with this fragment as receiver, and installs the row
 * adapter. The list has two rows for non-instructors and three for instructors, so
 * showCurrentPosition maps a row index back to a page. currentPosition is shared by the click
 * handler, the adapter's highlight and that mapping.
 */
package com.melvivik.android.etext.controller.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.SimpleImageDownloader;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.util.Log;

import java.util.ArrayList;

/**
 * This is the Fragment that has the small fixed navigation list.
 * 
 *
 */
public class MasterFragment extends Fragment implements SimpleImageDownloader.ImageReceiver {
	/**
	 * Read from the application on each onCreateView; it decides whether the roster row exists and
	 * so how row indexes map to pages.
	 */
	private boolean instructor;
	private ListView chooser;
	/**
	 * Index of the selected row in the chooser; 0 is always the course list.
	 */
	int currentPosition = 0;
	TextView courseId, courseName, title, edition, bookId, author;
	ImageView thumbnail;

	/**
	 * Similar to a constructor. Creates a new MasterFragment.
	 * 
	 * @return the new fragment
	 */
	public static MasterFragment newInstance() {
		MasterFragment theFragment = new MasterFragment();
		// A retained instance is kept across activity recreation, so currentPosition and the other
		// fields survive a rotation.
		theFragment.setRetainInstance(true);
		return theFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_master_fragment, null);

		// Must be set before showCurrentPosition below and before ChooserAdapter is built in
		// onActivityCreated, because both read it.
		instructor = ((PearsonApplication) getActivity().getApplication()).isInstructor();

		thumbnail = (ImageView) view.findViewById(R.id.book_thumbnail);
		title = (TextView) view.findViewById(R.id.book_title);
		edition = (TextView) view.findViewById(R.id.book_edition);
		author = (TextView) view.findViewById(R.id.book_author);
		courseId = (TextView) view.findViewById(R.id.course_id);
		courseName = (TextView) view.findViewById(R.id.course_name);
		bookId = (TextView) view.findViewById(R.id.book_id);

		this.chooser = (ListView) view.findViewById(R.id.chooser);

		// On first creation currentPosition is 0, so the course list fills the detail pane.
		showCurrentPosition();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = (SettingsActivity) getActivity();
		DataStore dataStore = ((PearsonApplication) activity.getApplication()).getDataStore();

		ActiveBook activeBook = ((PearsonApplication) activity.getApplication()).getCurrentBook();

		// This fragment is the receiver, so the downloaded image or the failure comes back through
		// onImageReceived or onImageError.
		dataStore.downloadBookThumbnail(activeBook.getUserBook(), thumbnail, this);
		// The stored title may hold HTML markup or entities; Html.fromHtml turns them into
		// displayable text before toString drops any styling.
		title.setText(Html.fromHtml(activeBook.getUserBook().getBook().getTitle()).toString());
		edition.setText(activeBook.getUserBook().getBook().getBookEditionNumber());
		author.setText(activeBook.getUserBook().getFullAuthorsString());
		updateCourseInfo();

		final ChooserAdapter adapter = new ChooserAdapter();
		chooser.setAdapter(adapter);
		chooser.setVerticalScrollBarEnabled(true);
		chooser.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
		
		chooser.setOnItemClickListener((parent, itemView, position, id) -> {
			// Pops the top back-stack entry first, so anything pushed over the detail pane is gone
			// before the new page is shown.
			getFragmentManager().popBackStack();

			currentPosition = position;
			// Redraws the rows so the arrow and highlight move to the newly chosen position.
			adapter.notifyDataSetChanged();
			showCurrentPosition();
		} );
	}

	/**
	 * Maps a row index to a page. Instructor rows are courses, roster, personal: position 1 fails
	 * both personal tests and goes to the roster, and 2 goes to personal. Non-instructor rows are
	 * courses, personal: position 1 with instructor false picks personal settings.
	 */
	void showCurrentPosition() {
		if (currentPosition == 0) {
			showCourseList();
		} else if ((currentPosition == 1 && !instructor) || currentPosition == 2) {
			showPersonalSettings();
		} else {
			showStudentRoster();
		}
	}

	/**
	 * Refreshes the course id, active course name and book id lines from the application's current
	 * book; it expects that book to have an active course.
	 */
	public void updateCourseInfo() {
		ActiveBook activeBook = ((PearsonApplication) getActivity().getApplication()).getCurrentBook();
		Course activeCourse = activeBook.getActiveCourse();

		courseId.setText(getString(R.string.etext_course_id) + ": "
				+ activeCourse.getDisplayCourseIdForDisplay(getActivity()));
		courseName.setText( getString(R.string.active_course) + ": "
				+ activeCourse.getCourseNameForDisplay(getActivity()));
		bookId.setText(getString(R.string.book_id) + ": " + activeBook.getUserBook().getBook().getBookId());

	}

	/**
	 * Replaces the fragment on the R.id.settings_activity_detail_fragment view with
	 * a PersonalSettingsFragment.
	 * 
	 */
	private void showPersonalSettings() {
		String newTag = PersonalSettingsFragment.class.getName();

		// check if the fragment is  already added, if so, don't re-add it. 
		if (getFragmentManager().findFragmentByTag(newTag) == null) {
			PersonalSettingsFragment newFragment = PersonalSettingsFragment.newInstance();

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			// replace removes whatever fragment is in the detail container, and the tag lets the
			// check above skip a page that is already showing.
			transaction.replace(R.id.settings_activity_detail_fragment, newFragment, newTag);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			//commit the transaction.
			transaction.commit();
		}
	}

	/**
	 * Replaces the fragment on the R.id.settings_activity_detail_fragment view with
	 * a StudentRosterFragment.
	 * 
	 */
	private void showStudentRoster() {
		String newTag = StudentRosterFragment.class.getName();

		// check if the fragment is already added, if so, don't re-add it. 
		if (getFragmentManager().findFragmentByTag(newTag) == null) {
			StudentRosterFragment newFragment = StudentRosterFragment.newInstance(null);

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.settings_activity_detail_fragment, newFragment, newTag);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			//commit the transaction.
			transaction.commit();
		}
	}

	/**
	 * Replaces the fragment on the R.id.settings_activity_detail_fragment view with
	 * a CourseListFragment.
	 * 
	 */
	private void showCourseList() {
		String newTag = CourseListFragment.class.getName();

		// check if the fragment is already added, if so, don't re-add it. 
		if (getFragmentManager().findFragmentByTag(newTag) == null) {
			// Passes the instructor flag so the course list can tell the two roles apart.
			CourseListFragment newFragment = CourseListFragment.newInstance(instructor);

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.settings_activity_detail_fragment, newFragment, newTag);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			//commit the transaction.
			transaction.commit();
		}
	}

	@Override
	public void onImageReceived(SimpleImageDownloader.ImageRequest request, Bitmap image) {
		// Only ImageView tags are handled; a request with any other tag is ignored.
		Object tag = request.getTag();
		// The context is captured now, while the fragment is attached, for use inside the posted
		// update.
		Context context = getActivity();
		if (tag instanceof ImageView) {
			final ImageView imageView = (ImageView) tag;

			Activity activity = getActivity();
			// A null activity means the fragment is detached, and the image is dropped.
			if (activity != null) {
				// runOnUiThread makes the view change happen on the main thread, whichever thread
				// delivered the image.
				activity.runOnUiThread(() -> {
					imageView.setImageDrawable(new BitmapDrawable(context.getResources(), image));
				} );
			}
		}
	}

	@Override
	public void onImageError(SimpleImageDownloader.ImageRequest request, Exception exception) {
		// A failed download is only logged, and the thumbnail view keeps whatever it showed
		// before.
		Log.e("MasterFragment", "Error downloading book thumbnail from URL " + request.getUrl(), exception);
	}

	private class ChooserAdapter extends BaseAdapter {
		/**
		 * The order of these entries fixes the row indexes that showCurrentPosition relies on.
		 */
		private final ArrayList<Choice> choices = new ArrayList<>();

		public ChooserAdapter() {
			super();
			choices.add(new Choice(R.drawable.ico_my_courses,
					R.string.settings_master_list_item_title_my_courses ));
			// if user is an instructor, show the "student roster" option.
			if (instructor) {
				// Added only for instructors, which pushes personal settings from index 1 to index
				// 2.
				choices.add(new Choice(R.drawable.ico_student_roster,
						R.string.settings_master_list_item_title_student_roster ));
			}
			choices.add(new Choice(R.drawable.ico_personal,
					R.string.settings_master_list_item_title_personal_settings ));
		}

		@Override
		public int getCount() {
			return choices.size();
		}

		@Override
		public Object getItem(int position) {
			return choices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FrameLayout view = (FrameLayout) LayoutInflater.from(getActivity())
					.inflate(R.layout.settings_master_list_item, parent, false);

			// get references to the icon, the label, the arrow and the highlight area.
			ImageView icon = (ImageView) view.findViewById(R.id.settings_master_list_item_icon);
			TextView title = (TextView) view.findViewById(R.id.settings_master_list_item_title);
			FrameLayout arrow = (FrameLayout) view.findViewById(R.id.settings_arrow);
			FrameLayout highlight = (FrameLayout) view.findViewById(R.id.settings_master_list_item_highlight_area);

			// get the choice associated with this row. Set the icon and the label.
			Choice choice = choices.get(position);
			icon.setImageResource(choice.imageId);
			title.setText(choice.textId);

			// The selected row gets a visible arrow and an opaque light grey background (ARGB
			// 0xffcccccc). Other rows get a hidden arrow that still takes its space and a fully
			// transparent background.
			if (position == currentPosition) {
				arrow.setVisibility(View.VISIBLE);
				highlight.setBackgroundColor(0xffcccccc);
			} else {
				arrow.setVisibility(View.INVISIBLE);
				highlight.setBackgroundColor(0x00000000);
			}

			return view;
		}

		/**
		 * A grouping of an icon and a label.
		 * 
		 *
		 */
		private class Choice {
			/**
			 * Drawable and string resource ids for the row's icon and label.
			 */
			public int imageId, textId;

			public Choice(int imageId, int textId) {
				this.imageId = imageId;
				this.textId = textId;
			}
		}
	}
}
