/*
 * Text preference that accepts a submitted value only if it parses as a whole number greater than
 * 20; otherwise the OK press is handled as a cancel and the dialog is shown again.
 */
package com.torletec.latify.core.component;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class RequiredEditTextPreference extends EditTextPreference {

	private final static int MINIMUM_VALUE = 20;
	private final static String BLANK_VALUE = "";

	public RequiredEditTextPreference(Context context) {
		super(context);
	}

	public RequiredEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RequiredEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Closing with false keeps the previously stored value before the dialog reopens.
		if (positiveResult && !isValidValueSubmitted()) {
			// Reject the value and reopen the dialog
			super.onDialogClosed(false);
			showDialog(null);
		} else {
			super.onDialogClosed(positiveResult);
		}
	}

	private boolean isValidValueSubmitted() {
		String submittedText;
		boolean validValueSubmitted = false;

		submittedText = null;
		if (getEditText() != null && getEditText().getText() != null) {
			submittedText = getEditText().getText().toString();
		}

		// Blank text skips parsing; null text reaches parseLong, which throws
		// NumberFormatException, so it is rejected as well.
		if (!BLANK_VALUE.equals(submittedText)) {
			try {
				// The test is strictly greater, so "21" passes and "20" fails; non-numeric or
				// out-of-range text throws and stays invalid.
				if (Long.parseLong(submittedText) > MINIMUM_VALUE) {
					validValueSubmitted = true;
				}
			} catch (NumberFormatException e) {

			}
		}
		return validValueSubmitted;
	}

}
