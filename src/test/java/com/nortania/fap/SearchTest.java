/*
 * Tests the three search screens: the main list's search over all documents, Content's search in
 * one document, and the reader's search in a chapter. Helpers open the search panel and type a
 * query, then poll the main looper until the background search posts its rows and hides its
 * progress. Results are flattened to one text line per row. Reader highlighting is checked through
 * every script the WebView ran, which RecordingWebView keeps, after page loads are marked finished
 * by hand.
 */
package com.nortania.fap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** Search in all documents, in one document and in a chapter. */
@Config(shadows = RecordingWebView.class)
public class SearchTest extends AppTest {

    /**
     * The search field opens its panel on a touch release, so an ACTION_UP event is dispatched
     * rather than a click.
     */
    static ListView openSearch(Activity activity) {
        activity.findViewById(R.id.toolbar_search_edit).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        return activity.findViewById(R.id.search_listview);
    }

    /** Types the text and waits until the search after the pause has posted its last row. */
    static ListView search(Activity activity, String text) {
        ListView results = openSearch(activity);
        ((EditText) activity.findViewById(R.id.toolbar_search_edit)).setText(text);
        View progress = activity.findViewById(R.id.toolbar_search_progress);
        // The wait ends only once at least one row exists, so this helper suits queries with
        // matches; a query with none times out after 15 seconds.
        waitFor(() -> results.getAdapter().getCount() > 0 && progress.getVisibility() == View.GONE);
        return results;
    }

    static String rows(ListView results) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            // Each row becomes its title, a colon and its second line with line breaks turned into
            // spaces, so the chapter and the match count read on one line.
            rows.append(rowText(results, i, R.id.text1)).append(": ").append(rowText(results, i, R.id.text2).replace('\n', ' ')).append('\n');
        }
        return rows.toString();
    }

    /**
     * Across all documents, each chapter with matches is one row with its count. Tapping the first
     * row opens the reader at document 0, chapter 2, with the search panel shown and the query
     * filled in.
     */
    @Test
    public void searchInAllDocumentsListsEachChapterWithItsMatchesAndOpensIt() {
        MainActivity main = startMain();
        ListView results = search(main, "Полоса");

        assertEquals("ФАП Аэродромы: Глава 2. Лётное поле Совпадений: 2\n"
                + "ФАП Аэродромы (старый): Глава 2. Лётное поле Совпадений: 1\n", rows(results));

        tapRow(results, 0);
        Intent open = shadowOf(main).peekNextStartedActivity();
        assertEquals(0, open.getIntExtra("item", -1));
        assertEquals(2, open.getIntExtra("group_num", -1));
        TextBrowser browser = (TextBrowser) next(main);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.toolbar_search_panel).getVisibility());
        assertEquals("Полоса", ((EditText) browser.findViewById(R.id.text_edit)).getText().toString());
        // the page loads, then jumps to the first match: the search runs on the second load
        finishLoading(browser);
        finishLoading(browser);
        assertTrue(String.join("\n", scripts(browser)).contains("html = html.replace(/Полоса/gi,'<font class=founded_word>Полоса</font>'); object.innerHTML = html;"));
    }

    /**
     * Emptying the field empties the results once the search settles, and the clear button empties
     * them at once.
     */
    @Test
    public void clearingTheFieldClearsTheResults() {
        MainActivity main = startMain();
        ListView results = search(main, "Полоса");
        ((EditText) main.findViewById(R.id.toolbar_search_edit)).setText("");
        waitFor(() -> results.getAdapter().getCount() == 0);

        search(main, "Полоса");
        tap(main, R.id.toolbar_search_clear);
        assertEquals(0, results.getAdapter().getCount());
    }

    /**
     * A searchInProgress flag left true in the preferences must not stop a new search from running
     * and listing its rows, on both the main screen and Content.
     */
    @Test
    public void aSearchStillMarkedAsRunningHoldsNoQueryBack() {
        MainActivity main = startMain();
        SettingsTest.prefs().edit().putBoolean("searchInProgress", true).apply();
        assertEquals("ФАП Аэродромы: Глава 2. Лётное поле Совпадений: 2\n"
                + "ФАП Аэродромы (старый): Глава 2. Лётное поле Совпадений: 1\n", rows(search(main, "Полоса")));

        Content content = DocumentsTest.openContents(0);
        SettingsTest.prefs().edit().putBoolean("searchInProgress", true).apply();
        assertEquals("ФАП Аэродромы: Глава 3. Светосигнальное оборудование Совпадений: 1\n", rows(search(content, "Огни")));
    }

    /**
     * The case option starts checked, which matches case. Unchecking it lets the lower-case query
     * also match the capitalised text, raising document 0's count from 2 to 3.
     */
    @Test
    public void theCaseOptionTurnsOffCaseSensitivity() {
        MainActivity main = startMain();
        openSearch(main);
        tap(main, R.id.search_settings_item_2);
        CheckBox registr = main.findViewById(R.id.bottomsheet_registr);
        assertTrue(registr.isChecked());
        tap(main, R.id.bottomsheet_registr);

        assertEquals("ФАП Аэродромы: Глава 2. Лётное поле Совпадений: 3\n"
                + "ФАП Аэродромы (старый): Глава 2. Лётное поле Совпадений: 1\n", rows(search(main, "полоса")));
    }

    /**
     * Matches that overlap each count, giving 3 for the query 77 in chapter 3.
     */
    @Test
    public void overlappingMatchesAreCounted() {
        assertEquals("ФАП Аэродромы: Глава 3. Светосигнальное оборудование Совпадений: 3\n", rows(search(startMain(), "77")));
    }

    /**
     * Choosing row 2 in the document chooser stores 2 as the set to search, and only document 2's
     * chapter is then listed.
     */
    @Test
    public void onlyTheChosenDocumentsAreSearched() {
        MainActivity main = startMain();
        openSearch(main);
        tap(main, R.id.search_settings_item_1);
        ListView documents = main.findViewById(R.id.search_choose_doc_list);
        documents.getAdapter().getView(2, null, documents).findViewById(R.id.choose_doc_search_text).performClick();
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(main).getString("docsToSearchArray", ""));

        assertEquals("ФАП Аэродромы (старый): Глава 2. Лётное поле Совпадений: 1\n", rows(search(main, "Полоса")));
    }

    /**
     * Document 1 is premium and so not searched for a free user, leaving documents 3 and 2 in the
     * shown order. Limiting the search to 2- keeps only document 2's row.
     */
    @Test
    public void theShownListIsSearchedWhateverItsOrder() {
        // document 0 hidden, 3 moved first: the rows are 3, 1, 2, and the chosen row 2 is document 2
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("b0", false).putInt("p3", 0).putInt("p0", 3).apply();
        assertEquals("ФАП ТО: Глава 1. Осмотры Совпадений: 1\n"
                + "ФАП Аэродромы (старый): Глава 2. Лётное поле Совпадений: 1\n", rows(search(startMain(), "осматрива")));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("docsToSearchArray", "2-").apply();
        assertEquals("ФАП Аэродромы (старый): Глава 2. Лётное поле Совпадений: 1\n", rows(search(startMain(), "осматрива")));
    }

    /**
     * A free user's results leave out the premium document, which appears with 2 matches once the
     * ad-free app is installed.
     */
    @Test
    public void premiumDocumentsAreSearchedOnlyForAPremiumUser() {
        assertEquals("ФАП Аэродромы: Глава 1. Общие положения Совпадений: 1\n"
                + "ФАП Аэродромы (старый): Глава 1. Общие положения Совпадений: 1\n", rows(search(startMain(), "аэродром")));

        installAdFreeApp();
        assertTrue(rows(search(startMain(), "аэродром")).contains("ФАП Полёты: Глава 1. Предполётная подготовка Совпадений: 2\n"));
    }

    /**
     * Content's search covers only its own document and lists every chapter with matches. Tapping
     * the second row opens chapter 3 with the query passed as findword.
     */
    @Test
    public void searchInOneDocument() {
        Content content = DocumentsTest.openContents(0);
        ListView results = search(content, "полос");

        assertEquals("ФАП Аэродромы: Глава 2. Лётное поле Совпадений: 4\n"
                + "ФАП Аэродромы: Глава 3. Светосигнальное оборудование Совпадений: 1\n", rows(results));
        tapRow(results, 1);
        Intent open = shadowOf(content).getNextStartedActivity();
        assertEquals(3, open.getIntExtra("group_num", -1));
        assertEquals("полос", open.getStringExtra("findword"));
    }

    /**
     * Calls the reader's WebViewClient.onPageFinished by hand, as Robolectric loads no page, then
     * runs the main looper so any work posted in response follows.
     */
    static void finishLoading(Activity browser) {
        textWebView web = browser.findViewById(R.id.text_TextView);
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        idle();
    }

    /**
     * Works only under the RecordingWebView shadow set in this class's Config; otherwise the cast
     * fails.
     */
    static java.util.List<String> scripts(Activity browser) {
        return ((RecordingWebView) Shadow.extract(browser.findViewById(R.id.text_TextView))).scripts;
    }

    /**
     * In a chapter, the next button first runs the highlight script and then HighlightNext. A
     * second press with the same query only steps to the next match.
     */
    @Test
    public void searchInAChapterHighlightsStepsAndRemembersTheQuery() {
        Content content = DocumentsTest.openContents(0);
        tapRow(content.findViewById(R.id.content_list), 2);
        tapRow(content.findViewById(R.id.content_list), 3);
        TextBrowser browser = (TextBrowser) next(content);
        RelativeLayout panel = browser.findViewById(R.id.toolbar_search_panel);

        tap(browser, R.id.toolbar_search_btn);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((EditText) browser.findViewById(R.id.text_edit)).setText("полос");
        tap(browser, R.id.text_right);
        assertTrue(String.join("\n", scripts(browser)).contains("html = html.replace(/полос/gi,'<font class=founded_word>полос</font>'); object.innerHTML = html;"));
        assertEquals("javascript:HighlightNext();", scripts(browser).get(scripts(browser).size() - 1));
        int run = scripts(browser).size();
        tap(browser, R.id.text_right);
        assertEquals(java.util.List.of("javascript:HighlightNext();"), scripts(browser).subList(run, scripts(browser).size()));

        // another query is searched on the chapter loaded again
        ((EditText) browser.findViewById(R.id.text_edit)).setText("дорожк");
        tap(browser, R.id.text_right);
        finishLoading(browser);
        assertTrue(String.join("\n", scripts(browser)).contains("html = html.replace(/дорожк/gi,"));

        tap(browser, R.id.toolbar_search_btn);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        tap(browser, R.id.toolbar_search_btn);
        assertEquals("дорожк", ((EditText) browser.findViewById(R.id.text_edit)).getText().toString());
    }
}
