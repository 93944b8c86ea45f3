/*
 * Carries the eleven monitor player info fields between processes. The info constructor copies
 * them through getters. The Parcel constructor and writeToParcel read and write the fields in one
 * fixed order. toMapFromFields lists the public instance fields by reflection, so a new public
 * field appears there without further changes.
 */
package com.evbetia.player.app.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.evbetia.collector.data.IMonitorPlayerInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Player identity, screen and status (the fields of the monitor player info) as answered by the
 * player API. Parcelable, so it can cross from the player process to the console process.
 */
public class PlayerInfoData implements Parcelable {

	public String playerId;
	public String playerName;
	public String screenKey;
	public String deviceName;
	public String osName;
	public String osVersion;
	public String playerVersion;
	public String playerBrand;
	public String playerType;
	public String internalAddress;
	public String playerState;

	/**
	 * Copies only the getter values, so later changes to the source info are not reflected here.
	 */
	public PlayerInfoData(IMonitorPlayerInfo info) {
		playerId = info.getPlayerId();
		playerName = info.getPlayerName();
		screenKey = info.getScreenKey();
		deviceName = info.getDeviceName();
		osName = info.getOsName();
		osVersion = info.getOsVersion();
		playerVersion = info.getPlayerVersion();
		playerBrand = info.getPlayerBrand();
		playerType = info.getPlayerType();
		internalAddress = info.getInternalAddress();
		playerState = info.getPlayerState();
	}

	/**
	 * Reads must follow exactly the order used by writeToParcel. Parcel strings carry no names, so
	 * swapping two lines swaps their values.
	 */
	protected PlayerInfoData(Parcel in) {
		playerId = in.readString();
		playerName = in.readString();
		screenKey = in.readString();
		deviceName = in.readString();
		osName = in.readString();
		osVersion = in.readString();
		playerVersion = in.readString();
		playerBrand = in.readString();
		playerType = in.readString();
		internalAddress = in.readString();
		playerState = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Keep this order in step with the Parcel constructor.
		out.writeString(playerId);
		out.writeString(playerName);
		out.writeString(screenKey);
		out.writeString(deviceName);
		out.writeString(osName);
		out.writeString(osVersion);
		out.writeString(playerVersion);
		out.writeString(playerBrand);
		out.writeString(playerType);
		out.writeString(internalAddress);
		out.writeString(playerState);
	}

	@Override
	public int describeContents() {
		// 0 means the parcel contains no file descriptors.
		return 0;
	}

	/**
	 * Android looks up this static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Creator<PlayerInfoData> CREATOR = new Creator<PlayerInfoData>() {
		@Override
		public PlayerInfoData createFromParcel(Parcel in) {
			return new PlayerInfoData(in);
		}

		@Override
		public PlayerInfoData[] newArray(int size) {
			return new PlayerInfoData[size];
		}
	};

	/**
	 * Instance fields by name, in declaration order.
	 */
	public Map<String, Object> toMapFromFields() {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		// getFields returns the public fields, including the static CREATOR. The static check
		// keeps only the eleven data fields.
		for (Field field : getClass().getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				try {
					result.put(field.getName(), field.get(this));
				} catch (IllegalAccessException e) {
					// All listed fields are public, so access is allowed. The checked exception is
					// wrapped so that callers need not handle it.
					throw new IllegalStateException(e);
				}
			}
		}
		return result;
	}
}
