/*
 * Immutable product lookup hit holding a title, brand, source note and priority. Equality and
 * hashing use only title and brand, so hits for the same product from different sources compare
 * equal and the priority can decide between them.
 */
package de.ixsatro.slf.barcode;

import java.io.Serializable;

public final class ScanResult implements Serializable {

	public final String mTitle, mBrand, mPowered;

	public final int mPriority;

	public ScanResult(String title, String brand, String powered, int priority) {
		mTitle = title;
		mBrand = brand;
		mPowered = powered;
		mPriority = priority;
	}

	@Override
	public String toString() {
		return "{" + mTitle + "|" + mBrand + "}";
	}

	/**
	 * Null-safe: two nulls match, one null never does.
	 */
	private boolean cmpStrings(String s1, String s2) {
		if (s1 == null && s2 == null) {
			return true;
		} else if (s1 != null) {
			return s1.equals(s2);
		}
		return false;
	}

	@Override
	public boolean equals(Object other) {
		if (other != null && other instanceof ScanResult) {
			ScanResult osr = (ScanResult) other;
			return cmpStrings(mTitle, osr.mTitle) && cmpStrings(mBrand, osr.mBrand);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// With title and brand both null the hash is 201 * 67 = 13467.
		int hashcode = (mTitle != null ? mTitle.hashCode() : 0) + 201;
		hashcode = hashcode * 67 + (mBrand != null ? mBrand.hashCode() : 0);
		return hashcode;
	}
}
