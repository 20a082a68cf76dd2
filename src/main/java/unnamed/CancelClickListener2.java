/*
 * Dialog click listener that calls goBack(null) on the scheduling screen, whichever button was
 * pressed.
 */
package unnamed;

import android.content.DialogInterface;

import com.alvavia.mpower.SchedulingScreen;

public final class CancelClickListener2 implements DialogInterface.OnClickListener {

    final SchedulingScreen screen;

    public CancelClickListener2(SchedulingScreen schedulingScreen) {
        this.screen = schedulingScreen;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.screen.goBack(null);
    }
}
