/*
 * Wraps a database helper so callers can insert or update rows, delete by _ID, run queries and
 * read the highest _ID of any named table. Each method opens the database through the helper on
 * its own, so there is no setup order to follow. Callers build a fresh DBAdapt for each job and
 * call closeDB once they are done with it and with any cursor it returned.
 */
package brilavan.app.clipkeyboard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBAdapt {

	private sqlite dbhelper = null;

	public DBAdapt(Context context){
		dbhelper = new sqlite(context);		
	}

	public void closeDB(){
		dbhelper.close();
	}

	//存取庫--增加
	public boolean add(String tablename,String where,String key[],String value[],
			String type[]){

		SQLiteDatabase db = dbhelper.getWritableDatabase();
		ContentValues contentvalues = new ContentValues();
		int i = 0;
		// key, value and type are parallel arrays, so row i gives column key[i] the text value[i]
		// converted by type[i]; for example type "int" with value "42" stores the integer 42. A
		// type outside the five listed adds no column, and text that cannot be parsed throws
		// NumberFormatException before any write.
		for(i=0;i<key.length;i++){
			if(type[i].equals("int")){
				int valueInt = Integer.valueOf(value[i]).intValue();
				contentvalues.put(key[i], valueInt);
			}
			if(type[i].equals("long")){
				long valueLong = Long.valueOf(value[i]).longValue();
				contentvalues.put(key[i], valueLong);
			}
			if(type[i].equals("varchar")){
				String valueString = value[i];
				contentvalues.put(key[i], valueString);
			}
			if(type[i].equals("float")){
				float valueFloat = Float.valueOf(value[i]).floatValue();
				contentvalues.put(key[i], valueFloat);
			}
			if(type[i].equals("double")){
				double valueDouble = Double.valueOf(value[i]).doubleValue();
				contentvalues.put(key[i], valueDouble);
			}
		}

		//執行

		if(where == null){
			// A null where means insert; an SQLException from insertOrThrow returns false, and the
			// callers shown here answer that with the havesamedata toast.
			try {
				db.insertOrThrow(tablename, null, contentvalues);
			} catch (SQLException e) {
				e.printStackTrace();
				return false;

			}
		}
		else{
			// The where text goes straight into the update, and the number of rows changed is
			// ignored, so an update always returns true.
			db.update(tablename, contentvalues, where, null);
		}
		return true;
	}

	//存取庫--刪除
	public void delete(int id,String table_name){
		Log.e("brilavan","id:"+id);
		SQLiteDatabase db = dbhelper.getWritableDatabase();		
		db.delete(table_name, "_ID=" + id, null);
	}

	//存取庫--查詢
	public Cursor getCursor(String Table_name,String[] columns,String where,String order,String limit){
		SQLiteDatabase db = dbhelper.getReadableDatabase();

		// Selection args, group by and having are unused; limit takes SQLite text, such as "2,1"
		// for one row after skipping two.
		Cursor cursor = db.query(Table_name, columns, where, null, null, null, order,limit);

		return cursor;
	}

	//存取庫--取得最後一筆ID
	public int getlastId(String table){
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		String sql = " SELECT max(_ID) from " + table;
		Cursor cursor = db.rawQuery(sql, null);

		// Stays -1 only when the query returns no row at all.
		int last_id = -1;
		if (cursor != null && cursor.moveToFirst()) {
			last_id = cursor.getInt(0);
		}
		cursor.close();
		return last_id;
	}
}
