/*
 * Shows the profile of the user in AppState.topUser, which the ranking list sets along with
 * AppState.topUserRank before starting this activity. initView binds all views once and fills
 * device icons, photo, rank, mileage, points, name, gender, email and dates. onResume then refills
 * mileage, gender, birth date and photo. Missing fields fall back to defaults such as 0 or today's
 * date.
 */
package com.pridanor.rocketskates.app.ui.main.ranking;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.BasePortraitActivity;
import com.pridanor.rocketskates.app.utils.Utils;
import com.bumptech.glide.Glide;
import com.danh32.fontify.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public class UserProfileActivity extends BasePortraitActivity {
	private TextView mProfile_gender;
	private TextView mProfile_email;
	private TextView mProfile_birth;
	private TextView mProfile_logintime;
	private TextView mProfile_mileage;
	private TextView mProfile_ranking;
	private TextView mProfile_point;
	private Toolbar toolbar;

	private CircleImageView mAccount_user_image;
	private TextView mAccount_user_name_text;
	private ImageView mAccount_blink;
	private ImageView mAccount_rs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_profile);

		initView();
	}


	private void initView() {
		toolbar = findViewById(R.id.user_profile_toolbar);

		// The toolbar is optional; when present it becomes the action bar, with an up arrow whose
		// click finishes the activity.
		if (toolbar != null) {
			toolbar.setTitle("");
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		mAccount_user_image = findViewById(R.id.account_user_image);
		mAccount_user_name_text = findViewById(R.id.account_user_name_text);

		mAccount_blink = findViewById(R.id.account_blink);
		mAccount_rs = findViewById(R.id.account_rs);

		mProfile_gender = findViewById(R.id.profile_gender);
		mProfile_email = findViewById(R.id.profile_email);
		mProfile_birth = findViewById(R.id.profile_birth);
		mProfile_logintime = findViewById(R.id.profile_logintime);
		mProfile_mileage = findViewById(R.id.profile_mileage);
		mProfile_ranking = findViewById(R.id.profile_ranking);
		mProfile_point = findViewById(R.id.profile_point);

		try {
			// One device entry sets a single icon by its name, two entries set both icons, and any
			// other count leaves the layout's own images.
			if(AppState.topUser.getJSONArray("devices") != null){
				if(AppState.topUser.getJSONArray("devices").length() == 1){
					if("RocketSkates".equals(AppState.topUser.getJSONArray("devices").getString(0))) {
						mAccount_rs.setImageResource(R.mipmap.rs);
					} else if("Blink".equals(AppState.topUser.getJSONArray("devices").getString(0))) {
						mAccount_rs.setImageResource(R.mipmap.board);
					}
				} else if(AppState.topUser.getJSONArray("devices").length() == 2){
					mAccount_rs.setImageResource(R.mipmap.rs);
					mAccount_blink.setImageResource(R.mipmap.board);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}


		String url = "";
			if(AppState.topUser.getParseFile("photo") !=null)
				url = AppState.topUser.getParseFile("photo").getUrl();
		Glide.with(this).load(url).dontAnimate().placeholder(R.drawable.alien_200).into(mAccount_user_image);


		// The rank comes from the list position stored by the ranking screen, not from the user
		// object.
		mProfile_ranking.setText(String.valueOf(AppState.topUserRank));

		mProfile_mileage.setText(Utils.formatDistance(AppState.topUser.getNumber("mileage") != null ? AppState.topUser.getNumber("mileage").doubleValue():0));

		// Missing points show as 0; a stored number is truncated to int, so 12.7 shows 12.
		mProfile_point.setText(String.valueOf(AppState.topUser.getNumber("point") != null ? AppState.topUser.getNumber("point").intValue():0));
		mAccount_user_name_text.setText(AppState.topUser.getUsername());

		// Gender codes M and F map to their strings; anything else, including a missing value,
		// shows the other string.
		if ("M".equals(AppState.topUser.getString("gender"))) {
			mProfile_gender.setText(getString(R.string.male));
		}else if ("F".equals(AppState.topUser.getString("gender"))) {
			mProfile_gender.setText(getString(R.string.female));
		}else {
			mProfile_gender.setText(getString(R.string.other));
		}

		String email = "";
		// The full address appears only when shareEmail equals 1; otherwise it is masked.
		if(AppState.topUser.getInt("shareEmail") == 1){
			if(AppState.topUser.getEmail() != null){
				email = AppState.topUser.getEmail();
			}
		} else{
			if(AppState.topUser.getEmail() != null){
				// Mask everything except the first and last two characters
				byte[] bytes = AppState.topUser.getEmail().getBytes();
				byte[] newArray = AppState.topUser.getEmail().getBytes();
				// For example, abcdef becomes ab**ef. An address of four bytes or fewer stays
				// unchanged, because the loop does not run.
				for (int i = 2; i < bytes.length - 2; i++) {
					newArray[i] = "*".getBytes()[0];
				}
				email = new String(newArray);
			}
		}
		mProfile_email.setText(email);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Without a stored birth date, today's date is shown; the last login line uses the user
		// object's update time.
		if(AppState.topUser.getDate("dob") != null)
			mProfile_birth.setText(sdf.format(AppState.topUser.getDate("dob")));
		else
			mProfile_birth.setText(sdf.format(new Date()));
		mProfile_logintime.setText(sdf.format(AppState.topUser.getUpdatedAt()));
	}

	@Override
	public void onResume() {
		super.onResume();
		// On resume these fields are refreshed from the same user object. The birth date here uses
		// month and day only, replacing the yyyy-MM-dd text set in initView.
		mProfile_mileage.setText(Utils.formatDistance(AppState.topUser.getNumber("mileage") != null ? AppState.topUser.getNumber("mileage").doubleValue():0));

		if ("M".equals(AppState.topUser.getString("gender"))) {
			mProfile_gender.setText(getString(R.string.male));
		}else if ("F".equals(AppState.topUser.getString("gender"))) {
			mProfile_gender.setText(getString(R.string.female));
		}else {
			mProfile_gender.setText(getString(R.string.other));
		}

		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
		if(AppState.topUser.getDate("dob") != null)
			mProfile_birth.setText(sdf.format(AppState.topUser.getDate("dob")));
		else
			mProfile_birth.setText(sdf.format(new Date()));

		String url = "";
		if(AppState.topUser.getParseFile("photo") !=null)
			url = AppState.topUser.getParseFile("photo").getUrl();
		Glide.with(this).load(url).dontAnimate().placeholder(R.drawable.alien_200).into(mAccount_user_image);
	}
}
