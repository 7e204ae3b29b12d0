/*
 * Holds another skater's public profile and the friendship state relative to the current user,
 * built from a JSON object or from a Parse user record, and passed between Android components as a
 * Parcelable. The two constructors fill different fields. Only the Parse path sets coordinates and
 * share settings, and it zeroes the time and ride totals. Only the JSON path can set a relation.
 * writeToParcel and the private Parcel constructor must handle the same fields in the same order,
 * and pic and country are not carried through a parcel.
 */
package com.pridanor.rocketskates.app.data.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.parse.ParseUser;

public class Friend implements Parcelable {

    public String id;
    public String userName;
    public boolean isMale;
    public String location;
    public double locationLatitude;
    public double locationLongitude;
    public double totalSkatingMileage;
    public long totalSkatingTime;
    public int totalRides;

    /**
     * Holds one of the FriendRelation codes; a Friend built without a relation keeps 0, which is
     * NONE.
     */
    public int friendRelation;

    public boolean hasPic;
    public int point;
    public String country;
    /**
     * Starts true, so a Friend built from JSON counts as sharing location; the Parse constructor
     * overwrites it with the stored value.
     */
    public boolean shareLocation = true;
    public int shareEmail;
    /**
     * Not written to the parcel, so a Friend recreated from a Parcel has a null pic; country is
     * likewise never set here.
     */
    public Bitmap pic;

    public interface FriendRelation {
        int NONE = 0;
        int REQUEST_SENT = 1;
        int REQUEST_RECEIVED = 2;
        int FRIEND = 3;
    }

    /**
     * Every key read without a has() check must be present in the object. gender and location may
     * hold JSON null, which leaves isMale false and location null. A gender of "M" sets isMale,
     * and any other string clears it.
     */
    public Friend(JsonObject jsonObject){
        id = jsonObject.get("id").getAsString();
        userName = jsonObject.get("userName").getAsString();

        if(!jsonObject.get("gender").isJsonNull()){
            isMale = jsonObject.get("gender").getAsString().equals("M");
        }

        if (!jsonObject.get("location").isJsonNull()) {
            location = jsonObject.get("location").getAsString();
        }

        totalSkatingMileage = jsonObject.get("totalSkatingMileage").getAsDouble();
        totalSkatingTime = jsonObject.get("totalSkatingTime").getAsLong();
        totalRides = jsonObject.get("totalRides").getAsInt();

        // This is the only optional key; when it is absent, friendRelation stays 0, the NONE code.
        if(jsonObject.has("friendRelation")) {
            friendRelation = jsonObject.get("friendRelation").getAsInt();
        }

        point = jsonObject.get("point").getAsInt();
        hasPic = jsonObject.get("hasPic").getAsBoolean();
    }

    public Friend(ParseUser parseUser) {
        id = parseUser.getObjectId();
        userName = parseUser.getString("username");

        if (parseUser.getString("gender") != null) {
            isMale = parseUser.getString("gender").equals("M");
        }

        if (parseUser.getNumber("point") != null) {
            point = parseUser.getNumber("point").intValue();
        }

        // hasPic only records whether a photo file is attached; the pic bitmap itself is not
        // loaded here.
        hasPic = parseUser.getParseFile("photo") == null ? false : true;

        if (parseUser.getNumber("mileage") != null) {
            totalSkatingMileage = parseUser.getNumber("mileage").doubleValue();
        }
        totalSkatingTime = 0;
        totalRides = 0;

        // location becomes latitude and longitude joined by a space, so a point at 1.5, 2.25 gives
        // "1.5 2.25", while the numeric fields keep the raw values.
        if (parseUser.getParseGeoPoint("geo") != null) {
            location = String.valueOf(parseUser.getParseGeoPoint("geo").getLatitude()) + " " + String.valueOf(parseUser.getParseGeoPoint("geo").getLongitude()) ;
            locationLatitude = parseUser.getParseGeoPoint("geo").getLatitude();
            locationLongitude = parseUser.getParseGeoPoint("geo").getLongitude();
        }
        friendRelation = FriendRelation.NONE;

        shareLocation = parseUser.getBoolean("shareLocation");

        shareEmail = parseUser.getInt("shareEmail");

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; booleans travel as ints, where
     * 1 means true.
     */
    private Friend(Parcel in) {
        id = in.readString();
        userName = in.readString();
        isMale = in.readInt() == 1 ? true : false;
        location = in.readString();
        locationLatitude = in.readDouble();
        locationLongitude = in.readDouble();
        totalSkatingMileage = in.readDouble();
        totalSkatingTime = in.readLong();
        totalRides = in.readInt();

        friendRelation = in.readInt();

        hasPic = in.readInt() == 1 ? true : false;
        point = in.readInt();
        shareLocation = in.readInt() == 1 ? true : false;
        shareEmail = in.readInt();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userName);
        dest.writeInt(isMale ? 1 : 0);
        dest.writeString(location);
        dest.writeDouble(locationLatitude);
        dest.writeDouble(locationLongitude);
        dest.writeDouble(totalSkatingMileage);
        dest.writeLong(totalSkatingTime);
        dest.writeInt(totalRides);

        dest.writeInt(friendRelation);
        dest.writeInt(hasPic ? 1 : 0);
        dest.writeInt(point);
        dest.writeInt(shareLocation ? 1 : 0);
        dest.writeInt(shareEmail);

    }

    public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {

        @Override
        public Friend[] newArray(int size) {
            return new Friend[size];
        }

        @Override
        public Friend createFromParcel(Parcel in) {
            return new Friend(in);
        }
    };
}
