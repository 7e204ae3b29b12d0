/*
 * Shows the signed-in user's profile, filled from the Parse current user and the shared
 * AppState.me record, and keeps the shown address in step with location broadcasts. The receiver
 * is registered in onCreate and unregistered in onDestroy. initView binds and fills the views once
 * the layout is inflated, and onResume fills them again each time the fragment returns. The
 * log-out button asks for confirmation in a dialog and then hands off to a listener that the host
 * sets through setOnLogoutClickListener.
 */
package com.pridanor.rocketskates.app.ui.main.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.utils.Utils;
import com.bumptech.glide.Glide;
import com.danh32.fontify.Button;
import com.danh32.fontify.TextView;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Use the {@link ProfileFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProfileFragment extends Fragment {
    /**
     * View references are bound in initView and stay null until onCreateView has run.
     */
    private CircleImageView mAccount_user_image;
    private TextView mAccount_user_name_text;
    private TextView mProfile_gender;
    private TextView mProfile_email;
    private TextView mProfile_birth;
    private TextView mProfile_mileage;
    private TextView mProfile_ranking;
    private TextView tv_prof_weight;
    private TextView tv_prof_address;
    private TextView tv_prof_location;
    private TextView tv_prof_email;
    private TextView mProfile_point;
    private ImageView mAccount_rs;
    private ImageView mAccount_blink;
    private TextView profile_mileage_unit;

    /**
     * The arguments bundle stays empty, so the fragment reads all its data from AppState and
     * ParseUser rather than from arguments.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Handles only the location_updated1 action that buildBroadcastIntentFilter registers.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.pridanor.rocketskates.app.broadcast.location_updated1")) {

                // The last GPS fix is copied into the user's "geo" field and saved in the
                // background, so the UI thread does not wait on the network.
                if (AppState.lastGpsLocation != null) {
                    ParseUser user = ParseUser.getCurrentUser();
                    ParseGeoPoint loc = new ParseGeoPoint(AppState.lastGpsLocation.getLatitude(), AppState.lastGpsLocation.getLongitude());
                    user.put("geo", loc);
                    user.saveInBackground();
                }
                // Shows the locality of the last resolved address, or the prof_address string
                // resource when no address is known yet.
                tv_prof_address.setText(AppState.lastAddress != null ? AppState.lastAddress.getLocality() : Utils.getResString(R.string.prof_address));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered against the hosting activity, so onDestroy must unregister it from that same
        // activity.
        getActivity().registerReceiver(broadcastReceiver, buildBroadcastIntentFilter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        //跳到个人信息编辑界面
        FloatingActionButton fab_edit = view.findViewById(R.id.fab_edit);
        // Opens EditProfileActivity; the edited values appear when onResume refills the views on
        // return.
        fab_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileFragment.this.getContext(), EditProfileActivity.class));
            }
        });
        // Views are bound and filled before the view is returned, so later callbacks find non-null
        // fields.
        initView(view);
        return view;
    }

    /**
     * Binds every view field, then fills avatar, ranking, mileage, points, name, gender, email and
     * birth date from the current user and AppState.me.
     */
    private void initView(View view) {
        mAccount_user_image = view.findViewById(R.id.account_user_image);
        mAccount_user_name_text = view.findViewById(R.id.account_user_name_text);
        mProfile_gender = view.findViewById(R.id.profile_gender);
        mProfile_email = view.findViewById(R.id.profile_email);
        mProfile_birth = view.findViewById(R.id.profile_birth);
        mProfile_mileage = view.findViewById(R.id.profile_mileage);
        mProfile_ranking = view.findViewById(R.id.profile_ranking);
        mProfile_point = view.findViewById(R.id.profile_point);
        profile_mileage_unit = view.findViewById(R.id.profile_mileage_unit);
        btn_log_out = view.findViewById(R.id.btn_log_out);

        tv_prof_weight = view.findViewById(R.id.tv_prof_weight);
        tv_prof_address = view.findViewById(R.id.tv_prof_address);
        tv_prof_email = view.findViewById(R.id.tv_prof_email);
        tv_prof_location = view.findViewById(R.id.tv_prof_location);

        //查询设备是否配对成功
        if (ParseUser.getCurrentUser().getJSONArray("devices") != null) {

            if (ParseUser.getCurrentUser().getJSONArray("devices").length() == 1) {
                try {
                    if (ParseUser.getCurrentUser().getJSONArray("devices").getString(0).equals("RocketSkates")) {
                    } else if (ParseUser.getCurrentUser().getJSONArray("devices").getString(0).equals("Blink")) {
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (ParseUser.getCurrentUser().getJSONArray("devices").length() == 2) {
            }
        }

        // With no "photo" file the URL stays empty and only the placeholder drawable is shown.
        String avatarUrl = "";
        if (ParseUser.getCurrentUser().getParseFile("photo") != null) {
            ParseFile file = ParseUser.getCurrentUser().getParseFile("photo");
            avatarUrl = file.getUrl();
        }
        Glide.with(getContext()).load(avatarUrl).dontAnimate().placeholder(R.drawable.alien_200)
                .into(mAccount_user_image);

        // The cloud function receives the current user's object id under "userId" and returns an
        // Integer ranking asynchronously.
        Map<String, Object> para = new HashMap<String, Object>();
        para.put("userId", ParseUser.getCurrentUser().getObjectId());
        ParseCloud.callFunctionInBackground("getRanking", para,
                new FunctionCallback<Integer>() {
                    @Override
                    public void done(Integer ranking, ParseException e) {
                        if (e == null) {
                            // A ranking of 0 or 500 leaves the ranking view unchanged, as does a
                            // failed call.
                            if (ranking != 0 && ranking != 500) {
                                mProfile_ranking.setText(ranking.toString());
                            }
                        }
                    }
                });
        Log.e("AppService", "AppState.me.totalSkatingMileage:" + ParseUser.getCurrentUser().getString("name"));
        // Reads AppState.me directly, so that record must already be loaded when the view is
        // created.
        mProfile_mileage.setText(Utils.formatDistance(AppState.me.totalSkatingMileage));
        mProfile_point.setText(String.valueOf(AppState.me.point));
        mAccount_user_name_text.setText(AppState.me.userName);

        // Only the codes "M", "F" and "O" map to text; any other value leaves the gender view as
        // the layout set it.
        if (AppState.me.gender.equals("M")) {
            mProfile_gender.setText(getString(R.string.male));
        } else if (AppState.me.gender.equals("F")) {
            mProfile_gender.setText(getString(R.string.female));
        } else if (AppState.me.gender.equals("O")) {
            mProfile_gender.setText(getString(R.string.other));
        }

        // Concatenating with an empty string turns a null email into the text "null" instead of
        // throwing.
        mProfile_email.setText("" + AppState.me.email);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Without a birth date, today's date is shown, for example 2020-03-05 rendered as
        // "2020-03-05".
        if (AppState.me.dob != null) {
            mProfile_birth.setText(sdf.format(AppState.me.dob));
        } else {
            mProfile_birth.setText(sdf.format(new Date()));
        }


    }

    /**
     * Bound in initView; its click listener is set in onResume.
     */
    private Button btn_log_out;

    /**
     * Runs after onCreateView and after returning from the edit screen, so it refreshes the fields
     * that editing can change.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Skipped once logging out has cleared AppState.me.
        if (AppState.me != null) {
            mProfile_mileage.setText(Utils.formatDistance(AppState.me.totalSkatingMileage));
            if (AppState.me.gender.equals("M")) {
                mProfile_gender.setText(getString(R.string.male));
            } else if (AppState.me.gender.equals("F")) {
                mProfile_gender.setText(getString(R.string.female));
            } else if (AppState.me.gender.equals("O")) {
                mProfile_gender.setText(getString(R.string.other));
            }

            // This month-day pattern replaces the full date set in initView, because onResume runs
            // later; a birth date of 1990-07-14 shows as "07-14".
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
            if (AppState.me.dob != null) {
                mProfile_birth.setText(sdf.format(AppState.me.dob));
            } else {
                mProfile_birth.setText(sdf.format(new Date()));
            }

            String avatarUrl = "";
            if (ParseUser.getCurrentUser().getParseFile("photo") != null) {
                ParseFile file = ParseUser.getCurrentUser().getParseFile("photo");
                avatarUrl = file.getUrl();
            }
            Glide.with(getContext()).load(avatarUrl).dontAnimate().placeholder(R.drawable.alien_200)
                    .into(mAccount_user_image);

            // Weight is shown as the integer followed by the lbs label, for example 150 followed
            // by that label.
            tv_prof_weight.setText(Integer.toString(AppState.me.weight) + getString(R.string.editprofileactivity_lbs));
            tv_prof_address.setText(AppState.lastAddress != null ? AppState.lastAddress.getLocality() : Utils.getResString(R.string.prof_address));
            tv_prof_location.setText(AppState.me.shareLocation ? Utils.getResString(R.string.prof_yes) : Utils.getResString(R.string.prof_no));
            // Only a shareEmail value of 1 counts as visible; every other value shows the
            // invisible label.
            tv_prof_email.setText(AppState.me.shareEmail == 1 ? Utils.getResString(R.string.prof_visiable) : Utils.getResString(R.string.prof_invisiable));

            //退出
            btn_log_out.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Kept in a field so onDestroy can dismiss it if it is still showing.
                    dialog = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                            .setTitle(getString(R.string.log_off))//设置对话框标题
                            .setMessage(getString(R.string.log_off_sure))//设置显示的内容

                            .setPositiveButton(R.string.editprofileactivity_ok, new DialogInterface.OnClickListener() {//添加确定按钮
                                @Override
                                public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
                                    // With no listener set, confirming does nothing and
                                    // AppState.me stays set.
                                    if (onLogoutClickListener != null) {
                                        onLogoutClickListener.logout();//退出
                                        AppState.me = null;
                                    }
                                }
                            }).setNegativeButton(R.string.editprofileactivity_cancel, null).create();//添加取消

                    dialog.show();//显示
                }
            });

            // The unit label follows the useMile setting, "mi" or "km".
            if (AppState.useMile) {
                profile_mileage_unit.setText("mi");
            } else {
                profile_mileage_unit.setText("km");
            }
        }
    }

    private AlertDialog dialog;


    /**
     * Set by the host through setOnLogoutClickListener; it stays null until then.
     */
    private onLogoutClickListener onLogoutClickListener;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The host should call this before the user can confirm logging out; otherwise confirming has
     * no effect.
     */
    public void setOnLogoutClickListener(ProfileFragment.onLogoutClickListener listener) {
        this.onLogoutClickListener = listener;
    }

    /**
     * Implemented by the host to carry out the actual log-out when the user confirms.
     */
    public interface onLogoutClickListener {

        void logout();
    }

    @Override
    public void onDestroy() {
        // Dismissing first stops a showing dialog from outliving the activity window it belongs
        // to.
        if (dialog != null) {
            if (dialog.isShowing())
                dialog.dismiss();
        }
        // Pairs with the registration in onCreate so the activity stops delivering broadcasts to a
        // destroyed fragment.
        getActivity().unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Matches only the location_updated1 action that the receiver checks.
     */
    private IntentFilter buildBroadcastIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pridanor.rocketskates.app.broadcast.location_updated1");
        return intentFilter;
    }
}
