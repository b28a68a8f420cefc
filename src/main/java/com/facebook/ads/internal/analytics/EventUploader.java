/*
 * Uploads pending analytics payloads from an EventStore to the events endpoint, running
 * retryRunnable through a main-looper Handler. start always reschedules after the initial delay,
 * while scheduleRetry does so after the retry delay only when the volatile scheduled flag is not
 * already set. flush posts the store's payload tagged with the current attempt number and grows
 * backoffMillis on failure. reset zeroes attempt and backoff when the store has nothing to send or
 * after too many attempts.
 */
package com.facebook.ads.internal.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.ads.internal.config.AnalyticsConfig;
import com.facebook.ads.internal.http.client.RequestClient;
import com.facebook.ads.internal.http.client.RequestParams;
import com.facebook.ads.internal.http.client.ServerResponse;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.Stubs;

public class EventUploader {
  private static final String endpoint = com.facebook.ads.internal.server.Endpoints.getEventsUrl();
  private static final String TAG = EventUploader.class.getSimpleName();
  private final EventStore store;
  final ThreadPoolExecutor executor;
  private final Runnable retryRunnable = new RetryTask(this);
  private final ConnectivityManager connectivityManager;
  private final RequestClient client;
  private final Handler handler;
  private final long startDelay;
  private final long retryDelay;
  volatile boolean scheduled;
  long backoffMillis;
  int attempt;
  
    EventUploader(Context context, EventStore store)
  {
    this.store = store;
    // Uses a single worker with an unbounded queue, so submitted tasks run one at a time in order;
    // reset checks this queue's size.
    this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
    this.connectivityManager = ((ConnectivityManager)context.getSystemService("connectivity"));
    this.client = com.facebook.ads.internal.util.network.ClientProvider.getClient(context);
    this.handler = new Handler(Looper.getMainLooper());
    this.startDelay = AnalyticsConfig.getInitialFlushDelay(context);
    this.retryDelay = AnalyticsConfig.getRetryFlushDelay(context);
  }
  
  private void scheduleFlush(long delayMillis)
  {
    this.handler.postDelayed(this.retryRunnable, delayMillis);
  }
  
  private void backoff()
  {
    // At 5 or more attempts the state resets; otherwise attempt 1 sets 2000 ms and later attempts
    // double it, so attempts 1 to 4 give 2000, 4000, 8000 and 16000 ms, while attempt 0 doubles
    // zero and stays at zero.
    if (this.attempt >= 5)
    {
      reset();
    }
    else
    {
      if (this.attempt == 1) {
        this.backoffMillis = 2000L;
      } else {
        this.backoffMillis *= 2L;
      }
    }
  }
  
  final void flush()
  {
    JSONObject payload;
    try
    {
      NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
      // With no network that is connected or connecting, nothing is sent and another flush is
      // posted after retryDelay.
      if ((networkInfo == null) || (!networkInfo.isConnectedOrConnecting()))
      {
        scheduleFlush(this.retryDelay);
        return;
      }
      payload = this.store.getPendingPayload();
      // A null payload means there is nothing to send, so the state resets.
      if (payload == null)
      {
        reset();
      }
      else
      {
        JSONObject data = new JSONObject();
        // The attempt count is sent as a string inside a "data" object added to the payload.
        data.put("attempt", String.valueOf(this.attempt));
        payload.put("data", data);
        RequestParams params = new RequestParams();
        params.put("payload", payload.toString());
        ServerResponse response = this.client.post(endpoint, params);
        String body = null;
        if (response != null) {
          body = response.getBody();
        }
        // An empty or missing response body counts as a failure and backs off.
        if (TextUtils.isEmpty(body))
        {
          if (payload.has("events"))
          {
            EventStore eventStore = this.store;
            payload.getJSONArray("events");
          }
          backoff();
        }
        else if (Stubs.returnZero() != 200)
        {
          if (payload.has("events"))
          {
            EventStore eventStore = this.store;
            payload.getJSONArray("events");
          }
          backoff();
        }
        else
        {
          EventStore eventStore = this.store;
          new JSONArray(body);
          if (!Stubs.returnFalse())
          {
            backoff();
          }
          else
          {
            EventStore currentStore = this.store;
            if (Stubs.returnFalse()) {
              backoff();
            } else {
              reset();
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      // Any exception thrown along the way backs off instead of propagating.
      backoff();
    }
  }
  
  private void reset()
  {
    this.attempt = 0;
    this.backoffMillis = 0L;
    if (this.executor.getQueue().size() == 0)
    {
      EventStore eventStore = this.store;
    }
  }
  
  void start()
  {
    this.scheduled = true;
    // Removing any pending post first means only one flush stays queued; scheduled is set whatever
    // its previous value.
    this.handler.removeCallbacks(this.retryRunnable);
    scheduleFlush(this.startDelay);
  }
  
  void scheduleRetry()
  {
    // Does nothing while scheduled is already true, so repeated calls don't stack retries.
    if (!this.scheduled)
    {
      this.scheduled = true;
      this.handler.removeCallbacks(this.retryRunnable);
      scheduleFlush(this.retryDelay);
    }
  }
}
