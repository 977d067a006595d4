/*
 * Shows the book's notes as a list of page numbers, fetched asynchronously from the application's
 * DataStore. onCreateView finds the list, spinner and empty-label views, and onActivityCreated
 * sets the title, shows the spinner and requests the notes report. The report callback hides the
 * spinner and then does one of two things: it fills the shared notes list and attaches the adapter
 * and click listener, or it shows the no-notes label. The adapter and click listener both index
 * into notes by row position, so they are installed only after notes is filled. While offline,
 * rows whose page is not stored offline are grayed and disabled.
 */
package com.melvivik.android.etext.controller.baskets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.FragmentViewController;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.Annotation;
import com.melvivik.android.etext.model.BasketEntry;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.webservice.callbacks.NotesReportCallback;

import java.util.ArrayList;
import java.util.List;

public class NotesListFragment extends FragmentViewController {

    private TextView noResults;
    private ProgressBar progressBar;
    private ListView listView;
    /**
     * Filled only when the report has notes, and null until then; row positions map directly to
     * indexes in this list.
     */
    private List<Note> notes;

    public NotesListFragment()
    {
    }

    public NotesListFragment(FragmentViewController parentController)
    {
        super(parentController);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.content_list, container, false);
        this.listView = (ListView) view.findViewById(R.id.content_listView);
        this.progressBar = (ProgressBar) view.findViewById(R.id.content_progressbar);
        this.noResults = (TextView) view.findViewById(R.id.content_label);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps this fragment object, and its fields, across activity
        // recreation.
        this.setRetainInstance(true);
        // The host must be a ContentListActivity, or this cast throws.
        ContentListActivity baskets = (ContentListActivity) getActivity();
        baskets.setNavTitle(getString(R.string.view_control_notes));

        this.progressBar.setVisibility(View.VISIBLE);

        PearsonApplication app = (PearsonApplication) baskets.getApplication();
        DataStore dataStore = app.getDataStore();
        // The result arrives later through the callback, and the spinner stays visible until it
        // does.
        dataStore.getNotesReport(new NoteListNoteReportCallback());
    }

    private class NoteListNoteReportCallback extends NotesReportCallback {

        @Override
        public void notesReportFetchCompleted(Note.NoteList noteList)
        {
            // The spinner is hidden on both outcomes, including a null report.
            progressBar.setVisibility(View.GONE);
            if(noteList != null && noteList.hasNotes()) {
                // The report's notes are added to a new list that both the adapter and the click
                // listener read from.
                notes = new ArrayList<Note>();
                notes.addAll(noteList.getNotes());
                // The adapter is set before the listener, and both depend on notes already being
                // filled.
                listView.setAdapter(new NoteListAdapter());
                listView.setOnItemClickListener(new NoteClickListener());
            }
            else {
                // A null report and a report without notes produce the same message.
                noResults.setText(R.string.notes_list_fragment_no_notes);
                noResults.setVisibility(View.VISIBLE);
            }
        }
    }

    public class NoteClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A Note is used here as an Annotation, and its page number opens that page through a
            // page-type link.
            Annotation annotation = notes.get(position);
            ((ContentListActivity) getActivity()).openLink(BasketEntry.Link.Link_Type_Page, annotation.getPageNumber());
        }
    }

    public class NoteListAdapter extends ArrayAdapter<Note> {

        public NoteListAdapter()
        {
            // The list goes to ArrayAdapter, but getCount below reads notes directly.
            super(NotesListFragment.this.getActivity(), R.layout.basket_list_item_view, notes);
        }

        @Override
        public int getCount()
        {
            return notes.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            // A new row is inflated with no parent only when there is no recycled view.
            if(view == null)
                view = getActivity().getLayoutInflater().inflate(R.layout.basket_list_item_view, null);

            Note note = notes.get(position);
            TextView title = (TextView) view.findViewById(R.id.basket_list_view_item_title);
            title.setTextColor(getResources().getColor(android.R.color.black));
            title.setText(note.getPageNumber());

            DataStore dataStore = ((PearsonApplication) getActivity().getApplication()).getDataStore();
            // Grayed only when offline and the page is not stored offline; setting black in the
            // other case also resets a recycled row that was grayed before.
            if(dataStore.isOffline() && !dataStore.isPageAvailableOffline(note.getPageNumber()))
                title.setTextColor(getResources().getColor(R.color.grayish));
            else
                title.setTextColor(getResources().getColor(android.R.color.black));

            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each row.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            Note note = notes.get(position);
            DataStore dataStore = ((PearsonApplication) getActivity().getApplication()).getDataStore();
            // Uses the same rule as the row color. For example, when offline and the page is not
            // stored offline, this returns false, so tapping the row does nothing.
            return !dataStore.isOffline() || dataStore.isPageAvailableOffline(note.getPageNumber());
        }
    }
}
