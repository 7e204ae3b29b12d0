/*
 * Shows the signed-in user's daily skating distance as a seven-bar chart, one week per page, with
 * a total for the last 30 days. initDate fetches UsageRecord rows created in the last 30 days in
 * the background. setXyMap sums their distance into a map keyed by "d/M" day labels, using the
 * today string for today's key, plus an "all" total. drawChart then reads that map through
 * initValues. getOneWeekdate builds the day labels for the current page in the same shape, which
 * is what lines bars up with map keys. Horizontal swipes move pageNum between 0 and 3 and redraw
 * from the cached map without querying again.
 */
package com.pridanor.rocketskates.app.holder.dashboard;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.holder.BaseHolder;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.main.about.RichText;
import com.pridanor.rocketskates.app.ui.main.dashboard.DashboardFragment1;
import com.pridanor.rocketskates.app.utils.Utils;
import com.danh32.fontify.TextView;
import com.hrules.charter.CharterBar;
import com.hrules.charter.CharterXLabels;
import com.hrules.charter.CharterYLabels;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartHolder extends BaseHolder<BaseHolder.ConnectType> {
	private CharterBar charterBar;
	private CharterXLabels xLabels;
	private CharterYLabels yLabels;
	/**
	 * Number of Y-axis labels; getSortFloat spreads them evenly from zero to the week's maximum.
	 */
	private int YItemCount=6;
	private boolean isfrist=true;
	int lastX=0;
	int lastY=0;
	/**
	 * Weeks back from the current one, kept within 0..3 by the swipe handler; four pages cover 28
	 * days, inside the 30-day query window.
	 */
	int pageNum=0;
	TextView tv_chart_mile;
	RichText tv_chart_trip;
	/**
	 * Day label to summed distance, in the raw units of the records' distance field, plus the key
	 * "all" for the 30-day total; rebuilt from scratch on each query result.
	 */
	Map<String, Double> xymap=new HashMap<String, Double>();
	DecimalFormat df = new DecimalFormat("######0.00");
	private LinearLayout ll_chart_back;
	private onRefreshMlieage refreshMlieage;
	public interface onRefreshMlieage{
		public void onCLick();
	}
	public void setOnRefreshMlieage(onRefreshMlieage refresh){
		refreshMlieage=refresh;
	}
	@Override
	public View initView() {
		View view=View.inflate(context, R.layout.holder_dash_chart, null);
		// Without a signed-in user none of the chart views are looked up and no query is sent, so
		// these fields stay null.
		if (ParseUser.getCurrentUser()!=null) {
			//点击加公里数 无内容不显示
			tv_chart_trip=view.findViewById(R.id.tv_chart_trip);
			tv_chart_trip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no skate connected, a click asks the listener to refresh and re-runs
					// the query, but only when a listener is set; with a skate, it sets the
					// skate's outbound count to 1 instead.
					if (AppService.get().skate==null) {
						if(refreshMlieage!=null ){
							refreshMlieage.onCLick();
							initDate();
						}
					} else if(AppService.get().skate!=null){
						AppService.get().skate.setOutboundCount(1);
					}
				}
			});

			xLabels = view.findViewById(R.id.charter_X);
			yLabels = view.findViewById(R.id.charter_Y);
			charterBar = view.findViewById(R.id.charter_bar);
			
			tv_chart_mile = view.findViewById(R.id.tv_chart_mile);
			
			ll_chart_back = view.findViewById(R.id.ll_chart_back);
			ll_chart_back.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int newX = (int) event.getRawX();
					int newY = (int) event.getRawY();
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastX = (int) event.getRawX();
						lastY = (int) event.getRawY();
						break;
					case MotionEvent.ACTION_MOVE:
						newX = (int) event.getRawX();
						newY = (int) event.getRawY();
						// The scroll view takes touches only after a vertical move of more than
						// 1000 px from the down point. Below that it stays disabled until the
						// finger lifts, so it cannot steal a horizontal swipe over the chart.
						if(Math.abs(newY-lastY)>1000){//防止ListView滑动有冲突
							DashboardFragment1.getScrollView().setEnabled(true);
						}else{
							DashboardFragment1.getScrollView().setEnabled(false);
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						DashboardFragment1.getScrollView().setEnabled(true);
						break;
					// The swipe is judged only on lift, by horizontal travel from the down point
					// beyond 40 px. Example: down at x=100 and up at x=160 gives dx=60, so pageNum
					// goes from 0 to 1 and the chart shows the previous week.
					case MotionEvent.ACTION_UP:
						DashboardFragment1.getScrollView().setEnabled(true);
						newX = (int) event.getRawX();
						newY = (int) event.getRawY();
						int dx = newX - lastX;
						int dy = newY - lastY;
						if(dx >40){
							
									if (pageNum<3) {
										++pageNum;
										drawChart();
									}else{
										pageNum=3;
									}

							}
						
						if(dx <-40){
							if (pageNum>0) {
								--pageNum;
								drawChart();
							}else{
								pageNum=0;
							}
						}
						break;
					}
					// Consuming every event keeps the down, move and up events of the gesture
					// coming to this listener.
					return true;
				}

			});
			initDate();
		}
		return view;
	}

	/**
	 * The query is asynchronous, so the chart is drawn from the callback, not from this method.
	 * The error argument is not checked, so a null list leaves setXyMap with only the zero total.
	 */
	public void initDate() {
		ParseUser currentUser = ParseUser.getCurrentUser();
		ParseQuery<ParseObject> query = ParseQuery.getQuery("UsageRecord");
		query.whereEqualTo("user", currentUser);
		//查询30天数据
		Calendar theCa = Calendar.getInstance();
	    theCa.setTime(new Date());
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd hh-mm-ss");
		// The window starts exactly 30 days before now and is matched against each record's
		// creation time.
		theCa.add(Calendar.DAY_OF_MONTH, -30);
		Date dNow = theCa.getTime();
		query.whereGreaterThan("createdAt", theCa.getTime());
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> usagerecordList,ParseException e) {
				setXyMap(usagerecordList);
				drawChart();
			}
		});
}

	@Override
	public void refreshView(ConnectType data) {
		// Draws once, on the first refresh, from whatever the map holds then; the data argument is
		// ignored, and later updates come from the query callback and swipes.
		if(isfrist){
			drawChart();
			isfrist=false;
		}
	}

	/**
	 * Rebuilds the bars and both axes for the current pageNum from the cached map; the X labels
	 * come from the same getOneWeekdate call that initValues uses, so bar i sits under label i.
	 */
	private void drawChart() {
		float[] myValues =initValues();
		charterBar.setValues(myValues);

		// set your colors
		charterBar.setColors(barColors);
		charterBar.setBarMargin(Utils.dip2px(10));
		// if you want change the background color
		charterBar.setColorsBackground(barGroundColors);

		// set your common labels
		xLabels.setStickyEdges(false);

		xLabels.setValues(getOneWeekdate(7));
		
		yLabels.setValues(getSortFloat(myValues,YItemCount));
	}

	/**
	 * Looks up each of the seven day labels in the map and converts to display units, dividing by
	 * 1600 for miles and by 1000 for kilometres. Results of 0.1 or less become 0: 80 / 1000 = 0.08
	 * gives an empty bar, while 2500 / 1000 = 2.5 stays. Days with no records stay 0.
	 */
	private float[] initValues(){
		float mValues[]=new float[] { 0, 0, 0, 0,0,0, 0};
		final String date[]=getOneWeekdate(7);
		for (int i = 0; i < date.length; i++) {
			if(xymap.get(date[i])!=null){
				if (AppState.useMile) {
					float valuse=xymap.get(date[i]).floatValue()/1600;
					mValues[i]=valuse>0.1?valuse:0;
				} else {
					float valuse=xymap.get(date[i]).floatValue()/1000;
					mValues[i]=valuse>0.1?valuse:0;
				}
			}
		}
		return mValues;
	}
		/**
		 * Each record's creation time is formatted as "d/M" with no year or padding, e.g. 5 March
		 * gives "5/3", the same shape getOneWeekdate builds; records from today are stored under
		 * the today string instead. Several records on one day add up, and every record also adds
		 * to "all". The total text is updated only when the list is non-null.
		 */
		private void setXyMap(List<ParseObject> usageRecordList){
			if (!xymap.isEmpty()) {
				xymap.clear();
			}
			xymap.put("all", 0d);
			if (usageRecordList != null) {
				for (int i = 0; i < usageRecordList.size(); i++) {
					double distance = usageRecordList.get(i).getDouble("distance");
					SimpleDateFormat Format=new SimpleDateFormat("d/M");
					String createdDate=Format.format(usageRecordList.get(i).getCreatedAt());
					Calendar c = Calendar.getInstance();
					//月份从0开始计算，要比现实少1，故在此+1
					int mMonth = c.get(Calendar.MONTH)+1;
					//当前的日
					int mNowDay = c.get(Calendar.DAY_OF_MONTH);
					String Today=mNowDay+"/"+mMonth;
					if (createdDate.equals(Today)) {
						createdDate=context.getResources().getString(R.string.today);
					}
					if(xymap.get(createdDate)==null){
						xymap.put(createdDate, usageRecordList.get(i).getDouble("distance"));
					}else{
						xymap.put(createdDate, xymap.get(createdDate)+usageRecordList.get(i).getDouble("distance"));
					}
					xymap.put("all", xymap.get("all")+usageRecordList.get(i).getDouble("distance"));
				}
					if (AppState.useMile) {
						tv_chart_mile.setText(Utils.getResString(R.string.total_mileage)+df.format(xymap.get("all")/1600)+" mi");
					} else {
						tv_chart_mile.setText(Utils.getResString(R.string.total_mileage)+df.format(xymap.get("all")/1000)+" km");
					}
				
			}
	}
	/**
	 * 生成一周日期
	 * **/
	public String[] getOneWeekdate(int dayNumOfWeek){
		// Fills the array from the last slot backwards, starting pageNum*7 days before today, so
		// index 0 is the oldest day. Example with pageNum 1 and seven days: slot 6 is seven days
		// ago and slot 0 is thirteen days ago. Only page 0 renames its last slot to the today
		// string, matching the key setXyMap uses for today.
		String FirstData[] = new String[dayNumOfWeek];
		Calendar theCa = Calendar.getInstance();
		theCa.setTime(new Date());
		theCa.add(Calendar.DAY_OF_MONTH, -pageNum*7);
		for (int i = dayNumOfWeek-1; i >=0; i--) {
			//月份从0开始计算，要比现实少1，故在此+1
			int mMonth = theCa.get(Calendar.MONTH)+1;  
			//当前的日
			int mNowDay = theCa.get(Calendar.DAY_OF_MONTH);
			theCa.add(Calendar.DAY_OF_MONTH, -1);
			FirstData[i]=mNowDay+"/"+mMonth;
		}
		if (pageNum==0) {
			FirstData[dayNumOfWeek-1]=context.getResources().getString(R.string.today);
		}
		
		return FirstData;
	}

	/**
	 * Evaluated as a field initializer after the BaseHolder constructor returns, so context must
	 * already be set by then.
	 */
	private int[] barColors = {
		    context.getResources().getColor(R.color.accent)
		};

	private int[] barGroundColors = {
		    context.getResources().getColor(R.color.dark_item)
		};
	/**
	 * 依次递减生成一周Y轴上的刻度
	 * */
	public String[] getSortFloat(float[] f,int num){
		// Only the maximum drives the labels. Label 0 is zero, label i is i*max/(num-1), and the
		// last is max itself. Example with num 6 and max 5.0: 0.0, 1.0, 2.0, 3.0, 4.0, 5.0, each
		// followed by the unit.
		float max = f[0];
        for (int x = 1; x < f.length; x++){
            if (f[x] > max){
                max = f[x];
            }
        }
        float min = f[0];
        for (int x = 1; x < f.length; x++){
            if (f[x] < min){
                min = f[x];
            }
        }
		String[] newFl = new String[num];
		String UNIT="mi";
		if (AppState.useMile) {
			UNIT="mi";
		}
		if (!AppState.useMile) {
			UNIT="km";
		}
		Log.i("--------", "max:"+max);
		 if (max>1) {
			 df = new DecimalFormat("######0.0");
		}
		  newFl[0] = 0.0+UNIT;
		// With values from initValues nothing lies between 0 and 0.1, so this branch is reached
		// when every bar is zero, and then a single zero label is returned.
		if (max==0||max<0.1) {
			newFl = new String[1];
			newFl[0] = 0.0+UNIT;
		}else  if (max > 0.1) {  
            int i1; 
            for(i1=1;i1<num;i1++){
            	newFl[i1] = df.format(i1*max/(num-1))+UNIT;
            	if ( i1==num-1) {
					newFl[i1] = df.format(max)+UNIT;
				}
            }
		}
        return newFl;  
	}
	/**
	 * Applies a unit change to the Y labels and the total text only; the bars keep the values last
	 * set by drawChart until the next redraw. Does nothing before the first query result fills the
	 * map.
	 */
	public void setUnit(){
		if(!xymap.isEmpty()){
		yLabels.setValues(getSortFloat(initValues(), YItemCount));
		if (AppState.useMile) {
			tv_chart_mile.setText(Utils.getResString(R.string.total_mileage)+df.format(xymap.get("all")/1600)+" mi");
		} else {
			tv_chart_mile.setText(Utils.getResString(R.string.total_mileage)+df.format(xymap.get("all")/1000)+" km");
		}}
	}
}
