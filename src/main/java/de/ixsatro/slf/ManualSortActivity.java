/*
 * Lets the user reorder the items of a multi list by hand. Items are selected by tapping their
 * checkboxes, then moved one step up or down, or moved to a tapped target. onCreate loads the
 * stored order into mPosMap and a reverse item-to-list map, first rebuilding the stored order when
 * its size disagrees with the adapter. Every move edits mPosMap in memory, writes the whole map
 * through updateManualSort and requeries the adapter. Items only move within their own list.
 */
package de.ixsatro.slf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public final class ManualSortActivity extends ThemedActivity implements SLEditAdapter.Callback,
    View.OnClickListener, AdapterView.OnItemClickListener {

  /**
   * For each list id, the item ids in their current manual order; the order of each ArrayList is
   * what gets written back to the database.
   */
  private final HashMap<Long,ArrayList<Long>> mPosMap = new HashMap<Long, ArrayList<Long>>();
  private SLApp mDb;
  private long mMultiId;
  private MultiListCursorAdapter mAdapter;
  /**
   * Reverse lookup from item id to the list that owns it, filled once in onCreate.
   */
  private final HashMap<Long,Long> mListIdForItemId = new HashMap<Long, Long>();
  /**
   * Set by the move button and cleared by the next list tap, whether or not a move happened.
   */
  private boolean mIsMoving = false;
  private final SortListComparator<Long> mSorter = new SortListComparator<Long>();
  /**
   * Ids of selected items in the order they were tapped; saved across instance-state restores.
   */
  private ArrayList<Long> mSelectedList;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.manual_sort);

    if (savedInstanceState != null) {
      mSelectedList = (ArrayList<Long>) savedInstanceState.getSerializable("selected");
    } else {
      mSelectedList = new ArrayList<Long>();
    }
    final Intent intent = getIntent();
    mMultiId = intent.getLongExtra("multi_id", -1);

    final MultiListCursorAdapter adapter = new MultiListCursorAdapter(mMultiId);
    mAdapter = adapter;
    adapter.setSharedPreferences(mPrefs);
    adapter.setShowCompleteHeaders(mPrefs.getBoolean("show_header", true));
    adapter.changeCursor(this, 7, true, false);
    adapter.setStatusOverride(mSelectedList);
    final ListView listView = (ListView) findViewById(R.id.list);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);

    findViewById(R.id.up).setOnClickListener(this);
    findViewById(R.id.down).setOnClickListener(this);
    findViewById(R.id.move).setOnClickListener(this);
    findViewById(R.id.deselect).setOnClickListener(this);

    final SLApp db = SLApp.getInstance();
    mDb = db;
    // rebuild the manual sort if its entry count does not match the shown items
    if (db.manualSortEntries(mMultiId) != adapter.getItemCount()) {
      db.initManualSort(mMultiId);
      applyChanges();
    }
    // Read after any rebuild above, so both maps reflect the order now stored; rows are appended
    // in the order the cursor returns them.
    final Cursor fetchSort = db.getManualSort(mMultiId);
    try {
      final int listCol = fetchSort.getColumnIndex("list_id");
      final int itemCol = fetchSort.getColumnIndex("item_id");
      while (fetchSort.moveToNext()) {
        final long listId = fetchSort.getLong(listCol);
        final long itemId = fetchSort.getLong(itemCol);
        ArrayList<Long> map = mPosMap.get(listId);
        if (map == null) {
          map = new ArrayList<Long>();
          mPosMap.put(listId, map);
        }
        map.add(itemId);
        mListIdForItemId.put(itemId, listId);
      }
    } finally {
      if (fetchSort != null) {
        fetchSort.close();
      }
    }
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("selected", mSelectedList);
  }

  /**
   * Toggles the tapped row and records its item id from the view tag. remove receives a Long
   * object, so it removes by value rather than by index.
   */
  @Override
  public void doClick(final View v) {
    final CheckedTextView ctv = (CheckedTextView) v;
    ctv.toggle();
    final Long id = (Long) v.getTag();
    if (ctv.isChecked()) {
      mSelectedList.add(id);
    } else {
      mSelectedList.remove(id);
    }
  }

  public void onClick(final View v) {
    switch (v.getId()) {
    case R.id.up:
      moveByOne(true);
      break;
    case R.id.down:
      moveByOne(false);
      break;
    case R.id.move:
      if (!mSelectedList.isEmpty()) {
        mIsMoving = true;
        Toast.makeText(this, R.string.choose_new_position, Toast.LENGTH_SHORT).show();
      }
      break;
    case R.id.deselect:
      mSelectedList.clear();
      mAdapter.notifyDataSetChanged();
      break;
    }
  }

  /**
   * Performs a pending move onto the tapped row; rows with a negative id are ignored, and
   * mIsMoving is cleared after any tap, so each press of the move button allows one attempt.
   */
  public void onItemClick(final AdapterView<?> parent, final View view, final int position,
      final long id) {
    if (mIsMoving && !mSelectedList.isEmpty()) {
      if (id >= 0) {
        moveTo(id);
      }
    }
    mIsMoving = false;
  }

  /**
   * Moves the selected items that share the target's list to just before the target, in selection
   * order; selected items from other lists stay where they are. Example: order A,B,C,D with D then
   * B selected and target C gives A,D,B,C. A selected target leaves its old slot and sits inside
   * the moved block.
   */
  private void moveTo(final long id) {
    final long listId = mListIdForItemId.get(id);
    final ArrayList<Long> selectedInList = new ArrayList<Long>();
    for (final Long l : mSelectedList) {
      // listId is a primitive long, so the Long from the map is unboxed and compared by value.
      if (mListIdForItemId.get(l) == listId) {
        selectedInList.add(l);
      }
    }
    final ArrayList<Long> positions = mPosMap.get(listId);
    final ArrayList<Long> newList = new ArrayList<Long>();
    for (final Long pos : positions) {
      if (pos.longValue() == id) {
        newList.addAll(selectedInList);
      }
      if (!selectedInList.contains(pos)) {
        newList.add(pos);
      }
    }

    mPosMap.put(listId, newList);
    mDb.updateManualSort(mMultiId, mPosMap);
    applyChanges();
  }

  /**
   * Shifts each selected item one slot up or down within its own list. Items nearest the
   * destination go first, and an item at the edge, or whose neighbour is also selected, stays put,
   * so a selected block keeps together. Example, up: A,B,C,D with B and C selected becomes
   * B,A,C,D, then B,C,A,D; with A and B selected, nothing moves.
   */
  private void moveByOne(final boolean isUp) {
    final ArrayList<Long> selectedList = mSelectedList;
    if (selectedList.isEmpty()) {
      return;
    }

    // divide selected items by lists
    final HashMap<Long, ArrayList<Long>> listMap = new HashMap<Long, ArrayList<Long>>();
    for (final Long itemId : selectedList) {
      final Long listId = mListIdForItemId.get(itemId);
      ArrayList<Long> itemList = listMap.get(listId);
      if (itemList == null) {
        itemList = new ArrayList<Long>();
        listMap.put(listId, itemList);
      }
      itemList.add(itemId);
    }

    for (final Map.Entry<Long,ArrayList<Long>> movedItems : listMap.entrySet()) {
      // sort movedItems by current order
      final Long listId = movedItems.getKey();
      final ArrayList<Long> valueList = movedItems.getValue();
      final ArrayList<Long> positions = mPosMap.get(listId);
      final int listSize = positions.size();

      // The shared comparator orders by index in whatever list it last received, so it must be
      // pointed at this list's positions before each sort.
      final SortListComparator<Long> sorter = mSorter;
      sorter.setPositionList(positions);
      Collections.sort(valueList, sorter);

      if (!isUp) {
        Collections.reverse(valueList);
      }
      final int dir = isUp ? -1 : 1;

      // swap every selected item
      final int count = valueList.size();
      for (int i = 0; i < count; ++i) {
        final Long movedItem = valueList.get(i);
        final int posMovedItem = positions.indexOf(movedItem);
        final int newPos = posMovedItem + dir;
        if ((newPos < 0) || (newPos >= listSize)) {
          continue;
        }
        final Long currentItem = positions.get(newPos);
        if (!valueList.contains(currentItem)) {
          Collections.swap(positions, posMovedItem, newPos);
        }
      }
      valueList.clear();
    }

    mDb.updateManualSort(mMultiId, mPosMap);
    applyChanges();
  }

  /**
   * Reloads the adapter from the database after a write and passes it the current selection again.
   */
  private void applyChanges() {
    mAdapter.requery();
    mAdapter.notifyDataSetChanged();
    mAdapter.setStatusOverride(mSelectedList);
  }

  /**
   * Orders elements by their index in the position list; an element absent from that list gets
   * index -1 and sorts first.
   */
  private static final class SortListComparator<T> implements Comparator<T> {

    ArrayList<T> mPositionList;

    void setPositionList(final ArrayList<T> posList) {
      mPositionList = posList;
    }

    public int compare(final T lhs, final T rhs) {
      final int manPosLhs = mPositionList.indexOf(lhs);
      final int manPosRhs = mPositionList.indexOf(rhs);
      if (manPosLhs < manPosRhs) {
        return -1;
      } else if (manPosLhs > manPosRhs) {
        return 1;
      }
      return 0;
    }
  }
}
