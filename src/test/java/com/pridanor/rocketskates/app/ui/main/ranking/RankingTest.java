/*
 * Checks the ranking screen against four users it signs up, with descending values passed to
 * signUpUser; only the first also gets shareEmail, gender and point. The test opens the ranking
 * from the navigation drawer and checks each row's name, mileage and medal or rank number.
 * openProfile turns a row click into the started UserProfileActivity, and shown joins its five
 * text fields so one assertEquals covers them.
 */
package com.pridanor.rocketskates.app.ui.main.ranking;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.pridanor.rocketskates.app.AppTestBase;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J15: the ranking lists users by mileage with medals for the first three; a row opens that user's profile. */
public class RankingTest extends AppTestBase {
    @Test
    public void rankingListsByMileageAndOpensMaskedProfiles() throws Exception {
        // mileages above those of every other test's users, so these four lead the list
        double top = System.currentTimeMillis() / 1600 * 1600;
        ParseUser[] users = new ParseUser[4];
        for (int i = 0; i < users.length; i++) {
            users[i] = signUpUser(top - i * 160);
            if (i == 0) {
                users[0].put("shareEmail", 1);
                users[0].put("gender", "F");
                users[0].put("point", 7);
                users[0].save();
            }
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.menu_item_3, 0);
        waitFor(() -> main.findViewById(R.id.rsrankings_list) != null
                && main.findViewById(R.id.rsrankings_list).getVisibility() == View.VISIBLE);
        ListView list = main.findViewById(R.id.rsrankings_list);
        int[] medals = {R.drawable.rank_no1, R.drawable.rank_no2, R.drawable.rank_no3};
        for (int i = 0; i < users.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(users[i].getUsername(), ((TextView) row.findViewById(R.id.user_name_text)).getText().toString());
            // Dividing by 1600 makes each 160 step one tenth, so with top/1600 at 1000 the rows
            // read 1000.0mi, 999.9mi, 999.8mi and 999.7mi.
            assertEquals(String.format("%.1fmi", (top - i * 160) / 1600), ((TextView) row.findViewById(R.id.mileage_text)).getText().toString());
            View rank = row.findViewById(R.id.rank_text);
            if (i < 3) {
                // Robolectric's shadow reports which resource the drawable was loaded from, so
                // rows 0 to 2 must show rank_no1 to rank_no3.
                assertEquals(medals[i], shadowOf(((ImageView) rank).getDrawable()).getCreatedFromResId());
            } else {
                // From the fourth row on, the rank view is a TextView holding the position plus
                // one instead of an ImageView.
                assertEquals("4", ((TextView) rank).getText().toString());
            }
        }

        // e-mail shown only when shareEmail is 1; else all but its first and last two characters masked
        UserProfileActivity second = openProfile(main, list, 1);
        String email = users[1].getEmail();
        // User 1 never had gender, point or shareEmail set, so Other, 0 and a masked e-mail are
        // expected; a 10-character address keeps characters 0, 1, 8 and 9 with six stars between.
        assertEquals("2 " + String.format("%.1f", (top - 160) / 1600) + " Other 0 " + email.substring(0, 2)
                + email.substring(2, email.length() - 2).replaceAll(".", "*") + email.substring(email.length() - 2), shown(second));
        assertEquals("1 " + String.format("%.1f", top / 1600) + " Female 7 " + users[0].getEmail(), shown(openProfile(main, list, 0)));
    }

    private UserProfileActivity openProfile(MainActivity main, ListView list, int position) {
        // The row view, its position and an id equal to the position are passed as a tap would
        // pass them, so the list's item click listener can start the profile.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The intent the click started is replayed into a built UserProfileActivity, so its extras
        // reach the profile screen.
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(UserProfileActivity.class, started).setup().get();
    }

    private static String shown(UserProfileActivity profile) {
        StringBuilder out = new StringBuilder();
        for (int id : new int[]{R.id.profile_ranking, R.id.profile_mileage, R.id.profile_gender, R.id.profile_point, R.id.profile_email}) {
            // A space goes before every field but the first, matching the single-spaced strings
            // the assertions build.
            out.append(out.length() > 0 ? " " : "").append(((TextView) profile.findViewById(id)).getText());
        }
        return out.toString();
    }
}
