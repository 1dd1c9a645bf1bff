/*
 * Asks for a folder name and passes it to a listener only when the subclass's validateName accepts
 * it. A text watcher turns the OK button on or off as the text changes. A click on OK checks the
 * name again before notifying the listener and closing the dialog.
 */
package sk.melverio.beconscious;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public abstract class FolderNameDialog extends DialogFragment {

	public interface FolderNameListener {

		void onNameEntered(String txt);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Optional: when it is null, a valid name still closes the dialog, but the name is passed
	 * nowhere.
	 */
	private FolderNameListener listener = null;

	public void setListener(FolderNameListener listener) {
		this.listener = listener;
	}

	/**
	 * Runs on every edit and again on OK, so it must accept any string, including an empty one.
	 */
	protected abstract boolean validateName(String name);

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(R.layout.nnf_dialog_folder_name);
		builder.setTitle(R.string.nnf_new_folder);
		builder.setNegativeButton(android.R.string.cancel, null);
		// Both buttons get null listeners here and real ones in onShow, because only a listener
		// set on the button itself can keep the dialog open after a click.
		builder.setPositiveButton(android.R.string.ok, null);
		final Dialog d = builder.create();
		d.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				final AlertDialog alertDialog = (AlertDialog) dialog;
				// Views supplied through setView exist only once the dialog is shown, which is why
				// they are looked up here.
				final EditText editText = alertDialog.findViewById(R.id.edit_text);
				Button negative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				negative.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.cancel();
					}
				});
				final Button positive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				// Starts disabled, so OK stays unusable until an edit produces a name validateName
				// accepts.
				positive.setEnabled(false);
				positive.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String txt = editText.getText().toString();
						if (validateName(txt)) {
							if (listener != null) {
								listener.onNameEntered(txt);
							}
							alertDialog.dismiss();
						}
						return;
					}
				});
				editText.addTextChangedListener(new TextWatcher() {
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						positive.setEnabled(validateName(s.toString()));
					}
				});
			}
		});
		return d;
	}

}
