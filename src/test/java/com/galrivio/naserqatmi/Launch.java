/*
 * Works inside an AppHost closed on exit: the launch intent comes from the package manager, an
 * optional launcher name re-resolves it among the activities that answer the same intent, and the
 * activity class is loaded by name and built by Robolectric. After the wait, printTexts walks the
 * decor view, and the same view is drawn into a bitmap of its own size.
 */
package com.galrivio.naserqatmi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app's launcher activity (-Dlauncher=SimpleName picks another launcher)
 * under Robolectric to resumed, lets the services it starts answer, then prints the screen's
 * visible texts and writes a screenshot to target/. Run with mvn -B test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        try (AppHost host = new AppHost()) {
            PackageManager packages = host.app.getPackageManager();
            Intent intent = packages.getLaunchIntentForPackage(host.app.getPackageName());
            String launcher = System.getProperty("launcher");
            if (launcher != null) {
                // With the component cleared, queryIntentActivities returns every activity that
                // answers the launch intent; a match on the simple name after a dot picks one, and
                // the last match wins.
                intent.setComponent(null);
                for (ResolveInfo info : packages.queryIntentActivities(intent, 0)) {
                    if (info.activityInfo.name.endsWith("." + launcher)) intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                }
                if (intent.getComponent() == null) throw new AssertionError("no launcher " + launcher);
            }
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // A wall-clock deadline: the runUntil condition turns true three seconds from now,
            // whatever the services do.
            long settled = System.currentTimeMillis() + 3000;
            host.runUntil(() -> System.currentTimeMillis() > settled);
            View screen = activity.getWindow().getDecorView();
            printTexts(screen);
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            // target/ is resolved against the working directory of the test run.
            String file = "target/" + activity.getClass().getSimpleName() + ".png";
            try (OutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file);
        }
    }

    /**
     * Prints depth first, parent before children, every shown TextView with non-empty text,
     * subclasses of TextView included.
     */
    private static void printTexts(View view) {
        if ((view instanceof TextView) && view.isShown() && (((TextView) view).getText().length() > 0)) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
