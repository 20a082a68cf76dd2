/*
 * Long-pressing a drawer row at position 3 or later deletes that stage. Its stage.<id> preference
 * key is removed unless the id is 1, the first in-memory entry with that id is dropped, and the
 * drawer is reloaded. Every path returns false, so the long press is reported as not consumed.
 */
package unnamed;

import android.content.SharedPreferences;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;

import com.alvavia.mpower.MainActivity;

public final class StageRemover implements AdapterView.OnItemLongClickListener {
	final MainActivity activity;

	public StageRemover(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	@Override
	public final boolean onItemLongClick(AdapterView parent, View view,
			int position, long id) {
		// The first three drawer positions are never removed.
		if (position < 3)
			return false;
		else {
			DeviceStore stages = this.activity.stages;
			int stageId = this.activity.drawerAdapter.getItemValue(position);
			PreferenceStore preferences = stages.preferences;
			// Stage 1 keeps its preference key, so only its in-memory entry is removed.
			if(stageId != 1) {
				String key = "stage." + String.valueOf(stageId);
				if(preferences.prefs.contains(key)) {
					SharedPreferences.Editor editor = preferences.prefs.edit();
		            editor.remove(key);
		            editor.commit();
				}
			}
            
			// Only the first entry whose id matches is removed. If no entry matches, the list is
			// left unchanged.
			for(int i = 0; i < stages.entries.size(); i++) {
				if (((Integer) ((Pair) stages.entries.get(i)).second).intValue() == stageId) {
					stages.entries.remove(i);
					break;
				}
			}
			this.activity.drawerAdapter.reload();
			return false;
		}
	}
}
