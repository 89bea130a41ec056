/*
 * Creates and versions the local SQLite file fda_company.db. Its single info table stores user
 * profile fields as text columns beside an autoincrement integer id, and the login screen reads
 * and fills that table.
 */
package api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelp extends SQLiteOpenHelper{

    public DbHelp(Context context) {
        // Schema version 1 with no cursor factory. onCreate runs only when the file does not yet
        // exist, so a schema edit needs a higher version to reach databases that are already
        // installed.
        super(context, "fda_company.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {//表创建
        String sql1  = "create table info (id INTEGER PRIMARY KEY   AUTOINCREMENT," +
                "_id TEXT," +
                "openid TEXT," +
                "sex TEXT," +
                "language text," +
                "city text," +
                "province text," +
                "country text," +
                "headimgurl text," +
                "name text,"+
                "ly text," +
                "phone text," +
                "password text," +
                "username text," +
                "user_type text," +
                "create_user text," +
                "privileges text," +
                "source text" +

                ")";

        db.execSQL(sql1);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
