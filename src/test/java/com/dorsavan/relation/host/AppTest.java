package com.dorsavan.relation.host;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.activity.GuideActivity;
import com.dorsavan.relation.activity.LoginActivity;
import com.dorsavan.relation.activity.RelationActivity;
import com.dorsavan.relation.activity.SettingsActivity;
import com.dorsavan.relation.app.GlobalState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Supplier;

import stubserver.ReplacementServer;
import stubserver.State;

/**
 * What the app's tests share: the replacement server and the phone's contacts for each test, and
 * what a user does on the screens (from the launcher to the main screen, menus, notices, lists, the
 * next screen and the result it hands back).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected GlobalState mApp;
    protected State mState;

    @Before
    public void startHost() throws Exception {
        Host.reset();
        Host.startServer();
        mState = ReplacementServer.state();
        mApp = (GlobalState) Host.app();
        PhoneContactsProvider.install();
    }

    @After
    public void stopHost() throws Exception {
        Host.stop();
    }

    /** Runs the looper until what gives a value (not null, not false), at most 10 s; that value. */
    public static <T> T await(Supplier<T> what) {
        Object[] value = new Object[1];
        assertTrue("no answer", Host.idleUntil(() -> {
            value[0] = what.get();
            return value[0] != null && !Boolean.FALSE.equals(value[0]);
        }, 10000));
        @SuppressWarnings("unchecked")
        T result = (T) value[0];
        return result;
    }

    public static void idle() {
        Host.idleUntil(() -> false, 0);
    }

    /** The launcher icon: the login screen once the server has answered. */
    public static LoginActivity login() {
        Host.runServices();
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        LoginActivity login = Host.launch(launcher);
        await(() -> login.findViewById(R.id.start_button).isEnabled() || dialog(login, "notice") != null
                || shadowOf(Host.app()).peekNextStartedActivity() != null);
        return login;
    }

    /** Started from the launcher on a phone with this number, past the guide: the main screen. */
    public static RelationActivity main(String phone) {
        Host.setPhone(phone);
        click(login(), R.id.start_button);
        Activity screen = next(Activity.class);
        if (screen instanceof GuideActivity) {
            click(screen, R.id.close_image);
            screen = next(RelationActivity.class);
        }
        return (RelationActivity) screen;
    }

    /**
     * Launches the screen the app started last; those started before it are passed over. The server
     * answers only once the screen is up, as on a phone, where a screen is drawn (its menu made)
     * before a reply can come.
     */
    public static <T extends Activity> T next(Class<T> type) {
        await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        Activity screen;
        synchronized (ReplacementServer.state()) {
            screen = Host.launchNextStarted();
        }
        shadowOf(Host.app()).clearNextStartedActivities();
        if (!type.isInstance(screen)) fail("next screen: " + screen + ", not " + type.getSimpleName());
        idle();
        return type.cast(screen);
    }

    /** Closes a screen and hands its result back to the one that started it, as the system does. */
    public static void back(Activity caller, Activity screen) {
        if (!screen.isFinishing()) screen.finish();
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** The phone turned: the screen is made again, its window shown; the new one. */
    public static <T extends Activity> T turn(T screen) throws Exception {
        ActivityController<T> controller = Host.controller(screen).recreate();
        idle();
        return controller.visible().get();
    }

    /** The main screen's tab at index, turned to. */
    public static Fragment page(RelationActivity main, int index) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        pager.setCurrentItem(index);
        return (Fragment) pager.getAdapter().instantiateItem(pager, index);
    }

    /** The Connections tab's list, once the first level is there. */
    public static RecyclerView connections(RelationActivity main) {
        RecyclerView list = list(page(main, 0).getView());
        await(() -> row(list, "이서연"));
        return list;
    }

    public static String title(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    public static Menu menu(Activity activity) {
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    public static void action(Activity activity, int id) {
        // On a device the window has a focused view (the first field); the keyboard is hidden from it.
        if (activity.getCurrentFocus() == null) shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView());
        menu(activity).performIdentifierAction(id, 0);
        idle();
    }

    /** The dialog with that tag, while it shows; null otherwise. */
    public static DialogFragment dialog(Activity activity, String tag) {
        idle();
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    /** Presses OK on the notice the activity shows. */
    public static void ok(Activity activity) {
        dialog(activity, "notice").getDialog().findViewById(R.id.layout_notice_ok).performClick();
        idle();
    }

    /** Picks a row of the list dialog with that tag. */
    public static void pick(Activity activity, String tag, int position) {
        ListView items = (ListView) dialog(activity, tag).getDialog()
                .findViewById("selectList".equals(tag) ? R.id.select_list : R.id.multi_select_list);
        items.performItemClick(null, position, position);
        idle();
    }

    public static void click(Object in, int id) {
        root(in).findViewById(id).performClick();
        idle();
    }

    public static void type(Object in, int id, String text) {
        ((EditText) root(in).findViewById(id)).setText(text);
        idle();
    }

    /** The text of view id in an activity or view; null when there is none. */
    public static String text(Object in, int id) {
        return in == null ? null : ((TextView) root(in).findViewById(id)).getText().toString();
    }

    public static View root(Object in) {
        return in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in;
    }

    public static RecyclerView list(Object in) {
        return (RecyclerView) root(in).findViewById(R.id.recycler);
    }

    /** The shown row whose content (or name) text contains text, or null. */
    public static View row(RecyclerView recycler, String text) {
        View row = row(recycler, R.id.content, text);
        return row != null ? row : row(recycler, R.id.name, text);
    }

    /** The shown row whose text view id contains text, or null. */
    public static View row(RecyclerView recycler, int id, String text) {
        recycler.measure(480 | View.MeasureSpec.EXACTLY, 8000 | View.MeasureSpec.EXACTLY);
        recycler.layout(0, 0, 480, 8000);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View t = recycler.getChildAt(i).findViewById(id);
            if (t instanceof TextView && t.isShown() && ((TextView) t).getText().toString().contains(text)) return recycler.getChildAt(i);
        }
        return null;
    }

    /** Taps the row of the settings screen with that key. */
    public static void row(SettingsActivity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view id of the row with that name, once it shows. */
    public static void click(RecyclerView recycler, String name, int id) {
        await(() -> row(recycler, name)).findViewById(id).performClick();
        idle();
    }

    /** Shows the side index in an 800 x 800 screen and sends it the actions on its letter at that place. */
    public static void touchIndex(View root, LinearLayout indexer, int letter, int... actions) {
        indexer.setVisibility(View.VISIBLE);
        root.measure(800 | View.MeasureSpec.EXACTLY, 800 | View.MeasureSpec.EXACTLY);
        root.layout(0, 0, 800, 800);
        int[] at = new int[2];
        ((LinearLayout) indexer.getChildAt(letter)).getChildAt(0).getLocationOnScreen(at);
        for (int action : actions) {
            indexer.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 1, at[1] + 1, 0));
        }
    }

    /** Whether the view id of the row with that name is visible. */
    public static boolean visible(RecyclerView recycler, String name, int id) {
        return row(recycler, name).findViewById(id).getVisibility() == View.VISIBLE;
    }
}
