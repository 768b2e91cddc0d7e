/*
 * Robolectric tests of SearchAddressActivity against the server state AppTest exposes as mState.
 * The road-name test selects tab 1, picks a region from the server's codes through the
 * "selectList" dialog, searches, checks that a search with no hits shows the empty layout, and
 * returns the tapped address as the result. The second test checks the same emptying on the page
 * shown at start through AppTest's helpers. Host.settle and Host.idleUntil let pending work run
 * before each check, with idleUntil giving up and returning false after the given time.
 */
package com.dorsavan.relation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.host.AppTest;
import com.dorsavan.relation.fragment.NewAddressFragment;
import com.dorsavan.relation.host.Host;
import com.dorsavan.relation.model.Address;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class SearchAddressActivityTest extends AppTest {

    @Test
    public void roadNameSearchReturnsTheServersAddress() {
        final SearchAddressActivity activity = Robolectric.setupActivity(SearchAddressActivity.class);
        final Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        View page = null;
        // The page is taken from the attached NewAddressFragment; with none found, page stays null
        // and the clicks below fail.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NewAddressFragment) page = fragment.getView();
        }

        // With no region codes on the server a tap asks once and shows nothing; the next tap asks again.
        List<String[]> codes = mState.codes;
        // Empty codes are in place only for the first tap; restoring them and settling again
        // checks that the restore alone opens no dialog.
        mState.codes = new ArrayList<>();
        page.findViewById(R.id.select_region_image).performClick();
        Host.settle(300);
        mState.codes = codes;
        Host.settle(300);
        assertNull(activity.getFragmentManager().findFragmentByTag("selectList"));

        // The region comes from the server's codes through the select dialog.
        page.findViewById(R.id.select_region_image).performClick();
        assertTrue(Host.idleUntil(() -> activity.getFragmentManager().findFragmentByTag("selectList") != null, 5000));
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("selectList");
        ListView regions = (ListView) dialog.getView().findViewById(R.id.select_list);
        // Tapping position 0 writes that region's name into the page's region text, as checked
        // next.
        assertEquals("서울특별시", regions.getAdapter().getItem(0));
        regions.performItemClick(null, 0, 0);
        assertEquals("서울특별시", ((TextView) page.findViewById(R.id.select_region_text)).getText().toString());

        // Search is offered once there is a region and a text.
        shadowOf(Looper.getMainLooper()).idle();
        // With a region but no text the search action stays hidden; setting the text alone shows
        // it, without idling.
        assertFalse(menu.findItem(R.id.action_search).isVisible());
        EditText search = (EditText) page.findViewById(R.id.search_edit);
        search.setText("테헤란");
        assertTrue(menu.findItem(R.id.action_search).isVisible());
        menu.performIdentifierAction(R.id.action_search, 0);

        final RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        assertTrue(Host.idleUntil(() -> list.getChildCount() == 1, 5000));
        // The row joins the sido, gungu and road names with spaces, the same three fields the
        // result Address carries below.
        assertEquals("서울특별시 강남구 테헤란로", ((TextView) list.getChildAt(0).findViewById(R.id.address)).getText().toString());

        // A search that finds nothing empties the list; the first one again gives its address back.
        search.setText("없는길");
        menu.performIdentifierAction(R.id.action_search, 0);
        // The empty layout showing marks the end of the no-hit search; the adapter must then hold
        // no items, not just show no children.
        assertTrue(Host.idleUntil(page.findViewById(R.id.empty_layout)::isShown, 5000));
        assertEquals(0, list.getAdapter().getItemCount());
        search.setText("테헤란");
        menu.performIdentifierAction(R.id.action_search, 0);
        assertTrue(Host.idleUntil(() -> list.getChildCount() == 1, 5000));
        // Tapping the row finishes the activity with RESULT_OK and the chosen Address in the
        // serializable "address" extra.
        list.getChildAt(0).findViewById(R.id.item_layout).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Address address = (Address) shadowOf(activity).getResultIntent().getSerializableExtra("address");
        assertEquals("서울특별시", address.mSidoName);
        assertEquals("강남구", address.mGunguName);
        assertEquals("테헤란로", address.mDongName);
    }

    @Test
    public void oldAddressSearchThatFindsNothingEmptiesTheList() {
        SearchAddressActivity activity = Robolectric.setupActivity(SearchAddressActivity.class);
        RecyclerView list = list(activity);
        type(activity, R.id.search_edit, "서교");
        action(activity, R.id.action_search);
        // Rows from the first search must appear first, so the empty list seen afterwards comes
        // from the no-hit search and not from a search still running.
        await(() -> list.getChildCount() > 0);
        type(activity, R.id.search_edit, "없는동");
        action(activity, R.id.action_search);
        await(() -> activity.findViewById(R.id.empty_layout).isShown());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
