// Stand-in for the Parse SDK's GetCallback (the hosted Parse backend can't be had): the answer to
// ParseQuery.getFirstInBackground.
package com.parse;

public abstract class GetCallback<T extends ParseObject> {
	public abstract void done(T object, ParseException e);
}
