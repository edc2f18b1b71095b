/*
 * Boots the app the way a launcher would and prints what its first screen shows. It loads
 * stubs/records.json into the server fixture, finds the manifest's launcher activity by intent,
 * and runs it through setup(). It then drains the main looper and walks the window's view tree,
 * printing visible text and image views. Nothing is asserted; the output is for reading.
 */
package ru.cymevo;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host (README): the stand-in API server on stubs/records.json, the
 * manifest's launcher activity, then what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Loaded before the activity is built, because setup() below runs the activity's whole
        // start-up.
        Fixtures.server(new String(Files.readAllBytes(Paths.get("stubs/records.json")), "UTF-8"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; if the manifest declares no launcher activity, the list is
        // empty and this throws IndexOutOfBoundsException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<?> activityClass = Class.forName(info.activityInfo.name);
        // The decor view is the window's root, so the walk covers the whole window and not only
        // the content view.
        View screen = Robolectric.buildActivity(activityClass.asSubclass(android.app.Activity.class)).setup().get().getWindow().getDecorView();
        // Runs work posted to the main looper during start-up, so views filled by it are printed
        // too.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen of " + info.activityInfo.name + ":");
        print(screen);
    }

    private static void print(View view) {
        // A view that is not shown, or has no on-screen rectangle, is skipped together with all of
        // its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Buttons, EditTexts and other TextView subclasses land here under their own simple class
        // name.
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof android.widget.ImageView) {
            System.out.println("  ImageView");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
