/*
 * Drives the account screens of the app under Robolectric against the stub server, whose state
 * (ReplacementServer.state(), or mState from AppTest) holds the members, relations and files that
 * the assertions read back. The static helpers chain screen steps: one step's activity is taken
 * with next(...), and back(...) hands its result to the screen that started it. Each test sets the
 * phone through Host.setPhone or main(...), walks activities through clicks and menu actions, then
 * checks both the UI and the server's member record. Server answers arrive asynchronously, so
 * tests wait with await or Host.idleUntil rather than asserting at once.
 */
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
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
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
import com.dorsavan.relation.activity.SearchConnectionActivity;
import com.dorsavan.relation.activity.SettingsActivity;
import com.dorsavan.relation.activity.TermsAgreementActivity;
import com.dorsavan.relation.activity.VersionActivity;
import com.dorsavan.relation.app.RegistrationIntentService;
import com.dorsavan.relation.app.RelationInstanceIDListenerService;
import com.dorsavan.relation.database.RoomDatabaseHelper;
import com.dorsavan.relation.host.AppTest;
import com.dorsavan.relation.host.Host;
import com.dorsavan.relation.model.Message;
import com.dorsavan.relation.model.Room;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.StreamUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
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

/** The account jobs, on the phone of 김민준 (01011110001) unless a test gives it another number. */
public class AccountJobsTest extends AppTest {

    /**
     * The phone number the default tests log in with; the registered-number test shows that it
     * logs in as member code 1001.
     */
    private static final String ME = "01011110001";

    /**
     * Presses one keypad button per character, finding each button's id by its resource name, so
     * "1234" clicks number_image_1, number_image_2, number_image_3 and number_image_4 in that
     * order.
     */
    static void pin(PasswordActivity password, String digits) {
        for (char digit : digits.toCharArray()) {
            password.findViewById(password.getResources().getIdentifier("number_image_" + digit, "id", password.getPackageName())).performClick();
        }
        // Runs work that the password screen posted with a delay of up to 200 ms after the last
        // digit, so the caller's next assertion sees the screen's reaction.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static SettingsActivity settings(RelationActivity main) {
        // The settings screen is reached only through the main screen's options menu.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return next(SettingsActivity.class);
    }

    /** The address search from the profile form: the first address found for that text, picked. */
    static void address(MyProfileEditActivity edit, String text) {
        click(edit, R.id.address_text);
        SearchAddressActivity search = next(SearchAddressActivity.class);
        type(search, R.id.search_edit, text);
        action(search, R.id.action_search);
        RecyclerView addresses = list(search);
        // The address results come from the server asynchronously, so the first row is clicked
        // only once the list has laid out at least one child.
        await(() -> addresses.getChildCount() > 0);
        click(addresses.getChildAt(0), R.id.item_layout);
        // Returns the search screen's result to the profile form, which fills its address from it.
        back(edit, search);
    }

    /** From the login screen: the terms agreed to and the profile form filled in and saved; the form. */
    static MyProfileEditActivity register(LoginActivity login, String name) {
        // Starts on the terms screen, which the login screen opens after its start button is
        // pressed for a number that still has to register.
        TermsAgreementActivity terms = next(TermsAgreementActivity.class);
        assertFalse(terms.findViewById(R.id.start_button).isEnabled());
        click(terms, R.id.checkbox_agreement_terms_of_service);
        click(terms, R.id.checkbox_agreement_privacy_policy);
        // With two of the three boxes ticked the start button stays disabled, so the location
        // agreement is also required.
        assertFalse(terms.findViewById(R.id.start_button).isEnabled());
        click(terms, R.id.checkbox_agreement_location);
        click(terms, R.id.start_button);
        assertTrue(terms.isFinishing());
        // Delivers the terms result to the login screen, which then opens the profile form.
        back(login, terms);

        MyProfileEditActivity edit = next(MyProfileEditActivity.class);
        type(edit, R.id.name_edit, name);
        click(edit, R.id.sex_text);
        // Index 1 of the sex list is the entry the server later stores as "W" (checked in the
        // recommended-number test).
        pick(edit, "selectList", 1);
        type(edit, R.id.company_name_edit, "지원상회");
        // Searching "서교" and taking the first result gives the dong "서교동" that the server records
        // for the new member.
        address(edit, "서교");
        action(edit, R.id.action_save);
        // A successful save leads to the guide, since a new registrant has not yet seen it.
        next(GuideActivity.class);
        return edit;
    }

    static boolean hasRow(SettingsActivity settings, String key) {
        // Sub-rows such as sound and vibrate are added to and removed from the preference fragment
        // as toggles change, so presence of the key is what tells whether a row is shown.
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container)).findPreference(key) != null;
    }

    static State.Member member(String code) {
        // Reads the stub server's member record by code; the map gives null for an unknown code.
        return ReplacementServer.state().members.get(code);
    }

    @Test
    public void registeredNumberReadsTheGuideTheFirstTimeThenGoesStraightToTheMainScreen() {
        Host.setPhone(ME);
        LoginActivity login = login();
        // A registered number gets no notice dialog on the login screen.
        assertNull(dialog(login, "notice"));
        click(login, R.id.start_button);
        assertTrue(login.isFinishing());
        assertEquals("1001", mApp.mMyProfile.mCode);

        GuideActivity guide = next(GuideActivity.class);
        ViewGroup dots = (ViewGroup) guide.findViewById(R.id.dot_panel);
        String[] pages = guide.getResources().getStringArray(R.array.guide_pages);
        // One dot per guide page, and the first dot's width comes from the guide_dot_width
        // dimension.
        assertEquals(pages.length, dots.getChildCount());
        assertEquals((int) guide.getResources().getDimension(R.dimen.guide_dot_width), dots.getChildAt(0).getLayoutParams().width);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
        // Jumps to page 2 without animation; the pager keeps neighbouring pages as children in no
        // fixed order, so every child is checked for page 2's text.
        pager.setCurrentItem(2, false);
        boolean shown = false;
        for (int i = 0; i < pager.getChildCount(); i++) shown |= pages[2].equals(((TextView) pager.getChildAt(i)).getText().toString());
        assertTrue(shown);
        click(guide, R.id.close_image);
        RelationActivity main = next(RelationActivity.class);
        // Closing the guide stores the guide flag, which is why the second login at the end of
        // this test goes straight to the main screen.
        assertTrue(guide.getSharedPreferences("com.dorsavan.relation.prefs.GUIDE", 0).getBoolean("guide", false));

        // My profile is loaded for the main screen: my name heads the Connections tab, and a member search leaves me out.
        RecyclerView connections = list(page(main, 0).getView());
        await(() -> row(connections, "김민준"));
        action(main, R.id.action_search_connection);
        SearchConnectionActivity search = next(SearchConnectionActivity.class);
        type(search, R.id.search_edit, "한빛");
        action(search, R.id.action_search);
        RecyclerView results = (RecyclerView) search.findViewById(R.id.search_connect_recycler);
        await(() -> row(results, "윤도현"));
        // The member search leaves out the searching member even though the name matches.
        assertNull(row(results, "김민준"));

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

        // Back on the dialog does not dismiss it; only its own button does.
        notice.getDialog().onBackPressed();
        assertNotNull(dialog(login, "notice"));
        ok(login);
        assertTrue(login.isFinishing());
        // The login screen finishes without starting any other activity.
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());
    }

    @Test
    public void recommendedNumberAgreesToTheTermsRegistersAndComesIn() {
        Host.setPhone("01099990001");
        LoginActivity login = login();
        click(login, R.id.start_button);

        MyProfileEditActivity edit = register(login, "오지원");
        // A number recommended by another member shows the recommender's name on the profile form.
        assertTrue(text(edit, R.id.recommend_text).contains("김민준"));

        State.Member me = member(mApp.mMyProfile.mCode);
        assertEquals("01099990001", me.mobile);
        assertEquals("오지원", me.name);
        assertEquals("W", me.sex);
        assertEquals("서교동", me.dong);
        assertEquals("1001", me.recommendCode);
        assertEquals("지원상회", mApp.mMyProfile.mCompanyName);
        // The relations map keys a link as "recommender>member", here from 1001 to the new code.
        assertTrue(mState.rels.containsKey("1001>" + me.code));
    }

    @Test
    public void lockedMemberRegistersAgainThenLogsIn() {
        Host.setPhone("01011110008");
        register(login(), "한지민");
        // Registering again from a locked state sets the member's state to "A" and stores the new
        // company.
        assertEquals("A", member("1008").state);
        assertEquals("지원상회", member("1008").company);

        main("01011110008");
    }

    @Test
    public void myProfileEditedWithANewAddressShowsOnTheConnectionsHeader() {
        RelationActivity main = main(ME);
        RecyclerView list = list(page(main, 0).getView());
        await(() -> row(list, "김민준")).findViewById(R.id.my_profile_content_layout).performClick();

        MyProfileEditActivity edit = next(MyProfileEditActivity.class);
        EditText name = (EditText) edit.findViewById(R.id.name_edit);
        // The form loads the profile from the server, so editing starts only once the name has
        // arrived.
        await(() -> "김민준".equals(name.getText().toString()));
        type(edit, R.id.introduce_edit, "새로 소개합니다");
        address(edit, "서교동");
        assertTrue(text(edit, R.id.address_text).contains("서교동"));

        // An invalid e-mail is not saved.
        type(edit, R.id.email_edit, "minjun@");
        action(edit, R.id.action_save);
        ok(edit);
        assertFalse(edit.isFinishing());
        assertEquals("minjun@example.com", member("1001").email);
        type(edit, R.id.email_edit, "minjun@example.com");

        action(edit, R.id.action_save);
        // The form finishes only after the server accepts the save, so it is awaited before the
        // main screen is checked.
        await(edit::isFinishing);
        back(main, edit);
        assertEquals("서교동", member("1001").dong);
        assertEquals("새로 소개합니다", member("1001").introduce);
        assertEquals("새로 소개합니다", text(row(list, "김민준"), R.id.introduce_text));
    }

    @Test
    public void newerStoreVersionLeadsToTheUpdateScreenAndTheSameVersionDoesNot() {
        // Installed 1.9 against store 1.10 must count as older: the versions are compared by
        // number, since as strings "1.10" sorts before "1.9".
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName()).versionName = "1.9";
        ReplacementServer.setStoreVersion("1.10");
        Host.setPhone(ME);
        LoginActivity login = login();
        // The login screen fetches the store version asynchronously; the start button is pressed
        // only after it has arrived.
        await(() -> "1.10".equals(mApp.mVersionName));
        click(login, R.id.start_button);

        VersionActivity version = next(VersionActivity.class);
        assertEquals("1.9", ((TextView) version.findViewById(R.id.current_version)).getText().toString());
        // The update notice ignores back; its confirm button opens the store page and finishes the
        // version screen.
        dialog(version, "notice").getDialog().onBackPressed();
        ok(version);
        assertEquals("market://details?id=com.dorsavan.relation", shadowOf(Host.app()).getNextStartedActivity().getDataString());
        assertTrue(version.isFinishing());

        // With equal versions the login goes on to the guide instead of the update screen.
        ReplacementServer.setStoreVersion("1.9");
        login = login();
        await(() -> "1.9".equals(mApp.mVersionName));
        click(login, R.id.start_button);
        next(GuideActivity.class);
    }

    /**
     * The device's part: an app of targetSdk 22 keeps the legacy storage, so it may download to a
     * folder of its own under the external storage.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        /**
         * The real Request this shadow wraps, returned so the builder chain the app calls keeps
         * working.
         */
        @RealObject
        private DownloadManager.Request mRequest;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // Builds the destination under the external storage directory and creates the folders,
            // so the test's later Files.copy into that path has a parent directory.
            File directory = new File(Environment.getExternalStorageDirectory(), dirType);
            directory.mkdirs();
            setDestinationFromBase(directory, subPath);
            return mRequest;
        }
    }

    @Test
    @Config(shadows = LegacyStorageRequest.class)
    public void settingsVersionRowDownloadsTheNewApkAndOpensTheInstaller() throws Exception {
        // The store has the installed version: nothing to update.
        SettingsActivity settings = settings(main(ME));
        // Opens the version screen from the settings row; with the installed version equal to the
        // store's, its update button is disabled.
        row(settings, "version");
        VersionActivity version = next(VersionActivity.class);
        assertFalse(version.findViewById(R.id.update_button).isEnabled());
        version.finish();

        // An older version installed: the store's is downloaded.
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName()).versionName = "0.9";
        row(settings, "version");
        version = next(VersionActivity.class);
        click(version, R.id.update_button);
        DownloadManager downloads = (DownloadManager) version.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = null;
        // Scans download ids from 0 until the shadow download manager reports an enqueued request.
        for (long id = 0; request == null; id++) {
            request = shadowOf(downloads).getRequest(id);
        }
        ShadowDownloadManager.ShadowRequest download = Shadow.extract(request);
        assertEquals(StreamUtils.getDownloadApkUrl(), download.getUri().toString());
        // The test stands in for the download manager: it fetches the APK from the stub server's
        // URL and writes it to the request's destination.
        try (InputStream in = new URL(download.getUri().toString()).openStream()) {
            Files.copy(in, new File(download.getDestination().getPath()).toPath());
        }
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Marks the download successful and broadcasts completion with its id, which the app's
        // receiver handles by starting the installer.
        version.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.getId()));
        Host.settle(300);

        Intent installer = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets the downloaded file, which must be non-empty.
        assertTrue(new File(installer.getData().getPath()).length() > 0);
        assertTrue(version.isFinishing());
    }

    @Test
    public void notificationTogglesAreKeptForTheServicesAndCertificationReachesTheServer() throws Exception {
        SettingsActivity settings = settings(main(ME));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // With only connection notifications off the sound row stays, since message notifications
        // are still on.
        row(settings, "notification_connection");
        assertTrue(hasRow(settings, "sound"));
        // Once both notification toggles are off, the sound and vibrate rows are removed; turning
        // one back on restores them.
        row(settings, "notification_message");
        assertFalse(hasRow(settings, "sound"));
        assertFalse(hasRow(settings, "vibrate"));
        assertFalse(prefs.getBoolean("notification_message", true));
        assertFalse(prefs.getBoolean("notification_connection", true));

        row(settings, "notification_message");
        assertTrue(hasRow(settings, "vibrate"));
        row(settings, "vibrate");
        assertFalse(prefs.getBoolean("vibrate", true));
        // Turning vibrate off leaves the sound preference on.
        assertTrue(prefs.getBoolean("sound", false));

        // The screen is left before the server answers.
        synchronized (mState) {
            row(settings, "certify_connection");
            settings.finish();
            Host.controller(settings).pause().stop().destroy();
        }
        // Once the lock is released the request still completes: the server records useCertify "1"
        // for member 1001.
        assertTrue(Host.idleUntil(() -> "1".equals(member("1001").useCertify), 5000));
        Host.settle(300);
    }

    @Test
    public void lockPasswordIsSetChangedAndAskedBeforePrivateManagement() {
        RelationActivity main = main(ME);
        SettingsActivity settings = settings(main);
        // The password-change row appears only once the lock has been set.
        assertFalse(hasRow(settings, "password_setting"));
        row(settings, "lock_setting");
        PasswordActivity password = next(PasswordActivity.class);
        pin(password, "1234");
        // A new PIN is entered twice, the second time to confirm it.
        pin(password, "1234");
        back(settings, password);
        assertTrue(Common.checkPasswordLock(settings));
        assertEquals("1234", Common.getUnlockPassword(settings));

        row(settings, "password_setting");
        password = next(PasswordActivity.class);
        // A change first asks for the current PIN: a wrong one shows the mismatch message, then
        // the current one is followed by the new PIN twice.
        pin(password, "1111");
        assertEquals(password.getString(R.string.password_message_do_not_match),
                ((TextView) password.findViewById(R.id.password_message)).getText().toString());
        pin(password, "1234");
        pin(password, "5678");
        pin(password, "5678");
        back(settings, password);
        assertEquals("5678", Common.getUnlockPassword(settings));

        shadowOf(main).clickMenuItem(R.id.action_manage_private);
        password = next(PasswordActivity.class);
        // The old PIN no longer opens private management; the screen stays until the new one is
        // entered.
        pin(password, "1234");
        assertFalse(password.isFinishing());
        pin(password, "5678");
        back(main, password);
        next(PrivateManageActivity.class);
    }

    @Test
    public void notificationStartAsksThePasswordAndLetsTheLoginBeRetriedAfterANetworkError() throws Exception {
        Host.setPhone(ME);
        Host.runServices();
        Common.setUnlockPassword(Host.app(), "1234");
        // Lock on and guide already seen, so a start from a notification goes through the password
        // screen straight to the room.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("lock_setting", true).commit();
        Host.app().getSharedPreferences("com.dorsavan.relation.prefs.GUIDE", 0).edit().putBoolean("guide", true).commit();
        LoginActivity login = Host.launch(new Intent(Host.app(), LoginActivity.class).setAction("android.intent.action.FROM_NOTIFICATION")
                .putExtra("roomKey", "R1").putExtra("memberCode", "1002").putExtra("memberName", "이서연").putExtra("roomType", "S"));
        PasswordActivity password = next(PasswordActivity.class);
        pin(password, "1234");
        back(login, password);
        // After unlocking, the login screen starts the room named by the notification's extras.
        Intent room = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("R1", room.getStringExtra("roomKey"));

        ReplacementServer.stop();
        // With the server stopped, the room's result returns to the login screen, whose login
        // attempt then fails and shows a notice (allowed up to 10 s).
        shadowOf(login).receiveResult(room, Activity.RESULT_OK, null);
        assertTrue(Host.idleUntil(() -> dialog(login, "notice") != null, 10000));
        ok(login);
        // After the notice is confirmed the start button is visible again, so the login can be
        // retried once the server is back.
        assertTrue(login.findViewById(R.id.start_button).isShown());
        Host.startServer();
        click(login, R.id.start_button);
        next(RelationActivity.class);
    }

    @Test
    public void leavingTheServiceRemovesTheAccountAndTheLocalData() {
        RelationActivity main = main(ME);
        // A PIN is stored first so that leaving can be shown to clear it.
        Common.setUnlockPassword(main, "1234");
        SettingsActivity settings = settings(main);
        row(settings, "leave_service");
        LeaveServiceActivity leave = next(LeaveServiceActivity.class);
        // The leave button stays disabled until the agreement row is clicked.
        assertFalse(leave.findViewById(R.id.leave_button).isEnabled());
        click(leave, R.id.agreement_layout);
        click(leave, R.id.leave_button);
        assertTrue(Host.idleUntil(() -> dialog(leave, "notice") != null, 5000));
        // The server marks the member "O" before the app shows its notice.
        assertEquals("O", member("1001").state);

        ok(leave);
        assertTrue(leave.isFinishing());
        // Confirming the notice clears the stored profile, the PIN and the guide flag on the
        // device.
        assertNull(Common.getMyProfileFromPreference(leave));
        assertNull(Common.getUnlockPassword(leave));
        assertFalse(leave.getSharedPreferences("com.dorsavan.relation.prefs.GUIDE", 0).contains("guide"));
    }

    @Test
    public void myProfileImageOpensFullScreen() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40x30 PNG is stored both as the member's image and its thumb_ copy, and the member
        // record points to it; the server's state lock is held while doing so.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        synchronized (ReplacementServer.state()) {
            ReplacementServer.state().files.put("Human/1001/me.png", png.toByteArray());
            ReplacementServer.state().files.put("Human/1001/thumb_me.png", png.toByteArray());
            member("1001").profile = "me.png";
        }
        RelationActivity main = main(ME);
        await(() -> row(list(page(main, 0).getView()), "김민준")).findViewById(R.id.my_profile_content_layout).performClick();
        MyProfileEditActivity edit = next(MyProfileEditActivity.class);
        // The image list is offered only once the profile has loaded, shown by the name field
        // being filled.
        assertTrue(Host.idleUntil(() -> ((EditText) edit.findViewById(R.id.name_edit)).length() > 0, 5000));
        click(edit, R.id.profile_image);
        ((ListView) dialog(edit, "selectList").getView().findViewById(R.id.select_list)).performItemClick(null, 0, 0);

        ImageViewerActivity viewer = next(ImageViewerActivity.class);
        assertEquals(StreamUtils.getContentUrl("1001", "me.png", false), viewer.getIntent().getStringExtra("urlToImageView"));
        ImageView image = (ImageView) viewer.findViewById(R.id.image_viewer_image);
        assertTrue(Host.idleUntil(() -> image.getDrawable() != null, 5000));
        // Width 40 shows the viewer decoded the image served from the stub server.
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void mainScreenRegistersThePushTokenAndATokenRefreshRegistersAgain() {
        main(ME);
        // Opening the main screen registers a push token with the server; it matches the one kept
        // in the GCM preferences.
        assertTrue(Host.idleUntil(() -> !member("1001").token.isEmpty(), 5000));
        assertEquals(member("1001").token, Host.app().getSharedPreferences("com.dorsavan.relation.prefs.GCM", 0).getString("registrationId", null));

        // A token refresh starts RegistrationIntentService to register again.
        Robolectric.buildService(RelationInstanceIDListenerService.class).create().get().onTokenRefresh();
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(Host.app()).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void unreadMessagesShowOnTheRoomsTabAndTheLauncherBadge() {
        // Seeds the local database with one 1:1 room and two messages before the app starts.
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

        RelationActivity main = main(ME);
        // Tab 1 is the Rooms tab; its custom view carries the unread badge.
        TextView badge = (TextView) ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).getCustomView().findViewById(R.id.tab_badge);
        assertEquals("2", badge.getText().toString());
        assertTrue(badge.isShown());
        Intent launcher = null;
        // The last BADGE_COUNT_UPDATE broadcast is kept, so the check is on the most recent
        // launcher count.
        for (Intent broadcast : shadowOf(Host.app()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(broadcast.getAction())) launcher = broadcast;
        }
        assertEquals(2, launcher.getIntExtra("badge_count", 0));
        assertEquals(LoginActivity.class.getName(), launcher.getStringExtra("badge_count_class_name"));
        // The database's badge count matches the two stored messages.
        assertEquals(2, rooms.queryBadgeCount());
    }
}
