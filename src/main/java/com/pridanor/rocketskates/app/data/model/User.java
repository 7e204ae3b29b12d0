/*
 * Holds the user's own profile and activity totals, built from a JSON object or from a Parse user
 * record and passed between components as a Parcelable. The constructors fill different fields:
 * only JSON sets shareCode and reads the skates list, and only Parse sets gender,
 * challengeProgress and the share settings. The private Parcel constructor must read fields in the
 * same order writeToParcel writes them. The date of birth crosses the parcel as a string through
 * Utils.
 */
package com.pridanor.rocketskates.app.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pridanor.rocketskates.app.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class User implements Parcelable {

    public String userId;
    public String userName = "";
    /**
     * email starts empty rather than null, so a JSON null email or a Parse user without one leaves
     * an empty string.
     */
    public String email = "";
    public int weight;
    public String gender;
    public Date dob;
    public int height;
    public boolean hasPic;
    public int point;
    public String shareCode;
    public double totalSkatingMileage;
    public long totalSkatingTime;
    public int totalRides;
    public double challengeProgress;

    public List<String> skates = new ArrayList<>();

    /**
     * Every constructor here leaves picUpdated false unless a parcel carries true.
     */
    public boolean picUpdated = false;
    public boolean shareLocation = true;
    public int shareEmail;

    /**
     * Keys read without a has() check must be present; email, dob and shareCode may hold JSON null
     * and are then skipped. dob is a millisecond timestamp, so a value of 0 gives the Unix epoch.
     * gender and challengeProgress are not read here and stay null and 0.
     */
    public User(JsonObject jsonObject) {
        userId = jsonObject.get("id").getAsString();
        userName = jsonObject.get("userName").getAsString();

        if(!jsonObject.get("email").isJsonNull()) {
            email = jsonObject.get("email").getAsString();
        }

        weight = jsonObject.get("weight").getAsInt();

        if(!jsonObject.get("dob").isJsonNull()) {
            dob = new Date(jsonObject.get("dob").getAsLong());
        }

        height = jsonObject.get("height").getAsInt();
        point = jsonObject.get("point").getAsInt();

        if(!jsonObject.get("shareCode").isJsonNull()) {
            shareCode = jsonObject.get("shareCode").getAsString();
        }

        hasPic = jsonObject.get("hasPic").getAsBoolean();

        totalSkatingMileage = jsonObject.get("totalSkatingMileage").getAsDouble();
        totalSkatingTime = jsonObject.get("totalSkatingTime").getAsLong();
        totalRides = jsonObject.get("totalRides").getAsInt();

        // mySkates may be absent or null; otherwise each element is read as a string and appended,
        // keeping array order.
        if(jsonObject.has("mySkates") && !jsonObject.get("mySkates").isJsonNull()) {
            JsonArray mySkatesArray = jsonObject.getAsJsonArray("mySkates");

            for (JsonElement jsonElement : mySkatesArray) {
                skates.add(jsonElement.getAsString());
            }
        }

    }

    public User(ParseUser parseUser) {
        userId = parseUser.getString("objectId");
        userName = parseUser.getString("username");

        if(parseUser.getString("email") != null) {
            email = parseUser.getString("email");
        }

        if (parseUser.getNumber("weight") != null) {
            weight = parseUser.getNumber("weight").intValue();
        }

        // A missing gender falls back to "O" instead of staying null.
        if (parseUser.getString("gender") != null) {
            gender = parseUser.getString("gender");
        } else {
            gender = "O";
        }

        if (parseUser.getDate("dob") != null) {
            dob = parseUser.getDate("dob");
        }

        if (parseUser.getNumber("height") != null) {
            height = parseUser.getNumber("height").intValue();
        }
        if (parseUser.getNumber("point") != null) {
            point = parseUser.getNumber("point").intValue();
        } else {
            point = 0;
        }
        // A Parse record gives no share code, so it is null on this path.
        shareCode = null;

        hasPic = parseUser.getParseFile("photo") == null ? false : true;
        picUpdated = false;

        if (parseUser.getNumber("mileage") != null) {
            totalSkatingMileage = parseUser.getNumber("mileage").doubleValue();
        }else {
            totalSkatingMileage = 0;
        }
        // Time and ride totals are not read from the Parse record and start at 0.
        totalSkatingTime = 0;
        totalRides = 0;

        // The Parse path stores no skate names but still adds one entry, so skates.size() is 1
        // here.
        skates.add("");

        if (parseUser.getNumber("challengeProgress") != null) {
            challengeProgress = parseUser.getNumber("challengeProgress").doubleValue();
        }else {
            challengeProgress = 0;
        }

        shareLocation = parseUser.getBoolean("shareLocation");
        shareEmail = parseUser.getInt("shareEmail");
    }

    private User(Parcel in) {
        userId = in.readString();
        userName = in.readString();
        email = in.readString();
        weight = in.readInt();
        gender = in.readString();
        dob = Utils.stringToDate(in.readString());
        height = in.readInt();
        point = in.readInt();
        shareCode = in.readString();
        hasPic = in.readInt() == 1 ? true : false;
        picUpdated = in.readInt() == 1 ? true : false;

        totalSkatingMileage = in.readDouble();
        totalSkatingTime = in.readLong();
        totalRides = in.readInt();

        // Reads into the list created at the field declaration, matching writeStringList in
        // writeToParcel.
        in.readStringList(skates);

        challengeProgress = in.readDouble();
        shareLocation = in.readInt() == 1 ? true : false;
        shareEmail = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(email);
        dest.writeInt(weight);
        dest.writeString(gender);
        dest.writeString(Utils.dateToString(dob));
        dest.writeInt(height);
        dest.writeInt(point);
        dest.writeString(shareCode);
        dest.writeInt(hasPic ? 1 : 0);
        dest.writeInt(picUpdated ? 1 : 0);
        dest.writeDouble(totalSkatingMileage);
        dest.writeLong(totalSkatingTime);

        dest.writeInt(totalRides);
        dest.writeStringList(skates);
        dest.writeDouble(challengeProgress);

        dest.writeInt(shareLocation ? 1 : 0);
        dest.writeInt(shareEmail);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }

        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }
    };
}
