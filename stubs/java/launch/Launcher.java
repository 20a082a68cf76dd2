/*
 * Runs as a Robolectric test with native graphics. It starts MainActivity, idles the main looper
 * and prints the title, the drawer rows and the visible text of every list in the content frame,
 * with an empty list's empty-view text. Then it draws the decor view into target/start.png.
 */
package launch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavia.mpower.MainActivity;
import com.alvavia.mpower.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): Robolectric stands in for the Android host. It starts MainActivity
 * as the launcher does, prints what the screen shows and draws it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Title: " + activity.getTitle());
        print("Drawer", (ListView) activity.findViewById(R.id.left_drawer));
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.content_frame);
        for (ListView list : lists(content, new java.util.ArrayList<ListView>())) {
            print("List", list);
            if (list.getCount() == 0 && list.getEmptyView() instanceof TextView) {
                System.out.println("  (empty) " + ((TextView) list.getEmptyView()).getText());
            }
        }
        screenshot(activity, new File("target/start.png"));
        System.out.println("Screen drawn to target/start.png");
    }

    static void print(String what, ListView list) {
        System.out.println(what + ":");
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + texts(row, new StringBuilder()).toString().trim());
        }
    }

    static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append("  ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    static java.util.List<ListView> lists(View view, java.util.List<ListView> out) {
        if (view instanceof ListView) {
            out.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
