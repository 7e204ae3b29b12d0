/*
 * Holds one user row as plain fields with accessors. Nothing here checks, converts or decrypts a
 * value, so every text stays exactly as it was stored.
 */
package com.pridanor.rocketskates.app.data.model;

/**
 * A row of the local user table (DBDao.findAll). username and email hold DesUtils-encrypted text;
 * deviceType is "1" RocketSkates, "2" Blink, "3" both; rank counts from 1 by mileage.
 */
public class LocalUser {
    /**
     * lat, lng, rank and point are kept as strings, so any arithmetic on them needs parsing first.
     */
    private String userId, lat, lng, username, deviceType, email, imgUrl, rank, point;
    private double mileage;
    private int shareEmail;

    /**
     * userId, lat, lng and shareEmail have setters but no getters here, so they can be filled but
     * are not read back through this class.
     */
    public void setUserId(String userId) { this.userId = userId; }
    public void setLat(String lat) { this.lat = lat; }
    public void setLng(String lng) { this.lng = lng; }
    public void setShareEmail(int shareEmail) { this.shareEmail = shareEmail; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getDeviceType() { return deviceType; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getImgUrl() { return imgUrl; }
    public void setImgUrl(String imgUrl) { this.imgUrl = imgUrl; }
    /**
     * mileage is the only double field, and rank is ordered by it.
     */
    public double getMileage() { return mileage; }
    public void setMileage(double mileage) { this.mileage = mileage; }
    public String getRank() { return rank; }
    public void setRank(String rank) { this.rank = rank; }
    public String getPoint() { return point; }
    public void setPoint(String point) { this.point = point; }
}
