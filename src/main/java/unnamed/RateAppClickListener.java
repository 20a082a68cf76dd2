package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's page in the store.
 */
public final class RateAppClickListener implements DialogInterface.OnClickListener {

	final RatePromptListener prompt;

	public RateAppClickListener(final RatePromptListener prompt) {
		this.prompt = prompt;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int whichButton) {
		// whichButton is ignored, so this listener should be set on only one button.
		final Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + prompt.context.getPackageName()));
		prompt.context.startActivity(intent);
	}
}
