/*
 * Tests how the main document list reacts to taps, long presses and stored preferences. Each test
 * starts a fresh main screen, sometimes after writing preferences first, and finds its lists by
 * id. It then checks the rows, the dialogs, the intent the activity started and the preferences it
 * wrote. A helper opens a chapter and leaves the reader, so the next start has a last place to
 * offer.
 */
package com.nortania.fap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Favourites and hiding, outdated documents, the premium lock and the last document. */
public class DocumentListTest extends AppTest {

    /**
     * Returns one of the main screen's lists: main_list for all documents or fav_list for
     * favourites.
     */
    static ListView list(MainActivity main, int id) {
        return main.findViewById(id);
    }

    /**
     * A long press on row 3 opens a menu with the document's full title and an add button. After
     * adding, the separate favourites list appears with that one row. A second start reads the
     * favourite back and colours its main-list row with colorFavItem. Removing it hides the
     * favourites list and leaves the favorite preference empty rather than unset, which the
     * default of x would reveal.
     */
    @Test
    public void aLongPressAddsToAndRemovesFromTheFavourites() {
        MainActivity main = startMain();
        longPressRow(list(main, R.id.main_list), 3);
        AlertDialog menu = dialog();
        assertEquals("Правила технического обслуживания воздушных судов (учебный образец)", dialogText(menu, R.id.doc_info_text));
        assertEquals("Добавить в избранное", dialogText(menu, R.id.add_fav_btn));
        menu.findViewById(R.id.add_fav_btn).performClick();
        idle();

        ListView favourites = list(main, R.id.fav_list);
        assertEquals(View.VISIBLE, favourites.getVisibility());
        assertEquals(1, favourites.getAdapter().getCount());
        assertEquals("Правила технического обслуживания воздушных судов (учебный образец)", rowText(favourites, 0, R.id.text1));

        main = startMain();
        favourites = list(main, R.id.fav_list);
        assertEquals(1, favourites.getAdapter().getCount());
        TextView favourite = list(main, R.id.main_list).getAdapter().getView(3, null, list(main, R.id.main_list)).findViewById(R.id.text1);
        assertEquals(main.getResources().getColor(R.color.colorFavItem), favourite.getCurrentTextColor());

        longPressRow(favourites, 0);
        assertEquals("Убрать из избранного", dialogText(dialog(), R.id.add_fav_btn));
        dialog().findViewById(R.id.add_fav_btn).performClick();
        idle();
        assertEquals(0, favourites.getAdapter().getCount());
        assertEquals(View.GONE, favourites.getVisibility());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("favorite", "x"));
    }

    @Test
    public void favouritesStayInTheMainListWhenNotShownSeparately() {
        // With separate display switched off, a stored favourite produces no favourites list and
        // all 4 documents stay in the main list.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("favorite", "0/").putBoolean("separate_favorite", false).apply();
        MainActivity main = startMain();
        assertEquals(View.GONE, list(main, R.id.fav_list).getVisibility());
        assertEquals(4, list(main, R.id.main_list).getAdapter().getCount());
    }

    /**
     * Hiding row 0 moves the next document up to row 0 and leaves 3 rows. A fresh start still
     * shows 3, so the choice was stored.
     */
    @Test
    public void aHiddenDocumentStaysHidden() {
        MainActivity main = startMain();
        longPressRow(list(main, R.id.main_list), 0);
        dialog().findViewById(R.id.hide_btn).performClick();
        idle();
        assertEquals(3, list(main, R.id.main_list).getAdapter().getCount());
        assertEquals("Правила подготовки и выполнения полётов (учебный образец)", rowText(list(main, R.id.main_list), 0, R.id.text1));

        assertEquals(3, list(startMain(), R.id.main_list).getAdapter().getCount());
    }

    /**
     * Row 2 is outdated with a replacement: positive opens the replacement, document 0, and
     * negative opens the outdated document itself in Content.
     */
    @Test
    public void anOutdatedDocumentOffersTheOldOneItsReplacementOrHidingIt() {
        MainActivity main = startMain();
        tapRow(list(main, R.id.main_list), 2);
        assertEquals("Документ утратил силу. Вместо него \"ФАП Аэродромы\". Открыть новый документ взамен старого?",
                dialogText(dialog(), android.R.id.message));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("item", -1));

        tapRow(list(main, R.id.main_list), 2);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent old = shadowOf(main).getNextStartedActivity();
        assertEquals(Content.class.getName(), old.getComponent().getClassName());
        assertEquals(2, old.getIntExtra("item", -1));

        // Row 3 is outdated with no replacement, so its dialog hides the negative button and
        // positive opens the document.
        tapRow(list(main, R.id.main_list), 3);
        assertEquals("Документ утратил силу.", dialogText(dialog(), android.R.id.message));
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("item", -1));

        // The neutral button hides document 2, which drops the list to 3 rows and stores false
        // under b2.
        tapRow(list(main, R.id.main_list), 2);
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(3, list(main, R.id.main_list).getAdapter().getCount());
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(main).getBoolean("b2", true));
    }

    /**
     * Row 1 is a premium document and the user is free. Positive starts a chooser wrapping a mail
     * intent to the support address, and negative starts a view intent for a messenger link.
     */
    @Test
    public void aFreeUserGetsThePremiumOfferWithMailAndTelegram() {
        MainActivity main = startMain();
        tapRow(list(main, R.id.main_list), 1);
        assertTrue(dialogText(dialog(), android.R.id.message).startsWith("Документ доступен только в премиум версии приложения."));

        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto: support@mail.example", mail.getData().toString());

        tapRow(list(main, R.id.main_list), 1);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent telegram = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        assertEquals("tg://resolve?domain=example_support", telegram.getDataString());
    }

    /**
     * The ordering preferences put document 1 in row 0. Tapping that row shows the premium offer
     * and starts nothing, while row 1, now document 0, opens normally. The lock is tied to the
     * document, not to its row.
     */
    @Test
    public void thePremiumLockFollowsAMovedDocument() {
        // the order sheet's result: document 1 first, then 0
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("p0", 1).putInt("p1", 0).apply();
        MainActivity main = startMain();
        tapRow(list(main, R.id.main_list), 0);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertTrue(dialogText(dialog(), android.R.id.message).startsWith("Документ доступен только в премиум версии"));

        tapRow(list(main, R.id.main_list), 1);
        assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("item", -1));
    }

    /**
     * With the ad-free app installed, the same row opens Content for document 1 instead of showing
     * the offer.
     */
    @Test
    public void aPremiumUserOpensAPremiumDocument() {
        installAdFreeApp();
        MainActivity main = startMain();
        tapRow(list(main, R.id.main_list), 1);

        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Content.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("item", -1));
    }

    /** Reads chapter 3 of document 0 at the given offset and leaves the reader. */
    static void read(int scroll) {
        // Contents row 3 is chapter 3 of document 0.
        Content content = DocumentsTest.openContents(0);
        tapRow(content.findViewById(R.id.content_list), 3);
        // The reader is built directly from the started intent so the test can pause and stop it,
        // which is when the last place is expected to be stored.
        ActivityController<TextBrowser> reader = Robolectric.buildActivity(TextBrowser.class,
                shadowOf(content).getNextStartedActivity()).setup();
        reader.get().findViewById(R.id.text_TextView).scrollTo(0, scroll);
        reader.pause().stop();
    }

    /**
     * The next start offers the last document, and positive reopens the reader straight at chapter
     * 3 with the scroll of 240 passed as scrollto.
     */
    @Test
    public void theNextStartOffersToReturnToTheLastDocument() {
        read(240);
        MainActivity main = startMain();
        AlertDialog back = dialog();
        assertEquals("ФАП Аэродромы", dialogText(back, R.id.LastDialogDoc));
        press(back, DialogInterface.BUTTON_POSITIVE);

        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TextBrowser.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("item", -1));
        assertEquals(3, open.getIntExtra("group_num", -1));
        assertEquals(240, open.getIntExtra("scrollto", -1));
    }

    /**
     * Dialog identity shows whether a start showed a new dialog: the latest dialog stays the same
     * object when none was shown. Neutral forgets the last place, so the next start asks nothing
     * until the user reads again. Negative stops the offer, so even after reading again no dialog
     * appears.
     */
    @Test
    public void cancelForgetsTheLastDocumentAndNeverAgainStopsAsking() {
        read(0);
        startMain();
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog shown = dialog();
        startMain();
        assertTrue(dialog() == shown);

        read(0);
        startMain();
        assertTrue(dialog() != shown);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        shown = dialog();
        read(0);
        startMain();
        assertTrue(dialog() == shown);
    }
}
