package com.brilatec.entities.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	/*
	 * Helper method to convert and arrange dates in given format.
	 */

	public static Date getConvertedDate(String date, boolean tryOtherFormats) {
		// Returns null for null input or when no format matches. The formats are tried in this
		// order: ISO with offset, then yyyyMMdd, then yyyy. The last two are tried only when
		// tryOtherFormats is set.
		Date ret = null;

		if (date != null) {

			try {

				/*
				 * Hack to get date in a valid ISO format if format is
				 * 'xxxx-xx-xxTxx:xx:xx+xx:xx' (invalid) instead of
				 * 'xxxx-xx-xxTxx:xx:xx+xxxx' (valid).
				 */

				if (date.length() > 25 && date.charAt(22) == ':') {
					// This applies only to strings longer than 25 characters. For example,
					// "2012-05-01T10:00:00+02:00Z" becomes "2012-05-01T10:00:00+0200", and
					// anything past index 24 is dropped.
					date = date.substring(0, 22) + date.substring(23, 25);
				}

				DateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ssZ");
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				ret = format.parse(date);

			} catch (ParseException e) {

				try {

					if (tryOtherFormats) {
						/*
						 * Maybe its just a day instance!
						 */

						DateFormat format = new SimpleDateFormat(
								"yyyyMMdd");

						format.setTimeZone(TimeZone.getTimeZone("UTC"));

						// Parsed as midnight UTC of that day.
						ret = format.parse(date);

					}

				} catch (ParseException e2) {

					try {

						/*
						 * Or maybe just a year instance!
						 */

						if (tryOtherFormats) {

							DateFormat format = new SimpleDateFormat(
									"yyyy");

							format.setTimeZone(TimeZone.getTimeZone("UTC"));

							ret = format.parse(date);

						}
					} catch (ParseException e3) {

						// If another format should be used, just add
						// here!
					}
				}
			}
		}
		return ret;
	}

}
