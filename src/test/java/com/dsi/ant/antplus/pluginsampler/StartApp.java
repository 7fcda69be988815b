/*
 * Starts the launcher under Robolectric and prints its visible text. When the app.open system
 * property names a public Activity_main method taking a View, it calls that method with a null
 * view, builds the activity the call started and prints that screen too. Printing walks each decor
 * view depth first.
 */
package com.dsi.ant.antplus.pluginsampler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app in Robolectric, its host, and prints what the launcher shows. With
 * -Dapp.open=openLogbook (or another button's handler) it presses that button and prints the
 * screen it opens. Run: mvn -B test -Dtest=StartApp [-Dapp.open=openSettings]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        Activity_main main = AppTestSupport.startApp();
        AppTestSupport.idle();
        print(main);
        String open = System.getProperty("app.open");
        if (open != null && open.length() > 0) {
            // getMethod finds only public methods with exactly one View parameter; any other name
            // throws and fails the run. The handler gets null, so this works only for handlers
            // that ignore their view.
            Activity_main.class.getMethod(open, View.class).invoke(main, (View) null);
            // If the handler started no activity, next is null and the following line throws.
            Intent next = shadowOf(main).getNextStartedActivity();
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity opened = Robolectric.buildActivity(screen, next).setup().get();
            AppTestSupport.idle();
            print(opened);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level adds two spaces of indent, so the printout shows the view tree's nesting.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
