package net.dravedex.android.newshog.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class RSSReaderProvider extends ContentProvider{

	public static final String QUERY_PARAMETER_LIMIT = "QUERY_PARAMETER_LIMIT";
	private static final String TAG = RSSReaderProvider.class.getSimpleName();

/* Keys/columns */

	public static final String KEY_ID = "_id";
	public static final String KEY_ARTICLEID = "articleId";
	public static final String KEY_FEEDID = "feedId";
	public static final String KEY_FEEDNAME = "feedName";
	public static final String KEY_TITLE = "title";
	public static final String KEY_SUMMARY = "summary";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_IMAGELINK = "imglink";
	public static final String KEY_PUBDATE = "pubDate";
	public static final String KEY_URL = "url";
	public static final String KEY_HASIMAGE = "hasImage";
	public static final String KEY_PUBTIME = "pubTime";
	public static final String KEY_CHANNELNAME = "channelName";
	public static final String KEY_ISREAD = "isRead";
	public static final String KEY_ISLIKED = "isLiked";
	public static final String KEY_DNDTIME = "dndTime";
	public static final String KEY_IMAGELNK2 = "imglnk2";
	public static final String KEY_KEYWORDS = "keywords";
	public static final String KEY_ISSAVED = "isSaved";
	
	
	/* Columns index*/
	public static final int ARTICLEID_COLUMN = 1;
	public static final int FEEDID_COLUMN = 2;
	public static final int FEEDNAME_COLUMN = 3;
	public static final int TITLE_COLUMN = 4;
	public static final int SUMMARY_COLUMN = 5;
	public static final int DESCRIPTION_COLUMN = 6;
	public static final int IMAGELINK_COLUMN = 7;
	public static final int PUBDATE_COLUMN = 8;
	public static final int URL_COLUMN = 9;
	public static final int HASIMAGE_COLUMN = 10;
	public static final int PUBTIME_COLUMN = 11;
	public static final int CHANNELNAME_COLUMN = 12;
	public static final int ISREAD_COLUMN = 13;
	public static final int ISLIKED_COLUMN = 14;
	/**
	 * ISSAVED sits at 15 before DNDTIME because the create statement lists isSaved before dndTime,
	 * unlike the key order above.
	 */
	public static final int ISSAVED_COLUMN = 15;
	public static final int DNDTIME_COLUMN = 16;
	public static final int IMAGELNK2_COLUMN = 17;
	public static final int KEYWORDS_COLUMN = 18;
	
	
	public static final Uri CONTENT_URI = 
			Uri.parse("content://net.dravedex.android.newshog.provider/articles");
	private SQLiteDatabase rssReaderDB;
	private static final UriMatcher uriMatcher = 
			new UriMatcher(UriMatcher.NO_MATCH);

	private static final int ARTICLES = 1;
	private static final int ARTICLE_ID = 2;

	private static final String ARTICLE_TABLE = "articles";

	private static final String DATABASE_NAME = "rssreader.db";
	/**
	 * Any change to this version runs onUpgrade, which adds imglnk2 and keywords where the table
	 * lacks them.
	 */
	private static final int DATABASE_VERSION = 125;

	@Override
	public boolean onCreate() {
		Context context = getContext();
		
		rssReaderDatabaseHelper dbHelper = new rssReaderDatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION); 
		rssReaderDB = dbHelper.getWritableDatabase();
		
		return (rssReaderDB == null)? false:true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
			
		// An empty or missing limit becomes null so the query builder adds no LIMIT clause.
		String limit = uri.getQueryParameter(QUERY_PARAMETER_LIMIT);
		if (TextUtils.isEmpty(limit)) {
			limit = null;
		}
		
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		sqLiteQueryBuilder.setTables(ARTICLE_TABLE);
		
		// If this is a row query, limit the result set to the passed in row.
		switch (uriMatcher.match(uri)) {
		// The "#" pattern only matches digits, so segment 1 is numeric and can be joined into the
		// where clause as is.
		case ARTICLE_ID:
			sqLiteQueryBuilder.appendWhere(KEY_ID + "=" +
					uri.getPathSegments().get(1));
			break;
		default:
			break;
		}
		
		String orderBy;
		// With no sort order given, rows come back in _id order, which is insertion order under
		// autoincrement.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = KEY_ID;
		}
		else {
			orderBy = sortOrder;
		}
		
		// Apply the query to the underlying database.
		Cursor c = sqLiteQueryBuilder.query(rssReaderDB, 
				projection,
				selection, selectionArgs,
				null, null,
				orderBy, limit);
		
		// Register the contexts ContentResolver to be notified if
		// the cursor result set changes.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		
		// Return a cursor to the query result.
		return c;
	}

	/**
	 * Inserts go to the articles table whatever the URI is; the URI only appears in the error
	 * message.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		// Insert the values into the table
		long rowID = rssReaderDB.insert(ARTICLE_TABLE, "article", values);
		
		
		// Construct and return the URI of the newly inserted row.
		if (rowID>0)	{
			// Creating a URI.
			Uri uriNewArticle = ContentUris.withAppendedId(CONTENT_URI,
					rowID);
			
			// Notify any observers of the change in the data set.
			getContext().getContentResolver().
			notifyChange(uriNewArticle, null);
			
			return uriNewArticle;
		}
		// A failed insert throws instead of returning null, so callers must expect an
		// SQLException.
		throw new SQLException("Failed to insert row into " + uri);				
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
	
		int count = 0;
		
		switch (uriMatcher.match(uri)) {
		case ARTICLES:
			// A null selection deletes every article row.
			count = rssReaderDB.delete(ARTICLE_TABLE, selection, selectionArgs);
			break;
		case ARTICLE_ID:
			String segment = uri.getPathSegments().get(1);
			// A caller's selection is wrapped in parentheses and ANDed after the id test, so an OR
			// inside it cannot widen the match beyond that row.
			if (TextUtils.isEmpty(selection)) {
				selection = "";
			}
			else {
				selection = " AND (" + selection + ")";
			}
			count = rssReaderDB.delete(ARTICLE_TABLE, KEY_ID + "=" + segment + selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: "+uri);
		}
		//Notify any observers of the change in the data set.
		getContext().getContentResolver().notifyChange(uri, null);
		
		// Observers of the request URI are notified even when nothing was deleted.
		return count;
		
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		int count = 0;
		
		switch (uriMatcher.match(uri)) {
		case ARTICLES:
			// A null selection updates every article row.
			count = rssReaderDB.update(ARTICLE_TABLE, values, selection,
					selectionArgs);
			break;
		case ARTICLE_ID:
			// Same id-plus-selection rule as delete: the row id always narrows the update.
			String segment = uri.getPathSegments().get(1);
			if (TextUtils.isEmpty(selection)) {
				selection = "";
				} else {
					selection = " AND (" + selection + ")";
					}
			count = rssReaderDB.update(ARTICLE_TABLE, values, KEY_ID + "=" + segment + selection, selectionArgs);
			break;
		default:throw new IllegalArgumentException("Unknown URI " + uri);			
		}
		
		//Notify any observers of the change in the data set.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return count;

	}

	@Override
	public String getType(Uri uri) {
		
		// Return a string that identifies the MIME type
		// for a content provider URI.
		switch (uriMatcher.match(uri)) {
		// The dir type is for the whole collection, the item type for one row by id; any other URI
		// throws.
		case ARTICLES:
			return "vnd.android.cursor.dir/vnd.dravedex.app.rssreader";
		case ARTICLE_ID:
			return "vnd.android.cursor.item/vnd.dravedex.app.rssreader";
		default:
			throw new IllegalArgumentException("Unsupported URI: "+uri);
		}
	}
	
	// Create the constants used to differentiate between the different URI requests.
	static {
		//Maps URI "content://net.dravedex.android.newshog.provider/articles" to ARTICLES
		//And URI "content://net.dravedex.android.newshog.provider/articles/#" to ARTICLE_ID
		// The "#" is used as for integer.
		
		uriMatcher.
			addURI("net.dravedex.android.newshog.provider", "articles", ARTICLES);
		uriMatcher.
			addURI("net.dravedex.android.newshog.provider", "articles/#", ARTICLE_ID);
		
	}
	
	// Helper class for opening, creating, and managing 
	// database version control
	
	private static class rssReaderDatabaseHelper extends SQLiteOpenHelper {
		
		// SQL statement that creates the articles table.
		private static final String DATABASE_CREATE ="create table " + 
						ARTICLE_TABLE + " (" +
						KEY_ID + " integer primary key autoincrement, " + 
						KEY_ARTICLEID + " INTEGER, " +
						KEY_FEEDID + " INTEGER, " +
						KEY_FEEDNAME + " TEXT, " +
						KEY_TITLE + " TEXT, " +
						KEY_SUMMARY + " TEXT, " +
						KEY_DESCRIPTION + " TEXT, " +
						KEY_IMAGELINK + " TEXT, " + 
						KEY_PUBDATE + " TEXT, " + 
						KEY_URL + " TEXT, " + 
						KEY_HASIMAGE + " INTEGER, " + 
						KEY_PUBTIME + " INTEGER, " + 
						KEY_CHANNELNAME + " TEXT, " + 
						KEY_ISREAD + " INTEGER, " +
						KEY_ISLIKED + " INTEGER, " + 
						KEY_ISSAVED + " INTEGER, " + 
						KEY_DNDTIME + " INTEGER, " + 
						KEY_IMAGELNK2 + " TEXT, " + 
						KEY_KEYWORDS + " TEXT);";

// 19 columns

			public rssReaderDatabaseHelper(Context context, String name,
							SQLiteDatabase.CursorFactory factory, int version) {
				// The database is created or upgraded only on the first getWritableDatabase call
				// in the provider's onCreate.
				super(context, name, factory, version);
			}
		
			 @Override
			    public void onCreate(SQLiteDatabase db) {db.execSQL(DATABASE_CREATE);}

			 @Override
			    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
				 // Each column is added on an upgrade where the table lacks it, whatever oldVersion is;
				 // imglnk2 defaults to 'NOIMAGE' on existing rows.
				 Cursor columns = sqLiteDatabase.rawQuery("SELECT * FROM " + ARTICLE_TABLE + " LIMIT 0", null);
				 boolean hasImageLink2 = columns.getColumnIndex(KEY_IMAGELNK2) != -1;
				 boolean hasKeywords = columns.getColumnIndex(KEY_KEYWORDS) != -1;
				 columns.close();
				 if (!hasImageLink2) {
					 sqLiteDatabase.execSQL("ALTER TABLE " + ARTICLE_TABLE + " ADD COLUMN " + KEY_IMAGELNK2 + " TEXT DEFAULT 'NOIMAGE';");
				 }
				 if (!hasKeywords) {
					 sqLiteDatabase.execSQL("ALTER TABLE " + ARTICLE_TABLE + " ADD COLUMN " + KEY_KEYWORDS + " TEXT;");
				 }
			    }
	}// End rssReaderDatabaseHelper class
}// End RSSReaderProvider class
