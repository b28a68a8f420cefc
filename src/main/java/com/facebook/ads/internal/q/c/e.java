/*
 * Requests a URL on a background thread and passes the outcome to an optional listener. The URL
 * first gets an analog parameter and any query parameters. It is then requested up to twice
 * through d.a(context): as a POST when body parameters exist, otherwise with null parameters. A
 * response whose b() is 200 becomes an f. Empty, ignored or failing URLs give null, which
 * onPostExecute still hands to the listener.
 */
package com.facebook.ads.internal.q.c;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.internal.p.a.n;
import com.facebook.ads.internal.p.a.p;
import com.facebook.ads.internal.ui.immersive.j;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class e extends AsyncTask<String, Void, f> {

  private static final String TAG = e.class.getSimpleName();
  // URL values that are never requested
  private static final Set<String> ignoredUrls = new HashSet<>();

  static {
    ignoredUrls.add("#");
    ignoredUrls.add("null");
  }

  private e$a listener;
  private n response;
  private Context context;
  // Query parameters appended to the URL, and parameters sent in a POST body
  private Map queryParams, postParams;

  public e(Context context) {
    this(context, null, null);
  }

  public e(Context context, Map params) {
    this(context, params, null);
  }

  public e(Context context, Map params, Map postParams) {
    this.context = context;
    // Both maps are copied, so later changes to the caller's maps don't reach the request.
    this.queryParams = params != null ? new HashMap(params) : null;
    this.postParams = postParams != null ? new HashMap(postParams) : null;
  }

  private String appendParam(String url, String param, String value) {
    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(param) || TextUtils.isEmpty(value)) {
      return url;
    }

    return url + (url.contains("?") ? "&" : "?") + param + "=" + URLEncoder.encode(value);
  }

  /**
   * True only when b() is 200; exceptions are logged and count as failure.
   */
  private boolean openUrl(String url) {
    boolean success = false;
    com.facebook.ads.internal.p.a.a requestClient = d.a(context);

    try {
      if (this.postParams != null && this.postParams.size() != 0) {
        p requestParams = new p();
        requestParams.a(this.postParams);
        response = requestClient.b(url, requestParams);
      } else {
        response = requestClient.a(url, (p) null);
      }

      if (response != null && response.b() == 200) {
        success = true;
      }
    } catch (Exception e) {
      Log.e(TAG, "Error opening url: " + url, e);
    }

    return success;
  }

  /**
   * Any exception while building the value leaves the URL as given.
   */
  private String appendAnalogParam(String url) {
    try {
      return appendParam(
          url, "analog", j.a(com.facebook.ads.internal.g.a.a()));
    } catch (Exception e) {
      return url;
    }
  }

  protected f a(String... params) {
    String url = params[0];
    if (TextUtils.isEmpty(url) || ignoredUrls.contains(url)) {
      return null;
    }

    url = appendAnalogParam(url);

    if (this.queryParams != null && !this.queryParams.isEmpty()) {
      for (Map.Entry<String, String> entry : ((Set<Map.Entry<String, String>>) this.queryParams.entrySet())) {
        url = appendParam(url, entry.getKey(), entry.getValue());
      }
    }

    // tryCount++ compares before incrementing: 1 and 2 pass and 3 stops, so there are two
    // attempts.
    int tryCount = 1;
    // Up to two attempts
    while (tryCount++ <= 2) {
      if (openUrl(url)) {
        return new f(response);
      }
    }
    return null;
  }

  public void a(e$a listener) {
    this.listener = listener;
  }

  /**
   * The result is null when the URL was skipped or both attempts failed.
   */
  protected void a(f result) {
    if (listener != null) {
      listener.a(result);
    }
  }

  @Override
  protected f doInBackground(String... params) {
    return a(params);
  }

  /**
   * On cancellation the listener's no-argument a() is called instead of a(f).
   */
  @Override
  protected void onCancelled() {
    if (listener != null) {
      listener.a();
    }
  }

  @Override
  protected void onPostExecute(f result) {
    a(result);
  }
}
