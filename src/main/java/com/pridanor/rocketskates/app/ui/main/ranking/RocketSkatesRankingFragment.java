/*
 * Shows a ranking list of up to 50 users from the shared AppState.rocketskatesrankings list, with
 * a loading layout until the data is ready. The list becomes visible in one of two ways. If
 * AppState.rsloadingdone is already set when the view is built or resumed, it shows at once;
 * otherwise it waits for the rocketskates_done broadcast, caught by a receiver registered in
 * onCreateView and unregistered in onDestroy. Tapping a row stores that user and its rank in
 * AppState and opens UserProfileActivity, which reads them.
 */
package com.pridanor.rocketskates.app.ui.main.ranking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.utils.Utils;
import com.bumptech.glide.Glide;
import com.danh32.fontify.TextView;
import com.parse.ParseUser;

public class RocketSkatesRankingFragment extends Fragment{

	/**
	 * The list and the loading layout are shown one at a time; every show or hide step toggles
	 * both together.
	 */
	private ListView rankingsList;
	private RankingsListAdapter rankingsListAdapter;
	private RelativeLayout loadinglayout;

	/**
	 * Creates the fragment with an empty argument Bundle.
	 */
	public static RocketSkatesRankingFragment newInstance() {

		RocketSkatesRankingFragment fragment = new RocketSkatesRankingFragment();

		final Bundle args = new Bundle();

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// Views are wired before the receiver is registered, because onReceive touches
		// rankingsListAdapter and both layouts.
		final View view = inflater.inflate(R.layout.fragment_rocketskates_ranking, container, false);
		initView(view);
		getActivity().registerReceiver(rsRankingDoneReceiver, rsRankingDoneIntentFilter());
		return view;
	}

	private void initView(View view) {
		rankingsList = view.findViewById(R.id.rsrankings_list);
		loadinglayout = view.findViewById(R.id.rsranking_loading);

		// The adapter keeps no copy of the rankings; getCount and getView read
		// AppState.rocketskatesrankings on each call, so notifyDataSetChanged is how new data
		// appears.
		rankingsListAdapter = new RankingsListAdapter(getActivity());
		rankingsList.setAdapter(rankingsListAdapter);
		rankingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Both AppState fields must be set before startActivity, because
				// UserProfileActivity reads them while building its views; position 0 becomes rank
				// 1.
				AppState.topUser = AppState.rocketskatesrankings.get(position);
				AppState.topUserRank  = position + 1;
				startActivity(new Intent(getActivity(),UserProfileActivity.class));
			}
		});

		// If loading already finished, the done broadcast may have been sent before this receiver
		// existed, so the list is shown right away.
		if(AppState.rsloadingdone){
			rankingsListAdapter.notifyDataSetChanged();
			loadinglayout.setVisibility(View.GONE);
			rankingsList.setVisibility(View.VISIBLE);
		}
	}

	private BroadcastReceiver rsRankingDoneReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if(intent.getAction().equals("com.pridanor.rocketskates.app.broadcast.rocketskates_done")){
				rankingsListAdapter.notifyDataSetChanged();
				loadinglayout.setVisibility(View.GONE);
				rankingsList.setVisibility(View.VISIBLE);
			}
		}
	};

	private IntentFilter rsRankingDoneIntentFilter() {

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pridanor.rocketskates.app.broadcast.rocketskates_done");
		return intentFilter;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(AppState.rsloadingdone){
			rankingsListAdapter.notifyDataSetChanged();
			loadinglayout.setVisibility(View.GONE);
			rankingsList.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public void onStop() {
		super.onStop();
		// Going back to the loading state on stop means onResume shows the list again only when
		// AppState.rsloadingdone is true; otherwise it waits for the broadcast.
		loadinglayout.setVisibility(View.VISIBLE);
		rankingsList.setVisibility(View.GONE);
	};

	@Override
	public void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the exception is caught and logged and teardown continues.
		try {
			getActivity().unregisterReceiver(rsRankingDoneReceiver);
		}catch (Exception e){
			e.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private class RankingsListAdapter extends BaseAdapter {
		private Context context;
		
		final private int TYPE_ITEM = 0;
		final private int TYPE_TOP_ITEM = 1;


		public RankingsListAdapter(Context context) {
			this.context = context;
		};

		@Override
		public int getCount() {
			// Caps the rows at 50: a list of 120 users gives 50 rows, and a list of 7 gives 7.
			return AppState.rocketskatesrankings.size() < 50 ? AppState.rocketskatesrankings.size():50;
		}

		@Override
		public Object getItem(int position) {
			return AppState.rocketskatesrankings.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Positions 0, 1 and 2 use the top layout and all later positions use the plain
			// layout. With two view types, ListView only hands back a convertView of the same
			// type, so the tag cast below matches.
			return position < 3 ? TYPE_TOP_ITEM : TYPE_ITEM;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			int type = getItemViewType(position);


			if(type == TYPE_TOP_ITEM){
				TopViewHolder topViewHolder;
				// A new row inflates its layout and caches its child views in a holder stored as
				// the tag; a recycled row just reads the holder back.
				if (convertView == null) {
					topViewHolder = new TopViewHolder();
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.rankings_list_top_item, null);
					topViewHolder.imageView = convertView.findViewById(R.id.user_image);
					topViewHolder.userName = convertView.findViewById(R.id.user_name_text);
					topViewHolder.mileage = convertView.findViewById(R.id.mileage_text);
					topViewHolder.rankImage = convertView.findViewById(R.id.rank_text);

					convertView.setTag(topViewHolder);
				} else {
					topViewHolder = (TopViewHolder) convertView.getTag();
				}
				if(AppState.rocketskatesrankings.size() !=0 ){
					ParseUser user = AppState.rocketskatesrankings.get(position);
					// The URL stays empty when the user has no photo file; Glide shows the
					// placeholder drawable until an image loads.
					String url = "";
					if(user.getParseFile("photo") !=null)
						url = user.getParseFile("photo").getUrl();
					Glide.with(context).load(url).dontAnimate().placeholder(R.drawable.alien).into(topViewHolder.imageView);
					topViewHolder.userName.setText(user.getString("username"));
					if(user.getNumber("mileage") != null){
						// Missing mileage shows as 0. Otherwise Utils.formatDistance formats the
						// number, and AppState.useMile picks the mi or km suffix.
						topViewHolder.mileage.setText(Utils.formatDistance(user.getNumber("mileage").doubleValue()) + (AppState.useMile ? "mi" : "km"));
					} else {
						topViewHolder.mileage.setText("0" + (AppState.useMile ? "mi" : "km"));
					}
					// Each of the three top positions gets its own rank badge and a matching color
					// for both the name and the mileage text.
					switch (position){
						case 0:
							topViewHolder.rankImage.setImageResource(R.drawable.rank_no1);
							topViewHolder.mileage.setTextColor(0xFFFFCA85);
							topViewHolder.userName.setTextColor(0xFFFFCA85);
							break;
						case 1:
							topViewHolder.rankImage.setImageResource(R.drawable.rank_no2);
							topViewHolder.mileage.setTextColor(0xFFA8A8A8);
							topViewHolder.userName.setTextColor(0xFFA8A8A8);
							break;
						case 2:
							topViewHolder.rankImage.setImageResource(R.drawable.rank_no3);
							topViewHolder.mileage.setTextColor(0xFFCE743B);
							topViewHolder.userName.setTextColor(0xFFCE743B);
							break;
						default:
							break;
					}

				}
			} else if(type == TYPE_ITEM){
				ViewHolder viewHolder;

				if (convertView == null) {
					viewHolder = new ViewHolder();
					Log.e("convertView","==null");
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.rankings_list_item, null);
					viewHolder.imageView = convertView.findViewById(R.id.user_image);
					viewHolder.userName = convertView.findViewById(R.id.user_name_text);
					viewHolder.mileage = convertView.findViewById(R.id.mileage_text);
					viewHolder.rank = convertView.findViewById(R.id.rank_text);

					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				if(AppState.rocketskatesrankings.size() !=0 ){
					ParseUser user = AppState.rocketskatesrankings.get(position);
					String url = "";
					if(user.getParseFile("photo") !=null)
						url = user.getParseFile("photo").getUrl();
					Glide.with(context).load(url).dontAnimate().placeholder(R.drawable.alien).into(viewHolder.imageView);
					viewHolder.userName.setText(user.getString("username"));
					if(user.getNumber("mileage") != null)
						viewHolder.mileage.setText(Utils.formatDistance(user.getNumber("mileage").doubleValue()) + (AppState.useMile ? "mi" : "km"));
					else
						viewHolder.mileage.setText("0" + (AppState.useMile ? "mi" : "km"));
					// Plain rows show the rank as text, position plus one, so position 3 shows 4.
					viewHolder.rank.setText(String.valueOf(position + 1));
				}
			}



			return convertView;
		}

	}


	/**
	 * Holds the child views of a plain row so recycled rows skip findViewById; TopViewHolder does
	 * the same for top rows, with a rank image in place of the rank text.
	 */
	private final class ViewHolder {
		ImageView imageView;
		TextView userName;
		TextView mileage;
		TextView rank;
	}
	private final class TopViewHolder {
		ImageView imageView;
		TextView userName;
		TextView mileage;
		ImageView rankImage;
	}

}
