package com.nortania.fap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Reading settings, list settings, account and contact, and the ad banner. */
public class SettingsTest extends AppTest {

    /**
     * Set by each openSettings and read by back; a second openSettings replaces it with a fresh
     * main screen.
     */
    ActivityController<MainActivity> main;

    /**
     * Main is paused and stopped after the tap because the started settings screen covers it, and
     * back needs it stopped to restart it; the cast fails unless the menu item starts
     * SettingsActivity.
     */
    SettingsActivity openSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        tap(main.get(), R.id.menu_item_settings);
        main.pause().stop();
        return (SettingsActivity) next(main.get());
    }

    /** Leaves the settings as the back button does and brings the main screen back. */
    MainActivity back(SettingsActivity settings) {
        // The back press finishes settings with its result, and idle runs what it posted before
        // the result is read.
        settings.onBackPressed();
        idle();
        // Settings was started for a result, so its intent waits in main's for-result queue, and
        // receiveResult matches the result to that intent.
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // Restart comes before the result and resume after it, the order in which Android calls
        // onRestart, onActivityResult and onResume.
        main.restart();
        shadowOf(main.get()).receiveResult(started, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        main.resume();
        idle();
        return main.get();
    }

    /**
     * The store the settings screen writes to, as the tests below show by reading each value here
     * after a tap.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Opens the dialog behind button, ticks radio in it and confirms with the positive button;
     * dialog() is asked twice for the dialog that tap opened.
     */
    static void choose(SettingsActivity settings, int button, int radio) {
        tap(settings, button);
        ((RadioButton) dialog().findViewById(radio)).setChecked(true);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void theReadingSettingsAreStoredAndApplied() {
        SettingsActivity settings = openSettings();
        tap(settings, R.id.settings_font);
        // Before anything is stored, the font dialog has its third choice ticked.
        assertTrue(((RadioButton) dialog().findViewById(R.id.settings_font_r3)).isChecked());
        // Cancel closes the dialog without a choice, so the next choose opens a fresh one.
        dialog().cancel();
        choose(settings, R.id.settings_font, R.id.settings_font_r1);
        choose(settings, R.id.settings_spacing, R.id.settings_spacing_r5);
        choose(settings, R.id.settings_margins, R.id.settings_margin_r1);
        // Each value is the ticked radio's position minus one: font r1 gives "0", spacing r5 gives
        // "4" and margin r1 gives "0".
        assertEquals("0", prefs().getString("textSize", ""));
        assertEquals("4", prefs().getString("interval", ""));
        assertEquals("0", prefs().getString("padding", ""));
        back(settings);

        tap(main.get(), R.id.menu_item_terms);
        WordsActivity words = (WordsActivity) next(main.get());
        // The stored values become page CSS: textSize "0" gives 12pt, interval "4" gives a 28px
        // line height and padding "0" gives a 0px margin.
        assertTrue(WordsActivityTest.web(words).getLastLoadData().data.contains("font-size: 12pt; line-height: 28px; margin: 0px;"));
        // The same CSS must reach a document page too: row 0 of the main list opens its contents,
        // and row 1 of those opens the page.
        tapRow(main.get().findViewById(R.id.main_list), 0);
        Content content = (Content) next(main.get());
        tapRow(content.findViewById(R.id.content_list), 1);
        assertTrue(DocumentsTest.page(next(content)).contains("font-size: 12pt; line-height: 28px; margin: 0px;"));
    }

    /**
     * A down at y 300 and moves to 200 and 100 over 100 ms drag the content up, which scrolls the
     * text down; idle runs what the touch posted.
     */
    static void scrollDown(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 100, 0));
        idle();
    }

    @Test
    public void theButtonsHideOnScrollUnlessTurnedOff() {
        // ScrollToHide is unset here, so the reader uses its default and hides the buttons on
        // scroll.
        Content content = DocumentsTest.openContents(0);
        tapRow(content.findViewById(R.id.content_list), 1);
        Intent read = shadowOf(content).getNextStartedActivity();
        Activity browser = start(TextBrowser.class, read);
        scrollDown(browser.findViewById(R.id.text_TextView));
        assertTrue(((FloatingActionButton) browser.findViewById(R.id.fabNext)).isOrWillBeHidden());

        SettingsActivity settings = openSettings();
        // One tap turns the switch off; the check reads with a default of true, so false proves
        // the value was written.
        tap(settings, R.id.settings_hide_buttons);
        assertFalse(prefs().getBoolean("ScrollToHide", true));
        // A new reader started from the same intent reads the preference again.
        browser = start(TextBrowser.class, read);
        scrollDown(browser.findViewById(R.id.text_TextView));
        assertFalse(((FloatingActionButton) browser.findViewById(R.id.fabNext)).isOrWillBeHidden());
    }

    @Test
    public void nightModeRestylesTheScreens() {
        // The glossary is stopped before night mode is turned on, so it stands for a screen left
        // in the background.
        ActivityController<WordsActivity> glossary = Robolectric.buildActivity(WordsActivity.class).setup();
        glossary.pause().stop();
        SettingsActivity settings = openSettings();
        tap(settings, R.id.toolbar_nightBtn);
        assertTrue(prefs().getBoolean("night_mode", false));
        // a glossary kept open restyles its page when it comes back
        glossary.restart();
        assertTrue(WordsActivityTest.web(glossary.get()).getLastLoadData().data.contains("bgcolor=\"#121212\""));
        // Each screen's background below must equal this dark colour.
        int dark = settings.getResources().getColor(R.color.colorBackground_dark);
        assertEquals(dark, ((ColorDrawable) settings.findViewById(R.id.settings_background).getBackground()).getColor());

        MainActivity main = back(settings);
        assertEquals(dark, ((ColorDrawable) main.findViewById(R.id.Rel_Main).getBackground()).getColor());
        ListView list = main.findViewById(R.id.main_list);
        // In night mode the row text takes the day background colour.
        assertEquals(main.getResources().getColor(R.color.colorBackground), list.getAdapter().getView(0, null, list).<android.widget.TextView>findViewById(R.id.text1).getCurrentTextColor());
        // The bookmarks screen and the contents screen opened from row 0 take the dark background
        // as well.
        tap(main, R.id.menu_item_bookmarks);
        assertEquals(dark, ((ColorDrawable) next(main).findViewById(R.id.Rel_Book).getBackground()).getColor());
        tapRow(list, 0);
        assertEquals(dark, ((ColorDrawable) next(main).findViewById(R.id.RelBack).getBackground()).getColor());
    }

    @Test
    public void theListFollowsTheListSettings() {
        // A favourite is stored before main starts, so there is a favourites list for the
        // separate-favourites setting to hide.
        prefs().edit().putString("favorite", "3/").apply();
        SettingsActivity settings = openSettings();
        tap(settings, R.id.settings_separate_fav);
        tap(settings, R.id.settings_show_full_names);
        tap(settings, R.id.settings_docs_categories);
        tap(settings, R.id.filter_cb_4);
        // The filter string holds thirteen flags joined by dashes, as the four taps left them.
        assertEquals("1-1-1-0-1-1-0-0-0-0-1-1-1", prefs().getString("filter_string", ""));
        settings.onBackPressed();
        idle();

        MainActivity main = back(settings);
        // The favourites list is gone, three of the four documents remain, and with the full-names
        // switch tapped the first row shows the short name.
        assertEquals(View.GONE, main.findViewById(R.id.fav_list).getVisibility());
        ListView list = main.findViewById(R.id.main_list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("ФАП Полёты", rowText(list, 0, R.id.text1));
    }

    /**
     * RecyclerView creates no view holders until it is measured and laid out, and Robolectric
     * draws no frame here, so the 320 by 400 layout is done by hand for
     * findViewHolderForAdapterPosition to find rows.
     */
    static RecyclerView orderSheet(SettingsActivity settings) {
        tap(settings, R.id.settings_showing_docs);
        RecyclerView order = settings.findViewById(R.id.settings_recycle_view);
        order.measure(0, 0);
        order.layout(0, 0, 320, 400);
        return order;
    }

    /** A long-press drag of one row onto another, as ItemTouchHelper reports it. */
    static void drag(RecyclerView order, int from, int to) {
        // Both positions must be laid out, or findViewHolderForAdapterPosition returns null.
        new ItemDragDropCallback((RecyclerListAdapter) order.getAdapter()).onMove(order,
                order.findViewHolderForAdapterPosition(from), order.findViewHolderForAdapterPosition(to));
    }

    @Test
    public void theDocumentOrderAndVisibilityFollowTheSheet() {
        SettingsActivity settings = openSettings();
        RecyclerView order = orderSheet(settings);
        // The sheet lists all four documents.
        assertEquals(4, order.getAdapter().getItemCount());
        // Moving row 0 to place 2 gives the order 1, 2, 0, 3.
        drag(order, 0, 2);
        // "all" binds every row again at its new place
        tap(settings, R.id.settings_order_all);
        // Laid out again so that the holders sit at their new positions.
        order.measure(0, 0);
        order.layout(0, 0, 320, 400);
        ((CheckBox) order.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recycler_doc)).performClick();
        tap(settings, R.id.bottomsheet_close_2);

        MainActivity main = back(settings);
        ListView list = main.findViewById(R.id.main_list);
        assertEquals(3, list.getAdapter().getCount());
        // document 1 was unticked; 0 now comes after 2
        assertEquals("Правила эксплуатации аэродромов, прежняя редакция (учебный образец)", rowText(list, 0, R.id.text1));
        assertEquals("Правила эксплуатации аэродромов (учебный образец)", rowText(list, 1, R.id.text1));
        assertEquals("Правила технического обслуживания воздушных судов (учебный образец)", rowText(list, 2, R.id.text1));

        // "all" shows every document again
        this.main.pause().stop();
        tap(this.main.get(), R.id.menu_item_settings);
        settings = (SettingsActivity) next(this.main.get());
        tap(settings, R.id.settings_showing_docs);
        tap(settings, R.id.settings_order_all);
        tap(settings, R.id.bottomsheet_close_2);
        assertEquals(4, ((ListView) back(settings).findViewById(R.id.main_list)).getAdapter().getCount());
    }

    @Test
    public void aNewOrderKeepsTheDocumentsThatAreHidden() {
        // Document 0 is hidden before the app starts.
        prefs().edit().putBoolean("b0", false).apply();
        SettingsActivity settings = openSettings();
        // The sheet still lists the hidden document: moving row 3 to place 0 gives 3, 0, 1, 2, and
        // with 0 hidden the list shows 3, 1, 2, so row 0 is document 3 and row 2 is document 2.
        drag(orderSheet(settings), 3, 0);
        tap(settings, R.id.bottomsheet_close_2);

        ListView list = back(settings).findViewById(R.id.main_list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Правила технического обслуживания воздушных судов (учебный образец)", rowText(list, 0, R.id.text1));
        assertEquals("Правила эксплуатации аэродромов, прежняя редакция (учебный образец)", rowText(list, 2, R.id.text1));
    }

    static Intent signInResult(String email, String name) {
        return new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email).putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, name);
    }

    @Test
    public void signingInShowsTheAccountAndSigningOutClearsIt() {
        SettingsActivity settings = openSettings();
        Button login = settings.findViewById(R.id.settings_login);
        tap(settings, R.id.settings_login);
        Intent signIn = shadowOf(settings).getNextStartedActivityForResult().intent;

        // A result without an e-mail makes sign-in fail: the app shows a toast and keeps the
        // sign-in label.
        shadowOf(settings).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        assertEquals("Не получилось авторизироваться", ShadowToast.getTextOfLatestToast());
        assertEquals("Авторизироваться", login.getText().toString());

        shadowOf(settings).receiveResult(signIn, Activity.RESULT_OK, signInResult("pilot@mail.example", "Иван Петров"));
        assertEquals("Иван Петров (pilot@mail.example)", login.getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_logout_btn).getVisibility());
        assertEquals("pilot@mail.example", prefs().getString("user_email", ""));

        tap(settings, R.id.settings_logout_btn);
        assertEquals("Авторизироваться", login.getText().toString());
        // The default "x" shows that sign-out writes an empty e-mail rather than leaving the key
        // unset.
        assertEquals("", prefs().getString("user_email", "x"));
        // A fresh settings screen from a new main screen still shows no account.
        assertEquals("Авторизироваться", ((Button) openSettings().findViewById(R.id.settings_login)).getText().toString());
    }

    @Test
    public void theAdsOfferAndTheContactLinksSendTheirIntents() {
        SettingsActivity settings = openSettings();
        // For a user without premium, the offer to turn off ads is shown.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_disable_ads).getVisibility());
        tap(settings, R.id.setting_disable_ads);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The started intent carries the mail intent inside EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto: contact@mail.example", mail.getDataString());
        tap(settings, R.id.setting_disable_ads);
        // Declining the offer opens the Telegram link instead.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("tg://resolve?domain=example_user", shadowOf(settings).getNextStartedActivity().getDataString());

        tap(settings, R.id.settings_write_email);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(settings).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        tap(settings, R.id.settings_write_telegram);
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
    }

    static boolean logged(String message) {
        // A prefix match, so logged("Yandex") is true for any line under the tag FAP that starts
        // with that word.
        return ShadowLog.getLogsForTag("FAP").stream().anyMatch(log -> log.msg.startsWith(message));
    }

    @Test
    public void aFreeUserGetsTheBannerAndAPremiumUserNoAdWork() {
        Intent read = new Intent().putExtra("item", 0).putExtra("group_num", 1).putExtra("child_num", "");
        // Main starts first; the reader is then started on its own with the intent.
        startMain();
        start(TextBrowser.class, read);
        assertTrue(logged("Yandex SDK initialized"));
        // The ad SDK starts and its load reports an error in this environment, which shows the
        // banner was requested.
        assertTrue(logged("Yandex Ads Error: "));

        // The log is cleared so that the next check sees only what the premium start writes.
        ShadowLog.clear();
        prefs().edit().putBoolean("PremiumUser", true).apply();
        start(TextBrowser.class, read);
        assertFalse(logged("Yandex"));
    }
}
