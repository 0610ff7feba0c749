/*
 * Dialog for the parking note, backed by SharedPrefs. A fresh EditText is filled with the saved
 * note each time the dialog is built; only the Save button writes its text back, and Cancel just
 * dismisses.
 */
package com.garlario.parktrack.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.garlario.parktrack.utility.SharedPrefs;

/**
 * Shows the saved parking note for editing. Save stores the text, Cancel leaves the note as it was.
 */
public class NotesFragment extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final EditText noteText = new EditText(getActivity());
        noteText.setText(SharedPrefs.getNote(getActivity()));

        return new AlertDialog.Builder(getActivity())
            .setTitle("Parking note")
            .setView(noteText)
            .setPositiveButton("Save", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The text is read at the moment of the click, so whatever is typed, an empty
                    // string included, replaces the stored note.
                    SharedPrefs.saveNote(getActivity(), noteText.getText().toString());
                }
            })
            .setNegativeButton("Cancel", null)
            .create();
    }
}
