/*
 * Tests bookmarks end to end through real activities. One helper opens document 0's contents,
 * steps the reader to chapter 2, scrolls, and saves a bookmark through the two dialogs the
 * bookmark button shows. Another helper starts a fresh main screen and follows its bookmarks menu
 * item. The tests read the rows of the Bookmarks list, tap them to inspect the intent started, and
 * drive the rename, delete and wipe dialogs. They reopen the screen to check that each change was
 * stored.
 */
package com.nortania.fap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Bookmarks: made in the reader, listed, opened, renamed and deleted in Bookmarks. */
public class BookmarksTest extends AppTest {

    /**
     * Depth-first search for the first EditText in a view tree, returning null when there is none.
     * The name dialog's field is found by type rather than by id.
     */
    static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens chapter 2 of document 0 and saves a bookmark there under the given name. */
    static TextBrowser bookmark(String name, int scroll) {
        // Contents row 0 is the group showing the document's name. Tapping it opens the reader on
        // chapter 1, and fabNext then moves to chapter 2.
        Content content = DocumentsTest.openContents(0);
        tapRow(content.findViewById(R.id.content_list), 0);
        TextBrowser browser = (TextBrowser) next(content);
        tap(browser, R.id.fabNext);
        // The scroll is set before saving so the stored position can be compared after reopening,
        // as the first test does with 120.
        browser.findViewById(R.id.text_TextView).scrollTo(0, scroll);
        tap(browser, R.id.fabBook);
        // The first dialog's positive button makes a new bookmark. Its negative button instead
        // lists existing bookmarks to replace, as the replacement test uses.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The name is typed into the second dialog, which is now the latest one, and its positive
        // button saves.
        field(dialog().getWindow().getDecorView()).setText(name);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        return browser;
    }

    /**
     * Starts a fresh main screen and opens Bookmarks through its menu item, so each call reads the
     * stored bookmarks anew.
     */
    static Bookmarks openBookmarks() {
        MainActivity main = startMain();
        tap(main, R.id.menu_item_bookmarks);
        return (Bookmarks) next(main);
    }

    /**
     * The bookmark saved second with an empty name shows the chapter title in its row, while row
     * 0's second line is the document's short name. The intent carries the document as item and
     * the chapter as group_num. The scroll of 120 is checked only after the page reports it has
     * finished loading.
     */
    @Test
    public void aBookmarkIsSavedListedAndOpensAtItsPlace() {
        bookmark("Полоса", 120);
        bookmark("", 0);
        Bookmarks bookmarks = openBookmarks();
        ListView list = bookmarks.findViewById(R.id.book_list);

        assertEquals(View.INVISIBLE, bookmarks.findViewById(R.id.bookmarks_no_items).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("ФАП Аэродромы", rowText(list, 0, R.id.text2));
        assertEquals("Полоса", rowText(list, 0, R.id.text1));
        assertEquals("Глава 2. Лётное поле", rowText(list, 1, R.id.text1));

        tapRow(list, 0);
        Intent open = shadowOf(bookmarks).peekNextStartedActivity();
        assertEquals(0, open.getIntExtra("item", -1));
        assertEquals(2, open.getIntExtra("group_num", -1));
        TextBrowser browser = (TextBrowser) next(bookmarks);
        assertTrue(DocumentsTest.page(browser).contains("<h3>Глава 2. Лётное поле</h3>"));
        SearchTest.finishLoading(browser);
        assertEquals(120, browser.findViewById(R.id.text_TextView).getScrollY());
    }

    /**
     * A row for document 9, which has no header, is inserted straight into the table ahead of a
     * real bookmark. The real one must still sit at row 1 and open document 0, so the row that
     * lacks a header does not shift the other rows onto the wrong document.
     */
    @Test
    public void aBookmarkOfADocumentWithoutAHeaderKeepsTheOtherRowsInPlace() {
        ContentValues orphan = new ContentValues();
        orphan.put("docnum", 9);
        orphan.put("groupnum", 1);
        orphan.put("childnum", "");
        orphan.put("grouptext", "Без документа");
        orphan.put("scrollpos", 0);
        new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("bookmarks", null, orphan);
        bookmark("Полоса", 0);
        Bookmarks bookmarks = openBookmarks();
        ListView list = bookmarks.findViewById(R.id.book_list);

        assertEquals("Полоса", rowText(list, 1, R.id.text1));
        tapRow(list, 1);
        assertEquals(0, shadowOf(bookmarks).getNextStartedActivity().getIntExtra("item", -1));
    }

    /**
     * After the first bookmark at chapter 2, the reader moves to chapter 3. The negative button
     * then opens a list of existing names, and tapping the first replaces that bookmark in place.
     * The count stays 1, and the bookmark now opens chapter 3.
     */
    @Test
    public void aBookmarkCanBeReplacedWithThePlaceBeingRead() {
        TextBrowser browser = bookmark("Первая", 0);
        tap(browser, R.id.fabNext);
        tap(browser, R.id.fabBook);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog choose = dialog();
        assertEquals("Первая", choose.getListView().getAdapter().getItem(0));
        tapRow(choose.getListView(), 0);

        Bookmarks bookmarks = openBookmarks();
        ListView list = bookmarks.findViewById(R.id.book_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Первая", rowText(list, 0, R.id.text1));
        tapRow(list, 0);
        assertEquals(3, shadowOf(bookmarks).getNextStartedActivity().getIntExtra("group_num", -1));
    }

    /**
     * Starts with an empty table, so the empty-state view is visible.
     */
    @Test
    public void bookmarksAreRenamedDeletedAndWipedWithTheEmptyStateShown() {
        assertEquals(View.VISIBLE, openBookmarks().findViewById(R.id.bookmarks_no_items).getVisibility());
        bookmark("Раз", 0);
        bookmark("Два", 0);
        bookmark("Три", 0);
        Bookmarks bookmarks = openBookmarks();
        ListView list = bookmarks.findViewById(R.id.book_list);

        // A row's delete_bookmark button opens a dialog whose field and negative button rename the
        // bookmark.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete_bookmark).performClick();
        field(dialog().getWindow().getDecorView()).setText("Один");
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Один", rowText(list, 0, R.id.text1));

        // The positive button leads to a confirmation naming the bookmark; confirming removes row
        // 1 and moves the third bookmark up.
        list.getAdapter().getView(1, null, list).findViewById(R.id.delete_bookmark).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Удалить закладку \"Два\"?", dialogText(dialog(), androidx.appcompat.R.id.alertTitle));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Три", rowText(list, 1, R.id.text1));

        // The reopened screen shows that both changes were stored, and the toolbar wipe empties
        // the shown list and the table alike.
        bookmarks = openBookmarks();
        list = bookmarks.findViewById(R.id.book_list);
        assertEquals("Один", rowText(list, 0, R.id.text1));
        assertEquals("Три", rowText(list, 1, R.id.text1));
        tap(bookmarks, R.id.toolbar_wipe_bookmarks);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.bookmarks_no_items).getVisibility());
        assertEquals(0, ((ListView) openBookmarks().findViewById(R.id.book_list)).getAdapter().getCount());
    }
}
