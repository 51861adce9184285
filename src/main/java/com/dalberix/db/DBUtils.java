/*
 * Builds SQL text for tables. Each table created here gets an autoincrement _id column first, then
 * the caller's column fragment, then userid TEXT and uploaded INTEGER DEFAULT 0.
 */
package com.dalberix.db;

import com.dalberix.util.DebugInfo;

public class DBUtils {
	
	public static String getCreateTableSql(String tablename,String requercolumns){
		String sql="CREATE TABLE IF NOT EXISTS "+tablename+"( "
				+DbComm.USER_TABLE._ID+" INTEGER PRIMARY KEY AUTOINCREMENT,";
		// The fragment must end with a comma, because the userid column is appended directly after
		// it.
		sql+=requercolumns;
		sql+=DbComm.COMM_COLUMN_USERID+" TEXT,"+DbComm.COMM_COLUMN_UPLOAD_FLAG+" INTEGER DEFAULT 0)";
		DebugInfo.PrintMessage("create sql="+sql);
		return sql;
	}
	
	public static String getDropTableSql(String tablename){
		return "DROP TABLE IF EXISTS "+tablename;
	}

}
