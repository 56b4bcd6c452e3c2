/*
 * Shows an HTML document, built from three asset files, in a textWebView and restyles it from
 * shared preferences. It also scrolls to the entry whose bold paragraph start matches the text of
 * one of 28 buttons or the typed search text. OpenDoc fills MainString once. FormatDoc then
 * snapshots it into InitialString, substitutes fixed template strings with preference values,
 * optionally inserts an anchor, and loads the result. Every jump and every settings refresh first
 * resets MainString from InitialString, so the substitutions always run against the unstyled,
 * anchor-free template. A fresh WebViewClient plus the wasScrolledToChild flag turn the next page
 * load into a single reload at "#anchor".
 */
package com.nortania.fap;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.util.regex.Pattern;

public class WordsActivity extends AppCompatActivity {

    /**
     * The HTML as most recently formatted and handed to the WebView; FormatDoc rewrites it in
     * place.
     */
    String MainString;
    /**
     * Copy of MainString taken by FormatDoc before any substitution or anchor insertion, so
     * restoring from it gives back the original template text.
     */
    String InitialString;
    textWebView MainText;
    SharedPreferences sp;
    Context ctx;

    RelativeLayout Panel;
    Animation PanelAnimationUp;
    Animation PanelAnimationDown;
    /**
     * Refreshed from the ScrollToHide preference on every onStart, defaulting to true.
     */
    Boolean scrollToHide;

    /**
     * Overwritten from the night_mode preference by each FormatDoc call, so the check at the end
     * of onCreate sees the stored setting, not this initial false.
     */
    Boolean EnableNightMode = false;
    /**
     * Set true once the "#anchor" reload has been issued; while it is false and ChildNum is
     * non-empty, FormatDoc inserts the anchor and the page-finished handler reloads once.
     */
    Boolean wasScrolledToChild = false;

    /**
     * HTML prefix to locate in the document; the empty string means no anchor is inserted.
     */
    String ChildNum = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word);
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        // Also keeps the application context in ctx, which FormatDoc uses to read color state
        // lists.
        sp = PreferenceManager.getDefaultSharedPreferences(this.ctx = getApplicationContext());

        Panel = (RelativeLayout) findViewById(R.id.toolbar_search_panel);
        // The search panel starts hidden; the search button and onBackPressed toggle it with the
        // two slide animations.
        Panel.setVisibility(View.INVISIBLE);

        // Slides the panel 100 px upward over 200 ms; played when hiding it.
        PanelAnimationUp = new TranslateAnimation(0, 0, 0, -100);
        PanelAnimationUp.setDuration(200);
        PanelAnimationUp.setInterpolator(this, android.R.anim.linear_interpolator);

        // Slides the panel from 100 px above back to its place over 200 ms; played when showing
        // it.
        PanelAnimationDown = new TranslateAnimation(0, 0, -100, 0);
        PanelAnimationDown.setDuration(200);
        PanelAnimationDown.setInterpolator(this, android.R.anim.linear_interpolator);

        ImageView go_back = (ImageView) findViewById(R.id.toolbar_go_back);
        go_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView search = (ImageView) findViewById(R.id.toolbar_search_btn);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Panel.getVisibility() == View.INVISIBLE) {
                    Panel.setVisibility(View.VISIBLE);
                    Panel.startAnimation(PanelAnimationDown);
                } else {
                    Panel.startAnimation(PanelAnimationUp);
                    Panel.setVisibility(View.INVISIBLE);
                    Panel.setTag(null);
                }
            }
        });

        EditText text_search = (EditText) findViewById(R.id.text_edit);
        text_search.addTextChangedListener(new TextWatcher() {
                                               @Override
                                               public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                                               @Override
                                               public void onTextChanged(CharSequence s, int start, int before, int count) {}
                                               @Override
                                               public void afterTextChanged(Editable s) {
                                                   // Empty text is ignored, so clearing the field keeps
                                                   // the current page, and the substring call below
                                                   // never sees an empty string.
                                                   if (s.length() > 0) {
                                                       wasScrolledToChild = false;
                                                       // The first onPageFinished after FormatDoc's
                                                       // loadData reloads the same URL with "#anchor"
                                                       // appended. The flag stops the reload's own
                                                       // onPageFinished from looping.
                                                       MainText.setWebViewClient(new WebViewClient() {
                                                           @Override
                                                           public void onPageFinished(WebView view, String url) {
                                                               if (!wasScrolledToChild) {
                                                                   view.loadUrl(url + "#anchor");
                                                                   wasScrolledToChild = true;
                                                               }
                                                           }
                                                       });
                                                       String str = s.toString();
                                                       // Upper-cases only the first character, e.g. "abc"
                                                       // becomes "Abc", so ChildNum becomes
                                                       // "<p><strong>Abc".
                                                       str = str.substring(0, 1).toUpperCase() + str.substring(1);
                                                       ChildNum = "<p><strong>" + str;
                                                       // Restores the unformatted, anchor-free template so
                                                       // FormatDoc's substitutions match again and only one
                                                       // anchor exists.
                                                       MainString = InitialString;
                                                       FormatDoc();
                                                   }
                                               }
                                           }
        );
        // Assigned after the text watcher is registered; the watcher only uses MainText when the
        // text changes, which is later.
        MainText = (textWebView) findViewById(R.id.w_TextView);
        MainText.getSettings().setEnableSmoothTransition(true);
        MainText.getSettings().setDefaultTextEncodingName("utf-8");

        // Loads the template first; FormatDoc needs MainString to be non-null.
        OpenDoc();
        FormatDoc();
        View.OnClickListener go_to_child = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wasScrolledToChild = false;
                MainText.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (!wasScrolledToChild) {
                            view.loadUrl(url + "#anchor");
                            wasScrolledToChild = true;
                        }
                    }
                });
                // Button text "X" gives the prefix "<p><strong>X"; the anchor goes before the
                // first paragraph starting with it.
                ChildNum = "<p><strong>" + ((Button) v).getText();
                MainString = InitialString;
                FormatDoc();
            }
        };
        // All of w_1 to w_28 must exist and be Buttons: FormatDoc looks each one up by name, and
        // the night-mode block below casts each one.
        findViewById(R.id.w_1).setOnClickListener(go_to_child);
        findViewById(R.id.w_2).setOnClickListener(go_to_child);
        findViewById(R.id.w_3).setOnClickListener(go_to_child);
        findViewById(R.id.w_4).setOnClickListener(go_to_child);
        findViewById(R.id.w_5).setOnClickListener(go_to_child);
        findViewById(R.id.w_6).setOnClickListener(go_to_child);
        findViewById(R.id.w_7).setOnClickListener(go_to_child);
        findViewById(R.id.w_8).setOnClickListener(go_to_child);
        findViewById(R.id.w_9).setOnClickListener(go_to_child);
        findViewById(R.id.w_10).setOnClickListener(go_to_child);
        findViewById(R.id.w_11).setOnClickListener(go_to_child);
        findViewById(R.id.w_12).setOnClickListener(go_to_child);
        findViewById(R.id.w_13).setOnClickListener(go_to_child);
        findViewById(R.id.w_14).setOnClickListener(go_to_child);
        findViewById(R.id.w_15).setOnClickListener(go_to_child);
        findViewById(R.id.w_16).setOnClickListener(go_to_child);
        findViewById(R.id.w_17).setOnClickListener(go_to_child);
        findViewById(R.id.w_18).setOnClickListener(go_to_child);
        findViewById(R.id.w_19).setOnClickListener(go_to_child);
        findViewById(R.id.w_20).setOnClickListener(go_to_child);
        findViewById(R.id.w_21).setOnClickListener(go_to_child);
        findViewById(R.id.w_22).setOnClickListener(go_to_child);
        findViewById(R.id.w_23).setOnClickListener(go_to_child);
        findViewById(R.id.w_24).setOnClickListener(go_to_child);
        findViewById(R.id.w_25).setOnClickListener(go_to_child);
        findViewById(R.id.w_26).setOnClickListener(go_to_child);
        findViewById(R.id.w_27).setOnClickListener(go_to_child);
        findViewById(R.id.w_28).setOnClickListener(go_to_child);

        // EnableNightMode already holds the preference here, because FormatDoc ran above.
        if (EnableNightMode) {
            ((Button) findViewById(R.id.w_1)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_2)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_3)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_4)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_5)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_6)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_7)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_8)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_9)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_10)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_11)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_12)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_13)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_14)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_15)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_16)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_17)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_18)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_19)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_20)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_21)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_22)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_23)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_24)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_25)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_26)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_27)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
            ((Button) findViewById(R.id.w_28)).setTextColor(getResources().getColor(R.color.colorButtonsWords));
        }
    }

    /**
     * Concatenates start.html, terms.html and end.html from assets into MainString. On any
     * exception it prints the stack trace, shows a short toast, and leaves MainString unchanged.
     */
    void OpenDoc() {
        try {
            AssetManager assManager = getAssets();

            InputStream is = assManager.open("start.html");
            // Sizes each buffer with available() and fills it with one read; new String decodes
            // with the platform default charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            String start = new String(buffer);
            is.close();

            is = assManager.open("terms.html");
            size = is.available();
            byte[] buffer2 = new byte[size];
            is.read(buffer2);
            String terms = new String(buffer2);
            is.close();

            is = assManager.open("end.html");
            size = is.available();
            byte[] buffer3 = new byte[size];
            is.read(buffer3);
            String end = new String(buffer3);
            is.close();

            // Assets are joined in the order start, terms, end with no separator.
            MainString = start + terms + end;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this,
                    "Кажется, что-то пошло не так", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStart() {
        // Runs every time the activity becomes visible, so preference changes made elsewhere are
        // picked up on return.
        scrollToHide = sp.getBoolean("ScrollToHide", true);
        // The needupdate preference triggers one reformat and is then cleared, so later starts
        // skip the reload until it is set again.
        if (sp.getBoolean("needupdate", false)) {
            // Restores the unformatted text so the placeholders match the new settings.
            MainString = InitialString;
            FormatDoc();
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("needupdate", false);
            editor.apply();
        }
        super.onStart();
    }

    /**
     * Maps the textSize, interval and padding preference codes to CSS values and picks day or
     * night colors for the page and the 28 buttons. It applies these by plain string replacement,
     * inserts the anchor if one is pending, and loads the HTML.
     */
    void FormatDoc() {
        // Defaults when unset are text size "2", interval "0" and padding "3". A code outside the
        // listed ones leaves the value empty, so the replacement writes, for example, "font-size:
        // " with nothing after it.
        String TextSize = sp.getString("textSize", "2");
        String Interval = sp.getString("interval", "0");
        String Padding = sp.getString("padding", "3");
        EnableNightMode = sp.getBoolean("night_mode", false);
        String Size = "";
        String Inter = "";
        String Pad = "";
        if (TextSize.equals("0")) Size = getString(R.string.text_size1);
        if (TextSize.equals("1")) Size = getString(R.string.text_size2);
        if (TextSize.equals("2")) Size = getString(R.string.text_size3);
        if (TextSize.equals("3")) Size = getString(R.string.text_size4);

        // Example: interval "2" gives "24px", turning "line-height: 20px" into "line-height:
        // 24px".
        if (Interval.equals("0")) Inter = "20px";
        if (Interval.equals("1")) Inter = "22px";
        if (Interval.equals("2")) Inter = "24px";
        if (Interval.equals("3")) Inter = "26px";
        if (Interval.equals("4")) Inter = "28px";

        // Example: padding "3" gives "8", which rewrites "margin: 8" to itself.
        if (Padding.equals("0")) Pad = "0";
        if (Padding.equals("1")) Pad = "4";
        if (Padding.equals("2")) Pad = "6";
        if (Padding.equals("3")) Pad = "8";
        if (Padding.equals("4")) Pad = "12";

        // Snapshot taken before any replacement, so InitialString keeps the template strings that
        // the replacements below search for.
        InitialString = MainString;

        //NIGHT MODE SETTINGS
        if (EnableNightMode == true) {
            // Night mode writes the colorBackground string into text color and colorBlackText into
            // the page background, swapping the day pairing.
            MainString = MainString.replace("color:black", "color:" + getString(R.string.colorBackground));
            MainString = MainString.replace("bgcolor=\"white\"", "bgcolor=\"" + getString(R.string.colorBlackText) + "\"");
            findViewById(R.id.w_Background).setBackgroundColor(getResources().getColor(R.color.colorBlackText));
            findViewById(R.id.w_w_back).setBackgroundColor(getResources().getColor(R.color.colorBlackText));
            // Loops i from 1 to 28 and finds each button id by the name "w_" + i. From Lollipop
            // on, it tints the background; before that, it replaces the background with a flat
            // color.
            for (int i = 1; i < 29; ++i) {
                int widId = getResources().getIdentifier("w_" + i, "id", getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) findViewById(widId).setBackgroundTintList(ctx.getResources().getColorStateList(R.color.colorButtonsWordsDark));
                else findViewById(widId).setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonsWordsDark));
            }
        } else {
            // Day branch: the same replacements and button loop, with the day colors.
            MainString = MainString.replace("color:black", "color:" + getString(R.string.colorText));
            MainString = MainString.replace("bgcolor=\"white\"", "bgcolor=\"" + getString(R.string.colorBackground) + "\"");
            findViewById(R.id.w_Background).setBackgroundColor(getResources().getColor(R.color.colorBackground));
            findViewById(R.id.w_w_back).setBackgroundColor(getResources().getColor(R.color.colorBackground));
            for (int i = 1; i < 29; ++i) {
                int widId = getResources().getIdentifier("w_" + i, "id", getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) findViewById(widId).setBackgroundTintList(ctx.getResources().getColorStateList(R.color.colorButtonsWords));
                else findViewById(widId).setBackgroundColor(ContextCompat.getColor(this, R.color.colorButtonsWords));
            }
        }
        //NIGHT MODE SETTINGS
        MainString = MainString.replace("font-size: 15pt", "font-size: " + Size);
        // String.replace changes every occurrence, and only exact template text such as
        // "line-height: 20px" matches, so a template that spells these differently is left
        // unstyled.
        MainString = MainString.replace("line-height: 20px", "line-height: " + Inter);
        MainString = MainString.replace("margin: 8", "margin: " + Pad);
        // Pattern.quote makes characters in the button or search text match literally. Only the
        // first match gets the anchor, and if nothing matches the HTML is unchanged and the
        // "#anchor" reload stays at the top.
        if (!wasScrolledToChild && !ChildNum.equals("")) {
            MainString = MainString.replaceFirst(Pattern.quote(ChildNum), "<a name=\"anchor\"></a>" + ChildNum);
            // The charset travels in the MIME type, and the encoding argument is null.
            MainText.loadData(MainString, "text/html; charset=utf-8", null);
        } else MainText.loadData(MainString, "text/html; charset=utf-8", null);
    }

    @Override
    public void onBackPressed() {
        // While the search panel is visible, back hides it with the upward slide; the default back
        // action runs only when the panel is already hidden.
        if (Panel.getVisibility() == View.VISIBLE) {
            Panel.startAnimation(PanelAnimationUp);
            Panel.setVisibility(View.INVISIBLE);
        } else super.onBackPressed();
    }
}
