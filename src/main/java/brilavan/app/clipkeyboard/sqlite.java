/*
 * Creates and upgrades the clip_note.db SQLite database, which holds the clip_list table of clips
 * and the tag_list table of tag names and colors.
 */
package brilavan.app.clipkeyboard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class sqlite extends SQLiteOpenHelper {


  private static final int DATABASE_VERSION = 4;
  private static final String DATABASE_NAME = "clip_note.db";
  
  public sqlite(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }
  public void onCreate(SQLiteDatabase db) {
	    // content is UNIQUE, so the same clip text can be stored only once.
	    String DATABASE_CREATE_TABLE_clip_list = "create table clip_list(_ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL,time LONG,content VARCHAR(4000) UNIQUE,tag INT,sort DOUBLE DEFAULT 0.0)";
	    db.execSQL(DATABASE_CREATE_TABLE_clip_list);
		
	    String DATABASE_CREATE_TABLE_tag_list = "create table tag_list(_ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL,tag_names VARCHAR(4000) UNIQUE,color VARCHAR(4000))";
	    db.execSQL(DATABASE_CREATE_TABLE_tag_list);
	}

  /**
   * For any version below 4 the old clip_list is renamed to temp_clip_list and rebuilt with a sort
   * column; the copied rows keep _ID, time, content and tag, while sort takes its default 0.0.
   */
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	  if(oldVersion < 4){
		    String change_table_name = "ALTER TABLE clip_list RENAME TO temp_clip_list";
		    db.execSQL(change_table_name);
		    
		    String DATABASE_CREATE_TABLE_clip_list = "create table clip_list(_ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL,time LONG,content VARCHAR(4000) UNIQUE,tag INT,sort DOUBLE DEFAULT 0.0)";
		    db.execSQL(DATABASE_CREATE_TABLE_clip_list);
		    
		    String insert_content = "INSERT INTO clip_list(_ID, time,content,tag) SELECT _ID, time,content,tag FROM temp_clip_list";
		    db.execSQL(insert_content);
	  }
  }
}
