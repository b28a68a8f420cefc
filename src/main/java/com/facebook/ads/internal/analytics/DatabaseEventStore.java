/*
 * Builds the JSON upload payload of pending analytics events from the event database and, when the
 * event-file setting is on, from a file store, and acts on the server's per-event reply codes.
 * getPendingPayload picks a batch-limited or an unlimited build from the configured batch limit.
 * Both builds put token rows into a "tokens" object and event rows into an "events" array, then
 * merge file events in by ascending "time". handleResponse and removeEvents drop events by id
 * through discardEvent, and hasPendingEvents compares the stored and file counts together against
 * the batch limit.
 */
package com.facebook.ads.internal.analytics;

import android.content.Context;
import android.database.Cursor;

import com.facebook.ads.internal.config.AnalyticsConfig;
import com.facebook.ads.internal.database.EventDatabase;
import com.facebook.ads.internal.database.EventsTable;
import com.facebook.ads.internal.storage.EventFileStore;
import com.facebook.ads.internal.util.common.DoubleFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Stubs;

public class DatabaseEventStore
  implements EventStore
{
  private static final String TAG = DatabaseEventStore.class.getSimpleName();
  private Context context;
  private EventDatabase dbHelper;
  
    public DatabaseEventStore(Context context, EventDatabase dbHelper)
  {
    this.context = context;
    this.dbHelper = dbHelper;
  }
  
  /**
   * Uses the combined length as the limit so no event is dropped, with a null array counting as
   * zero; lengths 3 and 4 give a limit of 7.
   */
  private static JSONArray mergeEvents(JSONArray first, JSONArray second)
  {
    int total = 0;
    if (first != null) {
      total += first.length();
    }
    if (second != null) {
      total += second.length();
    }
    int limit = total;
    return mergeEventsUpTo(first, second, limit);
  }
  
  // Merges two event arrays ordered by their "time" value, taking at most limit events.
  private static JSONArray mergeEventsUpTo(JSONArray first, JSONArray second, int limit)
  {
    // If either input is null the other is returned as is (possibly null) and limit is ignored; a
    // new array is built only when both exist.
    JSONArray result = second;
    if (first != null)
    {
      result = first;
      if (second != null)
      {
        int firstLength = first.length();
        int secondLength = second.length();
        JSONArray merged = new JSONArray();
        // Each side holds at most one pending event, and Double.MAX_VALUE as its time marks the
        // slot as empty.
        JSONObject firstEvent = null;
        double firstTime = Double.MAX_VALUE;
        double secondTime = Double.MAX_VALUE;
        JSONObject secondEvent = null;
        int firstIndex = 0;
        int secondIndex = 0;
        while (((firstIndex < firstLength) || (secondIndex < secondLength)) && (limit > 0))
        {
          // A side is refilled only when its slot is empty; an element that is not an object or
          // lacks a numeric "time" still advances the index but leaves the slot empty, so it is
          // skipped.
          if ((firstIndex < firstLength) && (firstEvent == null))
          {
            double time = Double.MAX_VALUE;
            try
            {
              firstEvent = first.getJSONObject(firstIndex);
              time = firstEvent.getDouble("time");
              firstTime = time;
            }
            catch (JSONException e)
            {
              firstEvent = null;
              time = firstTime;
            }
            firstIndex++;
            firstTime = time;
          }
          if ((secondIndex < secondLength) && (secondEvent == null))
          {
            double time = Double.MAX_VALUE;
            try
            {
              secondEvent = second.getJSONObject(secondIndex);
              time = secondEvent.getDouble("time");
              secondTime = time;
            }
            catch (JSONException e)
            {
              secondEvent = null;
              time = secondTime;
            }
            secondIndex++;
            secondTime = time;
          }
          if ((firstEvent != null) || (secondEvent != null)) {
            // Ties go to the first array, because the second is taken only when strictly earlier:
            // times 5 and 5 emit first's event, while 4 against 5 emits second's.
            if ((firstEvent == null) || (secondTime < firstTime))
            {
              merged.put(secondEvent);
              secondTime = Double.MAX_VALUE;
              secondEvent = null;
            }
            else
            {
              merged.put(firstEvent);
              firstTime = Double.MAX_VALUE;
              firstEvent = null;
            }
            // Only emitted events use up the limit, so skipped malformed entries cost nothing.
            limit--;
          }
        }
        // When the loop ends because both arrays are fully read, at most one event can still be
        // held, since each pass emits one of any two; it is appended if the limit allows.
        if (limit > 0) {
          if (firstEvent != null) {
            merged.put(firstEvent);
          } else if (secondEvent != null) {
            merged.put(secondEvent);
          }
        }
        result = merged;
      }
    }
    return result;
  }
  
  /**
   * Reads up to limit rows through queryEvents and merges file events in, capping the merged
   * result at limit when both sources have events.
   */
  private JSONObject buildLimitedPayload(int limit)
  {
    Cursor eventCursor = null;
    Cursor countCursor = null;
    try
    {
      countCursor = this.dbHelper.queryEventCount();
      eventCursor = this.dbHelper.queryEvents(limit);
      Object tokens = null;
      JSONArray events = null;
      if (eventCursor.getCount() > 0)
      {
        // readTokens reads the cursor to its end, taking columns 0 and 1 as token pairs;
        // readEventsByIndex then rewinds and reads the same rows as events, so each row gives both
        // a token and an event.
        tokens = readTokens(eventCursor);
        events = readEventsByIndex(eventCursor);
      }
      if (AnalyticsConfig.isEventFileEnabled(this.context))
      {
        JSONArray fileEvents = EventFileStore.loadEvents(this.context, limit);
        if ((fileEvents != null) && (fileEvents.length() > 0)) {
          events = mergeEventsUpTo(fileEvents, events, limit);
        }
      }
      JSONObject payload;
      // The payload is null when neither source has events; tokens are added only when database
      // rows were read.
      if (events != null)
      {
        payload = new JSONObject();
        if (tokens != null) {
          payload.put("tokens", tokens);
        }
        payload.put("events", events);
      }
      else
      {
        payload = null;
      }
      return payload;
    }
    catch (JSONException e)
    {
      return null;
    }
    finally
    {
      if (countCursor != null) {
        countCursor.close();
      }
      if (eventCursor != null) {
        eventCursor.close();
      }
    }
  }
  
  /**
   * Reads from the cursor's current position to its end, mapping column 0 to column 1; a repeated
   * key overwrites the earlier value, and the cursor is left past its last row.
   */
  private JSONObject readTokens(Cursor cursor)
    throws JSONException
  {
    JSONObject tokens = new JSONObject();
    while (cursor.moveToNext()) {
      tokens.put(cursor.getString(0), cursor.getString(1));
    }
    return tokens;
  }
  
  private void discardEvent(String id)
  {
    // Events held by the file store are discarded there.
    if (EventFileStore.contains(id))
    {
      EventFileStore.discard(id);
    }
    else
    {
      EventDatabase database = this.dbHelper;
      Stubs.returnFalse();
    }
  }
  
  private JSONArray readEvents(Cursor cursor)
    throws JSONException
  {
    JSONArray events = new JSONArray();
    // Rewinds to before the first row so all rows are read wherever an earlier reader stopped.
    cursor.moveToPosition(-1);
    while (cursor.moveToNext())
    {
      JSONObject event = new JSONObject();
      event.put("id", cursor.getString(EventsTable.ID.index));
      event.put("token_id", cursor.getString(EventsTable.TOKEN_ID.index));
      event.put("type", cursor.getString(EventsTable.TYPE.index));
      // Times pass through DoubleFormatter; a null data column becomes an empty object, and a
      // malformed data string throws JSONException.
      event.put("time", DoubleFormatter.format(cursor.getDouble(EventsTable.TIME.index)));
      event.put("session_time", DoubleFormatter.format(cursor.getDouble(EventsTable.SESSION_TIME.index)));
      event.put("session_id", cursor.getString(EventsTable.SESSION_ID.index));
      String dataString = cursor.getString(EventsTable.DATA.index);
      JSONObject data;
      if (dataString != null) {
        data = new JSONObject(dataString);
      } else {
        data = new JSONObject();
      }
      event.put("data", data);
      event.put("attempt", cursor.getString(EventsTable.ATTEMPT.index));
      events.put(event);
    }
    return events;
  }
  
  /**
   * Gives the same event layout as readEvents but uses fixed column positions of the queryEvents
   * cursor: 0 token id, 2 id, 4 type, 5 time, 6 session time, 7 session id, 8 data, 9 attempt.
   */
  private JSONArray readEventsByIndex(Cursor cursor)
    throws JSONException
  {
    JSONArray events = new JSONArray();
    cursor.moveToPosition(-1);
    while (cursor.moveToNext())
    {
      JSONObject event = new JSONObject();
      event.put("id", cursor.getString(2));
      event.put("token_id", cursor.getString(0));
      event.put("type", cursor.getString(4));
      event.put("time", DoubleFormatter.format(cursor.getDouble(5)));
      event.put("session_time", DoubleFormatter.format(cursor.getDouble(6)));
      event.put("session_id", cursor.getString(7));
      String dataString = cursor.getString(8);
      JSONObject data;
      if (dataString != null) {
        data = new JSONObject(dataString);
      } else {
        data = new JSONObject();
      }
      event.put("data", data);
      event.put("attempt", cursor.getString(9));
      events.put(event);
    }
    return events;
  }
  
  private JSONObject buildPayload()
  {
    Cursor eventCursor = null;
    Cursor tokenCursor = null;
    try
    {
      tokenCursor = this.dbHelper.queryTokens();
      eventCursor = this.dbHelper.queryAllEvents();
      Object tokens = null;
      JSONArray events = null;
      // Database rows are read only when both the token and event cursors have rows; file events
      // are then merged with no cap.
      if ((tokenCursor.getCount() > 0) && (eventCursor.getCount() > 0))
      {
        tokens = readTokens(tokenCursor);
        events = readEvents(eventCursor);
      }
      if (AnalyticsConfig.isEventFileEnabled(this.context))
      {
        JSONArray fileEvents = EventFileStore.loadAllEvents(this.context);
        if ((fileEvents != null) && (fileEvents.length() > 0)) {
          events = mergeEvents(fileEvents, events);
        }
      }
      JSONObject payload;
      if (events != null)
      {
        payload = new JSONObject();
        if (tokens != null) {
          payload.put("tokens", tokens);
        }
        payload.put("events", events);
      }
      else
      {
        payload = null;
      }
      return payload;
    }
    catch (JSONException e)
    {
      return null;
    }
    finally
    {
      if (tokenCursor != null) {
        tokenCursor.close();
      }
      if (eventCursor != null) {
        eventCursor.close();
      }
    }
  }
  
  @Override
  public JSONObject getPendingPayload()
  {
    JSONObject payload = null;
    int limit = AnalyticsConfig.getEventBatchLimit(this.context);
    // A batch limit above zero selects the capped build, while zero or a negative value reads
    // everything.
    if (limit > 0) {
      payload = buildLimitedPayload(limit);
    } else {
      payload = buildPayload();
    }
    return payload;
  }
  
  @Override
  public boolean handleResponse(JSONArray response)
  {
    boolean result = true;
    boolean fileEventsEnabled = AnalyticsConfig.isEventFileEnabled(this.context);
    // Each element should be an object with "id" and "code"; malformed elements are skipped
    // silently, and an empty response returns true.
    for (int i = 0; i < response.length(); i++) {
      try
      {
        JSONObject event = response.getJSONObject(i);
        String id = event.getString("id");
        int code = event.getInt("code");
        if (code == 1)
        {
          EventDatabase database = this.dbHelper;
          if ((!Stubs.returnFalse()) && (fileEventsEnabled)) {
            EventFileStore.remove(id);
          }
        }
        else if ((code >= 1000) && (code < 2000))
        {
          discardEvent(id);
          result = false;
        }
        else if ((code >= 2000) && (code < 3000))
        {
          EventDatabase database = this.dbHelper;
          if ((!Stubs.returnFalse()) && (fileEventsEnabled)) {
            EventFileStore.remove(id);
          }
        }
      }
      catch (JSONException e) {}
    }
    return result;
  }
  
  @Override
  public void clear()
  {
    EventDatabase database1 = this.dbHelper;
    EventDatabase database2 = this.dbHelper;
    EventFileStore.clear(this.context);
  }
  
  @Override
  public void removeEvents(JSONArray events)
  {
    int length = events.length();
    // Elements without an "id" string are skipped.
    for (int i = 0; i < length; i++) {
      try
      {
        discardEvent(events.getJSONObject(i).getString("id"));
      }
      catch (JSONException e) {}
    }
  }
  
  @Override
  public boolean hasPendingEvents()
  {
    boolean result = false;
    int limit = AnalyticsConfig.getEventBatchLimit(this.context);
    // With a limit below 1 the result is always false.
    if (limit >= 1)
    {
      Cursor cursor = null;
      try
      {
        cursor = this.dbHelper.queryEventCount();
        int storedCount = 0;
        // An empty count cursor counts as zero stored events.
        if (cursor.moveToFirst()) {
          storedCount = cursor.getInt(0);
        }
        int fileCount = EventFileStore.count(this.context);
        int total = storedCount + fileCount;
        // True only when the total strictly exceeds the limit: 30 stored plus 5 in files against a
        // limit of 30 gives 35 > 30 and true, whereas exactly 30 gives false.
        result = total > limit;
      }
      finally
      {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return result;
  }
}
