/*
 * Looks up a barcode with a remote product service and turns its XML answer into scan results. The
 * query URL is built from the barcode and key when the task is created. The SAX handler collects
 * the text of each Title element into one result with an empty brand and this task's priority.
 */
package de.ixsatro.slf.barcode;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class ShopSavvyScanTask extends AbstractScanAsyncTask {

	public static final String POWERED_BY = "Powered by ShopSavvy";

	private final String mURL, mKey;

	protected ArrayList<ScanResult> mResults;

	public ShopSavvyScanTask(int priority, String barcode, String apiKey) {
		super(false, priority);
		mResults = new ArrayList<ScanResult>();
		mURL = "http://api.developer.shopsavvy.mobi/products/" + barcode + "?apikey=" + apiKey;
		mKey = apiKey;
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
	protected ContentHandler getXMLContentHandler() {
		return new DefaultHandler() {

			// Set on a Title start tag and cleared on any end tag, so only text before a nested
			// child closes is collected.
			boolean fetchTitle = false;

			StringBuilder sb = new StringBuilder();

			@Override
			public void startElement(String uri, String localName, String name, Attributes attributes)
					throws SAXException {
				if ("Title".equals(localName)) {
					fetchTitle = true;
				}
			}

			@Override
			public void endElement(String uri, String localName, String name) throws SAXException {
				if ("Title".equals(localName)) {
					// The brand is an empty string, not null, so these hits never equal a hit
					// whose brand is null.
					mResults.add(new ScanResult(sb.toString(), "", POWERED_BY, mPriority));
					// Cleared so the next title starts from empty text.
					sb.setLength(0);
				}
				fetchTitle = false;
			}

			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				if (fetchTitle) {
					sb.append(ch, start, length);
				}
			}
		};
	}
}
