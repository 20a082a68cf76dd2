/*
 * Adds a named stage when the dialog button is pressed with non-empty text. The new stage number
 * is one above the highest stored number. It is written to preferences as stage.<n>, appended to
 * the in-memory stage entries, and the drawer is then reloaded.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Pair;
import android.widget.EditText;

import com.alvavia.mpower.MainActivity;

import java.util.ArrayList;

public final class StageAdder implements DialogInterface.OnClickListener {
	final MainActivity activity;
	final EditText text;

	public StageAdder(MainActivity mainActivity, EditText text) {
		this.activity = mainActivity;
		this.text = text;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String name = this.text.getText().toString();
		// Empty text adds nothing.
		if (this.text.getText().length() > 0) {
			DeviceStore stages = this.activity.stages;
			PreferenceStore preferences = stages.preferences;
			int maxStage = 0;
			for(Pair pair : (ArrayList<Pair>) preferences.getStages()) {
				// Each pair's second value must be an Integer for this cast.
				maxStage = (int) pair.second > maxStage ? (int) pair.second : maxStage;
			}
			// Number 1 is never assigned: with no stages stored maxStage is 0, so the first new
			// stage is 2. With stages 2 and 5 stored, the next stage is 6.
			int newStage = maxStage + 1;
			if(newStage == 1)
				newStage += 1;
			SharedPreferences.Editor editor = preferences.prefs.edit();
            editor.putString("stage." + String.valueOf(newStage), name);
            // commit() writes synchronously before the in-memory list and drawer are updated.
            editor.commit();
			
			stages.entries.add(new Pair(name, newStage));
			this.activity.drawerAdapter.reload();
		}
	}
}
