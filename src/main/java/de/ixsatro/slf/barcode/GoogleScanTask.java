/*
 * Looks a barcode up through the public Google shopping search JSON endpoint and turns at most
 * three product titles into scan results tagged with the task's priority and a credit line.
 */
package de.ixsatro.slf.barcode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleScanTask extends AbstractScanAsyncTask {

	private final static int MAX_RESULTS = 3;
	
	public static final String POWERED_BY = "Powered by Google";
	
	private final String mURL;
	
	protected ArrayList<ScanResult> mResults = new ArrayList<ScanResult>();

	public GoogleScanTask(int priority, String barcode, String key, String country) {
		super(true, priority);
		// Key, country and barcode are concatenated as given, so callers must pass values already
		// fit for a query string.
		mURL = "https://www.googleapis.com/shopping/search/v1/public/products?key=" + key
			+ "&country=" + country
			+ "&q=" + barcode + "&alt=json";
	}

	@Override
	protected String getURL() {
		return mURL;
	}

	@Override
	protected ArrayList<ScanResult> getResults() {
		return mResults;
	}
	
	@Override
	protected void parseJSON(JSONObject json) throws JSONException {
		// A response without items yields no results; entries without a product title are skipped
		// and don't count toward the limit.
		if (json.has("items")) {
			JSONArray items = json.getJSONArray("items");
			final int len = items.length();
			for (int i = 0; i < len; ++i) {
				JSONObject item = items.optJSONObject(i);
				if (item != null) {
					JSONObject product = item.optJSONObject("product");
					if (product != null && product.has("title")) {
						mResults.add(
							new ScanResult(product.getString("title"),
							"",
							POWERED_BY, 
							mPriority)
						);
						// Stops after the third accepted title, leaving later items unread.
						if (mResults.size() == MAX_RESULTS) {
							break;
						}
					}
				}
			}
		}
	}
}
