/*
 * Shows the current challenge on the dashboard, lets the user join it, and shows their progress
 * once they have joined. initView inflates the not-joined layout and queries the first Challenge
 * with status "1" that is already running, then fills in its description, points and end date. It
 * then checks the challenge's participant relation for the current user and, on a match, replaces
 * the container's content with the joined layout, which adds a progress bar and a distance
 * covered. Joining adds the user to the relation, zeroes the user's progress fields, saves both,
 * and reruns initView. refreshView and setUnit later redraw progress and units from
 * AppState.challengeTotals and AppState.ischallenge, which those callbacks set.
 */
package com.pridanor.rocketskates.app.holder.dashboard;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.holder.BaseHolder;
import com.pridanor.rocketskates.app.utils.Utils;
import com.danh32.fontify.Button;
import com.danh32.fontify.TextView;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * description: 仪表盘上的挑战信息holder
 */

public class ChallengeHolder extends BaseHolder<BaseHolder.ConnectType> {
    FrameLayout container;
    /**
     * Captured when the holder is built; joining and the participant lookup use this value, while
     * refreshView reads the current user afresh.
     */
    ParseUser user = ParseUser.getCurrentUser();
    ParseObject challengeObject;
    TextView tv_challenge, tv_challenge_point, tv_challenge_endtime;
    Button btn_connect_name;
    /**
     * Together with tv_challenge_trip, stays null until the joined layout is inflated; refreshView
     * and setUnit check for that.
     */
    private MyProgessLine line;
    private TextView tv_challenge_trip;
    private String trip;
    private ParseUser parseUser;
    /**
     * At least one integer digit and exactly one decimal, so 12.34 becomes "12.3".
     */
    private DecimalFormat df = new DecimalFormat("######0.0");

    /**
     * The container must be the parent that holds this holder's view, because the joined case
     * replaces all of its children.
     */
    public ChallengeHolder(FrameLayout container) {
        this.container = container;
    }

    @Override
    public View initView() {
        View view = View.inflate(context, R.layout.holder_dash_challenge, null);
        tv_challenge = view.findViewById(R.id.tv_challenge);
        tv_challenge_point = view.findViewById(R.id.tv_challenge_point);
        tv_challenge_endtime = view.findViewById(R.id.tv_challenge_endtime);
        btn_connect_name = view.findViewById(R.id.btn_connect_name);
        tv_challenge.setText(Utils.getResString(R.string.dash_no_challenge));
        // Stays hidden and disabled until the participant lookup reports that the user has not
        // joined.
        btn_connect_name.setVisibility(View.GONE);
        btn_connect_name.setEnabled(false);
        btn_connect_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the query returns do nothing, since challengeObject is still null;
                // the button also stays disabled until the user is found not to have joined.
                if (challengeObject != null) {
                    // 将当前用户加入挑战的参与者
                    ParseRelation<ParseObject> mRelation = challengeObject.getRelation("participant");
                    // The relation change is held locally until challengeObject is saved below.
                    mRelation.add(user);
                    // 初始化用户的挑战进度为0 积分添加标记也为0
                    user.put("challengeProgress", 0);
                    user.put("pointIsAdd", 0);
                    // The user save and the challenge save run independently; neither waits for
                    // the other.
                    user.saveInBackground();
                    // The returned view is unused; once the relation is saved, calling initView repeats
                    // the challenge query so the nested callback can show the joined layout.
                    challengeObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                // A failed save only shows a toast; the query below still reruns.
                                Utils.showToast(e.getMessage());
                            }
                            initView();
                        }
                    });
                }
            }

        });

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Challenge");
        // The status field is matched against the string "1", not a number.
        query.whereEqualTo("status", "1");
        //当前时间在挑战的开始时间和结束时间之内 挑战有效
        Date d = new Date();
        // Both bounds are strict: a challenge is active only after its startDate and before its
        // dueDate.
        query.whereGreaterThan("dueDate", d);
        query.whereLessThan("startDate",d);
        query.getFirstInBackground(new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject object, ParseException e) {
                // No active challenge hides the join button but keeps its space; a failed query
                // shows its error instead.
                if (object == null) {
                    // OBJECT_NOT_FOUND counts as no challenge and shows the default text; any
                    // other error shows its own message.
                    tv_challenge.setText(e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND ? e.getMessage() : Utils.getResString(R.string.dash_no_challenge));
                    tv_challenge_point.setText("");
                    tv_challenge_endtime.setText("");
                    // INVISIBLE, unlike the initial GONE, keeps the button's space in the layout.
                    btn_connect_name.setVisibility(View.INVISIBLE);
                } else {
                    //查询当前活动的challenge对象 以查询到的第一个为准
                    challengeObject = object;
                    // Besides setting the text, setChallenge stores totalDistance in
                    // AppState.challengeTotals, which the trip math below depends on.
                    setChallenge(isZhRCN());
                    tv_challenge_point.setText(challengeObject.getInt("point") + Utils.getResString(R.string.points));
                    tv_challenge_endtime.setText(Utils.getResString(R.string.endtime) + " "
                            + new SimpleDateFormat(context.getString(R.string.challenge_time_format)).format(challengeObject.getDate("dueDate")) + " " + Utils.getResString(R.string.endtime_noon));

                    // 查询当前用户是否已参与该挑战
                    ParseRelation<ParseObject> relation = challengeObject.getRelation("participant");
                    ParseQuery<ParseObject> query1 = relation.getQuery();
                    // Narrows the relation to the single entry whose objectId is the captured
                    // user's.
                    query1.whereEqualTo("objectId", user.getObjectId());
                    query1.getFirstInBackground(new GetCallback<ParseObject>() {
                        // Offers the join button only when the lookup finds no match, since a failed
                        // lookup says nothing about a joined user. If the current user is in the
                        // participant relation, it swaps the container's content for the joined
                        // layout and repoints the text fields to that layout.
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            if (object == null) {
                                Log.i("--------", "用户未参与");
                                if (e != null && e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                                    btn_connect_name.setEnabled(true);
                                    btn_connect_name.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // Removes everything in the container, including the not-joined
                                // view that initView returned.
                                container.removeAllViews();
                                View view = View.inflate(context, R.layout.holder_dash_challenge_join, null);
                                line = view.findViewById(R.id.change_line);
                                double challengeProgress = user.getDouble("challengeProgress");
                                // Progress is a fraction capped at 1, so 0.42 draws 42 percent and
                                // 1.3 draws 100.
                                if (challengeProgress > 1) {
                                    challengeProgress = 1;
                                }
                                line.setPercent((float) challengeProgress * 100);
                                tv_challenge = view.findViewById(R.id.tv_challenge);
                                tv_challenge_point = view.findViewById(R.id.tv_challenge_point);
                                tv_challenge_endtime = view.findViewById(R.id.tv_challenge_endtime);

                                tv_challenge_trip = view.findViewById(R.id.tv_challenge_trip);
                                setChallenge(isZhRCN());
                                tv_challenge_point.setText(challengeObject.getInt("point") + Utils.getResString(R.string.points));
                                // 填充挑战结束的日期
                                tv_challenge_endtime.setText(Utils.getResString(R.string.endtime) + " "
                                        + new SimpleDateFormat(context.getString(R.string.challenge_time_format)).format(challengeObject.getDate("dueDate")) + " " + Utils.getResString(R.string.endtime_noon));
                                DecimalFormat df = new DecimalFormat("######0.0");
                                if (AppState.useMile) {
                                    // Distance covered is totals * progress / 1600 for miles or /
                                    // 1000 for km: 20000 * 0.5 / 1000 gives "10.0".
                                    trip = "" + df.format((AppState.challengeTotals * (challengeProgress) / 1600));
                                } else {
                                    trip = "" + df.format((AppState.challengeTotals * (challengeProgress) / 1000));
                                }
                                // tv_challenge_trip and trip are now set, so setUnit redraws the
                                // description and writes the trip with its unit.
                                setUnit();
                                container.addView(view);
                                // Lets later refreshView calls update the progress bar and trip.
                                AppState.ischallenge = true;
                            }
                        }
                    });
                }

            }
        });
        return view;
    }

    @Override
    public void refreshView(BaseHolder.ConnectType data) {
        // Reads the progress stored on the current user's cached object each time.
        parseUser = ParseUser.getCurrentUser();
        // Does nothing until the joined layout has been shown and a user is logged in.
        if (AppState.ischallenge && parseUser != null) {
            double challengeProgress = parseUser.getDouble("challengeProgress");
            if (challengeProgress > 1) {
                challengeProgress = 1.0;
            }
            if (line != null) {
                line.setPercent((float) challengeProgress * 100);
            }
            if (AppState.useMile) {
                trip = "" + df.format((AppState.challengeTotals * (challengeProgress) / 1600));
            } else {
                trip = "" + df.format((AppState.challengeTotals * (challengeProgress) / 1000));
            }
            if (tv_challenge_trip != null) {
                if (AppState.useMile) {
                    tv_challenge_trip.setText(trip + "mi");
                } else {
                    tv_challenge_trip.setText(trip + "km");
                }
            }
        }
    }

    private void setChallenge(boolean isChinese) {

        Date dueDate = challengeObject.getDate("dueDate");
        Date startDate = challengeObject.getDate("startDate");
        int totalDistance = challengeObject.getInt("totalDistance");
        // The day count is truncated, so a challenge 6.5 days long counts as 6.
        int days = daysBetween(startDate.getTime(), dueDate.getTime());
        AppState.challengeTotals = totalDistance;

        // The total is shown in km or miles as a float: 20000 gives 20.0 km or 12.5 mi.
        String format = String.format(context.getResources().getString(R.string.challenge_holder_info), days, AppState.challengeTotals / (AppState.useMile ? 1600.0f : 1000.0f));
        tv_challenge.setText(format + context.getResources().getString(AppState.useMile ? R.string.unit_mi : R.string.unit_km));
    }

    public void setUnit() {
        // Acts only after the joined layout has computed a trip value.
        if (trip != null) {
            if (tv_challenge_trip != null) {
                // 已参与挑战的界面 刷新挑战描述的单位
                if (tv_challenge != null && challengeObject != null) {
                    setChallenge(isZhRCN());
                }
                if (AppState.useMile) {
                    tv_challenge_trip.setText(trip + "mi");
                } else {
                    tv_challenge_trip.setText(trip + "km");
                }
            }
        }
    }

    /**
     * Gets the time difference of days
     */
    public int daysBetween(long start, long end) {
        // Divides the millisecond difference by 86,400,000 and truncates toward zero, so 1.5 days
        // gives 1.
        return (int) ((end - start) / (1000 * 60 * 60 * 24));
    }


    public boolean isZhRCN() {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        String country = conf.locale.getCountry();
        // True only when the language is zh and the country is CN, ignoring case.
        return conf.locale.getLanguage().equalsIgnoreCase("zh") && country.equalsIgnoreCase("cn");
    }

}
