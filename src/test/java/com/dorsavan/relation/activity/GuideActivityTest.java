package com.dorsavan.relation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsavan.relation.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GuideActivityTest {

    @Test
    public void guideShowsItsPagesAndTheFirstCloseOpensTheMainScreen() {
        GuideActivity activity = Robolectric.setupActivity(GuideActivity.class);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        String[] pages = activity.getResources().getStringArray(R.array.guide_pages);

        assertEquals(pages.length, ((LinearLayout) activity.findViewById(R.id.dot_panel)).getChildCount());
        pager.setCurrentItem(2, false);
        boolean shown = false;
        for (int i = 0; i < pager.getChildCount(); i++) {
            shown |= pages[2].equals(((TextView) pager.getChildAt(i)).getText().toString());
        }
        assertTrue(shown);

        activity.findViewById(R.id.close_image).performClick();
        assertEquals(RelationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.getSharedPreferences("com.dorsavan.relation.prefs.GUIDE", 0).getBoolean("guide", false));
    }
}
