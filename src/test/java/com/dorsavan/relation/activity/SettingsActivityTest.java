/*
 * Robolectric tests of the settings screen: each test launches SettingsActivity, finds its
 * PreferenceFragment in settings_container and taps a preference row by key through AppTest.row.
 * One checks the text size dialog's checked rows, the stored size and the row's summary; the other
 * follows the terms row to TermsPoliciesActivity and counts the links in its privacy text.
 */
package com.dorsavan.relation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.host.AppTest;
import com.dorsavan.relation.fragment.TextSizeDialogFragment;
import com.dorsavan.relation.util.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity mActivity;
    private PreferenceFragment mFragment;

    /**
     * A fresh activity is launched on each call, and mActivity and mFragment are set here for the
     * assertions that follow.
     */
    private void clickRow(String key) {
        mActivity = Robolectric.setupActivity(SettingsActivity.class);
        mFragment = (PreferenceFragment) mActivity.getFragmentManager().findFragmentById(R.id.settings_container);
        AppTest.row(mActivity, key);
    }

    @Test
    public void textSizeDialogReturnsThePickedSize() {
        clickRow("room_text_size");
        TextSizeDialogFragment dialog = (TextSizeDialogFragment) mActivity.getFragmentManager().findFragmentByTag("textSize");
        ListView sizes = (ListView) dialog.getView().findViewById(R.id.text_size_list);

        // The stored size (none yet: "normal") shows checked.
        assertTrue(((Checkable) sizes.getChildAt(1)).isChecked());
        assertFalse(((Checkable) sizes.getChildAt(3)).isChecked());

        // After the click and a looper pass, the check has moved from row 1 to row 3; OK then
        // stores the pick.
        sizes.performItemClick(sizes.getChildAt(3), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Checkable) sizes.getChildAt(3)).isChecked());
        assertFalse(((Checkable) sizes.getChildAt(1)).isChecked());
        dialog.getView().findViewById(R.id.text_size_ok_layout).performClick();

        // The stored size is index 3, and the row's summary shows the matching label.
        assertEquals(3, Common.getRoomTextSizeFromPreference(mActivity));
        assertEquals("아주 크게", mFragment.findPreference("room_text_size").getSummary());
    }

    @Test
    public void termsRowShowsTheTermsAndPolicies() {
        clickRow("terms_policies");
        Intent terms = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(TermsPoliciesActivity.class.getName(), terms.getComponent().getClassName());

        // Robolectric records startActivity without launching, so the captured intent is used to
        // build and set up the terms activity directly.
        TermsPoliciesActivity activity = Robolectric.buildActivity(TermsPoliciesActivity.class, terms).setup().get();
        TextView privacy = (TextView) activity.findViewById(R.id.privacy_policy_link);
        // One URL span means the privacy policy text carries exactly one link.
        assertEquals(1, privacy.getUrls().length);
    }
}
