/*
 * Renders preview rows for a list of shopping lists. Each outer row shows either one list in the
 * single layout, or one sl_preview child per list stacked in the multi layout. getView picks and
 * recycles the layout from the outer cursor's size column. bindView then requeries a reused multi
 * cursor with the row's _id and dispatches to bindViewSingle or bindViewMulti by that cursor's row
 * count. Both bind paths fill counts, prices, date, shop and four item slots per list, reusing a
 * second cursor for the items, and closeCursor releases both reused cursors.
 */
package de.ixsatro.slf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ListPreviewCursorAdapter extends CursorAdapter {

  /**
   * Column indices are cached in static fields on the first bind and shared by every instance; -1
   * means not looked up yet. Each group is guarded by one sentinel (singleSizeIdx, multiSizeIdx),
   * so the fields without an initializer are read only after their group was filled. Cursors
   * passed here must keep the same column layout for as long as the process lives.
   */
  private static int idIdx = -1;
  private static int singleSizeIdx = -1;
  private static int multiSizeIdx = -1;
  private static int singlePriceIdx;
  private static int singleUseDateIdx;
  private static int singleDateIdx;
  private static int multiPriceIdx;
  private static int singleIdIdx;
  private static int multiIdIdx = 0;
  private static int itemIdx = -1;
  private static int shopIdx = -1;

  /**
   * Package-visible flags gating the date and shop texts; while they stay false, every date and
   * shop field is bound to an empty string.
   */
  boolean mUseDatePref;
  boolean mUseShopPref;
  /**
   * One-element selection-argument buffer shared by both requery helpers; each call overwrites
   * slot 0 with the list id.
   */
  private final String[] mOneArg = new String[1];
  /**
   * Cursors owned by this adapter and reused across binds; closeCursor closes them.
   */
  private Cursor mListViewCursor;
  private Cursor mMultiCursor;
  private String mStringItems;
  private String mStringTotal;
  private final SLApp mDb;

  /**
   * Starts with no cursor, so one must be supplied through the CursorAdapter cursor methods before
   * rows appear; the app object serves both as the context and as the database facade.
   */
  public ListPreviewCursorAdapter(final SLApp context) {
    super(context, null);
    mDb = context;
  }

  /**
   * getView below inflates and binds rows itself rather than going through newView.
   */
  @Override
  public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
    return null;
  }

  /**
   * Two view types keep single and multi rows in separate recycle pools: type 0 for a size of 0 or
   * 1, type 1 for anything larger.
   */
  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(final int position) {
    final Cursor cursor = getCursor();
    cursor.moveToPosition(position);
    final int size = cursor.getInt(cursor.getColumnIndex("size"));
    return size <= 1 ? 0 : 1;
  }

  /**
   * Moves the adapter cursor to the row, then reuses convertView only when its root id matches the
   * wanted layout; otherwise a fresh view is inflated and themed. Example: a size of 3 selects
   * sl_preview_multi, so a recycled sl_preview view is not reused.
   */
  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {
    final Cursor cursor = getCursor();
    cursor.moveToPosition(position);
    final int size = cursor.getInt(cursor.getColumnIndex("size"));
    final boolean showSingle = size <= 1;

    final int toLookFor = showSingle ? R.id.sl_preview : R.id.sl_preview_multi;
    View itemView;
    if ((convertView == null) || (convertView.getId() != toLookFor)) {
      final int layout = showSingle ? R.layout.sl_preview : R.layout.sl_preview_multi;
      itemView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
      ThemedActivity.setTextColor(itemView);
    } else {
      itemView = convertView;
    }
    bindView(itemView, parent.getContext(), cursor);
    return itemView;
  }

  /**
   * When the cached cursor is an SQLiteCursor, it is reused by setting the new list id as its only
   * selection argument and requerying, which avoids a new query per row. A missing or non-SQLite
   * cursor is closed if present and replaced by a fresh queryListsForMulti result, which is then
   * cached in mMultiCursor. Callers must read the returned cursor.
   */
  private Cursor requeryMultiCursor(Cursor multiCursor, final long listId) {
    if ((multiCursor != null) && (multiCursor instanceof SQLiteCursor)) {
      final SQLiteCursor cursor = (SQLiteCursor) multiCursor;
      mOneArg[0] = Long.toString(listId);
      cursor.setSelectionArguments(mOneArg);
      cursor.requery();
    } else {
      if (multiCursor != null) {
        multiCursor.close();
      }
      multiCursor = (SQLiteCursor) mDb.queryListsForMulti(listId);
      this.mMultiCursor = multiCursor;
    }
    return multiCursor;
  }

  /**
   * Resolves the outer row's _id, loads the lists for it, and picks the layout by how many lists
   * came back: 0 or 1 rows go to bindViewSingle, 2 or more to bindViewMulti. Preview settings are
   * read on every bind, so a changed item toggle or text size applies on the next redraw.
   */
  @Override
  public void bindView(final View view, final Context context, final Cursor cursor) {
    if (-1 == idIdx) {
      idIdx = cursor.getColumnIndex("_id");
    }
    final long listId = cursor.getLong(idIdx);
    final Cursor fetchList = requeryMultiCursor(mMultiCursor, listId);
    final SharedPreferences prefs = SLApp.getPrefs();
    final int listCount = fetchList.getCount();
    final boolean showItems = prefs.getBoolean("visu_preview_items", true);
    final int textSize = prefs.getInt("visu_preview_text_size", 14);
    if (listCount <= 1) {
      bindViewSingle(view, fetchList, showItems, textSize);
    } else {
      bindViewMulti(listId, view, context, fetchList, listCount, showItems, textSize);
    }
  }

  /**
   * Fills a multi row: a title with totals across all lists of listId, then one child view per
   * list row in fetchList. Children are first added or removed until their count equals listCount;
   * each cursor row is then bound into the child at pos.
   */
  private void bindViewMulti(final long listId, final View view, final Context context,
      final Cursor fetchList, final int listCount, final boolean showItems, final int textSize) {
    final LinearLayout mlParent = (LinearLayout) view.findViewById(R.id.multi_entries);
    final int childCount = mlParent.getChildCount();

    // Example: 2 children and 4 lists give diff 2, so two sl_preview children are appended; 5
    // children and 3 lists remove 2 views starting at index 3.
    final int diff = Math.abs(childCount - listCount);
    if (childCount < listCount) {
      final LayoutInflater inflater = LayoutInflater.from(context);
      for (int i = 0; i < diff; ++i) {
        final View child = inflater.inflate(R.layout.sl_preview, null);
        ThemedActivity.setTextColor(child);
        mlParent.addView(child);
        child.setBackgroundResource(R.drawable.line);
      }
    } else if (childCount > listCount) {
      mlParent.removeViews(childCount - diff, diff);
    }

    // Resource strings are loaded on the first multi bind and kept for later binds.
    if (mStringItems == null) {
      mStringItems = context.getString(R.string.items);
    }
    if (mStringTotal == null) {
      mStringTotal = context.getString(R.string.total);
    }

    // These totals pass true and cover the whole multi entry, while the calls inside the loop pass
    // false with a single list id.
    final int allItemsCount = mDb.queryItemCountForMulti(listId);
    final int allCheckedItemCount = mDb.getCheckedItems(listId, true);
    final float allListPrice = mDb.getTotalListSum(listId, true);
    final float allCheckedListPrice = mDb.getCheckedListSum(listId, true);
    final TextView title = (TextView) view.findViewById(R.id.title);
    // The title reads the checked count over the total count with the items label, then the
    // checked sum over the full sum with the total label.
    title.setText(String.valueOf(allCheckedItemCount) + " / " + allItemsCount + " "
        + mStringItems + "      " + Helpers.currencyToString(allCheckedListPrice) + " / "
        + Helpers.currencyToString(allListPrice) + " " + mStringTotal);
    title.setTextSize(textSize);

    int pos = 0;
    while (fetchList.moveToNext()) {
      final View mlView = mlParent.getChildAt(pos);
      // One sentinel guards all three lookups, so size, price and _id are cached together on the
      // first multi row.
      if (-1 == multiSizeIdx) {
        multiSizeIdx = fetchList.getColumnIndex("size");
        multiPriceIdx = fetchList.getColumnIndex("price");
        multiIdIdx = fetchList.getColumnIndex("_id");
      }
      final long pId = fetchList.getLong(multiIdIdx);
      final float sum = mDb.getCheckedListSum(pId, false);

      // Entries compare the checked item count with the row's size column; price compares the
      // checked sum with the row's price column.
      final String entries = mDb.getCheckedItems(pId, false) + " / "
          + Integer.toString(fetchList.getInt(multiSizeIdx));
      final String sPrice = Helpers.currencyToString(sum) + " / "
          + Helpers.currencyToString(fetchList.getFloat(multiPriceIdx));
      // The date shows only when the preference is on and this list stores a date; otherwise the
      // text is cleared, so a recycled child shows nothing stale.
      boolean hasDate = mUseDatePref && mDb.getListUsesDate(pId);
      TextView tv = (TextView) mlView.findViewById(R.id.slpreview_date);
      tv.setTextSize(textSize);
      tv.setText(hasDate ? Helpers.dateToString(mDb.getShoppingDate(pId)) : "");

      tv = (TextView) mlView.findViewById(R.id.slpreview_entries);
      tv.setTextSize(textSize);
      tv.setText(entries);
      tv = (TextView) mlView.findViewById(R.id.slpreview_price);
      tv.setTextSize(textSize);
      tv.setText(sPrice);
      tv = (TextView) mlView.findViewById(R.id.slpreview_shop);
      tv.setTextSize(textSize);
      tv.setText(getShopName(fetchList));

      // Labels get only the text size; their texts come from the layout.
      tv = (TextView) mlView.findViewById(R.id.slpreview_entries_label);
      tv.setTextSize(textSize);
      tv = (TextView) mlView.findViewById(R.id.slpreview_price_label);
      tv.setTextSize(textSize);

      // fill items
      final Cursor items = requeryListCursor(mListViewCursor, pId);
      if (-1 == itemIdx) {
        itemIdx = items.getColumnIndex("item");
      }
      // The four slots are filled in cursor order; once moveToNext fails, the cursor stays past
      // the end, so every later slot gets an empty string. With showItems off, the slots are
      // hidden rather than cleared.
      if (showItems) {
        String name = "";
        if (items.moveToFirst()) {
          name = items.getString(itemIdx);
        }
        TextView item = (TextView) mlView.findViewById(R.id.slpreview_item1);
        item.setVisibility(View.VISIBLE);
        item.setTextSize(textSize);
        item.setText(name);

        name = "";
        if (items.moveToNext()) {
          name = items.getString(itemIdx);
        }
        item = (TextView) mlView.findViewById(R.id.slpreview_item2);
        item.setVisibility(View.VISIBLE);
        item.setTextSize(textSize);
        item.setText(name);

        name = "";
        if (items.moveToNext()) {
          name = items.getString(itemIdx);
        }
        item = (TextView) mlView.findViewById(R.id.slpreview_item3);
        item.setVisibility(View.VISIBLE);
        item.setTextSize(textSize);
        item.setText(name);

        name = "";
        if (items.moveToNext()) {
          name = items.getString(itemIdx);
        }
        item = (TextView) mlView.findViewById(R.id.slpreview_item4);
        item.setVisibility(View.VISIBLE);
        item.setTextSize(textSize);
        item.setText(name);
      } else {
        ((TextView) mlView.findViewById(R.id.slpreview_item1)).setVisibility(View.GONE);
        ((TextView) mlView.findViewById(R.id.slpreview_item2)).setVisibility(View.GONE);
        ((TextView) mlView.findViewById(R.id.slpreview_item3)).setVisibility(View.GONE);
        ((TextView) mlView.findViewById(R.id.slpreview_item4)).setVisibility(View.GONE);
      }
      pos++;
    }
  }

  /**
   * Same reuse scheme as requeryMultiCursor, but for the item rows of one list: the cached cursor
   * is requeried with the new list id. Only a missing or non-SQLite cursor triggers a fresh
   * getListItems query, which is then stored in mListViewCursor.
   */
  private Cursor requeryListCursor(Cursor listCursor, final long listId) {
    if ((listCursor != null) && (listCursor instanceof SQLiteCursor)) {
      final SQLiteCursor cursor = (SQLiteCursor) listCursor;
      mOneArg[0] = Long.toString(listId);
      cursor.setSelectionArguments(mOneArg);
      cursor.requery();
    } else {
      if (listCursor != null) {
        listCursor.close();
      }
      final Cursor fetchItems = (SQLiteCursor) mDb.getListItems(listId, 0, true, -1, false, 4);
      listCursor = fetchItems;
      this.mListViewCursor = listCursor;
    }
    return listCursor;
  }

  /**
   * Yields an empty string when the shop preference is off (shopId stays -1) or the row's shop_id
   * is -1; otherwise it looks up the name for the current row of fetchList. The column index is
   * cached even while the preference is off.
   */
  private String getShopName(final Cursor fetchList) {
    if (-1 == shopIdx) {
      shopIdx = fetchList.getColumnIndex("shop_id");
    }
    long shopId = -1;
    if (mUseShopPref) {
      shopId = fetchList.getLong(shopIdx);
    }
    String shopName;
    if (-1 != shopId) {
      shopName = mDb.getShopName(shopId);
    } else {
      shopName = "";
    }
    return shopName;
  }

  /**
   * Binds the first list row into the single layout; an empty cursor leaves the view untouched.
   * Unlike the multi path, the date comes straight from the use_date and date_shop columns, where
   * use_date equal to 1 means the list has a date.
   */
  private void bindViewSingle(final View view, final Cursor fetchList, final boolean showItems, final int textSize) {
    if (fetchList.moveToFirst()) {
      final ViewGroup parent = (ViewGroup) view;
      if (-1 == singleSizeIdx) {
        singleSizeIdx = fetchList.getColumnIndex("size");
        singlePriceIdx = fetchList.getColumnIndex("price");
        singleUseDateIdx = fetchList.getColumnIndex("use_date");
        singleDateIdx = fetchList.getColumnIndex("date_shop");
        singleIdIdx = fetchList.getColumnIndex("_id");
      }
      final long id = fetchList.getLong(singleIdIdx);
      final float sum = mDb.getCheckedListSum(id, false);
      final String entries = mDb.getCheckedItems(id, false) + " / "
          + Integer.toString(fetchList.getInt(singleSizeIdx));
      final String sPrice = Helpers.currencyToString(sum) + " / "
          + Helpers.currencyToString(fetchList.getFloat(singlePriceIdx));
      TextView tv = (TextView) parent.findViewById(R.id.slpreview_entries);
      tv.setTextSize(textSize);
      tv.setText(entries);
      tv = (TextView) parent.findViewById(R.id.slpreview_price);
      tv.setTextSize(textSize);
      tv.setText(sPrice);
      tv = (TextView) parent.findViewById(R.id.slpreview_shop);
      tv.setTextSize(textSize);
      tv.setText(getShopName(fetchList));

      final boolean useDate = mUseDatePref && (1 == fetchList.getInt(singleUseDateIdx));
      final String date = useDate ? Helpers.dateToString(fetchList.getLong(singleDateIdx)) : "";
      tv = (TextView) parent.findViewById(R.id.slpreview_date);
      tv.setTextSize(textSize);
      tv.setText(date);

      tv = (TextView) parent.findViewById(R.id.slpreview_entries_label);
      tv.setTextSize(textSize);
      tv = (TextView) parent.findViewById(R.id.slpreview_price_label);
      tv.setTextSize(textSize);

      // fill items
      final Cursor items = requeryListCursor(mListViewCursor, id);
      if (-1 == itemIdx) {
        itemIdx = items.getColumnIndex("item");
      }
      if (showItems) {
        String name = "";
        if (items.moveToFirst()) {
          name = items.getString(itemIdx);
        }
        TextView item = (TextView) parent.findViewById(R.id.slpreview_item1);
        item.setVisibility(View.VISIBLE);
        item.setTextSize(textSize);
        item.setText(name);

        name = "";
        if (items.moveToNext()) {
          name = items.getString(itemIdx);
        }
        item = (TextView) parent.findViewById(R.id.slpreview_item2);
        item.setVisibility(View.VISIBLE);
        item.setTextSize(textSize);
        item.setText(name);

        name = "";
        if (items.moveToNext()) {
          name = items.getString(itemIdx);
        }
        item = (TextView) parent.findViewById(R.id.slpreview_item3);
        item.setVisibility(View.VISIBLE);
        item.setTextSize(textSize);
        item.setText(name);

        name = "";
        if (items.moveToNext()) {
          name = items.getString(itemIdx);
        }
        item = (TextView) parent.findViewById(R.id.slpreview_item4);
        item.setVisibility(View.VISIBLE);
        item.setTextSize(textSize);
        item.setText(name);
      } else {
        ((TextView) parent.findViewById(R.id.slpreview_item1)).setVisibility(View.GONE);
        ((TextView) parent.findViewById(R.id.slpreview_item2)).setVisibility(View.GONE);
        ((TextView) parent.findViewById(R.id.slpreview_item3)).setVisibility(View.GONE);
        ((TextView) parent.findViewById(R.id.slpreview_item4)).setVisibility(View.GONE);
      }
    }
  }

  /**
   * Closes and clears both reused cursors, so the next bind builds fresh ones through the requery
   * helpers.
   */
  void closeCursor() {
    if (mListViewCursor != null) {
      mListViewCursor.close();
      mListViewCursor = null;
    }
    if (mMultiCursor != null) {
      mMultiCursor.close();
      mMultiCursor = null;
    }
  }

}
