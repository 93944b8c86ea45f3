/*
 * Turns RSS and Atom date strings into Date values by trying a list of English-locale
 * SimpleDateFormat patterns in turn. The pattern that last matched is moved to the front of
 * dateFormats, so a feed whose dates share one format is usually matched on the first try. Strings
 * no pattern accepts go to DatatypeConverter's XML Schema dateTime parser, and if that also fails
 * the caller chooses between null and the current time.
 */
package com.evbetia.player.model.widget.rss;

import com.evbetia.player.app.conf.AppContext;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;

public class RssDateParser {

	private static final String[] datePatterns = {
			"EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm Z",
			"EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ss.SSS Z",
			"yyyy-MM-dd'T'HH:mm:ssz", "yyyy-MM-dd'T'HH:mm:ssZz",
			"EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy",
			"EEE, d MMM yyyy HH:mm:ss", "EEE, d MMM yyyy",
			"yyyy-MM-dd'T'HH:mm:ss'Z' HH:mm",
			"MM/dd/yyyy hh:mm:ss a"
			};
	/**
	 * Calendar month 1 is February, so two-digit years fall in the hundred years from 1 Feb 2001;
	 * "24" reads as 2024 and "99" as 2099.
	 */
	private static final Date CENTURY_START = new GregorianCalendar(2001, 1, 1).getTime();
	private final LinkedList<DateFormat> dateFormats = new LinkedList<DateFormat>();

	public RssDateParser() {
		for (int i = 0; i < datePatterns.length; i++) {
			SimpleDateFormat df = new SimpleDateFormat(datePatterns[i], Locale.ENGLISH);
			df.set2DigitYearStart(CENTURY_START);
			dateFormats.add(df);
		}
	}
	
	public Date parseDateString(String pubDate) {
		return parseDateString(pubDate, true);
	}

	public Date parseDateString(String pubDate, boolean alwaysReturnDate) {
		Date date = null;
		// Blank strings and strings of two characters or fewer skip parsing and go straight to the
		// fallback below.
		if (!StringUtils.isBlank(pubDate) && pubDate.length() > 2) {
			// A trailing Z and any spaces before it become " UTC", so "10:00:00Z" becomes
			// "10:00:00 UTC" for the zone patterns.
			if(pubDate.charAt(pubDate.length()-1) == 'Z'){
				int i = pubDate.length()-1;
				while(i >= 1 && Character.isWhitespace(pubDate.charAt(i-1)))
					i--;
				pubDate = pubDate.substring(0, i)+" UTC";
			}
			for (Iterator<DateFormat> diter = dateFormats.iterator(); diter.hasNext();) {
				DateFormat df = diter.next();
				try {
                    date = df.parse(pubDate);
					// Moving the match to the front changes the order for the next call; the break
					// keeps the iterator from being used after the list changed.
					if (dateFormats.getFirst() != df) {
						diter.remove();
						dateFormats.addFirst(df);
					}
					break;
				} catch (ParseException e) {
					// try the next format
				}
			}
			
			if(date == null) {
				try {
					final Calendar out = DatatypeConverter.parseDateTime(pubDate);
                    date = out.getTime();
				}
				catch(Throwable e){
                    AppContext.logger().warn(this, "can't parse date "+pubDate+" "+e);
				}
			}
		}

		// With alwaysReturnDate false, a value that cannot be read comes back as null.
		if (date == null && alwaysReturnDate) {
			AppContext.logger().error(this, "error parsing rss date '" + pubDate + "', using current date");
			date = new Date();
		}

		return date;
	}
}
