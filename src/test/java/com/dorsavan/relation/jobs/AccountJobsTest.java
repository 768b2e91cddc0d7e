package com.dorsavan.relation.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.activity.GuideActivity;
import com.dorsavan.relation.activity.ImageViewerActivity;
import com.dorsavan.relation.activity.LeaveServiceActivity;
import com.dorsavan.relation.activity.LoginActivity;
import com.dorsavan.relation.activity.MyProfileEditActivity;
import com.dorsavan.relation.activity.PasswordActivity;
import com.dorsavan.relation.activity.PrivateManageActivity;
import com.dorsavan.relation.activity.RelationActivity;
import com.dorsavan.relation.activity.RoomActivity;
import com.dorsavan.relation.activity.SearchAddressActivity;
import com.dorsavan.relation.activity.SettingsActivity;
import com.dorsavan.relation.activity.TermsAgreementActivity;
import com.dorsavan.relation.activity.VersionActivity;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.app.RegistrationIntentService;
import com.dorsavan.relation.app.RelationInstanceIDListenerService;
import com.dorsavan.relation.database.RoomDatabaseHelper;
import com.dorsavan.relation.host.Host;
import com.dorsavan.relation.host.PhoneContactsProvider;
import com.dorsavan.relation.model.Message;
import com.dorsavan.relation.model.Relation;
import com.dorsavan.relation.model.Room;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.StreamUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import stubserver.ReplacementServer;
import stubserver.State;

/** The account jobs, on the phone of 김민준 (1001) unless a test gives it another number. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private GlobalState mApp;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.startServer();
        Host.setPhone("01011110001");
        PhoneContactsProvider.install();
        Host.runServices();
        mApp = (GlobalState) Host.app();
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    static DialogFragment dialog(Activity activity, String tag) {
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    static void ok(Activity activity) {
        dialog(activity, "notice").getView().findViewById(R.id.layout_notice_ok).performClick();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The next screen the app started, once it has settled. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Class<T> type) {
        Host.idleUntil(() -> shadowOf(Host.app()).peekNextStartedActivity() != null, 10000);
        Activity next = Host.launchNextStarted();
        assertEquals(type, next.getClass());
        Host.settle(300);
        return (T) next;
    }

    /** Hands a screen's result back to the one that started it, as the system does when it finishes. */
    static void result(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Host.settle(300);
    }

    /** The launcher icon: the login screen once the server has answered. */
    static LoginActivity login() {
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        LoginActivity login = Host.launch(launcher);
        assertTrue(Host.idleUntil(() -> login.findViewById(R.id.start_button).isEnabled()
                || dialog(login, "notice") != null || shadowOf(Host.app()).peekNextStartedActivity() != null, 10000));
        return login;
    }

    /** Logged in as after the first run: the main screen. */
    static RelationActivity main() {
        Host.app().getSharedPreferences("com.dorsavan.relation.prefs.GUIDE", 0).edit().putBoolean("guide", true).commit();
        click(login(), R.id.start_button);
        RelationActivity main = next(RelationActivity.class);
        Host.settle(1500);
        return main;
    }

    static void pin(PasswordActivity password, String digits) {
        for (char digit : digits.toCharArray()) {
            password.findViewById(password.getResources().getIdentifier("number_image_" + digit, "id", password.getPackageName())).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static SettingsActivity settings(RelationActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return next(SettingsActivity.class);
    }

    /** Taps a settings row. */
    static void row(SettingsActivity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        Host.settle(300);
    }

    static boolean hasRow(SettingsActivity settings, String key) {
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container)).findPreference(key) != null;
    }

    static State.Member member(String code) {
        return ReplacementServer.state().members.get(code);
    }

    @Test
    public void registeredNumberReadsTheGuideTheFirstTimeThenGoesStraightToTheMainScreen() {
        LoginActivity login = login();
        assertNull(dialog(login, "notice"));
        click(login, R.id.start_button);
        assertTrue(login.isFinishing());
        assertEquals("1001", mApp.mMyProfile.mCode);

        GuideActivity guide = next(GuideActivity.class);
        View dot = ((ViewGroup) guide.findViewById(R.id.dot_panel)).getChildAt(0);
        assertEquals((int) guide.getResources().getDimension(R.dimen.guide_dot_width), dot.getLayoutParams().width);
        click(guide, R.id.close_image);
        next(RelationActivity.class);
        assertTrue(guide.getSharedPreferences("com.dorsavan.relation.prefs.GUIDE", 0).getBoolean("guide", false));

        click(login(), R.id.start_button);
        next(RelationActivity.class);
    }

    @Test
    public void unregisteredNumberGetsANoticeThatOnlyItsButtonCloses() {
        Host.setPhone("01099990009");
        LoginActivity login = login();
        DialogFragment notice = dialog(login, "notice");
        assertEquals(login.getString(R.string.login_notice_error),
                ((TextView) notice.getView().findViewById(R.id.notice)).getText().toString());

        notice.getDialog().onBackPressed();
        assertNotNull(dialog(login, "notice"));
        ok(login);
        assertTrue(login.isFinishing());
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());
    }

    @Test
    public void recommendedNumberAgreesToTheTermsRegistersAndComesIn() {
        Host.setPhone("01099990001");
        LoginActivity login = login();
        click(login, R.id.start_button);

        TermsAgreementActivity terms = next(TermsAgreementActivity.class);
        assertFalse(terms.findViewById(R.id.start_button).isEnabled());
        click(terms, R.id.checkbox_agreement_terms_of_service);
        click(terms, R.id.checkbox_agreement_privacy_policy);
        assertFalse(terms.findViewById(R.id.start_button).isEnabled());
        click(terms, R.id.checkbox_agreement_location);
        click(terms, R.id.start_button);
        result(login, terms);

        MyProfileEditActivity edit = next(MyProfileEditActivity.class);
        assertTrue(((TextView) edit.findViewById(R.id.recommend_text)).getText().toString().contains("김민준"));
        ((EditText) edit.findViewById(R.id.name_edit)).setText("최민호");
        click(edit, R.id.sex_text);
        ListView sexes = (ListView) dialog(edit, "selectList").getView().findViewById(R.id.select_list);
        sexes.performItemClick(null, 0, 0);
        shadowOf(edit).clickMenuItem(R.id.action_save);

        next(GuideActivity.class);
        State.Member me = member(mApp.mMyProfile.mCode);
        assertEquals("01099990001", me.mobile);
        assertEquals("최민호", me.name);
        assertTrue(ReplacementServer.state().rels.containsKey("1001>" + me.code));
    }

    @Test
    public void myProfileEditedWithANewAddressShowsOnTheConnectionsHeader() {
        RelationActivity main = main();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler);
        list.getChildAt(0).findViewById(R.id.my_profile_content_layout).performClick();

        MyProfileEditActivity edit = next(MyProfileEditActivity.class);
        EditText name = (EditText) edit.findViewById(R.id.name_edit);
        assertTrue(Host.idleUntil(() -> "김민준".equals(name.getText().toString()), 5000));
        ((EditText) edit.findViewById(R.id.introduce_edit)).setText("새로 소개합니다");

        click(edit, R.id.address_text);
        SearchAddressActivity search = next(SearchAddressActivity.class);
        ((EditText) search.findViewById(R.id.search_edit)).setText("서교동");
        ((android.support.v7.widget.Toolbar) search.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        RecyclerView addresses = (RecyclerView) search.findViewById(R.id.recycler);
        assertTrue(Host.idleUntil(() -> addresses.getChildCount() > 0, 5000));
        addresses.getChildAt(0).findViewById(R.id.item_layout).performClick();
        result(edit, search);
        assertTrue(((TextView) edit.findViewById(R.id.address_text)).getText().toString().contains("서교동"));

        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertTrue(Host.idleUntil(edit::isFinishing, 5000));
        result(main, edit);
        assertEquals("서교동", member("1001").dong);
        assertEquals("새로 소개합니다", member("1001").introduce);
        TextView introduce = (TextView) list.getChildAt(0).findViewById(R.id.introduce_text);
        assertEquals("새로 소개합니다", introduce.getText().toString());
    }

    @Test
    public void newerStoreVersionLeadsToTheUpdateScreenAndTheSameVersionDoesNot() {
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName()).versionName = "1.9";
        ReplacementServer.setStoreVersion("1.10");
        LoginActivity login = login();
        assertTrue(Host.idleUntil(() -> "1.10".equals(mApp.mVersionName), 5000));
        click(login, R.id.start_button);

        VersionActivity version = next(VersionActivity.class);
        assertEquals("1.9", ((TextView) version.findViewById(R.id.current_version)).getText().toString());
        dialog(version, "notice").getDialog().onBackPressed();
        ok(version);
        assertEquals("market://details?id=com.dorsavan.relation", shadowOf(Host.app()).getNextStartedActivity().getDataString());
        assertTrue(version.isFinishing());

        ReplacementServer.setStoreVersion("1.9");
        mApp.mVersionName = null;
        login = login();
        assertTrue(Host.idleUntil(() -> mApp.mVersionName != null, 5000));
        click(login, R.id.start_button);
        next(GuideActivity.class);
    }

    /**
     * The device's part: an app of targetSdk 22 keeps the legacy storage, so it may download to a
     * folder of its own under the external storage.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request mRequest;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File directory = new File(Environment.getExternalStorageDirectory(), dirType);
            directory.mkdirs();
            setDestinationFromBase(directory, subPath);
            return mRequest;
        }
    }

    @Test
    @Config(shadows = LegacyStorageRequest.class)
    public void settingsVersionRowDownloadsTheNewApkAndOpensTheInstaller() throws Exception {
        // A start from a connection push in a new process: the profile an earlier session stored, no store answer yet.
        Relation profile = new Relation();
        profile.mCode = "1001";
        profile.mMobile = "01011110001";
        Common.setMyProfileToPreference(Host.app(), profile);
        mApp.mMyProfile = Common.getMyProfileFromPreference(Host.app());
        Intent push = new Intent(Host.app(), RelationActivity.class).setAction("android.intent.action.REQUEST_CONNECTION");
        SettingsActivity settings = settings(Host.launch(push));
        row(settings, "version");
        VersionActivity version = next(VersionActivity.class);
        assertFalse(version.findViewById(R.id.update_button).isEnabled());

        // The store answered after the start was pressed.
        mApp.mVersionName = "9.9.9";
        version = Host.launch(new Intent(Host.app(), VersionActivity.class));
        click(version, R.id.update_button);
        DownloadManager downloads = (DownloadManager) version.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = null;
        for (long id = 0; request == null; id++) {
            request = shadowOf(downloads).getRequest(id);
        }
        ShadowDownloadManager.ShadowRequest download = Shadow.extract(request);
        assertEquals(StreamUtils.getDownloadApkUrl(), download.getUri().toString());
        try (InputStream in = new URL(download.getUri().toString()).openStream()) {
            Files.copy(in, new File(download.getDestination().getPath()).toPath());
        }
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        version.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.getId()));
        Host.settle(300);

        Intent installer = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(new File(installer.getData().getPath()).length() > 0);
        assertTrue(version.isFinishing());
    }

    @Test
    public void notificationTogglesAreKeptForTheServicesAndCertificationReachesTheServer() {
        SettingsActivity settings = settings(main());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        row(settings, "notification_connection");
        assertTrue(hasRow(settings, "sound"));
        row(settings, "notification_message");
        assertFalse(hasRow(settings, "sound"));
        assertFalse(hasRow(settings, "vibrate"));
        assertFalse(prefs.getBoolean("notification_message", true));
        assertFalse(prefs.getBoolean("notification_connection", true));

        row(settings, "notification_message");
        assertTrue(hasRow(settings, "vibrate"));
        row(settings, "vibrate");
        assertFalse(prefs.getBoolean("vibrate", true));
        assertTrue(prefs.getBoolean("sound", false));

        row(settings, "certify_connection");
        assertTrue(Host.idleUntil(() -> "1".equals(member("1001").useCertify), 5000));
    }

    @Test
    public void lockPasswordIsSetChangedAndAskedBeforePrivateManagement() {
        RelationActivity main = main();
        SettingsActivity settings = settings(main);
        assertFalse(hasRow(settings, "password_setting"));
        row(settings, "lock_setting");
        PasswordActivity password = next(PasswordActivity.class);
        pin(password, "1234");
        pin(password, "1234");
        result(settings, password);
        assertTrue(Common.checkPasswordLock(settings));
        assertEquals("1234", Common.getUnlockPassword(settings));

        row(settings, "password_setting");
        password = next(PasswordActivity.class);
        pin(password, "1111");
        assertEquals(password.getString(R.string.password_message_do_not_match),
                ((TextView) password.findViewById(R.id.password_message)).getText().toString());
        pin(password, "1234");
        pin(password, "5678");
        pin(password, "5678");
        result(settings, password);
        assertEquals("5678", Common.getUnlockPassword(settings));

        shadowOf(main).clickMenuItem(R.id.action_manage_private);
        password = next(PasswordActivity.class);
        pin(password, "1234");
        assertFalse(password.isFinishing());
        pin(password, "5678");
        result(main, password);
        next(PrivateManageActivity.class);
    }

    @Test
    public void notificationStartAsksThePasswordAndLetsTheLoginBeRetriedAfterANetworkError() throws Exception {
        Common.setUnLockPassword(Host.app(), "1234");
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("lock_setting", true).commit();
        Host.app().getSharedPreferences("com.dorsavan.relation.prefs.GUIDE", 0).edit().putBoolean("guide", true).commit();
        LoginActivity login = Host.launch(new Intent(Host.app(), LoginActivity.class).setAction("android.intent.action.FROM_NOTIFICATION")
                .putExtra("roomKey", "R1").putExtra("memberCode", "1002").putExtra("memberName", "이서연").putExtra("roomType", "S"));
        PasswordActivity password = next(PasswordActivity.class);
        pin(password, "1234");
        result(login, password);
        Intent room = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("R1", room.getStringExtra("roomKey"));

        ReplacementServer.stop();
        shadowOf(login).receiveResult(room, Activity.RESULT_OK, null);
        assertTrue(Host.idleUntil(() -> dialog(login, "notice") != null, 10000));
        ok(login);
        assertTrue(login.findViewById(R.id.start_button).isShown());
        Host.startServer();
        click(login, R.id.start_button);
        next(RelationActivity.class);
    }

    @Test
    public void leavingTheServiceRemovesTheAccountAndTheLocalData() {
        RelationActivity main = main();
        Common.setMyProfileToPreference(main, mApp.mMyProfile);
        Common.setUnLockPassword(main, "1234");
        SettingsActivity settings = settings(main);
        row(settings, "leave_service");
        LeaveServiceActivity leave = next(LeaveServiceActivity.class);
        assertFalse(leave.findViewById(R.id.leave_button).isEnabled());
        click(leave, R.id.agreement_layout);
        click(leave, R.id.leave_button);
        assertTrue(Host.idleUntil(() -> dialog(leave, "notice") != null, 5000));
        assertEquals("O", member("1001").state);

        ok(leave);
        assertTrue(leave.isFinishing());
        assertNull(Common.getMyProfileFromPreference(leave));
        assertNull(Common.getUnlockPassword(leave));
        assertFalse(leave.getSharedPreferences("com.dorsavan.relation.prefs.GUIDE", 0).contains("guide"));
    }

    @Test
    public void myProfileImageOpensFullScreen() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        synchronized (ReplacementServer.state()) {
            ReplacementServer.state().files.put("Human/1001/me.png", png.toByteArray());
            ReplacementServer.state().files.put("Human/1001/thumb_me.png", png.toByteArray());
            member("1001").profile = "me.png";
        }
        RelationActivity main = main();
        ((RecyclerView) main.findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.my_profile_content_layout).performClick();
        MyProfileEditActivity edit = next(MyProfileEditActivity.class);
        assertTrue(Host.idleUntil(() -> ((EditText) edit.findViewById(R.id.name_edit)).length() > 0, 5000));
        click(edit, R.id.profile_image);
        ((ListView) dialog(edit, "selectList").getView().findViewById(R.id.select_list)).performItemClick(null, 0, 0);

        ImageViewerActivity viewer = next(ImageViewerActivity.class);
        assertEquals(StreamUtils.getContentUrl("1001", "me.png", false), viewer.getIntent().getStringExtra("urlToImageView"));
        ImageView image = (ImageView) viewer.findViewById(R.id.image_viewer_image);
        assertTrue(Host.idleUntil(() -> image.getDrawable() != null, 5000));
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void mainScreenRegistersThePushTokenAndATokenRefreshRegistersAgain() {
        main();
        assertTrue(Host.idleUntil(() -> !member("1001").token.isEmpty(), 5000));
        assertEquals(member("1001").token, Host.app().getSharedPreferences("com.dorsavan.relation.prefs.GCM", 0).getString("registrationId", null));

        Robolectric.buildService(RelationInstanceIDListenerService.class).create().get().onTokenRefresh();
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(Host.app()).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void unreadMessagesShowOnTheRoomsTabAndTheLauncherBadge() {
        RoomDatabaseHelper rooms = new RoomDatabaseHelper(Host.app());
        Room room = new Room();
        room.mRoomKey = "R1";
        room.mRoomName = room.mMemberName = "이서연";
        room.mRoomType = "S";
        room.mMemberCode = room.mOwnerCode = "1002";
        room.mDate = "2026-12-17 10:00:00";
        room.mMessage = "안녕하세요";
        rooms.createRoom(room, mApp.mRoomData);
        for (int i = 0; i < 2; i++) {
            Message message = new Message();
            message.mRoomKey = "R1";
            message.mMessageKey = "M" + i;
            message.mMemberCode = "1002";
            message.mMemberName = "이서연";
            message.mMessage = "안녕하세요";
            message.mDate = room.mDate;
            message.mUnreadCount = "1";
            message.mMessageStatus = "0";
            rooms.insertRoomContent(message, false);
        }

        RelationActivity main = main();
        TextView badge = (TextView) ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).getCustomView().findViewById(R.id.tab_badge);
        assertEquals("2", badge.getText().toString());
        assertTrue(badge.isShown());
        Intent launcher = null;
        for (Intent broadcast : shadowOf(Host.app()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(broadcast.getAction())) launcher = broadcast;
        }
        assertEquals(2, launcher.getIntExtra("badge_count", 0));
        assertEquals(LoginActivity.class.getName(), launcher.getStringExtra("badge_count_class_name"));
        assertEquals(2, rooms.queryBadgeCount());
    }
}
