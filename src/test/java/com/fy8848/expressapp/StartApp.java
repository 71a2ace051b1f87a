/*
 * Starts the activity named by the package's launch intent under Robolectric and prints its title
 * and visible views to standard output, asserting nothing. The intent comes from the package
 * manager, so the class started follows the manifest's launcher entry rather than a fixed class.
 * print walks the decor view depth first, listing text views with their text and hint, and other
 * views only by resource name.
 */
package com.fy8848.expressapp;

import android.app.Activity;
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
 * Not a test: starts the app under Robolectric from the manifest's launcher entry and prints
 * what its first screen holds (README: mvn test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent oLaunch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Class.forName followed by asSubclass turns the component name into an Activity class; a
        // class that is not an activity fails here with ClassCastException.
        Activity oFirst = Robolectric.buildActivity(
                Class.forName(oLaunch.getComponent().getClassName()).asSubclass(Activity.class), oLaunch).setup().get();
        System.out.println("Started " + oLaunch.getComponent().getClassName() + " (" + oFirst.getTitle() + ")");
        print(oFirst.getWindow().getDecorView(), "  ");
    }

    private static void print(View oView, String sIndent) {
        // Returning here skips the children too, so a hidden view hides its whole subtree.
        if (oView.getVisibility() != View.VISIBLE)
            return;
        if (oView instanceof TextView) {
            TextView oText = (TextView) oView;
            String sHint = oText.getHint() == null ? "" : " (hint: " + oText.getHint() + ")";
            System.out.println(sIndent + oView.getClass().getSimpleName() + ": " + oText.getText() + sHint);
        } else if (oView.getId() != View.NO_ID && oView.getId() > 0x7f000000) {
            System.out.println(sIndent + oView.getClass().getSimpleName() + " "
                    + oView.getResources().getResourceEntryName(oView.getId()));
        }
        // The same indent is passed down, so the output is a flat list rather than a nested tree.
        if (oView instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) oView).getChildCount(); i++)
                print(((ViewGroup) oView).getChildAt(i), sIndent);
    }
}
