/*
 * Checks the dashboard's challenge card and weekly chart against a running Parse server. Each case
 * writes Challenge or UsageRecord rows, builds MainActivity and waits on its views, since the
 * cards fill in asynchronously. The chart case moves record creation times back through psql so
 * that rides land on chosen days. It then pages the chart with synthetic swipes and switches the
 * unit in EditProfileActivity, expecting the still-open dashboard to follow. Every distance
 * asserted works out at 1600 m to the mile.
 */
package com.pridanor.rocketskates.app.holder.dashboard;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.hrules.charter.CharterBar;
import com.hrules.charter.CharterXLabels;
import com.hrules.charter.CharterYLabels;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.pridanor.rocketskates.app.AppTestBase;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.ui.main.MainActivity;
import com.pridanor.rocketskates.app.ui.main.account.EditProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J13 and J14: the dashboard's challenge card and weekly chart, on the signed-in user's data. */
public class ChallengeChartTest extends AppTestBase {
    /**
     * One day in milliseconds. Because it is long, daysAgo * DAY is computed in long arithmetic;
     * an int product would overflow past about 24 days.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void challengeCardShowsAndJoins() throws Exception {
        ParseUser user = signUpUser(0);
        // Saved at 0.5 so that joining can be seen resetting it to 0 at the end.
        user.put("challengeProgress", 0.5);
        user.save();
        ParseObject challenge = new ParseObject("Challenge");
        challenge.put("status", "1");
        long start = System.currentTimeMillis() - 2 * DAY;
        challenge.put("startDate", new Date(start));
        // Due one hour past seven days after the start, which the card still calls a 7-day
        // challenge. The 16000 m reads as 10.0 mi (16000 / 1600).
        challenge.put("dueDate", new Date(start + 7 * DAY + 3600 * 1000L));
        challenge.put("totalDistance", 16000);
        challenge.put("point", 40);
        challenge.save();
        // The challenge is deleted in finally, so a failure does not leave an active challenge for
        // later cases on the same database.
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            View card = main.findViewById(R.id.fl_dash_challenge);
            waitFor(() -> texts(card).contains("40 points"));
            assertTrue(texts(card), texts(card).contains("7-day challenge: ride 10.0 mi\n40 points\nEnds "
                    + new SimpleDateFormat("MMM d").format(challenge.getDate("dueDate")) + " at noon"));

            // The join button only becomes usable once the card has loaded the challenge, so both
            // visibility and enabled state are awaited before the click.
            View join = card.findViewById(R.id.btn_connect_name);
            waitFor(() -> join.getVisibility() == View.VISIBLE && join.isEnabled());
            join.performClick();
            // change_line exists only in the joined layout, so its appearance marks the card's
            // switch; a fresh participant's trip starts at 0.0mi.
            waitFor(() -> card.findViewById(R.id.change_line) != null);
            assertEquals("0.0mi", ((TextView) card.findViewById(R.id.tv_challenge_trip)).getText().toString());
            assertTrue(texts(card), texts(card).contains("7-day challenge: ride 10.0 mi"));
            // Joining adds the user to the challenge's participant relation and resets the stored
            // progress from 0.5 to 0. Both are written to the server asynchronously, hence the
            // waits.
            waitFor(() -> challenge.getRelation("participant").getQuery().whereEqualTo("objectId", user.getObjectId()).count() == 1);
            waitFor(() -> ParseUser.getQuery().get(user.getObjectId()).getDouble("challengeProgress") == 0);
        } finally {
            challenge.delete();
        }
    }

    @Test
    public void chartShowsWeeksPagesBackThreeAndFollowsUnit() throws Exception {
        ParseUser user = signUpUser(0);
        // distance in metres by days ago; 35 days ago lies outside the 30 days the chart reads
        int[][] rides = {{0, 3200}, {0, 1600}, {1, 800}, {9, 4000}, {26, 2400}, {35, 16000}};
        List<ParseObject> records = new ArrayList<>();
        for (int[] ride : rides) {
            ParseObject record = new ParseObject("UsageRecord");
            record.put("user", user);
            record.put("distance", ride[1]);
            records.add(record);
        }
        // Saved first because the server sets createdAt; the records need ids before backdate can
        // move them.
        ParseObject.saveAll(records);
        for (int i = 0; i < rides.length; i++) {
            backdate(records.get(i).getObjectId(), rides[i][0]);
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View card = main.findViewById(R.id.fl_dash_chart);
        TextView total = card.findViewById(R.id.tv_chart_mile);
        waitFor(() -> total.getText().length() > 0);
        // Only the five rides inside 30 days count: 3200 + 1600 + 800 + 4000 + 2400 = 12000 m, and
        // 12000 / 1600 = 7.50 mi.
        assertEquals("Total mileage: 7.50 mi", total.getText().toString());
        CharterXLabels days = card.findViewById(R.id.charter_X);
        CharterBar bars = card.findViewById(R.id.charter_bar);
        CharterYLabels axis = card.findViewById(R.id.charter_Y);
        assertArrayEquals(new String[]{day(6), day(5), day(4), day(3), day(2), day(1), "Today"}, days.getValues());
        // Today's two rides make 4800 m = 3.0 mi and yesterday's 800 m = 0.5 mi. The y axis runs
        // from 0 to the top bar in five steps of 0.6 mi.
        assertArrayEquals(new float[]{0, 0, 0, 0, 0, 0.5f, 3f}, bars.getValues(), 0.001f);
        assertArrayEquals(new String[]{"0.0mi", "0.6mi", "1.2mi", "1.8mi", "2.4mi", "3.0mi"}, axis.getValues());

        View swipeArea = card.findViewById(R.id.ll_chart_back);
        // A 120 px drag to the right pages one week back. The week ending seven days ago holds the
        // ride from 9 days back at index 4 (13 − 4 = 9).
        swipe(swipeArea, 120);
        assertTrue("the dashboard scrolls again after a swipe", main.findViewById(R.id.scroll).isEnabled());
        assertEquals(day(7), days.getValues()[6]);
        assertArrayEquals(new float[]{0, 0, 0, 0, 2.5f, 0, 0}, bars.getValues(), 0.001f);
        swipe(swipeArea, 120);
        swipe(swipeArea, 120);
        // Paging stops three weeks back, at the week of days 27 to 21, where the ride from 26 days
        // back sits at index 1; the 35-day ride never shows.
        swipe(swipeArea, 120);
        assertEquals("three weeks back at most", day(21), days.getValues()[6]);
        assertArrayEquals(new float[]{0, 1.5f, 0, 0, 0, 0, 0}, bars.getValues(), 0.001f);
        swipe(swipeArea, 30);
        assertEquals("a short move does not page", day(21), days.getValues()[6]);
        // A negative dx drags left and pages forward again, one week per swipe, back to the week
        // ending today.
        swipe(swipeArea, -120);
        assertEquals(day(14), days.getValues()[6]);
        swipe(swipeArea, -120);
        swipe(swipeArea, -120);
        swipe(swipeArea, -120);
        assertEquals("Today", days.getValues()[6]);

        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // Clicking the km button is enough for the already-built dashboard to redraw: 12000 m
        // reads 12.0 km, and the top axis label becomes today's 4.8 km.
        edit.findViewById(R.id.rb_km).performClick();
        waitFor(() -> total.getText().toString().endsWith("km"));
        assertEquals("Total mileage: 12.0 km", total.getText().toString());
        assertEquals("4.8km", axis.getValues()[5]);
    }

    private static String day(int daysAgo) {
        // Formats the date daysAgo days before now as day/month, the same form as the chart's x
        // labels.
        return new SimpleDateFormat("d/M").format(new Date(System.currentTimeMillis() - daysAgo * DAY));
    }

    private static void swipe(View view, int dx) {
        // Down at x 100, a move halfway along, then up at 100 + dx, all on one row and 10 ms
        // apart, sent straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + dx / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100 + dx, 300, 0));
    }

    /** Moves a record's creation time back, as the days passing would (the server sets createdAt itself). */
    private static void backdate(String objectId, int days) throws Exception {
        // ON_ERROR_STOP makes a failing statement end psql with a non-zero exit, which the final
        // assertion catches. PARSE_DB, when set, picks the database.
        ProcessBuilder psql = new ProcessBuilder("psql", "-q", "-v", "ON_ERROR_STOP=1", "-h", "127.0.0.1", "-U", "rocketskates",
                "-d", System.getenv().getOrDefault("PARSE_DB", "rocketskates"), "-v", "id=" + objectId, "-v", "days=" + days);
        // Supplies the password through the environment so psql does not prompt for it.
        psql.environment().put("PGPASSWORD", "rocketskates");
        Process process = psql.redirectErrorStream(true).start();
        // The statement goes in on psql's standard input. Closing that input in try-with-resources
        // ends it, so psql runs the update and exits. The :'days' and :'id' forms insert the -v
        // variables as quoted literals.
        try (OutputStream in = process.getOutputStream()) {
            in.write("UPDATE \"UsageRecord\" SET \"createdAt\" = \"createdAt\" - make_interval(days => :'days') WHERE \"objectId\" = :'id';"
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(0, process.waitFor());
    }
}
