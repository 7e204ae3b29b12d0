/*
 * Walks MainActivity's drawer through profile, ranking, about and back to dashboard. After each
 * step it checks that the fragment with the expected tag is visible, that the toolbar shows the
 * expected title, and that no other fragment is visible. It then tests the double-back exit and
 * its 2 s window.
 */
package com.pridanor.rocketskates.app.ui.main;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.pridanor.rocketskates.app.AppTestBase;
import com.pridanor.rocketskates.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J7: the drawer shows each screen under its toolbar title; back twice within 2 s finishes. */
public class NavigationTest extends AppTestBase {
    @Test
    public void drawerShowsScreensAndBackTwiceExits() throws Exception {
        signUpUser(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        assertShown(main, "dashboard", "Dashboard");
        drawer.getHeaderView(0).findViewById(R.id.drawer_profile_layout).performClick();
        assertShown(main, "profile", "Account");
        drawer.getMenu().performIdentifierAction(R.id.menu_item_3, 0);
        assertShown(main, "ranking", "Ranking");
        drawer.getMenu().performIdentifierAction(R.id.menu_item_5, 0);
        assertShown(main, "about", "About");
        drawer.getMenu().performIdentifierAction(R.id.menu_item_1, 0);
        assertShown(main, "dashboard", "Dashboard");

        // The count is taken before the first press, so the later check counts only the two toasts
        // this test causes.
        int toasts = ShadowToast.shownToastCount();
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // Sleeping past the 2 s window makes the next press count as a new first press, so it
        // toasts again instead of finishing.
        Thread.sleep(2100);
        main.onBackPressed();
        assertFalse("a press after 2 s only toasts again", main.isFinishing());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        // This press comes at once after the previous one, inside the window, so the activity
        // finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    private void assertShown(MainActivity main, String tag, String title) throws Exception {
        // Polls, because the fragment may only be added and shown after the click has returned.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).isVisible());
        assertEquals(title, ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Fragments are matched by tag: every fragment other than the expected one must report
            // that it is not visible.
            assertTrue(f.getTag() + " still shows", f.getTag().equals(tag) || !f.isVisible());
        }
    }
}
