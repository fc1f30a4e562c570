package de.ixsatro.slf.list;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.ixsatro.slf.SLApp;

/**
 * A retained Fragment helping to init the 3 cursors for the extra info loaders
 */
public final class SLEditFragment extends Fragment
{
	/**
	 * All three stay null until the background query finishes, so callers must handle null from
	 * the getters.
	 */
	private Cursor mMostFrequentCursor,
			mMostRecentCursor,
			mAlphabeticalCursor;
	private boolean mDestroyed;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retained so the cursors survive configuration changes instead of being queried again.
		setRetainInstance(true);
		
		new CursorTask().execute((Object) null);
	}
	
	@Override
	public void onDestroy()
	{
		// Only cursors that were delivered can be closed here; a task still running when the
		// fragment dies closes its cursors itself when it finishes.
		mDestroyed = true;
		if(mMostFrequentCursor != null)
			mMostFrequentCursor.close();
		
		if(mMostRecentCursor != null)
			mMostRecentCursor.close();
		
		if(mAlphabeticalCursor != null)
			mAlphabeticalCursor.close();
		
		super.onDestroy();
	}
	
	public Cursor getMostFrequent()
	{
		return mMostFrequentCursor;
	}
	
	public Cursor getMostRecent()
	{
		return mMostRecentCursor;
	}
	
	public Cursor getAlphabetical()
	{
		return mAlphabeticalCursor;
	}
	
	private final class CursorTask extends AsyncTask<Object, Object, Cursor[]>
	{
		@Override
		protected Cursor[] doInBackground(Object... params)
		{
			SLApp app = SLApp.getInstance();
			return new Cursor[] {
					app.getExtraInfoMostFrequent(),
					app.getExtraInfoMostRecent(),
					app.getExtraInfoAlphabetical()
					};
		}
		
		@Override
		protected void onPostExecute(Cursor[] result)
		{
			if (mDestroyed) {
				for (Cursor c : result)
					c.close();
				return;
			}
			// The order matches the array built in doInBackground: frequent, recent, alphabetical.
			mMostFrequentCursor = result[0];
			mMostRecentCursor = result[1];
			mAlphabeticalCursor = result[2];
		}
	}
}
