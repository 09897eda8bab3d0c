// Stand-in for the device framework's feature table, which can't be had here: each feature tag is
// answered from the Java system property of that name, "" when it is unset.
package com.sec.android.app;

public class CscFeature {

	private static final CscFeature sInstance = new CscFeature();

	public static CscFeature getInstance() {
		return sInstance;
	}

	public String getString(String tag) {
		return System.getProperty(tag, "");
	}
}
