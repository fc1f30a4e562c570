/*
 * Builds an insert intent for the system calendar and fills it with an event title, begin and end
 * times, and an empty description.
 */
package de.ixsatro.slf;

import android.content.Intent;
import android.provider.CalendarContract;

public final class CalendarHelper {
	
	public static Intent getICSCalendarIntent() {
		return new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
	}

	/**
	 * Begin and end are epoch milliseconds. The same intent is returned for chaining.
	 */
	public static Intent fillIntent(Intent in, String title, long begin, long end) {
		return in.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin).putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end).putExtra(CalendarContract.Events.TITLE, title).putExtra(CalendarContract.Events.DESCRIPTION, "");
	}
	
}
