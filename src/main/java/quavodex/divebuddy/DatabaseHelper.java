/*
 * Gives the app one shared helper for a prebuilt SQLite logbook database that ships in the assets
 * and is copied into the app's database directory when no readable copy is found there. Callers
 * run createDatabase before anything else so the file exists. After that, reads return logbook
 * rows flattened to semicolon-separated strings, and inserts add logbook entries and rows in the
 * addables table. getData, getEquipment and the insert methods each open their own connection into
 * the shared database field and close it again, while getPlanes, getPTypes and getJumpTypes use
 * whatever connection that field already holds.
 */
package quavodex.divebuddy;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * The single shared instance, created by the first getInstance call and kept from then on.
     */
    public static DatabaseHelper mInstance = null;
    
    private static String DB_PATH;
    private static String DB_NAME = "logbook";
    private static String LOG_TABLE = "logbook";
    
    private boolean inProgress = false;
    private final Context mContext;
    private SQLiteDatabase database;
    
    private static String[] cols = {"_id","JUMP_NO","DATE","EXIT_ALT",
    	"OPEN_ALT","DELAY","PLACE","TYPE","MAIN_PARA_MAKE","RESERVE_PARA_MAKE",
    	"CONTAINER","MAIN_SIZE","RESERVE_MAKE","AIRCRAFT","MALFUNCTION",
    	"CUTAWAY","AVG_SPD","MAX_SPD","MAIN_SER","RESERVE_SER","CONTAINER_SER",
    	"ALTI_MAKE","ALTI_SER","ALTI_2_MAKE","ALTI_2_SER","ALTI_3_MAKE",
    	"ALTI_3_SER","BASE","WINGSUIT_MAKE","WINGSUIT_SER","NO_PEOPLE",
    	"WINDTUNNEL","LANDING","DIST_TGT","WIND_DIR","WIND_SPD","GUST_SPD",
    	"NO_POINTS"};
    private static String[] plane_cols = {"_id","MAKE","MODEL"};
    
    
    /**
     * Private so that every caller goes through getInstance. DB_PATH is the parent folder of the
     * platform database path plus a trailing slash, so DB_NAME can be appended to it.
     */
    private DatabaseHelper(Context context)
    {
        super(context,DB_NAME,null,1);
        mContext = context;
        DB_PATH = mContext.getDatabasePath(DB_NAME).getParent() + "/";
    }
    
    /**
     * Only the first caller's context is stored; contexts passed on later calls are ignored.
     */
    public static DatabaseHelper getInstance(Context context)
    {
    	if (mInstance == null)
    		{mInstance = new DatabaseHelper(context);}
    	return mInstance;
    }
    
    /**
     * A database that cannot be opened read-write is treated as missing and replaced by the asset
     * copy. A failed copy is rethrown as an Error rather than an IOException.
     */
    public void createDatabase() throws IOException
    {
        boolean dbExists = checkDataBase();
        if(!dbExists) {
            // Lets SQLiteOpenHelper create an empty database, which makes sure the databases
            // directory exists before FileOutputStream writes into it.
            this.getReadableDatabase();
            try {
                copyDataBase();
            } catch (IOException e) {
                throw new Error("Couldn't copy database");
            }
        }
    }
    
    
    /**
     * Returns true only if the open succeeds; a missing or unreadable file throws SQLiteException,
     * which is printed and turned into false.
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
        	checkDB = SQLiteDatabase.openDatabase(DB_PATH+DB_NAME,null,SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
        	e.printStackTrace();
        }
        if (checkDB != null){
            checkDB.close();
        }
        return checkDB != null;
    }

    /**
     * Copies the asset named DB_NAME byte for byte to DB_PATH+DB_NAME in 1024-byte chunks; read
     * returns -1 at the end of the stream, which stops the loop.
     */
    private void copyDataBase() throws IOException{
        InputStream is = mContext.getAssets().open(DB_NAME);
        String npath = DB_PATH+DB_NAME;
        byte[] buffer = new byte[1024];
        int length;
        OutputStream os = new FileOutputStream(npath);
        while ((length = is.read(buffer))>0){
            os.write(buffer,0,length); 
        }
        os.flush();
        os.close();
        is.close();
    }
 
    public void openDatabase() throws SQLiteException {
    	String mPath = mContext.getDatabasePath(DB_NAME).toString(); 
        database = SQLiteDatabase.openDatabase(mPath, null,SQLiteDatabase.OPEN_READONLY);
    }
    
    public void openWriteDatabase() throws SQLiteException {
    	String mPath = mContext.getDatabasePath(DB_NAME).toString(); 
        database = SQLiteDatabase.openDatabase(mPath, null,SQLiteDatabase.OPEN_READWRITE);
    }
    
    @Override
    public synchronized void close() {
    		if(database != null)
    		    database.close();
    		super.close();
    }
    
    /**
     * Left empty because the schema comes from the copied asset, not from SQL run here.
     */
    @Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        
    /**
     * Queries the logbook ordered by JUMP_NO, reading each column as an int, a string or a double
     * by its position in types. If the selected columns read 12, Home, 13500 with types 0,1,0, the
     * row becomes "12;Home;13500".
     */
    public ArrayList<String> getData(String... cols)
    {
    	this.openDatabase();
    	ArrayList<String> result = new ArrayList<String>();
    	Cursor cr;
    	if (cols == null){
    		cr = database.query(LOG_TABLE, null,null,null,null,null,"JUMP_NO");
    	} else {
    		cr = database.query(LOG_TABLE, cols,null,null,null,null,"JUMP_NO");
    	}
    	String temp_result = "";
    	// Type codes by column position: 0 int, 1 string, 2 double. writeLog uses the same
    	// sequence.
    	int[] types = {0,1,0,0,0,1,1,1,1,0,0,1,1,0,0,2,2,0,1,0,1,1,0,2,2,0,1,0,1,1,0,0};
    	
    	for (boolean hasItem = cr.moveToFirst(); hasItem; hasItem = cr.moveToNext())
    	{
    		for(int i = 0; i < cr.getColumnCount(); i++)
			{
    			switch(types[i])
    		    {
    			    case 0: temp_result += (String.valueOf(cr.getInt(i)).equals("null") ? ";": cr.getInt(i)+";"); break;
    			    // A NULL text column comes back as null and String.valueOf turns it into
    			    // "null", so only the separator is appended.
    			    case 1: temp_result += (String.valueOf(cr.getString(i)).equals("null") ? ";": cr.getString(i)+";"); break;
    			    case 2: temp_result += (String.valueOf(cr.getDouble(i)).equals("null") ? ";": cr.getDouble(i)+";"); break;
    		    }
 
			}
    		
    		// Drops the trailing separator; a row that adds nothing to the string is left out of
    		// the result.
    		if(!temp_result.equals(""))
			{
                temp_result = temp_result.substring(0, temp_result.length()-1);
    		    result.add(temp_result);    
			}
    		temp_result = "";
    	}
    	
    	database.close();
    	cr.close();
    	return result;
    }
    
    
    /**
     * Formats each planes row as "MAKE, MODEL;TYPE". A make of N/A is left out, so make A, model
     * B, type C gives "A, B;C", while N/A, B, C gives " B;C".
     */
    public ArrayList<String> getPlanes()
    {
    	String[] pcols = {"MAKE","MODEL","TYPE"};
    	ArrayList<String> planes = new ArrayList<String>();
    	
    	Cursor cr = database.query("addables",pcols,"CAT='planes'",null,null,null,null);
    	String temp = "";
    	for (boolean hasItem = cr.moveToFirst(); hasItem; hasItem = cr.moveToNext())
    	{
    		temp = "";
			if(!cr.getString(0).equals("N/A"))
			    {temp += cr.getString(0)+",";}
    		temp += " "+cr.getString(1)+";"+cr.getString(2);
    		planes.add(temp);
    	}
    	cr.close();
    	return planes;
    }
    
    public ArrayList<String> getPTypes()
    {
    	ArrayList<String> ptypes = new ArrayList<String>();
    	// Passing true for distinct makes each plane type appear once.
    	Cursor cr = database.query(true,"addables",new String[]{"TYPE"},"CAT='planes'",null,null,null,null,null);
    	for (boolean hasItem = cr.moveToFirst(); hasItem; hasItem = cr.moveToNext())
    	{
    		ptypes.add(cr.getString(0));
    }
    	cr.close();
    	return ptypes;
    }
    
    
    /**
     * Runs the insert in its own transaction. While inProgress is set, the method returns without
     * inserting.
     */
    public void addPlane(String make, String model, String type) throws SQLiteException
    {
    	this.openWriteDatabase();
    	if(!inProgress){
    		inProgress = true;
    		// A failed insert is rolled back by endTransaction, and its SQLiteException goes on to
    		// the caller.
    		database.beginTransaction();
    		try {
    		    // Bound parameters carry make, model and type as plain values, so quotes inside
    		    // them cannot change the SQL.
    		    String q = "INSERT INTO addables (CAT, MAKE, MODEL, TYPE) VALUES (?,?,?,?)";
    		    SQLiteStatement statement =	database.compileStatement(q);
    		    statement.bindString(1,"planes");
    		    statement.bindString(2,make);
    		    statement.bindString(3,model);
    		    statement.bindString(4,type);
    		    statement.execute();
    		    database.setTransactionSuccessful();
    		} finally {
				// Runs whether or not the insert failed, so the connection is closed and
				// inProgress is cleared for the next call.
				database.endTransaction();
				database.close();
				inProgress = false;
			}
    	}
    }
    
    /**
     * Stores a jump type under CAT 'jump', which is where getJumpTypes reads it back.
     */
    public void addJump(String type) throws SQLiteException
    {
    	this.openWriteDatabase();
    	if(!inProgress){
    		inProgress = true;
    		database.beginTransaction();
    		try {
    		    String q = "INSERT INTO addables (CAT, TYPE) VALUES (?,?)";
    		    SQLiteStatement statement =	database.compileStatement(q);
    		    statement.bindString(1,"jump");
    		    statement.bindString(2,type);
    		    statement.execute();
    		    database.setTransactionSuccessful();
    		} finally {
				database.endTransaction();
				database.close();
				inProgress = false;
			}
    	}
    }
    
    /**
     * Every key in keys must be in the map, since get(...).equals throws on a missing one. An
     * empty value is stored as NULL, and a value that fails Integer or Double parsing throws after
     * the finally block has run.
     */
    public void writeLog(HashMap<String, String> log_data) throws SQLiteException
    {
    	this.openWriteDatabase();
    	if(!inProgress){
    		inProgress = true;
    		database.beginTransaction();
    		// Position i here, in types and in the column list of q must all name the same field;
    		// "exit_alt"="13500" binds long 13500 to the third placeholder.
    		String[] keys = {"jump_no","date","exit_alt","open_alt","delay","place",
    			 	"jump_type","main_can","res_can","main_size","res_size","a_type",
    			 	"aircraft","mal","cut","avg_spd","max_spd","base","wingsuit",
    			 	"num_ppl","land","land_dist","wind_dir","wind_spd","gust_spd",
    			 	"points","team","ltvar","notes","mal_desc","night","video"};
    		int[] types = {0,1,0,0,0,1,1,1,1,0,0,1,1,0,0,2,2,0,1,0,1,1,0,2,2,0,1,0,1,
    				1,0,0};
    	    try {
    	    	String q = "INSERT INTO logbook (JUMP_NO,DATE,EXIT_ALT,OPEN_ALT," +
    	    			"DELAY,PLACE,TYPE,MAIN_PARA_MAKE,RESERVE_PARA_MAKE," +
    	    			"MAIN_SIZE,RESERVE_SIZE,AIRCRAFT_TYPE,AIRCRAFT,MALFUNCTION," +
    	    			"CUTAWAY,AVG_SPD,MAX_SPD,BASE,WINGSUIT_MAKE,NO_PEOPLE," +
    	    			"LANDING,DIST_TGT,WIND_DIR," +
    	    			"WIND_SPD,GUST_SPD,NO_POINTS,TEAM,LT_VAR," +
    	    			"NOTES,MAL_DESC,NIGHT,VIDEO) " +
    	    			"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," +
    	    			"?,?,?,?,?,?,?,?,?,?,?,?)";
    	    	SQLiteStatement statement =	database.compileStatement(q);
    	    	// Adds one to i because SQLiteStatement placeholders are numbered from 1.
    	    	for(int i = 0; i < types.length; i++)
    	    	{
    	    		switch(types[i])
    	    		{
    	    		case 0: 
    	    			if(!log_data.get(keys[i]).equals(""))
    	    			    statement.bindLong(i+1,Integer.valueOf(log_data.get(keys[i])));
    	    			else
    	    				statement.bindNull(i+1);
    	    			break;
    	    		case 1: 
    	    			if(!log_data.get(keys[i]).equals(""))
    	    			    statement.bindString(i+1,log_data.get(keys[i]));
    	    			else
    	    				statement.bindNull(i+1);
    	    			break;
    	    		case 2: 
    	    			if(!log_data.get(keys[i]).equals(""))
    	    			    statement.bindDouble(i+1,Double.valueOf(log_data.get(keys[i])));
    	    			else
    	    				statement.bindNull(i+1);
    	    			break;
    	    		}
    	    	}
    	    	statement.execute();
    		    database.setTransactionSuccessful();
    		    // Sent only after execute succeeds, so receivers of "log_update" can reload their
    		    // logbook views.
    		    Intent intent = new Intent("log_update");
		        mContext.sendBroadcast(intent);
    		} finally {
				database.endTransaction();
				database.close();
				inProgress = false;
			}
    	}
    }
    
    
    public ArrayList<String> getJumpTypes()
    {
    	String[] cols = {"TYPE"};
    	ArrayList<String> jumps = new ArrayList<String>();
    	Cursor cr = database.query("addables",cols,"CAT='jump'",null,null,null,null);
    	for (boolean hasItem = cr.moveToFirst(); hasItem; hasItem = cr.moveToNext())
    	{
    		jumps.add(cr.getString(0));
    	}
    	cr.close();
    	return jumps;
    }
    
    /**
     * Opens its own read-only connection; the returned list has one entry for each row of the
     * equipment table.
     */
    public ArrayList<String> getEquipment()
    {
    	this.openDatabase();
    	ArrayList<String> equip = new ArrayList<String>();
    	
    	Cursor cr = database.query("equipment",null,null,null,null,null,null);
    	for (boolean hasItem = cr.moveToFirst(); hasItem; hasItem = cr.moveToNext())
    	{
    		equip.add("");
    	}
    	
    	database.close();
    	cr.close();
    	return equip;
    }
    
    
}
