/*
 * Fills the dashboard's live panel with remaining range, speed, battery level and signal strength
 * for the connected skate, read on each refreshView call from the skate held by AppService. The
 * ConnectType passed in picks the getters: RS and RS5 read master-skate speed with their own range
 * and battery sources, BL and BLS read the blink values, and NONE shows placeholders. Each init
 * method stores the battery reading in capacity, which setUnitText and setRssi then read, so they
 * must run after it. Units follow AppState.useMile at the moment of reading.
 */
package com.pridanor.rocketskates.app.holder.dashboard;

import android.view.View;
import android.widget.ImageView;

import com.melnetix.r.sdk.LightMode;
import com.melnetix.r.sdk.Skate;
import com.melnetix.r.sdk.SkateID;
import com.melnetix.r.sdk.SpeedUnit;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.holder.BaseHolder;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.component.BatteryProgressBar;
import com.pridanor.rocketskates.app.ui.component.SpeedProgressBar;
import com.pridanor.rocketskates.app.utils.Utils;
import com.danh32.fontify.TextView;

public class ProgressHolder extends BaseHolder<BaseHolder.ConnectType> {
	private BatteryProgressBar batteryProgressBar;
	private ImageView iv_rssi,iv_control,iv_battery;
	private TextView tv_slide_way,tv_speed2,tv_speed_unit,progress_unit;
	/**
	 * Last capacity animated on the bar; the animation restarts only when a new reading differs
	 * from it.
	 */
	private int currentbattery=0;
	private SpeedProgressBar speedProgress;
	/**
	 * Static, so the light setting is shared by all instances; while OPEN_LIGHT is true, every BLS
	 * refresh sends LightMode.OPEN to the skate.
	 */
	public static boolean OPEN_LIGHT=true,OPEN_BEHIND=false;
	private onControlClickListener controlClickListener;
	public interface onControlClickListener{
		void onclick(View view);
	}
	public void setonControlClickListener(onControlClickListener listener){
		controlClickListener=listener;
	}
	@Override
	public View initView() {
		View view=View.inflate(context, R.layout.progress_dashboard, null);
		batteryProgressBar = view.findViewById(R.id.my_progress);
		batteryProgressBar.setMax(100);
		iv_control = view.findViewById(R.id.iv_control);
		iv_control.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(controlClickListener!=null){
					controlClickListener.onclick(v);
			}
		}});
		iv_rssi= view.findViewById(R.id.iv_rssi);
		tv_slide_way= view.findViewById(R.id.tv_slide_way);
		tv_speed2= view.findViewById(R.id.tv_speed2);
		tv_speed_unit= view.findViewById(R.id.tv_speed_unit);
		iv_battery= view.findViewById(R.id.iv_battery);
		progress_unit=view.findViewById(R.id.progress_unit);
		return view;
	}
	/**
	 * Battery reading from the latest refresh, shared by the init methods, setUnitText and
	 * setRssi.
	 */
	private int capacity=0;
	@Override
	public void refreshView(ConnectType data) {
		switch (data) {
		// Shows placeholders and calls setAnimation with 0, but leaves currentbattery unchanged,
		// so a later reading equal to it will not restart the animation.
		case NONE:
				iv_control.setVisibility(View.INVISIBLE);
				batteryProgressBar.setAnimation(0);
				tv_slide_way.setText("--");
				tv_speed2.setText("--");
				iv_battery.setImageResource(R.drawable.battery_level0);
				iv_rssi.setImageResource(R.mipmap.ble0);
				tv_speed_unit.setVisibility(View.INVISIBLE);
			break;
		case RS:
			iv_control.setVisibility(View.VISIBLE);
			iv_control.setImageResource(R.mipmap.control);
			initProgressbyRS();
			setRssi();	
			break;
		case BL:
			iv_control.setVisibility(View.INVISIBLE);
			initProgressbyBl();
			setRssi();
			break;
		case RS5:
			iv_control.setVisibility(View.VISIBLE);
			iv_control.setImageResource(R.mipmap.control);
			initProgressbyR5();
			setRssi();
			break;
		// Uses the same blink readings as BL; only the control icon and the light command differ.
		case BLS:
			iv_control.setVisibility(View.VISIBLE);
			if(OPEN_LIGHT){
				AppService.get().skate.setBlinkSLight(LightMode.OPEN);
				iv_control.setImageResource(R.mipmap.light_on);
			}else{
				iv_control.setImageResource(R.mipmap.light_off);
			}
			initProgressbyBl();
			setRssi();
			break;
		default:
			break;
		}
	}
	
	private void initProgressbyRS(){
		// In km mode the range is the raw estimate times 1.6, so the estimate is taken as miles;
		// e.g. 5.0 becomes 8.0 km. Speed is read twice, once for the text and once for
		// setUnitText.
		double range = AppState.useMile?AppService.get().skate.getOverEst() : AppService.get().skate.getOverEst()*1.6;
		tv_slide_way.setText(""+String.format("%.1f", range));
		tv_speed2.setText(String.format("%.1f",AppService.get().skate.getSpeed(SkateID.MASTER,AppState.useMile?SpeedUnit.MPH:SpeedUnit.KPH)));
		double speed = AppService.get().skate.getSpeed(SkateID.MASTER,AppState.useMile?SpeedUnit.MPH:SpeedUnit.KPH);
		capacity = AppService.get().skate.getBatteryCapacity(SkateID.MASTER);
		if (capacity != currentbattery) {
			batteryProgressBar.setAnimation(capacity);
			currentbattery = capacity;
		}
		setUnitText( speed);
	}
	private void initProgressbyBl(){
		double range = AppState.useMile?AppService.get().skate.getBlinkEst() : AppService.get().skate.getBlinkEst()*1.6;
		// Truncates rather than rounds to one decimal, unlike the %.1f used in the other modes:
		// 3.27 shows as 3.2, where the format would give 3.3.
		range = Math.floor(range * 10) / 10;
		tv_slide_way.setText(""+range);
		tv_speed2.setText(String.format("%.1f",AppService.get().skate.getBlinkSpeed(AppState.useMile?SpeedUnit.MPH:SpeedUnit.KPH)));
		double speed = AppService.get().skate.getBlinkSpeed(AppState.useMile?SpeedUnit.MPH:SpeedUnit.KPH);
			capacity = AppService.get().skate.getBlinkBatteryCapacity();
			if (capacity != currentbattery) {
				batteryProgressBar.setAnimation(capacity);
				currentbattery = capacity;
			}
		setUnitText( speed);
	}
	private void initProgressbyR5(){
		double range = AppState.useMile?AppService.get().skate.getR5Est() : AppService.get().skate.getR5Est()*1.6;
		tv_slide_way.setText(""+String.format("%.1f", range));
		tv_speed2.setText(String.format("%.1f",AppService.get().skate.getSpeed(SkateID.MASTER,AppState.useMile?SpeedUnit.MPH:SpeedUnit.KPH)));
		double speed = AppService.get().skate.getSpeed(SkateID.MASTER,AppState.useMile?SpeedUnit.MPH:SpeedUnit.KPH);
		capacity = AppService.get().skate.getR5BatteryCapacity();
		if (capacity != currentbattery) {
			batteryProgressBar.setAnimation(capacity);
			currentbattery = capacity;
		}
		setUnitText( speed);
	}
	/**
	 * At speeds of 1 or less the speed slot shows battery percent instead, e.g. speed 0.4 with
	 * capacity 85 reads "85" with unit "%"; above 1 it shows the speed with mph or kph.
	 */
	private void setUnitText(double speed){
		tv_speed_unit.setVisibility(View.VISIBLE);
		if (speed > 1) {
			tv_speed_unit.setText(AppState.useMile?Utils.getResString(R.string.mph):Utils.getResString(R.string.kph));
		} else {
			tv_speed2.setText(""+capacity);
			tv_speed_unit.setText("%");
		}
	}
	/**
	 * Zeroing currentbattery makes the next refresh restart the bar animation for any nonzero
	 * reading.
	 */
	public void stopProgressAnim(){
		currentbattery=0;
		batteryProgressBar.stopAnimation();
	}
	private void setRssi(){
		Skate skate = AppService.get().skate;
		// Uses the magnitude of the reported RSSI. Each 10-wide band from 51 to 100 maps to ble5
		// down to ble1, e.g. -65 gives 65 and ble4; a magnitude of 50 or less, or above 100, shows
		// ble0.
		int mRssi = Math.abs(skate.getRssi());
		if(mRssi>50&&mRssi<=60){
			iv_rssi.setImageResource(R.mipmap.ble5);
		}else if(mRssi>60&&mRssi<=70){
			iv_rssi.setImageResource(R.mipmap.ble4);
		}else if(mRssi>70&&mRssi<=80){
			iv_rssi.setImageResource(R.mipmap.ble3);
		}else if(mRssi>80&&mRssi<=90){
			iv_rssi.setImageResource(R.mipmap.ble2);
		}else if(mRssi>90&&mRssi<=100){
			iv_rssi.setImageResource(R.mipmap.ble1);
		}else{
			iv_rssi.setImageResource(R.mipmap.ble0);
		}
		// The icon uses capacity as the init method just stored it, this refresh's reading. Values
		// 2–32 give level1, 33–65 level2, 66–100 level3, anything else level0.
		if (capacity > 1 && capacity < 33) {
			iv_battery.setImageResource(R.drawable.battery_level1);
		} else if (capacity >= 33 && capacity < 66) {
			iv_battery.setImageResource(R.drawable.battery_level2);
		} else if (capacity >= 66 && capacity < 101) {
			iv_battery.setImageResource(R.drawable.battery_level3);
		} else {
			iv_battery.setImageResource(R.drawable.battery_level0);
		}
		
	}

	/**
	 * Changes only the range unit label; the numbers switch units on the next refreshView.
	 */
	public void setUnit() {
		if (AppState.useMile) {
			progress_unit.setText("mi");
		} else {
			progress_unit.setText("km");
		}
	}
}
