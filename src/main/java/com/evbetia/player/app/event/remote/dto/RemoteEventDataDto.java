/*
 * Plain holder that Gson fills from a remote event's payload, mapping the JSON keys barcode,
 * company_key, event and event_data onto fields; toString prints them as labelled lines for
 * logging.
 */
package com.evbetia.player.app.event.remote.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class RemoteEventDataDto {
	
	@Expose
	@SerializedName("barcode")
	private String barcode;
	
	@Expose
	@SerializedName("company_key")
	private String companyKey;
	
	@Expose
	@SerializedName("event")
	private String event;
	
	@Expose
	@SerializedName("event_data")
	private Map<String, String> eventData;

	public String getCompanyKey() {
		return companyKey;
	}

	public void setCompanyKey(String companyKey) {
		this.companyKey = companyKey;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public Map<String, String> getEventData() {
		return eventData;
	}

	public void setEventData(Map<String, String> eventData) {
		this.eventData = eventData;
	}
	
	@Override
	public String toString() {
		StringBuilder eventDataStr = new StringBuilder();
		if (eventData != null) {
			// Entries come out in the map's own iteration order, one "key - value" line each; a
			// null map leaves the section empty.
			for (String key : eventData.keySet()) {
				String data = eventData.get(key);
				eventDataStr.append(key).append(" - ").append(data).append("\n");
			}
		}
		return "Company key: " + companyKey +
				"\nBarcode: " + barcode +
				"\nEvent: " + event +
				"\nEvent data: " + eventDataStr.toString();
	}
}
