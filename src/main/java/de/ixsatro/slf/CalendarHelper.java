package de.ixsatro.slf;

import android.content.Intent;
import android.provider.CalendarContract;

public final class CalendarHelper {
	
	/**
	 * Opens the system calendar's insert-event screen.
	 */
	public static Intent getICSCalendarIntent() {
		return new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
	}

	/**
	 * begin and end are passed through unchanged and are expected in epoch millis as used by the
	 * calendar insert intent. The description is always empty.
	 */
	public static Intent fillIntent(Intent in, String title, long begin, long end) {
		return in.putExtra("beginTime", begin).putExtra("endTime", end).putExtra("title", title).putExtra("description", "");
	}
	
}
