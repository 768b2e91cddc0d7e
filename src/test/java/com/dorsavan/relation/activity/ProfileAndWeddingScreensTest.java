package com.dorsavan.relation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.host.Host;
import com.dorsavan.relation.host.PhoneContactsProvider;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.model.Relation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.Supplier;

import stubserver.ReplacementServer;
import stubserver.State;

/** MyProfileEdit, MemberProfile, WeddingEdit and WeddingView, reached from their callers against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndWeddingScreensTest {

    private GlobalState mApp;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        mApp = (GlobalState) RuntimeEnvironment.getApplication();
        PhoneContactsProvider.install();
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
        System.clearProperty("relation.server.host");
    }

    private void signIn(String code, String mobile, String name) {
        Relation me = new Relation();
        me.mCode = code;
        me.mMobile = mobile;
        me.mName = name;
        mApp.mMyProfile = me;
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(mobile);
    }

    /** Runs the main looper until the answer is there (Volley answers from its own threads). */
    private static <T> T await(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = what.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Menu menu(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks a row of the select dialog the activity shows. */
    private static void select(Activity activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("selectList");
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.select_list);
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The shown row of a list whose content text starts with name. */
    private static View row(RecyclerView recycler, String name) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView content = (TextView) recycler.getChildAt(i).findViewById(R.id.content);
            if (content != null && content.getText().toString().contains(name)) return recycler.getChildAt(i);
        }
        return null;
    }

    @Test
    public void registrationGoesOnIntoTheApp() throws Exception {
        // An invited number: the login answers "20" with the inviting member as recommender.
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01099990001");
        LoginActivity login = start(LoginActivity.class, new Intent());
        View startButton = login.findViewById(R.id.start_button);
        await(startButton::isEnabled);
        startButton.performClick();
        ShadowActivity.IntentForResult terms = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(terms.intent, Activity.RESULT_OK, null);
        Intent editIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(MyProfileEditActivity.class.getName(), editIntent.getComponent().getClassName());

        MyProfileEditActivity edit = start(MyProfileEditActivity.class, editIntent);
        assertTrue(((TextView) edit.findViewById(R.id.recommend_text)).getText().toString().contains("김민준"));
        type(edit, R.id.name_edit, "오지원");
        edit.findViewById(R.id.sex_text).performClick();
        select(edit, 1);
        type(edit, R.id.company_name_edit, "지원상회");
        menu(edit).performIdentifierAction(R.id.action_save, 0);
        await(edit::isFinishing);

        State.Member member = null;
        for (State.Member m : ReplacementServer.state().members.values()) if (m.mobile.equals("01099990001")) member = m;
        assertEquals("오지원", member.name);
        assertEquals("W", member.sex);
        assertEquals("1001", member.recommendCode);
        assertEquals(member.code, mApp.mMyProfile.mCode);
        assertEquals("지원상회", mApp.mMyProfile.mCompanyName);
        // First start: the guide comes next.
        assertEquals(GuideActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void invalidEmailIsNotSaved() throws Exception {
        signIn("1002", "01011110002", "이서연");
        Intent intent = new Intent().putExtra("mode", 1);
        MyProfileEditActivity edit = start(MyProfileEditActivity.class, intent);
        await(() -> "이서연".equals(((EditText) edit.findViewById(R.id.name_edit)).getText().toString()));
        type(edit, R.id.email_edit, "seoyeon@");
        menu(edit).performIdentifierAction(R.id.action_save, 0);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(edit.isFinishing());
        assertNotNull(edit.getFragmentManager().findFragmentByTag("notice"));
        assertEquals("seoyeon@example.com", ReplacementServer.state().members.get("1002").email);
    }

    @Test
    public void gradeSetOnAMemberShowsOnTheConnectionsList() throws Exception {
        signIn("1001", "01011110001", "김민준");
        RelationActivity relation = start(RelationActivity.class, new Intent());
        ViewPager pager = (ViewPager) relation.findViewById(R.id.view_pager);
        RecyclerView list = (RecyclerView) ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, 0))
                .getView().findViewById(R.id.recycler);
        await(() -> row(list, "이서연")).findViewById(R.id.item_layout).performClick();
        ShadowActivity.IntentForResult open = shadowOf(relation).getNextStartedActivityForResult();
        assertEquals("1002", open.intent.getStringExtra("code"));

        MemberProfileActivity profile = start(MemberProfileActivity.class, open.intent);
        await(() -> "이서연".equals(((TextView) profile.findViewById(R.id.name_text)).getText().toString()));
        assertTrue(menu(profile).findItem(R.id.action_grade).isVisible());
        menu(profile).performIdentifierAction(R.id.action_grade, 0);
        select(profile, 0);
        LinearLayout info = (LinearLayout) profile.findViewById(R.id.info_layout);
        await(() -> "A".equals(((TextView) info.getChildAt(info.getChildCount() - 1).findViewById(R.id.content)).getText().toString()));
        assertEquals("A", ReplacementServer.state().rels.get("1001>1002").grade);
        profile.finish();

        assertEquals(2002, shadowOf(profile).getResultCode());
        shadowOf(relation).receiveResult(open.intent, 2002, shadowOf(profile).getResultIntent());
        assertEquals(View.VISIBLE, row(list, "이서연").findViewById(R.id.grade_a).getVisibility());
    }

    @Test
    public void disconnectingRemovesTheMemberFromTheConnectionsList() throws Exception {
        signIn("1001", "01011110001", "김민준");
        RelationActivity relation = start(RelationActivity.class, new Intent());
        ViewPager pager = (ViewPager) relation.findViewById(R.id.view_pager);
        RecyclerView list = (RecyclerView) ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, 0))
                .getView().findViewById(R.id.recycler);
        await(() -> row(list, "박지훈")).findViewById(R.id.item_layout).performClick();
        ShadowActivity.IntentForResult open = shadowOf(relation).getNextStartedActivityForResult();

        MemberProfileActivity profile = start(MemberProfileActivity.class, open.intent);
        await(() -> menu(profile).findItem(R.id.action_disconnect).isVisible());
        menu(profile).performIdentifierAction(R.id.action_disconnect, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) profile.getFragmentManager().findFragmentByTag("notice");
        confirm.getDialog().findViewById(R.id.layout_notice_ok).performClick();
        await(profile::isFinishing);

        assertNull(ReplacementServer.state().rels.get("1001>1003"));
        assertEquals(2003, shadowOf(profile).getResultCode());
        shadowOf(relation).receiveResult(open.intent, 2003, shadowOf(profile).getResultIntent());
        assertNull(row(list, "박지훈"));
        assertNotNull(row(list, "이서연"));
    }

    @Test
    public void conversationFromAOneToOneRoomJustGoesBack() throws Exception {
        signIn("1001", "01011110001", "김민준");
        Intent intent = new Intent().putExtra("code", "1002").putExtra("entryType", 0);
        MemberProfileActivity profile = start(MemberProfileActivity.class, intent);
        await(() -> menu(profile).findItem(R.id.action_conversation).isVisible());
        menu(profile).performIdentifierAction(R.id.action_conversation, 0);

        assertTrue(profile.isFinishing());
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void weddingNoticeAddedShowsInTheListAndOpens() throws Exception {
        signIn("1001", "01011110001", "김민준");
        WeddingListActivity weddings = start(WeddingListActivity.class, new Intent());
        RecyclerView list = (RecyclerView) weddings.findViewById(R.id.recycler);
        await(() -> row(list, "이서연"));
        menu(weddings).performIdentifierAction(R.id.action_add_wedding, 0);
        ShadowActivity.IntentForResult add = shadowOf(weddings).getNextStartedActivityForResult();

        WeddingEditActivity edit = start(WeddingEditActivity.class, add.intent);
        type(edit, R.id.relation_edit, "사촌");
        type(edit, R.id.name_edit, "김하늘");
        edit.findViewById(R.id.sex_text).performClick();
        select(edit, 1);
        type(edit, R.id.age_edit, "31");
        menu(edit).performIdentifierAction(R.id.action_save, 0);
        await(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        shadowOf(weddings).receiveResult(add.intent, Activity.RESULT_OK, null);
        await(() -> row(list, "김하늘")).findViewById(R.id.item_layout).performClick();
        Intent view = shadowOf(weddings).getNextStartedActivity();
        assertEquals(1, view.getIntExtra("entryType", -1));

        WeddingViewActivity detail = start(WeddingViewActivity.class, view);
        await(() -> ((TextView) detail.findViewById(R.id.title_text)).getText().toString().contains("김하늘"));
        assertTrue(menu(detail).findItem(R.id.action_delete).isVisible());
        menu(detail).performIdentifierAction(R.id.action_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) detail.getFragmentManager().findFragmentByTag("notice")).getDialog()
                .findViewById(R.id.layout_notice_ok).performClick();
        await(detail::isFinishing);
        assertEquals(2001, shadowOf(detail).getResultCode());
        assertEquals(1, ReplacementServer.state().weddings.size());
    }
}
