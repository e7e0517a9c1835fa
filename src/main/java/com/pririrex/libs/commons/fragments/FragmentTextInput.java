/*
 * Shows a dialog with one EditText, prefilled from the arguments and with an optional hint. The OK
 * button stores the text in mValue and calls sendToTarget(MSG_OK), after which the target reads
 * the text through getCharSequenceValue(0). setHint writes into the bundle that newInstance
 * creates, so it must be called on the returned instance before the dialog is shown.
 */
package com.pririrex.libs.commons.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import haibison.android.fad7.Fad7;

/**
 * A dialog with one text field. Confirming sends the target the message MSG_OK with this dialog,
 * whose value 0 is then the entered text; cancelling sends nothing.
 */
public class FragmentTextInput extends Fad7 {

    public static final int MSG_OK = -3;

    private static final String ARG_TEXT = "text";
    private static final String ARG_HINT = "hint";

    /**
     * Null until OK is pressed in this instance.
     */
    private CharSequence mValue;

    public static FragmentTextInput newInstance(final Fad7 target, final CharSequence text) {
        final FragmentTextInput result = new FragmentTextInput();
        final Bundle args = new Bundle();
        args.putCharSequence(ARG_TEXT, text);
        result.setArguments(args);
        result.setTargetFragment(target, 0);
        return result;
    }

    public FragmentTextInput setHint(final int resHint) {
        // Fails if the fragment has no arguments, which is why instances come from newInstance.
        getArguments().putInt(ARG_HINT, resHint);
        return this;
    }

    /**
     * @param index 0, the entered text.
     */
    public CharSequence getCharSequenceValue(final int index) {
        // Any index other than 0 gives null.
        return index == 0 ? mValue : null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final EditText editText = new EditText(getActivity());
        // A fixed ID lets the view restore its text when the dialog is recreated.
        editText.setId(android.R.id.edit);
        editText.setText(getArguments().getCharSequence(ARG_TEXT));
        // Without the key, no hint is set, so a hint of 0 is never passed through.
        if (getArguments().containsKey(ARG_HINT)) editText.setHint(getArguments().getInt(ARG_HINT));

        return new AlertDialog.Builder(getActivity())
                .setView(editText)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Copied out of the editable buffer into a String before the target is
                        // told.
                        mValue = editText.getText().toString();
                        sendToTarget(MSG_OK);
                    }
                })
                .create();
    }
}
