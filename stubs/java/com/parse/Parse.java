// Stand-in for the Parse SDK's entry point (the hosted Parse backend can't be had): the objects live
// in an in-process store, so there is nothing to connect to.
package com.parse;

import android.content.Context;

public class Parse {
	public static void initialize(Context context, String applicationId, String clientKey) {
	}
}
