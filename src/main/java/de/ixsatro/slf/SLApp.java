/*
 * Holds the app's single SQLite database and nearly every query against it, plus a few
 * process-wide helpers for preferences, display density, the input method and speech lookup.
 * onCreate stores the instance in sThis. getInstance then runs init, which opens the database
 * once, restoring a backup file or creating and seeding the schema through DbHelper, and keeps it
 * in mDb for every later method. Shopping lists are grouped into multis and items belong to lists;
 * each method that changes items calls updateShoppingList so a list's cached size and price stay
 * current. Common lookups keep compiled statements in fields until closeStatements releases them,
 * and the XML and CSV exports read the same tables.
 */
package de.ixsatro.slf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.speech.RecognizerIntent;
import android.text.format.Time;
import android.util.Xml;
import android.view.inputmethod.InputMethodManager;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraHttpSender;
import org.acra.sender.HttpSender;
import org.xmlpull.v1.XmlSerializer;

/**
 * Crash reports go through ACRA's HTTP sender, configured by these annotations and started in
 * attachBaseContext. Static members reach the one instance through sThis, while the instance
 * fields belong to the open database.
 */
@AcraCore(buildConfigClass=BuildConfig.class)
@AcraHttpSender(uri = "https://collector.tracepot.com/YOUR_TRACEPOT_ID", httpMethod = HttpSender.Method.POST)
public final class SLApp extends Application {
	/**
	 * Set in onCreate. getInstance, getPrefs and getDisplayDensity dereference it without a check,
	 * so none of them may run before the Application has been created.
	 */
	private static SLApp sThis;
	/**
	 * -1 means the density has not been read yet; the first getDisplayDensity call replaces it
	 * with the real value, so later calls skip the lookup.
	 */
	private static float sDisplayDensity = -1;
	/**
	 * Cached from whichever context first calls getInputMethodManager; later callers get that same
	 * manager whatever context they pass.
	 */
	private static InputMethodManager sImm;
	/**
	 * Opened lazily by getPrefs on the private "sl_prefs" file, the same file init reads the
	 * currency setting from.
	 */
	private static SharedPreferences sPrefs;

	public static final String SHARED_PREFERENCES = SLApp.class
			.getCanonicalName();
	public static final String EMPTY_STRING = "";

	/**
	 * Used both as the SQLite database name and as the name of the backup file that
	 * restoreFromBackup looks for in the app's files directory.
	 */
	public static final String DB_NAME = "EKZ";
	public static final String KEY_ID = BaseColumns._ID;
	public static final String KEY_NAME = "name";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_COMMENT = "comment";
	public static final String KEY_ITEM = "item";
	public static final String KEY_QTY = "qty";
	public static final String KEY_BRAND = "brand";
	public static final String KEY_UNIT = "unit";
	public static final String KEY_STATUS = "status";
	public static final String KEY_MULTI_ID = "multi_id";
	public static final String KEY_SHOP_ID = "shop_id";
	public static final String KEY_DATE_SHOPPING = "date_shop";
	public static final String KEY_DATE_REMINDER = "date_remind";
	public static final String KEY_USE_DATES = "use_date";
	public static final String KEY_USE_REMINDER = "use_reminder";
	public static final String KEY_SIZE = "size";
	public static final String KEY_PRICE = "price";
	public static final String KEY_REMOVED = "removed";
	public static final String KEY_LIST_ID = "list_id";
	public static final String KEY_GOOD_ID = "good_id";
	public static final String KEY_SP_OFFER = "sp_offer";
	public static final String KEY_USER_CAT = "user_cat";
	public static final String KEY_PRIORITY = "priority";
	public static final String KEY_CATEGORY_ID = "category_id";
	public static final String KEY_DAY = "day";
	public static final String KEY_ORIGIN = "origin";
	public static final String KEY_REBATE = "rebate";
	public static final String KEY_POSITION = "position";
	public static final String KEY_ITEM_ID = "item_id";
	public static final String KEY_SHOW_IN_AUTOFILL = "show_in_autofill";
	public static final String KEY_BARCODE = "barcode";
	public static final String KEY_FORMAT = "format";
	public static final String KEY_SHELVE_ID = "shelve_id";
	public static final String KEY_USE_BY_DATE = "use_by_date";
	public static final String KEY_ADDED_TO_STOREROOM = "added_to_storeroom";

	private static final String CREATE_TABLE = "create table if not exists ";
	/**
	 * Goods are unique by name. Shopping items refer to them by name text, not by id. removed is a
	 * soft-delete flag set by deleteNameEntries and cleared again by addNameEntry, and a category
	 * id of -1 means no category.
	 */
	private static final String SCHEMA_GOODS_TABLE = " (" + KEY_ID
			+ " integer primary key autoincrement," + KEY_NAME
			+ " text unique," + KEY_REMOVED + " integer not null,"
			+ KEY_CATEGORY_ID + " integer default -1)";

	/**
	 * Units, brands and categories hold only a unique name. Inserting an existing name violates
	 * the constraint, and SQLiteDatabase.insert then returns -1 instead of throwing; addCategory
	 * passes that -1 on.
	 */
	private static final String SCHEMA_UNITS_TABLE = " (" + KEY_ID
			+ " integer primary key autoincrement," + KEY_NAME + " text unique)";

	private static final String SCHEMA_BRANDS_TABLE = " (" + KEY_ID
			+ " integer primary key autoincrement," + KEY_NAME + " text unique)";

	private static final String SCHEMA_CATEGORIES = " (" + KEY_ID
			+ " integer primary key autoincrement," + KEY_NAME + " text unique)";

	/**
	 * One row per shop within a multi. size and price are cached aggregates that
	 * updateShoppingList rewrites after item changes. rebate is a whole percentage: the sum
	 * methods turn 10 into a factor of 0.9.
	 */
	private static final String SCHEMA_LIST_TABLE = " (" + KEY_ID
			+ " integer primary key autoincrement," + KEY_MULTI_ID
			+ " integer," + KEY_SHOP_ID + " integer," + KEY_DATE_SHOPPING
			+ " integer," + KEY_DATE_REMINDER + " integer," + KEY_USE_DATES
			+ " integer," + KEY_USE_REMINDER + " integer," + KEY_SIZE
			+ " integer not null," + KEY_PRICE + " float not null," + KEY_REBATE
			+ " integer default 0)";

	/**
	 * removed marks shops hidden from getShopsTable; deleteShopsUnused later drops those rows once
	 * no list or price row still points at them.
	 */
	private static final String SCHEMA_SHOPS_TABLE = " (" + KEY_ID
			+ " integer primary key autoincrement," + KEY_NAME + " text,"
			+ KEY_ADDRESS + " text," + KEY_COMMENT + " text," + KEY_REMOVED
			+ " integer not null)";

	/**
	 * status is 0 for open and 1 for checked, and priority runs 0 to 3; fillItemValues clamps both
	 * to those ranges before writing. user_cat is declared as "string", which SQLite accepts as a
	 * column type.
	 */
	private static final String SCHEMA_ITEMS = " (" + KEY_ID
			+ " integer primary key autoincrement," + KEY_LIST_ID + " integer,"
			+ KEY_ITEM + " text not null," + KEY_QTY + " float not null,"
			+ KEY_UNIT + " text," + KEY_BRAND + " text," + KEY_STATUS
			+ " integer default 0," + KEY_PRIORITY + " integer default 0,"
			+ KEY_PRICE + " float not null," + KEY_SP_OFFER
			+ " integer default 0," + KEY_USER_CAT + " string)";

	/**
	 * Free-text wishlist entries, unrelated to goods or lists.
	 */
	private static final String SCHEMA_WISHLIST = " (" + KEY_ID
			+ " integer primary key autoincrement," + KEY_ITEM + " text)";

	/**
	 * Templates mirror the multi, list and item hierarchy: template lists point to a template
	 * multi, and template items point to a template list through list_id.
	 */
	private static final String SCHEMA_TEMPLATE_MULTI = " (" + KEY_ID
			+ " integer primary key autoincrement," + KEY_NAME + " text)";

	private static final String SCHEMA_TEMPLATE_LIST = " (" + KEY_ID
			+ " integer primary key autoincrement," + KEY_MULTI_ID
			+ " integer," + KEY_SHOP_ID + " integer)";

	private static final String SCHEMA_TEMPLATE_ITEMS = " (" + KEY_ID
			+ " integer primary key autoincrement," + KEY_LIST_ID + " integer,"
			+ KEY_ITEM + " text not null," + KEY_QTY + " float default 1,"
			+ KEY_UNIT + " text," + KEY_BRAND + " text," + KEY_PRICE
			+ " float default 0)";

	/**
	 * A multi carries no data beyond its id and the storeroom flag; shopping lists join it through
	 * their multi_id column.
	 */
	private static final String SCHEMA_MULTI = " (" + KEY_ID
			+ " integer primary key autoincrement," + KEY_ADDED_TO_STOREROOM
			+ " int default 0)";

	/**
	 * A per-shop category for a good. changeUserCat keeps at most one row per good and shop pair,
	 * and getUserCategoryNew reads the oldest row.
	 */
	private static final String SCHEMA_USER_CATS = " (" + KEY_ID
			+ " integer primary key autoincrement," + KEY_GOOD_ID
			+ " integer," + KEY_SHOP_ID + " integer," + KEY_USER_CAT
			+ " string)";

	/**
	 * Stores the user-defined order of items within a multi. Rows are keyed by item id and carry
	 * their list and multi, so the move, split and merge methods update these columns alongside
	 * the items.
	 */
	private static final String SCHEMA_MANUAL_SORT = " (" + KEY_ID
			+ " integer primary key autoincrement," + KEY_MULTI_ID
			+ " integer," + KEY_LIST_ID + " integer," + KEY_ITEM_ID
			+ " integer," + KEY_POSITION + " integer)";

	/**
	 * origin is stored as given by addOrUpdateBarcodeData; this class does not interpret it.
	 */
	private static final String SCHEMA_BARCODES = " (" + KEY_ID
			+ " integer primary key autoincrement," + KEY_BARCODE + " text,"
			+ KEY_FORMAT + " text," + KEY_ITEM + " text," + KEY_BRAND
			+ " text," + KEY_UNIT + " text," + KEY_ORIGIN + " int)";

	/**
	 * Storeroom rows reference goods by id and shelves by shelve_id; date_shop holds the date the
	 * entry was stored.
	 */
	private static final String SCHEMA_STOREROOM = " (" + KEY_ID
			+ " integer primary key autoincrement," + KEY_SHELVE_ID
			+ " int," + KEY_USE_BY_DATE + " int," + KEY_DATE_SHOPPING
			+ " int," + KEY_GOOD_ID + " int," + KEY_QTY
			+ " float," + KEY_UNIT + " text," + KEY_BRAND + " text)";

	private static final String SCHEMA_STOREROOM_SHELVE = " (" + KEY_ID
			+ " integer primary key autoincrement," + KEY_NAME + " text)";
	
	/**
	 * A price record for one good, shop, brand and calendar day; getExtraDate normalizes day to
	 * local midnight. Because SQLite treats NULLs as distinct in unique constraints, the gsd
	 * constraint does not stop several rows with a NULL brand for the same day.
	 */
	private static final String SCHEMA_EXTRA_INFO = " (" + KEY_ID
			+ " integer primary key autoincrement," + KEY_GOOD_ID
			+ " integer," + KEY_SHOP_ID + " integer," + KEY_DAY + " integer,"
			+ KEY_UNIT + " text," + KEY_BRAND + " text," + KEY_PRICE
			+ " float," + KEY_SP_OFFER + " integer," + KEY_USER_CAT
			+ " string," + KEY_QTY + " float," + KEY_SHOW_IN_AUTOFILL
			+ " integer default 1," + "constraint gsd unique(" + KEY_GOOD_ID + "," + KEY_SHOP_ID + "," + KEY_BRAND + "," + KEY_DAY + ")" +
			")";

	/**
	 * Sentinel returned by lookups that find nothing. As an "omit" argument it excludes nothing,
	 * since autoincrement ids start at 1.
	 */
	public static final long NO_ENTRY_ID = -1;
	/**
	 * Smallest shop id, read in init. On a new database the placeholder "no shop" row is the first
	 * row DbHelper.onCreate inserts, so it holds this id; new lists default to it.
	 */
	static long NO_SHOP_ID;

	public static final String[] FROM_NAME = new String[] { KEY_NAME };
	public static final String[] ID_COLUMN = new String[] { KEY_ID };
	public static final int[] TO_TEXT1 = new int[] { android.R.id.text1 };

	/**
	 * SQL expression for a line total, used as a sort key for item lists.
	 */
	public static final String ORDER_TOTAL_PRICE = KEY_PRICE + "*" + KEY_QTY;

	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade, which needs a matching "oldVersion
	 * <" step there.
	 */
	private static final int DB_VERSION = 10;

	public static final String TABLE_ITEMS = "items";
	public static final String TABLE_SHOPPING_LIST = "shopping_list";
	public static final String TABLE_SHOPS = "shops";
	public static final String TABLE_MULTI = "multi";
	public static final String TABLE_EXTRA_INFO = "extra";
	public static final String TABLE_WISHLIST = "wishlist";
	public static final String TABLE_TEMPL_MULTI = "template_multi";
	public static final String TABLE_TEMPL_LIST = "template_list";
	public static final String TABLE_TEMPL_ITEMS = "template_items";
	public static final String TABLE_UNITS = "units";
	public static final String TABLE_BRANDS = "brands";
	public static final String TABLE_GOODS = "goods";
	public static final String TABLE_CATEGORIES = "categories";
	public static final String TABLE_USER_CATS = "user_cats";
	public static final String TABLE_MANUAL_SORT = "manual_sort";
	public static final String TABLE_BARCODES = "barcodes";
	public static final String TABLE_STOREROOM = "storeroom";
	public static final String TABLE_STOREROOM_SHELVES = "storeroom_shelves";

	public static final int STORE_OPEN = 0;
	public static final int STORE_STORED = 1;
	public static final int STORE_DROPPED = 2;

	static final String XML_ROOT_TAG = "sl_data";
	static final String[] WISHLIST_FROM = new String[] { KEY_ITEM };

	public static boolean sIsFirstRun;
	private static final String ONLINE_BACKUP_FILE = "backup";
	static final Object[] sBackupLock = new Object[0];

	/**
	 * Every call goes through init, which returns at once after the first successful open because
	 * mDb is then set. sThis must already be assigned by onCreate.
	 */
	public static SLApp getInstance() {
		sThis.init();

		return sThis;
	}

	/**
	 * Lazily opens the private "sl_prefs" file once and caches it for every later caller.
	 */
	public static SharedPreferences getPrefs() {
		if (sPrefs == null) {
			sPrefs = sThis.getSharedPreferences("sl_prefs", Context.MODE_PRIVATE);
		}
		return sPrefs;
	}

	/**
	 * The density is read from the resources of sThis on first use and cached.
	 */
	static float getDisplayDensity() {
		if (sDisplayDensity == -1) {
			sDisplayDensity = sThis.getResources().getDisplayMetrics().density;
		}
		return sDisplayDensity;
	}

	private Intent mIntentDonation;

	/**
	 * Built once from the app_donate_uri string resource and reused, so every caller gets the same
	 * Intent object.
	 */
	Intent getPaidVersionIntent() {
		if (mIntentDonation == null) {
			mIntentDonation = new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse(getString(R.string.app_donate_uri)));
		}
		return mIntentDonation;
	}

	/**
	 * Cached in a static field, so only the first caller's context is used to obtain the service.
	 */
	static InputMethodManager getInputMethodManager(Context context) {
		if (sImm == null) {
			sImm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		return sImm;
	}

	/**
	 * Boxed so that null can mean "not checked yet"; hasSpeechRecognizer fills it on first call.
	 */
	private Boolean mSpeechRecognizer;

	/**
	 * Asks the package manager once whether any activity handles the speech recognition intent,
	 * then returns the cached answer.
	 */
	boolean hasSpeechRecognizer() {
		if (mSpeechRecognizer == null) {
			mSpeechRecognizer = isIntentAvailable(this, new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
		}

		return mSpeechRecognizer;
	}

	/**
	 * A file named "backup" in the app's private files directory, resolved through
	 * Context.getFileStreamPath.
	 */
	static File getOnlineFilePath(Context context) {
		return context.getFileStreamPath(ONLINE_BACKUP_FILE);
	}

	/**
	 * Parses the string form Build.VERSION.SDK rather than the integer SDK_INT.
	 */
	public static int apiLevel() {
		return Integer.parseInt(Build.VERSION.SDK);
	}

	/**
	 * True on API level 8 (FROYO) and above.
	 */
	boolean hasOnlineBackup() {
		return apiLevel() >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * Null until init runs; every query method after that uses this one connection.
	 */
	private SQLiteDatabase mDb;
	/**
	 * Cached compiled statements: each is compiled on first use by the method that binds it and
	 * then rebound on later calls. closeStatements closes the ones it lists and nulls their
	 * fields, so the next call compiles them again.
	 */
	private SQLiteStatement mIdForExtraInfo;
	private SQLiteStatement mSumForTimePeriodStatement;
	private SQLiteStatement mSpecialOfferStatement;
	private SQLiteStatement mNewUserCatStatement;
	/**
	 * Keyed by table name, because idForName builds a separate statement for each table it is
	 * asked about.
	 */
	private HashMap<String, SQLiteStatement> mIdForNameStatements;
	private SQLiteStatement mShopNameForShopId;
	private SQLiteStatement mPriceWithBrandStatement;
	private SQLiteStatement mCheckedListSumForListId;
	private SQLiteStatement mCheckedListSumForMultiId;
	private SQLiteStatement mCheckedItemsForListId;
	private SQLiteStatement mCheckedItemsForMultiId;
	private SQLiteStatement mQueryItemCountForMulti;
	private SQLiteStatement mFirstListIdForMulti;
	private SQLiteStatement mListUsesDate;
	private SQLiteStatement mItemCount;
	private SQLiteStatement mHasExtraInfoEntries;
	/**
	 * Built lazily in writeXMLEntries; maps id-reference columns to "-1" for NULL values during
	 * export.
	 */
	private HashMap<String, String> mFallbackValues;

	/**
	 * Only records the instance; the database is not opened here but on the first getInstance
	 * call.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		sThis = this;
	}

	/**
	 * ACRA is initialized here rather than in onCreate so crash reporting is active as early as
	 * possible in the process start.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		ACRA.init(this);
	}

	/**
	 * synchronized together with the other synchronized methods, so two threads calling
	 * getInstance cannot open the database twice. The steps only run while mDb is still null.
	 */
	private synchronized void init() {
		if (mDb == null) {
			DbHelper dbHelper;

			// With no database file present, a backup file in the files directory is copied into
			// place first; if there is none, DbHelper creates a fresh schema.
			if (!getDatabasePath(DB_NAME).exists()) {
				restoreFromBackup(this);
			}

			dbHelper = new DbHelper();
			mDb = dbHelper.getWritableDatabase();

			// Must come after the helper has created or upgraded the database, since it reads the
			// shops table. It relies on at least one shop row existing.
			NO_SHOP_ID = DatabaseUtils.longForQuery(mDb,
					"select min(" + KEY_ID + ") from " + TABLE_SHOPS, null);

			// Set only when DbHelper.onCreate ran during this open. The database then gets one
			// example shop, a multi with one dated list for that shop, and three items.
			if (dbHelper.firstRun) {
				ContentValues values;
				long multiId;
				long listId;
				long shopId;

				shopId = createShop("Example Shop", "Example Street, Example City", EMPTY_STRING);

				values = new ContentValues(1);
				values.clear();
				values.put(KEY_SHOP_ID, shopId);
				multiId = createMulti();
				listId = createShoppingList(multiId, System.currentTimeMillis(), true);
				// The new list was created with NO_SHOP_ID; this update assigns it to the example
				// shop. Each addItem call then refreshes the list, ending with size 3 and price
				// 2.99 + 4*0.99 + 0.33*0.79, about 7.21.
				updateShoppingList(listId, values);
				addItem(listId, "Item1", 1, "package", "Brand1", 0, 0, 2.99f,
						false, null);
				addItem(listId, "Item2", 4, "cups", "Brand2", 0, 1, 0.99f, false,
						null);
				addItem(listId, "Item3", .33f, "l", "Brand3", 0, 2, .79f, false,
						null);
			}

			// Runs on every first open, not just the first run. The stored currency string is
			// used, or the default locale's string form, such as "en_US", when none is saved.
			SharedPreferences prefs = getSharedPreferences("sl_prefs", Context.MODE_PRIVATE);
			String oldCurrency = prefs.getString("currency", Locale.getDefault().toString());
			Helpers.setCurrencyLocale(oldCurrency);
		}
	}

	/**
	 * Copies the backup file from the files directory over the database path, returning false when
	 * no backup exists or the copy reports failure.
	 */
	private boolean restoreFromBackup(Context context) {
		boolean success = false;
		File f = new File(context.getFilesDir(), DB_NAME);
		
		if (f.exists()) {
			try {
				// Opening and closing a throwaway database makes sure the databases directory
				// exists before the copy target inside it is written. The finally block deletes it
				// again, and a SQLite error while deleting is ignored.
				context.openOrCreateDatabase("DUMMY", Context.MODE_PRIVATE, null).close();
				success = ThemedActivity.copyFile(f, context.getDatabasePath(DB_NAME));
			} finally {
				try {
					context.deleteDatabase("DUMMY");
				} catch (SQLiteException e) {}
			}
		}
		
		return success;
	}

	/**
	 * Inner helper bound to the enclosing SLApp for resources and the context. firstRun lets init
	 * know whether onCreate ran during the open that just happened.
	 */
	final class DbHelper extends SQLiteOpenHelper {
		boolean firstRun = false;

		public DbHelper() {
			super(SLApp.this, DB_NAME, null, DB_VERSION);
		}

		/**
		 * Builds the complete current schema in one pass, then seeds the placeholder shop, the
		 * category list and one default shelf.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			ContentValues values;

			firstRun = true;

			db.execSQL(CREATE_TABLE + TABLE_SHOPS + SCHEMA_SHOPS_TABLE);
			db.execSQL(CREATE_TABLE + TABLE_SHOPPING_LIST
					+ SCHEMA_LIST_TABLE);
			db.execSQL(CREATE_TABLE + TABLE_ITEMS + SCHEMA_ITEMS);
			db.execSQL(CREATE_TABLE + TABLE_EXTRA_INFO
					+ SCHEMA_EXTRA_INFO);
			db.execSQL(CREATE_TABLE + TABLE_GOODS + SCHEMA_GOODS_TABLE);
			db.execSQL(CREATE_TABLE + TABLE_UNITS + SCHEMA_UNITS_TABLE);
			db.execSQL(CREATE_TABLE + TABLE_BRANDS + SCHEMA_BRANDS_TABLE);
			db.execSQL(CREATE_TABLE + TABLE_WISHLIST + SCHEMA_WISHLIST);
			db.execSQL(CREATE_TABLE + TABLE_CATEGORIES
					+ SCHEMA_CATEGORIES);
			db.execSQL(CREATE_TABLE + TABLE_TEMPL_MULTI
					+ SCHEMA_TEMPLATE_MULTI);

			db.execSQL(CREATE_TABLE + TABLE_TEMPL_LIST
					+ SCHEMA_TEMPLATE_LIST);
			db.execSQL(CREATE_TABLE + TABLE_TEMPL_ITEMS
					+ SCHEMA_TEMPLATE_ITEMS);

			db.execSQL(CREATE_TABLE + TABLE_MULTI + SCHEMA_MULTI);
			db.execSQL(CREATE_TABLE + TABLE_USER_CATS
					+ SCHEMA_USER_CATS);
			db.execSQL(CREATE_TABLE + TABLE_MANUAL_SORT
					+ SCHEMA_MANUAL_SORT);
			db.execSQL(CREATE_TABLE + TABLE_BARCODES
					+ SCHEMA_BARCODES);
			db.execSQL(CREATE_TABLE + TABLE_STOREROOM + SCHEMA_STOREROOM);
			db.execSQL(CREATE_TABLE + TABLE_STOREROOM_SHELVES
					+ SCHEMA_STOREROOM_SHELVE);

			// Inserted before any other shop, so on a new database it gets the smallest id and
			// init picks it up as NO_SHOP_ID.
			values = new ContentValues(4);
			values.put(KEY_NAME, getString(R.string.no_shop));
			values.put(KEY_ADDRESS, EMPTY_STRING);
			values.put(KEY_REMOVED, 0);
			db.insert(TABLE_SHOPS, null, values);
			values.clear();

			// Category names come from the categories string array, so their language follows the
			// device locale at creation time.
			insertCategories(db);
			
			insertDefaultShelve(db, sThis.getString(R.string.default_shelve_name));
		}

		/**
		 * Steps are cumulative: a database at version 1 runs every block in order and ends at
		 * version 10. New schema changes belong in a new "oldVersion < n" block after the last
		 * one.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < 2) {
				// Literal SQL instead of the schema constants, because those describe the newest
				// table layout.
				db.execSQL("create table if not exists categories (_id integer primary key autoincrement,name text unique)");
				db.execSQL("alter table goods add category_id integer default -1");
				insertCategories(db);
				db.execSQL("alter table extra add qty float default 0");
				// Runs after the qty column exists, and fills it from list items (see
				// fillQtysInExtra).
				fillQtysInExtra(db);
			}
			if (oldVersion < 3) {
				db.execSQL(CREATE_TABLE + TABLE_TEMPL_MULTI
						+ SCHEMA_TEMPLATE_MULTI);

				db.execSQL(CREATE_TABLE + TABLE_TEMPL_LIST
						+ SCHEMA_TEMPLATE_LIST);
				db.execSQL(CREATE_TABLE + TABLE_TEMPL_ITEMS
						+ SCHEMA_TEMPLATE_ITEMS);

				// Without added_to_storeroom: step <10 adds that column.
				db.execSQL(CREATE_TABLE + TABLE_MULTI + " (" + KEY_ID + " integer primary key autoincrement)");

				db.execSQL("alter table shopping_list add multi_id integer");

				// Runs after multi_id has been added, giving every existing list its own new
				// multi.
				createMultis(db);
			}
			if (oldVersion < 4) {
				db.execSQL(CREATE_TABLE + TABLE_USER_CATS
						+ SCHEMA_USER_CATS);
				// Copies categories from existing price rows into the new user_cats table.
				insertUserCats(db);
			}
			if (oldVersion < 5) {
				db.execSQL("alter table items add sp_offer integer default 0");
			}
			if (oldVersion < 6) {
				db.execSQL(CREATE_TABLE + TABLE_MANUAL_SORT
						+ SCHEMA_MANUAL_SORT);
			}
			if (oldVersion < 7) {
				db.execSQL(CREATE_TABLE + TABLE_BARCODES
						+ SCHEMA_BARCODES);
			}
			if (oldVersion < 8) {
				db.execSQL("alter table shopping_list add rebate integer default 0");
				db.execSQL("alter table items add user_cat string");
			}
			if (oldVersion < 9) {
				db.execSQL("alter table extra add show_in_autofill integer default 1");
			}
			if (oldVersion < 10) {
				db.execSQL(CREATE_TABLE + TABLE_STOREROOM + SCHEMA_STOREROOM);
				db.execSQL(CREATE_TABLE + TABLE_STOREROOM_SHELVES
						+ SCHEMA_STOREROOM_SHELVE);
				db.execSQL("alter table multi add added_to_storeroom integer default 0");
				// Every multi that already existed is flagged as added to the storeroom, so only
				// multis created later count as not stored.
				db.execSQL("update multi set added_to_storeroom=1");
				
				insertDefaultShelve(db, sThis.getString(R.string.default_shelve_name));
			}
		}

		/**
		 * For each good and shop pair, keeps the most recent non-empty category from the price
		 * rows and inserts it into user_cats in a single transaction.
		 */
		private void insertUserCats(SQLiteDatabase db) {
			Cursor c = db.rawQuery("select " + KEY_GOOD_ID + "," + KEY_SHOP_ID
					+ "," + KEY_USER_CAT + " from " + TABLE_EXTRA_INFO + " where length(" + KEY_USER_CAT + ")>0 order by " + KEY_DAY + " desc", null);
			
			try {
				// The rows arrive newest day first, so the first category seen for a pair wins.
				// For good 5 at shop 2 with "Dairy" on a later day and "Milk" on an earlier one,
				// "Dairy" is kept.
				if (c.getCount() > 0) {
					HashMap<Pair<Long,Long>,String> catMap = new HashMap<Pair<Long,Long>,String>();
					Pair<Long,Long> key;
					int iGood = c.getColumnIndex(KEY_GOOD_ID);
					int iShop = c.getColumnIndex(KEY_SHOP_ID);
					int iCat = c.getColumnIndex(KEY_USER_CAT);
					
					while (c.moveToNext()) {
						key = new Pair<Long, Long>(c.getLong(iGood), c.getLong(iShop));
						if (!catMap.containsKey(key)) {
							catMap.put(key, c.getString(iCat));
						}
					}
					
					final int size = catMap.size();
					
					if (size > 0) {
						try {
							DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TABLE_USER_CATS);
							ContentValues vals = new ContentValues();
							
							// One transaction around all the inserts.
							db.beginTransaction();
							for (Entry<Pair<Long,Long>,String> entry : catMap.entrySet()) {
								key = entry.getKey();
								vals.put(KEY_GOOD_ID, key.first);
								vals.put(KEY_SHOP_ID, key.second);
								vals.put(KEY_USER_CAT, entry.getValue());
								ih.insert(vals);
							}
							ih.close();
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		/**
		 * Inserts every entry of the categories resource array. Names already present violate the
		 * unique constraint, and InsertHelper.insert returns -1 for them without stopping the
		 * loop.
		 */
		private void insertCategories(SQLiteDatabase db) {
			ContentValues values = new ContentValues(2);
			DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db,
					TABLE_CATEGORIES);
			try {
				String[] categories = getResources().getStringArray(
						R.array.categories);
				for (String category : categories) {
					values.put(KEY_NAME, category);
					ih.insert(values);
				}
			} finally {
				ih.close();
			}
		}
		
		/**
		 * Adds a single shelf with the given name; used both at creation and in the version 10
		 * upgrade.
		 */
		private void insertDefaultShelve(SQLiteDatabase db, String defaultName) {
			ContentValues values = new ContentValues(1);
			values.put(KEY_NAME, defaultName);
			db.insert(TABLE_STOREROOM_SHELVES, null, values);
		}

		/**
		 * Creates one new multi per existing shopping list and points that list's multi_id at it,
		 * so each old list becomes a multi with a single list.
		 */
		private void createMultis(SQLiteDatabase db) {
			DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db,
					TABLE_MULTI);
			Cursor c = null;

			try {
				ContentValues values1 = new ContentValues(1);
				ContentValues values2 = new ContentValues(2);
				String[] idArg = new String[1];
				c = db.rawQuery("select _id from shopping_list", null);

				int iId = c.getColumnIndex(KEY_ID);

				while (c.moveToNext()) {
					// values1 stays empty, so each insert adds a multi row that has only its
					// autoincrement id.
					long id = ih.insert(values1);
					
					values2.put(KEY_MULTI_ID, id);
					
					idArg[0] = Long.toString(c.getLong(iId));
					db.update(TABLE_SHOPPING_LIST, values2, KEY_ID + "=?", idArg);
				}
			} finally {
				if (c != null) {
					c.close();
				}
				ih.close();
			}
		}
		
		/**
		 * Minimal immutable pair used as a HashMap key in insertUserCats. Both components must be
		 * non-null, because equals and hashCode call methods on them.
		 */
		public class Pair<F, S> {
			  public final F first;
			  public final S second;

			  public Pair(F f, S s) {
			    first = f;
			    second = s;
			  }

			  /**
			   * Two pairs are equal when both components are equal by their own equals. The
			   * unchecked cast cannot fail after the instanceof test, since generics are erased at
			   * runtime.
			   */
			  @Override
			  public boolean equals(Object o) {
			    if (o == this) { return true; }
			    if (!(o instanceof Pair)) { return false; }
			    Pair<F, S> other;
			    try {
			      other = (Pair<F, S>) o;
			    } catch (ClassCastException ex) {
			      return false;
			    }
			    return first.equals(other.first) &&
			           second.equals(other.second);
			  }

			  /**
			   * Standard 17/31 combination. For (1L, 2L): 17*31 + 1 = 528, then 528*31 + 2 =
			   * 16370.
			   */
			  @Override
			  public int hashCode() {
			    int hash = 17;
			    hash = 31 * hash + first.hashCode();
			    hash = 31 * hash + second.hashCode();
			    return hash;
			  }
			}
	}

	/**
	 * Back-fills the qty column of the price table. For every dated list, each of its items'
	 * quantities is written to the price row with the same good, shop, day and brand. Everything
	 * runs in one transaction.
	 */
	void fillQtysInExtra(SQLiteDatabase db) {
		Cursor lists = null;

		try {
			db.beginTransaction();
			
			Time time = new Time();
			ContentValues values = new ContentValues();

			lists = db.rawQuery("select " + KEY_ID + "," + KEY_SHOP_ID + ","
					+ KEY_DATE_SHOPPING + " from " + TABLE_SHOPPING_LIST, null);

			int iListId = lists.getColumnIndex(KEY_ID);
			int iShopId = lists.getColumnIndex(KEY_SHOP_ID);
			int iDate = lists.getColumnIndex(KEY_DATE_SHOPPING);

			Cursor c = null;
			long listId;
			long shopId;
			long date;
			int iQty = -1;
			int iId = -1;
			int iBrand = -1;
			String brand;
			float qty;
			String[] goodBrandDayArg = new String[4];

			while (lists.moveToNext()) {
				listId = lists.getLong(iListId);
				shopId = lists.getLong(iShopId);
				date = lists.getLong(iDate);
				// Lists without a shopping date (-1) are skipped. Other dates are cut to local
				// midnight, matching how getExtraDate stores price days.
				if (date != -1) {
					time.set(date);
					time.second = 0;
					time.minute = 0;
					time.hour = 0;
					date = time.toMillis(false);
					goodBrandDayArg[1] = Long.toString(shopId);
				} else {
					continue;
				}

				// Resolves each item's good id by a sub-select on the goods name. An item whose
				// name has no goods row yields a NULL id.
				c = db.rawQuery("select (select " + KEY_ID + " from " + TABLE_GOODS + " where " + KEY_NAME
						+ "=" + TABLE_ITEMS + "." + KEY_ITEM + ") as " + KEY_ID + "," + KEY_QTY + ","
						+ KEY_BRAND + " from " + TABLE_ITEMS + " where " + KEY_LIST_ID + "=?",
						new String[] { Long.toString(listId) });
				
				try {
					while (c.moveToNext()) {
						// Column indexes are looked up on the first row only and reused for every
						// later list, since each query has the same column layout.
						if (-1 == iQty) {
							iQty = c.getColumnIndex(KEY_QTY);
							iId = c.getColumnIndex(KEY_ID);
							iBrand = c.getColumnIndex(KEY_BRAND);
						}
						
						qty = c.getFloat(iQty);
						// From here the good id is held in the variable listId for the update
						// below.
						listId = c.getLong(iId);
						brand = c.getString(iBrand);

						values.put(KEY_QTY, qty);
						goodBrandDayArg[0] = Long.toString(listId);
						goodBrandDayArg[2] = Long.toString(date);
						// A NULL item brand is passed as the empty string, and the where clause
						// applies ifnull to the stored brand, so NULL and empty brands match each
						// other.
						goodBrandDayArg[3] = brand != null ? brand : EMPTY_STRING;
						db.update(TABLE_EXTRA_INFO, values, KEY_GOOD_ID + "=?"
								+ " and " + KEY_SHOP_ID + "=?" + " and "
								+ KEY_DAY + "=?" + " and ifnull(" + KEY_BRAND + ",'')=?",
								goodBrandDayArg);
					}
				} finally {
					c.close();
				}
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			if (lists != null) {
				lists.close();
			}
		}
	}

	/**
	 * True when at least one activity resolves the intent with the DEFAULT category; a null result
	 * from the package manager counts as none.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list != null && list.size() > 0;
	}

	/**
	 * Sums price times qty over the checked items (status 1), applying each list's rebate. With
	 * id_is_multi the id names a multi and all its lists are added together; otherwise it is a
	 * single list id, and an unknown list gives 0.
	 */
	synchronized float getCheckedListSum(long id, boolean id_is_multi) {
		float s = 0;

		if (id_is_multi) {
			Cursor c = mDb.rawQuery("select " + KEY_ID + "," + KEY_REBATE + " from "
					+ TABLE_SHOPPING_LIST + " where " + KEY_MULTI_ID + "=?",
					new String[] { Long.toString(id) });

			while (c.moveToNext()) {
				long listId = c.getLong(0);
				// The rebate column holds a percentage. A rebate of 10 gives a factor of 0.9, so a
				// checked item at 2.99 with qty 2 adds about 5.38.
				float rebate = 1f - (c.getInt(1) * 0.01f);
				
				Cursor c2 = mDb.rawQuery("select " + KEY_PRICE + ","
						+ KEY_QTY + " from " + TABLE_ITEMS + " where "
						+ KEY_LIST_ID + "=? and " + KEY_STATUS + "=1",
						new String[] { Long.toString(listId) });
				while (c2.moveToNext()) {
					s += c2.getFloat(0) * c2.getFloat(1) * rebate;
				}
				c2.close();
			}
			c.close();
		} else {
			Cursor c = mDb.rawQuery("select " + KEY_REBATE + " from " + TABLE_SHOPPING_LIST + " where " + KEY_ID + "=?",
					new String[] { Long.toString(id) });
			
			if (c.moveToFirst()) {
				float rebate = 1f - (c.getInt(0) * 0.01f);
				
				Cursor c2 = mDb.rawQuery("select " + KEY_PRICE
						+ "," + KEY_QTY + " from " + TABLE_ITEMS
						+ " where " + KEY_LIST_ID + "=? and " + KEY_STATUS + "=1",
						new String[] { Long.toString(id) });
				while (c2.moveToNext()) {
					s += c2.getFloat(0) * c2.getFloat(1) * rebate;
				}
				c2.close();
			}
			c.close();
		}
		
		return s;
	}

	/**
	 * These three wrappers let callers outside this class group several calls into one transaction
	 * on the shared connection. Methods such as addItem, deleteMulti and createShoppingList check
	 * inTransaction and join it instead of starting their own.
	 */
	public void beginTransaction() {
		mDb.beginTransaction();
	}

	public void endTransaction() {
		mDb.endTransaction();
	}

	public void setTransactionSuccessful() {
		mDb.setTransactionSuccessful();
	}

	/**
	 * Same as getCheckedListSum but includes every item, checked or not, with each list's rebate
	 * applied.
	 */
	synchronized float getTotalListSum(long id, boolean id_is_multi) {
		float s = 0;

		if (id_is_multi) {
			Cursor c = mDb.rawQuery("select " + KEY_ID + "," + KEY_REBATE + " from "
					+ TABLE_SHOPPING_LIST + " where " + KEY_MULTI_ID + "=?",
					new String[] { Long.toString(id) });

			while (c.moveToNext()) {
				long listId = c.getLong(0);
				float rebate = 1f - (c.getInt(1) * 0.01f);
				
				Cursor c2 = mDb.rawQuery("select " + KEY_PRICE + ","
						+ KEY_QTY + " from " + TABLE_ITEMS + " where "
						+ KEY_LIST_ID + "=?",
						new String[] { Long.toString(listId) });
				while (c2.moveToNext()) {
					s += c2.getFloat(0) * c2.getFloat(1) * rebate;
				}
				c2.close();
			}
			c.close();
		} else {
			Cursor c = mDb.rawQuery("select " + KEY_REBATE + " from " + TABLE_SHOPPING_LIST + " where " + KEY_ID + "=?",
					new String[] { Long.toString(id) });
			
			if (c.moveToFirst()) {
				float rebate = 1f - (c.getInt(0) * 0.01f);
				
				Cursor c2 = mDb.rawQuery("select " + KEY_PRICE
						+ "," + KEY_QTY + " from " + TABLE_ITEMS
						+ " where " + KEY_LIST_ID + "=?", new String[] { Long.toString(id) });
				while (c2.moveToNext()) {
					s += c2.getFloat(0) * c2.getFloat(1) * rebate;
				}
				c2.close();
			}
			c.close();
		}
		return s;
	}

	/**
	 * Counts checked items either in one list or across all lists of a multi. The two forms use
	 * separate cached statements because their SQL differs.
	 */
	synchronized int getCheckedItems(long id, boolean id_is_multi) {
		long s;
		SQLiteStatement st;
		if (id_is_multi) {
			if (mCheckedItemsForMultiId == null) {
				mCheckedItemsForMultiId = mDb.compileStatement("select count(1) from "
						+ TABLE_ITEMS + " where " + KEY_LIST_ID + " in (select " + KEY_ID
						+ " from " + TABLE_SHOPPING_LIST + " where "
						+ KEY_MULTI_ID + "=?) and " + KEY_STATUS + "=1");
			}
			st = mCheckedItemsForMultiId;
		} else {
			if (mCheckedItemsForListId == null) {
				mCheckedItemsForListId = mDb.compileStatement("select count(1) from " + TABLE_ITEMS
						+ " where " + KEY_LIST_ID + "=? and " + KEY_STATUS + "=1");
			}
			st = mCheckedItemsForListId;
		}
		st.bindLong(1, id);
		
		// Any failure, not only an empty result, is reported as 0 items.
		try {
			s = st.simpleQueryForLong();
		} catch (Exception e) {
			s = 0;
		}
		
		return (int)s;
	}

	/**
	 * Returns the cached size column of the list, which updateShoppingList keeps current, rather
	 * than counting items; an unknown list id gives 0.
	 */
	int getItemCount(long id) {
		long s;
		SQLiteStatement st = mItemCount;
		if (st == null) {
			st = mDb.compileStatement("select " + KEY_SIZE + " from " + TABLE_SHOPPING_LIST + " where " + KEY_ID + "=?");
			mItemCount = st;
		}
		
		st.bindLong(1, id);
		try {
			s = st.simpleQueryForLong();
		} catch (SQLiteDoneException e) {
			s = 0;
		}
		
		return (int)s;
	}

	/**
	 * The brand is taken from values, not from any separate argument, so callers that pass values
	 * must put the brand there.
	 */
	private long idForExtraInfo(ContentValues values, long goodId, long shopId,
			long day) {
		return idForExtraInfo(goodId, shopId, values.getAsString(KEY_BRAND), day);
	}

	private long idForExtraInfo(long goodId, long shopId, String brand, long day) {
		long id = -1;

		// -1 for either id means unknown, and the method returns -1 without querying. A null brand
		// is looked up as the empty string, and a row stored with a NULL brand matches it.
		if (goodId != -1 && shopId != -1) {
			SQLiteStatement st;
			
			if (mIdForExtraInfo == null) {
				mIdForExtraInfo = mDb
						.compileStatement("select "
								+ KEY_ID
								+ " from "
								+ TABLE_EXTRA_INFO
								+ " where "
								+ KEY_GOOD_ID
								+ "=?"
								+ " and "
								+ KEY_SHOP_ID
								+ "=?"
								+ " and ifnull("
								+ KEY_BRAND
								+ ",'')=?"
								+ " and "
								+ KEY_DAY + "=?");
			}
			st = mIdForExtraInfo;
			st.bindLong(1, goodId);
			st.bindLong(2, shopId);
			if (brand == null) {
				brand = EMPTY_STRING;
			}
			st.bindString(3, brand);
			st.bindLong(4, day);
			try {
				id = st.simpleQueryForLong();
			} catch (SQLiteDoneException e) {
			}
		}
		return id;
	}

	/**
	 * Both ends are inclusive. sum() yields NULL when nothing matches, and the value is read with
	 * simpleQueryForLong, so the result is a whole number.
	 */
	long sumForTimePeriod(long from, long to) {
		if (mSumForTimePeriodStatement == null) {
			mSumForTimePeriodStatement = mDb
					.compileStatement("select sum(" + KEY_PRICE
							+ "*" + KEY_QTY + ") from " + TABLE_EXTRA_INFO + " where "
							+ KEY_DAY + ">=? and " + KEY_DAY + "<=?");
		}
		SQLiteStatement st = mSumForTimePeriodStatement;
		st.bindLong(1, from);
		st.bindLong(2, to);

		try {
			return st.simpleQueryForLong();
		} catch (SQLiteDoneException e) {
			return 0;
		}
	}

	/**
	 * Returns the distinct names used to break spending down: shop ids with shop names for
	 * KEY_SHOP_ID, or category names of the goods for KEY_ITEM. Any other key gives null, so
	 * callers must check.
	 */
	Cursor namesForTimePeriod(long from, long to, String breakdown) {
		String[] fromTo = new String[] { Long.toString(from), Long.toString(to) };
		if (KEY_SHOP_ID.equals(breakdown)) {
			return mDb.rawQuery("select distinct " + KEY_SHOP_ID + ","
					+ "(select " + KEY_NAME + " from " + TABLE_SHOPS + " where " + KEY_ID
					+ "=" + KEY_SHOP_ID + ") as " + KEY_NAME + " from "
					+ TABLE_EXTRA_INFO + " where " + KEY_DAY + ">=?" + " and "
					+ KEY_DAY + "<=?" + " order by " + KEY_NAME, fromTo);
		} else if (KEY_ITEM.equals(breakdown)) {
			return mDb
					.rawQuery("select distinct "
							+ "(select "
									+ KEY_NAME
									+ " from "
									+ TABLE_CATEGORIES
									+ " where "
									+ KEY_ID
									+ "="
									+ "(select " + KEY_CATEGORY_ID + " from " + TABLE_GOODS + " where " + TABLE_GOODS + "." + KEY_ID + "=" + TABLE_EXTRA_INFO + "." + KEY_GOOD_ID + ")) as " + KEY_NAME + " from " + TABLE_EXTRA_INFO + " where "
									+ KEY_DAY + ">=?" + " and " + KEY_DAY
									+ "<=?" + " order by " + KEY_NAME, fromTo);
		}
		return null;
	}

	/**
	 * total() returns 0.0 rather than NULL on no rows, so the parse normally succeeds. The shop id
	 * comes in as a string and is bound as such.
	 */
	float sumByShopForTimePeriod(long from, long to, String shopId) {
		String[] args = new String[] { Long.toString(from), Long.toString(to),
				shopId };
		float sum;
		try {
			sum = Float.parseFloat(DatabaseUtils.stringForQuery(mDb,
					"select total(" + KEY_PRICE + "*"
							+ KEY_QTY + ") from " + TABLE_EXTRA_INFO
							+ " where " + KEY_DAY + ">=?" + " and " + KEY_DAY
							+ "<=?" + " and " + KEY_SHOP_ID + "=?", args));
		} catch (SQLiteDoneException e) {
			sum = 0;
		} catch (NumberFormatException e) {
			sum = 0;
		}
		return sum;
	}

	/**
	 * Matches price rows whose good is in the category with the given name; the name must match
	 * exactly. Both bounds are inclusive.
	 */
	float sumByCategoryForTimePeriod(long from, long to, String category) {
		String[] args = new String[] { Long.toString(from), Long.toString(to),
				category };
		float sum;
		try {
			sum = Float
					.parseFloat(DatabaseUtils
							.stringForQuery(
									mDb,
									"select total("
											+ KEY_PRICE
											+ "*"
											+ KEY_QTY
											+ ") from "
											+ TABLE_EXTRA_INFO
											+ " where "
											+ KEY_DAY
											+ ">=?"
											+ " and "
											+ KEY_DAY
											+ "<=?"
											+ " and "
											+ KEY_GOOD_ID
											+ " in (select "
											+ KEY_ID
											+ " from "
											+ TABLE_GOODS
											+ " where "
											+ KEY_CATEGORY_ID
											+ "= (select "
											+ KEY_ID
											+ " from "
											+ TABLE_CATEGORIES
											+ " where "
											+ KEY_NAME + "=?) )", args));
		} catch (SQLiteDoneException e) {
			sum = 0;
		} catch (NumberFormatException e) {
			sum = 0;
		}
		return sum;
	}

	/**
	 * Writes one price record per good, shop, brand and day. If a record exists it is updated when
	 * there is useful information and deleted otherwise. A missing record is inserted only when
	 * addIfNotExists is set. Returns true when exactly one row was affected.
	 */
	synchronized boolean updateExtraInfo(ContentValues values, long goodId,
			long shopId, float price, boolean isSpecialOffer, String category,
			String unit, String brand, long day, float qty,
			boolean addIfNotExists) {
		long rc = 0;

		// Normalizes to local midnight first, so the lookup and the stored day both use the
		// day-level key; -1 means today.
		day = getExtraDate(day);

		long extra = -1;
		if (values == null) {
			extra = idForExtraInfo(goodId, shopId, brand, day);
		} else {
			extra = idForExtraInfo(values, goodId, shopId, day);
		}

		ContentValues civ = new ContentValues();

		civ.put(KEY_GOOD_ID, goodId);
		civ.put(KEY_SHOP_ID, shopId);
		civ.put(KEY_DAY, day);
		civ.put(KEY_QTY, qty);

		// -1 keeps the stored price on update; any other negative value is stored as 0.
		if (price != -1) {
			civ.put(KEY_PRICE, price >= 0 ? price : 0);
		}

		civ.put(KEY_SP_OFFER, isSpecialOffer);

		// Categories are cut to 50 characters: a 60-character name keeps its first 50.
		if (category != null) {
			civ.put(KEY_USER_CAT,
					category.length() <= 50 ? category : category
							.substring(0, 50));
		}

		if (unit != null) {
			civ.put(KEY_UNIT, unit);
		}

		if (brand != null) {
			civ.put(KEY_BRAND, brand);
		}
		
		// A record is only worth keeping with a positive price or a non-empty category. For
		// example, price 0 with an empty category on an existing row deletes that row.
		boolean infoNeeded = price > 0 || (category != null && category.length() > 0);
		
		if (extra != -1) {
			if (infoNeeded) {
				try {
					// A SQLiteException, for instance when the new values collide with another row
					// under the gsd constraint, is swallowed and rc stays 0.
					rc = mDb.update(TABLE_EXTRA_INFO, civ, KEY_ID + "=" + extra,
							null);
				} catch (SQLiteException e) {
					
				}
			} else {
				rc = mDb.delete(TABLE_EXTRA_INFO, KEY_ID + "=" + extra, null);
			}
		} else {
			if (infoNeeded && addIfNotExists) {
				// insert returns -1 on failure, such as a duplicate under the unique constraint,
				// which maps to rc 0 and a false result.
				rc = mDb.insert(TABLE_EXTRA_INFO, null, civ) == -1 ? 0 : 1;
			}
		}

		// delete returns the number of rows removed, so the result is also true after deleting
		// exactly one record.
		return rc == 1;
	}

	/**
	 * Writes the given columns to one price row by id, with none of the checks that
	 * updateExtraInfo applies.
	 */
	synchronized void updateExtraInfoDirect(long id, ContentValues values) {
		mDb.update(TABLE_EXTRA_INFO, values, KEY_ID + "=?",
				new String[] { Long.toString(id) });
	}

	/**
	 * Returns local midnight of the given day in milliseconds, or of now when day is -1. A time of
	 * 14:37:12 on some day becomes 00:00:00 on that same day.
	 */
	private long getExtraDate(long day) {
		Time time = new Time();
		if (day == -1) {
			time.setToNow();
		} else {
			time.set(day);
		}
		time.second = 0;
		time.minute = 0;
		time.hour = 0;

		return time.toMillis(false);
	}

	/**
	 * Ensures the good exists, then inserts a price row dated today at midnight. The insert result
	 * (the new id, or -1 on a constraint clash) is printed to standard output.
	 */
	synchronized void addExtraInfo(String good, long shopId, float price,
			boolean isSpecialOffer, String category, String unit,
			String brand, float qty) {
		long goodId = idForName(TABLE_GOODS, good);
		if (goodId == -1) {
			goodId = addNameEntry(TABLE_GOODS, good);
		}
		ContentValues values = new ContentValues();

		values.put(KEY_GOOD_ID, goodId);
		values.put(KEY_SHOP_ID, shopId);
		values.put(KEY_PRICE, price);
		values.put(KEY_SP_OFFER, isSpecialOffer);
		values.put(KEY_USER_CAT, category);
		values.put(KEY_UNIT, unit);
		values.put(KEY_BRAND, brand);
		values.put(KEY_QTY, qty);
		values.put(KEY_DAY, getExtraDate(System.currentTimeMillis()));

		System.out.println("INSERT" + mDb.insert(TABLE_EXTRA_INFO, null, values));
	}

	/**
	 * Shorthand for the four-argument form without the show_in_autofill column.
	 */
	public synchronized Cursor getExtraInfoEntries(long goodId, long shopId,
			String brand) {
		return getExtraInfoEntries(goodId, shopId, brand, false);
	}

	/**
	 * Returns price rows for a good: rows for the given shop come first (rank 0), then rows from
	 * any shop (rank 1). The union removes only exact duplicates, so a row from this shop appears
	 * once with each rank.
	 */
	public synchronized Cursor getExtraInfoEntries(long goodId, long shopId,
			String brand, boolean isForAutoFill) {
		String autoFillColumn = isForAutoFill ? ("," + KEY_SHOW_IN_AUTOFILL) : EMPTY_STRING;
		String query = "select distinct " + KEY_PRICE + "," + KEY_BRAND + ","
				+ KEY_UNIT + "," + KEY_USER_CAT + "," + KEY_DAY + autoFillColumn
				+ ",0 as rank from " + TABLE_EXTRA_INFO + " where " + KEY_GOOD_ID
				+ "=?" + " and " + KEY_SHOP_ID + "=?" + " and " + KEY_BRAND
				+ " like ?" + " union " + "select distinct " + KEY_PRICE + ","
				+ KEY_BRAND + "," + KEY_UNIT + "," + KEY_USER_CAT + "," + KEY_DAY
				+ autoFillColumn + ",1 as rank"
				+ " from " + TABLE_EXTRA_INFO + " where " + KEY_GOOD_ID + "=?"
				+ " and " + KEY_BRAND + " like ?" + " order by rank asc";

		String goodStr = Long.toString(goodId);
		// A null or empty brand becomes the LIKE pattern "%", which matches every non-NULL brand.
		// Rows whose brand is NULL do not match LIKE and are left out.
		if (brand == null || brand.length() <= 0) {
			brand = "%";
		}

		return mDb.rawQuery(query, new String[] { goodStr,
				Long.toString(shopId), brand, goodStr, brand });
	}

	/**
	 * True when at least one price row exists for the good with a brand matching the pattern. A
	 * null or empty brand matches any non-NULL brand, as in getExtraInfoEntries.
	 */
	public synchronized boolean hasExtraInfoEntries(long goodId, String brand) {
		SQLiteStatement st = mHasExtraInfoEntries;
		
		if (st == null) {
			st = mDb
					.compileStatement("select sum(1) from "
							+ TABLE_EXTRA_INFO
							+ " where "
							+ KEY_GOOD_ID
							+ "=?"
							+ " and "
							+ KEY_BRAND
							+ " like ?");
			mHasExtraInfoEntries = st;
		}

		if (brand == null || brand.length() <= 0) {
			brand = "%";
		}

		st.bindLong(1, goodId);
		st.bindString(2, brand);

		long num = st.simpleQueryForLong();
		
		return 0 < num;
	}

	/**
	 * Sets show_in_autofill on every price row of the good whose brand, unit and category equal
	 * the arguments exactly and whose price equals price. The price comparison is done in Java
	 * after the query, as a float equality.
	 */
	public synchronized void hideOrUnhideExtraInfoFromAutoFill(String good,
			Float price, String brand, String unit, String category, boolean on) {
		ContentValues values = new ContentValues();
		values.put(KEY_SHOW_IN_AUTOFILL, on);

		long goodId = idForName(TABLE_GOODS, good);
		Cursor extras = mDb.query(TABLE_EXTRA_INFO, new String[] { KEY_ID,
				KEY_PRICE }, KEY_GOOD_ID + "=?" + " and " + KEY_BRAND + "=?"
				+ " and " + KEY_UNIT + "=?" + " and " + KEY_USER_CAT + "=?",
				new String[] { Long.toString(goodId), brand, unit, category },
				null, null, null);
		int iId = extras.getColumnIndex(KEY_ID);
		int iPrice = extras.getColumnIndex(KEY_PRICE);
		try {
			float ep;
			long ei;
			// Updates run in one transaction. The finally block ends it and closes the cursor even
			// when an update throws.
			mDb.beginTransaction();
			while (extras.moveToNext()) {
				ep = extras.getFloat(iPrice);
				if (price == ep) {
					ei = extras.getLong(iId);
					mDb.update(TABLE_EXTRA_INFO, values, KEY_ID + "=?",
							new String[] { Long.toString(ei) });
				}
			}

			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
			extras.close();
		}
	}

	/**
	 * One row per price record of the good, joined with its shop's name, address and comment,
	 * ordered cheapest first, then by shop and day.
	 */
	Cursor getExtraShopAndPrice(long goodId) {
		String n = TABLE_SHOPS + "." + KEY_NAME;
		String a = TABLE_SHOPS + "." + KEY_ADDRESS;
		String c = TABLE_SHOPS + "." + KEY_COMMENT;

		return mDb.rawQuery(
				"select distinct " + TABLE_EXTRA_INFO + "." + KEY_ID
						+ " as " + KEY_ID + "," + KEY_SHOP_ID + "," + n
						+ " as " + KEY_NAME + "," + a + " as " + KEY_ADDRESS
						+ "," + c + " as " + KEY_COMMENT + "," + KEY_PRICE + ","
						+ KEY_DAY + " from " + TABLE_EXTRA_INFO + " inner join "
						+ TABLE_SHOPS + " on " + TABLE_SHOPS + "." + KEY_ID
						+ "=" + TABLE_EXTRA_INFO + "." + KEY_SHOP_ID
						+ " where " + KEY_GOOD_ID + "=?"
						+ " order by " + KEY_PRICE + "," + KEY_SHOP_ID
						+ "," + KEY_DAY, new String[] { Long.toString(goodId) });
	}

	/**
	 * Returns the newest price row per good and brand, from fromDay on, optionally limited to
	 * shops used by the multi's lists and to one category. Rows whose ids are in selItemIds are
	 * always included, regardless of these filters. The rows are ordered by good name.
	 */
	public Cursor getExtraInfoLatest(long multiId, long fromDay, boolean allShops, long categoryId, ArrayList<Long> selItemIds) {
		String multiIdClause = "";
		String categoryIdClause = "";
		
		// One placeholder per active filter plus one for fromDay. With allShops false and
		// categoryId 3, there are 3 arguments, in the order multiId, categoryId, fromDay.
		final int dynamicClauseNum = 1 + (allShops ? 0 : 1)  + (categoryId != -1 ? 1 : 0);
		
		ArrayList<String> clauseArgs = new ArrayList<String>(dynamicClauseNum);
		
		if (!allShops) {
			multiIdClause =
					"t1." + KEY_SHOP_ID + " in (select " + KEY_SHOP_ID + " from " + TABLE_SHOPPING_LIST
					+ " where " + KEY_MULTI_ID	+ "=?)" + " and";
			clauseArgs.add(Long.toString(multiId));
		}
		if (categoryId != -1) {
			categoryIdClause = " (select " + KEY_CATEGORY_ID + " from " + TABLE_GOODS + " where " + KEY_ID + "=t1." + KEY_GOOD_ID + ")=?" + " and";
			clauseArgs.add(Long.toString(categoryId));
		}

		// Added last because the day comparison follows the optional clauses in the SQL text.
		clauseArgs.add(Long.toString(fromDay));
		
		// The selected ids are written into the SQL as literals; the trailing comma is trimmed. An
		// empty or null list leaves "_id in ()", which SQLite accepts and treats as false.
		StringBuilder idsClause = new StringBuilder();
		idsClause.append(" or ");
		idsClause.append("_id in (");
		if (selItemIds != null && !selItemIds.isEmpty()) {
			for (Long id : selItemIds) {
				idsClause.append(id);
				idsClause.append(',');
			}
			idsClause.setLength(idsClause.length() - 1);
		}
		idsClause.append(") ");
		
		return mDb.rawQuery("select t1._id,t1." + KEY_BRAND + ",t1." + KEY_PRICE + ",t1." + KEY_UNIT + ",t1." + KEY_QTY + ",t1." + KEY_SP_OFFER + ",t1." + KEY_USER_CAT + ",t1." + KEY_SHOP_ID + ",t1." + KEY_DAY + ",t1." + KEY_GOOD_ID + ",(select " + KEY_NAME + " from " + TABLE_GOODS + " where " + KEY_ID + "=t1." + KEY_GOOD_ID + ") as " + KEY_ITEM + " from " + TABLE_EXTRA_INFO + " as t1" + " where (" + multiIdClause + categoryIdClause + " t1." + KEY_DAY + ">=?" + " and _id=(select max(t2." + KEY_ID + ") from " + TABLE_EXTRA_INFO  + " as t2 where t2." + KEY_GOOD_ID + "=" + "t1." + KEY_GOOD_ID +
				" and " + "t2." + KEY_BRAND + "=t1." + KEY_BRAND + ")) " + idsClause.toString() + "order by " + KEY_ITEM, 
				clauseArgs.toArray(new String[dynamicClauseNum]));
	}

	/**
	 * Lists each good that has price rows, with the number of its rows as size, most frequently
	 * recorded first.
	 */
	public Cursor getExtraInfoMostFrequent() {
		return mDb.rawQuery(
				"select distinct " + KEY_GOOD_ID + " as " + KEY_ID + ","
						+ "(select " + KEY_NAME + " from " + TABLE_GOODS
						+ " where " + KEY_ID + "=" + KEY_GOOD_ID + ") as "
						+ KEY_ITEM +
						",(select count(1) from " + TABLE_EXTRA_INFO
						+ " where " + KEY_GOOD_ID + "=t1." + KEY_GOOD_ID
						+ ") as " + KEY_SIZE + " from " + TABLE_EXTRA_INFO
						+ " as t1" + " order by " + KEY_SIZE + " desc"
				, null);
	}

	/**
	 * Lists each good that has price rows, with its latest recorded day, newest first.
	 */
	public Cursor getExtraInfoMostRecent() {
		return mDb.rawQuery(
				"select distinct " + KEY_GOOD_ID + " as " + KEY_ID + ","
						+ "(select " + KEY_NAME + " from " + TABLE_GOODS
						+ " where " + KEY_ID + "=" + KEY_GOOD_ID + ") as "
						+ KEY_ITEM +
						",(select max(" + KEY_DAY + ") from "
						+ TABLE_EXTRA_INFO + " where " + KEY_GOOD_ID + "=t1."
						+ KEY_GOOD_ID + ") as " + KEY_DAY + " from "
						+ TABLE_EXTRA_INFO
						+ " as t1"
						+ " order by " + KEY_DAY + " desc", null);
	}

	/**
	 * Same columns as getExtraInfoMostRecent, ordered by good name instead.
	 */
	public Cursor getExtraInfoAlphabetical() {
		return mDb.rawQuery(
				"select distinct " + KEY_GOOD_ID + " as " + KEY_ID + ","
						+ "(select " + KEY_NAME + " from " + TABLE_GOODS
						+ " where " + KEY_ID + "=" + KEY_GOOD_ID + ") as "
						+ KEY_ITEM +
						",(select max(" + KEY_DAY + ") from "
						+ TABLE_EXTRA_INFO + " where " + KEY_GOOD_ID + "=t1."
						+ KEY_GOOD_ID + ") as " + KEY_DAY + " from "
						+ TABLE_EXTRA_INFO
						+ " as t1"
						+ " order by " + KEY_ITEM + " asc", null);
	}

	/**
	 * Total spend in a half-open range: day is included and upper excluded, unlike the inclusive
	 * bounds of sumForTimePeriod.
	 */
	Cursor getExtraReport(long day, long upper) {
		return mDb.rawQuery("select sum(" + KEY_QTY + "*" + KEY_PRICE + ") as "
				+ KEY_PRICE + " from " + TABLE_EXTRA_INFO + " where " + KEY_DAY
				+ ">=? and " + KEY_DAY + "<?", new String[] {
				Long.toString(day), Long.toString(upper) });
	}

	/**
	 * Returns the raw qty and price per price row with a name column for the chosen grouping: shop
	 * name, good name or category name. Summing is left to the caller, and an unknown key gives
	 * null.
	 */
	Cursor getExtraReportBreakdown(long day, long upper, String key) {
		Cursor result = null;

		String[] args = new String[] { Long.toString(day), Long.toString(upper) };
		
		if (KEY_SHOP_ID.equals(key)) {
			result = mDb.rawQuery("select (select " + KEY_NAME + " from " + TABLE_SHOPS + " where " + KEY_ID + "=" + KEY_SHOP_ID + ") as " + KEY_NAME + "," + KEY_QTY + "," + KEY_PRICE + " from " + TABLE_EXTRA_INFO
					+ " where " + KEY_DAY + ">=?" + " and " + KEY_DAY + "<?", args);
		} else if (KEY_GOOD_ID.equals(key)) {
			result = mDb.rawQuery("select (select " + KEY_NAME + " from " + TABLE_GOODS + " where " + KEY_ID + "=" + KEY_GOOD_ID + ") as " + KEY_NAME + "," + KEY_QTY + "," + KEY_PRICE + " from " + TABLE_EXTRA_INFO
					+ " where " + KEY_DAY + ">=?" + " and " + KEY_DAY + "<?", args);
		} else if (KEY_CATEGORY_ID.equals(key)) {
			result = mDb.rawQuery("select (select " + KEY_NAME + " from " + TABLE_CATEGORIES + " where " + KEY_ID + "=(select " + KEY_CATEGORY_ID + " from " + TABLE_GOODS + " where " + KEY_ID + "=" + KEY_GOOD_ID + ")) as " + KEY_NAME + "," + KEY_QTY + "," + KEY_PRICE + " from " + TABLE_EXTRA_INFO
					+ " where " + KEY_DAY + ">=?" + " and " + KEY_DAY + "<?", args);
		}
		
		return result;
	}

	/**
	 * Finds the stored spelling of a good name by comparing lowercased forms; returns null when no
	 * good matches.
	 */
	String getGoodNameForLowercase(String name) {
		try {
			return DatabaseUtils.stringForQuery(mDb, "select " + KEY_NAME + " from "
					+ TABLE_GOODS + " where lower(" + KEY_NAME + ")=?",
					new String[] { name.toLowerCase() });
		} catch (SQLiteDoneException e) {
			return null;
		}
	}

	/**
	 * Assigns the category to the good with this exact name; an unknown name updates nothing.
	 */
	synchronized void setItemCategory(String item, long categoryId) {
		ContentValues values = new ContentValues();
		values.put(KEY_CATEGORY_ID, categoryId);
		mDb.update(TABLE_GOODS, values, KEY_NAME + "=?", new String[] { item });
	}

	/**
	 * Returns the category name of the good, or null when the good is unknown or its category id
	 * (-1 for none) matches no category row.
	 */
	synchronized String getItemCategory(String item) {
		long goodId = idForName(TABLE_GOODS, item);

		try {
			return DatabaseUtils.stringForQuery(mDb, "select " + TABLE_CATEGORIES + "." + KEY_NAME
					+ " from " + TABLE_CATEGORIES + " inner join " + TABLE_GOODS + " on "
					+ TABLE_GOODS + "." + KEY_CATEGORY_ID + "=" + TABLE_CATEGORIES + "." + KEY_ID
					+ " where " + TABLE_GOODS + "." + KEY_ID + "=?",
					new String[] { Long.toString(goodId) });
		} catch (SQLiteDoneException e) {
			return null;
		}
	}

	/**
	 * Exact-name lookup; -1 when the category does not exist.
	 */
	synchronized long idForCategory(String name) {
		try {
			return DatabaseUtils.longForQuery(mDb, "select " + KEY_ID + " from "
					+ TABLE_CATEGORIES + " where " + KEY_NAME + "=?", new String[] { name });
		} catch (SQLiteDoneException e) {
			return -1;
		}
	}

	synchronized Cursor getCategories() {
		return mDb.rawQuery("select " + KEY_ID + "," + KEY_NAME + " from "
				+ TABLE_CATEGORIES + " order by " + KEY_NAME, null);
	}

	/**
	 * qty counts list items whose good belongs to the category, matched through the goods names.
	 */
	Cursor getCategoriesWithQty() {
		return mDb.rawQuery("select " + KEY_ID + "," + KEY_NAME + ","
				+ "(select count(1) from " + TABLE_ITEMS + " where " + TABLE_ITEMS + "." + KEY_ITEM
				+ " in (select " + KEY_NAME + " from " + TABLE_GOODS + " where " + KEY_CATEGORY_ID + "="
				+ TABLE_CATEGORIES + "." + KEY_ID + ")) as " + KEY_QTY
				+ " from " + TABLE_CATEGORIES + " order by " + KEY_NAME, null);
	}

	/**
	 * Categories no list item currently uses, by the same count as getCategoriesWithQty.
	 */
	Cursor getUnusedCategories() {
		return mDb.rawQuery("select " + KEY_ID + "," + KEY_NAME + " from " + TABLE_CATEGORIES + " where "
				+ "(select count(1) from " + TABLE_ITEMS + " where " + TABLE_ITEMS + "." + KEY_ITEM
				+ " in (select " + KEY_NAME + " from " + TABLE_GOODS + " where " + KEY_CATEGORY_ID + "="
				+ TABLE_CATEGORIES + "." + KEY_ID + "))=0"
				+ " order by " + KEY_NAME, null);
	}

	/**
	 * Returns the new id, or -1 if the name already exists because of the unique constraint.
	 */
	synchronized long addCategory(String name) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		return mDb.insert(TABLE_CATEGORIES, null, values);
	}

	/**
	 * The id is concatenated into the SQL as a number, so no binding is needed.
	 */
	Cursor getExtraInfo(long id) {
		return mDb.rawQuery("select * from " + TABLE_EXTRA_INFO + " where " + KEY_ID + "=" + id, null);
	}

	/**
	 * One row with min and max price and min and max day across all price records, for setting the
	 * bounds of a display.
	 */
	Cursor getExtraPriceTimeBorders() {
		return mDb.rawQuery("select min(" + KEY_PRICE + "),max(" + KEY_PRICE
				+ ")," + "min(" + KEY_DAY + ")," + "max(" + KEY_DAY
				+ ")" + " from " + TABLE_EXTRA_INFO, null);
	}

	void deleteExtraInfo(long id) {
		mDb.delete(TABLE_EXTRA_INFO, KEY_ID + "=" + id, null);
	}

	/**
	 * Inserts without checking for an existing row for the pair; changeUserCat is the method that
	 * keeps one row per pair.
	 */
	void insertUserCat(long goodId, long shopId, String cat) {
		ContentValues vals = new ContentValues();
		vals.put(KEY_GOOD_ID, goodId);
		vals.put(KEY_SHOP_ID, shopId);
		vals.put(KEY_USER_CAT, cat);
		
		mDb.insert(TABLE_USER_CATS, null, vals);
	}

	/**
	 * Brings the stored category of the good at the shop in line with cat, which must not be null.
	 * Empty deletes the pair's rows, a first non-empty value inserts, and a different value
	 * updates. For example, stored "" with new "Bakery" inserts, and stored "Bakery" with new
	 * "Bread" updates.
	 */
	synchronized void changeUserCat(String name, long shopId, String cat) {
		final boolean empty = cat.length() == 0;
		
		String catNew = getUserCategoryNew(name, shopId);
		
		// Nothing to do when the category is unchanged; this also covers an empty cat when no row
		// is stored.
		if (cat.equals(catNew)) {
			return;
		}
		
		boolean insert = !empty && (catNew == null || catNew.length() == 0);
		
		ContentValues vals = new ContentValues();
		long goodId = idForName(TABLE_GOODS, name);
		vals.put(KEY_GOOD_ID, goodId);
		vals.put(KEY_SHOP_ID, shopId);
		vals.put(KEY_USER_CAT, cat);

		if (insert) {
			mDb.insert(TABLE_USER_CATS, null, vals);
		} else {
			if (empty) {
				mDb.delete(TABLE_USER_CATS, KEY_GOOD_ID + "=?" + " and " + KEY_SHOP_ID + "=?",
						new String[] { Long.toString(goodId), Long.toString(shopId) });
			} else {
				mDb.update(TABLE_USER_CATS, vals, KEY_GOOD_ID + "=?" + " and " + KEY_SHOP_ID + "=?",
						new String[] { Long.toString(goodId), Long.toString(shopId) });
			}
		}
	}

	/**
	 * Returns the category of the oldest user_cats row (lowest id) for the good and shop, or the
	 * empty string when there is none. An unknown good name is looked up as id -1.
	 */
	synchronized String getUserCategoryNew(String name, long shopId) {
		long goodId = idForName(TABLE_GOODS, name);

		SQLiteStatement st = mNewUserCatStatement;
		if (st == null) {
			st = mDb.compileStatement("select " + KEY_USER_CAT + " from "
					+ TABLE_USER_CATS
					+ " where " + KEY_GOOD_ID + "=?" + " and " + KEY_SHOP_ID
					+ "=?" + " order by " + KEY_ID + " limit 1");
			
			mNewUserCatStatement = st;
		}
		st.bindLong(1, goodId);
		st.bindLong(2, shopId);
		try {
			return st.simpleQueryForString();
		} catch (SQLiteDoneException e) {
			return EMPTY_STRING;
		}
	}

	/**
	 * Distinct category names across all goods and shops, sorted case-insensitively.
	 */
	synchronized Cursor getUserCategories() {
		return mDb
				.rawQuery("select distinct " + KEY_USER_CAT + " from "
						+ TABLE_USER_CATS + " order by lower(" + KEY_USER_CAT + ")", null);
	}

	/**
	 * Reads sp_offer from the newest price row of the good at that shop; only a stored 1 counts as
	 * a special offer, and no row means false.
	 */
	synchronized boolean isSpecialOffer(String good, long shopId) {
		long s;
		SQLiteStatement st = mSpecialOfferStatement;
		if (st == null) {
			st = getExtraInfoStatement(KEY_SP_OFFER);
			mSpecialOfferStatement = st;
		}
		
		st.bindString(1, good);
		st.bindLong(2, shopId);
		
		try {
			s = st.simpleQueryForLong();
		} catch (SQLiteDoneException e) {
			s = 0;
		}

		return 1 == s;
	}

	/**
	 * Closes the statements listed here and clears their fields, so the next method that needs one
	 * compiles it again.
	 */
	synchronized void closeStatements() {
		if (mPriceWithBrandStatement != null) {
			mPriceWithBrandStatement.close();
			mPriceWithBrandStatement = null;
		}
		if (mSpecialOfferStatement != null) {
			mSpecialOfferStatement.close();
			mSpecialOfferStatement = null;
		}
		if (mNewUserCatStatement != null) {
			mNewUserCatStatement.close();
			mNewUserCatStatement = null;
		}
		if (mIdForNameStatements != null) {
			for (Entry<String, SQLiteStatement> entry : mIdForNameStatements.entrySet()) {
				entry.getValue().close();
			}
			mIdForNameStatements.clear();
		}
		if (mShopNameForShopId != null) {
			mShopNameForShopId.close();
			mShopNameForShopId = null;
		}
		if (mCheckedListSumForListId != null) {
			mCheckedListSumForListId.close();
			mCheckedListSumForListId = null;
		}
		if (mCheckedListSumForMultiId != null) {
			mCheckedListSumForMultiId.close();
			mCheckedListSumForMultiId = null;
		}
		if (mCheckedItemsForListId != null) {
			mCheckedItemsForListId.close();
			mCheckedItemsForListId = null;
		}
		if (mCheckedItemsForMultiId != null) {
			mCheckedItemsForMultiId.close();
			mCheckedItemsForMultiId = null;
		}
		if (mQueryItemCountForMulti != null) {
			mQueryItemCountForMulti.close();
			mQueryItemCountForMulti = null;
		}
		if (mFirstListIdForMulti != null) {
			mFirstListIdForMulti.close();
			mFirstListIdForMulti = null;
		}
		if (mListUsesDate != null) {
			mListUsesDate.close();
			mListUsesDate = null;
		}
		if (mItemCount != null) {
			mItemCount.close();
			mItemCount = null;
		}
		if (mHasExtraInfoEntries != null) {
			mHasExtraInfoEntries.close();
			mHasExtraInfoEntries = null;
		}
	}

	/**
	 * Returns the newest price for the good at the shop, preferring the given brand. If that brand
	 * has no row and brand is not null, the query is repeated for any brand. The result is 0 when
	 * nothing is found or the value is not a number.
	 */
	synchronized float getPriceInfo(String name, long shopId, String brand) {
		SQLiteStatement st = mPriceWithBrandStatement;
		if (st == null) {
			st = mDb.compileStatement("select " + KEY_PRICE + " from " + TABLE_EXTRA_INFO + " where " + KEY_GOOD_ID
					+ "=(select " + KEY_ID + " from " + TABLE_GOODS + " where " + KEY_NAME + "=?) and "
					+ KEY_SHOP_ID + "=? and " + KEY_BRAND + " like ? order by " + KEY_DAY + " desc limit 1");
			mPriceWithBrandStatement = st;
		}

		st.bindString(1, name);
		st.bindLong(2, shopId);
		// An empty or null brand becomes "%", matching any non-NULL brand in the first query.
		st.bindString(3, brand != null && brand.length() > 0 ? brand : "%");

		String p;
		float f = 0;
		
		try {
			try {
				p = st.simpleQueryForString();
			} catch (SQLiteDoneException e) {
				p = null; // no row for this brand
			}
			if (p != null) {
				f = Float.parseFloat(p);
			} else if (brand != null) {
				st.bindString(3, "%");
				p = st.simpleQueryForString();
				if (p != null) {
					f = Float.parseFloat(p);
				}
			}
		} catch (SQLiteDoneException e) {
		} catch (NumberFormatException e) {
		}
		
		return f;
	}

	/**
	 * Builds a query for one column of the newest price row of a named good at a shop; the column
	 * name is written into the SQL text.
	 */
	private SQLiteStatement getExtraInfoStatement(String column) {
		return mDb.compileStatement("select " + column + " from " + TABLE_EXTRA_INFO + " where " + KEY_GOOD_ID + "=(select " + KEY_ID + " from "
				+ TABLE_GOODS + " where " + KEY_NAME + "=?) and " + KEY_SHOP_ID + "=? order by " + KEY_DAY + " desc limit 1");
	}

	/**
	 * The caller owns the returned statement and must close it; it is not added to the cached
	 * fields.
	 */
	SQLiteStatement getGoodsNameStatement() {
		return mDb.compileStatement("select " + KEY_NAME + " from " + TABLE_GOODS + " where " + KEY_ID + "=?");
	}

	/**
	 * Null name and address become empty strings. Name, address and comment are cut to 50, 200 and
	 * 1000 characters, and a null comment is left out so an update keeps the stored one.
	 */
	private ContentValues fillShopValues(String name, String address, String comment, boolean removed) {
		ContentValues values = new ContentValues();

		if (name == null) {
			name = EMPTY_STRING;
		}

		if (address == null) {
			address = EMPTY_STRING;
		}

		values.put(KEY_NAME, name.length() > 50 ? name.substring(0, 50) : name);
		values.put(KEY_ADDRESS,
				address.length() > 200 ? address.substring(0, 200) : address);
		values.put(KEY_REMOVED, removed);
		if (comment != null) {
			values.put(KEY_COMMENT,
					comment.length() > 1000 ? comment.substring(0, 1000)
							: comment);
		}
		return values;
	}

	/**
	 * All three arguments must be non-null, since their lengths are added. When all are empty no
	 * row is written and -1 is returned.
	 */
	long createShop(String name, String address, String comment) {
		long rc = -1;

		if (name.length() + address.length() + comment.length() > 0) {
			rc = mDb.insert(TABLE_SHOPS, null,
					fillShopValues(name, address, comment, false));
		}
		return rc;
	}

	/**
	 * The shop is also marked not removed; returns true only when exactly one row changed.
	 */
	boolean updateShop(long id, String name, String address, String comment) {
		return 1 == mDb.update(TABLE_SHOPS,
				fillShopValues(name, address, comment, false), KEY_ID + "=" + id, null);
	}

	/**
	 * Returns a cursor already on the shop's row, which the caller must close, or null when the
	 * query fails or the id does not exist.
	 */
	Cursor getShop(long id) {
		Cursor c = null;

		try {
			c = mDb.rawQuery("select * from " + TABLE_SHOPS + " where " + KEY_ID + "=" + id, null);
		} catch (Throwable t) {
			return null;
		}

		if (c.moveToFirst()) {
			return c;
		}

		c.close();

		return null;
	}

	/**
	 * Exact match on both name and address; -1 when no shop matches.
	 */
	long getShopId(String name, String address) {
		Cursor c = null;

		try {
			c = mDb.rawQuery("select " + KEY_ID + " from " + TABLE_SHOPS + " where " + KEY_NAME + "=?"
							+ " and " + KEY_ADDRESS + "=?",
					new String[] { name, address });
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Returns the empty string when the shop id does not exist.
	 */
	String getShopName(long shopId) {
		SQLiteStatement st = mShopNameForShopId;
		
		if (st == null) {
			st = mDb.compileStatement("select " + KEY_NAME + " from " + TABLE_SHOPS + " where " + KEY_ID + "=?");
			mShopNameForShopId = st;
		}
		
		st.bindLong(1, shopId);
		String toReturn;
		
		try {
			toReturn = st.simpleQueryForString();
		} catch (SQLiteDoneException e) {
			toReturn = EMPTY_STRING;
		}
		
		return toReturn;
	}

	/**
	 * deleteNameEntries only soft-deletes goods, so a shop row is removed outright here.
	 */
	void deleteShop(long id) {
		deleteNameEntries(TABLE_SHOPS, new long[] { id });
	}

	/**
	 * Deletes only shops flagged removed that no shopping list and no price row references.
	 */
	void deleteShopsUnused() throws SQLException {
		mDb.execSQL("delete from " + TABLE_SHOPS
				+ " where " + KEY_REMOVED + "=1" + " and "
				+ "(select count(*) from " + TABLE_SHOPPING_LIST + " where "
				+ KEY_SHOP_ID + "=" + TABLE_SHOPS + "." + KEY_ID
				+ ")=0" + " and " + "(select count(*) from " + TABLE_EXTRA_INFO
				+ " where " + KEY_SHOP_ID + "=" + TABLE_SHOPS + "." + KEY_ID
				+ ")=0");
	}

	/**
	 * Builds the column values for an item insert or update and registers item, unit and brand in
	 * their name tables on the way. Sentinels leave a column out: listId, status, priority and
	 * price at -1, a negative qty, and null text, spOffer or userCat.
	 */
	private ContentValues fillItemValues(long listId, String item, float qty,
			String unit, String brand, int status, int priority, float price,
			Boolean spOffer, String userCat) {
		addNameEntry(TABLE_GOODS, item);
		addNameEntry(TABLE_UNITS, unit);
		addNameEntry(TABLE_BRANDS, brand);

		ContentValues values = new ContentValues();
		
		boolean allowNoList = listId == -1;
		
		if (!allowNoList) {
			values.put(KEY_LIST_ID, listId);
		}
		if (item != null) {
			values.put(KEY_ITEM,
					item.length() > 50 ? item.substring(0, 50) : item);
		}
		// Negative qty means "keep the stored value"; other values are bounded to
		// 0..Float.MAX_VALUE.
		if (qty >= 0) {
			values.put(KEY_QTY, validFloat(0, Float.MAX_VALUE, qty));
		}
		if (unit != null) {
			values.put(KEY_UNIT,
					unit.length() > 50 ? unit.substring(0, 50) : unit);
		}
		if (brand != null) {
			values.put(KEY_BRAND,
					brand.length() > 50 ? brand.substring(0, 50) : brand);
		}
		if (status != -1) {
			// Out-of-range values are clamped: a status of 5 is stored as 1, and a priority of 7
			// as 3.
			values.put(KEY_STATUS, validInt(0, 1, status));
		}
		if (price != -1) {
			values.put(KEY_PRICE, price);
		}
		if (priority != -1) {
			values.put(KEY_PRIORITY, validInt(0, 3, priority));
		}
		if (spOffer != null) {
			values.put(KEY_SP_OFFER, spOffer);
		}
		if (userCat != null) {
			values.put(KEY_USER_CAT, userCat);
		}

		return values;
	}

	/**
	 * Inserts an item and refreshes the list's cached size and price. If a transaction is already
	 * open it joins it; otherwise it runs and commits its own.
	 */
	synchronized long addItem(long listId, String item, float qty, String unit,
			String brand, int status, int priority, float price,
			boolean spOffer, String userCat) {
		boolean inTransaction = mDb.inTransaction();

		try {
			if (!inTransaction) {
				mDb.beginTransaction();
			}

			// A negative qty is replaced by 1 here, so a new item always gets a quantity.
			long id = mDb.insert(TABLE_ITEMS, null, fillItemValues(listId, item,
					qty >= 0 ? qty : 1, unit, brand, status, priority, price,
					spOffer, userCat));

			updateShoppingList(listId);

			if (!inTransaction) {
				mDb.setTransactionSuccessful();
			}

			return id;
		} finally {
			if (!inTransaction) {
				mDb.endTransaction();
			}
		}
	}

	/**
	 * The list id is read before the delete, while the row still exists, so the correct list can
	 * be refreshed afterwards. The item's manual-sort row is removed with it.
	 */
	void deleteListItem(long id) {
		try {
			mDb.beginTransaction();

			long listId = listIdForItemId(id);
			String idStr = Long.toString(id);

			mDb.delete(TABLE_ITEMS, KEY_ID + "=?", new String[] { idStr });
			mDb.delete(TABLE_MANUAL_SORT, KEY_ITEM_ID + "=?",
					new String[] { idStr });
			updateShoppingList(listId);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Deletes all checked items of the multi in one transaction. Manual-sort rows go first,
	 * because their sub-select finds the checked items that the next statement removes.
	 */
	void deleteCheckedItems(long multiId) {
		try {
			mDb.beginTransaction();

			String multiIdStr = Long.toString(multiId);

			mDb.execSQL("delete from " + TABLE_MANUAL_SORT
					+ " where " + KEY_ITEM_ID + " in (select " + KEY_ID
					+ " from " + TABLE_ITEMS + " where " + KEY_LIST_ID
					+ " in (select " + KEY_ID + " from " + TABLE_SHOPPING_LIST
					+ " where " + KEY_MULTI_ID + "=?) and " + KEY_STATUS
					+ "=1)", new String[] { multiIdStr });
			mDb.execSQL("delete from " + TABLE_ITEMS
					+ " where " + KEY_LIST_ID + " in (select " + KEY_ID
					+ " from " + TABLE_SHOPPING_LIST + " where " + KEY_MULTI_ID + "=?)"
					+ " and " + KEY_STATUS
					+ "=1", new String[] { multiIdStr });

			Cursor c = null;

			try {
				// Each list of the multi is refreshed so its cached size and price drop the
				// deleted items.
				c = getShoppingListForMulti(multiId, ID_COLUMN);
				int iId = c.getColumnIndex(KEY_ID);
				while (c.moveToNext()) {
					updateShoppingList(c.getLong(iId));
				}
				mDb.setTransactionSuccessful();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Updates an item and refreshes cached totals only when they can change: when price or qty was
	 * written or the item moved lists. Both the old and the new list are refreshed after a move.
	 */
	synchronized void editItem(long listId, long itemId, String item,
			float qty, String unit, String brand, int status, int priority,
			float price, Boolean spOffer, String userCat) {
		try {
			mDb.beginTransaction();
			long oldListId = listIdForItemId(itemId);
			ContentValues values = fillItemValues(listId, item, qty, unit,
					brand, status, priority, price, spOffer, userCat);
			mDb.update(TABLE_ITEMS, values, KEY_ID + "=?",
					new String[] { Long.toString(itemId) });
			if (values.containsKey(KEY_PRICE) || values.containsKey(KEY_QTY)
					|| listId != oldListId) {
				updateShoppingList(oldListId);
				if (listId != oldListId) {
					updateShoppingList(listId);
				}
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Copies the listed columns of one item into a new row in the same list. user_cat is not among
	 * them, and the list's cached size and price are not touched here.
	 */
	synchronized void cloneItem(long itemId) {
		String fromItem = " from " + TABLE_ITEMS + " where " + KEY_ID + "=?";
		mDb.execSQL(
				"insert into " + TABLE_ITEMS + " (" + KEY_LIST_ID + ","
						+ KEY_ITEM + "," + KEY_QTY + "," + KEY_UNIT + ","
						+ KEY_BRAND + "," + KEY_STATUS + "," + KEY_PRIORITY
						+ "," + KEY_PRICE + "," + KEY_SP_OFFER + ") select "
						+ KEY_LIST_ID + "," + KEY_ITEM + "," + KEY_QTY + ","
						+ KEY_UNIT + "," + KEY_BRAND + "," + KEY_STATUS + ","
						+ KEY_PRIORITY + "," + KEY_PRICE + "," + KEY_SP_OFFER
						+ fromItem, new String[] { Long.toString(itemId) });
	}

	/**
	 * -1 when the item does not exist.
	 */
	long listIdForItemId(long itemId) {
		try {
			return DatabaseUtils.longForQuery(mDb, "select " + KEY_LIST_ID + " from "
				+ TABLE_ITEMS + " where " + KEY_ID + "=?", new String[] { Long.toString(itemId) });
		} catch (SQLiteDoneException e) {
			return -1;
		}
	}

	/**
	 * The first list in the multi for that shop, or -1 when there is none.
	 */
	long listIdForShopIdInMulti(long multiId, long shopId) {
		try {
			return DatabaseUtils.longForQuery(mDb, "select " + KEY_ID + " from "
				+ TABLE_SHOPPING_LIST + " where " + KEY_MULTI_ID + "=?" + " and "
				+ KEY_SHOP_ID + "=? limit 1", new String[] { Long.toString(multiId), Long.toString(shopId) });
		} catch (SQLiteDoneException e) {
			return -1;
		}
	}

	/**
	 * Sets status on every item of every list in the multi; the value is bound as the string "1"
	 * or "0".
	 */
	void checkOrUncheckAllItems(long multiId, boolean check) {
		mDb.execSQL("update " + TABLE_ITEMS + " set " + KEY_STATUS + "=?"
				+ " where " + KEY_LIST_ID + " in (select " + KEY_ID + " from "
				+ TABLE_SHOPPING_LIST + " where " + KEY_MULTI_ID + "=?)",
				new String[] { check ? "1" : "0", Long.toString(multiId) });
	}

	/**
	 * A null status moves all items, true only checked ones, false only unchecked. The manual-sort
	 * rows of the items are deleted before they move; the source list is then refreshed.
	 */
	void moveItems(long multiId, long listId, Boolean status) {
		Cursor c = null;

		String clause;
		if (status == null) {
			clause = EMPTY_STRING;
		} else if (status) {
			clause = " and " + KEY_STATUS + "=1";
		} else {
			clause = " and " + KEY_STATUS + "=0";
		}

		try {
			c = getShoppingListForMulti(multiId, ID_COLUMN);
			if (c != null) {
				int iId = c.getColumnIndex(KEY_ID);
				ContentValues values = new ContentValues();
				while (c.moveToNext()) {
					long fromId = c.getLong(iId);
					values.put(KEY_LIST_ID, listId);

					// Manual-sort rows of the items about to move are deleted first, while the
					// items still carry the old list_id the sub-select filters on.
					mDb.execSQL("delete from " + TABLE_MANUAL_SORT
							+ " where " + KEY_ITEM_ID + " in (select " + KEY_ID
							+ " from " + TABLE_ITEMS + " where " + KEY_LIST_ID
							+ "=" + fromId + clause + ")");
					mDb.update(TABLE_ITEMS, values, KEY_LIST_ID + "=" + fromId
							+ clause, null);

					updateShoppingList(fromId);
				}
				// Refreshed after the loop so its cached totals include every moved item.
				updateShoppingList(listId);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Moves the item to the first list of the target multi as chosen by firstListIdForMulti, drops
	 * its manual-sort row and refreshes the lists involved. The source list is refreshed once when
	 * it is also the target.
	 */
	void moveItem(long fromListId, long toMultiId, long itemId) {
		ContentValues values = new ContentValues();

		long listId = firstListIdForMulti(toMultiId);

		mDb.beginTransaction();
		try {
			values.put(KEY_LIST_ID, listId);
			String itemIdStr = Long.toString(itemId);

			mDb.update(TABLE_ITEMS, values, KEY_ID + "=?",
					new String[] { itemIdStr });
			mDb.delete(TABLE_MANUAL_SORT, KEY_ITEM_ID + "=?",
					new String[] { itemIdStr });
			updateShoppingList(fromListId);
			if (fromListId != listId) {
				updateShoppingList(listId);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Moves an item to another list, carrying its manual-sort row along by updating that row's
	 * list_id, then refreshes both lists.
	 */
	void moveItemInMulti(long toListId, long itemId) {
		long listId = listIdForItemId(itemId);

		ContentValues values = new ContentValues(2);
		values.put(KEY_LIST_ID, toListId);

		mDb.beginTransaction();
		try {
			String itemIdStr = Long.toString(itemId);
			mDb.update(TABLE_ITEMS, values, KEY_ID + "=?",
					new String[] { itemIdStr });
			mDb.update(TABLE_MANUAL_SORT, values, KEY_ITEM_ID + "=?",
					new String[] { itemIdStr });
			updateShoppingList(toListId);
			updateShoppingList(listId);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Removes a multi with its lists, their items and its manual-sort rows, joining an open
	 * transaction if there is one. Items go first, because their delete selects lists by multi_id.
	 */
	void deleteMulti(long id) {
		boolean inTransaction = mDb.inTransaction();

		if (!inTransaction) {
			mDb.beginTransaction();
		}

		try {
			String multiIdStr = Long.toString(id);

			mDb.delete(TABLE_ITEMS, KEY_LIST_ID + " in (select " + KEY_ID
					+ " from " + TABLE_SHOPPING_LIST + " where " + KEY_MULTI_ID
					+ "=?)", new String[] { multiIdStr });
			mDb.delete(TABLE_SHOPPING_LIST, KEY_MULTI_ID + "=?",
					new String[] { multiIdStr });
			mDb.delete(TABLE_MULTI, KEY_ID + "=?", new String[] { multiIdStr });
			mDb.delete(TABLE_MANUAL_SORT, KEY_MULTI_ID + "=?",
					new String[] { multiIdStr });
			if (!inTransaction) {
				mDb.setTransactionSuccessful();
			}
		} finally {
			if (!inTransaction) {
				mDb.endTransaction();
			}
		}
	}

	/**
	 * Removes one list with its items and manual-sort rows. The multi row and the other lists
	 * stay.
	 */
	void deleteMultiSubList(long id) {
		try {
			mDb.beginTransaction();
			String idStr = Long.toString(id);
			
			mDb.delete(TABLE_ITEMS, KEY_LIST_ID + "=?",
					new String[] { idStr });
			mDb.delete(TABLE_SHOPPING_LIST, KEY_ID + "=?",
					new String[] { idStr });
			mDb.delete(TABLE_MANUAL_SORT,
					KEY_LIST_ID + "=?", new String[] { idStr });
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Inserts an empty row, so the new multi has only its id and the default added_to_storeroom of
	 * 0.
	 */
	long createMulti() {
		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(mDb,
				TABLE_MULTI);
		try {
			return ih.insert(new ContentValues(1));
		} finally {
			ih.close();
		}
	}

	/**
	 * Moves every list of the multi except the first returned by the query into a new multi of its
	 * own, carrying its manual-sort rows along. One transaction covers the whole split.
	 */
	void splitMulti(long multiId) {
		long id;

		mDb.beginTransaction();

		Cursor c = null;

		try {
			c = mDb.rawQuery("select " + KEY_ID + " from "
					+ TABLE_SHOPPING_LIST + " where " + KEY_MULTI_ID + "=?",
					new String[] { Long.toString(multiId) });

			// the first list stays in the original multi
			if (c.moveToFirst()) {
				int iId = c.getColumnIndex(KEY_ID);
				ContentValues values = new ContentValues(2);
				while (c.moveToNext()) {
					id = c.getLong(iId);
					// A fresh multi for each later list; values is reused, so each update writes
					// the new id.
					values.put(KEY_MULTI_ID, createMulti());
					mDb.update(TABLE_MANUAL_SORT, values,
							KEY_LIST_ID + "=?", new String[] { Long.toString(id) });
					updateShoppingList(id, values);
				}
			}
			mDb.setTransactionSuccessful();
		} finally {
			if (c != null) {
				c.close();
			}
			mDb.endTransaction();
		}
	}

	/**
	 * Moves one list and its manual-sort rows into a newly created multi, without a transaction.
	 */
	void splitOffList(long id) {
		long multiId = createMulti();

		ContentValues values = new ContentValues(2);

		values.put(KEY_MULTI_ID, multiId);
		
		String idStr = Long.toString(id);

		mDb.update(TABLE_SHOPPING_LIST, values, KEY_ID + "=?",
				new String[] { idStr });
		mDb.update(TABLE_MANUAL_SORT, values, KEY_LIST_ID + "=?",
				new String[] { idStr });
	}

	/**
	 * Moves all lists and manual-sort rows of secondId into multiId and deletes the now empty
	 * second multi, all in one transaction.
	 */
	void mergeMultis(long multiId, long secondId) {
		mDb.beginTransaction();

		try {
			ContentValues values = new ContentValues(2);

			values.put(KEY_MULTI_ID, multiId);

			String idStr = Long.toString(secondId);
			
			mDb.update(TABLE_SHOPPING_LIST, values, KEY_MULTI_ID
					+ "=?", new String[] { idStr });
			mDb.update(TABLE_MANUAL_SORT, values,
					KEY_MULTI_ID + "=?", new String[] { idStr });
			mDb.delete(TABLE_MULTI, KEY_ID + "=?", new String[] { idStr });
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Ordered by earliest shopping date, ascending, with one multi left out.
	 */
	Cursor queryMultis(long omit) {
		return queryMultis(0, false, omit);
	}

	public Cursor queryMultis(Integer sort, boolean order) {
		return queryMultis(sort, order, -1);
	}

	/**
	 * Returns each multi with its number of lists as size. sort 1 orders by the lists' total item
	 * count, 2 by their total price, 3 by the smallest shop id, and any other value by the
	 * earliest shopping date. omit is excluded; -1 excludes nothing.
	 */
	Cursor queryMultis(Integer sort, boolean order, long omit) {
		String sortS;

		switch (sort) {
		case 1:
			sortS = "total(" + KEY_SIZE + ")";
			break;
		case 2:
			sortS = "total(" + KEY_PRICE + ")";
			break;
		case 3:
			sortS = "min(" + KEY_SHOP_ID + ")";
			break;
		default:
			sortS = "min(" + KEY_DATE_SHOPPING + ")";
			break;
		}

		return mDb.rawQuery(
				"select " + KEY_ID
						+ ","
						+ "(select count(1) from " + TABLE_SHOPPING_LIST + " where "
						+ KEY_MULTI_ID + "=" + TABLE_MULTI + "." + KEY_ID
						+ ") as " + KEY_SIZE + " from " + TABLE_MULTI + " where "
						+ KEY_ID + "<>? " + "order by " + "(select " + sortS
						+ " from " + TABLE_SHOPPING_LIST + " where "
						+ KEY_MULTI_ID + "=" + TABLE_MULTI + "."
						+ KEY_ID + ")" + (order ? " asc" : " desc"),
				new String[] { Long.toString(omit) });
	}

	/**
	 * Multis not yet flagged as added to the storeroom, newest shopping date first, with the list
	 * count as size.
	 */
	public Cursor queryMultisNotStored() {
		return mDb.rawQuery(
				"select " + KEY_ID
						+ ","
						+ "(select count(1) from " + TABLE_SHOPPING_LIST + " where "
						+ KEY_MULTI_ID + "=" + TABLE_MULTI + "." + KEY_ID
						+ ") as " + KEY_SIZE + " from " + TABLE_MULTI + " where "
						+ KEY_ADDED_TO_STOREROOM + "=" + "0" + " order by "
						+ "(select min(" + KEY_DATE_SHOPPING
						+ ") from " + TABLE_SHOPPING_LIST + " where "
						+ KEY_MULTI_ID + "=" + TABLE_MULTI + "."
						+ KEY_ID + ") desc", null);
	}

	/**
	 * All columns of the multi's lists, newest shopping date first.
	 */
	Cursor queryListsForMulti(long multiId) {
		return mDb
				.rawQuery("select * from " + TABLE_SHOPPING_LIST
						+ " where " + KEY_MULTI_ID + "=?"
						+ " order by " + KEY_DATE_SHOPPING + " desc",
						new String[] { Long.toString(multiId) });
	}

	/**
	 * total(1) counts the items of all lists in the multi and returns 0.0 for none, so there is
	 * always a value to read.
	 */
	synchronized int queryItemCountForMulti(long multiId) {
		long count;
		SQLiteStatement st = mQueryItemCountForMulti;
		if (st == null) {
			st = mDb.compileStatement("select total(1) from " + TABLE_ITEMS
					+ " where " + KEY_LIST_ID + " in (select " + KEY_ID
					+ " from " + TABLE_SHOPPING_LIST + " where " + KEY_MULTI_ID + "=?)");
			mQueryItemCountForMulti = st;
		}
		st.bindLong(1, multiId);
		count = st.simpleQueryForLong();

		return (int) count;
	}

	/**
	 * Lists of the multi whose shop differs from shopId.
	 */
	Cursor queryShopsForMulti(long multiId, long shopId) {
		return mDb
				.rawQuery("select " + KEY_ID + "," + KEY_SHOP_ID + " from "
						+ TABLE_SHOPPING_LIST + " where " + KEY_MULTI_ID + "=?"
						+ " and " + KEY_SHOP_ID + "<>?", new String[] {
						Long.toString(multiId), Long.toString(shopId) });
	}

	/**
	 * Moves the item to the first list in the multi whose id differs from to, then refreshes to
	 * and the list that otherListIdForMulti returns for it.
	 */
	void switchShopForMulti(long multiId, long itemId, long to) {
		String multiIdStr = Long.toString(multiId);
		String toStr = Long.toString(to);
		String itemIdStr = Long.toString(itemId);

		mDb.execSQL("update " + TABLE_ITEMS + " set " + KEY_LIST_ID
				+ "=(select " + KEY_ID + " from " + TABLE_SHOPPING_LIST
				+ " where " + KEY_MULTI_ID + "=? and " + KEY_ID
				+ "<>? limit 1)" + " where " + KEY_ID + "=?", new String[] {
				multiIdStr, toStr, itemIdStr });

		updateShoppingList(to);
		updateShoppingList(otherListIdForMulti(multiId, to));
	}

	/**
	 * Returns the first matching row SQLite produces, since the query has no order by; -1 when the
	 * multi has no list.
	 */
	long firstListIdForMulti(long multiId) {
		long s;
		SQLiteStatement st = mFirstListIdForMulti;
		if (st == null) {
			st = mDb.compileStatement("select " + KEY_ID + " from "
					+ TABLE_SHOPPING_LIST + " where " + KEY_MULTI_ID + "=?"
					+ " limit 1");
			mFirstListIdForMulti = st;
		}
		
		st.bindLong(1, multiId);
		try {
			s = st.simpleQueryForLong();
		} catch (SQLiteDoneException e) {
			s = -1;
		}
		
		return s;
	}

	/**
	 * No exception is caught here, so a multi without another list makes longForQuery throw
	 * SQLiteDoneException to the caller.
	 */
	long otherListIdForMulti(long multiId, long toId) {
		return DatabaseUtils.longForQuery(mDb, "select " + KEY_ID + " from "
				+ TABLE_SHOPPING_LIST + " where " + KEY_MULTI_ID + "=?"
				+ " and " + KEY_ID + "<>? limit 1",
				new String[] {
						Long.toString(multiId), Long.toString(toId) });
	}

	int listsInMulti(long multiId) {
		return (int) DatabaseUtils.longForQuery(mDb, "select total(1) from "
				+ TABLE_SHOPPING_LIST + " where " + KEY_MULTI_ID + "=?",
				new String[] { Long.toString(multiId) });
	}

	/**
	 * A missing list counts as using dates (true).
	 */
	boolean getListUsesDate(long listId) {
		long s;
		SQLiteStatement st = mListUsesDate;
		if (st == null) {
			st = mDb.compileStatement("select " + KEY_USE_DATES + " from " + TABLE_SHOPPING_LIST + " where " + KEY_ID + "=?");
			mListUsesDate = st;
		}
		
		st.bindLong(1, listId);
		try {
			s = st.simpleQueryForLong();
		} catch (SQLiteDoneException e) {
			s = 1;
		}
		
		return 1 == s;
	}

	/**
	 * 0 when the list does not exist.
	 */
	synchronized long getShoppingDate(long id) {
		long l;
		
		try {
			l = DatabaseUtils.longForQuery(mDb, "select " + KEY_DATE_SHOPPING + " from "
					+ TABLE_SHOPPING_LIST + " where " + KEY_ID + "=?", new String[] { Long.toString(id) });
		} catch (SQLiteDoneException e) {
			l = 0;
		}
		
		return l;
	}

	/**
	 * Deletes every multi inside one outer transaction. deleteMulti sees that transaction and
	 * joins it instead of committing each multi on its own.
	 */
	void deleteAllLists() {
		Cursor c = queryMultis(NO_ENTRY_ID);
		
		try {
			if (c.moveToFirst()) {
				try {
					mDb.beginTransaction();
					int iId = c.getColumnIndex(KEY_ID);
					do {
						deleteMulti(c.getLong(iId));
					} while (c.moveToNext());
					mDb.setTransactionSuccessful();
				} finally {
					mDb.endTransaction();
				}
			}
		} finally {
			c.close();
		}
	}

	/**
	 * New lists without an explicit shop get the placeholder shop NO_SHOP_ID.
	 */
	long createShoppingList(long multi, long date, boolean useDate) {
		return createShoppingList(multi, date, useDate, NO_SHOP_ID);
	}

	/**
	 * Inserts a list with zeroed cached totals and the reminder turned off; the reminder date
	 * starts equal to the shopping date. A SQLException is reported silently through ACRA and
	 * gives -1.
	 */
	long createShoppingList(long multi, long date, boolean useDate, long shopId) {
		SQLiteDatabase db = mDb;

		ContentValues values = new ContentValues();
		boolean inTransaction = db.inTransaction();
		if (!inTransaction) {
			db.beginTransaction();
		}
		long rowId = -1;
		try {
			values.put(KEY_MULTI_ID, multi);
			values.put(KEY_SHOP_ID, shopId);
			values.put(KEY_USE_DATES, useDate);
			values.put(KEY_DATE_SHOPPING, date);
			values.put(KEY_USE_REMINDER, false);
			values.put(KEY_DATE_REMINDER, date);
			values.put(KEY_SIZE, 0);
			values.put(KEY_PRICE, (float) 0);
			rowId = db.insert(TABLE_SHOPPING_LIST, null, values);
			if (!inTransaction) {
				db.setTransactionSuccessful();
			}
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleSilentException(e);
			rowId = -1;
		} finally {
			if (!inTransaction) {
				db.endTransaction();
			}
		}
		return rowId;
	}

	/**
	 * Recomputes the cached total price (sum of price times qty) and item count of a list and
	 * writes them to its row. With the seed items 2.99x1, 0.99x4 and 0.79x0.33 this gives size 3
	 * and price about 7.21. The list's rebate is not applied here.
	 */
	private void updateShoppingList(long listId) {
		ContentValues values = new ContentValues();
		String idStr = Long.toString(listId);
		
		String s = DatabaseUtils.stringForQuery(mDb, "select sum(" + KEY_PRICE
				+ "*" + KEY_QTY + ") from "
				+ TABLE_ITEMS + " where " + KEY_LIST_ID + "=?",
				new String[] { idStr });
		long size = DatabaseUtils.longForQuery(mDb,
				"select count(1) from " + TABLE_ITEMS + " where "
						+ KEY_LIST_ID + "=?", new String[] { idStr });

		values.put(KEY_SIZE, size);
		// sum() returns NULL for a list with no items, which is stored as "0".
		if (s == null) {
			s = "0";
		}
		values.put(KEY_PRICE, s);

		updateShoppingList(listId, values);
	}

	/**
	 * NO_ENTRY_ID as the date keeps the stored date and changes only the use-dates flag.
	 */
	void updateShoppingDate(long id, long date, boolean useDate) {
		ContentValues values = new ContentValues(3);
		if (date != NO_ENTRY_ID) {
			values.put(KEY_DATE_SHOPPING, date);
		}
		values.put(KEY_USE_DATES, useDate);
		mDb.update(TABLE_SHOPPING_LIST, values, KEY_ID + "=?",
				new String[] { Long.toString(id) });
	}

	/**
	 * Writes the given columns to one list row by id; also used on its own to set shop or multi
	 * ids.
	 */
	void updateShoppingList(long id, ContentValues values) {
		mDb.update(TABLE_SHOPPING_LIST, values, KEY_ID + "=?",
				new String[] { Long.toString(id) });
	}

	Cursor getShoppingList(long id) {
		return mDb.query(TABLE_SHOPPING_LIST, null, KEY_ID + "=" + id, null, null,
				null, null);
	}

	Cursor getShoppingListForMulti(long multiId) {
		return getShoppingListForMulti(multiId, null);
	}

	Cursor getShoppingListForMulti(long multiId, String[] projection) {
		return mDb
				.query(TABLE_SHOPPING_LIST, projection, KEY_MULTI_ID + "=" + multiId, null, null,
						null, null);
	}

	Cursor getShoppingListsWithShopId(long shopId) {
		return mDb.rawQuery("select * from " + TABLE_SHOPPING_LIST
								+ " where " + KEY_SHOP_ID + "=?"
								+ " order by " + KEY_DATE_SHOPPING + " desc",
				new String[] { Long.toString(shopId) });
	}

	Cursor getItemsOfList(long id) {
		return mDb.rawQuery("select " + KEY_ITEM + " from " + TABLE_ITEMS + " where "
				+ KEY_LIST_ID + "=?", new String[] { Long.toString(id) });
	}

	Cursor getShoppingLists(Integer sort, boolean order) {
		return getShoppingLists(sort, order, NO_ENTRY_ID);
	}

	/**
	 * sort 1 orders by the cached item count, 2 by the cached price, anything else by shopping
	 * date. omit excludes one list id unless it is NO_ENTRY_ID.
	 */
	Cursor getShoppingLists(Integer sort, boolean order, long omit) {
		String sortS;
		switch (sort) {
		case 1:
			sortS = KEY_SIZE;
			break;
		case 2:
			sortS = KEY_PRICE;
			break;
		default:
			sortS = KEY_DATE_SHOPPING;
			break;
		}
		String query;
		if (omit == NO_ENTRY_ID) {
			query = null;
		} else {
			query = KEY_ID + "<>" + omit;
		}
		return mDb.query(TABLE_SHOPPING_LIST, null, query, null, null, null, sortS
				+ (order ? " asc" : " desc"));
	}

	Cursor getShoppingListIds() {
		return mDb.rawQuery("select " + KEY_ID + " from "
				+ TABLE_SHOPPING_LIST, null);
	}

	/**
	 * sort codes: 1 priority, 2 status, 3 price, 4 user category at shopId, 5 line total, 6
	 * category name, 7 manual position, anything else item name. Every code except the default
	 * adds item name as a second key. hideChecked keeps only status 0, and limit -1 means no
	 * limit.
	 */
	Cursor getListItems(long id, Integer sort, boolean order, long shopId, boolean hideChecked, int limit) {
		String sortS, sortS2 = KEY_ITEM;
		switch (sort) {
		case 1:
			sortS = KEY_PRIORITY;
			break;
		case 2:
			sortS = KEY_STATUS;
			break;
		case 3:
			sortS = KEY_PRICE;
			break;
		case 4:
			sortS = KEY_USER_CAT;
			break;
		case 5:
			sortS = ORDER_TOTAL_PRICE;
			break;
		case 6:
			sortS = KEY_CATEGORY_ID;
			break;
		case 7:
			sortS = KEY_POSITION;
			break;
		default:
			sortS = KEY_ITEM;
			sortS2 = null;
			break;
		}

		String listId = Long.toString(id);
		String statusS = EMPTY_STRING;
		if (hideChecked) {
			statusS = " and " + KEY_STATUS + "=0 ";
		}
		
		String limitS = limit == -1 ? EMPTY_STRING : " limit " + limit;
		String sortS3 = sortS2 == null ? EMPTY_STRING : ("," + sortS2);
		
		// Category, manual position and user category need sub-selects in the order by, so they
		// are built as raw queries; the other codes are plain columns passed to query().
		if (sortS.equals(KEY_CATEGORY_ID)) {
			return mDb.rawQuery("select * from " + TABLE_ITEMS
					+ " where " + KEY_LIST_ID + "=? " + statusS + "order by "
					+ "(select " + KEY_NAME + " from " + TABLE_CATEGORIES
					+ " where " + KEY_ID + "=(select " + KEY_CATEGORY_ID
					+ " from " + TABLE_GOODS + " where " + TABLE_ITEMS + "."
					+ KEY_ITEM + "=" + TABLE_GOODS + "." + KEY_NAME + ")" + ")"
					+ (order ? " asc" : " desc") + sortS3 + limitS,
					new String[] { listId });
		} else if (sortS.equals(KEY_POSITION)) {
			return mDb.rawQuery("select * from " + TABLE_ITEMS
					+ " where " + KEY_LIST_ID + "=? " + statusS + "order by "
					+ "(select " + KEY_POSITION + " from " + TABLE_MANUAL_SORT
					+ " where " + KEY_ITEM_ID + "=" + TABLE_ITEMS + "." + KEY_ID
					+ ")" + (order ? " asc" : " desc") + sortS3 + limitS,
					new String[] { listId });
		} else if (sortS.equals(KEY_USER_CAT)) {
			// The shop id is the second bound argument because its placeholder follows the list id
			// placeholder in the SQL text.
			return mDb.rawQuery("select * from " + TABLE_ITEMS
					+ " where " + KEY_LIST_ID + "=? " + statusS + "order by "
					+ "(select " + KEY_USER_CAT + " from " + TABLE_USER_CATS
					+ " where " + KEY_SHOP_ID + "=? and " + KEY_GOOD_ID + "=(" + "select " + KEY_ID + " from "
					+ TABLE_GOODS + " where " + KEY_NAME + "=" + TABLE_ITEMS + "." + KEY_ITEM + ")" + ")"
					+ (order ? " asc " : " desc ") + sortS3 + limitS,
					new String[] { listId, Long.toString(shopId) });
		}

		return mDb.query(TABLE_ITEMS, null, KEY_LIST_ID + "=?" + statusS,
				new String[] { listId }, null, null,
				sortS + (order ? " asc" : " desc") + sortS3 + limitS);
	}

	/**
	 * 0 when the list does not exist.
	 */
	int getListRebate(long id) {
		long l;
		
		try {
			l = DatabaseUtils.longForQuery(mDb, "select " + KEY_REBATE + " from "
				+ TABLE_SHOPPING_LIST + " where " + KEY_ID + "=?", new String[] { Long.toString(id) });
		} catch (SQLiteDoneException e) {
			l = 0;
		}
		
		return (int) l;
	}

	/**
	 * Number of manual-sort rows stored for the multi.
	 */
	int manualSortEntries(long id) {
		long l;

		try {
			l = DatabaseUtils.longForQuery(mDb, "select sum(1) from " + TABLE_MANUAL_SORT
				+ " where " + KEY_MULTI_ID + "=?", new String[] { Long.toString(id) });
		} catch (SQLiteDoneException e) {
			l = 0;
		}

		return (int) l;
	}

	/**
	 * Rebuilds the manual order of a multi: the current items are read in manual-position order
	 * with name as the tie-break, numbered from 0, and written back as fresh manual-sort rows in
	 * one transaction.
	 */
	void initManualSort(long multiId) {
		SQLiteDatabase db = mDb;

		Cursor c = getListItemsForMulti(multiId, 7,
				true, false);

		db.beginTransaction();

		try {
			// The rows are copied into memory before the delete, because the cursor's ordering
			// reads the very manual-sort rows that are then replaced.
			ArrayList<long[]> idsAndListId = new ArrayList<long[]>(
					c.getCount());

			long[] idAndListId;
			int iId = c.getColumnIndex(KEY_ID);
			int iListId = c.getColumnIndex(KEY_LIST_ID);
			int position = 0;

			while (c.moveToNext()) {
				idAndListId = new long[3];

				idAndListId[0] = c.getLong(iListId);
				idAndListId[1] = c.getLong(iId);
				idAndListId[2] = position++;

				idsAndListId.add(idAndListId);
			}

			String multiIdStr = Long.toString(multiId);

			db.delete(TABLE_MANUAL_SORT, KEY_MULTI_ID + "=?",
					new String[] { multiIdStr });

			ContentValues values = new ContentValues();
			values.put(KEY_MULTI_ID, multiId);

			DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db,
					TABLE_MANUAL_SORT);

			try {
				for (long[] longs : idsAndListId) {
					values.put(KEY_LIST_ID, longs[0]);
					values.put(KEY_ITEM_ID, longs[1]);
					values.put(KEY_POSITION, (int) longs[2]);
					ih.insert(values);
				}
			} finally {
				ih.close();
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			if (c != null) {
				c.close();
			}
		}
	}

	Cursor getManualSort(long multiId) {
		return mDb.rawQuery("select " + KEY_LIST_ID + "," + KEY_ITEM_ID
				+ " from " + TABLE_MANUAL_SORT
				+ " where " + KEY_MULTI_ID + "=?" + " order by "
				+ KEY_POSITION, new String[] { Long.toString(multiId) });
	}

	/**
	 * The map goes from a key to an ordered list of item ids, and each item's position becomes its
	 * index. For {key: [12, 7, 30]}, item 12 gets 0, 7 gets 1 and 30 gets 2. Items without a
	 * manual-sort row match no row and stay unchanged.
	 */
	void updateManualSort(long multiId, HashMap<Long, ArrayList<Long>> ids) {
		SQLiteDatabase db = mDb;

		db.beginTransaction();

		try {
			ContentValues values = new ContentValues();

			String[] idsArgs = new String[1];

			ArrayList<Long> idList;
			long id;
			int size;
			for (Entry<Long, ArrayList<Long>> entry : ids.entrySet()) {
				idList = entry.getValue();
				size = idList.size();

				for (int i = 0; i < size; i++) {
					id = idList.get(i);
					idsArgs[0] = Long.toString(id);
					values.put(KEY_POSITION, i);
					db.update(TABLE_MANUAL_SORT, values, KEY_ITEM_ID + "=?",
							idsArgs);
				}
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Same sort codes as getListItems, across all lists of the multi and with no limit. For code
	 * 4, each item's category is looked up for the shop of its own list.
	 */
	public Cursor getListItemsForMulti(long multiId, Integer sort,
			boolean order, boolean hideChecked) {
		String sortS, sortS2 = KEY_ITEM;
		switch (sort) {
		case 1:
			sortS = KEY_PRIORITY;
			break;
		case 2:
			sortS = KEY_STATUS;
			break;
		case 3:
			sortS = KEY_PRICE;
			break;
		case 4:
			sortS = KEY_USER_CAT;
			break;
		case 5:
			sortS = ORDER_TOTAL_PRICE;
			break;
		case 6:
			sortS = KEY_CATEGORY_ID;
			break;
		case 7:
			sortS = KEY_POSITION;
			break;
		default:
			sortS = KEY_ITEM;
			sortS2 = null;
		}

		String statusS = EMPTY_STRING;
		if (hideChecked) {
			statusS = " and " + KEY_STATUS + "=0 ";
		}
		
		String sortS3 = sortS2 == null ? EMPTY_STRING : ("," + sortS2);
		
		String multiIdS = Long.toString(multiId);

		if (sortS.equals(KEY_CATEGORY_ID)) {
			return mDb.rawQuery("select * from " + TABLE_ITEMS
					+ " where " + KEY_LIST_ID + " in " + "(select " + KEY_ID
					+ " from " + TABLE_SHOPPING_LIST + " where "
					+ KEY_MULTI_ID + "=?) " + statusS + "order by "
					+ "(select " + KEY_NAME + " from " + TABLE_CATEGORIES
					+ " where " + KEY_ID + "=(select " + KEY_CATEGORY_ID
					+ " from " + TABLE_GOODS + " where " + TABLE_ITEMS + "."
					+ KEY_ITEM + "=" + TABLE_GOODS + "." + KEY_NAME + ")" + ")"
					+ (order ? " asc" : " desc") + sortS3,
					new String[] { multiIdS });
		} else if (sortS.equals(KEY_POSITION)) {
			return mDb.rawQuery("select * from " + TABLE_ITEMS
					+ " where " + KEY_LIST_ID + " in " + "(select " + KEY_ID
					+ " from " + TABLE_SHOPPING_LIST + " where "
					+ KEY_MULTI_ID + "=?) " + statusS + "order by "
					+ "(select " + KEY_POSITION + " from "
					+ TABLE_MANUAL_SORT + " where " + KEY_ITEM_ID + "="
					+ TABLE_ITEMS + "." + KEY_ID + ")"
					+ (order ? " asc" : " desc") + sortS3,
					new String[] { multiIdS });
		} else if (sortS.equals(KEY_USER_CAT)) {
			return mDb.rawQuery("select * from " + TABLE_ITEMS
					+ " where " + KEY_LIST_ID + " in " + "(select " + KEY_ID
					+ " from " + TABLE_SHOPPING_LIST + " where "
					+ KEY_MULTI_ID + "=?) " + statusS + "order by "
					+ "(select " + KEY_USER_CAT + " from " + TABLE_USER_CATS
					+ " where " + KEY_SHOP_ID + "=(select " + KEY_SHOP_ID + " from " + TABLE_SHOPPING_LIST
					+ " where " + KEY_ID + "=" + TABLE_ITEMS + "." + KEY_LIST_ID + ") and " + KEY_GOOD_ID + "=(" + "select " + KEY_ID + " from "
					+ TABLE_GOODS + " where " + KEY_NAME + "=" + TABLE_ITEMS + "." + KEY_ITEM + ")" + ")"
					+ (order ? " asc " : " desc ") + sortS3,
					new String[] { multiIdS });
		}

		return mDb.query(TABLE_ITEMS, null, KEY_LIST_ID + " in " + "(select " + KEY_ID + " from "
				+ TABLE_SHOPPING_LIST + " where " + KEY_MULTI_ID + "=?) " + statusS,
				new String[] { multiIdS }, null, null,
				sortS + (order ? " asc" : " desc") + sortS3);
	}

	long addWishlistItem(String item) {
		ContentValues values = new ContentValues();
		values.put(KEY_ITEM, item);
		return mDb.insert(TABLE_WISHLIST, null, values);
	}

	Cursor queryWishlist() {
		return mDb.rawQuery("select * from " + TABLE_WISHLIST
				+ " order by " + KEY_ITEM, null);
	}

	void updateWishlistItem(long id, String item) {
		ContentValues values = new ContentValues();
		values.put(KEY_ITEM, item);
		mDb.update(TABLE_WISHLIST, values, KEY_ID + "=?",
				new String[] { Long.toString(id) });
	}

	void deleteWishlistItem(long id) {
		mDb.delete(TABLE_WISHLIST, KEY_ID + "=?", new String[] { Long.toString(id) });
	}

    /**
     * Registers item, unit and brand names first, so the good id lookup that follows finds the
     * good even when it is new.
     */
    private ContentValues storeroomItemsToCV(long shelveId, String item, float qty,
            String unit, String brand, long storeDate, long useByDate) {

		addNameEntry(TABLE_GOODS, item);
		addNameEntry(TABLE_UNITS, unit);
		addNameEntry(TABLE_BRANDS, brand);
		
		ContentValues values = new ContentValues(7);
		values.put(KEY_SHELVE_ID, shelveId);
		values.put(KEY_GOOD_ID, idForName(TABLE_GOODS, item));
		values.put(KEY_QTY, qty);
		values.put(KEY_UNIT, unit);
		values.put(KEY_BRAND, brand);
		values.put(KEY_USE_BY_DATE, useByDate);
		values.put(KEY_DATE_SHOPPING, storeDate);

		return values;
	}
	
	/**
	 * Returns the new storeroom row id, or -1 when the insert fails.
	 */
	public long addStoreroomItem(long shelveId, String item, float qty,
			String unit, String brand, long storeDate, long useByDate) {
		return mDb.insert(TABLE_STOREROOM, null, storeroomItemsToCV(shelveId, item, qty, unit, brand, storeDate, useByDate));
	}

	void editStoreroomItem(long itemId, long shelveId, String item, float qty,
			String unit, String brand, long storeDate, long useByDate) {
		mDb.update(TABLE_STOREROOM, storeroomItemsToCV(shelveId, item, qty, unit, brand, storeDate, useByDate), KEY_ID + "=?",
				new String[] { Long.toString(itemId) });
	}
	
	void editStoreroomItemShelve(long itemId, long shelveId) {
		ContentValues vals = new ContentValues(1);
		vals.put(KEY_SHELVE_ID, shelveId);
		mDb.update(TABLE_STOREROOM, vals, KEY_ID + "=?",
				new String[] { Long.toString(itemId) });
	}

	void deleteStoreroomItem(long id) {
		mDb.delete(TABLE_STOREROOM, KEY_ID + "=?", new String[] { Long.toString(id) });
	}

	/**
	 * sort 1 orders by use-by date; any other value orders by good name.
	 */
	Cursor queryStoreroom(long shelveId, int sort, boolean order) {
		String ascDesc = (order ? " ASC" : " DESC");
		String sortS = sort != 1 ? KEY_NAME : KEY_USE_BY_DATE;
		return mDb.rawQuery("select " + KEY_ID + "," + "(select " + KEY_NAME
				+ " from " + TABLE_GOODS + " where " + TABLE_GOODS + "."
				+ KEY_ID + "=" + TABLE_STOREROOM + "." + KEY_GOOD_ID + ") as "
				+ KEY_NAME + "," + KEY_QTY + "," + KEY_UNIT + "," + KEY_BRAND
				+ "," + KEY_SHELVE_ID + "," + KEY_USE_BY_DATE + ","
				+ KEY_DATE_SHOPPING + " from " + TABLE_STOREROOM + " where "
				+ KEY_SHELVE_ID + "=?" + " order by " + sortS + ascDesc, new String[] { Long.toString(shelveId) });
	}

	long addStoreroomShelve(String name) {
		ContentValues vals = new ContentValues(1);
		vals.put(KEY_NAME, name);
		return mDb.insert(TABLE_STOREROOM_SHELVES, null, vals);
	}

	void changeStoreroomShelveName(long id, String name) {
		ContentValues vals = new ContentValues(1);
		vals.put(KEY_NAME, name);
		mDb.update(TABLE_STOREROOM_SHELVES, vals, KEY_ID + "=?", new String[] { Long.toString(id) });
	}

	/**
	 * null when the shelf does not exist.
	 */
	public String getStoreroomShelveName(long id) {
		String name = null;
		try {
			name = DatabaseUtils.stringForQuery(mDb, "select " + KEY_NAME + " from "
					+ TABLE_STOREROOM_SHELVES + " where " + KEY_ID + "=?",
					new String[] { Long.toString(id) });
		} catch (SQLiteDoneException e) {
			name = null;
		}
		
		return name;
	}

	public Cursor queryStoreroomShelves() {
		return queryStoreroomShelves(-1);
	}

	/**
	 * Every shelf except the given id, ordered by name; -1 leaves none out.
	 */
	Cursor queryStoreroomShelves(long except) {
		return mDb.rawQuery("select * from " + TABLE_STOREROOM_SHELVES + " where "
				+ KEY_ID + "<>?" + " order by " + KEY_NAME,
				new String[] { Long.toString(except) });
	}
	
	/**
	 * Moves all items of one shelf to another, for example before a shelf is deleted.
	 */
	void moveStoreroomShelveItems(long fromId, long toId) {
		ContentValues vals = new ContentValues(1);
		vals.put(KEY_SHELVE_ID, toId);
		mDb.update(TABLE_STOREROOM, vals, KEY_SHELVE_ID + "=?", new String[] { Long.toString(fromId) });
	}

	long shelveIdForName(String name) {
		long id;
		
		try {
			id = DatabaseUtils.longForQuery(mDb, "select " + KEY_ID + " from "
					+ TABLE_STOREROOM_SHELVES + " where " + KEY_NAME + "=?",
					new String[] { name });
		} catch (SQLiteDoneException e) {
			id = -1;
		}
		
		return id;
	}

	/**
	 * Shelf of the newest storeroom entry (highest id) for the named good; -1 when the good has no
	 * entries.
	 */
	public long lastShelveIdForItemName(String name) {
		long id;
		long goodsId = idForName(TABLE_GOODS, name);
		
		try {
			id = DatabaseUtils.longForQuery(mDb, "select " + KEY_SHELVE_ID + " from "
					+ TABLE_STOREROOM + " where " + KEY_GOOD_ID + "=? order by " + KEY_ID + " desc",
					new String[] { Long.toString(goodsId) });
		} catch (SQLiteDoneException e) {
			id = -1;
		}
		
		return id;
	}
	
	/**
	 * The smallest shelf id, normally the default shelf created with the database.
	 */
	public long firstStoreroomShelveId() {
		long id;
		
		try {
			id = DatabaseUtils.longForQuery(mDb, "select min(" + KEY_ID + ") from " + TABLE_STOREROOM_SHELVES, null);
		} catch (SQLiteDoneException e) {
			id = -1;
		}
		
		return id;
	}

	/**
	 * Deleting a shelf also deletes every storeroom item on it; callers that want to keep them
	 * must call moveStoreroomShelveItems first.
	 */
	void deleteStoreroomShelve(long id) {
		mDb.delete(TABLE_STOREROOM_SHELVES, KEY_ID + "=?",
				new String[] { Long.toString(id) });
		mDb.delete(TABLE_STOREROOM, KEY_SHELVE_ID + "=?", new String[] { Long.toString(id) });
	}

    /**
     * Sets the flag that queryMultisNotStored filters on.
     */
    public void markMultiAsStored(long multiId) {
	    ContentValues vals = new ContentValues(1);
	    vals.put(KEY_ADDED_TO_STOREROOM, 1);
		mDb.update(TABLE_MULTI, vals, "_id=?", new String[]{Long.toString(multiId)});
    }

	/**
	 * Empty or null names are ignored and return -1. An existing name is rewritten in place, which
	 * for goods clears the removed flag, and its id is returned.
	 */
	synchronized long addNameEntry(String table, String name) {
		if (name == null || name.length() <= 0) {
			return -1;
		}

		// The lookup comes first, so the name is rewritten in place instead of hitting the unique
		// constraint with a second insert.
		long id = idForName(table, name);
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		if (table.equals(TABLE_GOODS)) {
			values.put(KEY_REMOVED, false);
		}
		
		if (id == -1) {
			return mDb.insert(table, null, values);
		} else {
			mDb.update(table, values, KEY_ID + "=?",
					new String[] { Long.toString(id) });
			return id;
		}
	}

	/**
	 * Goods are only flagged removed, and can return through addNameEntry. Rows of any other table
	 * are deleted. Ids of -1 are skipped.
	 */
	void deleteNameEntries(String table, long[] ids) {
		String[] idsArray = new String[1];

		if (table.equals(TABLE_GOODS)) {
			ContentValues vals = new ContentValues();
			vals.put(KEY_REMOVED, true);
			for (long id : ids) {
				if (id != -1) {
					idsArray[0] = Long.toString(id);
					mDb.update(table, vals, KEY_ID + "=?", idsArray);
				}
			}
		} else {
			for (long id : ids) {
				if (id != -1) {
					idsArray[0] = Long.toString(id);
					mDb.delete(table, KEY_ID + "=?", idsArray);
				}
			}
		}
	}

	/**
	 * Deletes goods flagged removed that have no price rows and no list item using their name, all
	 * in one transaction.
	 */
	void deleteGoodsUnused() throws SQLException {
		SQLiteDatabase db = mDb;
		Cursor c = null;
		try {
			db.beginTransaction();
			c = getGoodsRemovedTable();
			if (c.getCount() > 0) {
				long id;
				String name;
				while (c.moveToNext()) {
					id = c.getLong(0);
					name = c.getString(1);
					Cursor e = null;
					try {
						e = db.rawQuery("select " + KEY_ID + " from "
								+ TABLE_EXTRA_INFO + " where " + KEY_GOOD_ID
								+ "=" + id, null);
						

						if (!e.moveToFirst()) {
							long itemCount = DatabaseUtils
									.longForQuery(
											db,
											"select count(1) from "
													+ TABLE_ITEMS
													+ " where " + KEY_ITEM
													+ "=?", new String[] { String.valueOf(name) });

							if (itemCount == 0) {
								db.delete(TABLE_GOODS, KEY_ID + "=" + id, null);
							}
						}
					} finally {
						if (e != null) {
							e.close();
						}
					}
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Caches one compiled statement per table name, because the table has to be part of the SQL
	 * text. Returns NO_ENTRY_ID when the name is absent.
	 */
	public synchronized long idForName(String table, String name) {
		if (mIdForNameStatements == null) {
			mIdForNameStatements = new HashMap<String, SQLiteStatement>(3);
		}
		SQLiteStatement s = mIdForNameStatements.get(table);
		if (s == null) {
			s = mDb.compileStatement("select " + KEY_ID + " from " + table + " where " + KEY_NAME + "=?");
			mIdForNameStatements.put(table, s);
		}
		s.bindString(1, name);

		try {
			return s.simpleQueryForLong();
		} catch (SQLiteDoneException e) {
			return NO_ENTRY_ID;
		}
	}

	/**
	 * Lists all goods flagged removed, using an empty extra where clause and no name filter.
	 */
	Cursor getGoodsRemovedTable() {
		return getGoodsTable(null, EMPTY_STRING, true);
	}

	Cursor getGoodsTable(String name, int goodsMaxChars) {
		// names of at least goodsMaxChars chars are matched anywhere, shorter ones as prefix
		if (name != null && name.length() >= goodsMaxChars) {
			name = "%" + name;
		}

		return getGoodsTable(name, EMPTY_STRING, false);
	}

	Cursor getGoodsTable(String name) {
		// Integer.MAX_VALUE means no name is long enough for the leading wildcard, so matching is
		// always by prefix.
		return getGoodsTable(name, Integer.MAX_VALUE);
	}

	/**
	 * Goods not removed, with their category name (NULL when none) and, if withCount, the number
	 * of list items using each good.
	 */
	Cursor getGoodsWithCategories(boolean withCount) {
		if (withCount) {
			return mDb.rawQuery("select g." + KEY_ID + "," + "g." + KEY_NAME + "," + "c." + KEY_NAME + " as category," +
					"(select count(1) from " + TABLE_ITEMS + " where " + KEY_ITEM + "=g." + KEY_NAME + ") as " + KEY_QTY +
					" from " + TABLE_GOODS + " as g left join " + TABLE_CATEGORIES + " as c on g.category_id=c._id" +
					" where removed=0" +
					" order by g." + KEY_NAME, null);
		} else {
			return mDb.rawQuery("select g." + KEY_ID + "," + "g." + KEY_NAME + "," + "c." + KEY_NAME + " as category" +
					" from " + TABLE_GOODS + " as g left join " + TABLE_CATEGORIES + " as c on g.category_id=c._id" +
					" where removed=0" +
					" order by g." + KEY_NAME, null);
		}
	}
	
	/**
	 * where is appended right after "removed=0", so it has to start with its own " and ".
	 */
	Cursor getGoodsTableAdditionalWhere(String where) {
		return getGoodsTable(null, where, false);
	}
	
	Cursor getGoodsWoCatWithQty() {
		return mDb.rawQuery("select " + KEY_ID + ", " + KEY_NAME + ", " +
				"(select count(1) from " + TABLE_ITEMS + " where " + KEY_ITEM + "=" + TABLE_GOODS + "." + KEY_NAME + ") as " + KEY_QTY +
				" from " + TABLE_GOODS + " where removed=0 order by lower(name)", null);
	}
	
	Cursor getUnusedGoods() {
		return mDb.rawQuery("select " + KEY_ID + ", " + KEY_NAME +
				" from " + TABLE_GOODS + " where removed=0" + " and " +
				"(select count(1) from " + TABLE_ITEMS + " where " + KEY_ITEM + "=" + TABLE_GOODS + "." + KEY_NAME + ")=0" +
				" order by lower(name)", null);
	}

	/**
	 * Shared query: picks goods by removed flag, an appended where fragment and an optional LIKE
	 * pattern that gets a "%" suffix, ordered case-insensitively by name.
	 */
	private Cursor getGoodsTable(String name, String additionalWhere,
			boolean removed) {
		return mDb.rawQuery("select * from " + TABLE_GOODS + " where " + KEY_REMOVED + "="
					+ (removed ? 1 : 0) + additionalWhere
					+ (name != null ? " and " + KEY_NAME + " like ?" : EMPTY_STRING)
					+ " order by lower(" + KEY_NAME + ")",
					name != null ? new String[] { name + "%" } : null);
	}

	/**
	 * qty counts how often the unit is used, adding price rows and list items; an optional name is
	 * matched as a prefix.
	 */
	Cursor getUnitsTable(String name) {
		return mDb.rawQuery("select " + KEY_ID + "," + KEY_NAME + "," 
				+ "(select count(1) from " + TABLE_EXTRA_INFO + " where " + TABLE_EXTRA_INFO + "." + KEY_UNIT + "=" + TABLE_UNITS + "." + KEY_NAME + ")" + "+"
				+ "(select count(1) from " + TABLE_ITEMS + " where " + TABLE_ITEMS + "." + KEY_UNIT + "=" + TABLE_UNITS + "." + KEY_NAME + ")" + " as " + KEY_QTY
				+ " from " + TABLE_UNITS
				+ (name != null ? " where " + KEY_NAME + " like ?" : EMPTY_STRING) + " order by lower("
				+ KEY_NAME + ")", name != null ? new String[] { name + "%" } : null);
	}
	
	/**
	 * Units whose usage count, as in getUnitsTable, is zero.
	 */
	Cursor getUnusedUnits() {
		return mDb.rawQuery("select " + KEY_ID + ", " + KEY_NAME + 
				" from " + TABLE_UNITS + " where "
				+ "(select count(1) from " + TABLE_EXTRA_INFO + " where " + TABLE_EXTRA_INFO + "." + KEY_UNIT + "=" + TABLE_UNITS + "." + KEY_NAME + ")" + "+"
				+ "(select count(1) from " + TABLE_ITEMS + " where " + TABLE_ITEMS + "." + KEY_UNIT + "=" + TABLE_UNITS + "." + KEY_NAME + ")" + "=0" + " order by lower(" + KEY_NAME + ")", null);
	}

	Cursor getBrandsTable(String name) {
		return mDb.rawQuery("select * from " + TABLE_BRANDS
				+ (name != null ? " where " + KEY_NAME + " like ?" : EMPTY_STRING) + " order by lower("
				+ KEY_NAME + ")", name != null ? new String[] { name + "%" } : null);
	}
	
	/**
	 * Same usage count as for units, computed for brands.
	 */
	Cursor getBrandsWithQty() {
		return mDb.rawQuery("select " + KEY_ID + "," + KEY_NAME + "," 
				+ "(select count(1) from " + TABLE_EXTRA_INFO + " where " + TABLE_EXTRA_INFO + "." + KEY_BRAND + "=" + TABLE_BRANDS + "." + KEY_NAME + ")" + "+"
				+ "(select count(1) from " + TABLE_ITEMS+ " where " + TABLE_ITEMS + "." + KEY_BRAND + "=" + TABLE_BRANDS + "." + KEY_NAME + ")" + " as " + KEY_QTY
				+ " from " + TABLE_BRANDS
				+ " order by lower("
				+ KEY_NAME + ")", null);
	}
	
	Cursor getUnusedBrands() {
		return mDb.rawQuery("select " + KEY_ID + ", " + KEY_NAME + 
				" from " + TABLE_BRANDS + " where "
				+ "(select count(1) from " + TABLE_EXTRA_INFO + " where " + TABLE_EXTRA_INFO + "." + KEY_BRAND + "=" + TABLE_BRANDS + "." + KEY_NAME + ")" + "+"
				+ "(select count(1) from " + TABLE_ITEMS + " where " + TABLE_ITEMS + "." + KEY_BRAND + "=" + TABLE_BRANDS + "." + KEY_NAME + ")" + "=0" + " order by lower(" + KEY_NAME + ")", null);
	}
	
	/**
	 * Renames the entry with id to value. If a row with that name already exists, the entry with
	 * id is deleted instead, leaving the existing row.
	 */
	void updateName(String table, long id, String value, String replacement) {
		long other = idForName(table, value);
		ContentValues vals = new ContentValues();
		
		String[] idArg = new String[] { Long.toString(id) };
		
		if (other == -1) {
			vals.put(KEY_NAME, value);
			mDb.update(table, vals, KEY_ID + "=?", idArg);
		} else {
			mDb.delete(table, KEY_ID + "=?", idArg);
		}
	}

	/**
	 * True when a brand with exactly this name exists.
	 */
	public boolean isBrand(String brand) {
		long c;
		
		try {
			c = DatabaseUtils.longForQuery(mDb,
				"select count(" + KEY_ID + ") from " + TABLE_BRANDS
						+ " where " + KEY_NAME + "=?", new String[] { brand });
		} catch (SQLiteDoneException e) {
			c = 0;
		}
		
		return 0L != c;
	}

	Cursor getShopsTable() {
		return mDb.rawQuery("select * from " + TABLE_SHOPS + " where " + KEY_REMOVED + "=0 order by lower("
				+ KEY_NAME + ")", null);
	}

	/**
	 * where is appended after "removed=0", so it has to start with " and ".
	 */
	Cursor getShopsTable(String where) {
		return mDb.rawQuery("select * from " + TABLE_SHOPS + " where " + KEY_REMOVED + "=0" + where
				+ " order by lower(" + KEY_NAME + ")", null);
	}

	/**
	 * Runs arbitrary SQL on the shared connection; the caller owns the cursor.
	 */
	Cursor doQuery(String query, String[] selArg) {
		return mDb.rawQuery(query, selArg);
	}

	/**
	 * The table name is written into the SQL text; -1 when the row does not exist.
	 */
	private long shopIdForList(String table, long id) {
		try {
			return DatabaseUtils.longForQuery(mDb, "select " + KEY_SHOP_ID + " from " + table
				+ " where " + KEY_ID + "=?", new String[] { Long.toString(id) });
		} catch (SQLiteDoneException e) {
			return -1;
		}
	}

	long shopIdForShoppingList(long id) {
		return shopIdForList(TABLE_SHOPPING_LIST, id);
	}

	/**
	 * Saves a multi as a named template: one template list per list, keeping its shop, and a copy
	 * of each list's items (name, qty, unit, brand, price). The whole copy runs in one
	 * transaction, and the new template id is returned.
	 */
	long addTemplate(long multiId, String name) {
		long templateMultiId;

		mDb.beginTransaction();
		try {
			ContentValues multiValues = new ContentValues(2);
			multiValues.put(KEY_NAME, name);
			templateMultiId = mDb.insert(TABLE_TEMPL_MULTI, null, multiValues);

			Cursor listC = getShoppingListForMulti(multiId, new String[] {
					KEY_ID, KEY_SHOP_ID });
			long listId;
			long templListId;
			long shopId;
			int iListId;
			int iShopId;
			try {
				// multiValues is reused: the name is cleared and replaced by multi_id, and shop_id
				// is overwritten for each list.
				multiValues.clear();

				iListId = listC.getColumnIndex(KEY_ID);
				iShopId = listC.getColumnIndex(KEY_SHOP_ID);

				multiValues.put(KEY_MULTI_ID, templateMultiId);

				while (listC.moveToNext()) {
					shopId = listC.getLong(iShopId);
					listId = listC.getLong(iListId);

					multiValues.put(KEY_SHOP_ID, shopId);
					templListId = mDb.insert(TABLE_TEMPL_LIST, null, multiValues);

					mDb.execSQL("insert into "
							+ TABLE_TEMPL_ITEMS
							+ " ("
							+ KEY_LIST_ID
							+ ","
							+ KEY_ITEM
							+ ","
							+ KEY_QTY
							+ ","
							+ KEY_UNIT
							+ ","
							+ KEY_BRAND
							+ ","
							+ KEY_PRICE
							+ ") "
							+ "select "
							+ templListId
							+ ","
							+ KEY_ITEM
							+ ","
							+ KEY_QTY
							+ ","
							+ KEY_UNIT
							+ ","
							+ KEY_BRAND
							+ ","
							+ KEY_PRICE
							+ " from " + TABLE_ITEMS
							+ " where " + KEY_LIST_ID + "=" + listId);
				}
				mDb.setTransactionSuccessful();
			} finally {
				if (listC != null) {
					listC.close();
				}
			}
		} finally {
			mDb.endTransaction();
		}

		return templateMultiId;
	}

	long addTemplateFromData(String name) {
		ContentValues multiValues = new ContentValues(1);
		multiValues.put(KEY_NAME, name);
		return mDb.insert(TABLE_TEMPL_MULTI, null, multiValues);
	}

	/**
	 * A shop of -1 is stored as the placeholder NO_SHOP_ID.
	 */
	long addTemplateList(long multiId, long shopId) {
		ContentValues multiValues = new ContentValues(2);
		multiValues.put(KEY_MULTI_ID, multiId);
		multiValues.put(KEY_SHOP_ID, shopId == -1 ? NO_SHOP_ID : shopId);
		return mDb.insert(TABLE_TEMPL_LIST, null, multiValues);
	}

	/**
	 * No qty is written, so the column default of 1 applies.
	 */
	void addTemplateItem(long listId, String item, String unit, String brand,
			float price) {
		ContentValues itemValues = new ContentValues(5);
		itemValues.put(KEY_LIST_ID, listId);
		itemValues.put(KEY_ITEM, item);
		itemValues.put(KEY_UNIT, unit);
		itemValues.put(KEY_BRAND, brand);
		itemValues.put(KEY_PRICE, price);
		mDb.insert(TABLE_TEMPL_ITEMS, null, itemValues);
	}

	/**
	 * Deletes template items, then lists, then the template itself; the items go first because
	 * their sub-select finds the lists.
	 */
	void deleteTemplate(long multiId) {
		mDb.beginTransaction();

		try {
			String idStr = Long.toString(multiId);

			mDb.execSQL("delete from " + TABLE_TEMPL_ITEMS + " where "
					+ KEY_LIST_ID + " in (select " + KEY_ID + " from "
					+ TABLE_TEMPL_LIST + " where " + KEY_MULTI_ID + "=?)",
					new String[] { idStr });

			mDb.execSQL("delete from " + TABLE_TEMPL_LIST + " where "
					+ KEY_MULTI_ID + "=?", new String[] { idStr });
			mDb.execSQL("delete from " + TABLE_TEMPL_MULTI + " where "
					+ KEY_ID + "=?", new String[] { idStr });

			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Creates a multi from a template. Each template list becomes a dated list for the same shop,
	 * its items copied unchecked with priority 0, and the list totals are refreshed. Any exception
	 * is reported through ACRA and the method returns -1.
	 */
	long createFromTemplate(long templMultiId, long date) {
		// createMulti runs before the transaction begins, so its row is not part of what is rolled
		// back on failure.
		long newMultiId = createMulti();

		mDb.beginTransaction();
		try {
			Cursor listC = mDb.rawQuery("select * from " + TABLE_TEMPL_LIST
					+ " where " + KEY_MULTI_ID + "=?",
					new String[] { Long.toString(templMultiId) });

			try {
				int iListId = listC.getColumnIndex(KEY_ID);

				int iShopId = listC.getColumnIndex(KEY_SHOP_ID);

				while (listC.moveToNext()) {
					long templListId = listC.getLong(iListId);
					long shopId = listC.getLong(iShopId);

					long newListId = createShoppingList(newMultiId, date, true,
							shopId);

					mDb.execSQL("insert into " + TABLE_ITEMS
							+ " (" + KEY_LIST_ID + "," + KEY_QTY + ","
							+ KEY_ITEM + "," + KEY_UNIT + "," + KEY_BRAND + ","
							+ KEY_STATUS + "," + KEY_PRIORITY + "," + KEY_PRICE
							+ ") select " + newListId + "," + KEY_QTY + ","
							+ KEY_ITEM + "," + KEY_UNIT + "," + KEY_BRAND + ","
							+ 0 + "," + 0 + "," + KEY_PRICE
							+ " from " + TABLE_TEMPL_ITEMS
							+ " where " + KEY_LIST_ID + "=" + templListId);

					updateShoppingList(newListId);
				}

				mDb.setTransactionSuccessful();
			} finally {
				if (listC != null) {
					listC.close();
				}
			}
		} catch (Exception e) {
			ACRA.getErrorReporter().handleSilentException(e);

			return -1;
		} finally {
			mDb.endTransaction();
		}

		return newMultiId;
	}

	Cursor getTemplates() {
		return mDb.rawQuery("select " + KEY_ID + "," + KEY_NAME + " from "
				+ TABLE_TEMPL_MULTI + " order by " + KEY_NAME, null);
	}

	public Cursor queryBarcodes() {
		return mDb.rawQuery("select * from " + TABLE_BARCODES + " order by " + KEY_ITEM, null);
	}

	public void deleteBarcode(long id) {
		mDb.delete(TABLE_BARCODES, KEY_ID + "=?", new String[] { Long.toString(id) });
	}

	public Cursor getBarcodeData(String barcode) {
		return mDb.rawQuery("select " + KEY_ID + "," + KEY_ITEM + "," + KEY_BRAND + "," + KEY_UNIT + "," + KEY_ORIGIN
				+ " from "
				+ TABLE_BARCODES + " where " + KEY_BARCODE + "=?",
				new String[] { barcode });
	}

	public void updateBarcodeData(long id, String item, String brand,
			String unit) {
		ContentValues vals = new ContentValues();
		vals.put(KEY_ITEM, item);
		vals.put(KEY_BRAND, brand);
		vals.put(KEY_UNIT, unit);
		mDb.update(TABLE_BARCODES, vals, KEY_ID + "=?",
				new String[] { Long.toString(id) });
	}

	/**
	 * Inserts a barcode row or overwrites every column of the row that has the same barcode. A
	 * null barcode skips the lookup and always inserts.
	 */
	public void addOrUpdateBarcodeData(String barcode, String item,
			String brand, String unit, int origin, String format) {
		long id;
		try {
			id = barcode == null ? -1 : (DatabaseUtils.longForQuery(mDb,
					"select " + KEY_ID + " from " + TABLE_BARCODES
							+ " where " + KEY_BARCODE + "=?",
					new String[] { barcode }));
		} catch (SQLiteDoneException e) {
			id = -1;
		}
		
		ContentValues values = new ContentValues();
		values.put(KEY_BARCODE, barcode);
		values.put(KEY_FORMAT, format);
		values.put(KEY_ITEM, item);
		values.put(KEY_BRAND, brand);
		values.put(KEY_UNIT, unit);
		values.put(KEY_ORIGIN, origin);

		if (id == -1) {
			mDb.insert(TABLE_BARCODES, null, values);
		} else {
			mDb.update(TABLE_BARCODES, values, KEY_ID + "=?",
					new String[] { Long.toString(id) });
		}
	}

	/**
	 * Writes one element per result row, with every column as an attribute. A row that fails to
	 * serialize is reported through ACRA and skipped, and the loop continues with the next row.
	 */
	private void writeXMLEntries(String query, String[] selArgs, String tagName, XmlSerializer s) {
		Cursor c = null;

		try {
			c = mDb.rawQuery(query, selArgs);

			int colCount = c.getColumnCount();
			String[] columnNames = c.getColumnNames();

			while (c.moveToNext()) {
				try {
					s.startTag(null, tagName);
					for (int i = 0; i < colCount; i++) {
						String colVal = c.getString(i);
						// NULL values in the id-reference columns are written as "-1", the value
						// the code uses elsewhere for "none"; NULLs in other columns are written
						// as the empty string.
						if (colVal == null) {
							if (mFallbackValues == null) {
								mFallbackValues = new HashMap<String, String>(7);
								mFallbackValues.put(KEY_CATEGORY_ID, "-1");
								mFallbackValues.put(KEY_GOOD_ID, "-1");
								mFallbackValues.put(KEY_ITEM_ID, "-1");
								mFallbackValues.put(KEY_LIST_ID, "-1");
								mFallbackValues.put(KEY_MULTI_ID, "-1");
								mFallbackValues.put(KEY_SHELVE_ID, "-1");
								mFallbackValues.put(KEY_SHOP_ID, "-1");
							}
							colVal = mFallbackValues.get(columnNames[i]);
						}
						s.attribute(null, columnNames[i], colVal == null ? EMPTY_STRING : colVal);
					}
					s.endTag(null, tagName);
				} catch (IOException e) {
					ACRA.getErrorReporter().handleSilentException(e);
				} catch (IllegalArgumentException e) {
					ACRA.getErrorReporter().handleSilentException(e);
				} catch (IllegalStateException e) {
					ACRA.getErrorReporter().handleSilentException(e);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Writes every table into one XML document under the root tag, one element per row named after
	 * its table. The writer is closed at the end, even when serialization fails.
	 */
	public void exportAllTables(Writer w) throws IOException {
		XmlSerializer s = Xml.newSerializer();

		try {
			s.setOutput(w);
			s.startDocument("UTF-8", true);

			s.startTag(null, XML_ROOT_TAG);

			String query;
			String tagName;

			// shops
			query = "select * from " + TABLE_SHOPS;
			tagName = TABLE_SHOPS;
			writeXMLEntries(query, null, tagName, s);

			query = "select * from " + TABLE_CATEGORIES;
			tagName = TABLE_CATEGORIES;
			writeXMLEntries(query, null, tagName, s);

			// goods list
			query = "select * from " + TABLE_GOODS;
			tagName = TABLE_GOODS;
			writeXMLEntries(query, null, tagName, s);

			// units list
			query = "select " + KEY_NAME + " from " + TABLE_UNITS;
			tagName = TABLE_UNITS;
			writeXMLEntries(query, null, tagName, s);

			// brands list
			query = "select " + KEY_NAME + " from " + TABLE_BRANDS;
			tagName = TABLE_BRANDS;
			writeXMLEntries(query, null, tagName, s);

			// multis
			query = "select * from " + TABLE_MULTI;
			tagName = TABLE_MULTI;
			writeXMLEntries(query, null, tagName, s);

			// lists
			query = "select * from " + TABLE_SHOPPING_LIST;
			tagName = TABLE_SHOPPING_LIST;
			writeXMLEntries(query, null, tagName, s);

			// extra info
			query = "select " + KEY_GOOD_ID + "," + KEY_SHOP_ID + "," + KEY_DAY + ","
					+ KEY_UNIT + "," + KEY_BRAND + "," + KEY_PRICE + "," + KEY_SP_OFFER + ","
					+ KEY_USER_CAT + "," + KEY_QTY + "," + KEY_SHOW_IN_AUTOFILL + " from " + TABLE_EXTRA_INFO;
			tagName = TABLE_EXTRA_INFO;
			writeXMLEntries(query, null, tagName, s);

			// items
			query = "select " + KEY_LIST_ID + "," + KEY_ITEM + "," + KEY_QTY + "," + KEY_UNIT + ","
					+ KEY_BRAND + "," + KEY_STATUS + "," + KEY_PRIORITY + "," + KEY_PRICE + "," + KEY_SP_OFFER
					+ "," + KEY_USER_CAT + " from " + TABLE_ITEMS;
			tagName = TABLE_ITEMS;
			writeXMLEntries(query, null, tagName, s);

			// wishlist
			query = "select " + KEY_ITEM + " from " + TABLE_WISHLIST;
			tagName = TABLE_WISHLIST;
			writeXMLEntries(query, null, tagName, s);

			// templates
			query = "select * from " + TABLE_TEMPL_MULTI;
			tagName = TABLE_TEMPL_MULTI;
			writeXMLEntries(query, null, tagName, s);

			query = "select * from " + TABLE_TEMPL_LIST;
			tagName = TABLE_TEMPL_LIST;
			writeXMLEntries(query, null, tagName, s);

			query = "select * from " + TABLE_TEMPL_ITEMS;
			tagName = TABLE_TEMPL_ITEMS;
			writeXMLEntries(query, null, tagName, s);

			query = "select " + KEY_GOOD_ID + "," + KEY_SHOP_ID + "," + KEY_USER_CAT + " from " + TABLE_USER_CATS;
			tagName = TABLE_USER_CATS;
			writeXMLEntries(query, null, tagName, s);

			query = "select " + KEY_BARCODE + "," + KEY_FORMAT + "," + KEY_ITEM + "," + KEY_BRAND + "," + KEY_UNIT
					+ "," + KEY_ORIGIN + " from " + TABLE_BARCODES;
			tagName = TABLE_BARCODES;
			writeXMLEntries(query, null, tagName, s);

			query = "select * from " + TABLE_STOREROOM_SHELVES;
			tagName = TABLE_STOREROOM_SHELVES;
			writeXMLEntries(query, null, tagName, s);

			query = "select " + KEY_SHELVE_ID + "," + KEY_USE_BY_DATE + "," + KEY_DATE_SHOPPING + ","
					+ KEY_GOOD_ID + "," + KEY_QTY + "," + KEY_UNIT + "," + KEY_BRAND + " from " + TABLE_STOREROOM;
			tagName = TABLE_STOREROOM;
			writeXMLEntries(query, null, tagName, s);

			s.endTag(null, XML_ROOT_TAG);

			s.endDocument();
		} finally {
			if (w != null) {
				w.close();
			}
		}
	}

	/**
	 * Falls back to 0 when the stored price cannot be parsed, then formats it with
	 * Helpers.currencyToString.
	 */
	private String priceStrToPriceStr(String price) {
		float f = 0f;
		try {
			f = Float.parseFloat(price);
		} catch (NumberFormatException e) {
			// ignore
		}
		
		return Helpers.currencyToString(f);
	}

	/**
	 * Exports one multi as XML: the multi, each of its shops once, its lists and their items. The
	 * same walk can also fill plain text, printable text with prices, and CSV rows, each only when
	 * its target is not null. The writer, CSV writer and list cursor are closed at the end.
	 */
	void exportList(Writer w, StringBuilder texts, StringBuilder printTexts, long multiId, Boolean status, CSVWriter cw) throws IOException {
		XmlSerializer s = Xml.newSerializer();

		Cursor shop = null;
		Cursor c = null;
		String[] idArg = new String[1];

		// A shop shared by several lists of the multi is written to the XML only once.
		HashSet<Long> addedShopIds = new HashSet<Long>();

		try {
			s.setOutput(w);
			s.startDocument("UTF-8", true);
			s.startTag(null, XML_ROOT_TAG);

			int iShopId;
			int iName;
			int iAddr;

			// write multi
			idArg[0] = Long.toString(multiId);
			
			writeXMLEntries("select * from " + TABLE_MULTI + " where " + KEY_ID + "=?", idArg, TABLE_MULTI, s);

			c = getShoppingListForMulti(multiId);

			iShopId = c.getColumnIndex(KEY_SHOP_ID);
			
			// The CSV header uses translated column titles in the same order as the csvEntry slots
			// below.
			if (cw != null) {
				cw.writeNext(new String[] { getString(R.string.shop), getString(R.string.address),
						getString(R.string.item), getString(R.string.amount), getString(R.string.unit),
						getString(R.string.brand), getString(R.string.price) });
			}
			
			while (c.moveToNext()) {
				String addr = EMPTY_STRING;
				String name = EMPTY_STRING;
				
				long listId = c.getLong(c.getColumnIndex(KEY_ID));
				idArg[0] = Long.toString(listId);
				long shopId = c.getLong(iShopId);

				// Lists whose shop id is NO_ENTRY_ID get no shop element and keep empty name and
				// address.
				if (shopId != NO_ENTRY_ID) {
					// write shop
					if (!addedShopIds.contains(shopId)) {
						addedShopIds.add(shopId);
						idArg[0] = Long.toString(shopId);
						writeXMLEntries("select * from " + TABLE_SHOPS + " where " + KEY_ID + "=?", idArg, TABLE_SHOPS, s);
					}

					if (texts != null || printTexts != null || cw != null) {
						shop = getShop(shopId);
						if (shop != null) {
							iName = shop.getColumnIndex(KEY_NAME);
							iAddr = shop.getColumnIndex(KEY_ADDRESS);
							try {
								name = shop.getString(iName);
								addr = shop.getString(iAddr);
								if (texts != null) {
									texts.append(name);
									texts.append(", ");
									texts.append(addr);
									texts.append('\n');
								}
								if (printTexts != null) {
									printTexts.append(name);
									printTexts.append(", ");
									printTexts.append(addr);
									printTexts.append('\n');
								}
							} finally {
								shop.close();
							}
							// Null shop fields are replaced only when CSV output is requested,
							// since CSV cells are filled from them.
							if (cw != null) {
								if (name == null) {
									name = EMPTY_STRING;
								}
								if (addr == null) {
									addr = EMPTY_STRING;
								}
							}
						} else {
							name = EMPTY_STRING;
							addr = EMPTY_STRING;
						}
					}
				}

				// write list
				idArg[0] = Long.toString(listId);
				
				String statusS;
				// Note the mapping: null exports all items, true only unchecked items (status 0),
				// and false only checked items (status 1).
				if (status == null) {
					statusS = EMPTY_STRING;
				} else if (status) {
					statusS = " and " + KEY_STATUS + "=0";
				} else {
					statusS = " and " + KEY_STATUS + "=1";	
				}
				writeXMLEntries("select * from " + TABLE_SHOPPING_LIST + " where " + KEY_ID + "=?",
						idArg, TABLE_SHOPPING_LIST, s);

				// write items
				writeXMLEntries("select " + KEY_LIST_ID + "," + KEY_ITEM + "," + KEY_QTY + "," + KEY_UNIT + "," + KEY_BRAND + "," + KEY_STATUS + "," + KEY_PRIORITY + "," + KEY_PRICE
						+ " from " + TABLE_ITEMS + " where " + KEY_LIST_ID + "=?"
						+ statusS, idArg, TABLE_ITEMS, s);

				if (texts != null || printTexts != null || cw != null) {
					Cursor items = mDb.rawQuery("select " + KEY_ITEM + "," + KEY_QTY + "," + KEY_BRAND + "," + KEY_UNIT + "," + KEY_PRICE
							+ " from " + TABLE_ITEMS + " where " + KEY_LIST_ID
							+ "=?" + statusS, idArg);
					
					if (items != null) {
						int iItem = 0;
						int iQty = 0;
						int iBrand = 0;
						int iUnit = 0;
						int iPrice = 0;
						String item;
						String qty;
						String brand;
						String unit;
						String price = "0.00";
						try {
							String[] csvEntry = new String[7];
							while (items.moveToNext()) {
								if (0 == iItem) {
									iItem = items.getColumnIndex(KEY_ITEM);
									iQty = items.getColumnIndex(KEY_QTY);
									iBrand = items.getColumnIndex(KEY_BRAND);
									iUnit = items.getColumnIndex(KEY_UNIT);
									iPrice = items.getColumnIndex(KEY_PRICE);
								}
								
								brand = items.getString(iBrand);
								qty = items.getString(iQty);
								item = items.getString(iItem);
								unit = items.getString(iUnit);
								price = items.getString(iPrice);
								if (texts != null) {
									texts.append("  ");
									texts.append(qty);
									texts.append(" ");
									texts.append(item);
									if (brand != null && brand.length() > 0) {
										texts.append(" (");
										texts.append(brand);
										texts.append(")");
									}
									texts.append(' ');
									texts.append(unit);
									texts.append('\n');
								}
								if (printTexts != null) {
									printTexts.append("  ");
									printTexts.append(qty);
									printTexts.append(" ");
									printTexts.append(item);
									if (brand != null && brand.length() > 0) {
										printTexts.append(" (");
										printTexts.append(brand);
										printTexts.append(")");
									}
									printTexts.append(' ');
									printTexts.append(unit);
									printTexts.append(' ');
									printTexts.append(priceStrToPriceStr(price));
									printTexts.append('\n');
								}
								// name and address repeat on every CSV row, so each row stands on
								// its own.
								if (cw != null) {
									csvEntry[0] = name;
									csvEntry[1] = addr;
									csvEntry[2] = item;
									csvEntry[3] = qty;
									csvEntry[4] = unit;
									csvEntry[5] = brand;
									csvEntry[6] = price;
									cw.writeNext(csvEntry);
								}
							}
						} finally {
							items.close();
						}
						if (texts != null) {
							texts.append('\n');
						}
						if (printTexts != null) {
							printTexts.append('\n');
						}
					}
				}
			}

			s.endTag(null, XML_ROOT_TAG);
			s.endDocument();
		} finally {
			if (w != null) {
				w.close();
			}
			if (cw != null) {
				cw.close();
			}
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Clamps the value into [min, max]: with bounds 0 and 10, -2 gives 0 and 12 gives 10.
	 */
	private float validFloat(float min, float max, float qty) {
		return qty < min ? min : (qty > max ? max : qty);
	}

	/**
	 * Integer form of the same clamp: validInt(0, 3, 7) returns 3.
	 */
	private int validInt(int min, int max, int qty) {
		return qty < min ? min : (qty > max ? max : qty);
	}
}
