/*
 * Launches MainActivity under Robolectric with the launcher's MAIN intent, then walks its view
 * tree depth first and prints every visible TextView's text.
 */
package net.fenmeno.clipnotes;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, not a test: Robolectric (the host standing in for the phone) launches
 * MainActivity with the launcher's MAIN intent and this prints the texts on its screen.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() runs the activity through create, start and resume, so the views exist before
        // the tree is printed.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        print(screen.getWindow().getDecorView());
    }

    static void print(View v) {
        // Returning before the recursion skips a hidden view's whole subtree, not just the view
        // itself.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty view prints its hint in brackets, for example "[Note]"; a null hint prints
            // "[null]" through string concatenation.
            System.out.println(t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]");
        }
        // Children are visited in index order, so the output follows the layout top to bottom.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
