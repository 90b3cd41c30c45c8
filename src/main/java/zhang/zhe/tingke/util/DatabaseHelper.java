/*
 * Defines the SQLite schema of database.db at version 3. It has one course_record table, three
 * detail tables whose pid holds a record's _id, and a course_design table. onCreate runs five
 * CREATE statements the first time the database is opened. onUpgrade makes no changes, so a device
 * that already has the database keeps its existing tables when VERSION goes up. The public
 * table-name constants let other classes, such as Upload and HttpMultipartPost, pick tables
 * without repeating the names.
 */
package zhang.zhe.tingke.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{
	static final String DATABASENAME = "database.db";
	/**
	 * Raising this calls onUpgrade on existing installs, and onUpgrade changes nothing, so a
	 * schema change here has to come with migration code there.
	 */
	static final int VERSION = 3;
	public static final String TABLENAMERECORD = "course_record";
	public static final String TABLENAMERECORDDETAIL_1 = "course_record_detail_1";
	public static final String TABLENAMERECORDDETAIL_2 = "course_record_detail_2";
	public static final String TABLENAMERECORDDETAIL_5 = "course_record_detail_5";
	public static final String TABLENAMEDESIGN = "course_design";
	/**
	 * Held as a field, unlike the other four statements, but executed in onCreate the same way.
	 */
	private String sql5 = "CREATE TABLE course_record_detail_5(" +
			"_id INTEGER PRIMARY KEY," +
			"pid TEXT," +
			"name TEXT," +
			"biaoshi TEXT," +
			"biaoshi_id TEXT," +
			"time TEXT," +
			"minutime TEXT," +
			"typename TEXT," +
			"content TEXT," +
			"content_jianyi TEXT," +
			"audio TEXT," +
			"photo TEXT," +
			"video TEXT," +
			"select_a TEXT," +
			"select_b TEXT," +
			"rating TEXT," +
			"rating_1 TEXT," +
			"rating_2 TEXT," +
			"rating_3 TEXT," +
			"activity_str TEXT," +
			"server_design_id TEXT" +
			");";
	public DatabaseHelper(Context context) {
		super(context,DATABASENAME,null,VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is what detail rows store in pid and what Upload passes around as id; servercourseid
		// is filled by HttpMultipartPost after a successful upload.
		String sql1 = "CREATE TABLE course_record(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"name TEXT," +
				"userid TEXT," +
				"time TEXT," +
				"currenttimemillis TEXT," +
				"schoolid TEXT," +
				"schoolname TEXT," +
				"teacherid TEXT," +
				"teachername TEXT," +
				"outlineid TEXT," +
				"outlinename TEXT," +
				"ev_content_1 TEXT," +
				"ev_content_2 TEXT," +
				"ev_content_3 TEXT," +
				"ev_content_4 TEXT," +
				"ev_content_5 TEXT," +
				"ev_photo TEXT," +
				"ev_audio TEXT," +
				"ev_video TEXT," +
				"evaluatestr TEXT," +
				"totalscore TEXT," +
				"entire_record TEXT,"+
				"servercourseid TEXT," +
				"parentid TEXT," +
				"is_started TEXT," +
				"address TEXT," +
				"moban TEXT," +
				"have_design TEXT," +
				"inviteid TEXT," +
				"invitename TEXT" +
				");";
		// Detail table for templates other than 2, 4, 5 and 6. Each column set is marked by a
		// prefix (t_, s_, m_, f_), and each has its own content, audio, photo and video.
		String sql2 = "CREATE TABLE course_record_detail_1(" +
				"_id INTEGER PRIMARY KEY," +
				"pid TEXT," +
				"name TEXT," +
				"biaoshi TEXT," +
				"biaoshi_id TEXT," +
				"time TEXT," +
				"minutime TEXT," +
				"typename TEXT," +
				"t_content TEXT," +
				"t_audio TEXT," +
				"t_photo TEXT," +
				"t_video TEXT," +
				"t_rating TEXT," +
				"s_content TEXT," +
				"s_audio TEXT," +
				"s_photo TEXT," +
				"s_video TEXT," +
				"s_rating TEXT," +
				"m_content TEXT," +
				"m_audio TEXT," +
				"m_photo TEXT," +
				"m_video TEXT," +
				"m_rating TEXT," +
				"f_content TEXT," +
				"f_audio TEXT," +
				"f_photo TEXT," +
				"f_video TEXT," +
				"server_design_id TEXT" +
				");";
		// Detail table for templates 2 and 4, with one content, media and rating set per row.
		String sql3 = "CREATE TABLE course_record_detail_2(" +
				"_id INTEGER PRIMARY KEY," +
				"pid TEXT," +
				"name TEXT," +
				"biaoshi TEXT," +
				"biaoshi_id TEXT," +
				"time TEXT," +
				"minutime TEXT," +
				"typename TEXT," +
				"content TEXT," +
				"content_fansi TEXT," +
				"audio TEXT," +
				"photo TEXT," +
				"video TEXT," +
				"rating TEXT," +
				"activity_str TEXT," +
				"server_design_id TEXT" +
				");";
		String sql4 = "CREATE TABLE course_design(" +
				"_id INTEGER PRIMARY KEY," +
				"pid TEXT," +
				"server_design_id TEXT," +
				"content TEXT" +
				");";
		// The tables declare no foreign keys, so the order of these statements does not matter.
		db.execSQL(sql1);
		db.execSQL(sql2);
		db.execSQL(sql3);
		db.execSQL(sql4);
		db.execSQL(sql5);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a default branch exists, so every old version falls through with no migration.
		switch (oldVersion) {
		default:
			break;
		}
	}

}
