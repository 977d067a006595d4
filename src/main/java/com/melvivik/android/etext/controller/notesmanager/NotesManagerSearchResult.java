/*
 * Shows the notes that match a set of search arguments as a list, and lets the user edit or delete
 * a note through an editor activity or jump to the note's page. The arguments come from the
 * constructor or from the fragment's arguments bundle, and searchNotes hands them to the data
 * store. The results come back through NoteSearchCallback, which fills the shared results list
 * that backs NotesManagerResultsAdapter. The Edit listener records editingNote before opening the
 * editor, and onActivityResult later saves or deletes that same note. The Goto listener returns
 * the note's page number to the host activity and closes it.
 */
package com.melvivik.android.etext.controller.notesmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.FragmentViewController;
import com.melvivik.android.etext.controller.NoteEditorActivity;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.database.asynctasks.DeleteNote;
import com.melvivik.android.etext.database.asynctasks.SaveNote;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Note;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotesManagerSearchResult extends FragmentViewController {

    /**
     * Search criteria for the data store; a search runs only when this is non-null and non-empty.
     * It is replaced from the arguments bundle when one is present.
     */
    private HashMap<String, String> args;
    /**
     * Backing list for every adapter this fragment creates, so removing a note here changes what
     * the list view shows once the adapter is rebuilt.
     */
    private List<Note> results;
    private ProgressBar progressIndicator;
    private TextView resultsLabel;
    private ListView listView;
    private PearsonApplication app;
    /**
     * Note whose Edit button was clicked last; onActivityResult applies the editor's result to it.
     */
    private Note editingNote;

    public NotesManagerSearchResult(FragmentViewController parent, HashMap<String, String> args) {
        super(parent);
        this.args = args;
    }

    /**
     * Leaves args null until onCreateView reads them from the arguments bundle.
     */
    public NotesManagerSearchResult() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.content_list, container, false);
        // These views must be found before searchNotes runs, because it shows the progress bar
        // right away.
        progressIndicator = (ProgressBar) rootView.findViewById(R.id.content_progressbar);
        resultsLabel = (TextView) rootView.findViewById(R.id.content_label);
        listView = (ListView) rootView.findViewById(R.id.content_listView);
        app = (PearsonApplication) getActivity().getApplication();
        Bundle bundle = this.getArguments();
        // When arguments were supplied, the "NotesSearchArgs" entry overrides any constructor args
        // and the search starts at once.
        if (bundle != null) {
            args = (HashMap<String, String>) bundle.get("NotesSearchArgs");
            searchNotes();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        searchNotes();
    }

    public void searchNotes() {
        // With null or empty args nothing happens and the progress bar keeps its layout
        // visibility.
        if (args != null && args.size() > 0) {
            progressIndicator.setVisibility(View.VISIBLE);
            // The results arrive through NoteSearchCallback.searchCompleted, which hides the
            // progress bar again.
            app.getDataStore().searchNotes(args, new NoteSearchCallback());
        }
    }

    private void showNoResults() {
        // Null checks let this run before or without the views being inflated.
        if (listView != null) {
            listView.setVisibility(View.INVISIBLE);
        }

        if (resultsLabel != null) {
            resultsLabel.setText(R.string.notes_list_fragment_no_notes);
            resultsLabel.setVisibility(View.VISIBLE);
        }
    }

    private void setupResultsList(Note.NoteList noteList) {
        // A null list, a null notes list and an empty notes list all lead to the no-results view.
        if (noteList == null || noteList.getNotes() == null || noteList.getNotes().size() == 0) {
            ActiveBook book = app.getCurrentBook();
            if (book != null) {

                // Prepare possible page range list
                List<Chapter> bookChapters = book.getChapters().getChapters();
                // Starting at the extreme int values lets the first chapter set both bounds; for
                // example, chapters spanning pages 1–20 and 21–40 give 1 and 40.
                int minPage = Integer.MAX_VALUE;
                int maxPage = Integer.MIN_VALUE;
                for (Chapter chapter : bookChapters) {
                    minPage = Math.min(chapter.getStartPageOrder(), minPage);
                    maxPage = Math.max(chapter.getEndPageOrder(), maxPage);
                }
            }
            showNoResults();
        } else {
            // The list is created once, then cleared and refilled, so it stays the same object
            // across searches.
            if (results == null) {
                results = new ArrayList<>();
            }
            results.clear();
            results.addAll(noteList.getNotes());
            listView.setAdapter(new NotesManagerResultsAdapter());
        }
    }

    public class NoteSearchCallback {
        /**
         * Hides the progress bar whether or not any notes came back.
         */
        public void searchCompleted(Note.NoteList noteList) {
            progressIndicator.setVisibility(View.INVISIBLE);
            setupResultsList(noteList);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        PearsonApplication application = (PearsonApplication)(getActivity().getApplication());
        DataStore dataStore = application.getDataStore();
        ActiveBook currentBook = application.getCurrentBook();
        // The active course's id is stamped on the note before it is either saved or deleted.
        if (currentBook != null && currentBook.getActiveCourse() != null) {
            int courseId = currentBook.getActiveCourse().getCourseId();
            editingNote.setCourseId(courseId);
        }

        if (resultCode == Activity.RESULT_OK) {
            String description = data.getStringExtra("DESCRIPTION");
            // A missing IS_SHARED extra counts as shared.
            boolean isShared = data.getBooleanExtra("IS_SHARED", true);
            // The description is shown through Html.fromHtml, which collapses plain newlines, so
            // they are stored as <br /> tags.
            description = description.replace("\n", "<br />");
            editingNote.setDesc(description);
            // One flag drives three fields: shared gives "Y", "Y" and NOTE_TYPE_SHARED, and
            // private gives "N", "N" and NOTE_TYPE_PRIVATE.
            String sharedValue = isShared ? "Y" : "N";
            editingNote.setShareWithStudents(sharedValue);
            editingNote.setShareAcrossCourses(sharedValue);
            editingNote.setNoteType(isShared ? Note.NOTE_TYPE_SHARED : Note.NOTE_TYPE_PRIVATE);
            new SaveNote(dataStore, currentBook.getUserBook(), editingNote, null).execute();
        } else if (resultCode == 3) {
            new DeleteNote(editingNote, dataStore, currentBook.getUserBook(), null).execute();
            results.remove(editingNote);
            if (results.size() == 0) {
                showNoResults();
            }
        }

        // Notify the notebook manager that there were changes to the notes results
        getActivity().setResult(Activity.RESULT_OK);
        // The adapter is rebuilt so the rows show the edited text or the removed note.
        listView.setAdapter(new NotesManagerResultsAdapter());
    }
    private class NotesManagerResultsAdapter extends ArrayAdapter<Note> {

        public NotesManagerResultsAdapter() {
            // Passes the shared results list itself as the adapter's data.
            super(getActivity(), R.layout.notes_manager_result_cell, results);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the list view supplies one, and inflates a new one
            // otherwise.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.notes_manager_result_cell, parent, false);
            }

            ImageView sharedImage = (ImageView) convertView.findViewById(R.id.notes_manager_results_shared_image);
            TextView sharedText = (TextView) convertView.findViewById(R.id.notes_manager_results_shared_label);
            Button editButton = (Button) convertView.findViewById(R.id.notes_manager_results_edit);
            Button gotoButton = (Button) convertView.findViewById(R.id.notes_manager_results_goto);
            TextView chapterText = (TextView) convertView.findViewById(R.id.notes_manager_results_chapter);
            TextView pageNumText = (TextView) convertView.findViewById(R.id.notes_manager_results_page);
            TextView noteContentText = (TextView) convertView.findViewById(R.id.notes_manager_results_content);

            Note note = results.get(position);
            int sharedStringId;
            int sharedDrawableId;
            if (note.isShared()) {
                sharedStringId = R.string.notes_manager_item_shared_note;
                sharedDrawableId = R.drawable.note_item_shared_indicator;
            } else {
                sharedStringId = R.string.notes_manager_item_private_note;
                sharedDrawableId = R.drawable.note_item_private_indicator;
            }
            sharedText.setText(sharedStringId);
            sharedImage.setImageResource(sharedDrawableId);

            // Shared notes can be edited only by instructors, while private notes always show the
            // Edit button.
            if (note.isShared() && !app.isInstructor()) {
                editButton.setVisibility(View.GONE);
            } else {
                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(new EditNoteListener(note));
            }

            // Each bind attaches a fresh listener carrying this row's page number.
            gotoButton.setOnClickListener(new GoToPageListener(note.getPageNumber()));

            chapterText.setText(note.getChapterName());
            pageNumText.setText(getString(R.string.search_fragment_controller_page_format, note.getPageNumber()));
            // The description is rendered as HTML, and LinkMovementMethod makes any links in it
            // clickable.
            noteContentText.setText(Html.fromHtml(note.getDesc()));
            noteContentText.setMovementMethod(LinkMovementMethod.getInstance());

            return convertView;
        }

    }

    // Inner class to handle "Edit" button click for a note search result
    private class EditNoteListener implements View.OnClickListener {

        private Note note;
        public EditNoteListener(Note note) {
            this.note = note;
        }

        @Override
        public void onClick(View v) {
            // Set before the editor opens so onActivityResult knows which note to update.
            editingNote = note;
            // Uppercasing makes the tag check case-insensitive, so a description containing "<b>",
            // "<I>", "<u>" or "<a href=" shows a confirmation dialog before the editor opens.
            String noteDesc = note.getDesc().toUpperCase();
            if (!noteDesc.contains("<B>") && !noteDesc.contains("<I>") &&
                    !noteDesc.contains("<U>") && !noteDesc.contains("<A HREF=")) {

                Intent i = new Intent(getActivity(), NoteEditorActivity.class);
                i.putExtra("DESCRIPTION", note.getDesc());
                i.putExtra("IS_SHARED", note.isShared());
                // Request code 0; onActivityResult does not check the request code.
                startActivityForResult(i, 0);
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.notes_alert_message)
                        .setTitle(R.string.notes_alert_title)
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            Intent i = new Intent(getActivity(), NoteEditorActivity.class);
                            i.putExtra("DESCRIPTION", note.getDesc());
                            i.putExtra("IS_SHARED", note.isShared());
                            startActivityForResult(i, 0);
                        })
                        .setNegativeButton(R.string.no, null);
                builder.create().show();
            }
        }

    }

    // Inner class to handle the "Goto" button click for a note search result.
    // Stores the page number necessary to perform the goto function, returns it
    // to the calling activity through the result intent and finishes the activity.
    private class GoToPageListener implements View.OnClickListener {
        private String pageNumber;

        public GoToPageListener(String pagenumber) {
            this.pageNumber = pagenumber;
        }
        @Override
        public void onClick(View v) {
            Intent goToIntent = new Intent();
            // The host activity receives the page under the key "Notes Search Page Number"
            // together with RESULT_OK.
            goToIntent.putExtra("Notes Search Page Number", pageNumber);
            getActivity().setResult(Activity.RESULT_OK, goToIntent);
            getActivity().finish();
        }
    }

    public HashMap<String, String> getArgs() {
        return args;
    }
}
