/*
 * Builds and maintains the app's SQLite database: a notifications table, and a categories table
 * seeded with five default categories when the database is first created. The helper keeps the
 * Context it was last constructed with in a static field, which onCreate reads for the localized
 * category titles. Any version change, up or down, drops both tables and recreates them, so stored
 * notifications are lost.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selbetra.serverpushnotificationslite.R;

public final class NotificationDatabases {
	/**
	 * Holds the VALUES clause built for each seeded category; because it is static, all helper
	 * instances share it.
	 */
	private static String insertValues;

	public static class DatabaseHelper extends SQLiteOpenHelper {
		public static Context context = null;

		public DatabaseHelper(Context context) {
			super(context, "AndroAdmin.db", null, 1);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE AndroAdmin_Notifications"
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + "entryid"
					+ " LONG," + "date_text" + " TEXT," + "time_text"
					+ " TEXT," + "type" + " LONG," + "serviceid"
					+ " TEXT," + "title" + " TEXT," + "message" + " TEXT," + "new"
					+ " INTEGER )");

			db.execSQL("CREATE TABLE AndroAdmin_Categories"
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + "entryid"
					+ " LONG," + "title" + " TEXT," + "iconid"
					+ " INTEGER," + "notify" + " INTEGER," + "sound" + " TEXT )");

			Integer[] types = new Integer[] { 1, 2, 3, 4, 5 };
			String[] typesText = new String[] {
					context.getResources().getString(R.string.CatGeneral),
					context.getResources().getString(R.string.CatNotify1),
					context.getResources().getString(R.string.CatNotify2),
					context.getResources().getString(R.string.CatNotify3),
					context.getResources().getString(R.string.CatNotify4), };
			Integer[] images = new Integer[] { 155, 259, 39, 269, 120 };

			// Index i walks types, typesText and images together, so all three arrays must keep
			// five elements; for i = 0 the row is (null, 1, general title, 155, 1, 'DEFAULT'),
			// where null lets AUTOINCREMENT pick _id.
			for (int i = 0; i <= 4; i++) {
				insertValues = "(null," + types[i] + ",'" + typesText[i]
						+ "'," + images[i] + ", 1, '"
						+ "DEFAULT" + "');";
				db.execSQL("INSERT INTO AndroAdmin_Categories"
						+ " Values " + insertValues);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS "
					+ "AndroAdmin_Notifications");
			db.execSQL("DROP TABLE IF EXISTS "
					+ "AndroAdmin_Categories");
			onCreate(db);
		}

		// required to downgrade
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onUpgrade(db, oldVersion, newVersion);
		}
	}
}
