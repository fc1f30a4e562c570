/*
 * Keeps one SQLite database for shopping lists and serves every read and write to it, together
 * with cached system lookups, date and currency formatting, crash-log files and XML export.
 * onCreate stores the instance for getInstance, opens the database through the inner DbHelper
 * (which creates or upgrades the schema) and adds example rows on a fresh install. Items feed the
 * goods, units and brands name tables, and after each item change the owning list's size and total
 * price are recomputed. Prices, special offers and user categories are kept per good, shop, brand
 * and day in the extra table, normalised to midnight. Several queries reuse compiled statements
 * held in fields until closeStatements releases them.
 */
package de.ixsatro.slf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.text.format.Time;
import android.util.Xml;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * Almost every data method works on mDb, which is assigned only in onCreate, so they must not be
 * called before it has run; of all the methods only getExportDir is synchronized.
 */
public final class SLApplication extends Application {
	final static Object[] sBackupLock = new Object[0];

	// #############################
	// table and column names
	// #############################
	public static final String EMPTY_STRING = "";

	/**
	 * exportAllTables and exportLists also use these names as XML element tags.
	 */
	public static final String
		TABLE_SHOPS = "shops",
		TABLE_SHOPPING_LIST = "shopping_list",
		TABLE_ITEMS = "items",
		TABLE_EXTRA_INFO = "extra",
		TABLE_GOODS = "goods",
		TABLE_UNITS = "units",
		TABLE_BRANDS = "brands",
		TABLE_WISHLIST = "wishlist",
		TABLE_CATEGORIES = "categories";

	/**
	 * KEY_ID is "_id", the column name that Android's CursorAdapter needs in order to find row
	 * ids.
	 */
	public static final String
		KEY_ID = "_id",
		KEY_NAME = "name",
		KEY_ADDRESS = "address",
		KEY_COMMENT = "comment",
		KEY_REMOVED = "removed",
		KEY_SHOP_ID = "shop_id",
		KEY_DATE_SHOPPING = "date_shop",
		KEY_DATE_REMINDER = "date_remind",
		KEY_USE_DATES = "use_date",
		KEY_USE_REMINDER = "use_reminder",
		KEY_SIZE = "size",
		KEY_PRICE = "price",
		KEY_LIST_ID = "list_id",
		KEY_ITEM = "item",
		KEY_QTY = "qty",
		KEY_UNIT = "unit",
		KEY_BRAND = "brand",
		KEY_STATUS = "status",
		KEY_PRIORITY = "priority",
		KEY_GOOD_ID = "good_id",
		KEY_DAY = "day",
		KEY_SP_OFFER = "sp_offer",
		KEY_USER_CAT = "user_cat",
		KEY_CATEGORY_ID = "category_id";

	/**
	 * This SQL expression is used both as an ORDER BY term in getListItems and inside sum() when a
	 * list's total is recomputed.
	 */
	public static final String ORDER_TOTAL_PRICE = "price*qty";

	public static final long NO_ENTRY_ID = -1L;
	/**
	 * Set in onCreate to the smallest shop id; on a fresh database that is the default shop
	 * inserted by DbHelper.onCreate. New, non-cloned lists start with this shop.
	 */
	static long NO_SHOP_ID;

	/**
	 * The from/to arrays below map a single column to android.R.id.text1 in the form cursor
	 * adapters take.
	 */
	public static final String[] fromKEY_NAME = { KEY_NAME };
	public static final String SHARED_PREFERENCES = SLApplication.class.getCanonicalName();
	static final String[] WISHLIST_FROM = { KEY_ITEM };
	static final int[] TO_TEXT1 = { android.R.id.text1 };

	/**
	 * The backup file lives in the app's private files directory; the flag file is created by
	 * logException and deleted by hasNewStacktraces.
	 */
	private static final String
		/** File name of the online backup */
		ONLINE_BACKUP_FILE = "backup",
		/** File to flag that crash occurred */
		STACKTRACE_FLAG_FILE = "ex_flag";

	// #############################
	// get/create Uris for Paid Version
	// #############################
	private Intent mIntentDonation = null;

	/**
	 * Builds one ACTION_VIEW intent from a string resource on first use and returns that same
	 * object on every later call.
	 */
	Intent getPaidVersionIntent() {
		if (mIntentDonation == null)
			mIntentDonation = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.app_donate_uri)));
		return mIntentDonation;
	}

	// #############################
	// InputMethodManager
	// #############################
	private static InputMethodManager sImm;

	/**
	 * The manager is fetched from the first context passed and cached statically; later contexts
	 * are ignored.
	 */
	static InputMethodManager getInputMethodManager(Context ctx) {
		if (sImm == null)
			sImm = (InputMethodManager) ctx.getSystemService(INPUT_METHOD_SERVICE);
		return sImm;
	}

	// #############################
	// Speech input available
	// #############################
	private Boolean mSpeechRecognizer;

	/**
	 * A null Boolean means not yet checked, so the package manager is queried once per application
	 * instance.
	 */
	boolean hasSpeechRecognizer() {
		if (mSpeechRecognizer == null)
			mSpeechRecognizer = isIntentAvailable(this, new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));

		return mSpeechRecognizer;
	}

	// #############################
	// OnlineBackup / XMLExport / StackTraces
	// #############################
	static File getOnlineFilePath(Context ctx) {
		// getFileStreamPath only resolves a path in the private files directory; the file need not
		// exist.
		return ctx.getFileStreamPath(ONLINE_BACKUP_FILE);
	}

	/**
	 * Build.VERSION.SDK is a string, so it is parsed; any API level of 8 or higher returns true.
	 */
	boolean hasOnlineBackup() {
		return Integer.parseInt(android.os.Build.VERSION.SDK) >= 8;
	}

	// #############################
	// new SLApplication
	// #############################
	private static SLApplication sThis;
	/**
	 * Opened in onCreate and closed in onTerminate.
	 */
	private SQLiteDatabase mDb = null;

	/**
	 * Returns null until onCreate has run.
	 */
	static SLApplication getInstance() {
		return sThis;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		sThis = this;
		// The handler is installed before the database is opened, so an uncaught failure while
		// creating or upgrading the schema also reaches it.
		Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler.getInstance(this));

		final DbHelper db = new DbHelper();
		// getWritableDatabase runs DbHelper.onCreate or onUpgrade when needed, and onCreate is
		// what sets firstRun checked below.
		mDb = db.getWritableDatabase();

		NO_SHOP_ID = DatabaseUtils.longForQuery(mDb, "select min(_id) from "+TABLE_SHOPS, null);

		// firstRun is true only when the schema was created during this launch.
		if (db.firstRun) {
			// add some example values for entry screen
			final long shopId = createShop("Example Shop", "Example Street, Example City", "");
			ContentValues values = new ContentValues(1);
			values.clear();
			values.put(KEY_SHOP_ID, shopId);
			// The list starts with NO_SHOP_ID; the update on the next line then points it at the
			// example shop.
			long id = createShoppingList(System.currentTimeMillis(), true);
			updateShoppingList(id, values);

			// Each addItem recomputes the list's size and total: after the three items the size is
			// 3 and the total is 1*2.99 + 4*0.99 + 0.33*0.79, about 7.21.
			addItem(id, "Item1", 1, "package", "Brand1", 0, 0, 2.99f);
			addItem(id, "Item2", 4, "cups", "Brand2", 0, 1, 0.99f);
			addItem(id, "Item3", 0.33f, "l", "Brand3", 0, 2, 0.79f);
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (mDb != null)
			mDb.close();
	}

	/**
	 * Copies item quantities from every dated list into the matching extra rows, matched by good,
	 * shop, midnight-normalised day and brand. It takes the database as a parameter because it
	 * runs from onUpgrade, before mDb is assigned. Only existing extra rows are updated; none are
	 * inserted. All updates share one transaction, so a failure rolls back every one of them.
	 */
	void fillQtysInExtra(SQLiteDatabase db) {
		Cursor c = null;
		db.beginTransaction();
		try {
			Time t = new Time();
			ContentValues v = new ContentValues();
			c = db.rawQuery("select "+KEY_ID+","+KEY_SHOP_ID+","+KEY_DATE_SHOPPING+" from "+TABLE_SHOPPING_LIST, null);
			final int idxListId = c.getColumnIndex(KEY_ID), idxShopId = c.getColumnIndex(KEY_SHOP_ID),
				idxListDate = c.getColumnIndex(KEY_DATE_SHOPPING);
			// item column indices are read from the first item row
			int idxItemQty = -1, idxItemGoodId = -1, idxItemBrand = -1;
			long id, shopId, date, goodId;
			final String[] wheres = new String[4];
			final String toItemItem = TABLE_ITEMS+"."+KEY_ITEM;
			while (c.moveToNext()) {
				id = c.getLong(idxListId);
				shopId = c.getLong(idxShopId);
				date = c.getLong(idxListDate);

				// Lists stored without a date carry -1 and have no day to match, so they are
				// skipped.
				if (date == -1L)
					continue;

				// normalize date to set least possible entries to extra table
				t.set(date);
				t.second = t.minute = t.hour = 0;
				date = t.toMillis(false);
				// The shop slot is set once per list; the good, day and brand slots are filled for
				// each item below.
				wheres[1] = Long.toString(shopId);

				// The subquery turns each item name into its goods id by exact name match; the
				// same SQL text is used for every list, so the column indices read once stay
				// valid.
				final Cursor query = db.rawQuery("select (select "+KEY_ID+" from "+TABLE_GOODS+" where "+KEY_NAME+"="+toItemItem+") as "+KEY_ID+","+KEY_QTY+","+KEY_BRAND+" from "+TABLE_ITEMS+" where "+KEY_LIST_ID+"=?",
					new String[]{Long.toString(id)});

				try {
					while (query.moveToNext()) {
						// Indices are taken from the first item row found and reused for every
						// later list.
						if (idxItemQty == -1) {
							idxItemQty = query.getColumnIndex(KEY_QTY);
							idxItemGoodId = query.getColumnIndex(KEY_ID);
							idxItemBrand = query.getColumnIndex(KEY_BRAND);
						}
						final float qty = query.getFloat(idxItemQty);
						goodId = query.getLong(idxItemGoodId);
						final String thisBrand = query.getString(idxItemBrand);
						v.put(KEY_QTY, qty);

						wheres[0] = Long.toString(goodId);
						wheres[2] = Long.toString(date);
						// A null brand is bound as an empty string and matches rows stored with a
						// NULL or empty brand.
						wheres[3] = thisBrand != null ? thisBrand : EMPTY_STRING;
						// set qty in db with correct where
						db.update(TABLE_EXTRA_INFO, v, KEY_GOOD_ID+"=? and "+KEY_SHOP_ID+"=? and "+
							KEY_DAY+"=? and ifnull("+KEY_BRAND+",'')=?", wheres);
					}
				}
				finally {
					query.close();
				}
			}
			// Reached only if no statement threw; otherwise endTransaction in the finally block
			// discards all updates.
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
			if (c != null)
				c.close();
		}
	}

	/**
	 * MATCH_DEFAULT_ONLY limits the result to activities that accept CATEGORY_DEFAULT, the ones an
	 * implicit startActivity can launch.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return resolveInfo.size() > 0;
	}

	// #############################
	// sum of checked list items
	// #############################
	float getCheckedListSum(long slId) {
		// Sums qty*price over checked items only (status 1). Example: a checked 2 × 1.50 and an
		// unchecked 1 × 3.00 give 3.0. With no checked items sum() is NULL, stringForQuery yields
		// null and the result stays 0.
		String sum = DatabaseUtils.stringForQuery(mDb,
			"select sum(" + KEY_QTY + "*" + KEY_PRICE + ") from "
				+ TABLE_ITEMS + " where " + KEY_LIST_ID + "=? and "
				+ KEY_STATUS + "=1",
			new String[] { Long.toString(slId) });
		float res = 0f;
		if (sum != null)
			try {
				res = Float.parseFloat(sum);
			} catch (NumberFormatException e) {
			}
		return res;
	}

	// #############################
	// acess to extra table
	// #############################
	private SQLiteStatement mIdForExtraInfo = null;

	/**
	 * Takes the brand from the previous values, so the row found is the one stored under the old
	 * brand, even when the caller is about to save a new brand.
	 */
	private long idForExtraInfo(ContentValues values, long goodId, long shopId, long day) {
		final String brand = values.getAsString(KEY_BRAND);
		return idForExtraInfo(goodId, shopId, brand, day);
	}

	/**
	 * Returns -1 when the good or the shop is unknown, or when no row matches. The brand is
	 * matched exactly, and a null brand and a stored NULL brand are matched as an empty string.
	 */
	private long idForExtraInfo(long goodId, long shopId, String brand, long day) {
		long id = -1;
		// The compiled statement is made once and rebound on every call; when no row matches,
		// simpleQueryForLong throws SQLiteDoneException and id stays -1.
		if (goodId == -1 || shopId == -1)
			return -1;
		else if (mIdForExtraInfo == null)
			mIdForExtraInfo = mDb.compileStatement("select " + KEY_ID + " from "
				+ TABLE_EXTRA_INFO + " where " + KEY_GOOD_ID + "=? and "
				+ KEY_SHOP_ID + "=? and ifnull(" + KEY_BRAND + ",'')=? and " + KEY_DAY
				+ "=?");

		SQLiteStatement idFor = mIdForExtraInfo;
		idFor.bindLong(1, goodId);
		idFor.bindLong(2, shopId);
		idFor.bindString(3, brand != null ? brand : EMPTY_STRING);
		idFor.bindLong(4, day);
		try {
			id = idFor.simpleQueryForLong();
		} catch (SQLiteDoneException e) {
		}
		return id;
	}

	/**
	 * Writes, replaces or removes the extra row for a good, shop and day, where day is the given
	 * date or, for -1, today, cut to midnight. An existing row is found under the previous brand
	 * if prevValues is given, otherwise under the new brand. Only a price above 0 or a non-empty
	 * user category makes the row worth keeping: then it is updated or inserted; otherwise an
	 * existing row is deleted and a missing one is left alone, returning false. True means exactly
	 * one row was changed or the insert succeeded.
	 */
	boolean updateExtraInfo(ContentValues prevValues, long goodId, long shopId,
		float price, boolean specialOffer, String userCat, String unit,
		String brand, long date, float qty) {
		Time t = new Time();
		if (date == -1L)
			t.setToNow();
		else
			t.set(date);
		t.second = t.minute = t.hour = 0;
		// value to save in db
		final long normDate = t.toMillis(false);
		long id;
		if (prevValues == null)
			// select infos with provided date and shop
			id = idForExtraInfo(goodId, shopId, brand, normDate);
		else
			id = idForExtraInfo(prevValues, goodId, shopId, normDate);

		ContentValues values = new ContentValues();
		values.put(KEY_GOOD_ID, goodId);
		values.put(KEY_SHOP_ID, shopId);
		values.put(KEY_DAY, normDate);
		values.put(KEY_QTY, qty);

		// -1 means leave the price out; any other negative price is stored as 0, so -2.5 becomes
		// 0.
		if (price != -1.0f)
			values.put(KEY_PRICE, price >= 0.0f ? price : 0.0f);
		values.put(KEY_SP_OFFER, specialOffer);
		if (userCat != null) {
			// Cut to MAX_LEN_USER_CAT (50) characters before the keep-or-delete test below sees
			// it.
			if (userCat.length() > MAX_LEN_USER_CAT)
				userCat = userCat.substring(0, MAX_LEN_USER_CAT);
			values.put(KEY_USER_CAT, userCat);
		}

		if (unit != null)
			values.put(KEY_UNIT, unit);

		if (brand != null)
			values.put(KEY_BRAND, brand);

		boolean noDefaultValues = false;
		// A price of -1 is not above 0, so a call with price -1 and a null or empty category
		// deletes an existing row.
		if (price > 0 || (userCat != null && userCat.length() > 0))
			noDefaultValues = true;

		return id != -1L ?
		// update existing entry
			noDefaultValues ? 1 == mDb.update(TABLE_EXTRA_INFO, values, KEY_ID + "="
					+ id, null) :
				// (re)moved user category => no extra info
				1 == mDb.delete(TABLE_EXTRA_INFO, KEY_ID + "=" + id, null)
		// create new entry
			: noDefaultValues ? -1L != mDb.insert(TABLE_EXTRA_INFO, null, values)
				: false;
	}

	/**
	 * Returns distinct price, brand, unit and user category combinations for a good, the given
	 * shop's rows first. A null or empty brand becomes "%", and because LIKE with a NULL operand
	 * is not true, rows whose brand is NULL are left out. LIKE also ignores ASCII case and treats
	 * "%" and "_" inside a brand as wildcards. The second SELECT has no shop condition, so rows of
	 * the given shop appear once with rank 0 and again with rank 1, since UNION only removes rows
	 * equal in every column.
	 */
	Cursor getExtraInfoEntries(long goodId, long shopId, String brand) {
		if (brand == null || brand.length() == 0)
			brand = "%";
		final String goodStr = Long.toString(goodId);
		return mDb.rawQuery(
			"select distinct " + KEY_PRICE + "," + KEY_BRAND + "," + KEY_UNIT
				+ "," + KEY_USER_CAT
				+ ",0 as rank from " + TABLE_EXTRA_INFO + " where "
				+ KEY_GOOD_ID + "=? and " + KEY_SHOP_ID + "=? and "
				+ KEY_BRAND + " like ?"
				// select entries of the good in other shops too
				+ " union "
				+ "select distinct " + KEY_PRICE + "," + KEY_BRAND + "," + KEY_UNIT
				+ "," + KEY_USER_CAT + ",1 as rank from " + TABLE_EXTRA_INFO
				+ " where " + KEY_GOOD_ID + "=? and " + KEY_BRAND + " like ?"
				// entries of the given shop should be sorted on top
				+ " order by rank asc",
			new String[] { goodStr, Long.toString(shopId), brand, goodStr,
				brand });
	}

	// #############################
	// validate goodname texts
	// #############################
	String getGoodNameForLowercase(String wanted) {
		// Returns the stored spelling of a goods name that matches case-insensitively, or null
		// when none does; if several match, the first row SQLite returns wins.
		String result = null;
		try {
			result = DatabaseUtils.stringForQuery(mDb, "select " + KEY_NAME
				+ " from " + TABLE_GOODS + " where lower(" + KEY_NAME
				+ ")=?", new String[] { wanted.toLowerCase() });
		} catch (SQLiteDoneException e) {
		}
		return result;
	}

	// #############################
	// set/get goods category
	// #############################
	void setItemCategory(String goodName, long categoryId) {
		// Matches the goods row by exact name; if no row has that name nothing changes.
		final ContentValues values = new ContentValues();
		values.put(KEY_CATEGORY_ID, categoryId);
		mDb.update(TABLE_GOODS, values, KEY_NAME + "=?", new String[] { goodName });
	}

	/**
	 * Returns null when the good is unknown (idForName gives -1) or when its category id, -1 by
	 * default, matches no category row.
	 */
	String getItemCategory(String item) {
		final long goodId = idForName(TABLE_GOODS, item);

		String result = null;
		try {
			result = DatabaseUtils
				.stringForQuery(
					mDb,
					"select "+TABLE_CATEGORIES+"."+KEY_NAME+" from "+TABLE_CATEGORIES+" "+
						"inner join "+TABLE_GOODS+" "+
						"on "+
						TABLE_GOODS+"."+KEY_CATEGORY_ID+"="+TABLE_CATEGORIES+"."+KEY_ID+" "+
						"where "+TABLE_GOODS+"."+KEY_ID+"=?",
					new String[] { Long.toString(goodId) });

		} catch (SQLiteDoneException e) {
		}

		return result;
	}

	/**
	 * -1 when no category has exactly this name.
	 */
	long idForCategory(String cat) {
		long id = -1L;
		try {
			id = DatabaseUtils.longForQuery(mDb, "select "+KEY_ID+" from " + TABLE_CATEGORIES + " where "+KEY_NAME+"=?", new String[]{cat});
		} catch (SQLiteDoneException e) {
		}

		return id;
	}

	Cursor getCategories() {
		// Ordered by name using SQLite's default case-sensitive comparison.
		return mDb.rawQuery("select " + KEY_ID
			+ ","+KEY_NAME+" from " + TABLE_CATEGORIES + " order by "+KEY_NAME, null);
	}

	/**
	 * The name column is unique, so adding an existing name fails and insert returns -1.
	 */
	long addCategory(String category) {
		final ContentValues values = new ContentValues();
		values.put(KEY_NAME, category);
		return mDb.insert(TABLE_CATEGORIES, null, values);
	}

	// #############################
	// acess to extra information
	// #############################
	Cursor getExtraInfo(long id) {
		// Returns every column of the row; the cursor is empty when no row has this id.
		return mDb.rawQuery("select * from " + TABLE_EXTRA_INFO + " where "
			+ KEY_ID + "=" + id, null);
	}

	/**
	 * One row: min price, max price, min day, max day, all NULL when the table is empty.
	 */
	Cursor getExtraFilterBorders() {
		return mDb.rawQuery("select min(" + KEY_PRICE + "),max(" + KEY_PRICE
			+ ")," + "min(" + KEY_DAY + ")," + "max(" + KEY_DAY + ") from "
			+ TABLE_EXTRA_INFO, null);
	}

	/**
	 * Deleting an unknown id has no effect.
	 */
	void deleteExtraInfo(long id) {
		mDb.delete(TABLE_EXTRA_INFO, KEY_ID + "=" + id, null);
	}

	// #############################
	// shopping list with most actual user category, price, special offer, and
	// which price to use
	// #############################
	private SQLiteStatement mUserCategoryStatement;

	/**
	 * Reads the user category of the newest extra row (highest day) for this good at this shop;
	 * stays EMPTY_STRING when no such row exists.
	 */
	String getUserCategory(String item, long shopId) {
		SQLiteStatement sql = mUserCategoryStatement;
		if (sql == null) {
			sql = getExtraInfoStatement(KEY_USER_CAT);
			mUserCategoryStatement = sql;
		}
		// The statement is cached, so both parameters are rebound on every call.
		sql.bindString(1, item);
		sql.bindLong(2, shopId);
		String userCat = EMPTY_STRING;
		try {
			userCat = sql.simpleQueryForString();
		} catch (SQLiteDoneException e) {
		}

		return userCat;
	}

	private SQLiteStatement mSumForTimePeriodStatement;
	private SQLiteStatement mSpecialOfferStatement;

	/**
	 * True only when the newest extra row for this good and shop has sp_offer equal to 1; no row
	 * gives false.
	 */
	boolean isSpecialOffer(String item, long shopId) {
		SQLiteStatement sql = mSpecialOfferStatement;
		if (sql == null) {
			sql = getExtraInfoStatement(KEY_SP_OFFER);
			mSpecialOfferStatement = sql;
		}
		sql.bindString(1, item);
		sql.bindLong(2, shopId);
		boolean isSpecial = false;
		try {
			isSpecial = 1L == sql.simpleQueryForLong();
		} catch (SQLiteDoneException e) {
		}
		return isSpecial;
	}

	/**
	 * Closes the cached statements and nulls or clears their fields; each one is compiled again by
	 * its lazy getter on next use.
	 */
	void closeStatements() {
		if (mPriceWithBrandStatement != null) {
			mPriceWithBrandStatement.close();
			mPriceWithBrandStatement = null;
		}
		if (mSpecialOfferStatement != null) {
			mSpecialOfferStatement.close();
			mSpecialOfferStatement = null;
		}
		if (mUserCategoryStatement != null) {
			mUserCategoryStatement.close();
			mUserCategoryStatement = null;
		}
		if (mIdForNameStatements != null) {
			for (Map.Entry<String, SQLiteStatement> e : mIdForNameStatements.entrySet())
				e.getValue().close();
			mIdForNameStatements.clear();
		}
	}

	private SQLiteStatement mPriceWithBrandStatement;

	/**
	 * Returns the price of the newest extra row for this good and shop whose brand LIKE-matches
	 * the given brand, or any brand when it is null or empty. When nothing matches a non-null
	 * brand, the query is repeated with "%". Example: brand "A" has no rows, and the newest row of
	 * another brand has price 1.99, so 1.99 is returned. Returns 0 when neither query finds a row
	 * or the value cannot be parsed.
	 */
	float getPriceInfo(String item, long shopId, String brand) {
		SQLiteStatement sql = mPriceWithBrandStatement;
		if (sql == null) {
			sql = mDb
				.compileStatement("select "
					+ KEY_PRICE
					+ " from "
					+ TABLE_EXTRA_INFO
					+ " where "
					+ KEY_GOOD_ID
					+ "=(select _id from "
					+ TABLE_GOODS
					+ " where name=?) "
					+ "and "
					+ KEY_SHOP_ID
					+ "=? "
					+ "and "
					+ KEY_BRAND
					+ " like ? "
					+ "order by " + KEY_DAY + " desc limit 1");
			mPriceWithBrandStatement = sql;
		}
		sql.bindString(1, item);
		sql.bindLong(2, shopId);
		// "%" does not match rows whose brand is NULL, since LIKE with NULL is never true.
		sql.bindString(3, brand != null && brand.length() > 0 ? brand : "%");

		float price = 0.0f;
		try {
			String result;
			try {
				result = sql.simpleQueryForString();
			} catch (SQLiteDoneException e) {
				result = null; // no row for this brand
			}
			if (result != null)
				price = Float.parseFloat(result);
			else if (brand != null) {
				// Only parameter 3 is rebound; the item name and shop id keep their values from
				// above.
				sql.bindString(3, "%");
				// If this second query finds no row, its SQLiteDoneException reaches the outer
				// catch and the price stays 0.
				result = sql.simpleQueryForString();
				if (result != null)
					price = Float.parseFloat(result);
			}
		} catch (SQLiteDoneException e) {
		} catch (NumberFormatException e) {
		}
		return price;
	}

	/**
	 * Builds a statement reading the given column from the newest extra row for a good name
	 * (parameter 1) and shop id (parameter 2); the key is pasted into the SQL, so it must be a
	 * column name.
	 */
	private SQLiteStatement getExtraInfoStatement(String key) {
		return mDb.compileStatement("select "
			+ key
			+ " from "
			+ TABLE_EXTRA_INFO
			+ " where "
			+ KEY_GOOD_ID
			+ "=(select "+KEY_ID+" from "
			+ TABLE_GOODS
			+ " where "+KEY_NAME+"=?) "
			+ "and " + KEY_SHOP_ID + "=? " + "order by "
			+ KEY_DAY + " desc limit 1");
	}

	/**
	 * A new statement is compiled on every call and not cached here, so the caller owns it and
	 * must close it.
	 */
	SQLiteStatement getGoodsNameStatement() {
		return mDb.compileStatement("select name from goods where _id=?");
	}

	// #############################
	// shops
	// #############################
	private final int MAX_LEN_USER_CAT = 50;
	/**
	 * Lengths in characters; longer strings are cut with substring before they are stored.
	 */
	private final int MAX_LEN_SHOP_NAME = 50;
	private final int MAX_LEN_SHOP_ADDRESS = 200;
	private final int MAX_LEN_SHOP_COMMENT = 1000;
	private final int MAX_LEN_ITEM = 50;
	private final int MAX_LEN_UNIT = 50;

	/**
	 * Null name or address becomes an empty string, while a null comment is left out of the
	 * values, so an update keeps the stored comment. Every shown caller passes removed as false.
	 */
	private ContentValues fillShopValues(String name, String address,
		String comment, boolean removed) {
		if (name == null)
			name = "";
		if (address == null)
			address = "";
		final ContentValues values = new ContentValues();
		values.put(KEY_NAME, name.length() <= MAX_LEN_SHOP_NAME ? name : name
			.substring(0, MAX_LEN_SHOP_NAME));
		values.put(KEY_ADDRESS, address.length() <= MAX_LEN_SHOP_ADDRESS ? address
			: address.substring(0, MAX_LEN_SHOP_ADDRESS));
		values.put(KEY_REMOVED, removed);
		if (comment != null)
			values.put(KEY_COMMENT,
				comment.length() <= MAX_LEN_SHOP_COMMENT ? comment : comment.substring(0,
					MAX_LEN_SHOP_COMMENT));

		return values;
	}

	/**
	 * Each argument must be non-null, because its length is read before fillShopValues replaces
	 * nulls. Returns -1 without inserting when all three are empty.
	 */
	long createShop(String name, String address, String comment) {
		return name.length() + address.length() + comment.length() > 0 ? mDb
			.insert(TABLE_SHOPS, null, fillShopValues(name, address, comment, false))
			: -1L;
	}

	/**
	 * Also sets removed back to false; true only if exactly one row was updated.
	 */
	boolean updateShop(long id, String name, String address, String comment) {
		final ContentValues values = fillShopValues(name, address, comment, false);
		return 1 == mDb.update(TABLE_SHOPS, values, KEY_ID + "=" + id, null);
	}

	/**
	 * Returns the cursor positioned on the shop's row, which the caller must close, or null after
	 * closing it when no row exists.
	 */
	Cursor getShop(long shopId) {
		Cursor c = null;
		try {
			c = mDb.rawQuery("select * from " + TABLE_SHOPS + " where " + KEY_ID
				+ "=" + shopId, null);
			if (c.moveToFirst())
				return c;
		}
		finally {
			if (c != null) {
				if (c.moveToFirst())
					return c;
				c.close();
			}
		}
		return null;
	}

	/**
	 * Exact match on both name and address; -1 if none, the first row found if several.
	 */
	long getShopId(String name, String address) {
		long id = -1;
		Cursor c = null;
		try {
			c = mDb.rawQuery("select _id from " + TABLE_SHOPS + " where "
				+ KEY_NAME + "=? and " + KEY_ADDRESS + "=?", new String[] { name,
				address });
			if (c.moveToFirst()) id = c.getLong(0);
		}
		finally {
			if (c != null) c.close();
		}
		return id;
	}

	/**
	 * deleteNameEntries deletes shop rows outright; only goods are merely flagged.
	 */
	void deleteShop(long id) {
		deleteNameEntries(TABLE_SHOPS, new long[] { id });
	}

	/** Deletes all removed shops which are referenced in no other table entries. */
	void deleteShopsUnused() throws SQLException {
		// Both counts must be zero, so a flagged shop still used by a list or an extra row
		// survives.
		mDb.execSQL("delete from " + TABLE_SHOPS + " where " + KEY_REMOVED + "=1 and "
			+ "(select count(*) from " + TABLE_SHOPPING_LIST + " where " + KEY_SHOP_ID
			+ "=" + TABLE_SHOPS + "." + KEY_ID + ")=0 and " + "(select count(*) from "
			+ TABLE_EXTRA_INFO + " where " + KEY_SHOP_ID + "=" + TABLE_SHOPS + "."
			+ KEY_ID + ")=0");
	}

	// #############################
	// listentries
	// #############################
	private int validInt(int min, int max, int value) {
		// Clamps into [min, max]: validInt(0, 3, 5) gives 3 and validInt(0, 1, -2) gives 0.
		return value < min ? min : value > max ? max : value;
	}

	private float validFloat(float min, float max, float value) {
		return value < min ? min : value > max ? max : value;
	}

	/**
	 * Registers the item, unit and brand in their name tables first; null or empty values are
	 * skipped there, and for goods this also clears the removed flag. Sentinels leave columns out
	 * so editItem can change only some of them: negative qty, status -1, priority -1 and price -1.
	 * Status is clamped to 0..1 and priority to 0..3, so priority 7 is stored as 3. The goods
	 * table gets the full name, while the item column keeps only the first MAX_LEN_ITEM
	 * characters.
	 */
	private ContentValues fillItemValues(long slId, String item, float qty,
		String unit, String brand, int status, int priority, float price) {
		addNameEntry(TABLE_GOODS, item);
		addNameEntry(TABLE_UNITS, unit);
		addNameEntry(TABLE_BRANDS, brand);

		final ContentValues values = new ContentValues();
		values.put(KEY_LIST_ID, slId);
		if (item != null) values.put(KEY_ITEM,
			item.length() <= MAX_LEN_ITEM ? item : item.substring(0, MAX_LEN_ITEM));
		if (qty >= 0)
			values.put(KEY_QTY, validFloat(0, Float.MAX_VALUE, qty));

		if (unit != null)
			values.put(KEY_UNIT, unit.length() <= MAX_LEN_UNIT ? unit : unit
				.substring(0, MAX_LEN_UNIT));

		if (brand != null)
			values.put(KEY_BRAND,
				brand.length() <= 50 ? brand : brand.substring(0, 50));

		if (status != -1) values.put(KEY_STATUS, validInt(0, 1, status));

		if (priority != -1) values.put(KEY_PRIORITY, validInt(0, 3, priority));

		if (price != -1.0f)
			values.put(KEY_PRICE, validFloat(0, Float.MAX_VALUE, price));

		return values;
	}

	/**
	 * A negative qty is replaced by 1 here, so new items always get a quantity. The insert and the
	 * recomputation of the list's size and total run in one transaction.
	 */
	long addItem(long slId, String item, float qty, String unit, String brand,
		int status, int priority, float price) {
		final SQLiteDatabase db = mDb;
		long result;

		try {
			db.beginTransaction();
			result = db.insert(TABLE_ITEMS, null, fillItemValues(slId, item,
				qty >= 0 ? qty : 1, unit, brand, status, priority, price));
			// Runs inside the same transaction, so the sums already include the row just inserted.
			updateShoppingList(slId);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * The delete and the recomputation of the list totals commit together or not at all.
	 */
	void deleteListItem(long listId, long itemId) {
		final SQLiteDatabase db = mDb;
		try {
			db.beginTransaction();
			db.delete(TABLE_ITEMS, KEY_ID + "=?", new String[] { Long.toString(itemId) });
			updateShoppingList(listId);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Builds one statement, e.g. ids {4, 9} give "delete from items where _id in(4,9)". idArray
	 * must hold at least one id: with none, the last character replaced is the opening parenthesis
	 * and the SQL is not valid. The totals are recomputed for slId only.
	 */
	void deleteListItems(long slId, long[] idArray) {
		StringBuilder buf = new StringBuilder(80);
		final SQLiteDatabase db = mDb;
		try {
			db.beginTransaction();
			buf.append("delete from ").append(TABLE_ITEMS).append(" where ")
				.append(KEY_ID).append(" in(");
			for (long id : idArray)
				buf.append(Long.toString(id)).append(',');
			buf.setCharAt(buf.length() - 1, ')');

			db.execSQL(buf.toString());

			updateShoppingList(slId);

			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Only the columns not marked by the fillItemValues sentinels are changed, and list_id is
	 * always set, so the item ends up in listId. The list totals are recomputed only when price or
	 * quantity was part of the update.
	 */
	void editItem(long listId, long itemId, String item, float qty,
		String unit, String brand, int status, int priority, float price) {
		final SQLiteDatabase db = mDb;
		try {
			db.beginTransaction();

			final ContentValues values = fillItemValues(listId, item, qty, unit,
				brand, status, priority, price);
			db.update(TABLE_ITEMS, values, KEY_ID + "=?", new String[] { Long
				.toString(itemId) });

			if (values.containsKey(KEY_PRICE) || values.containsKey(KEY_QTY))
				// update listsum to current selection
				updateShoppingList(listId);

			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Status does not enter the stored size or total, so no recomputation is needed.
	 */
	void uncheckAllItems(long slId) {
		mDb
			.execSQL("update " + TABLE_ITEMS + " set " + KEY_STATUS + "=0 where "
				+ KEY_LIST_ID + "=?", new String[] { Long.toString(slId) });
	}

	// #############################
	// shoppinglists
	// #############################
	private long createShoppingList(long startDate, boolean useDate, long sourceId) {
		// Backs both public forms: with sourceId -1 it inserts an empty list, otherwise it copies
		// the source's shop, size, price, date and use-date flag and then every item row.
		// Reminders start off with the reminder date equal to the passed start date, which is 0
		// for a clone. Returns the new id, or -1 after an SQLException, in which case the
		// transaction is not marked successful and everything rolls back.
		final SQLiteDatabase db = mDb;
		long id = -1L;
		final ContentValues vals = new ContentValues();

		long shopId = NO_SHOP_ID;
		int size = 0;
		// empty list has value 0
		float price = 0.0f;
		// Taken before startDate may be overwritten from the source list below.
		long remindDate = startDate;
		boolean useRemind = false;
		db.beginTransaction();
		try {
			// source list given when cloning
			if (sourceId != -1L) {
				Cursor c = getShoppingList(sourceId);
				// If the source list does not exist, the defaults stay and the copy below finds no
				// items.
				if (c.moveToFirst()) {
					// if shoplist as source, just copy size, price, shopid,
					// startdate
					shopId = c.getLong(c.getColumnIndex(KEY_SHOP_ID));
					size = c.getInt(c.getColumnIndex(KEY_SIZE));
					price = c.getFloat(c.getColumnIndex(KEY_PRICE));
					// set startDate
					startDate = c.getLong(c.getColumnIndex(KEY_DATE_SHOPPING));
					useDate = 1 == c.getInt(c.getColumnIndex(KEY_USE_DATES));
				}
				c.close();
			}

			vals.put(KEY_SHOP_ID, shopId);
			vals.put(KEY_USE_DATES, useDate);
			vals.put(KEY_DATE_SHOPPING, startDate);
			vals.put(KEY_USE_REMINDER, useRemind);
			vals.put(KEY_DATE_REMINDER, remindDate);
			vals.put(KEY_SIZE, size);
			vals.put(KEY_PRICE, price);
			id = db.insert(TABLE_SHOPPING_LIST, null, vals);

			// source list given when cloning
			if (sourceId != -1L) {
				// Items keep their status and price; the list's size and price are copied from the
				// source row, not recomputed.
				String sourceStr = Long.toString(sourceId);
				// add all items of source list to new list
				db.execSQL(
					"insert into "
						+ TABLE_ITEMS
						+ " ("
						+ KEY_LIST_ID + "," + KEY_ITEM + "," + KEY_QTY + ","
						+ KEY_UNIT + "," + KEY_BRAND + "," + KEY_STATUS + ","
						+ KEY_PRIORITY + "," + KEY_PRICE
						+ ") select " + id + ","
						+ KEY_ITEM + "," + KEY_QTY + "," + KEY_UNIT + ","
						+ KEY_BRAND + "," + KEY_STATUS + "," + KEY_PRIORITY + ","
						+ KEY_PRICE + " from " + TABLE_ITEMS + " where "
						+ KEY_LIST_ID + "=?",
					new String[] { sourceStr });
			}
			db.setTransactionSuccessful();
		}
		catch (SQLException e) {
			id = -1L;
		}
		finally {
			db.endTransaction();
			// Returned from finally, so this is what the caller gets on both the success path and
			// the SQLException path.
			return id;
		}
	}

	/**
	 * Creates an empty list; the shop is NO_SHOP_ID.
	 */
	long createShoppingList(long startDate, boolean useDate) {
		return createShoppingList(startDate, useDate, -1L);
	}

	/**
	 * The 0 and false passed here are replaced by the source's values when the source list exists.
	 */
	long cloneShoppingList(long sourceId) {
		return createShoppingList(0L, false, sourceId);
	}

	/**
	 * Recomputes size as the item count and price as sum(price*qty), then stores both. Example:
	 * items (qty 2, price 1.50) and (qty 1, price 3.00) give size 2 and price 6.0. An empty list
	 * makes sum() NULL, which is stored as "0".
	 */
	private void updateShoppingList(long id) {
		final ContentValues values = new ContentValues();
		final String[] idStr = new String[] { Long.toString(id) };
		String sql = "select sum(" + ORDER_TOTAL_PRICE + ") from "
			+ TABLE_ITEMS + " where " + KEY_LIST_ID + "=?";
		String priceStr = DatabaseUtils.stringForQuery(mDb, sql, idStr);

		sql = "select count(1) from " + TABLE_ITEMS + " where " + KEY_LIST_ID + "=?";
		long size = DatabaseUtils.longForQuery(mDb, sql, idStr);

		values.put(KEY_SIZE, size);
		values.put(KEY_PRICE, priceStr != null ? priceStr : "0");

		updateShoppingList(id, values);
	}

	/**
	 * Writes any given columns to the list row with this id.
	 */
	void updateShoppingList(long id, ContentValues v) {
		mDb.update(TABLE_SHOPPING_LIST, v, KEY_ID + "=?", new String[] { Long
			.toString(id) });
	}

	/**
	 * All columns; the cursor is empty when the id is unknown.
	 */
	Cursor getShoppingList(long slID) {
		return mDb.query(TABLE_SHOPPING_LIST, null, KEY_ID + "=" + slID, null,
			null, null, null);
	}

	/**
	 * Only the items are deleted; the list row's size and price are not recomputed here.
	 */
	void clearShoppingList(long id) {
		mDb.delete(TABLE_ITEMS, KEY_LIST_ID + "=?", new String[] { Long
			.toString(id) });
	}

	/**
	 * 1 sorts by size, 2 by price, any other value by shopping date. The Integer is unboxed by the
	 * switch, so it must not be null.
	 */
	Cursor getShoppingLists(Integer orderByInt, boolean sortAsc) {
		String orderBy;
		switch (orderByInt) {
			case 1:
				orderBy = KEY_SIZE;
				break;
			case 2:
				orderBy = KEY_PRICE;
				break;
			default:
				orderBy = KEY_DATE_SHOPPING;
		}

		return mDb.query(TABLE_SHOPPING_LIST, null, null, null, null, null,
			orderBy + (sortAsc ? " asc" : " desc"));
	}

	Cursor getShoppingListIds() {
		return mDb.rawQuery("select _id from " + TABLE_SHOPPING_LIST, null);
	}

	/**
	 * Items go first, then the list row, both in one transaction.
	 */
	void deleteShoppingList(long id) throws SQLException {
		final SQLiteDatabase db = mDb;
		db.beginTransaction();
		try {
			final String[] idStr = new String[] { Long.toString(id) };
			db.delete(TABLE_ITEMS, KEY_LIST_ID + "=?", idStr);
			db.delete(TABLE_SHOPPING_LIST, KEY_ID + "=?", idStr);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Codes: 1 priority, 2 status, 3 price, 4 user category at shopId, 5 total (price*qty), 6
	 * category name, anything else item name. The item name breaks ties except when it is already
	 * the sort key. shopId is used only for code 4, and the Integer must not be null.
	 */
	Cursor getListItems(long listId, Integer orderByInt, boolean orderAsc,
		long shopId) {
		String orderBy;
		// item sorted as secondary order
		String orderBy2 = KEY_ITEM;
		switch (orderByInt) {
			case 1:
				orderBy = KEY_PRIORITY;
				break;
			case 2:
				orderBy = KEY_STATUS;
				break;
			case 3:
				orderBy = KEY_PRICE;
				break;
			case 4:
				orderBy = KEY_USER_CAT;
				break;
			case 5:
				orderBy = ORDER_TOTAL_PRICE;
				break;
			case 6:
				// ordered by the name of the goods category
				orderBy = KEY_CATEGORY_ID;
				break;
			default:
				orderBy = KEY_ITEM;
				orderBy2 = null;
				break;
		}

		// Becomes ",item" or an empty string, appended after the direction.
		if (orderBy2 != null)
			orderBy2 = "," + orderBy2;
		else
			orderBy2 = EMPTY_STRING;

		Cursor c;

		if (orderBy.equals(KEY_CATEGORY_ID))
			c = mDb.rawQuery("select * from " + TABLE_ITEMS + " where " + KEY_LIST_ID + "=? "+
				"order by (select "+KEY_NAME+" "+
					"from "+TABLE_CATEGORIES+" "+
					"where _id=(select "+KEY_CATEGORY_ID+" "+
						"from "+TABLE_GOODS+" "+
						"where "+
						TABLE_ITEMS+"."+KEY_ITEM+"="+
						TABLE_GOODS+"."+KEY_NAME+
					")"+
				")"+
				(orderAsc ? " asc" : " desc")+orderBy2, new String[] { Long.toString(listId) });
		else if (orderBy.equals(KEY_USER_CAT)) {
				// sort list items depended on user category depended on selected shop
			String sql = "select * from " + TABLE_ITEMS + " where " + KEY_LIST_ID + "=? "+
				"order by (select "+KEY_USER_CAT+" from "+TABLE_EXTRA_INFO+" where "+
					// select description depended on shop
					KEY_SHOP_ID + "=? and "+KEY_GOOD_ID+"=(select _id from "+TABLE_GOODS+" where name=items."+KEY_ITEM+")"+
				")"+(orderAsc ? " asc" : " desc")+orderBy2;

			c = mDb.rawQuery(sql, new String[] { Long.toString(listId), Long.toString(shopId) });
		}
		else
			c = mDb.query(TABLE_ITEMS, null, KEY_LIST_ID + "=?", new String[]{Long.toString(listId)}, null, null, orderBy + (orderAsc ? " asc" : " desc") + orderBy2);
		return c;
	}

	// #############################
	// wishlist
	// #############################
	long addWishlistItem(String item) {
		// No duplicate check; the same text can be added more than once.
		final ContentValues values = new ContentValues();
		values.put(KEY_ITEM, item);
		return mDb.insert(TABLE_WISHLIST, null, values);
	}

	Cursor queryWishlist() {
		return mDb.rawQuery("select * from " + TABLE_WISHLIST + " order by "
			+ KEY_ITEM, null);
	}

	void updateWishlistItem(long id, String item) {
		final ContentValues values = new ContentValues();
		values.put(KEY_ITEM, item);
		mDb.update(TABLE_WISHLIST, values, KEY_ID + "=?", new String[] {
			Long.toString(id) });
	}

	void deleteWishlistItem(long id) {
		mDb.delete(TABLE_WISHLIST, KEY_ID + "=?", new String[] { Long
			.toString(id) });
	}

	// #############################
	// goods, units, brands
	// #############################
	long addNameEntry(String table, String entry) {
		// Ignores null and empty entries, returning -1. A new name is inserted and the new row id
		// returned; an existing name is written back (for goods this clears the removed flag) and
		// the number of updated rows, normally 1, is returned instead of the id.
		long result = -1;
		if (entry != null && entry.length() > 0) {
			final long id = idForName(table, entry);

			final ContentValues values = new ContentValues();
			values.put(KEY_NAME, entry);
			if (table.equals(TABLE_GOODS))
				values.put(KEY_REMOVED, false);

			result = id == -1L ? mDb.insert(table, null, values) :
			// update even if not automatically added (commas)
				mDb.update(table, values, KEY_ID + "=" + id, null);
		}
		return result;
	}

	/**
	 * Ids of -1 are skipped. Goods rows are only flagged removed, so extra rows that refer to them
	 * keep a valid good id; rows of other tables are deleted.
	 */
	void deleteNameEntries(String table, long[] ids) {
		final String usedIds[] = new String[1];

		if (!table.equals(TABLE_GOODS)) {
			for (long id : ids) {
				if (id != -1L) {
					usedIds[0] = Long.toString(id);
					mDb.delete(table, KEY_ID + "=?", usedIds);
				}
			}
		}
		else {
			// on goods, just mark as removed
			final ContentValues v = new ContentValues();
			v.put(KEY_REMOVED, true);
			for (long id : ids) {
				if (id != -1L) {
					usedIds[0] = Long.toString(id);
					mDb.update(table, v, KEY_ID + "=?", usedIds);
				}
			}
		}
	}

	/**
	 * Deletes removed goods that no extra row refers to and no item uses by name; the rest stay
	 * flagged. All deletes share one transaction.
	 */
	void deleteGoodsUnused() throws SQLException {
		Cursor c = null;
		final SQLiteDatabase db = mDb;
		try {
			db.beginTransaction();
			c = getGoodsRemovedTable();
			if (c.getCount() > 0)
				while (c.moveToNext()) {
					final long id = c.getLong(0);
					final String name = c.getString(1);

					Cursor ci = null;
					try {
						ci = db.rawQuery(
							"select " + KEY_ID + " from " + TABLE_EXTRA_INFO +
							// only check goods as source, already source if
							// saved in extra info
								" where " + KEY_GOOD_ID + "=" + id,
							null);
						// addinfo available
						if (ci.moveToFirst())
							continue;

						final long count = DatabaseUtils.longForQuery(db,
							"select count(1) from " + TABLE_ITEMS + " where "
								+ KEY_ITEM + "=?", new String[] { String.valueOf(name) });
						// goods name still in use in shopping lists
						if (count != 0)
							continue;

						// item has empty database columns, delete
						db.delete(TABLE_GOODS, KEY_ID + "=" + id, null);
					}
					finally {
						if (ci != null) ci.close();
					}
				}
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
			if (c != null) c.close();
		}
	}

	/**
	 * One compiled statement per table name, created lazily and cleared by closeStatements.
	 */
	private HashMap<String,SQLiteStatement> mIdForNameStatements;

	/**
	 * Exact, case-sensitive name match; -1 when no row is found. The table name is pasted into the
	 * SQL, so it must be a table name.
	 */
	long idForName(String table, String name) {
		if (mIdForNameStatements == null)
			mIdForNameStatements = new HashMap<String,SQLiteStatement>(3);
		SQLiteStatement s = mIdForNameStatements.get(table);
		if (s == null) {
			s = mDb.compileStatement("select "+KEY_ID+" from "+table+" where "+KEY_NAME+"=?");
			mIdForNameStatements.put(table, s);
		}
		s.bindString(1, name);
		long id = -1;
		try {
			id = s.simpleQueryForLong();
		} catch (SQLiteDoneException e) {}
		return id;
	}

	// #############################
	// query entries methods
	// #############################
	Cursor getGoodsRemovedTable() {
		// All goods flagged removed, with no name filter.
		return getGoodsTable(null, EMPTY_STRING, true);
	}

	Cursor getGoodsTable(String like) {
		// Non-removed goods whose name starts with like, or all of them when like is null.
		return getGoodsTable(like, EMPTY_STRING, false);
	}

	Cursor getGoodsWithCategories() {
		// The left join keeps goods without a category; their "category" column is NULL.
		final String sql = "select "+
			TABLE_GOODS+"."+KEY_ID+","+TABLE_GOODS+"."+KEY_NAME+","+TABLE_CATEGORIES+"."+KEY_NAME+" as category "+
			"from "+TABLE_GOODS+" "+
			"left join "+TABLE_CATEGORIES+" "+
			"on "+TABLE_GOODS+"."+KEY_CATEGORY_ID+"="+TABLE_CATEGORIES+"."+KEY_ID+" "+
			"order by "+TABLE_GOODS+"."+KEY_NAME;
		return mDb.rawQuery(sql, null);
	}

	Cursor getGoodsTableAdditionalWhere(String where) {
		// The where text is appended right after "removed=0", so it must begin with a connective
		// such as " and ".
		return getGoodsTable(null, where, false);
	}

	private Cursor getGoodsTable(String like, String where, boolean removed) {
		// like becomes a prefix pattern (like + "%"), and LIKE ignores ASCII case; results are
		// sorted by lower-cased name.
		return mDb.rawQuery("select * from " + TABLE_GOODS + " where " + KEY_REMOVED
			+ "=" + (removed ? 1 : 0)
			+ where
			// like not in where, because has already own method
			+ (like != null ? " and " + KEY_NAME + " like ?"
				: EMPTY_STRING) + " order by lower(" + KEY_NAME + ")",
			like != null ? new String[] { like + "%" } : null);
	}

	Cursor getUnitsTable(String like) {
		// With like null every unit is returned; otherwise names starting with like.
		return mDb.rawQuery("select * from " + TABLE_UNITS
			+ (like != null ? " where " + KEY_NAME + " like ?" : EMPTY_STRING)
			+ " order by lower(" + KEY_NAME + ")",
			like != null ? new String[] { like + "%" } : null);
	}

	Cursor getBrandsTable(String like) {
		// Same prefix filtering and ordering as for units.
		return mDb.rawQuery("select * from " + TABLE_BRANDS
			+ (like != null ? " where " + KEY_NAME + " like ?" : EMPTY_STRING)
			+ " order by lower(" + KEY_NAME + ")",
			like != null ? new String[] { like + "%" } : null);
	}

	Cursor getShopsTable() {
		// Shops flagged removed are left out.
		return mDb.rawQuery("select * from " + TABLE_SHOPS + " where " + KEY_REMOVED
			+ "=0 order by lower(" + KEY_NAME + ")", null);
	}

	Cursor getShopsTable(String where) {
		// where is appended directly after "removed=0", so it must begin with a connective such as
		// " and ".
		return mDb.rawQuery("select * from " + TABLE_SHOPS + " where " + KEY_REMOVED
			+ "=0" + where + " order by lower(" + KEY_NAME + ")", null);
	}

	Cursor doQuery(String sql, String[] whereArgs) {
		// Runs arbitrary SQL on the shared database; the caller must close the cursor.
		return mDb.rawQuery(sql, whereArgs);
	}

	// #############################
	// static methods format dates/prices for valid database enties
	// #############################
	private static final int DEFAULT_DATE_STYLE = DateFormat.MEDIUM;
	private static final int DEFAULT_TIME_STYLE = DateFormat.SHORT;
	/**
	 * Each formatter is created on first use and kept for the life of the process, so it keeps the
	 * default locale in effect at that time.
	 */
	private static DateFormat dateFormat = null;
	private static NumberFormat currencyFormat = null;
	private static DateFormat mTimeOnlyFormat, mDateOnlyFormat;

	/**
	 * Formats epoch milliseconds as a medium date with a short time in the default time zone.
	 */
	static String dateToString(long date) {
		if (dateFormat == null)
			dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(date);
		return dateFormat.format(cal.getTime());
	}

	/**
	 * Uses the currency of the default locale at first call.
	 */
	public static String currencyToString(float value) {
		if (currencyFormat == null)
			currencyFormat = NumberFormat.getCurrencyInstance();
		return currencyFormat.format(value);
	}

	public static DateFormat getTimeOnlyFormat() {
		if (mTimeOnlyFormat == null)
			mTimeOnlyFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		return mTimeOnlyFormat;
	}

	public static DateFormat getDateOnlyFormat() {
		if (mDateOnlyFormat == null)
			mDateOnlyFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		return mDateOnlyFormat;
	}

	// #############################
	// exception logger
	// #############################
	File getStacktraceDir() {
		// Returns null when the directory is missing and cannot be created.
		final File dir = new File(getCacheDir(), "stacktraces");
		return (dir.exists() || dir.mkdir()) ? dir : null;
	}

	/**
	 * Writes one file per exception, named by the current time in milliseconds: build fingerprint,
	 * model, release and SDK on separate lines, then the stack trace. Every error is swallowed.
	 * The flag file is created in finally whatever happened, so hasNewStacktraces reports true
	 * even if the trace itself could not be written.
	 */
	void logException(Throwable ex) {
		// logs a stacktrace to permanent memory, so it can be later used for
		// notification
		PrintWriter pw = null;
		try {
			final File dir = getStacktraceDir();
			if (dir != null) pw = new PrintWriter(new FileWriter(new File(
				getStacktraceDir(), Long.toString(System.currentTimeMillis()))));
			else // impossible to log;
				throw new RuntimeException(
					"Directory to store stacktraces not available");

			pw.print(Build.FINGERPRINT);
			pw.print('\n');
			pw.print(Build.MODEL);
			pw.print('\n');
			pw.print(Build.VERSION.RELEASE);
			pw.print('\n');
			pw.print(Build.VERSION.SDK);
			pw.print('\n');
			ex.printStackTrace(pw);
		}
		catch (Throwable x) {
		}
		finally {
			try {
				// set flag that an exception occured
				getApplicationContext().openFileOutput(STACKTRACE_FLAG_FILE, Context.MODE_PRIVATE).close();
				if (pw != null) pw.close();
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Appends the name and content of each readable, non-empty file in the stacktrace directory to
	 * the two lists at the same index, so titles and traces stay paired; unreadable files are
	 * skipped.
	 */
	void getStackTraces(ArrayList<String> stacktraces, ArrayList<String> titles) {
		final File dir = getStacktraceDir();
		if (dir.exists() && dir.isDirectory()) {
			File files[] = dir.listFiles();
			for (File x : files) {
				String title = EMPTY_STRING, stack = EMPTY_STRING;
				try {
					FileReader reader = new FileReader(x);
					// The buffer is sized from the file's byte length, which is at least the
					// number of characters read.
					char buf[] = new char[(int) x.length()];
					int len = 0, n;
					// Stops when the buffer is full or read returns 0 or -1 at end of file.
					while (len < buf.length && (n = reader.read(buf, len, buf.length - len)) > 0)
						len += n;
					reader.close();
					title = x.getName();
					stack = new String(buf, 0, len);
				}
				catch (IOException e) {
				}

				if (stack.length() > 0) {
					titles.add(title);
					stacktraces.add(stack);
				}
			}
		}
	}

	/**
	 * Counts all files in the directory; any failure, such as a missing directory, gives 0.
	 */
	int numberOfStacktraces() {
		try {
			File f = getStacktraceDir();
			if (f.exists() && f.isDirectory()) return f.listFiles().length;
		}
		catch (Throwable ex) {
		}
		return 0;
	}

	/**
	 * Deletes the flag when it finds it, so it returns true only once for each batch of logged
	 * exceptions.
	 */
	boolean hasNewStacktraces() {
		// remove previous flag
		String[] x = getApplicationContext().fileList();
		for (String f : x)
			if (f.equals(STACKTRACE_FLAG_FILE)) {
				getApplicationContext().deleteFile(STACKTRACE_FLAG_FILE);
				return true;
			}
		return false;
	}

	/**
	 * Deletes the files only; the directory itself stays.
	 */
	void removeStackTraces() {
		final File dir = getStacktraceDir();
		if (dir.exists() && dir.isDirectory()) {
			File files[] = dir.listFiles();
			for (File f : files)
				f.delete();
		}
	}

	// #############################
	// exportAll/Lists / XML Import
	// #############################
	boolean writeToFile(File file, String text) {
		// Uses the platform default charset. Returns false on a write error and also when close
		// fails, because the return in finally overrides the earlier true.
		OutputStreamWriter dos = null;
		try {
			dos = new OutputStreamWriter(new FileOutputStream(file));
			dos.write(text);
			dos.flush();
			return true;
		}
		catch (IOException e) {
			return false;
		}
		finally {
			if (dos != null) try {
				dos.close();
			}
			catch (IOException e) {
				return false;
			}
		}
	}

	/**
	 * The directory is named after the app_name resource under external storage; null when that
	 * path is a plain file or mkdir fails. The method synchronizes on the application instance.
	 */
	synchronized String getExportDir() {
		File file = new File(Environment.getExternalStorageDirectory(),
			getString(R.string.app_name));
		// create export dir if not already exists
		if (file.isFile() || !(file.isDirectory() || file.mkdir()))
			// not possible to create dir (exists as file or mkdir failed)
			return null;
		else
			return file.toString();
	}

	/**
	 * Matches ".xml" in any letter case; returns an empty array when there is no export directory.
	 */
	String[] getExportDirXMLFiles() {
		FilenameFilter fnf = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".xml");
			}
		};
		final String exportDir = getExportDir();
		return exportDir != null ? new File(exportDir).list(fnf) : new String[0];
	}

	/**
	 * Writes one element per row, named tag, with each column as an attribute of the same name and
	 * NULL as an empty string. Serializer errors are caught per row, so writing goes on with the
	 * next row. The cursor is always closed.
	 */
	private void writeXMLEntries(String query, String[] whereArgs, String tag, XmlSerializer xml) {
		Cursor c = null;
		try {
			c = mDb.rawQuery(query, whereArgs);
			final int columns = c.getColumnCount();
			final String[] colNames = c.getColumnNames();
			while (c.moveToNext())
				try {
					xml.startTag(null, tag);
					for (int i = 0; i < columns; i++) {
						String s = c.getString(i);
						xml.attribute(null, colNames[i], s != null ? s : EMPTY_STRING);
					}
					xml.endTag(null, tag);
				}
				catch (IOException e) {
				}
				catch (IllegalArgumentException e) {
				}
				catch (IllegalStateException e) {
				}
		} finally { if (c != null) c.close(); }
	}

	/**
	 * Root element name written by both export methods.
	 */
	static final String XML_ROOT_TAG = "sl_data";

	/**
	 * Parent tables are written before the tables that refer to them. The writer is always closed,
	 * even on error.
	 */
	public void exportAllTables(Writer writer) throws IOException {
		// Shops, categories, goods and shopping lists are written with every column, ids included,
		// so the list_id, good_id and shop_id values in later elements refer to them. Units,
		// brands and the wishlist are written by name only, and extra rows and items without their
		// own ids.
		final XmlSerializer xml = Xml.newSerializer();
		try {
			xml.setOutput(writer);
			xml.startDocument("UTF-8", true);
			xml.startTag(null, XML_ROOT_TAG);

			writeXMLEntries("select * from " + TABLE_SHOPS, null, TABLE_SHOPS, xml);
			writeXMLEntries("select * from " + TABLE_CATEGORIES, null, TABLE_CATEGORIES, xml);
			writeXMLEntries("select * from " + TABLE_GOODS, null, TABLE_GOODS, xml);
			writeXMLEntries("select " + KEY_NAME + " from " + TABLE_UNITS, null,
				TABLE_UNITS, xml);
			writeXMLEntries("select " + KEY_NAME + " from " + TABLE_BRANDS, null,
				TABLE_BRANDS, xml);
			writeXMLEntries("select * from " + TABLE_SHOPPING_LIST, null,
				TABLE_SHOPPING_LIST, xml);
			writeXMLEntries("select " + KEY_GOOD_ID + "," + KEY_SHOP_ID + ","
				+ KEY_DAY + "," + KEY_UNIT + "," + KEY_BRAND + "," + KEY_PRICE + ","
				+ KEY_SP_OFFER + "," + KEY_USER_CAT + "," + KEY_QTY + " from " + TABLE_EXTRA_INFO, null, TABLE_EXTRA_INFO, xml);
			writeXMLEntries("select " + KEY_LIST_ID + "," + KEY_ITEM + "," + KEY_QTY
				+ "," + KEY_UNIT + "," + KEY_BRAND + "," + KEY_STATUS + ","
				+ KEY_PRIORITY + "," + KEY_PRICE + " from " + TABLE_ITEMS, null, TABLE_ITEMS, xml);
			writeXMLEntries("select " + KEY_ITEM + " from " + TABLE_WISHLIST, null,
				TABLE_WISHLIST, xml);

			xml.endTag(null, XML_ROOT_TAG);
			xml.endDocument();
		}
		finally {
			if (writer != null) writer.close();
		}
	}

	/**
	 * Writes the list's shop, the list row and its items under one root element. The list must
	 * exist: longForQuery throws SQLiteDoneException when it finds no row. The whereArgs array is
	 * reused and set back to the list id before the last two queries.
	 */
	void exportLists(Writer writer, long slId) throws IOException {
		final XmlSerializer xml = Xml.newSerializer();

		final String[] whereArgs = new String[]{ EMPTY_STRING };
		try {
			xml.setOutput(writer);
			xml.startDocument("UTF-8", true);
			xml.startTag(null, XML_ROOT_TAG);

			String idStr = Long.toString(slId);
			whereArgs[0] = idStr;
			long shopId = DatabaseUtils.longForQuery(mDb,
				"select " + KEY_SHOP_ID + " from " + TABLE_SHOPPING_LIST + " where "
					+ KEY_ID + "=?", whereArgs);
			// A shop id of -1 means no shop to write.
			if (shopId != -1L) {
				whereArgs[0] = Long.toString(shopId);
				writeXMLEntries(
					"select * from " + TABLE_SHOPS + " where " + KEY_ID + "=?",
					whereArgs, TABLE_SHOPS, xml);
			}
			whereArgs[0] = idStr;
			writeXMLEntries(
				"select * from " + TABLE_SHOPPING_LIST + " where " + KEY_ID + "=?",
				whereArgs, TABLE_SHOPPING_LIST, xml);
			writeXMLEntries(
				"select " + KEY_LIST_ID + "," + KEY_ITEM + "," + KEY_QTY + ","
					+ KEY_UNIT + "," + KEY_BRAND + "," + KEY_STATUS + ","
					+ KEY_PRIORITY + "," + KEY_PRICE + " from " + TABLE_ITEMS
					+ " where " + KEY_LIST_ID + "=?",
				whereArgs, TABLE_ITEMS, xml);

			xml.endTag(null, XML_ROOT_TAG);
			xml.endDocument();
		}
		finally {
			if (writer != null) writer.close();
		}
	}

	// #############################
	// Database constraints
	// #############################
	/** Database version */
	private static final int DB_VERSION = 2;
	/** Name of database file */
	private static final String DB_NAME = "EKZ";

	/**
	 * Each schema string follows CREATE_TABLE and a table name; "if not exists" lets onUpgrade run
	 * the categories DDL safely. The extra table's unique constraint covers good, shop, brand and
	 * day, and since SQLite treats NULLs as distinct there, rows with a NULL brand do not clash
	 * with each other.
	 */
	private static final String
		CREATE_TABLE = "create table if not exists ",

		SCHEMA_SHOPS_TABLE =
			" (" +
			KEY_ID + " integer primary key autoincrement," +
			KEY_NAME + " text," +
			KEY_ADDRESS + " text," +
			KEY_COMMENT + " text," +
			KEY_REMOVED + " integer not null)",

		SCHEMA_SHOPPING_LIST_TABLE =
			" (" +
			KEY_ID + " integer primary key autoincrement," +
			KEY_SHOP_ID + " integer," +
			KEY_DATE_SHOPPING + " integer," +
			KEY_DATE_REMINDER + " integer," +
			KEY_USE_DATES + " integer," +
			KEY_USE_REMINDER + " integer," +
			KEY_SIZE + " integer not null," +
			KEY_PRICE + " float not null)",

		SCHEMA_LIST_ITEMS =
			" (" +
			KEY_ID + " integer primary key autoincrement," +
			KEY_LIST_ID + " integer," +
			KEY_ITEM + " text not null," +
			KEY_QTY + " float not null," +
			KEY_UNIT + " text," +
			KEY_BRAND + " text," +
			KEY_STATUS + " integer," +
			KEY_PRIORITY + " integer," +
			KEY_PRICE + " float not null)",

		SCHEMA_EXTRA_INFO =
			" (" +
			KEY_ID + " integer primary key autoincrement," +
			KEY_GOOD_ID + " integer," +
			KEY_SHOP_ID + " integer," +
			KEY_DAY + " integer," +
			KEY_UNIT + " text," +
			KEY_BRAND + " text," +
			KEY_PRICE + " float," +
			KEY_SP_OFFER + " integer," +
			KEY_USER_CAT + " string," +
			KEY_QTY + " float," +
			"constraint gsd unique(" + KEY_GOOD_ID + "," + KEY_SHOP_ID + "," + KEY_BRAND + "," + KEY_DAY + "))",
		// name unique for input validation
		// removed is flag, used goods are just marked as removed
		SCHEMA_GOODS_TABLE =
			" (" +
			KEY_ID + " integer primary key autoincrement," +
			KEY_NAME + " text unique," +
			KEY_REMOVED + " integer not null," +
			KEY_CATEGORY_ID+" integer default -1)",

		SCHEMA_UNITS_TABLE =
			" (" +
			KEY_ID + " integer primary key autoincrement," +
			KEY_NAME + " text unique)",

		SCHEMA_BRANDS_TABLE =
			" (" +
			KEY_ID + " integer primary key autoincrement," +
			KEY_NAME + " text unique)",

		SCHEMA_WISHLIST =
			" (" +
			KEY_ID + " integer primary key autoincrement," +
			KEY_ITEM + " text)",

		SCHEMA_CATEGORIES =
			" (" +
			KEY_ID + " integer primary key autoincrement," +
			KEY_NAME + " text unique)";

	/**
	 * Creates and upgrades the schema; firstRun is set only by onCreate, and the application reads
	 * it after getWritableDatabase returns.
	 */
	final class DbHelper extends SQLiteOpenHelper {
		boolean firstRun = false;

		/**
		 * Uses the enclosing application as context for the database file.
		 */
		public DbHelper() {
			super(SLApplication.this, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Read by SLApplication.onCreate to decide whether to add example data.
			firstRun  = true;

			db.execSQL(CREATE_TABLE + TABLE_SHOPS + SCHEMA_SHOPS_TABLE);
			db.execSQL(CREATE_TABLE + TABLE_SHOPPING_LIST + SCHEMA_SHOPPING_LIST_TABLE);
			db.execSQL(CREATE_TABLE + TABLE_ITEMS + SCHEMA_LIST_ITEMS);
			db.execSQL(CREATE_TABLE + TABLE_EXTRA_INFO + SCHEMA_EXTRA_INFO);
			// goods, units, brands are filled when items are added
			db.execSQL(CREATE_TABLE + TABLE_GOODS + SCHEMA_GOODS_TABLE);
			db.execSQL(CREATE_TABLE + TABLE_UNITS + SCHEMA_UNITS_TABLE);
			db.execSQL(CREATE_TABLE + TABLE_BRANDS + SCHEMA_BRANDS_TABLE);
			db.execSQL(CREATE_TABLE + TABLE_WISHLIST + SCHEMA_WISHLIST);
			db.execSQL(CREATE_TABLE + TABLE_CATEGORIES + SCHEMA_CATEGORIES);

			// Inserted before any other shop, so its id is the smallest and becomes NO_SHOP_ID;
			// its name comes from a string resource.
			ContentValues values = new ContentValues(4);
			values.put(KEY_NAME, getString(R.string.no_shop));
			values.put(KEY_ADDRESS, "");
			values.put(KEY_REMOVED, 0);
			// insert default shop
			db.insert(TABLE_SHOPS, null, values);
			values.clear();
			insertCategories(db);
		}

		/**
		 * Version 1 databases get the categories table, the goods category column (default -1)
		 * filled with the default categories, and the extra qty column (default 0). The qty column
		 * must exist before fillQtysInExtra updates it, and that method takes db because mDb is
		 * not yet assigned while the upgrade runs.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < 2) {
				db.execSQL(CREATE_TABLE + TABLE_CATEGORIES + SCHEMA_CATEGORIES);
				db.execSQL("alter table "+TABLE_GOODS+" add "+KEY_CATEGORY_ID+" integer default -1");
				insertCategories(db);
				db.execSQL("alter table "+TABLE_EXTRA_INFO+" add "+KEY_QTY+" float default 0");
				fillQtysInExtra(db);
			}
		}

		/**
		 * Inserts each name from the categories array resource; the one ContentValues is reused
		 * because each pass overwrites its name, and the helper is closed even on error.
		 */
		private void insertCategories(SQLiteDatabase db) {
			final ContentValues v = new ContentValues(2);
			final DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(db, TABLE_CATEGORIES);
			try {
				for (String cat : getResources().getStringArray(R.array.categories)) {
					v.put(KEY_NAME, cat);
					inserter.insert(v);
				}
			} finally {
				inserter.close();
			}
		}
	}
}
