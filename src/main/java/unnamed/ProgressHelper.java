/*
 * Shows an indeterminate progress dialog as soon as it is constructed; every constructor goes
 * through showDialog, and the dialog starts cancelable. Callers then adjust cancelling with
 * disableCancel or setCancelListener, where a null listener makes the dialog non-cancelable, and
 * close it with dismiss, which ignores any exception.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alvavia.mpower.R;

public final class ProgressHelper 
{
	public ProgressDialog dialog;
	Context context;

	  
	public ProgressHelper(Context ctx, int labelId)
	{
		// labelId becomes the dialog title; the message is always the fixed connecting string.
		showDialog(ctx, ctx.getString(R.string.connecting_new_mpower_device), ctx.getString(labelId));
	}

	public ProgressHelper(Context ctx, String message)
	{
		showDialog(ctx, message, null);
	}

	private void showDialog(Context ctx, String message, String label)
	{
		context = ctx;
		dialog = ProgressDialog.show(context, label, message , true);
		dialog.setCancelable(true);
	}

	public ProgressHelper(Context ctx, String message, String label)
	{
		showDialog(ctx, message, label);
	}

	public final void disableCancel()
	{
		dialog.setCancelable(false);
	}

	public final void setCancelListener (DialogInterface.OnCancelListener listener)
	{
		if (listener != null)
			dialog.setOnCancelListener(listener);
		else
			dialog.setCancelable(false);
	}
	
	public final void dismiss()
	{
		if (dialog.isShowing()) { 
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
		}
	}
}
