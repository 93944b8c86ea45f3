package com.evbetia.player.offline;

import com.evbetia.player.util.TimeProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * This class is used by GSON. If fields are renamed, then make sure to update all references.
 */
@XmlRootElement
public class PlaylistItemDTO implements Serializable {
    /**
     * This class does not enforce the limit; setCreativeLabel stores labels of any length.
     */
    public static final int LABEL_MAX_LEN = 40;

	private static final long serialVersionUID = 1L;
	public static final String EVENT_TYPES_DELIMITER = ";";

	private String playlistKey;         	// Playlist key
	private String creativeKey;         	// Associated creative key
	private String fileKey;					// File key
	private Long orderKey;				// Order index
	/**
	 * Defaults to the time the instance was created, as read from TimeProvider.
	 */
	private Long modified = TimeProvider.currentTimeMillis();                 // Last modification time

	private Long duration;					// duration in seconds
	private String expireDate;              // item expiration date
	private String startDate;               // item start date
	private Integer startReccurenceTime; 	// start time of recurrence
	private Integer expireReccurenceTime; 	// end time of recurrence
	private Integer selectedReccurenceDays; // selected days for recurrence
	private String creativeLabel;			// creative label
	private String creativeProperties;		// creative properties
	private Boolean collectStatistics;		// do we need to collect statistics
	private String eventTypes;				// the list of the triggered event types. Format: xxx;yyy;zz
	private Boolean ignoreEventsWhilePlaying;
	private Boolean playOnlyOnEvent;

	public String getPlaylistKey() {
		return playlistKey;
	}

	public void setPlaylistKey(String playlistKey) {
		this.playlistKey = playlistKey;
	}

	public String getCreativeKey() {
		return creativeKey;
	}

	public void setCreativeKey(String creativeKey) {
		this.creativeKey = creativeKey;
	}

	public Long getOrderKey() {
		return orderKey;
	}

	public void setOrderKey(Long orderKey) {
		this.orderKey = orderKey;
	}

	public Long getModified() {
		return modified;
	}

	public void setModified(Long modifiedDate) {
		this.modified = modifiedDate;
	}

        /**
         * @return the duration
         */
        public Long getDuration() {
            return duration;
        }

        /**
         * @param duration the duration to set
         */
        public void setDuration(Long duration) {
            this.duration = duration;
        }
        
        /**
         * @return the expireDate
         */
        public String getExpireDate() {
            return expireDate;
        }

        /**
         * @param expireDate the expireDate to set
         */
        public void setExpireDate(String expireDate) {
            this.expireDate = expireDate;
        }

        /**
         * @return the startDate
         */
        public String getStartDate() {
            return startDate;
        }

        /**
         * @param startDate the startDate to set
         */
        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

		public void setStartReccurenceTime(Integer startReccurenceTime) {
			this.startReccurenceTime = startReccurenceTime;
		}

		public Integer getStartReccurenceTime() {
			return startReccurenceTime;
		}

		public void setExpireReccurenceTime(Integer expireReccurenceTime) {
			this.expireReccurenceTime = expireReccurenceTime;
		}

		public Integer getExpireReccurenceTime() {
			return expireReccurenceTime;
		}

		public void setSelectedReccurenceDays(Integer selectedReccurenceDays) {
			this.selectedReccurenceDays = selectedReccurenceDays;
		}

		public Integer getSelectedReccurenceDays() {
			return selectedReccurenceDays;
		}
        
	public Boolean getCollectStatistics() {
                // A null flag reads as false, so this getter never returns null.
                return this.collectStatistics != null ? this.collectStatistics : false;
	}
        public void setCollectStatistics(Boolean collectStatistics) {
                this.collectStatistics = collectStatistics;
	}

	public String getCreativeProperties()
        {
        	return this.creativeProperties;
        }
        
        public String getCreativeLabel() {
        	return this.creativeLabel;
        }
        public void setCreativeLabel(String creativeLabel)
        {
        	this.creativeLabel = creativeLabel;
        }

	public String getFileKey() {
           return this.fileKey;
        }
        public void setFileKey(String fileKey) {
            this.fileKey = fileKey;
        }

        public void setEventTypes(String eventTypes) {
                this.eventTypes = eventTypes;
        }


    /**
     * Returns list of strings that are representing event types. If event types are not defined, then
     * a empty list will be returned
     * @return list of string that represents the event types.
     */
    public List<String> getEventTypesList() {
        // With events present the list comes from Arrays.asList and is fixed-size. Split drops
        // trailing empty strings, so "a;;b;" gives [a, "", b].
        List<String> eventTypeList = new ArrayList<String>();
        if (StringUtils.isNotBlank(eventTypes)) {
            eventTypeList = Arrays.asList(eventTypes.split(EVENT_TYPES_DELIMITER));
        }
        return eventTypeList;
    }
    /**
     * Blank entries and entries containing ";" are dropped, and the rest are trimmed. For example
     * [" a ", "b;c", ""] is stored as "a".
     */
    public void setEventTypesList(List<String> eventTypesList) {
        // validating that the event types do not contain the delimiter
        List<String> newEventTypesList = new ArrayList<String>();
        // A null or empty list leaves the current eventTypes unchanged rather than clearing them.
        if (eventTypesList != null && !eventTypesList.isEmpty()) {
            for (String tempEventType : eventTypesList) {
                if (StringUtils.isNotBlank(tempEventType) && !tempEventType.contains(EVENT_TYPES_DELIMITER)) {
                    newEventTypesList.add(tempEventType.trim());
                }
            }
            // If every entry is dropped, "" is stored, and it reads back as an empty list.
            this.setEventTypes(StringUtils.join(newEventTypesList, EVENT_TYPES_DELIMITER));
        }
    }

    public Boolean getIgnoreEventsWhilePlaying() {
        // A null flag reads as false, so this getter never returns null.
        return (this.ignoreEventsWhilePlaying == null) ? false : this.ignoreEventsWhilePlaying;
    }

    public void setIgnoreEventsWhilePlaying(Boolean ignoreEventsWhilePlaying) {
        this.ignoreEventsWhilePlaying = ignoreEventsWhilePlaying;
    }

    public Boolean getPlayOnlyOnEvent() {
        return (this.playOnlyOnEvent == null) ? false : this.playOnlyOnEvent;
    }

    public void setPlayOnlyOnEvent(Boolean playOnlyOnEvent) {
        this.playOnlyOnEvent = playOnlyOnEvent;
    }
}
