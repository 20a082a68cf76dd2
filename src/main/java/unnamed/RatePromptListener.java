/*
 * Answers a dialog button by opening a second dialog that asks for a store rating. That dialog's
 * OK button is handled by a RateAppClickListener built with this listener. Its message and button
 * label come from string resources.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alvavia.mpower.R;

public final class RatePromptListener implements DialogInterface.OnClickListener {

	final Context context;

	public RatePromptListener(final Context context) {
		this.context = context;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int whichButton) {
		final AlertDialog.Builder alert2 = new AlertDialog.Builder(context);

		alert2.setTitle("Google Play");
		alert2.setMessage(R.string.rate);

		alert2.setPositiveButton(R.string.ok, new RateAppClickListener(this));

		alert2.show();

	}
}
