/*
 * Keeps the readings from the latest battery-changed intent and maps battery status and health
 * codes to string resources. Call actionBatteryChanged before reading the getters: until then the
 * level is -1 and the other readings are 0. writeToCSV does not use these fields. It prints a
 * stored events row from a cursor, turning the status (with its plug source) and the health into
 * text and the temperature into degrees.
 */
package com.acme.android.powermanagerpro;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;

import java.io.PrintWriter;

/**
 * The battery state from the latest ACTION_BATTERY_CHANGED broadcast. The level is a percentage,
 * and -1 until the first broadcast arrives.
 */
public class Battery {
	Context mContext;

	/**
	 * The -1 default lets callers tell "no broadcast yet" apart from a real 0% reading.
	 */
	int mLevel = -1;
	int mStatus;
	int mData;		// plugged: BatteryManager.BATTERY_PLUGGED_AC or _USB, 0 on battery
	int mHealth;
	int mVoltage;	// millivolts
	int mTemperature;	// tenths of a degree Celsius

	public Battery(Context context) {
		mContext = context;
	}

	public void actionBatteryChanged(Intent intent) {
		// The scale defaults to 100 when the extra is absent, so the raw level is then taken as a
		// percentage already.
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Multiplying before dividing keeps precision in integer maths: level 9 on scale 10 gives
		// 9*100/10 = 90, and level 1 on scale 3 truncates to 33.
		mLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale;
		mStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		// A missing plug extra defaults to 0, which the status mapping treats like running on
		// battery.
		mData = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		mHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
		mVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
		mTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
	}

	public int getLevel() {
		return mLevel;
	}

	public int getStatus() {
		return mStatus;
	}

	public int getData() {
		return mData;
	}

	public int getHealth() {
		return mHealth;
	}

	public int getVoltage() {
		return mVoltage;
	}

	public int getTemperature() {
		return mTemperature;
	}

	/**
	 * Writes the battery columns of an events row: status, level, health, voltage and temperature
	 * in degrees, after the caller has written id, date, time, uptime and event.
	 */
	public void writeToCSV(PrintWriter p, Cursor c) {
		// Status and plug source come from the row, not from the fields, so each line shows the
		// state recorded when that event was stored.
		int status = c.getInt(PowerDbAdapter.COLUMN_INDEX_EVENT_STATUS);
		int data = c.getInt(PowerDbAdapter.COLUMN_INDEX_EVENT_DATA);
		p.print(mContext.getString(batteryStatusToStringId(status, data)) + ",");
		p.print(c.getInt(PowerDbAdapter.COLUMN_INDEX_EVENT_LEVEL) + ",");
		p.print(batteryHealthToShortString(c.getInt(PowerDbAdapter.COLUMN_INDEX_EVENT_HEALTH)) + ",");
		p.print(c.getInt(PowerDbAdapter.COLUMN_INDEX_EVENT_VOLTAGE) + ",");
		// Tenths of a degree become degrees here, so 250 prints as 25.0; this column has no
		// trailing comma, so it must stay the last one written.
		p.print(c.getInt(PowerDbAdapter.COLUMN_INDEX_EVENT_TEMPERATURE) / 10.0);
	}

	/**
	 * Only charging is split by plug source; AC and USB get their own strings, and any other plug
	 * value falls back to plain charging. Every unlisted status, including unknown, maps to the
	 * unknown string.
	 */
	static int batteryStatusToStringId(int status, int plugged) {
		switch (status) {
		case BatteryManager.BATTERY_STATUS_CHARGING:
			if (plugged == BatteryManager.BATTERY_PLUGGED_AC)
				return R.string.battery_info_status_charging_ac;
			if (plugged == BatteryManager.BATTERY_PLUGGED_USB)
				return R.string.battery_info_status_charging_usb;
			return R.string.battery_info_status_charging;
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			return R.string.battery_info_status_discharging;
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			return R.string.battery_info_status_not_charging;
		case BatteryManager.BATTERY_STATUS_FULL:
			return R.string.battery_info_status_full;
		default:
			return R.string.battery_info_status_unknown;
		}
	}

	/**
	 * The health word shown on the status panel.
	 */
	public static String batteryHealthToShortString(int health) {
		int id;
		switch (health) {
		case BatteryManager.BATTERY_HEALTH_GOOD:
			id = R.string.battery_info_health_good;
			break;
		case BatteryManager.BATTERY_HEALTH_OVERHEAT:
			id = R.string.battery_info_health_overheat;
			break;
		case BatteryManager.BATTERY_HEALTH_DEAD:
			id = R.string.battery_info_health_dead;
			break;
		case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
			id = R.string.battery_info_health_over_voltage;
			break;
		case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
			id = R.string.battery_info_health_unspecified_failure;
			break;
		default:
			id = R.string.battery_info_health_unknown;
			break;
		}
		// The string is read through Globals.mRes rather than a Context, so that must be set
		// before this static method runs; unlisted health codes give the unknown word.
		return Globals.mRes.getString(id);
	}
}
