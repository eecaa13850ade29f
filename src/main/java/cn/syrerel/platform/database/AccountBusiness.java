/*
 * Keeps a local SQLite table of accounts used on the device, stored under external storage through
 * SDCardSQLiteOpenHelper. Each public method opens the database, does its work and closes it
 * again. Merge and sync find rows by userid, while password and avatar updates find them by
 * username. Each write stamps atime with the current milliseconds, and queryAll returns the most
 * recent rows first. Passwords are stored exactly as given.
 */
package cn.syrerel.platform.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import cn.syrerel.platform.AccountBean;
import cn.syrerel.platform.util.EvpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AccountBusiness extends SDCardSQLiteOpenHelper {
	private static final String DB_NAME = "platform.db";
	private static final int DB_VERSION = 1;

	private static final String TABLE_NAME = "account";
	private static final String COLUMN_USERID = "userid";
	private static final String COLUMN_USERNAME = "username";
	private static final String COLUMN_NICKNAME = "nickname";
	private static final String COLUMN_PASSWORD = "password";
	private static final String COLUMN_AVATAR = "avatar";
	private static final String COLUMN_TIME = "atime";

	/**
	 * queryAll reads "SELECT * FROM account ORDER BY atime DESC LIMIT 5"; older rows stay in the
	 * table but are not returned.
	 */
	public static final int ACCOUNT_LIMIT = 5;
	public static final String LIMIT = "LIMIT " + ACCOUNT_LIMIT;
	/**
	 * atime is TEXT, so sorting compares strings. This matches numeric order while all stamps have
	 * the same number of digits.
	 */
	public static final String ORDER_BY = "ORDER BY " + COLUMN_TIME + " DESC";

	public AccountBusiness() {
		super(getPath(), DB_NAME, null, DB_VERSION);
	}

	/**
	 * Directory is the external storage root plus the subfolder from EvpUtil.getDataPath(1).
	 */
	private static String getPath() {
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard, EvpUtil.getDataPath(1));
		return dir.getAbsolutePath();
	}

	/**
	 * userid is not declared unique; mergeAccount and syncAccountList keep one row per user by
	 * updating before they insert.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder build = new StringBuilder();
		build.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
				.append(" ");
		build.append("(_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
		build.append(COLUMN_USERID).append(" INTEGER, ");
		build.append(COLUMN_USERNAME).append(" TEXT, ");
		build.append(COLUMN_NICKNAME).append(" TEXT, ");
		build.append(COLUMN_PASSWORD).append(" TEXT, ");
		build.append(COLUMN_AVATAR).append(" TEXT, ");
		build.append(COLUMN_TIME).append(" TEXT)");
		String sql = build.toString();
		db.execSQL(sql);
	}

	/**
	 * Only version 1 exists, so there is nothing to migrate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Returns null if the database cannot be opened and an empty list if there are no rows; rows
	 * rejected by cursor2Bean are skipped.
	 */
	public List<AccountBean> queryAll() {
		SQLiteDatabase db = getDb(false);
		List<AccountBean> beans = null;
		if (db != null) {
			String sql = String.format("SELECT * FROM %s %s %s", TABLE_NAME,
					ORDER_BY, LIMIT);
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				beans = new ArrayList<AccountBean>(cursor.getCount());
				while (cursor.moveToNext()) {
					AccountBean bean = cursor2Bean(cursor);
					if (bean != null) {
						beans.add(bean);
					}

				}
				cursor.close();
			}
			db.close();
		}
		return beans;
	}

	/**
	 * Does nothing for an empty password. If no row has that username, nothing is inserted. A
	 * match also refreshes atime, moving the account to the front of queryAll.
	 */
	public void updatePassword(String password, String account) {
		if (!TextUtils.isEmpty(password)) {
			SQLiteDatabase db = getDb(true);
			if (db != null) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_TIME, Long.toString(System.currentTimeMillis()));
				values.put(COLUMN_PASSWORD, password);
				String where = String.format("%s = ?", COLUMN_USERNAME);
				String[] whereArgs = new String[]{account};
				db.update(TABLE_NAME, values, where, whereArgs);
				db.close();
			}
		}
	}
	
	/**
	 * Same rules as updatePassword, applied to the avatar column.
	 */
	public void updateAvatar(String avatar, String account) {
		if (!TextUtils.isEmpty(avatar)) {
			SQLiteDatabase db = getDb(true);
			if (db != null) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_TIME, Long.toString(System.currentTimeMillis()));
				values.put(COLUMN_AVATAR, avatar);
				String where = String.format("%s = ?", COLUMN_USERNAME);
				String[] whereArgs = new String[]{account};
				db.update(TABLE_NAME, values, where, whereArgs);
				db.close();
			}
		}
	}

	/**
	 * Writes nothing unless both the account and a non-empty password are given. A count query on
	 * userid chooses between updating the row and inserting a new one, and both set a fresh atime.
	 */
	public void mergeAccount(AccountBean account, String password) {
		if (account != null && !TextUtils.isEmpty(password)) {
			SQLiteDatabase db = getDb(true);
			if (db != null) {
				boolean update = false;
				String[] columns = new String[]{COLUMN_USERID};
				String where = String.format("%s = ?", COLUMN_USERID);
				String[] whereArgs = new String[]{Integer.toString(account
						.getUserID())};
				Cursor cursor = db.query(TABLE_NAME, columns, where, whereArgs,
						null, null, null);
				if (cursor != null) {
					update = cursor.getCount() > 0;
					cursor.close();
				}
				if (update) {
					ContentValues values = new ContentValues();
					values.put(COLUMN_USERNAME, account.getUserName());
					values.put(COLUMN_NICKNAME, account.getNickName());
					values.put(COLUMN_PASSWORD, password);
					values.put(COLUMN_AVATAR, account.getAvatar());
					values.put(COLUMN_TIME, Long.toString(System.currentTimeMillis()));
					db.update(TABLE_NAME, values, where, whereArgs);
				} else {
					ContentValues values = new ContentValues();
					values.put(COLUMN_USERID, account.getUserID());
					values.put(COLUMN_USERNAME, account.getUserName());
					values.put(COLUMN_NICKNAME, account.getNickName());
					values.put(COLUMN_PASSWORD, password);
					values.put(COLUMN_AVATAR, account.getAvatar());
					values.put(COLUMN_TIME, Long.toString(System.currentTimeMillis()));
					db.insert(TABLE_NAME, null, values);
				}
				db.close();
			}
		}
	}

	/**
	 * The password column is never written here, so existing passwords are kept and new rows get
	 * none. All accounts in one call share one timestamp. It opens the database directly, so an
	 * error while opening is not caught here, unlike through getDb.
	 */
	public void syncAccountList(List<AccountBean> beans) {
		if (beans != null && !beans.isEmpty()) {
			SQLiteDatabase db = getWritableDatabase();
			if (db != null) {
				String time = Long.toString(System.currentTimeMillis());
				for (AccountBean bean : beans) {
					ContentValues values = new ContentValues();
					values.put(COLUMN_USERID, bean.getUserID());
					values.put(COLUMN_USERNAME, bean.getUserName());
					values.put(COLUMN_NICKNAME, bean.getNickName());
					values.put(COLUMN_AVATAR, bean.getAvatar());
					values.put(COLUMN_TIME, time);
					String where = String.format("%s = ?", COLUMN_USERID);
					String[] whereArgs = new String[]{Integer.toString(bean
							.getUserID())};
					// update returns the number of rows changed; 0 means the user is not stored
					// yet, so a row is inserted.
					if (db.update(TABLE_NAME, values, where, whereArgs) == 0) {
						db.insert(TABLE_NAME, null, values);
					}
				}
				db.close();
			}
		}
	}

	/**
	 * A row with a user id below 1 or an empty username gives null, which queryAll drops.
	 */
	private AccountBean cursor2Bean(Cursor cursor) {

		int columnIndex = cursor.getColumnIndex(COLUMN_USERID);
		int userId = cursor.getInt(columnIndex);

		columnIndex = cursor.getColumnIndex(COLUMN_USERNAME);
		String userName = cursor.getString(columnIndex);

		AccountBean bean = null;
		if (userId >= 1 && !TextUtils.isEmpty(userName)) {
			columnIndex = cursor.getColumnIndex(COLUMN_NICKNAME);
			String nickName = cursor.getString(columnIndex);

			columnIndex = cursor.getColumnIndex(COLUMN_PASSWORD);
			String password = cursor.getString(columnIndex);

			columnIndex = cursor.getColumnIndex(COLUMN_AVATAR);
			String avatar = cursor.getString(columnIndex);

			bean = new AccountBean(userId, userName, nickName, password, avatar);
		}

		return bean;
	}

	/**
	 * Always opens for writing. If opening throws, it returns null, and callers then skip their
	 * work.
	 */
	private SQLiteDatabase getDb(boolean writeable) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
		} catch (Exception e) {
		}
		return db;
	}
}
