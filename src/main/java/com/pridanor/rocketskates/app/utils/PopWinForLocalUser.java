/*
 * Builds a full-width popup showing a LocalUser's profile: avatar, device icons, mileage, rank,
 * points, name and email. Every view is filled once in the constructor. Username and email pass
 * through DesUtils.decrypt before display, and the constructor declares throws Exception, so any
 * failure there reaches the caller. The popup dismisses on an outside touch or on a tap above the
 * profile panel.
 */
package com.pridanor.rocketskates.app.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.LocalUser;
import com.bumptech.glide.Glide;
import com.danh32.fontify.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

public class PopWinForLocalUser extends PopupWindow {

    private View view;
    private CircleImageView mAccount_user_image;
    private TextView mAccount_user_name_text;
    private TextView mProfile_gender;
    private TextView mProfile_birth;
    private TextView mProfile_logintime;
    private ImageView mAccount_blink;
    private ImageView mAccount_rs;
    private TextView mProfile_mileage;
    private TextView mProfile_ranking;
    private TextView mProfile_point;
    private TextView mProfile_email;
    private final TextView pop_email;

    public PopWinForLocalUser(Context mContext, LocalUser localUser) throws Exception {
        // Inflated with no parent, so the popup sets its own width and height below.
        view = LayoutInflater.from(mContext).inflate(R.layout.pop_nearby, null);
        this.mAccount_user_image = view.findViewById(R.id.account_user_image);
        this.mAccount_user_name_text = view.findViewById(R.id.account_user_name_text);
        this.mAccount_blink = view.findViewById(R.id.account_blink);
        this.mAccount_rs = view.findViewById(R.id.account_rs);
        this.mProfile_mileage = view.findViewById(R.id.profile_mileage);
        this.mProfile_ranking = view.findViewById(R.id.profile_ranking);
        this.mProfile_point = view.findViewById(R.id.profile_point);
        this.pop_email = view.findViewById(R.id.pop_email);
        String imgUrl = localUser.getImgUrl();
        // The placeholder image shows while Glide loads the avatar URL.
        Glide.with(mContext).load(imgUrl).dontAnimate().placeholder(R.drawable.alien_200).into(mAccount_user_image);
        // Device type "1" sets the rs icon, "2" the board icon, and "3" both icons, in two image
        // views; any other value leaves the layout defaults. A null type throws
        // NullPointerException in a string switch.
        switch (localUser.getDeviceType()) {
            case "1":
                mAccount_rs.setImageResource(R.mipmap.rs);
                break;
            case "2":
                mAccount_rs.setImageResource(R.mipmap.board);
                break;
            case "3":
                mAccount_rs.setImageResource(R.mipmap.rs);
                mAccount_blink.setImageResource(R.mipmap.board);
                break;
        }
        // The distance is formatted by Utils.formatDistance, and AppState.useMile picks the "mi"
        // or "km" suffix.
        if (AppState.useMile) {
            mProfile_mileage.setText(Utils.formatDistance(localUser.getMileage()) + "mi");
        } else {
            mProfile_mileage.setText(Utils.formatDistance(localUser.getMileage()) + "km");
        }
        DesUtils util = new DesUtils();
        mAccount_user_name_text.setText(util.decrypt(localUser.getUsername()));
        mProfile_ranking.setText(localUser.getRank());
        // A null point count is shown as "0".
        mProfile_point.setText(String.valueOf(localUser.getPoint() != null ? localUser.getPoint() : 0));
        // Concatenating with "" turns a null email into the text "null" before decrypt is called.
        pop_email.setText(util.decrypt(localUser.getEmail() + ""));
        // 点击任何地方消失。。 设置 菜单view的点击事件
        setOutsideTouchable(true);

        // 添加触摸事件
        this.view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // getTop gives the panel's top edge within the popup root, so a touch released
                // with a y above it, that is in the area over the panel, dismisses the popup.
                int height = view.findViewById(R.id.nearby_pop)
                        .getTop();

                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Returning true consumes every touch on the root view, not only the ones that
                // dismiss.
                return true;
            }
        });

        this.setContentView(view);// 设置弹出窗体的View
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);// 设置弹出窗体的高
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);// 设置弹出窗体的宽
        // Focusable lets the popup take touches and the back key; with a background drawable set
        // and outside touch enabled, touches outside dismiss it.
        this.setFocusable(true);// 设置弹出窗体可点击
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        this.setBackgroundDrawable(dw);// 设置弹出窗体的背景
        this.setAnimationStyle(R.style.take_photo_anim);
    }

}
