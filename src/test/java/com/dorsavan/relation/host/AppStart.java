package com.dorsavan.relation.host;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dorsavan.relation.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app run from its launcher against the replacement server that the README's server
 * command runs (-Drelation.server.host, default 127.0.0.1), with the line number from
 * -Drelation.phone; each screen it reaches is rendered to target/screens/start-N-<Screen>.png.
 * Surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        if (System.getProperty("relation.server.host") == null) {
            System.setProperty("relation.server.host", Host.HOST);
        }
        Host.reset();
        Host.setPhone(System.getProperty("relation.phone", "01011110001"));
        Host.runServices();

        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        int n = 0;
        while (activity != null && n < 6) {
            Host.settle(3000);
            System.out.println("screen " + n + ": " + activity.getClass().getSimpleName()
                    + " -> " + Host.render(activity, "start-" + n + "-" + activity.getClass().getSimpleName()));
            n++;
            Intent next = shadowOf(Host.app()).getNextStartedActivity();
            activity = next == null || next.getComponent() == null ? null : Host.launch(next);
        }
        assertNotNull(launcher);
    }
}
