package com.dorsavan.relation.host;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.activity.GuideActivity;
import com.dorsavan.relation.activity.LoginActivity;
import com.dorsavan.relation.activity.TermsAgreementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app run from its launcher against the replacement server that the README's server
 * command runs (-Drelation.server.host, default 127.0.0.1), with the line number from
 * -Drelation.phone. It acts as the user: presses the start button once the login answer has enabled
 * it, confirms a notice, agrees to the terms and closes the guide; each screen it reaches is rendered
 * to target/screens/start-N-<Screen>.png. Surefire runs it only when asked for by name.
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
        PhoneContactsProvider.install();
        Host.runServices();

        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        assertNotNull(launcher);
        Activity activity = Host.launch(launcher);
        Activity login = activity;
        for (int n = 0; activity != null && n < 8; n++) {
            Activity screen = activity;
            View start = screen.findViewById(R.id.start_button);
            if (screen instanceof LoginActivity) {
                Host.idleUntil(() -> AppTest.dialog(screen, "notice") != null || start.isEnabled()
                        || shadowOf(Host.app()).peekNextStartedActivity() != null, 15000);
            } else {
                Host.settle(3000);
            }
            System.out.println("screen " + n + ": " + screen.getClass().getSimpleName()
                    + " -> " + Host.render(screen, "start-" + n + "-" + screen.getClass().getSimpleName()));
            DialogFragment notice = AppTest.dialog(screen, "notice");
            if (notice != null) {
                System.out.println("notice: " + ((TextView) notice.getView().findViewById(R.id.notice)).getText());
                notice.getView().findViewById(R.id.layout_notice_ok).performClick();
            } else if (screen instanceof TermsAgreementActivity) {
                screen.findViewById(R.id.checkbox_agreement_all).performClick();
                start.performClick();
                shadowOf(login).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
            } else if (screen instanceof GuideActivity) {
                screen.findViewById(R.id.close_image).performClick();
            } else if (start != null && start.isShown() && start.isEnabled()) {
                start.performClick();
            }
            Host.settle(300);
            activity = Host.launchNextStarted();
        }
    }
}
