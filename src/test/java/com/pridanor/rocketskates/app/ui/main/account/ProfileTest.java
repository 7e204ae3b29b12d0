/*
 * Signs up a user, fills in gender, birth date, weight and points, and checks every field the
 * profile screen shows. The expected rank is computed here as one more than the number of users
 * with higher mileage, and then awaited on screen. The sharing fields are left unset, so their
 * defaults appear.
 */
package com.pridanor.rocketskates.app.ui.main.account;

import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.pridanor.rocketskates.app.AppTestBase;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;

/** J16: the drawer header opens the signed-in user's profile, with the rank from cloud function getRanking. */
public class ProfileTest extends AppTestBase {
    @Test
    public void profileShowsFieldsAndCloudRank() throws Exception {
        // The argument is the value the rank query below compares against "mileage".
        ParseUser user = signUpUser(160000);
        user.put("gender", "F");
        // GregorianCalendar months count from zero, so month 3 is April and the date shows as
        // 04-07; noon keeps the day from shifting under small time-zone offsets.
        user.put("dob", new GregorianCalendar(1990, 3, 7, 12, 0).getTime());
        user.put("weight", 150);
        user.put("point", 12);
        user.save();
        // Only strictly greater mileage counts, so equal users share a rank; for example, two
        // users above gives rank 3.
        int rank = ParseUser.getQuery().whereGreaterThan("mileage", 160000).count() + 1;

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getHeaderView(0)
                .findViewById(R.id.drawer_profile_layout).performClick();
        // The null check covers the time before the profile fragment's view exists; after that it
        // polls until the cloud rank has arrived.
        waitFor(() -> main.findViewById(R.id.profile_ranking) != null
                && text(main, R.id.profile_ranking).equals(String.valueOf(rank)));
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.account_user_name_text, R.id.profile_gender, R.id.profile_email, R.id.profile_birth,
                R.id.profile_mileage, R.id.profile_mileage_unit, R.id.profile_point, R.id.tv_prof_weight, R.id.tv_prof_address,
                R.id.tv_prof_location, R.id.tv_prof_email}) {
            // Every field is followed by '|', so an empty field still fills its own slot in the
            // expected string.
            shown.append(text(main, id)).append('|');
        }
        // The user has no sharing fields yet: the profile shows MainActivity's defaults.
        assertEquals(user.getUsername() + "|Female|" + user.getEmail() + "|04-07|100.0|mi|12|150 lbs|Location unavailable|Shared|Visible|",
                shown.toString());
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
