package com.dorsavan.relation.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.activity.RelationActivity;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.host.Host;
import com.dorsavan.relation.host.PhoneContactsProvider;
import com.dorsavan.relation.model.Relation;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.ReplacementServer;
import stubserver.State;

/** What the contacts and wedding job tests share: a member signed in on this phone, the phone's contacts, the server. */
@RunWith(RobolectricTestRunner.class)
public abstract class ContactsWeddingJobsBase {

    State mState;
    private final Map<Activity, ShadowActivity.IntentForResult> mOpened = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        Host.reset();
        mState = ReplacementServer.state();
        PhoneContactsProvider.install();
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    /** The main screen of a member whose profile this phone keeps from an earlier sign-in. */
    static RelationActivity main(String code) {
        GlobalState app = (GlobalState) Host.app();
        app.mMyProfile = new Relation();
        app.mMyProfile.mCode = code;
        State.Member member = ReplacementServer.state().members.get(code);
        app.mMyProfile.mMobile = member.mobile;
        app.mMyProfile.mName = member.name;
        Host.setPhone(app.mMyProfile.mMobile);
        return Host.launch(new Intent(app, RelationActivity.class));
    }

    static Fragment page(RelationActivity main, int index) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        pager.setCurrentItem(index);
        return (Fragment) pager.getAdapter().instantiateItem(pager, index);
    }

    static void await(BooleanSupplier condition) {
        assertTrue("no answer", Host.idleUntil(condition, 10000));
    }

    /**
     * Launches the screen the activity started last. The server answers only once the screen is up, as on a
     * phone, where a screen is drawn (its menu made) before a reply can come; Robolectric runs the looper between
     * the launch steps.
     */
    <T extends Activity> T open(Activity from) {
        Host.idleUntil(() -> false, 0);
        ShadowActivity.IntentForResult opened = shadowOf(from).peekNextStartedActivityForResult();
        T screen;
        synchronized (mState) {
            screen = Host.launch(shadowOf(from).getNextStartedActivity());
        }
        mOpened.put(screen, opened);
        return screen;
    }

    /** Closes a screen opened by open() and hands its result back. */
    void back(Activity from, Activity screen) {
        if (!screen.isFinishing()) screen.finish();
        shadowOf(from).receiveResult(mOpened.get(screen).intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Host.idleUntil(() -> false, 0);
    }

    static void action(Activity activity, int id) {
        Host.idleUntil(() -> false, 0);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        Host.idleUntil(() -> false, 0);
    }

    static DialogFragment dialog(Activity activity, String tag) {
        Host.idleUntil(() -> false, 0);
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Presses OK on the notice the activity shows. */
    static void ok(Activity activity) {
        dialog(activity, "notice").getDialog().findViewById(R.id.layout_notice_ok).performClick();
        Host.idleUntil(() -> false, 0);
    }

    /** Picks a row of the list dialog with that tag. */
    static void pick(Activity activity, String tag, int position) {
        DialogFragment dialog = dialog(activity, tag);
        ListView items = (ListView) dialog.getDialog().findViewById("selectList".equals(tag) ? R.id.select_list : R.id.multi_select_list);
        items.performItemClick(null, position, position);
        Host.idleUntil(() -> false, 0);
    }
}
