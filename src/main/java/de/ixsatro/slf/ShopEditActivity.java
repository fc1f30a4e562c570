/*
 * Lists the shops from SLApp and lets the user pick one, add or edit one in a dialog, delete one,
 * or look one up on a map. Tapping a row returns its id as the "shop_id" result and finishes.
 * mShopId tells the edit dialog which shop it works on, with -1 meaning a new one; the add button
 * and the Edit menu item set it before showDialog, and onSaveInstanceState keeps it across
 * recreation. After each change the list's cursor is requeried so the rows update.
 */
package de.ixsatro.slf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public final class ShopEditActivity extends ThemedActivity
    implements OnClickListener, OnItemClickListener {
        
  /**
   * Adapter over the shops cursor; the dialog and delete handlers requery its cursor.
   */
  ShopAdapter mShopsAdapter;
  /**
   * Shop the edit dialog loads and saves, or -1 for a new one.
   */
  private long mShopId;
  
  @Override protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.shop_choose_view);
    findViewById(R.id.shop_choose_add).setOnClickListener(this);
    findViewById(R.id.shop_choose_search_map).setOnClickListener(this);
    // After recreation the saved id is used in place of the launch extras. When neither a saved
    // state nor extras exist, b is null and the id is -1.
    final Bundle b = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
    mShopId = b != null ? b.getLong("shop_id", -1) : -1;
    final Cursor dataCs = SLApp.getInstance().getShopsTable();
    // The activity takes over the cursor's lifecycle, deactivating, requerying and closing it
    // along with the activity.
    startManagingCursor(dataCs);
    
    final ListView lv = (ListView) findViewById(R.id.shop_choose_list);
    lv.setOnItemClickListener(this);
    lv.setAdapter(mShopsAdapter = new ShopAdapter(dataCs));
    registerForContextMenu(lv);
    // With the "edit" extra set to true, the edit dialog opens at once for the shop id taken from
    // the extras.
    if (getIntent().getBooleanExtra("edit", false))
      showDialog(R.layout.dialog_shop_edit);
  }
  
  @Override protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putLong("shop_id", mShopId);
  }

  @Override public void onClick(final View v) {
    switch (v.getId()) {
    case R.id.shop_choose_add:
      // -1 makes onPrepareDialog blank the fields and makes the OK handler create a shop.
      mShopId = -1;
      showDialog(R.layout.dialog_shop_edit);
      break;
    case R.id.shop_choose_search_map:
      // -1 opens the map without a query.
      findShopOnMap(-1, this);
      break;
    }
  }

  @Override public void onItemClick(final AdapterView<?> parent, final View view,
      final int position, final long id) {
    // The row id from the cursor is the shop id handed back to the caller.
    final Intent intent = new Intent().putExtra("shop_id", id);
    setResult(RESULT_OK, intent);
    finish();
  }
  
  @Override protected Dialog onCreateDialog(final int id) {
    final Context context;
    if (SLApp.apiLevel() < Build.VERSION_CODES.HONEYCOMB) {
      context = new ContextThemeWrapper(this, android.R.style.Theme);
    } else context = this;
    final LayoutInflater factory = LayoutInflater.from(context);
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    switch (id) {
    case R.layout.dialog_shop_edit:
      final View dialogView = factory.inflate(R.layout.dialog_shop_edit, null);
      builder.setView(dialogView).setTitle(R.string.edit_shop)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(final DialogInterface dialog, final int which) {
            final AlertDialog dia = (AlertDialog) dialog;
            final String name = ((EditText) dia.findViewById(R.id.dia_shop_name)).getText().toString();
            final String address = ((EditText) dia.findViewById(R.id.dia_shop_address)).getText().toString();
            final String description = ((EditText) dia.findViewById(R.id.dia_shop_description)).getText().toString();
            // An existing shop is always updated, even to blank fields; a new one is created only
            // when at least one field has text.
            if (mShopId != -1)
              SLApp.getInstance().updateShop(mShopId, name, address, description);
            else if (name.length() + address.length() + description.length() > 0)
              SLApp.getInstance().createShop(name, address, description);
            if (mShopsAdapter != null)
              mShopsAdapter.getCursor().requery();
          }
        });
    }
    return builder.create();
  }

  @Override protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case R.layout.dialog_shop_edit:
      // The fields start blank so that a reused dialog does not show the last shop's values when
      // adding; they are filled from the row when the shop is found.
      String name = "";
      String address = "";
      String description = "";
      if (mShopId != -1) {
        final Cursor shop = SLApp.getInstance().getShop(mShopId);
        if (shop != null) {
          try {
            name = shop.getString(shop.getColumnIndex("name"));
            address = shop.getString(shop.getColumnIndex("address"));
            description = shop.getString(shop.getColumnIndex("comment"));
          } finally {
            shop.close();
          }
        }
      }
      ((EditText) dialog.findViewById(R.id.dia_shop_name)).setText(name);
      ((EditText) dialog.findViewById(R.id.dia_shop_address)).setText(address);
      ((EditText) dialog.findViewById(R.id.dia_shop_description)).setText(description);
    }
  }
  
  @Override public void onCreateContextMenu(final ContextMenu menu, final View v,
      final ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    final AdapterView.AdapterContextMenuInfo info =
        (AdapterView.AdapterContextMenuInfo) menuInfo;
    // The NO_SHOP_ID row gets no menu, so it cannot be edited, deleted or mapped.
    if (info.id != SLApp.NO_SHOP_ID) {
      // String ids serve as item ids and are matched in onContextItemSelected.
      menu.add(R.id.shop_choose_list, R.string.edit, 0, R.string.edit);
      menu.add(R.id.shop_choose_list, R.string.delete, 0, R.string.delete);
      menu.add(R.id.shop_choose_list, R.string.find_on_map, 0, R.string.find_on_map);
    }
  }
  
  @Override public boolean onContextItemSelected(final MenuItem item) {
    final AdapterView.AdapterContextMenuInfo info =
        (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    switch (item.getItemId()) {
    case R.string.edit:
      mShopId = info.id;
      showDialog(R.layout.dialog_shop_edit);
      break;
    case R.string.delete:
      SLApp.getInstance().deleteShop(info.id);
      mShopsAdapter.getCursor().requery();
      break;
      case R.string.find_on_map:
        findShopOnMap(info.id, this);
      break;
    }
    return true;
  }
  
  /**
   * Opens a map app with a geo URI: just geo:0,0 for id -1 or a shop that is not found, otherwise
   * geo:0,0?q= followed by the name and, when not empty, a comma and the address. Whitespace
   * becomes +, so the name "Corner Shop" with the address "Main St 5" gives
   * geo:0,0?q=Corner+Shop,Main+St+5. Nothing starts when SLApp.isIntentAvailable finds no handler.
   */
  public static void findShopOnMap(final long id, final Context c) {
    final StringBuilder addressBuilder = new StringBuilder();
    addressBuilder.append("geo:0,0");
    if (id != -1) {
      final Cursor cursor = SLApp.getInstance().getShop(id);
      if (cursor != null) {
        try {
          addressBuilder.append("?").append("q=")
            .append(cursor.getString(cursor.getColumnIndex("name")));
          final String address = cursor.getString(cursor.getColumnIndex("address"));
          if (address.length() > 0)
            addressBuilder.append(',').append(address);
        } finally {
          cursor.close();
        }
      }
    }
    final Uri location = Uri.parse(addressBuilder.toString().replaceAll("\\s", "+"));
    final Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
    if (SLApp.isIntentAvailable(c, mapIntent))
      c.startActivity(mapIntent);
  }
  
  /**
   * Binds the name, address and comment columns to the three text views of each row, and passes
   * each newly created row view through setTextColor.
   */
  private final class ShopAdapter extends SimpleCursorAdapter {
    
    public ShopAdapter(final Cursor cs) {
      super(ShopEditActivity.this, R.layout.shop_view, cs, new String[] {
          "name", "address", "comment"
      }, new int[] {
          R.id.shop_view_name, R.id.shop_view_address, R.id.shop_view_description
      });
    }
    
    @Override public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
      final View view = super.newView(context, cursor, parent);
      setTextColor(view);
      return view;
    }
    
  }
  
}
