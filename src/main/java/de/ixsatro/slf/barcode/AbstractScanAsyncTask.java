/*
 * Runs a product lookup off the UI thread. The background step downloads the subclass's URL, hands
 * the body either to parseJSON after reading it whole into one string or to the SAX handler from
 * getXMLContentHandler, then returns whatever getResults holds. Back on the UI thread the
 * registered OnScanFinished listener receives that list once. A JSON, XML, protocol or I/O error
 * is printed and yields null instead of a list.
 */
package de.ixsatro.slf.barcode;

import android.os.AsyncTask;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public abstract class AbstractScanAsyncTask extends AsyncTask<Void, Void, ArrayList<ScanResult>> {
	/**
	 * Picks the parser: a subclass passing true relies on parseJSON, otherwise on
	 * getXMLContentHandler.
	 */
	protected final boolean mIsJSON;
	/**
	 * Kept for subclasses to tag their results and for callers through getPriority.
	 */
	protected final int mPriority;

	public interface OnScanFinished {
		void onFinished(ArrayList<ScanResult> result);
	}
	
	private OnScanFinished mOnScanFinished;
	
	public AbstractScanAsyncTask(boolean isJSON, int priority) {
		mIsJSON = isJSON;
		mPriority = priority;
	}
	
	final public int getPriority() {
		return mPriority;
	}
	
	final public void setOnScanFinished(OnScanFinished onScanFinished) {
		mOnScanFinished = onScanFinished;
	}

	@Override
	final protected ArrayList<ScanResult> doInBackground(Void... params) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpGet httpGet = new HttpGet(getURL());
		try {
			HttpResponse response = httpClient.execute(httpGet, localContext);
			HttpEntity entity = response.getEntity();
			// With no entity nothing is parsed and getResults is returned as it stands.
			if (entity != null) {
				InputStream instream = entity.getContent();
				if (mIsJSON) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line);
						sb.append('\n');
					}
					parseJSON(new JSONObject(sb.toString()));
				} else {
					Xml.parse(instream, Xml.Encoding.UTF_8, getXMLContentHandler());
				}
				instream.close();
			}
			return getResults();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(ArrayList<ScanResult> result) {
		if (mOnScanFinished != null) {
			mOnScanFinished.onFinished(result);
			// Cleared after the call, so the listener fires at most once and is not held
			// afterwards.
			mOnScanFinished = null;
		}
	}
	
	protected abstract String getURL();

	protected abstract ArrayList<ScanResult> getResults();
	
	protected void parseJSON(JSONObject json) throws JSONException {
	}

	protected ContentHandler getXMLContentHandler() {
		return null;
	}
}
