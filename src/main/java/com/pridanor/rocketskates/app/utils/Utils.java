package com.pridanor.rocketskates.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.widget.Toast;

import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.BaseApplication;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers on the application context.
 */
public class Utils {

    public static String getResString(int id) {
        return BaseApplication.application.getString(id);
    }

    public static int getResColor(int id) {
        return BaseApplication.application.getResources().getColor(id);
    }

    public static void showToast(String msg) {
        Toast.makeText(BaseApplication.application, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Metres in the user's unit, 1600 per mile or 1000 per km as the chart counts, with one
     * decimal and no unit: 3200 gives "2.0" in miles.
     */
    public static String formatDistance(double meters) {
        return new DecimalFormat("######0.0").format(toUnit(meters));
    }

    /**
     * The same value as formatDistance, as a number rounded to one decimal.
     */
    public static double formatCenterValue(double meters) {
        return Math.round(toUnit(meters) * 10) / 10.0;
    }

    private static double toUnit(double meters) {
        return meters / (AppState.useMile ? 1600 : 1000);
    }

    /**
     * dateToString and stringToDate are inverses on "yyyy-MM-dd"; null stays null.
     */
    public static String dateToString(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static Date stringToDate(String str) {
        try {
            return str == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Whole inches as feet and inches: 70 gives 5'10".
     */
    public static String heightToStr(int inches) {
        return inches / 12 + "'" + inches % 12 + "\"";
    }

    /**
     * The mi/km choice that EditProfileActivity saves; miles until one is saved.
     */
    public static boolean getUserMileBoolean() {
        return prefs().getBoolean(ActonRApp.Preference.USE_MILE, true);
    }

    public static boolean getClearDb() {
        return prefs().getBoolean(ActonRApp.Preference.CLEAR_DB, false);
    }

    public static void setClearDb(boolean clearDb) {
        prefs().edit().putBoolean(ActonRApp.Preference.CLEAR_DB, clearDb).apply();
    }

    private static SharedPreferences prefs() {
        return BaseApplication.application.getSharedPreferences(ActonRApp.Preference.USER_PREF, Context.MODE_PRIVATE);
    }

    /**
     * A copy of the bitmap with its corners rounded to a circle of the shorter side.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    public static int dip2px(float dipValue) {
        float scale = BaseApplication.application.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
}
