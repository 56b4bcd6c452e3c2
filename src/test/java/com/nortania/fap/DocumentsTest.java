/*
 * Tests the first run and the reading path: importing the bundled documents into the headers
 * database and one database per document, building the main list, opening a document's contents,
 * and showing chapters in the reader. Robolectric renders no page. The reader is therefore checked
 * through the HTML last passed to its WebView, and through the URL loaded once a page is marked
 * finished.
 */
package com.nortania.fap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** First start, contents and reading a chapter. */
public class DocumentsTest extends AppTest {

    /**
     * Reads the HTML string last given to the reader's WebView through loadData, which each
     * chapter change replaces.
     */
    static String page(Activity browser) {
        return shadowOf((textWebView) browser.findViewById(R.id.text_TextView)).getLastLoadData().data;
    }

    /**
     * The import makes 4 header rows and a doc0 database with 3 chapters. The list shows each
     * title with its subtitle. An outdated document's second line adds the outdated notice, naming
     * a replacement only where one exists. The premium row is grey for a free user, and one
     * version per document is stored, giving 1-1-1-1.
     */
    @Test
    public void firstStartImportsTheBundledDocumentsAndListsThem() {
        MainActivity main = startMain();

        Cursor headers = MainActivity.dbHeaders.rawQuery("select json_headers from headers order by _id", null);
        assertEquals(4, headers.getCount());
        headers.moveToFirst();
        assertTrue(headers.getString(0).contains("ФАП Аэродромы"));
        headers.close();
        SQLiteDatabase doc0 = new DocsDB(main, "doc0", "doc0").getReadableDatabase();
        Cursor chapters = doc0.rawQuery("select doctext from doc0 order by _id", null);
        assertEquals(3, chapters.getCount());
        chapters.moveToPosition(1);
        assertTrue(chapters.getString(0).contains("<h4>Рулёжные дорожки</h4>"));
        chapters.close();

        ListView list = main.findViewById(R.id.main_list);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Правила эксплуатации аэродромов (учебный образец)", rowText(list, 0, R.id.text1));
        assertEquals("Лётное поле, разметка и светосигнальное оборудование аэродрома", rowText(list, 0, R.id.text2));
        assertEquals("Прежние требования к лётному полю\n\nДокумент утратил силу. Вместо него \"ФАП Аэродромы\".",
                rowText(list, 2, R.id.text2));
        assertEquals("Осмотры и журнал технического обслуживания\n\nДокумент утратил силу", rowText(list, 3, R.id.text2));
        int grey = main.getResources().getColor(R.color.colorExtraText);
        TextView premium = list.getAdapter().getView(1, null, list).findViewById(R.id.text1);
        TextView free = list.getAdapter().getView(0, null, list).findViewById(R.id.text1);
        assertEquals(grey, premium.getCurrentTextColor());
        assertEquals(main.getResources().getColor(R.color.colorText), free.getCurrentTextColor());
        assertEquals("1-1-1-1", PreferenceManager.getDefaultSharedPreferences(main).getString("versions_array", ""));
    }

    /**
     * Two starts in one test still give 4 header rows, so the second start reuses the stored
     * documents instead of adding them again.
     */
    @Test
    public void secondStartReadsTheStoredDocumentsInsteadOfImportingAgain() {
        startMain();
        MainActivity again = startMain();

        Cursor headers = MainActivity.dbHeaders.rawQuery("select _id from headers", null);
        assertEquals(4, headers.getCount());
        headers.close();
        assertEquals(4, ((ListView) again.findViewById(R.id.main_list)).getAdapter().getCount());
    }

    /**
     * The first filter is off, which removes documents 1 and 2, while the outdated filter stays
     * on, so document 3 remains. Only documents 0 and 3 are listed, with 3 in row 1.
     */
    @Test
    public void aCategoryFilterOffHidesItsDocuments() {
        // filter 1 is cat1 (documents 1 and 2); filter 13 is the outdated ones (2 and 3)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("filter_string", "0-1-1-1-1-1-0-0-0-0-1-1-1").apply();
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.main_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Правила технического обслуживания воздушных судов (учебный образец)", rowText(list, 1, R.id.text1));
    }

    /**
     * Tapping starts Content directly only for a free, current document such as row 0; rows 1 to 3
     * show a dialog first.
     */
    static Content openContents(int row) {
        MainActivity main = startMain();
        tapRow(main.findViewById(R.id.main_list), row);
        return (Content) next(main);
    }

    /**
     * The groups are the document name plus 3 chapters, and chapter 1 has no sub entries. Tapping
     * chapter 2 expands it instead of opening the reader. The flat rows are then groups 0, 1 and
     * 2, chapter 2's two children at rows 3 and 4, and group 3, which gives the count of 6.
     */
    @Test
    public void tappingADocumentOpensItsContents() {
        Content content = openContents(0);
        ExpandableListView chapters = content.findViewById(R.id.content_list);
        ExpListAdapter adapter = (ExpListAdapter) chapters.getExpandableListAdapter();

        assertEquals(4, adapter.getGroupCount());
        assertEquals("ФАП Аэродромы", adapter.getGroup(0));
        assertEquals("Глава 2. Лётное поле", adapter.getGroup(2));
        assertEquals(0, adapter.getChildrenCount(1));

        tapRow(chapters, 2);
        assertTrue(chapters.isGroupExpanded(2));
        assertEquals(6, chapters.getAdapter().getCount());
        assertEquals("Рулёжные дорожки", rowText(chapters, 4, R.id.textChild));
        assertEquals(null, shadowOf(content).getNextStartedActivity());
    }

    /**
     * Stored reading settings appear in the page styles. Text size 3, interval 2 and padding 4
     * come out as 18pt, a 24px line height and a 12px margin, and night mode gives white text on a
     * dark background. The toolbar subtitle shows the chapter title.
     */
    @Test
    public void aChapterOpensInTheReaderWithTheReadingSettings() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("textSize", "3").putString("interval", "2").putString("padding", "4")
                .putBoolean("night_mode", true).apply();
        Content content = openContents(0);
        tapRow(content.findViewById(R.id.content_list), 1);
        Activity browser = next(content);

        String html = page(browser);
        assertTrue(html.contains("<h3>Глава 1. Общие положения</h3>"));
        assertTrue(html.contains("font-size: 18pt; line-height: 24px; margin: 12px;"));
        assertTrue(html.contains("color:#FFFFFF") && html.contains("bgcolor=\"#121212\""));
        assertEquals("Глава 1. Общие положения", ((TextView) browser.findViewById(R.id.toolbar_subtitle)).getText().toString());
    }

    /**
     * Back on the first chapter and Next on the last leave the page unchanged, so the buttons stop
     * at the ends instead of wrapping.
     */
    @Test
    public void theChapterButtonsStepWithinTheDocument() {
        Content content = openContents(0);
        tapRow(content.findViewById(R.id.content_list), 0);
        Activity browser = next(content);
        assertTrue(page(browser).contains("Глава 1."));

        tap(browser, R.id.fabBack);
        assertTrue(page(browser).contains("Глава 1."));
        tap(browser, R.id.fabNext);
        tap(browser, R.id.fabNext);
        assertTrue(page(browser).contains("Глава 3."));
        tap(browser, R.id.fabNext);
        assertTrue(page(browser).contains("Глава 3."));
        tap(browser, R.id.fabBack);
        assertTrue(page(browser).contains("Глава 2."));
    }

    /**
     * Row 3 is chapter 2's first sub entry, passed to the reader by its title as child_num. Only
     * that chapter is loaded, with an anchor placed before the entry. The jump to the anchor is
     * loaded only after the page reports it has finished. After moving away and back, the anchor
     * is not added again.
     */
    @Test
    public void aSubEntryOpensItsChapterAtItsAnchor() {
        Content content = openContents(0);
        ExpandableListView chapters = content.findViewById(R.id.content_list);
        tapRow(chapters, 2);
        tapRow(chapters, 3);
        Intent intent = shadowOf(content).peekNextStartedActivity();
        assertEquals("Взлётно-посадочная полоса", intent.getStringExtra("child_num"));
        Activity browser = next(content);

        String html = page(browser);
        assertTrue(html.contains("<h4><a name=\"anchor\"></a>Взлётно-посадочная полоса</h4>"));
        assertFalse(html.contains("Глава 1."));
        // the jump waits for the page, and is made once
        textWebView web = browser.findViewById(R.id.text_TextView);
        assertEquals(null, shadowOf(web).getLastLoadedUrl());
        SearchTest.finishLoading(browser);
        assertEquals("about:blank#anchor", shadowOf(web).getLastLoadedUrl());
        tap(browser, R.id.fabNext);
        tap(browser, R.id.fabBack);
        assertFalse(page(browser).contains("name=\"anchor\""));
    }

    /**
     * Two down-up pairs 150 ms apart make a double tap, which hides the toolbar while the scroll
     * of 300 is kept.
     */
    @Test
    public void aDoubleTapTogglesFullScreenAtThePlaceBeingRead() {
        Content content = openContents(0);
        tapRow(content.findViewById(R.id.content_list), 1);
        Activity browser = next(content);
        View text = browser.findViewById(R.id.text_TextView);
        text.scrollTo(0, 300);
        for (long down : new long[]{0, 150}) {
            text.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
            text.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        assertEquals(View.GONE, browser.findViewById(R.id.toolbar_layout).getVisibility());
        assertEquals(300, text.getScrollY());
    }
}
