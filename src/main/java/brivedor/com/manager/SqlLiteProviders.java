/*
 * Stores SMS records in a single SQLite table and maps them to and from SMS objects. A
 * process-wide instance is set by createInstance and fetched by getInstance, so createInstance
 * must run first. Writes go through ContentValues keyed by the public column-name constants, while
 * reads use SELECT * and take columns by position, so the column order in onCreate and the cursor
 * indexes must change together.
 */
package brivedor.com.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import brivedor.com.model.SMS;

import java.util.ArrayList;

public class SqlLiteProviders extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "eSchool";
    private static final String TABLE_SMS = "tbl_sms";
    private static final String TAG = "SqlLiteProvider";
    /**
     * Holds the shared instance; it stays null, and getInstance throws, until createInstance has
     * run.
     */
    private static SqlLiteProviders m_sInstance;
    public static final String FIELD_SMS_ID = "SmsId";
    public static final String FIELD_STUDENT_ID = "StudentId";
    public static final String FIELD_SMS_CONTENT = "SmsContent";
    public static final String FIELD_DATE_SENT = "DateSent";
    public static final String FIELD_SENDER_TYPE = "SenderType";
    public static final String FIELD_SENDER_TYPE_NAME = "SenderTypeName";
    public static final String FIELD_ISREAD = "IsRead";

    /**
     * Each call builds a new helper and replaces any earlier instance.
     */
    public static void createInstance(Context context){
        m_sInstance = new SqlLiteProviders(context);
    }
    public static SqlLiteProviders getInstance() throws Exception {
        if (m_sInstance == null)
            throw new Exception("Error: SqlLiteProviders not initialized!!!");
        return m_sInstance;
    }
    public SqlLiteProviders(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("iSchoolClient","SqlLiteProviders.onCreate");
        // SmsId is the primary key, so two rows cannot share an id; IsRead holds 1 or 0, and
        // DateSent is declared DATE but is written from a string.
        String CREATE_TABLE_SMS = "CREATE TABLE IF NOT EXISTS " + TABLE_SMS + "("
                + FIELD_SMS_ID + " TEXT PRIMARY KEY,"
                + FIELD_STUDENT_ID + " TEXT,"
                + FIELD_SMS_CONTENT + " TEXT,"
                + FIELD_DATE_SENT + " DATE,"
                + FIELD_SENDER_TYPE + " INTEGER,"
                + FIELD_SENDER_TYPE_NAME + " TEXT,"
                + FIELD_ISREAD + " INTEGER"
                + " )";

        db.execSQL(CREATE_TABLE_SMS);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Because the create statement uses IF NOT EXISTS, raising DATABASE_VERSION keeps the
        // existing table and its rows unchanged; no columns are added or dropped.
        onCreate(db);
    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Adding new SMS
    public void addSMS(SMS model) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // model.id becomes the primary key; a duplicate makes the insert fail without throwing,
        // since SQLiteDatabase.insert reports the conflict by returning -1, and this method
        // returns nothing either way.
        values.put(FIELD_SMS_ID, model.id);
        values.put(FIELD_STUDENT_ID, model.studentId);
        values.put(FIELD_SMS_CONTENT, model.content);
        values.put(FIELD_DATE_SENT, model.dateReceived);
        values.put(FIELD_SENDER_TYPE, model.senderType);
        values.put(FIELD_SENDER_TYPE_NAME, model.senderTypeName);
        // The boolean is stored as 1 for read and 0 for unread, matching the == 1 test used when
        // reading back.
        values.put(FIELD_ISREAD, model.isRead ? 1 : 0);
        // Inserting Row
        db.insert(TABLE_SMS, null, values);
        db.close(); // Closing database connection
    }

    // Updating single SMS
    public int updateSMS(SMS model) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(FIELD_SMS_ID, model.id);
        values.put(FIELD_STUDENT_ID, model.studentId);
        values.put(FIELD_SMS_CONTENT, model.content);
        values.put(FIELD_DATE_SENT, model.dateReceived);
        values.put(FIELD_SENDER_TYPE, model.senderType);
        values.put(FIELD_SENDER_TYPE_NAME, model.senderTypeName);
        values.put(FIELD_ISREAD, model.isRead ? 1 : 0);

        // Matches on model.id and rewrites every column, returning the number of rows changed,
        // which is 0 when no row has that id.
        return db.update(TABLE_SMS, values, FIELD_SMS_ID + " = ?",
                new String[]{model.id});
    }

    // Deleting single SMS
    public void deleteSMS(SMS model) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes at most one row because SmsId is the primary key; an unknown id deletes nothing.
        db.delete(TABLE_SMS, FIELD_SMS_ID + " = ?",
                new String[]{model.id});

        db.close();
    }

    // Getting All Models
    public ArrayList<SMS> getAllSMS() {
        ArrayList<SMS> models = new ArrayList<SMS>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_SMS + " ORDER BY " + FIELD_SMS_ID + " DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // An empty table makes moveToFirst return false, so the loop is skipped and an empty list
        // is returned.
        if (cursor.moveToFirst()) {
            do {

                SMS model = new SMS();

                // Indexes follow the CREATE TABLE order.
                model.id = cursor.getString(0);
                model.content = cursor.getString(2);
                model.dateReceived = cursor.getString(3);

                model.studentId = cursor.getString(1);
                model.senderType = cursor.getInt(4);
                model.senderTypeName = cursor.getString(5);

                // Any stored value other than 1, including a NULL read back as 0, gives false.
                model.isRead = cursor.getInt(6) == 1 ? true : false;

                // Adding SMS to list
                models.add(model);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return SMS list
        return models;
    }

    // Getting the SMS of a student
    public ArrayList<SMS> getListSMSbyStudentId(String studentId) {
        ArrayList<SMS> models = new ArrayList<SMS>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_SMS + " WHERE " + FIELD_STUDENT_ID + " = ?";

        // The sort is on the stored DateSent values, so rows come out newest first only when the
        // date strings sort in time order.
        selectQuery += " ORDER BY " + FIELD_DATE_SENT + " DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        // The id is bound as a parameter, not spliced into the SQL; a null studentId becomes the
        // text "null" through String.valueOf, so it matches no row whose StudentId is NULL.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(studentId)});

        // looping through all rows and adding to list


        if (cursor.moveToFirst()) {
            do {

                SMS model = new SMS();
                model.id = cursor.getString(0);
                model.content = cursor.getString(2);
                model.dateReceived = cursor.getString(3);

                model.studentId = cursor.getString(1);
                model.senderType = cursor.getInt(4);
                model.senderTypeName = cursor.getString(5);

                model.isRead = cursor.getInt(6) == 1 ? true : false;

                // Adding SMS to list
                models.add(model);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return SMS list
        return models;
    }
}
