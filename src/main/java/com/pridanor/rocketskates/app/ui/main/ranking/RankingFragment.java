package com.pridanor.rocketskates.app.ui.main.ranking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.utils.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/**
 * Ranking page of the drawer. It loads the users by mileage, highest first, into
 * AppState.rocketskatesrankings and shows them in RocketSkatesRankingFragment, which waits for
 * the rocketskates_done broadcast.
 */
public class RankingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ranking, container, false);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.ranking_container, RocketSkatesRankingFragment.newInstance())
                .commit();
        loadRankings();
        return view;
    }

    private void loadRankings() {
        final Context context = getActivity().getApplicationContext();
        AppState.rsloadingdone = false;
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // The backend sorts users without a mileage first in descending order; they have none to rank.
        query.whereExists("mileage");
        query.orderByDescending("mileage");
        // The list shows at most 50 rows.
        query.setLimit(50);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> list, ParseException e) {
                if (e == null) {
                    AppState.rocketskatesrankings.clear();
                    AppState.rocketskatesrankings.addAll(list);
                    AppState.rsloadingdone = true;
                    context.sendBroadcast(new Intent("com.pridanor.rocketskates.app.broadcast.rocketskates_done"));
                } else {
                    Utils.showToast(e.getMessage());
                }
            }
        });
    }
}
