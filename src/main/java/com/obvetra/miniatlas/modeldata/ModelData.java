package com.obvetra.miniatlas.modeldata;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.Log;

import com.fenlenex.views.EditView;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.Utils;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;

/**
 * Singleton holding the application state: the static atlas content (books,
 * chapters and articles), loaded into memory from the static database, and the
 * user data (favorites, edited images and preferences), kept in the dynamic
 * database and in the shared preferences.
 */
public final class ModelData implements ContextHandler {
	
	static {
		Log.i("BuildConfig", "Debug Mode Disabled");
	}
	
	// The context, used to open the databases and to read the shipped resources
	private Context mContext;
	
	// @Constants
	static final String STATIC_DATABASE_NAME_FORMAT =
			"miniatlas_database_%s.db";
	private static final int STATIC_DATABASE_VERSION = 1;
	static final String BOOK_TABLE = "Libros";
	static final String BOOK_TABLE_BOOK = "Libro";
	static final String BOOK_TABLE_NAME = "Nombre";
	static final String BOOK_TABLE_SPECIALITY = "Especialidad"; 
	static final String BOOK_TABLE_BOOK_COLUMN =
			BOOK_TABLE + "." + BOOK_TABLE_BOOK;
	static final String BOOK_TABLE_NAME_COLUMN =
			BOOK_TABLE + "." + BOOK_TABLE_NAME;
	static final String BOOK_TABLE_SPECIALITY_COLUMN =
			BOOK_TABLE + "." + BOOK_TABLE_SPECIALITY;
	
	static final String CHAPTER_TABLE = "Capitulos";
	static final String CHAPTER_TABLE_BOOK = "Libro";
	static final String CHAPTER_TABLE_CHAPTER = "Capitulo";
	static final String CHAPTER_TABLE_NAME = "Nombre";
	static final String CHAPTER_TABLE_PROFESSIONAL = "Profesional";
	static final String CHAPTER_TABLE_BOOK_COLUMN =
			CHAPTER_TABLE + "." + CHAPTER_TABLE_BOOK;
	static final String CHAPTER_TABLE_CHAPTER_COLUMN =
			CHAPTER_TABLE + "." + CHAPTER_TABLE_CHAPTER;
	static final String CHAPTER_TABLE_NAME_COLUMN =
			CHAPTER_TABLE + "." + CHAPTER_TABLE_NAME;
	static final String CHAPTER_TABLE_PROFESSIONAL_COLUMN =
			CHAPTER_TABLE + "." + CHAPTER_TABLE_PROFESSIONAL;
	
	static final String ARTICLE_TABLE = "Paginas";
	static final String ARTICLE_TABLE_CHAPTER = "Capitulo";
	static final String ARTICLE_TABLE_PAGE = "Pagina";
	static final String ARTICLE_TABLE_TITLE = "Titulo";
	static final String ARTICLE_TABLE_TEXT = "Texto";
	static final String ARTICLE_TABLE_REFERENCES = "Referencias";
	static final String ARTICLE_TABLE_FORMAT = "Formato";
	static final String ARTICLE_TABLE_CHAPTER_COLUMN
			= ARTICLE_TABLE + "." + ARTICLE_TABLE_CHAPTER;
	static final String ARTICLE_TABLE_PAGE_COLUMN
			= ARTICLE_TABLE + "." + ARTICLE_TABLE_PAGE;
	static final String ARTICLE_TABLE_TITLE_COLUMN
			= ARTICLE_TABLE + "." + ARTICLE_TABLE_TITLE;
	static final String ARTICLE_TABLE_TEXT_COLUMN
			= ARTICLE_TABLE + "." + ARTICLE_TABLE_TEXT;
	static final String ARTICLE_TABLE_REFERENCES_COLUMN =
			ARTICLE_TABLE + "." + ARTICLE_TABLE_REFERENCES;
	static final String ARTICLE_TABLE_FORMAT_COLUMN =
			ARTICLE_TABLE + "." + ARTICLE_TABLE_FORMAT;
	
	static final String FTS3_ARTICLE_TABLE = "Article_FTS3";
	static final String FTS3_ARTICLE_TABLE_CHAPTER = "Chapter";
	static final String FTS3_ARTICLE_TABLE_PAGE = "Page";
	static final String FTS3_ARTICLE_TABLE_TITLE = "Title";
	static final String FTS3_ARTICLE_TABLE_TEXT = "Text";
	static final String FTS3_ARTICLE_TABLE_CHAPTER_COLUMN =
			FTS3_ARTICLE_TABLE + "." + FTS3_ARTICLE_TABLE_CHAPTER;
	static final String FTS3_ARTICLE_TABLE_PAGE_COLUMN =
			FTS3_ARTICLE_TABLE + "." + FTS3_ARTICLE_TABLE_PAGE;
	static final String FTS3_ARTICLE_TABLE_TITLE_COLUMN =
			FTS3_ARTICLE_TABLE + "." +	FTS3_ARTICLE_TABLE_TITLE;
	static final String FTS3_ARTICLE_TABLE_TEXT_COLUMN =
			FTS3_ARTICLE_TABLE + "." + FTS3_ARTICLE_TABLE_TEXT;
	
	static final String SHARED_PREFERENCES = "ModelDataPreferences";
	static final String SHARED_PREFERENCES_IS_PROFESSIONAL = "IS_PROFESSIONAL";
	static final String SHARED_PREFERENCES_HAS_ASKED_PROFESSIONAL = "HAS_ASKED_PROFESSIONAL";
	static final String SHARED_PREFERENCES_LAST_PROFESSIONAL_ASK = "LAST_PROFESSIONAL_ASK";
	static final String SHARED_PREFERENCES_SHOW_FULL_ARTICLE = "SHOW_FULL_ARTICLE";
	static final String SHARED_PREFERENCES_TEXT_SIZE = "TEXT_SIZE";
	static final String SHARED_PREFERENCES_STATIC_SQL = "STATIC_SQL";
	static final String SHARED_PREFERENCES_LAST_SQL_TIME = "LAST_SQL_TIME";
	static final String SHARED_PREFERENCES_LAST_SQL_CRC32 = "LAST_SQL_CRC_32";
	
	/**
	 * The first ? is the full-text query and the second the professional level. The joins tie each
	 * search row to its article by page and chapter, and the article to its chapter for the level
	 * filter.
	 */
	private static final String FTS3_ARTICLE_SEARCH_WHERE =
			FTS3_ARTICLE_TABLE + " MATCH ? AND "
					+ FTS3_ARTICLE_TABLE_PAGE_COLUMN + " = "
					+ ARTICLE_TABLE_PAGE_COLUMN + " AND "
					+ ARTICLE_TABLE_CHAPTER_COLUMN + " = "
					+ FTS3_ARTICLE_TABLE_CHAPTER_COLUMN + " AND "
					+ ARTICLE_TABLE_CHAPTER_COLUMN + " = "
					+ CHAPTER_TABLE_CHAPTER_COLUMN + " AND "
					+ CHAPTER_TABLE_PROFESSIONAL_COLUMN + " <= ?";
	
	static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * Drops only the content tables. Article_FTS3 is dropped and refilled separately in updateSQL.
	 */
	static final String CLEANUP_SQL =
			"DROP TABLE IF EXISTS " + BOOK_TABLE + ";\n" +
			"DROP TABLE IF EXISTS " + CHAPTER_TABLE + ';' + '\n'
			+ "DROP TABLE IF EXISTS " + ARTICLE_TABLE + ';';
	
	static final String FAVORITE_TABLE = "favorite_articles";
	static final String FAVORITE_TABLE_CHAPTER = "capitulo";
	static final String FAVORITE_TABLE_PAGE = "pagina";
	
	static final String EDITED_TABLE = "edited_images";
	static final String EDITED_TABLE_PAGE = "pagina";
	static final String EDITED_TABLE_BLOB = "edited_image";
	
	static final String DOWNLOADED_TABLE = "downloaded_images";
	static final String DOWNLOADED_TABLE_PAGE = "pagina";
	static final String DOWNLOADED_TABLE_LAST_MODIFICATION = "last_modification";
	// @end Constants
	
	public static enum TextSize {
		SMALL,
		MEDIUM,
		LARGE;
		
		/**
		 * Stops at LARGE. The default branch is reached only if a constant is added without a
		 * case.
		 */
		public TextSize getGreaterTextSize() {
			switch (this) {
			case SMALL:
				return MEDIUM;
				
			case MEDIUM:
				return LARGE;
			
			case LARGE:
				return LARGE;
				
			default:
				throw new IllegalStateException();
			}
		}
		
		/**
		 * Stops at SMALL.
		 */
		public TextSize getSmallerTextSize() {
			switch (this) {
			case SMALL:
				return SMALL;
				
			case MEDIUM:
				return SMALL;
			
			case LARGE:
				return MEDIUM;
				
			default:
				throw new IllegalStateException();
			}
		}
	}
	
	// This is the singleton
	private static ModelData sInstance;
	
	// The data of each entity in the static DB
	private List<Book> mBooks;
	private TreeMap<Integer, Book> mBooksByID;
	private List<Chapter> mChapters;
	private TreeMap<Integer, Chapter> mChaptersByID;
	private List<Article> mArticles;
	private TreeMap<Integer, Article> mArticlesByID;
	
	// Cached structures for faster retrieval of the chapters of a book and the articles
	// of a chapter
	private TreeMap<Integer, List<Chapter>> mChaptersForBook;
	private TreeMap<Integer, List<Article>> mArticlesForChapter;
	
	// The IDs of all loaded images for the static database, in total and LOW resolution
	private List<Integer> mImageIDs;
	private List<Integer> mImageLowIDs;
	
	// Preferences, written to disk asynchronously
	private boolean mIsProfessional;
	private boolean mHasAskedProfessional;
	private boolean mShowFullArticle;
	private TextSize mTextSize;
	private long mLastSQLCRC32;
	private long mLastSQLTime;
	
	private TreeSet<Article> mFavorites;
	private TreeMap<Integer, EditView.EditedImage> mEditedImages;
	
	// Static class to hold the fetched entitites
	public static final class Book {
		public final int book;
		public final String name;
		public final String speciality;
		private Book(int _book, String _name, String _speciality) {
			book = _book;
			name = _name;
			speciality = _speciality;
		}
	}
	
	// Static class to hold the fetched entitites
	public static final class Chapter {
		public final int book;
		public final int chapter;
		public final String name;
		public final String profesional;
		private Chapter(int _book, int _chapter, String _name, String _profesional) {
			book = _book;
			chapter = _chapter;
			name = _name;
			profesional = _profesional;
		}
	}
	
	// Static class to hold the fetched entitites
	public static final class Article implements Comparable<Article> {
		/**
		 * Identity is chapter and page only. Title, text and references take no part in equals,
		 * hashCode or compareTo, so an Article rebuilt by findArticles equals the loaded one.
		 */
		public final int chapter;
		public final int page;
		public final String title;
		public final String text;
		public final String references;
		private Article(int _chapter, int _page, String _title,
				String _text, String _references) {
			chapter = _chapter;
			page = _page;
			title = _title;
			text = _text;
			references = _references;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime*result + chapter;
			result = prime*result + page;
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Article other = (Article) obj;
			if (chapter != other.chapter) {
				return false;
			}
			if (page != other.page) {
				return false;
			}
			return true;
		}
		
		/**
		 * Orders by chapter, then page. The favorites TreeSet uses this both for its order and to
		 * reject duplicates.
		 */
		public int compareTo(Article another) {
			int comp = chapter - another.chapter;
			if (comp == 0) {
				comp = page - another.page;
			}
			
			return comp;
		}
	}
	
	/**
	 * Creates the singleton ModelData instance
	 * @param context A context to create all the DB adapters and access the resources
	 * 		with translations.
	 * @param checkReset Whether to check for the reset if professional after expiration date
	 * 		or not. This should be false for all calls except the first call to init
	 * 		after app startup, as otherwise it would ignore the user changing his
	 * 		professional level in a short amount of time.
	 *      <p>
	 *      This field is ignored for apps that don't require passwords.
	 */
	public static synchronized void initInstance(Context context, boolean checkReset) { 
		// Replaces any earlier instance. Callers still holding the old reference keep its data.
		sInstance = new ModelData(context, checkReset);
		if (sInstance.mArticlesForChapter == null) {
			// It loaded nothing because its static database failed; that database is rebuilt now.
			sInstance = new ModelData(context, checkReset);
		}
	}
	
	/**
	 * Null until initInstance has run.
	 */
	public static ModelData getInstance() {
		return sInstance;
	}
	
	/**
	 * The current locale's language code picks the file, e.g. "es" gives
	 * "miniatlas_database_es.db". The SQL each file is built from is one preference shared by all
	 * languages.
	 */
	private static String localizedDatabaseName(Context context) {
		final String currentSuffix = context.getResources().getConfiguration()
				.locale.getLanguage();
		return String.format(
				STATIC_DATABASE_NAME_FORMAT, currentSuffix);
	}
	
	/**
	 * This database contains the static data of Miniatlas, one copy per language. It is
	 * built from the SQL stored in the shared preferences, plus a full-text search table.
	 */
	class StaticDatabaseHelper extends SQLiteOpenHelper {
		StaticDatabaseHelper() {
			super(mContext, localizedDatabaseName(mContext), null, STATIC_DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Reads the SQL from the preferences, so it must be stored there before the first
			// open.
			final String sql = ModelData.this.getStaticDatabaseSQL();
			execSemicolonSeparatedSQL(sql, db);
			
			// Create a full-text search table
			createSearchTable(db);
		}
		
		private void createSearchTable(SQLiteDatabase db) {
			// Create search table
			final String createTable = String.format(Locale.US,
					"CREATE VIRTUAL TABLE %1$s USING FTS3 (%2$s INT(10), %3$s INT(10), %4$s TEXT, %5$s TEXT)",
					ModelData.FTS3_ARTICLE_TABLE,
					ModelData.FTS3_ARTICLE_TABLE_CHAPTER,
					ModelData.FTS3_ARTICLE_TABLE_PAGE,
					ModelData.FTS3_ARTICLE_TABLE_TITLE,
					ModelData.FTS3_ARTICLE_TABLE_TEXT);
			db.execSQL(createTable);
			
			// Bulk-import all the articles
			final List<Article> articles = getArticles(db);
			// The search table takes every article regardless of professional level. Queries apply
			// the level by joining with the chapters.
			for (Article article : articles) {
				// One row per article
				ContentValues initialValues = new ContentValues();
				initialValues.put(ModelData.FTS3_ARTICLE_TABLE_CHAPTER, article.chapter);
				initialValues.put(ModelData.FTS3_ARTICLE_TABLE_PAGE, article.page);
				initialValues.put(ModelData.FTS3_ARTICLE_TABLE_TITLE, article.title);
				initialValues.put(ModelData.FTS3_ARTICLE_TABLE_TEXT, article.text);
				
				db.insert(ModelData.FTS3_ARTICLE_TABLE, null, initialValues);
			} 
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Recreated from the stored SQL
			onCreate(db);
		}
		
		private List<Article> getArticles(SQLiteDatabase db) {
			final Cursor cursor = db.query(
					ModelData.ARTICLE_TABLE,
					new String[] {
							ModelData.ARTICLE_TABLE_CHAPTER_COLUMN,
							ModelData.ARTICLE_TABLE_PAGE_COLUMN,
							ModelData.ARTICLE_TABLE_TITLE_COLUMN,
							ModelData.ARTICLE_TABLE_TEXT_COLUMN,
							ModelData.ARTICLE_TABLE_REFERENCES_COLUMN
							},
					null, null, null, null, null,
					null);
			
			try {
				final ArrayList<Article> articles = new ArrayList<Article>(cursor.getCount());
				while (cursor.moveToNext()) {
					int chapter = cursor.getInt(0);
					int page = cursor.getInt(1);
					String title = cursor.getString(2);
					String text = cursor.getString(3);
					String references = cursor.getString(4);
					
					articles.add(new Article(chapter, page, title, text, references));
				}
				
				return articles;
			} finally {
				cursor.close();
			}
		}
	}
	
	/**
	 * Runs a script one statement at a time, because execSQL accepts only one statement per call.
	 * Splitting on ';' also cuts at semicolons inside quoted text, so a piece with an unbalanced
	 * quote is held and joined to the next piece with its ';' put back. Example: "INSERT INTO T
	 * VALUES ('a;b')" splits into "INSERT INTO T VALUES ('a" and "b')". The first piece splits on
	 * quotes into 2 parts, so it is held. The joined text splits into 3 parts and runs.
	 */
	private static void execSemicolonSeparatedSQL(String sql, SQLiteDatabase database) {
		final String[] sentences = sql.split(";");
		
		// Since we might split inside a string, we want to store the last
		// result and join the result with the current one if any
		String accum = null;
		for (String sentence : sentences) {
			if (accum != null) {
				sentence = accum + sentence;
				accum = null;
			}
			
			final String[] quotes = sentence.split("'");
			
			// An even number of parts means an odd number of ' separators => imbalance
			if (quotes.length % 2 == 0) {
				// It's an imbalance, meaning the current sentence has been split
				// in the middle of a String. We start accum and retrieve on next iteration
				accum = sentence + ';';
				
				continue;
			}
			
			// Any statement containing either substring is dropped, so the script's own
			// transaction statements never run here.
			if (sentence.contains("BEGIN TRANSACTION") || sentence.contains("COMMIT")) {
				continue;
			}
			
			// Skips pieces that hold only whitespace, such as the text after the last ';'.
			final StringTokenizer st = new StringTokenizer(sentence);
			if (st.hasMoreTokens()) {
				database.execSQL(sentence);
			}
		}
	}
	
	/**
	 * This database contains the dynamic data of Miniatlas: favorites, edited images and the
	 * last modification dates of downloaded images. Accesses are synchronized on this class.
	 */
	private static class DynamicDatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "miniatlas_dynamic_database.db";
		private static final int DATABASE_VERSION = 1;
		public DynamicDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			execSemicolonSeparatedSQL(CREATION_SQL, db);
		}
		
		/**
		 * Nothing is migrated, so raising DATABASE_VERSION would leave the existing tables
		 * unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
		@Override
		public synchronized void close() {
			super.close();
		}
		
		/**
		 * Each statement ends with ';' because the script runs through execSemicolonSeparatedSQL.
		 */
		private static final String CREATION_SQL = ""
				+ "CREATE TABLE " + FAVORITE_TABLE + " ("
					+ FAVORITE_TABLE_CHAPTER + " int(10), "
					+ FAVORITE_TABLE_PAGE + " int(10), "
					+ "CONSTRAINT pk_" + FAVORITE_TABLE + " PRIMARY KEY ("
						+ FAVORITE_TABLE_CHAPTER + ','
						+ FAVORITE_TABLE_PAGE + ")"
				+ ");\n\n"
				+ "CREATE TABLE " + EDITED_TABLE + " ("
					+ EDITED_TABLE_PAGE + " int(10), "
					+ EDITED_TABLE_BLOB + " blob, "
					+ "CONSTRAINT pk_" + FAVORITE_TABLE + " PRIMARY KEY ("
						+ EDITED_TABLE_PAGE + ")"
				+ ");\n\n"
				+ "CREATE TABLE " + DOWNLOADED_TABLE + " ("
					+ DOWNLOADED_TABLE_PAGE + " int(10), "
					+ DOWNLOADED_TABLE_LAST_MODIFICATION + " TEXT(25), "
					+ "CONSTRAINT pk_" + FAVORITE_TABLE + " PRIMARY KEY ("
						+ DOWNLOADED_TABLE_PAGE + ")"
				+ ");\n\n"
				;
	}
	
	private ModelData(Context context, boolean checkReset) {
		mContext = context;
		final Resources resources = mContext.getResources();
		final SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHARED_PREFERENCES, Context.MODE_PRIVATE);
		
		// Do all of our professional-related initialization at first, as we won't
		// return any data to anyone until we are done
		boolean needsReset = false;
		final String askTimeText = sharedPreferences.getString(SHARED_PREFERENCES_LAST_PROFESSIONAL_ASK, "");
		// A missing or unparsable ask time gives null, which forces a reset below whenever resets
		// are checked.
		final Date askTime = unserializeDate(askTimeText);
		int passcodeExpiration = mContext.getResources().getInteger(R.integer.PasscodeExpiration);
		
		// Determine if the passcode has expired
		if (checkReset && resources.getBoolean(R.bool.IsPasswordRequired)) {
			if (askTime == null) {
				// No recorded ask time, so we reset
				needsReset = true;
			}
			else if (passcodeExpiration == 0) {
				// Time should equal or above specified days to return to professional level,
				// so 0 means we always reset
				needsReset = true;
			}
			else if (passcodeExpiration > 0) {
				// We check time in days
				long askTimeMSecSinceEpoch = askTime.getTime();
				long currentTimeMSecSinceEpoch = new Date().getTime();
				// Both times are cut to whole days since the epoch, so the count steps at midnight
				// UTC, not 24 hours after the ask. Example: with PasscodeExpiration 30, an ask on
				// epoch day 100 resets from day 130 on. A negative value never resets once an ask
				// time is stored.
				long askTimeDaysSinceEpoch = (long) (askTimeMSecSinceEpoch / (1000l /*ms*/ * 60 /*s*/ * 60 /*m*/ * 24 /*h*/));
				long currentTimeDaysSinceEpoch = (long) (currentTimeMSecSinceEpoch / (1000l /*ms*/ * 60 /*s*/ * 60 /*m*/ * 24 /*h*/));
				if (currentTimeDaysSinceEpoch - askTimeDaysSinceEpoch >= passcodeExpiration) {
					needsReset = true;
				}
			}
		}
		
		// Reset the professional state or load the stored one
		if (needsReset) {
			mIsProfessional = false;
			mHasAskedProfessional = false;
		}
		else {
			mIsProfessional = sharedPreferences.getBoolean(SHARED_PREFERENCES_IS_PROFESSIONAL, false);
			mHasAskedProfessional = sharedPreferences.getBoolean(SHARED_PREFERENCES_HAS_ASKED_PROFESSIONAL, false);
		}
		
		// Sets the text size preference
		final int textSizeInt = sharedPreferences.getInt(SHARED_PREFERENCES_TEXT_SIZE, TextSize.MEDIUM.ordinal());
		// The preference holds the enum ordinal, so reordering or removing TextSize constants
		// changes what stored sizes mean. An ordinal out of range throws here.
		mTextSize = TextSize.values()[textSizeInt];
		
		// Gets the show full article preference, which defaults to true on non-handset devices
		mShowFullArticle = sharedPreferences.getBoolean(SHARED_PREFERENCES_SHOW_FULL_ARTICLE,
				!mContext.getResources().getBoolean(R.bool.is_handset));
		
		// On first run the SQL shipped with the app is copied into the preferences.
		// StaticDatabaseHelper.onCreate builds the database from that copy, so it must be stored
		// before the helper below opens the database. The CRC32 is taken the same way as in
		// updateSQL, so the two values can be compared. A time of 0 marks the shipped SQL.
		if (!sharedPreferences.contains(SHARED_PREFERENCES_STATIC_SQL)) {
			String staticSQL = Utils.readRawFile(mContext, R.raw.miniatlas);
			
			final CRC32 crc32 = new CRC32();
			crc32.update(staticSQL.getBytes());
			mLastSQLCRC32 = crc32.getValue();
			mLastSQLTime = 0l;
			
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong(SHARED_PREFERENCES_LAST_SQL_CRC32, mLastSQLCRC32);
			editor.putString(SHARED_PREFERENCES_STATIC_SQL, staticSQL);
			editor.putLong(SHARED_PREFERENCES_LAST_SQL_TIME, mLastSQLTime);
			editor.commit();
		}
		else {
			mLastSQLCRC32 = sharedPreferences.getLong(SHARED_PREFERENCES_LAST_SQL_CRC32, 0l);
			mLastSQLTime = sharedPreferences.getLong(SHARED_PREFERENCES_LAST_SQL_TIME, 0l);
		}
		
		/* Load all the static data into memory. If the static database fails, it is
		 * rebuilt from the SQL shipped with the app.
		 */
		synchronized (StaticDatabaseHelper.class) {
			StaticDatabaseHelper staticDatabaseHelper = new StaticDatabaseHelper();
			
			try {
				final SQLiteDatabase db = staticDatabaseHelper.getWritableDatabase();
				try {
					
					// Avoid SQL injection!
					final String professionalParam = mIsProfessional ? "1" : "0";
					// A chapter is visible when its Profesional value is at most this parameter. A
					// non-professional ("0") therefore sees only chapters at level 0 or below.
					final String[] paramsWithProfessional = new String[] { professionalParam };
					
					// We first get all the Books that have at least an article (professional or not)
					final Cursor booksCursor = db.query(
							BOOK_TABLE + ", " + CHAPTER_TABLE + ", " + ARTICLE_TABLE,
							new String[] {
									BOOK_TABLE_BOOK_COLUMN,
									BOOK_TABLE_NAME_COLUMN,
									BOOK_TABLE_SPECIALITY_COLUMN
									},
							CHAPTER_TABLE_PROFESSIONAL_COLUMN + " <= ? AND " +
									BOOK_TABLE_BOOK_COLUMN + " = " + CHAPTER_TABLE_BOOK_COLUMN + " AND " +
									CHAPTER_TABLE_CHAPTER_COLUMN + " = " + ARTICLE_TABLE_CHAPTER_COLUMN,
							paramsWithProfessional, BOOK_TABLE_BOOK_COLUMN,
							"COUNT(*)", null,
							null);
					
					try {
						// The three-table join grouped by book yields one row per book that has at
						// least one article in a visible chapter. Books without such an article
						// never enter mBooks.
						mBooks = new ArrayList<Book>(booksCursor.getCount());
						mBooksByID = new TreeMap<Integer, Book>();
						while (booksCursor.moveToNext()) {
							int book = booksCursor.getInt(0);
							String name = booksCursor.getString(1);
							String speciality = booksCursor.getString(2);
							
							final Book bookObj = new Book(book, name, speciality);
							mBooks.add(bookObj);
							mBooksByID.put(book, bookObj);
						}
					} finally {
						booksCursor.close();
					}
					
					// Now all the chapters
					final Cursor chaptersCursor = db.query(
							CHAPTER_TABLE + ", " + ARTICLE_TABLE,
							new String[] {
									CHAPTER_TABLE_BOOK_COLUMN,
									CHAPTER_TABLE_CHAPTER_COLUMN,
									CHAPTER_TABLE_NAME_COLUMN,
									CHAPTER_TABLE_PROFESSIONAL_COLUMN
									},
							CHAPTER_TABLE_PROFESSIONAL_COLUMN + " <= ? AND " +
									CHAPTER_TABLE_CHAPTER_COLUMN + " = " + ARTICLE_TABLE_CHAPTER_COLUMN,
							paramsWithProfessional, CHAPTER_TABLE_CHAPTER_COLUMN,
							"COUNT(*) > 0", null,
							null);
					
					try {
						// Grouping by chapter collapses the join with the articles to one row per
						// chapter, and the HAVING clause keeps only chapters with at least one
						// article.
						mChapters = new ArrayList<Chapter>(chaptersCursor.getCount());
						mChaptersByID = new TreeMap<Integer, Chapter>();
						while (chaptersCursor.moveToNext()) {
							int book = chaptersCursor.getInt(0);
							int chapter = chaptersCursor.getInt(1);
							String name = chaptersCursor.getString(2);
							String profesional = chaptersCursor.getString(3);
							
							final Chapter chapterObj = new Chapter(book, chapter, name, profesional);
							mChapters.add(chapterObj);
							// Chapters are keyed by chapter number alone across all books, so
							// chapter numbers must be unique over the whole atlas.
							mChaptersByID.put(chapter, chapterObj);
						}
					} finally {
						chaptersCursor.close();
					}
					
					// Now all the articles
					mImageIDs = new ArrayList<Integer>();
					mImageLowIDs = new ArrayList<Integer>();
					mArticles = new ArrayList<Article>();
					mArticlesByID = new TreeMap<Integer, Article>();
					
					final Cursor articlesCursor = db.query(
							ARTICLE_TABLE + ", " + CHAPTER_TABLE,
							new String[] {
									ARTICLE_TABLE_CHAPTER_COLUMN,
									ARTICLE_TABLE_PAGE_COLUMN,
									ARTICLE_TABLE_TITLE_COLUMN,
									ARTICLE_TABLE_TEXT_COLUMN,
									ARTICLE_TABLE_REFERENCES_COLUMN
									},
							CHAPTER_TABLE_PROFESSIONAL_COLUMN + " <= ? AND " +
								CHAPTER_TABLE_CHAPTER_COLUMN + " = " + ARTICLE_TABLE_CHAPTER_COLUMN,
							paramsWithProfessional, null,
							null, null,
							null);
					
					try {
						// Retrieves all the articles available
						while (articlesCursor.moveToNext()) {
							int chapter = articlesCursor.getInt(0);
							int page = articlesCursor.getInt(1);
							String title = articlesCursor.getString(2);
							String text = articlesCursor.getString(3);
							String references = articlesCursor.getString(4);
							
							final Article articleObj = new Article(chapter, page, title, text, references);
							mArticles.add(articleObj);
							// Articles are keyed by page alone, so pages must be unique across
							// chapters. A repeated page leaves only the last article in
							// mArticlesByID, while mArticles keeps both.
							mArticlesByID.put(page, articleObj);
							
							// Only pages with both a full and a low resolution image are listed
							final int pageImageID = Utils.getImageResource(mContext, page);
							final int pageImageLowID = Utils.getImageLowResource(mContext, page);
							// Both lists grow together, so index i in mImageIDs and index i in
							// mImageLowIDs always refer to the same page. getImageIndex and
							// callers of the two lists rely on that alignment.
							if (pageImageID != 0 && pageImageLowID != 0) {
								mImageIDs.add(pageImageID);
								mImageLowIDs.add(pageImageLowID);
							}
						}
						
						// Initialize now mChaptersForBook, keeping the order of the chapters list
						mChaptersForBook = new TreeMap<Integer, List<Chapter>>();
						// Every loaded book gets a list, empty if it has no visible chapters, in
						// the order of mChapters. Books not loaded have no entry, so
						// getChaptersForBook returns null for them.
						for (Book book : mBooks) {
							ArrayList<Chapter> chaptersTemp = new ArrayList<Chapter>();
							for (Chapter chapter : mChapters) {
								if (chapter.book == book.book) {
									chaptersTemp.add(chapter);
								}
							}
							
							List<Chapter> chaptersRO = Collections.unmodifiableList(chaptersTemp);
							
							// put it into the map
							mChaptersForBook.put(book.book, chaptersRO);
						}
						
						// Initialize now mArticlesForChapter, keeping the order of the articles list
						mArticlesForChapter = new TreeMap<Integer, List<Article>>();
						// Every visible chapter gets a list in the order of mArticles.
						// getArticlesForChapter returns null for chapters that were not loaded.
						for (Chapter chapter : mChapters) {
							ArrayList<Article> articlesTemp = new ArrayList<Article>();
							for (Article article : mArticles) {
								if (chapter.chapter == article.chapter) {
									articlesTemp.add(article);
								}
							}
							
							List<Article> articlesRO = Collections.unmodifiableList(articlesTemp);
							
							mArticlesForChapter.put(chapter.chapter, articlesRO);
						}
						
					} finally {
						articlesCursor.close();
					}
					
				} finally {
					db.close();
				}
			} catch (SQLiteException e) {
				// The shipped SQL goes to updateSQL. That method rebuilds the static database only
				// when its CRC32 differs from the stored one, so the stored one is cleared first.
				// This instance stays unloaded, and initInstance loads a new one from the rebuilt
				// database.
				Date lastSqlTime = new Date(0l);
				mLastSQLCRC32 = 0l;
				updateSQL(Utils.readRawFile(mContext, R.raw.miniatlas), lastSqlTime);
				return;
			} finally {
				staticDatabaseHelper.close();
			}
		}
		
		/* Load the user data (favorites and edited images) from the dynamic database
		 */
		synchronized (DynamicDatabaseHelper.class) {
			// This block looks up articles through getArticlesForChapter, so it must run after the
			// static data above has been loaded.
			DynamicDatabaseHelper dynamicDatabaseHelper = new DynamicDatabaseHelper(mContext);
			
			try {
				final SQLiteDatabase db = dynamicDatabaseHelper.getWritableDatabase();
				try {
					
					// Initialize the favorites
					final Cursor cursor = db.query(
							FAVORITE_TABLE,
							new String[] { FAVORITE_TABLE_CHAPTER, FAVORITE_TABLE_PAGE },
							null, null, null,
							null, null);
					
					try {
						mFavorites = new TreeSet<Article>();
						while (cursor.moveToNext()) {
							int chapter = cursor.getInt(0);
							int page = cursor.getInt(1);
							
							final List<Article> articlesForChapter = getArticlesForChapter(chapter);
							Article articleFound = null;
							// The chapter may not be available at the current professional level
							if (articlesForChapter != null) {
								for (Article article : articlesForChapter) {
									if (article.page == page) {
										articleFound = article;
										break;
									}
								}
							}
							
							// Favorites not visible at the current level are left out of memory
							// only. Their rows stay in the table, so they return once the level
							// allows them.
							if (articleFound != null) {
								mFavorites.add(articleFound);
							}
						}
					} finally {
						cursor.close();
					}
					
					// Initialize now the edited images
					TreeSet<Integer> imagesToBeRemoved = new TreeSet<Integer>();
					final Cursor editedImagesCursor = db.query(
							EDITED_TABLE,
							new String[] {
									EDITED_TABLE_PAGE,
									EDITED_TABLE_BLOB
									},
							null, null, null,
							null, null);
					try {
						mEditedImages = new TreeMap<Integer, EditView.EditedImage>();
						while (editedImagesCursor.moveToNext()) {
							int page = editedImagesCursor.getInt(0);
							final byte[] blobBytes = editedImagesCursor.getBlob(1);
							
							try {
								// Edited images are stored as Java-serialized objects. A blob that
								// cannot be read back, for example when its class cannot be found,
								// is queued for deletion.
								final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(blobBytes));
								final EditView.EditedImage image = (EditView.EditedImage) ois.readObject();
								mEditedImages.put(page, image);
							} catch (StreamCorruptedException e) {
								imagesToBeRemoved.add(page);
							} catch (IOException e) {
								imagesToBeRemoved.add(page);
							} catch (ClassNotFoundException e) {
								imagesToBeRemoved.add(page);
							}
						}
					} finally {
						editedImagesCursor.close();
					}
					
					// Drop all entries that didn't deserialize correctly
					if (imagesToBeRemoved.size() > 0) {
						// Rows are deleted only after the cursor over the same table has been
						// closed.
						for (Integer badPage : imagesToBeRemoved) {
							db.delete(EDITED_TABLE, EDITED_TABLE_PAGE + " = ?", new String[] { badPage.toString() });
						}
					}
				} finally {
					db.close();
				}
			} finally {
				dynamicDatabaseHelper.close();
			}
		}
	}
	
	public List<Book> getBooks() {
		return mBooks;
	}
	
	public Book getBook(int book) {
		return mBooksByID.get(book);
	}
	
	public Book getBook(Chapter chapter) {
		return getBook(chapter.book);
	}
	
	public Book getBook(Article article) {
		return getBook(getChapter(article));
	}
	
	public List<Chapter> getChapters() {
		return mChapters;
	}
	
	public Chapter getChapter(int chapter) {
		return mChaptersByID.get(chapter);
	}
	
	public Chapter getChapter(Article article) {
		return getChapter(article.chapter);
	}
	
	public List<Chapter> getChaptersForBook(int book) {
		return mChaptersForBook.get(book);
	}
	
	public List<Article> getArticlesForChapter(int chapter) {
		return mArticlesForChapter.get(chapter);
	}
	
	public Article getArticle(int page) {
		return mArticlesByID.get(page);
	}
	
	/**
	 * This is to return a correct "position" value for an article, the index in the chapter.
	 * 
	 * This returns 0 if the article is not found
	 * @param article
	 */
	public int getArticlePositionInChapter(Article article) {
		// Returns 0 both for the first article and for one that is not found.
		int position = 0;
		for (Article articleInChapter : getArticlesForChapter(article.chapter)) {
			if (article.page == articleInChapter.page) {
				return position;
			}
			
			position++;
		}
		
		return 0;
	}
	
	/**
	 * Scans the visible articles chapter by chapter and returns the first whose full-resolution
	 * image matches, or null.
	 */
	public Article findArticleWithImage(Context context, int imageID) {
		for (Chapter chapter : getChapters()) {
			for (Article articleInChapter : getArticlesForChapter(chapter.chapter)) {
				if (Utils.getImageResource(context, articleInChapter.page) == imageID) {
					return articleInChapter;
				}
			}
		}
		
		return null;
	}
	
	public List<Article> findArticles(String word) {
		// The best matching suggestion is searched in the full-text table;
		// if none is found, the search is done with an empty text
		synchronized (StaticDatabaseHelper.class) {
			StaticDatabaseHelper staticDatabaseHelper = new StaticDatabaseHelper();
			
			try {
				final SQLiteDatabase db = staticDatabaseHelper.getReadableDatabase();
				try {
					String searchTextWithoutSpecialChars;
					try {
						searchTextWithoutSpecialChars = SearchSuggestionProvider.removeDiacriticalMarks(word);
					} catch (Exception e) {
						// Fall back to the raw text
						searchTextWithoutSpecialChars = word;
					}
					
					final ArrayList<String> phraseList = new ArrayList<String>();
					phraseList.add(searchTextWithoutSpecialChars);
					
					// Note field is NOT interpolated here to avoid SQL injection
					String selection = "(WordSearch LIKE ?) AND Profesional <= ?";
					// LIKE with the bare word and no wildcards matches only whole entries,
					// ignoring case for ASCII letters. The extra last slot carries the
					// professional level.
					String[] selectionArgs = new String[phraseList.size() + 1];
					for (int i = 0; i < phraseList.size();i++) {
						selectionArgs[i] = phraseList.get(i);
					}
					selectionArgs[phraseList.size()] = ModelData.getInstance().isProfessional() ? "1" : "0";
					
					// Getting the first possible best match from SearchSuggestionProvider
					String bestSuggestion;
					// The suggestion used is the most frequent matching word.
					final Cursor suggestionCursor = SearchSuggestionProvider.getDatabase().query(true, "words",
							new String[] {"suggest_intent_query"},
							selection,
							selectionArgs, null, null, "OCURENCES DESC", null);
					
					suggestionCursor.moveToNext();
					if (!suggestionCursor.isAfterLast()) {
						bestSuggestion = suggestionCursor.getString(0);
					} else {
						bestSuggestion = "";
					}
					suggestionCursor.close();
					
					// Do search, we need to get all articles in one go as the FTS3 search needs the FTS tables
					final Cursor cursor = db.query(true,
							ModelData.FTS3_ARTICLE_TABLE + ", " + ModelData.ARTICLE_TABLE
							+ ", " + ModelData.CHAPTER_TABLE, 
							new String[] {
									ModelData.ARTICLE_TABLE_CHAPTER_COLUMN,
									ModelData.ARTICLE_TABLE_PAGE_COLUMN,
									ModelData.ARTICLE_TABLE_TITLE_COLUMN,	
									ModelData.ARTICLE_TABLE_TEXT_COLUMN,
									ModelData.ARTICLE_TABLE_REFERENCES_COLUMN
									},
							FTS3_ARTICLE_SEARCH_WHERE,
							new String[] { bestSuggestion, mIsProfessional ? "1" : "0" },
							null, null,
							null, null);
					
					try {
						final ArrayList<Article> articles = new ArrayList<Article>(cursor.getCount());
						while (cursor.moveToNext()) {
							int chapter = cursor.getInt(0);
							int page = cursor.getInt(1);
							String title = cursor.getString(2);
							String text = cursor.getString(3);
							String references = cursor.getString(4);
							
							// Articles whose title contains the best match go first.
							// Ignore case and diacritical marks to do these checks
							final String titleWithoutSpecialChars = SearchSuggestionProvider.removeDiacriticalMarks(title.toLowerCase(Locale.getDefault()));
							final String bestWithoutSpecialChars = SearchSuggestionProvider.removeDiacriticalMarks(bestSuggestion.toLowerCase(Locale.getDefault()));
							// Title hits are inserted at index 0, so they come first in reverse
							// cursor order, followed by the other hits in cursor order. Example:
							// rows A, B, C with A and C matching give C, A, B.
							if (titleWithoutSpecialChars.contains(bestWithoutSpecialChars)) {
								articles.add(0, new Article(chapter, page, title, text, references));
							}
							else {
								articles.add(new Article(chapter, page, title, text, references));
							}
						}
						
						return articles;
					} finally {
						cursor.close();
					}
					
				} finally {
					db.close();
				}
			} finally {
				staticDatabaseHelper.close();
			}
		}
	}
	
	/**
	 * @return The image IDs for the static database which correspond to an article in the same static database
	 *     and have been loaded
	 */
	public List<Integer> getImageIDs() {
		return mImageIDs;
	}
	
	/**
	 * @return The index of a image ID in the total number of full resolution image IDs
	 */
	public int getImageIndex(int imageID) {
		int imageIndex = 0;
		for (Integer itImageID : mImageIDs) {
			if (itImageID == imageID) {
				return imageIndex;
			}
			
			imageIndex++;
		}
		
		return 0;
	}
	
	/**
	 * @return The low resolution image IDs for the static database which correspond to an article in the same static database
	 *     and have been loaded
	 */
	public List<Integer> getImageLowIDs() {
		return mImageLowIDs;
	}
	
	/**
	 * @return A read-only list of the favorite articles in the app
	 */
	public List<Article> getFavorites() {
		// Returns a snapshot in chapter-then-page order. Later changes do not show in it.
		return Collections.unmodifiableList(new ArrayList<Article>(mFavorites));
	}
	
	/**
	 * @return The list of all edited images
	 */
	public List<EditView.EditedImage> getEditedImages() {
		return Collections.unmodifiableList(new ArrayList<EditView.EditedImage>(mEditedImages.values()));
	}
	
	/**
	 * Adds a favorite and stores it asynchronously.
	 * @param article The article to add to favorites
	 */
	public void addFavorite(final Article article) {
		// The in-memory set changes at once, and the row is written on a background thread.
		// Replacing on the (chapter, page) key makes a repeated add harmless.
		mFavorites.add(article);
		
		final HashMap<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put(mContext.getString(R.string.flurry_fav_parameter), article.title);
		FlurryAgent.logEvent(mContext.getString(R.string.flurry_fav), flurryParams);
		
		final Thread thread = new Thread() {
			@Override
			public void run() {
				synchronized (DynamicDatabaseHelper.class) {
					DynamicDatabaseHelper dynamicDatabaseHelper = new DynamicDatabaseHelper(mContext);
					
					try {
						final SQLiteDatabase db = dynamicDatabaseHelper.getWritableDatabase();
						try {
							final ContentValues initialValues = new ContentValues();
							initialValues.put(FAVORITE_TABLE_CHAPTER, article.chapter);
							initialValues.put(FAVORITE_TABLE_PAGE, article.page);
							
							// Ensures it does also updates
							db.insertWithOnConflict(FAVORITE_TABLE, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
						} finally {
							db.close();
						}
					} finally {
						dynamicDatabaseHelper.close();
					}
				}
			}
		};
		
		thread.start();
	}
	
	public EditView.EditedImage getEditedImage(int page) {
		return mEditedImages.get(page);
	}
	
	/**
	 * @return The thread handle
	 */
	public Thread addEditedImage(final EditView.EditedImage editedImage) {
		// Replaces any earlier edit of the same page in memory. The returned thread can be joined
		// to wait for both the row and the PNG file. The PNG is drawn after the lock is released,
		// so drawing does not hold up other database work.
		mEditedImages.put(editedImage.getPage(), editedImage);
		
		final Thread thread = new Thread() {
			@Override
			public void run() {
				synchronized (DynamicDatabaseHelper.class) {
					final DynamicDatabaseHelper dynamicDatabaseHelper = new DynamicDatabaseHelper(mContext);
					
					try {
						final SQLiteDatabase db = dynamicDatabaseHelper.getWritableDatabase();
						try {
							// Store in the database
							final ContentValues initialValues = new ContentValues();
							initialValues.put(EDITED_TABLE_PAGE, editedImage.getPage());
							final ByteArrayOutputStream baos = new ByteArrayOutputStream();
							final ObjectOutputStream oos = new ObjectOutputStream(baos);
							oos.writeObject(editedImage);
							final byte[] bytes = baos.toByteArray();
							initialValues.put(EDITED_TABLE_BLOB, bytes);
							
							// Ensures it does also updates
							db.insertWithOnConflict(EDITED_TABLE, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
						} catch (IOException e) {
							// Ignore it
						} finally {
							db.close();
						}
					} finally {
						dynamicDatabaseHelper.close();
					}
				}
				
				// Print to full resolution PNG
				Bitmap bitmap = editedImage.draw(ModelData.this.getContext());
				Utils.writeBitmapPNGToStorage(ModelData.this.getContext(), bitmap, editedImage.getFileName(), true);
				bitmap.recycle();
			}
		};
		
		thread.start();
		return thread;
	}
	
	/**
	 * Removes a favorite and deletes it asynchronously.
	 * 
	 * @param article The article to remove from favorites
	 */
	public void removeFavorite(final Article article) {
		// Matches by chapter and page, so any Article with those values removes the entry.
		mFavorites.remove(article);
		
		final Thread thread = new Thread() {
			@Override
			public void run() {
				synchronized (DynamicDatabaseHelper.class) {
					final DynamicDatabaseHelper dynamicDatabaseHelper = new DynamicDatabaseHelper(mContext);
					
					try {
						final SQLiteDatabase db = dynamicDatabaseHelper.getWritableDatabase();
						try {
							db.delete(FAVORITE_TABLE,
									FAVORITE_TABLE_CHAPTER + " = ? AND " + FAVORITE_TABLE_PAGE + " = ?",
									new String[] { Integer.toString(article.chapter), Integer.toString(article.page) });
						} finally {
							db.close();
						}
					} finally {
						dynamicDatabaseHelper.close();
					}
				}
			}
		};
		
		thread.start();
	}
	
	/**
	 * @param date The date to format
	 * @return The date as GMT text in {@link #DATE_FORMAT}
	 */
	private String serializeDate(Date date) {
		// Locale.US and GMT keep the text independent of device settings, so a stored value parses
		// the same after a locale or time zone change.
		final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		return sdf.format(date);
	}
	
	/**
	 * @param date The GMT text in {@link #DATE_FORMAT}
	 * @return null if the function fails
	 */
	private Date unserializeDate(String date) {
		Date resultDate = null;
		
		try {
			final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
			resultDate = sdf.parse(date);
		} catch (Exception e) {
			// Return null, which can be used as special value for the methods that call this
			return null;
		}
		
		return resultDate;
	}
	
	/**
	 * Stores asynchronously a specific image last modification date.
	 * 
	 * @param page The page that corresponds to this image
	 * @param lastModification The date of last modification of this image
	 */
	public void setPageImageLastModification(final int page, final Date lastModification) {
		final Thread thread = new Thread() {
			@Override
			public void run() {
				synchronized (DynamicDatabaseHelper.class) {
					// Java monitors are re-entrant, so this inner block takes no second lock.
					synchronized (DynamicDatabaseHelper.class) {
						DynamicDatabaseHelper dbHelper = new DynamicDatabaseHelper(mContext);
						try {
							final SQLiteDatabase db = dbHelper.getWritableDatabase();
							try {
								final ContentValues cv = new ContentValues();
								final String dateInTextFormat = serializeDate(lastModification);
								cv.put(DOWNLOADED_TABLE_PAGE, page);
								cv.put(DOWNLOADED_TABLE_LAST_MODIFICATION, dateInTextFormat);
								db.insertWithOnConflict(DOWNLOADED_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
							} finally {
								db.close();
							}
							
						} finally {
							dbHelper.close();
						}
					}
				}
			}
		};
		
		thread.start();
	}
	
	/**
	 * Gets a specific image last modification date.
	 * 
	 * @param page The page that corresponds to this image
	 * @return Null if no image date has been set before, or non null with
	 * the image latest modification date, as stored by the call to
	 * {@link #setPageImageLastModification(int, Date)}.
	 */
	public Date getPageImageLastModification(int page) {
		synchronized (DynamicDatabaseHelper.class) {
			DynamicDatabaseHelper dbHelper = new DynamicDatabaseHelper(mContext);
			try {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				try {
					final Cursor cursor = db.query(DOWNLOADED_TABLE,
							new String[] { DOWNLOADED_TABLE_LAST_MODIFICATION },
							DOWNLOADED_TABLE_PAGE + " = ?", new String[] { Integer.toString(page) },
							null, null, null);
					
					// Null is returned both when no row exists and when the stored text does not
					// parse.
					try {
						if (cursor.moveToNext()) {
							return unserializeDate(cursor.getString(0));
						}
					} finally {
						cursor.close();
					}
				} finally {
					db.close();
				}
			} finally {
				dbHelper.close();
			}
		}
		
		return null;
	}
	
	/**
	 * Sets the text size upon the request of the user, storing it in the
	 * shared preferences on a background thread.
	 * 
	 * @param textSize
	 */
	public void setTextSize(TextSize textSize) {
		mTextSize = textSize;
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				final SharedPreferences sharedPreferences = mContext.getSharedPreferences(
						SHARED_PREFERENCES, Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = sharedPreferences.edit();
				// The thread reads the field when it runs, not the argument, so it writes whatever
				// value is latest at that moment.
				editor.putInt(SHARED_PREFERENCES_TEXT_SIZE, mTextSize.ordinal());
				editor.commit();
			}
		};
		
		thread.start();
	}
	
	public TextSize getTextSize() {
		return mTextSize;
	}
	
	/**
	 * Sets the show full article preference upon the request of the user, storing it in the
	 * shared preferences on a background thread.
	 * 
	 * @param showFullArticle
	 */
	public void setShowFullArticle(boolean showFullArticle) {
		mShowFullArticle = showFullArticle;
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				final SharedPreferences sharedPreferences = mContext.getSharedPreferences(
						SHARED_PREFERENCES, Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean(SHARED_PREFERENCES_SHOW_FULL_ARTICLE, mShowFullArticle);
				editor.commit();
			}
		};
		
		thread.start();
	}
	
	public boolean getShowFullArticle() {
		return mShowFullArticle;
	}
	
	public boolean hasAskedProfessional() {
		return mHasAskedProfessional;
	}
	
	public boolean isProfessional() {
		return mIsProfessional;
	}
	
	/**
	 *@returns Boolean indicating if the user should be
	 *	asked to reset his Pro status from an expired session.
	 */
	public boolean askForResetToProfessional() {
		// True whenever the user is not professional and the app either asks for the level or
		// requires a password.
		return !mIsProfessional && (
				mContext.getResources().getBoolean(R.bool.AskForProfessional)
				|| mContext.getResources().getBoolean(R.bool.IsPasswordRequired)
		);
	}
	
	
	/**
	 * Sets the professional state upon the request of the user, storing it and the
	 * ask time in the shared preferences on a background thread.
	 * 
	 * @param professional
	 * @param hasAsked
	 * @return The thread handle
	 */
	public Thread setProfessional(boolean professional, boolean hasAsked) {
		// The fields change at once. The ask time is stamped when the thread runs, for any value
		// of professional, and the constructor's expiry check counts days from it.
		mHasAskedProfessional = hasAsked;
		mIsProfessional = professional;
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				final SharedPreferences sharedPreferences = mContext.getSharedPreferences(
						SHARED_PREFERENCES, Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean(SHARED_PREFERENCES_HAS_ASKED_PROFESSIONAL, mHasAskedProfessional);
				editor.putBoolean(SHARED_PREFERENCES_IS_PROFESSIONAL, mIsProfessional);
				
				String askTime = serializeDate(new Date());
				editor.putString(SHARED_PREFERENCES_LAST_PROFESSIONAL_ASK, askTime);
				
				editor.commit();
			}
		};
		
		thread.start();
		return thread;
	}
	
	public String getStaticDatabaseSQL() {
		final SharedPreferences sharedPreferences = mContext.getSharedPreferences(
				SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences.getString(SHARED_PREFERENCES_STATIC_SQL, "");
	}
	
	public Date getSavedSqlTime() {
		// 0 while only the SQL shipped with the app has been used.
		return new Date(mLastSQLTime);
	}
	
	/**
	 * Updates the static database if the SQL changed and resets the {@link ModelData}.
	 * @param sql
	 * @param sqlTime
	 * @return The thread rebuilding the search suggestions, which can be joined,
	 *     or null if the SQL did not change
	 */
	public Thread updateSQL(String sql, Date sqlTime) {
		final CRC32 crc32 = new CRC32();
		crc32.update(sql.getBytes());
		final long crcValue = crc32.getValue();
		
		final Thread thread;
		
		// An unchanged CRC32 is taken as the same SQL, so only the time is saved and the database
		// is left as is.
		if (crcValue != mLastSQLCRC32) {
			mLastSQLCRC32 = crcValue;
			mLastSQLTime = sqlTime.getTime();
			
			// Imports the SQL, locking the class for synchronization
			synchronized (StaticDatabaseHelper.class) {
				StaticDatabaseHelper staticDatabaseHelper = new StaticDatabaseHelper();
				try {
					SQLiteDatabase db = staticDatabaseHelper.getWritableDatabase();
					try {
						// The old content tables are dropped first so the new script can create
						// them again.
						execSemicolonSeparatedSQL(CLEANUP_SQL, db);
						execSemicolonSeparatedSQL(sql, db);
						
						// Drops the FTS3 table to recreate it again
						db.execSQL("DROP TABLE IF EXISTS " + ModelData.FTS3_ARTICLE_TABLE);
						
						// This recreates the FTS3 table
						staticDatabaseHelper.createSearchTable(db);
					} finally {
						db.close();
					}
				} finally {
					staticDatabaseHelper.close();
				}
			}
			
			// Rebuilds the search suggestion database
			thread = new Thread() {
				@Override
				public void run() {
					// Runs while the new instance loads. Callers that need fresh suggestions can
					// join the returned thread.
					SearchSuggestionProvider.DatabaseHelper searchDBHelper = new SearchSuggestionProvider.DatabaseHelper(mContext);
					try {
						SQLiteDatabase searchDB = searchDBHelper.getWritableDatabase();
						try {
							searchDBHelper.onCreate(searchDB);
						} finally {
							searchDB.close();
						}
					} finally {
						searchDBHelper.close();
					}
				}
			};
			
			thread.start();
			
			// Saves the data to shared preferences
			final SharedPreferences sharedPreferences = mContext.getSharedPreferences(
					SHARED_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong(SHARED_PREFERENCES_LAST_SQL_CRC32, mLastSQLCRC32);
			editor.putLong(SHARED_PREFERENCES_LAST_SQL_TIME, mLastSQLTime);
			editor.putString(SHARED_PREFERENCES_STATIC_SQL, sql);
			// Committed before the singleton is re-created below, because the new constructor
			// reads these preferences. The re-creation skips the reset check, so the professional
			// level chosen in this session stays. The lists of this object are not reloaded.
			editor.commit();
			
			// Resets the ModelData object
			initInstance(mContext, false);
		}
		else {
			// Saves the time data to shared preferences
			mLastSQLTime = sqlTime.getTime();
			
			final SharedPreferences sharedPreferences = mContext.getSharedPreferences(
					SHARED_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong(SHARED_PREFERENCES_LAST_SQL_TIME, mLastSQLTime);
			editor.commit();
			
			thread = null;
		}
		
		return thread;
	}
	
	@Override
	public Context getContext() {
		return mContext;
	}
}
