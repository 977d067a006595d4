/*
 * Shows the signed-in user's name and email, lets the user turn text audio on or off for the
 * current book, and lets them pick one of three highlight colors as the book's default.
 * onCreateView only finds the views and creates empty lists. onActivityCreated needs the activity
 * and application, so it reads the session and current book, fills the views and wires the
 * listeners. The checkbox listener writes to the data store and tells SettingsActivity through
 * textAudioChanged. The highlight listener updates the book settings and saves them. Instructors
 * and books with no default highlight color get no highlight row.
 */
package com.melvivik.android.etext.controller.settings;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.BookSettings;
import com.melvivik.android.etext.model.UserSessionInfo;
import com.melvivik.android.etext.webservice.Session;

import java.util.ArrayList;
import java.util.List;

public class PersonalSettingsFragment extends Fragment
{
    private TextView accountName;
    private TextView accountEmail;
    private CheckBox etextAudioCheckbox;
    private TextView settingsLabel;
    private TextView audioLabel;
    private TextView highlightLabel;
    private ImageButton highlight1;
    private ImageButton highlight2;
    private ImageButton highlight3;
    /**
     * Parallel to highlightColors: entry i is the drawable id for button i+1, or 0 when that color
     * has no image.
     */
    private List<Integer> highlightImages;
    /**
     * Color names for highlight1 to highlight3 in that order, read from the book settings; the
     * click listener reads them by index.
     */
    private List<String> highlightColors;
    private UserSessionInfo sessionInfo;

    public static PersonalSettingsFragment newInstance()
    {
        return new PersonalSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.settings_personal_fragment, null);

        accountName = (TextView) rootView.findViewById(R.id.name_value);
        accountEmail = (TextView) rootView.findViewById(R.id.email_value);
        settingsLabel = (TextView) rootView.findViewById(R.id.etext_settings_header);
        audioLabel = (TextView) rootView.findViewById(R.id.text_audio_heading);
        etextAudioCheckbox = (CheckBox) rootView.findViewById(R.id.text_audio_checkbox);
        highlightLabel = (TextView) rootView.findViewById(R.id.settings_highlight_label);
        highlight1 = (ImageButton) rootView.findViewById(R.id.settings_highlight_1);
        // Every button starts transparent, which is the unselected look; only the selected button
        // later gets an LTGRAY background.
        highlight1.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        highlight2 = (ImageButton) rootView.findViewById(R.id.settings_highlight_2);
        highlight2.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        highlight3 = (ImageButton) rootView.findViewById(R.id.settings_highlight_3);
        highlight3.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // New lists on each view creation, so a recreated view does not keep entries appended by
        // an earlier onActivityCreated.
        highlightColors = new ArrayList<String>();
        highlightImages = new ArrayList<Integer>();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle arg0)
    {
        super.onActivityCreated(arg0);

        PearsonApplication eTextApplication = (PearsonApplication)getActivity().getApplication();
        Session session = eTextApplication.getWebService().getCurrentSession();
        sessionInfo = session.getSessionInfo();

        // Each name part goes through Html.fromHtml, and the joined text is parsed again when it
        // is set on the view.
        String name = Html.fromHtml(sessionInfo.getFirstName()) + " " + Html.fromHtml(sessionInfo.getLastName());

        accountName.setText(Html.fromHtml(name));
        accountEmail.setText(session.getUser().getEmail());
        // Set before the listener below is attached, so loading the stored value does not write it
        // back or flag Text Audio Changed on the activity.
        etextAudioCheckbox.setChecked(eTextApplication.getCurrentBook().getUserBook().getBook().isAudioTextEnabled());

        etextAudioCheckbox.setOnCheckedChangeListener((compoundButton, isChecked) ->
        {
            PearsonApplication app = (PearsonApplication)getActivity().getApplication();
            app.getDataStore().setBookAudioEnabled(isChecked);
            ((SettingsActivity)getActivity()).textAudioChanged();
        });

        // Books without an audio sync button hide the audio row. Instructors never get the
        // highlight row either, so for them the settings header would sit over an empty section
        // and is hidden too.
        if (!eTextApplication.getCurrentBook().hasAudioSyncButton())
        {
            audioLabel.setVisibility(View.GONE);
            etextAudioCheckbox.setVisibility(View.GONE);

            if (eTextApplication.isInstructor()) {
                settingsLabel.setVisibility(View.GONE);
            }
        }

        if (eTextApplication.isInstructor())
        {
            showHighlightColors(false);
        }
        else
        {
            BookSettings bookSettings = eTextApplication.getCurrentBook().getSettings();

            // With no default color the row is hidden and the method returns before any listener
            // is attached, so highlightSelected never runs on empty lists.
            if (bookSettings.getDefaultHighlightColor() == null)
            {
                showHighlightColors(false);
                return;
            }

            // All three buttons share one listener, which tells them apart by view id.
            highlight1.setOnClickListener(highlightSelected);
            highlight2.setOnClickListener(highlightSelected);
            highlight3.setOnClickListener(highlightSelected);
            highlightColors.add(bookSettings.getHighlightColor1());
            highlightColors.add(bookSettings.getHighlightColor2());
            highlightColors.add(bookSettings.getHighlightColor3());

            // Only the five named colors map to a drawable, matched case-insensitively. Null and
            // other names keep their slot with no image.
            for (String color : highlightColors)
            {
                if (color == null) {
                    highlightImages.add(0);
                    continue;
                }

                if (color.equalsIgnoreCase("Blue")) {
                    highlightImages.add(R.drawable.highlight_blue);
                }
                else if (color.equalsIgnoreCase("Green")) {
                    highlightImages.add(R.drawable.highlight_green);
                }
                else if (color.equalsIgnoreCase("Magenta")) {
                    highlightImages.add(R.drawable.highlight_magenta);
                }
                else if (color.equalsIgnoreCase("Red")) {
                    highlightImages.add(R.drawable.highlight_red);
                }
                else if (color.equalsIgnoreCase("Yellow")) {
                    highlightImages.add(R.drawable.highlight_yellow);
                }
                else {
                    highlightImages.add(0);
                }
            }

            // The loop adds exactly one entry per color, so indexes 0 to 2 always exist and line
            // up with the three buttons.
            highlight1.setImageResource(highlightImages.get(0).intValue());
            highlight2.setImageResource(highlightImages.get(1).intValue());
            highlight3.setImageResource(highlightImages.get(2).intValue());

            // The first slot that matches the default, ignoring case, gets the gray background,
            // and equalsIgnoreCase is false for a null slot. For example, a default of "red" with
            // colors Blue, Red, Yellow marks highlight2. If nothing matches, all three stay
            // transparent.
            String selectedColor = bookSettings.getDefaultHighlightColor();
            if (selectedColor.equalsIgnoreCase(highlightColors.get(0))) {
                highlight1.setBackgroundColor(Color.LTGRAY);
            }
            else if (selectedColor.equalsIgnoreCase(highlightColors.get(1))) {
                highlight2.setBackgroundColor(Color.LTGRAY);
            }
            else if (selectedColor.equalsIgnoreCase(highlightColors.get(2))) {
                highlight3.setBackgroundColor(Color.LTGRAY);
            }
        }
    }

    /**
     * Moves the selection to the tapped button. All three backgrounds are cleared first so only
     * one stays gray. That slot's color is then stored as the book's default, and the user's book
     * settings are saved with it. A view with any other id changes nothing but still saves the
     * current default.
     */
    private View.OnClickListener highlightSelected = new View.OnClickListener()
    {

        @Override
        public void onClick(View buttonHit)
        {
            highlight1.setBackgroundColor(Color.TRANSPARENT);
            highlight2.setBackgroundColor(Color.TRANSPARENT);
            highlight3.setBackgroundColor(Color.TRANSPARENT);

            PearsonApplication app = (PearsonApplication) getActivity().getApplication();
            BookSettings settings = app.getCurrentBook().getSettings();

            if (buttonHit.getId() == R.id.settings_highlight_1)
            {
                highlight1.setBackgroundColor(Color.LTGRAY);
                settings.setDefaultHighlightColor(highlightColors.get(0));
            }
            else if (buttonHit.getId() == R.id.settings_highlight_2)
            {
                highlight2.setBackgroundColor(Color.LTGRAY);
                settings.setDefaultHighlightColor(highlightColors.get(1));
            }
            else if (buttonHit.getId() == R.id.settings_highlight_3)
            {
                highlight3.setBackgroundColor(Color.LTGRAY);
                settings.setDefaultHighlightColor(highlightColors.get(2));
            }

            app.getDataStore().saveUserBookSettings(true,
                                                    app.getCurrentBook(),
                                                    settings.getDefaultHighlightColor());
        }

    };

    /**
     * Maps the flag to VISIBLE or GONE for the label and all three buttons; GONE also removes
     * their space from the layout.
     */
    private void showHighlightColors(boolean visible)
    {
        int newVisibility = View.GONE;
        if (visible) {
            newVisibility = View.VISIBLE;
        }

        highlightLabel.setVisibility(newVisibility);
        highlight1.setVisibility(newVisibility);
        highlight2.setVisibility(newVisibility);
        highlight3.setVisibility(newVisibility);
    }

}
