/*
 * Checks that MainActivity has four tabs in a fixed order, that each click shows only its own
 * pane, and that the version label is filled in.
 */
package cn.belvivia.sc33ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void tabsSwitchPanesAndVersionShows() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout bar = a.findViewById(R.id.mainTabBar);
        String[] names = {"免广告", "游戏修改", "每日清单", "流水线"};
        int[] panes = {R.id.paneVpn, R.id.panePatch, R.id.paneDaily, R.id.paneDash};
        assertEquals(4, bar.getChildCount());
        for (int i = 0; i < 4; i++) {
            TextView tab = (TextView) bar.getChildAt(i);
            assertEquals(names[i], tab.getText().toString());
            tab.performClick();
            for (int k = 0; k < 4; k++)
                assertEquals(k == i ? View.VISIBLE : View.GONE, a.findViewById(panes[k]).getVisibility());
        }
        String v = ((TextView) a.findViewById(R.id.tvVersion)).getText().toString();
        // A substring check, so any text around the version may change.
        assertTrue(v, v.contains("v1.0 (1)"));
    }
}
