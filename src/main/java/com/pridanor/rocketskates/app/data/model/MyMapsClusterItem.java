/*
 * Adapts a Parse user to the maps clustering library's ClusterItem. The given latitude and
 * longitude become a fixed LatLng returned by getPosition, and the user and a ranking string ride
 * along unchanged for callers.
 */
package com.pridanor.rocketskates.app.data.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.parse.ParseUser;

public class MyMapsClusterItem implements ClusterItem {
    private LatLng mPosition;
    private ParseUser parseUser;
    private String ranking;

    public MyMapsClusterItem(double lat, double lng, ParseUser parseUser, String ranking) {
        this.parseUser = parseUser;
        this.ranking = ranking;
        mPosition = new LatLng(lat, lng);
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }
    public ParseUser getParseUser() {
        return parseUser;
    }

    public String getRanking(){
        return ranking;
    }
}
