/*
 * Runs the app's start-up update against a local SiteServer, started before each test and stopped
 * after it, and checks what the update leaves in the list, the header and document databases, the
 * preferences and the toasts. startAndUpdate starts the main screen, waits for the update thread
 * to end and runs what it posted to the main looper, so every check after it sees the finished
 * update. The first test points MainActivity.site at the server and starts twice to show that a
 * second update finds nothing new.
 */
package com.nortania.fap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import sitestub.SiteServer;

/** Document updates from the site, against the site stand-in. */
public class SiteUpdateTest extends AppTest {
    /**
     * A new server for each test, stopped again after the test.
     */
    SiteServer site;

    @Before
    public void startSite() throws Exception {
        site = SiteServer.start();
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /** Starts the app and waits until its update thread has ended and what it posted has run. */
    static MainActivity startAndUpdate() throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        MainActivity main = startMain();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(15000);
        }
        idle();
        return main;
    }

    /**
     * Binds id as the only query parameter and returns the first column of the first row.
     */
    static String text(SQLiteDatabase db, String sql, int id) {
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        String text = cursor.getString(0);
        cursor.close();
        return text;
    }

    @Test
    public void aNewDocumentIsAddedAndAChangedOneDownloadedAgain() throws Exception {
        MainActivity.site = site.url();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // An e-mail is stored so that the start also runs the premium check.
        prefs.edit().putString("user_email", "pilot@mail.example").apply();
        MainActivity main = startAndUpdate();

        assertEquals("Добавлен документ \"ФАП Персонал\"", ShadowToast.getTextOfLatestToast());
        ListView list = main.findViewById(R.id.main_list);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Правила подготовки авиационного персонала (учебный образец)", rowText(list, 4, R.id.text1));
        assertEquals("Лётное поле, разметка и огни аэродрома (редакция 2)", rowText(list, 0, R.id.text2));
        // Header ids count from 1 and document tables from 0: header 5 is table doc4, and header 1
        // is doc0.
        assertTrue(text(MainActivity.dbHeaders, "select json_headers from headers where _id = ?", 5).contains("ФАП Персонал"));
        assertTrue(text(MainActivity.dbHeaders, "select json_headers from headers where _id = ?", 1).contains("редакция 2"));
        assertEquals("<h3>Глава 2. Допуск к работе</h3><p>К работе допускается персонал, сдавший проверку.</p>",
                text(new DocsDB(main, "doc4", "doc4").getReadableDatabase(), "select doctext from doc4 where _id = ?", 2));
        assertTrue(text(new DocsDB(main, "doc0", "doc0").getReadableDatabase(), "select doctext from doc0 where _id = ?", 3).contains("<p>Редакция 2.</p>"));
        // One version per document: the first went from 1 to 2, and the new fifth one starts at 1.
        assertEquals("2-1-1-1-1", prefs.getString("versions_array", ""));
        // the licence side refuses every e-mail
        assertTrue(prefs.contains("PremiumUser"));
        assertFalse(prefs.getBoolean("PremiumUser", true));

        // the next start reads five documents and finds nothing new
        ShadowToast.reset();
        // The toasts were reset, so a count of zero shows that this update added and changed
        // nothing.
        main = startAndUpdate();
        assertEquals(5, ((ListView) main.findViewById(R.id.main_list)).getAdapter().getCount());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aSiteThatCannotBeReachedLeavesTheListAsItWas() throws Exception {
        MainActivity main = startAndUpdate();
        // Four documents, each still at version 1, and no toast.
        assertEquals(4, ((ListView) main.findViewById(R.id.main_list)).getAdapter().getCount());
        assertEquals("1-1-1-1", PreferenceManager.getDefaultSharedPreferences(main).getString("versions_array", ""));
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
