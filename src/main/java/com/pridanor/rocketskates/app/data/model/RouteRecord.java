/*
 * Describes one recorded route, filled from a JSON object or from a Parse user and passed between
 * components as a Parcelable. The JSON path sets id, times and length, while the Parse path sets
 * only distance. Only routeId, startTime, endTime and length cross a parcel, in the order
 * writeToParcel writes them, so distance comes back as 0.
 */
package com.pridanor.rocketskates.app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.parse.ParseUser;

public class RouteRecord implements Parcelable {

    public long routeId = 0;
    public long startTime;
    public long endTime;
    public double length;
    public double distance;

    public RouteRecord(JsonObject jsonObject) {
        routeId = jsonObject.get("id").getAsLong();
        startTime = jsonObject.get("startTime").getAsLong();
        endTime = jsonObject.get("endTime").getAsLong();
        length = jsonObject.get("length").getAsDouble();
    }

    public RouteRecord(ParseUser parseUser) {

        // A missing distance number gives 0, and on this path routeId stays at its 0 default, as
        // do the times and length.
        if (parseUser.getNumber("distance") != null) {
            distance = parseUser.getNumber("distance").doubleValue();
        } else {
            distance = 0;
        }
    }

    private RouteRecord(Parcel in) {
        routeId = in.readLong();
        startTime = in.readLong();
        endTime = in.readLong();
        length = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(routeId);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeDouble(length);
    }

    public static final Parcelable.Creator<RouteRecord> CREATOR = new Parcelable.Creator<RouteRecord>() {

        @Override
        public RouteRecord[] newArray(int size) {
            return new RouteRecord[size];
        }

        @Override
        public RouteRecord createFromParcel(Parcel in) {
            return new RouteRecord(in);
        }
    };
}
