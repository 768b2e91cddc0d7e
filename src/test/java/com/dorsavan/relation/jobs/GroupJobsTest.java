/*
 * Drives the app's group screens end to end under Robolectric against a stub server whose data
 * sits in the shared mState, which the tests lock while changing it. Each test opens the main
 * screen for one phone number, moves through the screens in order with next and back, and checks
 * both the visible rows and the server's records. The group helper finds a group by name in
 * mState, and groupRow finds that group's clickable row in the header of the first page's list.
 * The tests also cover a group SMS intent and members moved from private back to public.
 */
package com.dorsavan.relation.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.graphics.drawable.BitmapDrawable;

import com.dorsavan.relation.R;
import com.dorsavan.relation.host.AppTest;
import com.dorsavan.relation.activity.GroupManageActivity;
import com.dorsavan.relation.activity.GroupMemberActivity;
import com.dorsavan.relation.activity.GroupMessageActivity;
import com.dorsavan.relation.activity.GroupNameActivity;
import com.dorsavan.relation.activity.GroupSettingActivity;
import com.dorsavan.relation.activity.MemberChoiceActivity;
import com.dorsavan.relation.activity.MemberProfileActivity;
import com.dorsavan.relation.activity.PrivateManageActivity;
import com.dorsavan.relation.activity.RelationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import stubserver.State;

/** Groups, one SMS to several, private members made public. */
public class GroupJobsTest extends AppTest {

    /**
     * Returns the first group in the stub state whose name matches exactly, or null. The scan runs
     * under the mState lock, so it reads the list in step with other code that locks mState, and
     * await conditions can call it again and again.
     */
    State.Group group(String name) {
        synchronized (mState) {
            for (State.Group g : mState.groups) if (g.name.equals(name)) return g;
        }
        return null;
    }

    /** The group row of the Connections header with that name. */
    static View groupRow(RecyclerView list, String name) {
        row(list, "");
        ViewGroup groups = (ViewGroup) list.findViewById(R.id.add_group_layout);
        // Children of the group layout are matched by their group_name text. The match returns the
        // inner content layout, which is the part the tests click, not the child itself.
        for (int i = 0; i < groups.getChildCount(); i++)
            if (text(groups.getChildAt(i), R.id.group_name).equals(name)) return groups.getChildAt(i).findViewById(R.id.group_list_content_layout);
        // Null lets callers use this in await conditions both to wait for a group to appear and to
        // wait for it to go.
        return null;
    }

    @Test
    public void createGroupWithMembersAfterASearch() {
        RelationActivity main = main("01011110001");
        RecyclerView list = list(page(main, 0).getView());
        // The first page loads its rows later, so the search is typed only once a known connection
        // row has appeared.
        await(() -> row(list, "박지훈") != null);
        // A search is typed and then cleared before the group is made, so the final check covers a
        // header built after a search.
        type(list, R.id.search_edit, "이");
        list.findViewById(R.id.search_remove).performClick();

        action(main, R.id.action_create_group);
        GroupNameActivity name = next(GroupNameActivity.class);
        type(name, R.id.group_name_edit, "동호회");
        action(name, R.id.action_next);
        MemberChoiceActivity choice = next(MemberChoiceActivity.class);
        RecyclerView members = list(choice);
        click(members, "이서연", R.id.item_layout);
        click(members, "박지훈", R.id.item_layout);
        action(choice, R.id.action_confirm);
        // The member choice screen finishes itself after confirm; back then steps out one screen
        // at a time, first to the name screen and then to the main one.
        await(choice::isFinishing);
        back(name, choice);
        back(main, name);
        // Two members ticked on the choice screen give two members in the server's record of the
        // group.
        assertEquals(2, group("동호회").members.size());
        // The header shows the new group although a search ran before.
        assertNotNull(groupRow(list, "동호회"));
    }

    @Test
    public void renameImageRemoveMemberAndDeleteAGroup() throws Exception {
        RelationActivity main = main("01011110001");
        RecyclerView list = list(page(main, 0).getView());
        await(() -> groupRow(list, "대학 동기") != null);
        groupRow(list, "대학 동기").performClick();
        GroupMemberActivity members = next(GroupMemberActivity.class);
        await(() -> row(list(members), "박지훈") != null);
        action(members, R.id.action_setting);
        GroupSettingActivity setting = next(GroupSettingActivity.class);
        RecyclerView rows = list(setting);
        // The setting screen fills its member rows later; the header views used below are searched
        // only after a member row is there.
        await(() -> row(rows, "박지훈") != null);

        // Rename.
        rows.findViewById(R.id.group_name).performClick();
        GroupNameActivity rename = next(GroupNameActivity.class);
        type(rename, R.id.group_name_edit, "대학 친구");
        action(rename, R.id.action_next);
        await(rename::isFinishing);
        back(setting, rename);
        assertNotNull(group("대학 친구"));

        // An image from the gallery is uploaded; then back to the default image.
        File picture = File.createTempFile("group", ".png");
        // A temp file gives the gallery result a file: URI to read. The upload only needs some
        // bytes to send.
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        rows.findViewById(R.id.group_image).performClick();
        // Position 0 of the selectList dialog leads to the gallery, as the ACTION_PICK check on
        // the started intent confirms.
        pick(setting, "selectList", 0);
        ShadowActivity.IntentForResult gallery = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The shadow hands the picked file's URI back to the setting screen as if the gallery had
        // returned it.
        shadowOf(setting).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        await(() -> !group("대학 친구").image.isEmpty());
        // Once the group's image name is set, a file stored under the owner's folder, 1001, with
        // that same name shows the upload reached the stub server.
        assertNotNull(mState.files.get("Human/1001/" + group("대학 친구").image));
        // The spinner is waited out before the image is clicked again, so the second choice is not
        // made while the upload still runs.
        await(() -> !setting.findViewById(R.id.progress_spinner).isShown());
        rows.findViewById(R.id.group_image).performClick();
        // Position 3 goes back to the default image, which empties the group's image name on the
        // server.
        pick(setting, "selectList", 3);
        await(() -> group("대학 친구").image.isEmpty());

        // Remove a member, then delete the group.
        click(rows, "박지훈", R.id.option_layout);
        action(setting, R.id.action_remove_member);
        // Each removal goes through a confirmation dialog, which ok accepts.
        ok(setting);
        await(() -> group("대학 친구").members.size() == 1);
        await(() -> row(rows, "박지훈") == null);
        click(rows, "이서연", R.id.option_layout);
        action(setting, R.id.action_remove_member);
        // With one member selected, the notice states a count of 1.
        assertEquals("선택한 1명을 그룹에서 제외하시겠습니까?", text(dialog(setting, "notice").getDialog().getWindow().getDecorView(), R.id.notice));
        ok(setting);
        await(() -> group("대학 친구").members.isEmpty());
        action(setting, R.id.action_remove_group);
        ok(setting);
        await(setting::isFinishing);
        back(members, setting);
        back(main, members);
        assertNull(group("대학 친구"));
        // The server drops the group at once, but the header row goes only after the list reloads,
        // so this waits instead of asserting.
        await(() -> groupRow(list, "대학 친구") == null);
    }

    @Test
    public void groupListShowsTheDefaultImageOnceTheGroupsImageIsRemoved() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 RGB image written by ImageIO gives the stub a real PNG that decodes into a
        // bitmap.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        synchronized (mState) {
            group("대학 동기").image = "g.png";
            // The image name is g.png and the stored file is thumb_g.png: the list rows show the
            // thumbnail named by thumb_ plus the image name.
            mState.files.put("Human/1001/thumb_g.png", png.toByteArray());
        }
        RelationActivity main = main("01011110001");
        await(() -> groupRow(list(page(main, 0).getView()), "대학 동기") != null);
        action(main, R.id.action_manage_group);
        GroupManageActivity manage = next(GroupManageActivity.class);
        ImageView image = await(() -> row(list(manage), R.id.group_name, "대학 동기")).findViewById(R.id.group_image);
        // A BitmapDrawable means the thumbnail has loaded; any other drawable is taken as the
        // default image.
        await(() -> image.getDrawable() instanceof BitmapDrawable);

        click(row(list(manage), R.id.group_name, "대학 동기"), R.id.group_list_content_layout);
        GroupSettingActivity setting = next(GroupSettingActivity.class);
        ImageView header = list(setting).findViewById(R.id.group_image);
        await(() -> header.getDrawable() instanceof BitmapDrawable);
        header.performClick();
        pick(setting, "selectList", 3);
        // After the reset to the default image, the header must stop showing the bitmap.
        await(() -> !(header.getDrawable() instanceof BitmapDrawable));
        back(manage, setting);
        // Back on the manage screen, the row must also have dropped the bitmap, without a new
        // visit to the list.
        assertFalse(((ImageView) row(list(manage), R.id.group_name, "대학 동기").findViewById(R.id.group_image)).getDrawable() instanceof BitmapDrawable);
    }

    public void groupRemovedFromTheManageListIsTheOneConfirmed() {
        // A second group of the same owner, 1001, with seq 2 gives the manage list two rows to
        // tell apart.
        State.Group other = new State.Group();
        other.owner = "1001";
        other.seq = "2";
        other.name = "회사 동료";
        synchronized (mState) {
            mState.groups.add(other);
        }
        RelationActivity main = main("01011110001");
        RecyclerView list = list(page(main, 0).getView());
        await(() -> groupRow(list, "회사 동료") != null);
        action(main, R.id.action_manage_group);
        GroupManageActivity manage = next(GroupManageActivity.class);
        RecyclerView rows = list(manage);
        await(() -> row(rows, R.id.group_name, "대학 동기")).findViewById(R.id.group_list_content_layout).performLongClick();
        // The first option of the row's long-click menu asks to remove the group; ok below
        // confirms it.
        pick(manage, "selectList", 0);
        // Another row is pressed before the server answers.
        synchronized (mState) {
            ok(manage);
            row(rows, R.id.group_name, "회사 동료").findViewById(R.id.group_list_content_layout).performLongClick();
        }
        await(() -> group("대학 동기") == null && row(rows, R.id.group_name, "대학 동기") == null);
        // The other group's row stays: only the confirmed group goes.
        assertNotNull(row(rows, R.id.group_name, "회사 동료"));
    }

    @Test
    public void oneMessageToSeveralConnections() throws Exception {
        RelationActivity main = main("01011110001");
        connections(main);
        action(main, R.id.action_group_sms);
        GroupMessageActivity sms = next(GroupMessageActivity.class);
        click(list(sms), "이서연", R.id.item_layout);
        // The phone turns: the screen made again keeps the check.
        sms = turn(sms);
        click(list(sms), "박지훈", R.id.item_layout);
        action(sms, R.id.action_next);
        Intent send = shadowOf(sms).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, send.getAction());
        // The sms: URI lists every ticked number, each followed by a semicolon, so two picks give
        // two numbers each ending in ';'.
        assertEquals("sms:01011110002;01011110003;", send.getDataString());
    }

    @Test
    public void privateMembersMadePublicAgain() {
        synchronized (mState) {
            // Status 2 on both of the owner's relations hides those connections from the first
            // page, as the null check below shows.
            mState.rels.get("1001>1002").status = "2";
            mState.rels.get("1001>1003").status = "2";
        }
        RelationActivity main = main("01011110001");
        RecyclerView list = list(page(main, 0).getView());
        // Waiting for the app's first-level list means the load has finished, so a missing row
        // shows the member is hidden, not just late.
        await(() -> mApp.mFirstLevelList != null);
        assertNull(row(list, "박지훈"));
        action(main, R.id.action_manage_private);
        PrivateManageActivity manage = next(PrivateManageActivity.class);
        RecyclerView rows = list(manage);

        // From the profile of one of them.
        click(rows, "박지훈", R.id.item_layout);
        MemberProfileActivity profile = next(MemberProfileActivity.class);
        await(() -> menu(profile).findItem(R.id.action_public).isVisible());
        action(profile, R.id.action_public);
        ok(profile);
        await(profile::isFinishing);
        back(manage, profile);
        assertNull(row(rows, "박지훈"));
        // The manage screen has set RESULT_OK after the change, which the main screen gets on
        // return.
        assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());

        // By selecting the other.
        click(rows, "이서연", R.id.option_layout);
        action(manage, R.id.action_public);
        ok(manage);
        await(() -> row(rows, "이서연") == null);
        // Status 0 on the relation marks the member public again.
        assertEquals("0", mState.rels.get("1001>1002").status);
        back(main, manage);
        // Both members show on the first page again once the main screen is back on top.
        await(() -> row(list, "박지훈") != null && row(list, "이서연") != null);
    }
}
