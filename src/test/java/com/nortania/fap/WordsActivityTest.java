/*
 * Opens the glossary from the main menu and checks its web page: each of the 28 letter buttons
 * reloads the page with one anchor before the first term starting with that letter, the page
 * client then jumps to that anchor, and typing in the search field places the anchor at the
 * matching term.
 */
package com.nortania.fap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** The glossary. */
public class WordsActivityTest extends AppTest {

    static WordsActivity openGlossary() {
        MainActivity main = startMain();
        tap(main, R.id.menu_item_terms);
        return (WordsActivity) next(main);
    }

    static ShadowWebView web(WordsActivity words) {
        return shadowOf((textWebView) words.findViewById(R.id.w_TextView));
    }

    @Test
    public void eachLetterJumpsToTheFirstTermThatStartsWithIt() {
        WordsActivity words = openGlossary();
        String page = web(words).getLastLoadData().data;
        assertTrue(page.startsWith("<html>") && page.contains("<p><strong>Авиационное событие</strong>") && page.endsWith("</body></html>\n"));

        // The buttons are found by their resource names, from w_1 to w_28.
        for (int i = 1; i <= 28; i++) {
            Button letter = words.findViewById(words.getResources().getIdentifier("w_" + i, "id", words.getPackageName()));
            letter.performClick();
            String html = web(words).getLastLoadData().data;
            assertTrue(letter.getText().toString(), html.contains("<a name=\"anchor\"></a><p><strong>" + letter.getText()));
            // One anchor splits the page into two pieces, so the count is one.
            assertEquals(1, html.split("name=\"anchor\"").length - 1);
        }
        // the page finishes loading: the client jumps to the anchor
        web(words).getWebViewClient().onPageFinished(words.findViewById(R.id.w_TextView), "about:blank");
        assertEquals("about:blank#anchor", web(words).getLastLoadedUrl());
    }

    @Test
    public void typingATermJumpsToIt() {
        WordsActivity words = openGlossary();
        tap(words, R.id.toolbar_search_btn);
        ((EditText) words.findViewById(R.id.text_edit)).setText("центровка");

        assertTrue(web(words).getLastLoadData().data.contains("<a name=\"anchor\"></a><p><strong>Центровка</strong>"));
    }
}
