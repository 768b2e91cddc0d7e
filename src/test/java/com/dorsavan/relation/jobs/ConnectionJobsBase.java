package com.dorsavan.relation.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.host.PhoneContactsProvider;
import com.dorsavan.relation.activity.RelationActivity;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.host.Host;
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

/** What the connection job tests share: member 1001 (김민준) signed in on this phone, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnectionJobsBase {

    GlobalState mApp;
    State mState;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        Host.reset();
        mState = ReplacementServer.state();
        mApp = (GlobalState) Host.app();
        // The profile this phone registered earlier.
        Relation me = new Relation();
        me.mCode = "1001";
        me.mMobile = "01011110001";
        me.mName = "김민준";
        mApp.mMyProfile = me;
        Host.setPhone("01011110001");
        PhoneContactsProvider.install();
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    static void await(BooleanSupplier condition) {
        assertTrue("no answer", Host.idleUntil(condition, 10000));
    }

    RelationActivity main() {
        return Host.launch(new Intent(mApp, RelationActivity.class));
    }

    static Fragment page(RelationActivity main, int index) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        return (Fragment) pager.getAdapter().instantiateItem(pager, index);
    }

    static RecyclerView list(Object in) {
        return (RecyclerView) root(in).findViewById(R.id.recycler);
    }

    /** The Connections tab's list, once the first level is there. */
    static RecyclerView connections(RelationActivity main) {
        RecyclerView list = list(page(main, 0).getView());
        await(() -> row(list, "이서연") != null);
        return list;
    }

    static String title(RelationActivity main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    static void type(Object in, int id, String text) {
        ((EditText) root(in).findViewById(id)).setText(text);
        idle();
    }

    /** Whether the view id of the row with name is visible. */
    static boolean visible(RecyclerView recycler, String name, int id) {
        return row(recycler, name).findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void idle() {
        Host.idleUntil(() -> false, 0);
    }

    /** The shown row whose content text contains name, or null. */
    static View row(RecyclerView recycler, String name) {
        recycler.measure(480 | View.MeasureSpec.EXACTLY, 4000 | View.MeasureSpec.EXACTLY);
        recycler.layout(0, 0, 480, 4000);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            TextView content = (TextView) child.findViewById(child.findViewById(R.id.content) != null ? R.id.content : R.id.name);
            if (content != null && content.isShown() && content.getText().toString().contains(name)) return recycler.getChildAt(i);
        }
        return null;
    }

    static void click(RecyclerView recycler, String name, int id) {
        await(() -> row(recycler, name) != null);
        row(recycler, name).findViewById(id).performClick();
    }

    private final Map<Activity, ShadowActivity.IntentForResult> mOpened = new HashMap<>();

    /** Launches the screen that from started last (for a result or not). */
    <T extends Activity> T open(Activity from) {
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        ShadowActivity.IntentForResult forResult = shadowOf(from).peekNextStartedActivityForResult();
        T screen = Host.launch(next);
        mOpened.put(screen, forResult);
        return screen;
    }

    /** Closes a screen opened by open() and hands its result to the screen that opened it. */
    void back(Activity from, Activity screen) {
        if (!screen.isFinishing()) screen.finish();
        shadowOf(from).receiveResult(mOpened.get(screen).intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    static Menu menu(Activity activity) {
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    static void action(Activity activity, int id) {
        // On a device the window has a focused view (the first field); the keyboard is hidden from it.
        if (activity.getCurrentFocus() == null) shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView());
        menu(activity).performIdentifierAction(id, 0);
        idle();
    }

    static DialogFragment dialog(Activity activity, String tag) {
        idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Presses OK on the notice the activity shows. */
    static void ok(Activity activity) {
        dialog(activity, "notice").getDialog().findViewById(R.id.layout_notice_ok).performClick();
        idle();
    }

    static void pick(Activity activity, int position) {
        ListView items = (ListView) dialog(activity, "selectList").getDialog().findViewById(R.id.select_list);
        items.performItemClick(null, position, position);
        idle();
    }

    static String text(Object in, int id) {
        return ((TextView) root(in).findViewById(id)).getText().toString();
    }

    static View root(Object in) {
        return in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in;
    }
}
