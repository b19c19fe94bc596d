/*
 * Keeps magazines and per-language news feeds in a local SQLite database, using one writable
 * handle that the constructor opens through the nested SQLiteOpenHelper subclass and that every
 * other method shares. A magazine is stored as three linked rows: the magazine row holds the row
 * ids of its ContentBundle row and CoverImage row, and reading a magazine runs one query for its
 * own row and then one more query for each linked row. A news feed is one row per language code,
 * and its entries point back to it through their feedLanguage column. insertOrUpdateMagazines
 * merges a server list inside one transaction: it marks stored magazines that are absent from the
 * list as unavailable, then inserts or updates each listed one. The delete methods only remove
 * magazines whose bundle has no local version, and they notify the application object after
 * removing rows.
 */
package de.jalnenor.magazinApp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import de.jalnenor.magazinApp.BayerApplication;
import de.jalnenor.magazinApp.data.ContentBundle;
import de.jalnenor.magazinApp.data.CoverImage;
import de.jalnenor.magazinApp.data.Magazine;
import de.jalnenor.magazinApp.data.NewsFeed;
import de.jalnenor.magazinApp.data.NewsFeedEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Only closeDataBase releases the handle opened in the constructor, so the owner of an instance
 * has to call it when finished.
 */
public class BayerDatabase{

	/**
	 * Opened once in the constructor and never reopened; every query and write goes through it, so
	 * no method works after closeDataBase.
	 */
	private SQLiteDatabase	db;
	private Context			context;
	/**
	 * Used only by deleteMagazines and deleteNewsFeedEntries, which call back into it after their
	 * rows are removed.
	 */
	private BayerApplication application;

	private static final String DATABASE_NAME						= "BayerMagazin.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database file;
	 * onUpgrade here only adds the description column.
	 */
	private static final int DATABASE_VERSION						= 2;

	private static final String TABLE_NAME_MAGAZINE					= "Magazine";
	/**
	 * Text primary key; contentValuesForMagazine fills it with the content bundle URL rather than
	 * with magazine.getId().
	 */
	private static final String MAGAZINE_ID							= "id";
	private static final String MAGAZINE_LANGUAGE					= "language";
	private static final String MAGAZINE_PUBLISHED					= "published";
	private static final String MAGAZINE_TITLE						= "title";
	private static final String MAGAZINE_TEXT						= "text";
	private static final String MAGAZINE_DESCRIPTION				= "description";
	private static final String MAGAZINE_AVAILABLE_ON_SERVER		= "availableOnServer";
	private static final String MAGAZINE_CONTENT_BUNDLE_ID			= "contentBundleId";
	private static final String MAGAZINE_COVER_IMAGE_ID				= "coverImageId";
	/**
	 * The readers match columns by name, not by position, so the order of this array has no effect
	 * on parsing.
	 */
	private static final String[] MAGAZINE_PROJECTION				= new String[] { MAGAZINE_ID, MAGAZINE_LANGUAGE, MAGAZINE_PUBLISHED, MAGAZINE_TITLE,
		MAGAZINE_TEXT, MAGAZINE_DESCRIPTION, MAGAZINE_AVAILABLE_ON_SERVER, MAGAZINE_CONTENT_BUNDLE_ID, MAGAZINE_COVER_IMAGE_ID };

	private static final String TABLE_NAME_CONTENT_BUNDLE			= "ContentBundle";
	/**
	 * Integer primary key, so the row id returned by insertOrThrow is this value, and
	 * insertMagazine stores it in the magazine's contentBundleId.
	 */
	private static final String CONTENT_BUNDLE_ID					= "id";
	private static final String CONTENT_BUNDLE_LOCAL_VERSION		= "localVersion";
	private static final String CONTENT_BUNDLE_REMOTE_VERSION		= "remoteVersion";
	private static final String CONTENT_BUNDLE_REMOTE_PACKAGE_SIZE	= "remotePackageSize";
	private static final String CONTENT_BUNDLE_URL					= "url";
	private static final String CONTENT_BUNDLE_INDEX_FILE			= "indexFile";
	private static final String CONTENT_BUNDLE_MEDIA_TYPE			= "mediaType";
	private static final String CONTENT_BUNDLE_APP_VERSION			= "appVersion";
	private static final String CONTENT_BUNDLE_MANDATORY			= "mandatory";
	private static final String[] CONTENT_BUNDLE_PROJECTION			= new String[] { CONTENT_BUNDLE_ID, CONTENT_BUNDLE_LOCAL_VERSION, CONTENT_BUNDLE_REMOTE_VERSION,
		CONTENT_BUNDLE_REMOTE_PACKAGE_SIZE, CONTENT_BUNDLE_URL, CONTENT_BUNDLE_INDEX_FILE, CONTENT_BUNDLE_MEDIA_TYPE, CONTENT_BUNDLE_APP_VERSION, CONTENT_BUNDLE_MANDATORY };

	private static final String TABLE_NAME_COVER_IMAGE				= "CoverImage";
	private static final String COVER_IMAGE_ID						= "id";
	private static final String COVER_IMAGE_MAGAZINE_ID				= "magazineId";
	private static final String COVER_IMAGE_LOCAL_VERSION			= "localVersion";
	private static final String COVER_IMAGE_REMOTE_VERSION			= "remoteVersion";
	private static final String COVER_IMAGE_URL						= "url";
	private static final String[] COVER_IMAGE_PROJECTION			= new String[] { COVER_IMAGE_ID, COVER_IMAGE_MAGAZINE_ID, COVER_IMAGE_LOCAL_VERSION, COVER_IMAGE_REMOTE_VERSION,
		COVER_IMAGE_URL };

	private static final String TABLE_NAME_NEWSFEED					= "NewsFeed";
	/**
	 * Primary key of the NewsFeed table, so there is at most one feed row per language code.
	 */
	private static final String NEWSFEED_LANGUAGE					= "language";
	private static final String NEWSFEED_URL						= "url";
	/**
	 * Stored as epoch milliseconds from Date.getTime and turned back into a Date when read.
	 */
	private static final String NEWSFEED_LAST_FETCHED				= "lastFetched";
	private static final String[] NEWSFEED_PROJECTION				= new String[] { NEWSFEED_URL, NEWSFEED_LANGUAGE, NEWSFEED_LAST_FETCHED };

	private static final String TABLE_NAME_NEWSFEED_ENTRY			= "NewsFeedEntry";
	/**
	 * Never written by contentValuesForNewsfeedEntry, so SQLite assigns it on insert.
	 */
	private static final String NEWSFEED_ENTRY_ID					= "id";
	private static final String NEWSFEED_ENTRY_AUTHOR				= "author";
	private static final String NEWSFEED_ENTRY_CONTENT				= "content";
	private static final String NEWSFEED_ENTRY_GUID					= "guid";
	private static final String NEWSFEED_ENTRY_IMAGE_COPYRIGHT		= "imageCopyRight";
	private static final String NEWSFEED_ENTRY_IMAGE_URL			= "imageUrl";
	private static final String NEWSFEED_ENTRY_PUBLISHED			= "published";
	private static final String NEWSFEED_ENTRY_TITLE					= "title";
	private static final String NEWSFEED_ENTRY_ABSTRACT				= "abstractTag";
	private static final String NEWSFEED_ENTRY_LINK					= "linkTag";
	/**
	 * Links an entry to its feed's language; it is written only in insertNewsFeedEntry, so
	 * updating an entry leaves it unchanged.
	 */
	private static final String NEWSFEED_ENTRY_LANGUAGE				= "feedLanguage";
	private static final String[] NEWSFEED_ENTRY_PROJECTION			= new String[] { NEWSFEED_ENTRY_ID, NEWSFEED_ENTRY_LANGUAGE, NEWSFEED_ENTRY_AUTHOR, NEWSFEED_ENTRY_CONTENT,
		NEWSFEED_ENTRY_GUID, NEWSFEED_ENTRY_IMAGE_COPYRIGHT, NEWSFEED_ENTRY_IMAGE_URL, NEWSFEED_ENTRY_PUBLISHED, NEWSFEED_ENTRY_TITLE, NEWSFEED_ENTRY_ABSTRACT,
		NEWSFEED_ENTRY_LINK };

	//-------------------
	// CONSTRUCTOR
	//-------------------

	public BayerDatabase(BayerApplication app, Context context){
		this.context = context;
		application = app;
		// getWritableDatabase runs onCreate on a fresh file or onUpgrade when the stored version
		// is lower than DATABASE_VERSION, and it does disk I/O on the calling thread.
		BayerDBHelper dbHelper = new BayerDBHelper(this.context);
		db = dbHelper.getWritableDatabase();
	}

	//-------------------
	// CORE METHODS
	//-------------------

	/**
	 * Fügt die übergebenen Magazine, beziehungsweise deren Zusatzdaten, in die Datenbank ein beziehungsweise aktualisiert diese.
	 * Magazine, die nicht im übergebenen ArrayList enthalten sind, werden als nicht mehr verfügbar markiert, da der
	 * übergebene ArrayList von dem Server bezogen wird und das Magazin dort nicht mehr verfügbar sein muss.
	 * 
	 * @param magazines Magazinliste vom Server
	 * @return boolean, ob alles ausgeführt wurde
	 */
	public boolean insertOrUpdateMagazines(ArrayList<Magazine> magazines){
		boolean returnValue;
		// A null list returns false at once, before any transaction is started and before any row
		// is touched.
		if (magazines != null){
			returnValue = true;
		}else{
			return false;
		}

		try{
			// The transaction makes the marking and all upserts one unit: if any upsert reports
			// false, setTransactionSuccessful is skipped and endTransaction rolls back every
			// change made in this call.
			db.beginTransaction();

			// Reads the stored magazines before any upsert, so only rows that existed beforehand
			// can be marked. Example: stored A and B, server list A and C: B gets
			// availableOnServer false, A is updated and C is inserted.
			for (Magazine dbMagazine : getAllMagazines()){
				boolean found = false;
				for (Magazine magazine : magazines){
					// Ids are compared ignoring case, and the loop does not stop at the first
					// match; only whether any match occurred matters.
					if (dbMagazine.getId().equalsIgnoreCase(magazine.getId())){
						found = true;
					}
				}
				if (!found){
					dbMagazine.setAvailableOnServer(false);
					// The result of this update is not folded into returnValue, so a failed mark
					// does not by itself cancel the transaction.
					updateMagazine(dbMagazine);
				}
			}

			for (Magazine magazine : magazines){
				// The &= keeps returnValue false once any upsert fails, but the loop still
				// processes the remaining magazines.
				returnValue &= insertOrUpdateMagazine(magazine);
			}

			if (returnValue){
				db.setTransactionSuccessful();
			}
		}catch (SQLiteException e){
			// Transaktion wird nicht übernommen
			returnValue = false;
		}finally{
			// Runs on every path; when setTransactionSuccessful was not called, including after
			// the caught SQLiteException, all changes from this call are rolled back.
			db.endTransaction();
		}

		return returnValue;
	}

	/**
	 * Fügt das übergebene Magazin, beziehungsweise deren Zusatzdaten, in die Datenbank ein beziehungsweise aktualisiert diese.
	 * 
	 * @param magazine
	 * @return boolean, ob alles ausgeführt wurde
	 */
	private boolean insertOrUpdateMagazine(Magazine magazine){
		// Finds an existing row by joining on the bundle URL, so the magazine must carry a
		// non-null content bundle.
		Magazine dbMagazine = getMagazineByContentBundleURL(magazine.getContentBundle().getUrl());

		boolean result;
		if (dbMagazine == null){
			long id = insertMagazine(magazine);
			if (id == -1){
				result = false;
			}else{
				result = true;
			}
		}else{
			// On the update path the row is matched by magazine id in updateMagazine, not by the
			// URL used for the lookup.
			result = updateMagazine(magazine);
		}
		return result;
	}

	/**
	 * Fügt den übergebenen NewsFeed, beziehungsweise deren Zusatzdaten, in die Datenbank ein beziehungsweise aktualisiert diese.
	 * 
	 * @param newsFeed
	 * @return boolean
	 */
	public boolean insertOrUpdateNewsFeed(NewsFeed newsFeed){
		// Decides between insert and update by whether a feed row exists for the language code.
		NewsFeed dbNewsFeed = getNewsFeedForLanguage(newsFeed.getLanguageCode());

		boolean result;
		if (dbNewsFeed == null){
			long id = insertNewsFeed(newsFeed);
			if (id == -1){
				result = false;
			}else{
				result = true;
			}
		}else{
			result = updateNewsFeed(newsFeed);
		}
		return result;
	}

	/**
	 * Returns the feed for the language together with all of its entries, or null when no row
	 * matches; the primary key allows at most one row.
	 */
	public NewsFeed getNewsFeedForLanguage(String languageCode){
		NewsFeed result = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME_NEWSFEED);
		Cursor cursor = qb.query(db, NEWSFEED_PROJECTION, NEWSFEED_LANGUAGE + " = ?", new String[] { languageCode }, null, null, null);

		if (cursor != null){
			if (cursor.moveToFirst()){
				result = readNewsFeedFromCursor(cursor);
			}
			// The cursor is closed whether or not a row was found.
			cursor.close();
		}
		return result;
	}

	public List<NewsFeedEntry> getLanguageSpecificNewsFeed(String languageCode){
		return null;
	}

	/**
	 * The guid column is not unique in the schema, so when several rows share a GUID only the
	 * first one returned is used.
	 */
	private NewsFeedEntry getNewsFeedEntryForGuid(String guid){

		NewsFeedEntry result = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME_NEWSFEED_ENTRY);
		Cursor cursor = qb.query(db, NEWSFEED_ENTRY_PROJECTION, NEWSFEED_ENTRY_GUID + " = ?", new String[] { guid }, null, null, null);

		if (cursor != null){
			if (cursor.moveToFirst()){
				result = readNewsFeedEntryFromCursor(cursor);
			}
			cursor.close();
		}
		return result;
	}

	private NewsFeed readNewsFeedFromCursor(Cursor cursor){
		NewsFeed newsFeed = new NewsFeed();

		// Looping over the cursor's own column names lets the reader accept any projection holding
		// these names; unknown columns are ignored and absent ones leave fields unset.
		for (String columnName : cursor.getColumnNames()){
			int columnIndex = cursor.getColumnIndex(columnName);
			if (NEWSFEED_LANGUAGE.equals(columnName)){
				newsFeed.setLanguageCode(cursor.getString(columnIndex));
			}else if (NEWSFEED_LAST_FETCHED.equals(columnName)){
				newsFeed.setLastFetched(new Date(cursor.getLong(columnIndex)));
			}else if (NEWSFEED_URL.equals(columnName)){
				newsFeed.setFeedURL(cursor.getString(columnIndex));
			}
		}
		// Every feed read also runs a second query, so getNewsFeedForLanguage always returns the
		// feed with its entries loaded.
		newsFeed.setEntries(getEntriesForFeedLanguage(newsFeed.getLanguageCode()));
		return newsFeed;
	}

	/**
	 * Returns an empty list, not null, when the language has no entries or the cursor is null.
	 */
	private ArrayList<NewsFeedEntry> getEntriesForFeedLanguage(String languageCode){
		ArrayList<NewsFeedEntry> entries = new ArrayList<NewsFeedEntry>();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME_NEWSFEED_ENTRY);
		Cursor cursor = qb.query(db, NEWSFEED_ENTRY_PROJECTION, NEWSFEED_ENTRY_LANGUAGE + " = ?", new String[] { languageCode }, null, null, null);
		if (cursor != null){
			if (cursor.moveToFirst()){
				while (!cursor.isAfterLast()){
					NewsFeedEntry readNewsFeedEntry = readNewsFeedEntryFromCursor(cursor);
					if (readNewsFeedEntry != null){
						entries.add(readNewsFeedEntry);
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return entries;
	}

	/**
	 * The id and feedLanguage columns are in the projection but are not copied into the entry.
	 */
	private NewsFeedEntry readNewsFeedEntryFromCursor(Cursor cursor){
		NewsFeedEntry entry = new NewsFeedEntry();

		for (String columnName : cursor.getColumnNames()){
			int columnIndex = cursor.getColumnIndex(columnName);

			if (NEWSFEED_ENTRY_AUTHOR.equals(columnName)){
				entry.setAuthor(cursor.getString(columnIndex));
			}else if (NEWSFEED_ENTRY_CONTENT.equals(columnName)){
				entry.setContent(cursor.getString(columnIndex));
			}else if (NEWSFEED_ENTRY_GUID.equals(columnName)){
				entry.setGuid(cursor.getString(columnIndex));
			}else if (NEWSFEED_ENTRY_IMAGE_COPYRIGHT.equals(columnName)){
				entry.setImageCopyright(cursor.getString(columnIndex));
			}else if (NEWSFEED_ENTRY_IMAGE_URL.equals(columnName)){
				entry.setImageURL(cursor.getString(columnIndex));
			}else if (NEWSFEED_ENTRY_PUBLISHED.equals(columnName)){
				entry.setPublished(new Date(cursor.getLong(columnIndex)));
			}else if (NEWSFEED_ENTRY_TITLE.equals(columnName)){
				entry.setTitle(cursor.getString(columnIndex));
			}else if (NEWSFEED_ENTRY_ABSTRACT.equals(columnName)){
				entry.setAbstractTag(cursor.getString(columnIndex));
			}else if (NEWSFEED_ENTRY_LINK.equals(columnName)){
				entry.setLink(cursor.getString(columnIndex));
			}
		}

		return entry;
	}

	/**
	 * 
	 * @param contentBundleURL
	 * @return Magazine für übergebene ContentBundle-URL
	 */
	public Magazine getMagazineByContentBundleURL(String contentBundleURL){
		Magazine result = null;

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		// Each column is aliased back to its bare name so the cursor's column names match what
		// readMagazineFromCursor compares against, even though the query spans two tables.
		sb.append("m." + MAGAZINE_ID + " AS " + MAGAZINE_ID);
		sb.append(", ");
		sb.append("m." + MAGAZINE_LANGUAGE + " AS " + MAGAZINE_LANGUAGE);
		sb.append(", ");
		sb.append("m." + MAGAZINE_PUBLISHED + " AS " + MAGAZINE_PUBLISHED);
		sb.append(", ");
		sb.append("m." + MAGAZINE_AVAILABLE_ON_SERVER + " AS " + MAGAZINE_AVAILABLE_ON_SERVER);
		sb.append(", ");
		sb.append("m." + MAGAZINE_TITLE + " AS " + MAGAZINE_TITLE);
		sb.append(", ");
		sb.append("m." + MAGAZINE_TEXT + " AS " + MAGAZINE_TEXT);
		sb.append(", ");
		sb.append("m." + MAGAZINE_DESCRIPTION + " AS " + MAGAZINE_DESCRIPTION);
		sb.append(", ");
		sb.append("m." + MAGAZINE_CONTENT_BUNDLE_ID + " AS " + MAGAZINE_CONTENT_BUNDLE_ID);
		sb.append(", ");
		sb.append("m." + MAGAZINE_COVER_IMAGE_ID + " AS " + MAGAZINE_COVER_IMAGE_ID);

		sb.append(" FROM ");

		sb.append(TABLE_NAME_MAGAZINE + " m, " + TABLE_NAME_CONTENT_BUNDLE + " cb");

		sb.append(" WHERE ");

		// Joins each magazine to its bundle through contentBundleId; the URL is bound as a
		// parameter, not concatenated into the SQL.
		sb.append("cb." + CONTENT_BUNDLE_ID + " = " + "m." + MAGAZINE_CONTENT_BUNDLE_ID);

		sb.append(" AND ");

		sb.append("cb." + CONTENT_BUNDLE_URL + " = ?");

		// Only the first row is read, so if several bundles shared a URL the first match wins.
		Cursor cursor = db.rawQuery(sb.toString(), new String[] { contentBundleURL });
		if (cursor != null){
			if (cursor.moveToFirst()){
				result = readMagazineFromCursor(cursor);
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * 
	 * @return Liste aller Magazines der Datenbank
	 */
	public List<Magazine> getAllMagazines(){
		ArrayList<Magazine> result = new ArrayList<Magazine>();
		Cursor cursor;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME_MAGAZINE);

		// If the plain query fails with SQLException, for example because the Magazine table lacks
		// the description column, the catch tries to add that column and then queries once more.
		try
		{
			cursor = qb.query(db, MAGAZINE_PROJECTION, null, null, null, null, null);
		}
		catch (SQLException e)
		{
			try {
				// A failure here, such as the column already existing, is logged and ignored; a
				// failure of the retried query below is not caught and propagates.
				db.execSQL("ALTER TABLE " + TABLE_NAME_MAGAZINE + " ADD COLUMN " + MAGAZINE_DESCRIPTION + " TEXT");
			}catch(SQLException s){
				Log.i("ADD COLUMN Week", "Week already exists");
			}
			cursor = qb.query(db, MAGAZINE_PROJECTION, null, null, null, null, null);
		}

		if (cursor != null){
			if (cursor.moveToFirst()){
				while (!cursor.isAfterLast()){
					Magazine magazine = readMagazineFromCursor(cursor);
					if (magazine != null){
						result.add(magazine);
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Appending "" turns a null language into the string "null", so the bind argument is never
	 * null.
	 */
	public List<Magazine> getMagazinesForLanguage(String language){
		ArrayList<Magazine> result = new ArrayList<Magazine>();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME_MAGAZINE);
		Cursor cursor = qb.query(db, MAGAZINE_PROJECTION, MAGAZINE_LANGUAGE + " = ?", new String[] { language + "" }, null, null, null);
		if (cursor != null){
			if (cursor.moveToFirst()){
				while (!cursor.isAfterLast()){
					Magazine magazine = readMagazineFromCursor(cursor);
					if (magazine != null){
						result.add(magazine);
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * 
	 * @param cursor
	 * @return Magazin mit aufgrund des derzeitigen Datensatzes
	 */
	private Magazine readMagazineFromCursor(Cursor cursor){
		Magazine magazine = new Magazine();
		// The -1 defaults only take effect when the cursor lacks these columns; the lookups then
		// find no row, which yields a null bundle and an empty cover image.
		long contentBundleId = -1;
		long coverImageId = -1;

		for (String columnName : cursor.getColumnNames()){
			int columnIndex = cursor.getColumnIndex(columnName);
			if (MAGAZINE_CONTENT_BUNDLE_ID.equals(columnName)){
				contentBundleId = cursor.getLong(columnIndex);
			}else if (MAGAZINE_COVER_IMAGE_ID.equals(columnName)){
				coverImageId = cursor.getLong(columnIndex);
			}else if (MAGAZINE_ID.equals(columnName)){
				magazine.setId(cursor.getString(columnIndex));
			}else if (MAGAZINE_LANGUAGE.equals(columnName)){
				magazine.setLanguage(cursor.getString(columnIndex));
			}else if (MAGAZINE_PUBLISHED.equals(columnName)){
				magazine.setPublished(new Date(cursor.getLong(columnIndex)));
			}else if (MAGAZINE_TITLE.equals(columnName)){
				magazine.setTitle(cursor.getString(columnIndex));
			}else if (MAGAZINE_TEXT.equals(columnName)){
				magazine.setText(cursor.getString(columnIndex));
			}else if (MAGAZINE_DESCRIPTION.equals(columnName)){
				magazine.setDescription(cursor.getString(columnIndex));
			}else if (MAGAZINE_AVAILABLE_ON_SERVER.equals(columnName)){
				// Any non-zero value counts as available; ContentValues stores the boolean as 1 or
				// 0 on write.
				magazine.setAvailableOnServer(cursor.getInt(columnIndex) != 0);
			}
		}
		// Each magazine costs two more queries, so reading N magazines runs 2N + 1 queries in
		// total.
		magazine.setContentBundle(getContentBundleForId(contentBundleId));
		magazine.setCoverImage(getCoverImageForId(coverImageId));

		return magazine;
	}

	/**
	 * 
	 * @param id
	 * @return ContentBundle für übergebene ContentBundleId
	 */
	private ContentBundle getContentBundleForId(long id){
		// Stays null when no bundle row has this id.
		ContentBundle result = null;

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME_CONTENT_BUNDLE);
		Cursor cursor = qb.query(db, CONTENT_BUNDLE_PROJECTION, CONTENT_BUNDLE_ID + " = ?", new String[] { id + "" }, null, null, null);
		if (cursor != null){
			if (cursor.moveToFirst()){
				result = readContentBundleFromCursor(cursor);
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * 
	 * @param cursor
	 * @return ContentBundle auf Basis des übergebenen Cursors
	 */
	private ContentBundle readContentBundleFromCursor(Cursor cursor){
		ContentBundle contentBundle = new ContentBundle();

		for (String columnName : cursor.getColumnNames()){
			int columnIndex = cursor.getColumnIndex(columnName);
			if (CONTENT_BUNDLE_INDEX_FILE.equals(columnName)){
				contentBundle.setIndexFile(cursor.getString(columnIndex));
			}else if (CONTENT_BUNDLE_LOCAL_VERSION.equals(columnName)){
				// isNull is checked first because getInt on a NULL column returns 0, which would
				// make a missing version look like version 0.
				if (cursor.isNull(columnIndex)){
					contentBundle.setLocalVersion(null);
				}else{
					contentBundle.setLocalVersion(cursor.getInt(columnIndex));
				}
			}else if (CONTENT_BUNDLE_MEDIA_TYPE.equals(columnName)){
				contentBundle.setMediaType(cursor.getString(columnIndex));
			}else if (CONTENT_BUNDLE_REMOTE_PACKAGE_SIZE.equals(columnName)){
				contentBundle.setRemotePackageSize(cursor.getInt(columnIndex));
			}else if (CONTENT_BUNDLE_REMOTE_VERSION.equals(columnName)){
				if (cursor.isNull(columnIndex)){
					contentBundle.setRemoteVersion(null);
				}else{
					contentBundle.setRemoteVersion(cursor.getInt(columnIndex));
				}
			}else if (CONTENT_BUNDLE_URL.equals(columnName)){
				contentBundle.setUrl(cursor.getString(columnIndex));
			}
			else if (CONTENT_BUNDLE_APP_VERSION.equals(columnName)) {
				// The appVersion column is declared NUMERIC and read back as a float.
				contentBundle.setAppVersion(cursor.getFloat(columnIndex));
			}
			else if (CONTENT_BUNDLE_MANDATORY.equals(columnName)) {
				// Only a stored 1 counts as mandatory; any other value, including NULL read as 0,
				// gives false.
				if(cursor.getInt(columnIndex) == 1){
					contentBundle.setMandatory(true);
				}
				else {
					contentBundle.setMandatory(false);
				}
			}else if (CONTENT_BUNDLE_ID.equals(columnName)){
				contentBundle.setId(cursor.getLong(columnIndex));
			}
		}
		return contentBundle;
	}

	/**
	 * 
	 * @param id
	 * @return CoverImage für übergebene CoverImageId
	 */
	private CoverImage getCoverImageForId(long id){
		// Unlike getContentBundleForId, this returns an empty CoverImage instead of null when no
		// row matches.
		CoverImage coverImage = new CoverImage();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME_COVER_IMAGE);
		Cursor cursor = qb.query(db, COVER_IMAGE_PROJECTION, COVER_IMAGE_ID + " = ?", new String[] { id + "" }, null, null, null);
		if (cursor != null){
			if (cursor.moveToFirst()){
				coverImage = readCoverImageFromCursor(cursor);
			}
			cursor.close();
		}
		return coverImage;
	}

	private CoverImage readCoverImageFromCursor(Cursor cursor){
		CoverImage coverImage = new CoverImage();

		for (String columnName : cursor.getColumnNames()){
			int columnIndex = cursor.getColumnIndex(columnName);
			if (COVER_IMAGE_MAGAZINE_ID.equals(columnName)){
				coverImage.setMagazineId(cursor.getString(columnIndex));
			}else if (COVER_IMAGE_LOCAL_VERSION.equals(columnName)){
				if (cursor.isNull(columnIndex)){
					coverImage.setLocalVersion(null);
				}else{
					coverImage.setLocalVersion(cursor.getInt(columnIndex));
				}
			}else if (COVER_IMAGE_REMOTE_VERSION.equals(columnName)){
				if (cursor.isNull(columnIndex)){
					coverImage.setRemoteVersion(null);
				}else{
					coverImage.setRemoteVersion(cursor.getInt(columnIndex));
				}
			}else if (COVER_IMAGE_URL.equals(columnName)){
				coverImage.setUrl(cursor.getString(columnIndex));
			}else if (COVER_IMAGE_ID.equals(columnName)){
				coverImage.setId(cursor.getLong(columnIndex));
			}
		}
		return coverImage;
	}

	//---------------------
	// INSERT / UPDATE
	//---------------------

	/**
	 * 
	 * @param newsFeed
	 * @return ID des Inserts
	 */
	public long insertNewsFeed(NewsFeed newsFeed){
		// insert core data
		ContentValues initialValues = contentValuesForNewsfeed(newsFeed);
		// The return value reflects only the feed row; entry inserts below run even if this insert
		// returned -1, and their results are discarded.
		long feedId = db.insert(TABLE_NAME_NEWSFEED, null, initialValues);

		// insert entries
		for (NewsFeedEntry entry : newsFeed.getEntries()){
			// Each entry is tagged with the feed's language code, which is how
			// getEntriesForFeedLanguage finds it later.
			insertNewsFeedEntry(entry, newsFeed.getLanguageCode());
		}
		return feedId;
	}

	/**
	 * 
	 * @param newsFeed
	 * @return true, wenn das Core-Datum geändert wurde oder die Entries erfolgreich aktualisiert wurden
	 */
	public boolean updateNewsFeed(NewsFeed newsFeed){
		boolean result = false;

		// update core data
		ContentValues values = contentValuesForNewsfeed(newsFeed);
		// Counts as success only when exactly one feed row was changed; the language primary key
		// makes more than one impossible.
		if (db.update(TABLE_NAME_NEWSFEED, values, NEWSFEED_LANGUAGE + " = ?", new String[] { newsFeed.getLanguageCode() }) == 1){
			result = true;
		}

		// update entries
		for (NewsFeedEntry entry : newsFeed.getEntries()){
			// The GUID lookup is not limited to this feed's language.
			NewsFeedEntry dbEntry = getNewsFeedEntryForGuid(entry.getGuid());
			if (dbEntry == null){
				// An insert assigns its own outcome to result, while an update ANDs into it.
				// Example: feed update true, entry one update false gives false, then entry two
				// newly inserted gives true, which is the final result.
				long id = insertNewsFeedEntry(entry, newsFeed.getLanguageCode());
				if (id == -1){
					result = false;
				}else{
					result = true;
				}
			}else{
				result &= updateNewsFeedEntry(entry);
			}
		}
		return result;
	}

	private boolean updateNewsFeedEntry(NewsFeedEntry entry){
		boolean result = false;

		ContentValues values = contentValuesForNewsfeedEntry(entry);
		// Returns true only when exactly one row has this GUID; a GUID shared by two rows updates
		// both and returns false.
		if (db.update(TABLE_NAME_NEWSFEED_ENTRY, values, NEWSFEED_ENTRY_GUID + " = ?", new String[] { entry.getGuid() }) == 1){
			result = true;
		}
		return result;
	}

	private long insertNewsFeedEntry(NewsFeedEntry newsFeedEntry, String newsFeedId){
		ContentValues values = contentValuesForNewsfeedEntry(newsFeedEntry);
		// Both callers pass the feed's language code as newsFeedId, and it is stored in the
		// feedLanguage column.
		values.put(NEWSFEED_ENTRY_LANGUAGE, newsFeedId);
		return db.insert(TABLE_NAME_NEWSFEED_ENTRY, null, values);
	}

	private ContentValues contentValuesForNewsfeed(NewsFeed newsFeed){
		ContentValues values = new ContentValues();

		values.put(NEWSFEED_LANGUAGE, newsFeed.getLanguageCode());
		// getLastFetched must not be null, or getTime throws.
		values.put(NEWSFEED_LAST_FETCHED, newsFeed.getLastFetched().getTime());
		values.put(NEWSFEED_URL, newsFeed.getFeedURL());

		return values;
	}

	private ContentValues contentValuesForNewsfeedEntry(NewsFeedEntry newsFeedEntry){
		ContentValues values = new ContentValues();

		values.put(NEWSFEED_ENTRY_AUTHOR, newsFeedEntry.getAuthor());
		values.put(NEWSFEED_ENTRY_CONTENT, newsFeedEntry.getContent());
		values.put(NEWSFEED_ENTRY_GUID, newsFeedEntry.getGuid());
		values.put(NEWSFEED_ENTRY_IMAGE_COPYRIGHT, newsFeedEntry.getImageCopyright());
		values.put(NEWSFEED_ENTRY_IMAGE_URL, newsFeedEntry.getImageURL());
		// getPublished must not be null, or getTime throws.
		values.put(NEWSFEED_ENTRY_PUBLISHED, newsFeedEntry.getPublished().getTime());
		values.put(NEWSFEED_ENTRY_TITLE, newsFeedEntry.getTitle());
		values.put(NEWSFEED_ENTRY_ABSTRACT, newsFeedEntry.getAbstractTag());
		values.put(NEWSFEED_ENTRY_LINK, newsFeedEntry.getLink());

		return values;
	}

	/**
	 * 
	 * Insert magazine und the associated content bundle and cover image
	 * 
	 * @param magazine
	 * @return id
	 * @throws SQLException
	 */
	private long insertMagazine(Magazine magazine) throws SQLException{

		// Insert core magazine data
		ContentValues initialValues = contentValuesForMagazine(magazine);

		// Insert contentBundle
		long contentBundleId = insertContentBundle(magazine.getContentBundle());
		// The bundle is inserted first so its generated row id can be stored in the magazine row;
		// insertOrThrow throws rather than returning -1, so -1 never reaches this column.
		initialValues.put(MAGAZINE_CONTENT_BUNDLE_ID, contentBundleId);

		// Insert coverImage data
		long coverImageId = insertCoverImage(magazine.getCoverImage());
		// Same for the cover image: its generated row id links it from the magazine row.
		initialValues.put(MAGAZINE_COVER_IMAGE_ID, coverImageId);

		// The magazine id is the bundle URL, so inserting the same URL twice violates the primary
		// key and throws; inside insertOrUpdateMagazines this constraint exception is a
		// SQLiteException, so it turns the result false.
		return db.insertOrThrow(TABLE_NAME_MAGAZINE, null, initialValues);
	}

	/**
	 * 
	 * Update magazine and the associated content bundle and cover image
	 * 
	 * @param magazine
	 * @return
	 */
	public boolean updateMagazine(Magazine magazine){
		// The bundle and cover updates match by URL and by magazineId respectively, and their
		// results are discarded; only the magazine row decides the return value.
		ContentValues values = contentValuesForMagazine(magazine);
		updateContentBundle(magazine.getContentBundle());
		updateCoverImage(magazine.getCoverImage());
		// Matches on magazine.getId(), while the values written set the id to the bundle URL;
		// appending "" turns a null id into the string "null".
		return db.update(TABLE_NAME_MAGAZINE, values, MAGAZINE_ID + " = ?", new String[] { magazine.getId() + "" }) == 1;
	}

	private ContentValues contentValuesForMagazine(Magazine magazine){
		ContentValues values = new ContentValues();

		// Makes a magazine's stored id equal to its content bundle URL, which is why lookups by
		// URL and by id reach the same row.
		values.put(MAGAZINE_ID, magazine.getContentBundle().getUrl());
		values.put(MAGAZINE_LANGUAGE, magazine.getLanguage());
		values.put(MAGAZINE_TITLE, magazine.getTitle());
		values.put(MAGAZINE_TEXT, magazine.getText());
		values.put(MAGAZINE_DESCRIPTION, magazine.getDescription());
		values.put(MAGAZINE_PUBLISHED, magazine.getPublished().getTime());
		// ContentValues stores the boolean as 1 or 0.
		values.put(MAGAZINE_AVAILABLE_ON_SERVER, magazine.isAvailableOnServer());

		return values;
	}

	/**
	 * 
	 * Insert contentBundle and return id
	 * 
	 * @param contentBundle
	 * @return id
	 * @throws SQLException
	 */
	private long insertContentBundle(ContentBundle contentBundle) throws SQLException{
		ContentValues initialValues = contentValuesForContentBundle(contentBundle);
		return db.insertOrThrow(TABLE_NAME_CONTENT_BUNDLE, null, initialValues);
	}

	private boolean updateContentBundle(ContentBundle contentBundle){
		ContentValues values = contentValuesForContentBundle(contentBundle);
		// The bundle row is matched by URL, not by its id, and only exactly one matching row
		// counts as success.
		return db.update(TABLE_NAME_CONTENT_BUNDLE, values, CONTENT_BUNDLE_URL + " = ?", new String[] { contentBundle.getUrl() + "" }) == 1;
	}

	private ContentValues contentValuesForContentBundle(ContentBundle contentBundle){
		ContentValues values = new ContentValues();

		values.put(CONTENT_BUNDLE_INDEX_FILE, contentBundle.getIndexFile());

		// A null local version is left out entirely, so an update keeps the stored local version
		// and an insert leaves the column NULL; the remote version below is instead written as
		// NULL explicitly.
		if (contentBundle.getLocalVersion() != null){
			values.put(CONTENT_BUNDLE_LOCAL_VERSION, contentBundle.getLocalVersion());
		}
		if (contentBundle.getRemoteVersion() == null){
			values.putNull(CONTENT_BUNDLE_REMOTE_VERSION);
		}else{
			values.put(CONTENT_BUNDLE_REMOTE_VERSION, contentBundle.getRemoteVersion());
		}
		values.put(CONTENT_BUNDLE_MEDIA_TYPE, contentBundle.getMediaType());

		values.put(CONTENT_BUNDLE_REMOTE_PACKAGE_SIZE, contentBundle.getRemotePackageSize());
		values.put(CONTENT_BUNDLE_URL, contentBundle.getUrl());

		values.put(CONTENT_BUNDLE_APP_VERSION, contentBundle.getAppVersion());
		values.put(CONTENT_BUNDLE_MANDATORY, contentBundle.isMandatory());
		return values;
	}

	/**
	 * 
	 * Insert coverImage and return id
	 * 
	 * @param coverImage
	 * @return id of created image
	 * @throws SQLException
	 */
	private long insertCoverImage(CoverImage coverImage) throws SQLException{
		ContentValues initialValues = contentValuesForCoverImage(coverImage);
		return db.insertOrThrow(TABLE_NAME_COVER_IMAGE, null, initialValues);
	}

	/**
	 * 
	 * Update coverImage
	 * 
	 * @param newCoverImage
	 * @return
	 */
	private boolean updateCoverImage(CoverImage newCoverImage){
		String coverId = newCoverImage.getMagazineId();
		ContentValues values = contentValuesForCoverImage(newCoverImage);
		// The cover row is matched by its magazineId column; appending "" turns null into the
		// string "null".
		return db.update(TABLE_NAME_COVER_IMAGE, values, COVER_IMAGE_MAGAZINE_ID + " = ?", new String[] { coverId + "" }) == 1;
	}

	private ContentValues contentValuesForCoverImage(CoverImage coverImage){
		ContentValues values = new ContentValues();

		values.put(COVER_IMAGE_MAGAZINE_ID, coverImage.getMagazineId());
		// As with bundles, a null local version is not written, so an update keeps the stored
		// value, while a null remote version is passed through to put.
		if (coverImage.getLocalVersion() != null){
			values.put(COVER_IMAGE_LOCAL_VERSION, coverImage.getLocalVersion());
		}
		values.put(COVER_IMAGE_REMOTE_VERSION, coverImage.getRemoteVersion());
		values.put(COVER_IMAGE_URL, coverImage.getUrl());

		return values;
	}

	/**
	 * Clears all five tables one after another without a transaction.
	 */
	private void deleteAll(){
		db.delete(TABLE_NAME_MAGAZINE, null, null);
		db.delete(TABLE_NAME_CONTENT_BUNDLE, null, null);
		db.delete(TABLE_NAME_COVER_IMAGE, null, null);
		db.delete(TABLE_NAME_NEWSFEED, null, null);
		db.delete(TABLE_NAME_NEWSFEED_ENTRY, null, null);
	}

	//---------------------
	// DELETE
	//---------------------

	// Gelöscht werden nur Magazine ohne lokale Version
	public void deleteMagazines(ArrayList<Magazine> deleteMagazines){
		// Only magazines whose bundle local version is null or 0 are deleted; the others are
		// skipped without notice.
		for(Magazine magazine : deleteMagazines){
			if(magazine.getContentBundle().getLocalVersion() == null ||
				magazine.getContentBundle().getLocalVersion() == 0){
				db.delete(TABLE_NAME_MAGAZINE, MAGAZINE_ID + " = ?", new String[] { magazine.getId() });
				// The linked bundle and cover rows are deleted by the ids carried on the magazine
				// object, not by a lookup in the database.
				db.delete(TABLE_NAME_CONTENT_BUNDLE, CONTENT_BUNDLE_ID + " = ?", new String[] { magazine.getContentBundle().getId() + "" });
				db.delete(TABLE_NAME_COVER_IMAGE, COVER_IMAGE_ID + " = ?", new String[] { magazine.getCoverImage().getId() + "" });
				// The application is called only for magazines whose rows were actually deleted
				// here.
				application.deleteMagazineFolder(magazine);
			}
		}
	}

	/**
	 * Applies the same local-version rule as deleteMagazines but removes only database rows and
	 * does not call the application.
	 */
	public void deleteSingleMagazine(Magazine magazine){
		if(magazine.getContentBundle().getLocalVersion() == null ||
				magazine.getContentBundle().getLocalVersion() == 0){
			db.delete(TABLE_NAME_MAGAZINE, MAGAZINE_ID + " = ?", new String[] { magazine.getId() });
			db.delete(TABLE_NAME_CONTENT_BUNDLE, CONTENT_BUNDLE_ID + " = ?", new String[] { magazine.getContentBundle().getId() + "" });
			db.delete(TABLE_NAME_COVER_IMAGE, COVER_IMAGE_ID + " = ?", new String[] { magazine.getCoverImage().getId() + "" });
		}
	}

	public void deleteNewsFeedEntries(ArrayList<NewsFeedEntry> deleteNewsFeedEntries, String languageCode){
		for (NewsFeedEntry newsFeedEntry : deleteNewsFeedEntries){
			// Deletes by GUID in any language; languageCode is passed only to the application
			// callback.
			db.delete(TABLE_NAME_NEWSFEED_ENTRY, NEWSFEED_ENTRY_GUID + " = ?", new String[] { newsFeedEntry.getGuid() });
			application.delelteNewsFeedEntries(newsFeedEntry, languageCode);
		}
	}

	public void closeDataBase(){
		// After this, the shared handle is unusable and the instance has to be discarded.
		db.close();
	}

	//-------------------
	// PRIVATE CLASSES
	//-------------------

	/**
	 * 
	 * BayerDB Helper class
	 * 
	 */
	private static class BayerDBHelper extends SQLiteOpenHelper{

		BayerDBHelper(Context context){
			// Passes DATABASE_VERSION so the framework can compare it with the version stored in
			// the file and choose onCreate or onUpgrade.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db){
			// IF NOT EXISTS makes running it against existing tables harmless; here description is
			// NOT NULL, while the column added by onUpgrade allows NULL.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_MAGAZINE + " (" + MAGAZINE_ID + " TEXT PRIMARY KEY, "
				+ MAGAZINE_LANGUAGE + " TEXT NOT NULL, " + MAGAZINE_PUBLISHED + " INTEGER NOT NULL, " + MAGAZINE_TITLE + " TEXT NOT NULL, "
				+ MAGAZINE_TEXT + " TEXT NOT NULL, " + MAGAZINE_DESCRIPTION + " TEXT NOT NULL, " + MAGAZINE_CONTENT_BUNDLE_ID + " INTEGER NOT NULL, "
				+ MAGAZINE_COVER_IMAGE_ID + " INTEGER NOT NULL, " + MAGAZINE_AVAILABLE_ON_SERVER + " INTEGER NOT NULL )");

			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_CONTENT_BUNDLE + " (" + CONTENT_BUNDLE_ID + " INTEGER PRIMARY KEY, "
				+ CONTENT_BUNDLE_LOCAL_VERSION + " INTEGER, " + CONTENT_BUNDLE_REMOTE_VERSION + " INTEGER, " + CONTENT_BUNDLE_REMOTE_PACKAGE_SIZE
				+ " INTEGER NOT NULL, " + CONTENT_BUNDLE_URL + " TEXT NOT NULL, " + CONTENT_BUNDLE_INDEX_FILE + " TEXT NOT NULL, "
				+ CONTENT_BUNDLE_MEDIA_TYPE + " TEXT NOT NULL, " + CONTENT_BUNDLE_APP_VERSION + " NUMERIC NOT NULL, " + CONTENT_BUNDLE_MANDATORY + " INTEGER NOT NULL)");

			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_COVER_IMAGE + " (" + COVER_IMAGE_ID + " INTEGER PRIMARY KEY, "
				+ COVER_IMAGE_MAGAZINE_ID + " TEXT NOT NULL, " + COVER_IMAGE_LOCAL_VERSION + " INTEGER, " + COVER_IMAGE_REMOTE_VERSION + " INTEGER, "
				+ COVER_IMAGE_URL + " TEXT NOT NULL)");

			// The language column is the primary key, which is what limits the table to one feed
			// per language.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_NEWSFEED + " (" + NEWSFEED_URL + " TEXT NOT NULL, " + NEWSFEED_LANGUAGE
				+ " TEXT PRIMARY KEY NOT NULL, " + NEWSFEED_LAST_FETCHED + " INTEGER NOT NULL)");

			// The guid column carries no UNIQUE constraint, so repeated GUIDs are possible and the
			// GUID-based lookups use only the first match.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_NEWSFEED_ENTRY + " (" + NEWSFEED_ENTRY_ID + " INTEGER PRIMARY KEY, "
				+ NEWSFEED_ENTRY_LANGUAGE + " TEXT NOT NULL, " + NEWSFEED_ENTRY_AUTHOR + " TEXT, " + NEWSFEED_ENTRY_CONTENT + " TEXT NOT NULL, "
				+ NEWSFEED_ENTRY_GUID + " TEXT NOT NULL, " + NEWSFEED_ENTRY_IMAGE_COPYRIGHT + " TEXT, " + NEWSFEED_ENTRY_IMAGE_URL + " TEXT, "
				+ NEWSFEED_ENTRY_PUBLISHED + " INTEGER NOT NULL, " + NEWSFEED_ENTRY_TITLE + " TEXT NOT NULL, " + NEWSFEED_ENTRY_ABSTRACT + " TEXT, "
				+ NEWSFEED_ENTRY_LINK + " TEXT)");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			
			// For any upgrade, the only change is adding the description column; if that fails,
			// for example because the column already exists, the error is logged and the upgrade
			// continues.
			if (oldVersion < newVersion){
				try {
					db.execSQL("ALTER TABLE " + TABLE_NAME_MAGAZINE + " ADD COLUMN " + MAGAZINE_DESCRIPTION + " TEXT");
				}catch(SQLException s){
					Log.i("ADD COLUMN Week", "Week already exists");
				}
			}
		}
	}

}
