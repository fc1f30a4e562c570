/*
 * Declares the list adapter that editing screens work through: reloading its cursor with a
 * callback, sort order, direction and a filter for checked items; reading rows by position;
 * updating a rebate; and looking up shop ids by position. Callback has a single method that
 * receives the clicked view.
 */
package de.ixsatro.slf;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;

public interface SLEditAdapter extends ListAdapter {

  public abstract void changeCursor(Callback callback, int sortOrder, boolean ascending,
      boolean hideCheckedItems);

  public abstract void requery();

  public abstract Cursor getCurrentListItemCursor(int listPosition);

  public abstract void dumpCursorValues(ContentValues values, int position);
  
  public abstract void updateRebate(final long listId, final int rebate);

  public abstract int getListCount();

  public abstract void notifyChanged();

  public abstract void updateShopIds();

  public abstract void setShowCompleteHeaders(boolean showCompleteHeaders);

  public abstract long getShopIdForPos(int pos);

  public abstract void setSharedPreferences(SharedPreferences sp);
  
  public static interface Callback {
    public void doClick(View v);
  }
}
