package com.nortania.fap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sitestub.SiteServer;

/**
 * The start: Robolectric hosts the app, with the site stand-in in place of the web site. It
 * launches the manifest's launcher activity and prints the rows of the main list once the
 * background update from the site is done. Run it with `mvn -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        SiteServer site = SiteServer.start();
        MainActivity.site = site.url();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            ListView list = activity.findViewById(R.id.main_list);
            // The update thread adds the site's new document to the list, then reports the premium check.
            long deadline = System.currentTimeMillis() + 20000;
            while (list.getAdapter().getCount() < 5 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                System.out.println(((TextView) row.findViewById(R.id.text1)).getText() + "\n    "
                        + ((TextView) row.findViewById(R.id.text2)).getText().toString().replace("\n", " "));
            }
        } finally {
            site.stop();
        }
    }
}
