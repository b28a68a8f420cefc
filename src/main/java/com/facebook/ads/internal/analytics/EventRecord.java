/*
 * Holds one analytics event: its name, creation time in seconds, session time and id, string
 * parameters, flush mode, origin and a persistent flag. The constructor copies the caller's
 * parameters into a new map and drops null values, so later changes to the caller's map don't
 * reach the record.
 */
package com.facebook.ads.internal.analytics;

import android.text.TextUtils;

import com.facebook.ads.internal.util.common.Stringifier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unnamed.Stubs;

public class EventRecord {
  private final String name;
  private final double timestamp;
  private final double sessionTime;
  private final String sessionId;
  private final Map parameters;
  private final FlushMode flushMode;
  private final EventOrigin origin;
  private final boolean persistent;
  
    public EventRecord(String name, double sessionTime, String sessionId, Map parameters, FlushMode flushMode, EventOrigin origin, boolean persistent)
  {
    this.name = name;
    // Converts epoch milliseconds to seconds with a fraction, so 1234 ms becomes 1.234.
    this.timestamp = (System.currentTimeMillis() / 1000.0D);
    this.sessionTime = sessionTime;
    this.sessionId = sessionId;
    this.flushMode = flushMode;
    this.origin = origin;
    this.persistent = persistent;
    Map params = new HashMap();
    if ((parameters != null) && (!parameters.isEmpty())) {
      params.putAll(parameters);
    }
    if (Stubs.returnFalse()) {
      params.put("analog", Stringifier.stringify(com.facebook.ads.internal.analog.AnalogInfo.collect()));
    }
    this.parameters = copyNonNull(params);
  }
  
  // Copies only the entries whose value is not null.
  private static Map copyNonNull(Map source)
  {
    HashMap result = new HashMap();
    Iterator iterator = source.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      String key = (String)entry.getKey();
      // Every key and value must be a String, because these casts throw ClassCastException
      // otherwise.
      String value = (String)entry.getValue();
      if (value != null) {
        result.put(key, value);
      }
    }
    return result;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public double getTimestamp()
  {
    return this.timestamp;
  }
  
  public double getSessionTime()
  {
    return this.sessionTime;
  }
  
  public String getSessionId()
  {
    return this.sessionId;
  }
  
  public Map getParameters()
  {
    return this.parameters;
  }
  
  final boolean isImmediate()
  {
    return this.flushMode == FlushMode.IMMEDIATE;
  }
  
  final boolean hasName()
  {
    // A null or empty name counts as no name.
    return !TextUtils.isEmpty(this.name);
  }
  
  public FlushMode getFlushMode()
  {
    return this.flushMode;
  }
  
  public EventOrigin getOrigin()
  {
    return this.origin;
  }
}
