/*
 * A hand-run utility written as a test, with no assertions. It launches HomeActivity with a
 * launcher intent, prints every visible non-empty text in the view tree and renders the decor view
 * to a PNG under target/screens. When the open property is set, it clicks that home list position.
 * If the resulting intent names a component, it builds that activity, runs started services and
 * dumps it the same way.
 */
package com.evvelin.mobilelegendsringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher icon would, under Robolectric: prints what the home screen shows
 * and writes target/screens/home.png. With -Dopen=N it then taps entry N (0-4) and does the same
 * for the screen that opens.
 *   mvn -q test -Dtest=StartApp [-Dopen=0]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        AndroidHost host = new AndroidHost();
        Activity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        show("home", home);
        String open = System.getProperty("open");
        // An absent or empty property ends the run after the home screen.
        if ((open == null) || open.isEmpty())
            return;
        ListView list = (ListView)home.findViewById(R.id.home_list);
        int position = Integer.parseInt(open);
        // getChildAt counts laid-out children, so for a position not visible on the 360x640 dp
        // screen it returns null and a null view is passed to the click.
        list.performItemClick(list.getChildAt(position), position, position);
        Intent next = shadowOf(home).getNextStartedActivity();
        // An intent without a component targets something outside the app, so it is printed and
        // not opened.
        if ((next == null) || (next.getComponent() == null))
        {
            System.out.println("Opened outside the app: " + next);
            return;
        }
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        host.runStartedServices();
        show(screen.getSimpleName(), activity);
    }

    private static void show(String name, Activity activity) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getTitle());
        print(root);
        // The bitmap takes the laid-out size of the decor view. NATIVE graphics mode lets draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on the first run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== written " + file.getAbsolutePath());
    }

    private static void print(View view)
    {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if ((view instanceof TextView) && (((TextView)view).getText().length() > 0))
            System.out.println("  " + ((TextView)view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                print(((ViewGroup)view).getChildAt(i));
    }
}
