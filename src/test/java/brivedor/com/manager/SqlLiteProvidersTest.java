/*
 * Exercises the app's SQLite message store under Robolectric. Rows go straight into tbl_sms
 * through the provider's writable database, then are read back, updated, deleted and added through
 * the provider's own methods. Each test calls createInstance with the Robolectric application
 * before getInstance.
 */
package brivedor.com.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brivedor.com.model.SMS;

@RunWith(RobolectricTestRunner.class)
public class SqlLiteProvidersTest {

    /**
     * Writes one row directly into tbl_sms rather than through addSMS. The content is "content "
     * plus the id, so an assertion can tell rows apart. The read flag is stored as the raw 0 or 1.
     */
    private static void insert(SQLiteDatabase db, String id, String studentId, String date, int read) {
        ContentValues values = new ContentValues();
        values.put(SqlLiteProviders.FIELD_SMS_ID, id);
        values.put(SqlLiteProviders.FIELD_STUDENT_ID, studentId);
        values.put(SqlLiteProviders.FIELD_SMS_CONTENT, "content " + id);
        values.put(SqlLiteProviders.FIELD_DATE_SENT, date);
        values.put(SqlLiteProviders.FIELD_SENDER_TYPE, 3);
        values.put(SqlLiteProviders.FIELD_SENDER_TYPE_NAME, "teacher");
        values.put(SqlLiteProviders.FIELD_ISREAD, read);
        db.insert("tbl_sms", null, values);
    }

    @Test
    public void readsAStudentsMessagesNewestFirstAndDeletesOne() throws Exception {
        SqlLiteProviders.createInstance(RuntimeEnvironment.getApplication());
        SqlLiteProviders provider = SqlLiteProviders.getInstance();
        SQLiteDatabase db = provider.getWritableDatabase();
        insert(db, "1", "s1", "2026-01-01 08:00:00", 1);
        insert(db, "2", "s1", "2026-02-01 08:00:00", 0);
        insert(db, "3", "s2", "2026-03-01 08:00:00", 0);

        // Of the three rows, only ids 1 and 2 belong to s1. The later date (id 2, February) must
        // come first. Id 1, stored with read 1, must come back with isRead true.
        java.util.List<SMS> list = provider.getListSMSbyStudentId("s1");
        assertEquals(2, list.size());
        assertEquals("2", list.get(0).id);
        assertEquals("content 2", list.get(0).content);
        assertTrue(list.get(1).isRead);

        // Only the id is set, so deleteSMS is expected to match on id alone. That leaves one row
        // for s1 and two in the whole table.
        SMS sms = new SMS();
        sms.id = "2";
        provider.deleteSMS(sms);
        assertEquals(1, provider.getListSMSbyStudentId("s1").size());
        assertEquals(2, provider.getAllSMS().size());
    }

    @Test
    public void aMessageReadBackCanBeMarkedReadAndANewOneAdded() throws Exception {
        SqlLiteProviders.createInstance(RuntimeEnvironment.getApplication());
        SqlLiteProviders provider = SqlLiteProviders.getInstance();
        insert(provider.getWritableDatabase(), "1", "s1", "2026-01-01 08:00:00", 0);

        // The object read back carries the stored date. After updateSMS writes it back, the date
        // must be unchanged and the read flag must be set.
        SMS sms = provider.getListSMSbyStudentId("s1").get(0);
        sms.isRead = true;
        assertEquals(1, provider.updateSMS(sms));
        assertTrue(provider.getAllSMS().get(0).isRead);
        assertEquals("2026-01-01 08:00:00", provider.getAllSMS().get(0).dateReceived);

        // Dated after row 1, the added message must head the newest-first list for s1.
        SMS added = new SMS();
        added.id = "2";
        added.studentId = "s1";
        added.dateReceived = "2026-02-01 08:00:00";
        provider.addSMS(added);
        assertEquals("2", provider.getListSMSbyStudentId("s1").get(0).id);
    }
}
