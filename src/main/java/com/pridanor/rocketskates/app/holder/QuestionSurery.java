/*
 * Presents a single-choice survey of nine fixed answers in a list and records the choice on the
 * current Parse user. Tapping a row stores its 1-based number in the static currentPositon and
 * redraws the list so only that row is grey. The confirm button first notifies the optional
 * OnActionListener, then saves that number as the user's "adsChannel" in the background. Once the
 * save callback fires, an alert offers the insurance page, and its positive button opens
 * BuyInsuranceActivity.
 */
package com.pridanor.rocketskates.app.holder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.ui.BuyInsuranceActivity;
import com.pridanor.rocketskates.app.ui.main.about.RichText;
import com.pridanor.rocketskates.app.utils.DisplayUtil;
import com.pridanor.rocketskates.app.utils.NotifyUtil;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class QuestionSurery extends BaseHolder {

    /**
     * Row i of the list shows datas[i] and is saved as the number i + 1, so reordering this array
     * changes what the stored numbers mean.
     */
    private static String[] datas = {"我知道并时常关注VELORA", "我知道并时常关注电动滑板产品", "我在逛小米有品时看到的", "我在微信看到了朋友的分享转发", "我在微博看到了大V的推广", "我在抖音看到了有网红在用", "我读到了介绍X1的新闻", "我收到了X1的促销邮件", "我在线下看到过实物或看到有人在使用"};
    private Context newContext;
    private ListView surery;
    /**
     * Selected answer, 1-based and static, so it carries over into new instances; it starts at 4,
     * so the fourth row is highlighted and 4 is saved if the user confirms without tapping.
     */
    private static int currentPositon = 4;

    public QuestionSurery(Context context) {
        newContext = context;
    }

    private AppCompatButton sure;

    public interface OnActionListener {
        void onAction();
    }


    OnActionListener onActionListener;

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    @Override
    public View initView() {
        View view = View.inflate(context, R.layout.question_surery_layout, null);
        surery = (ListView) view.findViewById(R.id.surery_lv);
        sure = (AppCompatButton) view.findViewById(R.id.surery_btn_sure);
        surery.setDivider(new ColorDrawable(Color.GRAY));
        surery.setDividerHeight(1);
        refreshView(null);
        return view;
    }

    @Override
    public void refreshView(Object data) {
        surery.setAdapter(new DialogAdapter(context));
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before the save is started, so it cannot rely on the answer
                // already being stored.
                if (onActionListener != null) {
                    onActionListener.onAction();
                }
                setUserAdsChannel(currentPositon);
            }
        });
    }

    /**
     * Stores the number as a string, e.g. 4 becomes "4"; with no logged-in user nothing is saved
     * and no dialog appears.
     */
    public void setUserAdsChannel(int currentPositon) {
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) {
            parseUser.put("adsChannel", String.valueOf(currentPositon));
            parseUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                        // The dialog is shown whenever the save finishes, whether or not e reports
                        // an error.
                        NotifyUtil.startAlertDialog(new String[]{"高能提示", "您当前的设备可以免费领取一份价值11万元的保险！快来点击领取吧！", "立即领取", "下次再说"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    //立即领取
                                    Intent intent = new Intent(newContext, BuyInsuranceActivity.class);
                                    newContext.startActivity(intent);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                                default:
                                    break;
                            }
                    }});
                }
            });
        }
    }

    /**
     * Returns true when no answer is stored, either because nobody is logged in or because
     * "adsChannel" was never set; false once any value exists.
     */
    public static boolean getUserAdsChannel() {
        String adsChannel = null;
        ParseUser parseUser = ParseUser.getCurrentUser();
        if(parseUser!=null){
            adsChannel =  parseUser.getString("adsChannel");
        }
        return adsChannel == null;
    }

    /**
     * Per-row cache; the row view is the RichText itself, and the holder is kept in its tag so a
     * recycled row can reuse it.
     */
    public class SureryHolder {
        RichText richText;
    }

    public class DialogAdapter extends BaseAdapter {
        private Context context;

        public DialogAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return datas.length;
        }

        @Override
        public Object getItem(int position) {
            return datas[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SureryHolder holder;
            if (convertView == null) {
                holder = new SureryHolder();
                holder.richText = new RichText(context);
                convertView = holder.richText;
                convertView.setTag(holder);
            } else {
                holder = (SureryHolder) convertView.getTag();
            }
            holder.richText.setTextColor(Color.BLACK);
            // Rows are 0-based but the selection is 1-based: with currentPositon 4, only position
            // 3 is grey.
            if (position + 1 == currentPositon) {
                holder.richText.setBackgroundColor(Color.LTGRAY);
            } else {
                holder.richText.setBackgroundColor(Color.TRANSPARENT);
            }
            holder.richText.setPadding(DisplayUtil.dip2px(16f), DisplayUtil.dip2px(8f), DisplayUtil.dip2px(16f), DisplayUtil.dip2px(8f));
            holder.richText.setText(datas[position]);
            // The listener is set on every bind so a recycled row captures its current position,
            // not the one it was created for.
            holder.richText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving position + 1 and redrawing all rows moves the grey highlight to the
                    // tapped row.
                    currentPositon = position + 1;
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

}
