/*
 * Shows one chapter of a document in a WebView and lets the reader bookmark it, move between
 * chapters, search it and toggle a full-screen mode. OpenDoc builds MainString from the start.html
 * asset, the chapter row of that document's own SQLite table and the end.html asset. FormatDoc
 * then rewrites fixed style literals in that HTML from the preferences and loads it, so OpenDoc
 * must run before FormatDoc. Item, GroupNum and ChildNum select what is shown and are saved both
 * to bookmarks and, in onStop, to preferences. Search injects JavaScript that wraps matches and
 * steps through them, and gestures on the page toggle the buttons and system bars.
 */
package com.nortania.fap;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TextBrowser extends AppCompatActivity implements GestureDetector.OnGestureListener {

    /**
     * Page view, driven only through WebView calls: settings, loadData, evaluateJavascript and
     * scrolling.
     */
    textWebView MainText;
    /**
     * Item is the document number, which names its table and database ("doc" + Item); GroupNum is
     * the 1-based chapter number, used as the row _id and as the "c" + GroupNum chapter key;
     * scrolpos is a one-shot offset from the intent, applied after the first page load and then
     * reset to 0.
     */
    Integer Item,GroupNum,scrolpos,GestureFeel,CurrentSearchPos=0;
    /**
     * ChildNum is text searched for literally in the chapter to place a jump anchor, where empty
     * means no anchor; findword is the query passed in by the intent; MainString is the assembled
     * chapter HTML, and InitialString is its copy from before FormatDoc's rewrites.
     */
    String InitialText,ChildNum ="",findword,InitialString,MainString,OpenLink;
    Animation PanelAnimationUp,ScrollAnimationDown,MainTextAnimationUp;
    Animation PanelAnimationDown,ScrollAnimationUp,MainTextAnimationDown;
    EditText SearchEdit;
    ImageView ClearEditImage;
    /**
     * True while the screen should run a search once the next page has finished loading.
     */
    Boolean showSearch;
    RelativeLayout Panel;
    SharedPreferences sp;
    /**
     * Re-read from "night_mode" on every FormatDoc call, and used to pick the dialog styles.
     */
    boolean DarkMode=false;
    /**
     * Offset to restore on the next page finish; 0 means nothing is pending.
     */
    Integer CurrentScrollPos=0;
    DBHelper dbHelper;
    SQLiteDatabase database;
    FloatingActionButton fabNext,fabBack,fabBook;
    private GestureDetector gd;
    /**
     * scrollToHide gates onScroll and is read again in each onStart; wasScrolledToChild, once
     * true, stops the anchor from being inserted and jumped to.
     */
    Boolean scrollToHide,scrollBack = false,wasScrolledToChild=false;
    public static Boolean booleanFlag=false;
    LinearLayout toolbar;
    /**
     * When true, the ad banner is never set up.
     */
    boolean PremiumUser=false;

    @Override
    protected void onStop() {
        // Persists the current document and its name, chapter, child and scroll offset in preferences.
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("last_doc", Item);
        ed.putString("last_doc_name", ((TextView) findViewById(R.id.toolbar_title)).getText().toString());
        ed.putInt("last_group", GroupNum);
        ed.putString("last_child", ChildNum);
        ed.putInt("last_scroll", MainText.getScrollY());
        ed.apply();

        // FormatDoc replaces the literals it looks for, so a second pass over rewritten HTML would
        // find none. Putting back the unformatted copy lets the next FormatDoc, as in onStart,
        // apply changed preferences.
        MainString=InitialString;

        super.onStop();
    }


    @Override
    protected void onStart() {
        // Read on every start, so a setting changed on another screen takes effect on return.
        scrollToHide = sp.getBoolean("ScrollToHide", true);

        // A true "needupdate" flag re-renders the page with the current preferences, then is
        // cleared so the re-render happens once.
        if (sp.getBoolean("needupdate", false)) {
            FormatDoc();
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean("needupdate", false);
            ed.apply();

        }

        super.onStart();
    }

    @Override
    protected void onPause() {

        // Saved so that onPageFinished can restore the offset after the next reload, for example
        // the one FormatDoc starts in onStart.
        CurrentScrollPos = MainText.getScrollY();


        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closes the bookmark database opened in onCreate.
        dbHelper.close();
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_browser);
        toolbar = findViewById(R.id.toolbar_layout);
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        // Goes through onBackPressed, so that in full-screen mode the arrow first brings the
        // toolbar back.
        findViewById(R.id.toolbar_go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Load user preferences and keep them for the whole lifecycle
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        PremiumUser = sp.getBoolean("PremiumUser", false);

        // The activity is the listener for single taps and scrolls; MainText's touch events are
        // fed to this detector below.
        gd = new GestureDetector(this);

        // Add on-double-tap-listener.
        gd.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {


            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }


            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Read before the layout changes, to be re-applied afterwards.
                int scrollY = MainText.getScrollY();

                // Toolbar visibility is the state of full-screen mode: visible means normal mode,
                // so a double tap enters full screen.
                if (toolbar.getVisibility() == View.VISIBLE) {
                    toolbar.setVisibility(View.GONE);

                    fabBook.hide();
                    fabNext.hide();
                    fabBack.hide();

                    // From KitKat on, sticky immersive mode also hides the navigation bar; older
                    // versions hide only the status bar.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    } else {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                } else {
                    toolbar.setVisibility(View.VISIBLE);

                    fabBook.show();
                    fabNext.show();
                    fabBack.show();

                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
                // Showing or hiding the system bars re-lays out the view, so the offset read above
                // is applied again.
                MainText.scrollTo(0, scrollY);
                return false;
            }


            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });


        // The banner is configured inside the SDK's initialization callback, so the view is set up
        // only once the SDK is ready.
        if (!PremiumUser) {
            MobileAds.initialize(this, new InitializationListener() {
                @Override
                public void onInitializationCompleted() {
                    Log.d("FAP", "Yandex SDK initialized");

                    BannerAdView mBannerAdView = (BannerAdView) findViewById(R.id.adView);

                    // Set AdSize (BANNER_320x50, BANNER_300x250 и другие - смотрите документацию).
                    mBannerAdView.setAdSize(AdSize.BANNER_320x50);

                    // Set an ad unit ID.
                    mBannerAdView.setAdUnitId("YOUR_AD_UNIT_ID");

                    // Create an ad request.
                    AdRequest adRequest = new AdRequest.Builder().build();

                    // The listener only logs whether the banner loaded; the other events are
                    // ignored.
                    mBannerAdView.setBannerAdEventListener(new BannerAdEventListener() {
                        @Override
                        public void onAdLoaded() {
                            Log.d("FAP", "Yandex Ads successfully loaded");
                        }

                        @Override
                        public void onAdFailedToLoad(AdRequestError error) {
                            Log.d("FAP", "Yandex Ads Error: " + error.toString());
                        }

                        @Override
                        public void onAdClicked() {

                        }

                        @Override
                        public void onLeftApplication() {

                        }

                        @Override
                        public void onReturnedToApplication() {

                        }

                        @Override
                        public void onImpression(ImpressionData impressionData) {

                        }
                    });
                    // Start loading the ad.
                    mBannerAdView.loadAd(adRequest);
                }
            });

        }

        // This helper and its writable database serve the "bookmarks" table for the whole life of
        // the activity and are closed in onDestroy.
        dbHelper = new DBHelper(this);
        // подключаемся к БД
        database = dbHelper.getWritableDatabase();

        fabBook = (FloatingActionButton) findViewById(R.id.fabBook);
        // Offers two choices: add a new bookmark, or overwrite the position stored in an existing
        // one.
        fabBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int dialogStyle = DarkMode ? R.style.CustomAlertDialog_dark : R.style.CustomAlertDialog;
                AlertDialog.Builder AD = new AlertDialog.Builder(TextBrowser.this, dialogStyle);
                AD.setTitle("Закладки");
                AD.setPositiveButton("Создать новую", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int dialogStyle = DarkMode ? R.style.CustomAlertDialog_dark : R.style.CustomAlertDialog;
                        AlertDialog.Builder AddInsert = new AlertDialog.Builder(TextBrowser.this, dialogStyle);

                        LinearLayout   diaLayout = new LinearLayout(TextBrowser.this);
                        diaLayout.setOrientation(LinearLayout.VERTICAL);

                        LinearLayout.LayoutParams diaparams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        diaparams.setMargins(50, 10, 50, 10);

                        // Optional bookmark name; left empty, the current chapter subtitle is used
                        // instead.
                        final EditText editText = new EditText(TextBrowser.this);
                        editText.setSingleLine();
                        editText.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);

                        if (DarkMode) {
                            editText.setTextColor(getResources().getColor(R.color.colorItem));

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                editText.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorItem)));
                        }

                        editText.setLayoutParams(diaparams);
                        diaLayout.addView(editText);

                        AddInsert.setTitle("Имя закладки");
                        AddInsert.setView(diaLayout);
                        AddInsert.setCancelable(true);
                        // Cancelling by back or outside tap keeps the keyboard from staying open
                        // over the page.
                        AddInsert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            }
                        });
                        AddInsert.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editText.getWindowToken(),0);

                                ContentValues contentValues = new ContentValues();

                                // Each row stores document, chapter, child text, name and pixel
                                // offset, e.g. (5, 3, "", "Chapter 3", 1240), which is enough to
                                // reopen the same spot.
                                contentValues.put("docnum", Item);
                                contentValues.put("groupnum", GroupNum);
                                contentValues.put("childnum", ChildNum);

                                //если не задали название закладки, берем из subtitle
                                if(editText.getText().toString().equals("")) {
                                    contentValues.put("grouptext", ((TextView) findViewById(R.id.toolbar_subtitle)).getText().toString());
                                } else {
                                    contentValues.put("grouptext", editText.getText().toString());
                                }

                                contentValues.put("scrollpos", MainText.getScrollY());

                                database.insert("bookmarks", null, contentValues);

                                Toast.makeText(TextBrowser.this, "Сохранено в закладки", Toast.LENGTH_SHORT).show();

                            }
                        });
                        AddInsert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editText.getWindowToken(),0);

                                dialog.cancel();
                            }
                        });

                        AddInsert.show();
                    }
                });
                AD.setNegativeButton("Заменить существующую", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reads every bookmark; IdN and Names are filled in the same order, so a
                        // list index maps straight to a row _id.
                        Cursor cursor = database.query("bookmarks", null, null, null, null, null, null);

                        final ArrayList<Integer> IdN = new ArrayList<Integer>();
                        ArrayList<String> Names = new ArrayList<String>();

                        if (cursor.moveToFirst()) {
                            int idColIndex = cursor.getColumnIndex("_id");
                            int grtextColIndex = cursor.getColumnIndex("grouptext");
                            do {
                                IdN.add(cursor.getInt(idColIndex));
                                Names.add(cursor.getString(grtextColIndex));
                            } while (cursor.moveToNext());

                            int dialogStyle = DarkMode ? R.style.CustomAlertDialog_dark : R.style.CustomAlertDialog;
                            AlertDialog.Builder AddChoose = new AlertDialog.Builder(TextBrowser.this, dialogStyle);
                            AddChoose.setTitle("Заменить закладку");
                            AddChoose.setItems(Names.toArray(new String[Names.size()]), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the position columns are overwritten; the bookmark
                                    // keeps its old name in grouptext.
                                    ContentValues cv = new ContentValues();
                                    cv.put("docnum", Item);
                                    cv.put("groupnum", GroupNum);
                                    cv.put("childnum", ChildNum);
                                    cv.put("scrollpos", MainText.getScrollY());
                                    int idFromArray = IdN.get(which);
                                    database.update("bookmarks", cv, "_id = ?", new String[]{String.valueOf(idFromArray)});
                                    Toast.makeText(TextBrowser.this, "Закладка изменена", Toast.LENGTH_SHORT).show();
                                }
                            });
                            AddChoose.show();
                        } else {
                            // An empty table gives a toast instead of an empty list.
                            Toast.makeText(TextBrowser.this, "У вас пока нет закладок", Toast.LENGTH_LONG).show();
                        }
                        cursor.close();
                    }
                });
                AD.show();
            }
        });

        fabNext = (FloatingActionButton) findViewById(R.id.fabNext);
        fabNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Treats the number of keys in the chapters object as the chapter count. With
                    // 12 keys, GroupNum 12 stays at 12 and nothing reloads.
                    JSONObject jsObject = MainActivity.GetJsonObjectFromChapters(Item);
                    int count_groups = jsObject.length();

                    if (GroupNum < count_groups) {
                        GroupNum++;
                        // OpenDoc rebuilds MainString for the new chapter before FormatDoc styles
                        // and loads it.
                        OpenDoc();
                        FormatDoc();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });

        fabBack = (FloatingActionButton) findViewById(R.id.fabBack);
        fabBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chapter 1 is the lower bound.
                if (GroupNum > 1) {
                    GroupNum--;
                    OpenDoc();
                    FormatDoc();
                }
            }
        });

        Intent intent = getIntent();
        // Missing item or group extras fall back to document 1, chapter 1.
        Item = intent.getIntExtra("item",1);
        GroupNum = intent.getIntExtra("group_num",1);
        ChildNum = intent.getStringExtra("child_num");
        showSearch = intent.getBooleanExtra("showsearchpanel", false);
        findword = intent.getStringExtra("findword");
        Log.d("FAP", "FINDWORD = " + findword);

        if (findword == null) {
            findword = "";
        }

        // Pixel offset to jump to after the first load, e.g. from a bookmark; 0 means no jump.
        scrolpos = intent.getIntExtra("scrollto",0);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        GestureFeel = Math.round(size.x/5);

        // With no child text there is no anchor to reach, so the jump is marked as done.
        if (ChildNum.equals("")) {
            wasScrolledToChild = true;
        }

        Panel = (RelativeLayout) findViewById(R.id.toolbar_search_panel);

        MainText=findViewById(R.id.text_TextView);

        MainText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's result is returned. Its handlers here return false, so the
                // WebView still receives the event and scrolls and selects as usual.
                return gd.onTouchEvent(event);
            }
        });

        MainText.getSettings().setDefaultTextEncodingName("utf-8");
        // The search panel starts hidden unless the intent asks for search, handled further down.
        Panel.setVisibility(View.INVISIBLE);

        // Fills MainString now; FormatDoc near the end of onCreate loads it once the WebViewClient
        // is attached.
        OpenDoc();

            // Slides the panel from 100 px above into place; PanelAnimationUp is the reverse.
            PanelAnimationDown=new TranslateAnimation(0.0f, 0.0f,-100,0);
            PanelAnimationDown.setDuration(200);
            PanelAnimationDown.setInterpolator(this,android.R.anim.linear_interpolator);
            //Сдвиг содержимого WebView вниз
            MainTextAnimationDown=new TranslateAnimation(0.0f, 0.0f,MainText.getTop(),MainText.getTop()+100);
            MainTextAnimationDown.setDuration(200);
            MainTextAnimationDown.setInterpolator(this,android.R.anim.linear_interpolator);

            ScrollAnimationDown = new TranslateAnimation(0, 0, 0, 0, 0, 0 - Panel.getLayoutParams().height, 0, 0);
            ScrollAnimationDown.setDuration(200);
            ScrollAnimationDown.setInterpolator(this,android.R.anim.linear_interpolator);

            PanelAnimationUp = new TranslateAnimation(0.0f, 0.0f,0,-100);
            PanelAnimationUp.setDuration(200);
            PanelAnimationUp.setInterpolator(this,android.R.anim.linear_interpolator);
            ScrollAnimationUp = new TranslateAnimation(0, 0, 0, 0, 0, 0, 0, 0 - Panel.getLayoutParams().height);
            ScrollAnimationUp.setDuration(200);
            ScrollAnimationUp.setInterpolator(this,android.R.anim.linear_interpolator);
            //Сдвиг содержимого WebView вверх
            MainTextAnimationUp = new TranslateAnimation(0.0f, 0.0f,MainText.getTop(),MainText.getTop()-100);
            MainTextAnimationUp.setDuration(200);
            MainTextAnimationUp.setInterpolator(this,android.R.anim.linear_interpolator);

        SearchEdit = (EditText) findViewById(R.id.text_edit);
        ClearEditImage = (ImageView) findViewById(R.id.text_clear);
        final ImageView imageRight = (ImageView) findViewById(R.id.text_right);

        // Runs after each page load, in a fixed order: trigger a pending search, jump to the child
        // anchor once, then apply the pending offsets.
        final WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {

                Log.d("FAP", "CONSOLE onPageFinished 1 showSearch = " + showSearch);

                if (showSearch) {

                    // With showSearch still true, the click only installs a one-off client, so the
                    // actual search runs when the next page finishes.
                    imageRight.performClick();
                }

                // Once the page has loaded, appending "#anchor" to its URL jumps to the anchor that
                // FormatDoc put before the first literal occurrence of ChildNum. The child counts as
                // reached, so later reloads keep the plain page.
                if (!wasScrolledToChild) {
                    wasScrolledToChild = true;
                    // Reloading the same URL with the fragment makes the WebView scroll to the
                    // anchor that FormatDoc inserted.
                    view.loadUrl(url + "#anchor");
                }

                // One-shot: reset to 0 so later reloads don't jump back.
                if (scrolpos > 0) {
                    view.scrollTo(0, scrolpos);
                    scrolpos = 0;
                }

                // One-shot restore of the offset saved in onPause or before the search panel
                // closed.
                if (CurrentScrollPos > 0) {
                    view.scrollTo(0, CurrentScrollPos);
                    CurrentScrollPos = 0;
                }
            }
        };

        ImageView imageLeft = (ImageView) findViewById(R.id.toolbar_search_btn);

        imageLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The panel's visibility is the open or closed state of search; opening it
                // restores the last query from preferences.
                if (Panel.getVisibility() == View.INVISIBLE) {
                    String last_search = sp.getString("last_search", "");
                    SearchEdit.setText(last_search);
                    if (last_search.equals("")) {
                        ClearEditImage.setVisibility(View.INVISIBLE);
                    } else {
                        ClearEditImage.setVisibility(View.VISIBLE);
                    }

                    Panel.setVisibility(View.VISIBLE);
                    Panel.startAnimation(PanelAnimationDown);

                    fabBook.hide();
                    fabNext.hide();
                    fabBack.hide();

                    MainText.getSettings().setJavaScriptEnabled(false);
                    MainText.getSettings().setJavaScriptEnabled(true);
                } else {
                    // Closing clears the tag so the next search injects its markup again, and
                    // reloads the chapter to remove the highlights, restoring the current offset
                    // afterwards.
                    Panel.startAnimation(PanelAnimationUp);
                    Panel.setVisibility(View.INVISIBLE);
                    Panel.setTag(null);

                    fabBook.show();
                    fabNext.show();
                    fabBack.show();

                    // Сохраняем текущую позицию скрола, чтобы позднее ее восстановить
                    CurrentScrollPos = MainText.getScrollY();

                    OpenDoc();
                    FormatDoc();

                }
            }
        });

        imageRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (showSearch) {

                    // Deferred mode: the search runs from this client's onPageFinished, after the
                    // freshly loaded page exists.
                    MainText.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, final String url) {
                            // showSearch is cleared first so the nested click takes the search
                            // branch; the main client is then put back for later loads.
                            if (showSearch) {
                                showSearch=false;
                                wasScrolledToChild=true;
                                imageRight.performClick();
                                MainText.setWebViewClient(webViewClient);
                            }
                        }
                    });

                } else {

                    // The panel tag holds the query whose highlights are already in the page.
                    // While it matches the field, a tap only steps to the next match instead of
                    // injecting the markup again.
                    if (Panel.getTag() != null && Panel.getTag().equals(SearchEdit.getText().toString())) {
                        MainText.evaluateJavascript("javascript:HighlightNext();", null);
                    } else if (Panel.getTag() != null) {
                        // Another query: the chapter is loaded again without the old highlights, and
                        // the search runs once it has loaded, as for a screen opened with a search.
                        Panel.setTag(null);
                        showSearch = true;
                        imageRight.performClick();
                        OpenDoc();
                        FormatDoc();
                    } else {
                        // First search on this page: the query is stored as the last search and in
                        // the panel tag, then the highlight markup is injected.
                        String search_string = SearchEdit.getText().toString();

                        SharedPreferences.Editor ed = sp.edit();
                        ed.putString("last_search", search_string);
                        ed.apply();
                        Panel.setTag(search_string);

                        // Экранируем строку поиска для регулярного выражения и строки JS
                        String regexText = search_string.replaceAll("[\\\\^$.*+?()\\[\\]{}|/]", "\\\\$0");
                        String replaceText = search_string.replace("\\", "\\\\").replace("'", "\\'").replace("$", "$$");

                        // Оборачиваем найденные слова в тег font
                        String js = "try{";
                        js+="var object = document.getElementsByTagName('body')[0]; var html = object.innerHTML;";
                        // With the gi flags, every match in any case is replaced by the query as
                        // typed, e.g. the query "law" turns "Law" into a "law" span.
                        js+="html = html.replace(/"+regexText+"/gi,'<font class=founded_word>"+replaceText+"</font>'); object.innerHTML = html;";
                        js += "}catch(e){console.log(e);}";

                        MainText.getSettings().setJavaScriptEnabled(false);
                        MainText.getSettings().setJavaScriptEnabled(true);
                        MainText.evaluateJavascript(js, null);

                        // Переменная для навигации по результатам поиска
                        js = "var searchPos = -1;var elems = null;";
                        MainText.evaluateJavascript(js, null);

                        //Выделяем все найденные слова при первом нажатии "next"
                        js = "var HighlightSearch = function () { ";
                        js += " try{";
                        js += "elems = document.getElementsByClassName('founded_word');";
                        js += "for (var i = 0; i < elems.length; i++) {elems[i].style.color='orange';}";
                        js += "}catch(e){console.log(e);}};";
                        MainText.evaluateJavascript(js, null);

                        //Выделяем следующее найденное слово
                        js = "var HighlightNext = function () { ";
                        js += " try{";
                        // Trace with 3 matches: calls give searchPos 0, 1, 2, then 0 again. Each
                        // call turns the previous match back to orange, the current one red,
                        // scrolls its parent into view and then 50 px back up.
                        js += "searchPos = searchPos + 1;if (searchPos>0) {elems[searchPos-1].style.color='orange';}if (searchPos>elems.length-1) {searchPos = 0;}elems[searchPos].style.color='red';elems[searchPos].parentElement.scrollIntoView();window.scrollBy(0,-50);";
                        js += "}catch(e){console.log(e);}};";
                        MainText.evaluateJavascript(js, null);

                        //Запускаем стартовую инициализацию
                        MainText.evaluateJavascript("javascript:HighlightSearch();", null);
                        MainText.evaluateJavascript("javascript:HighlightNext();", null);
                    }

                    // Runs after each search step, in all three cases.
                    HideKeyboard();
                }
            }
        });

        SearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is shown only while the field has text.
                if (s.length()>0) ClearEditImage.setVisibility(View.VISIBLE);
                else ClearEditImage.setVisibility(View.INVISIBLE);
            }
        });

        // Opened with a search: the panel, query and hidden buttons are set up now, and
        // onPageFinished starts the search through imageRight once the page loads.
        if (showSearch) {
            Panel.setVisibility(View.VISIBLE);
            MainText.getSettings().setJavaScriptEnabled(true);
            scrollBack = true;
            CurrentSearchPos = 1;
            SearchEdit.setText(findword);
            ClearEditImage.setVisibility(View.VISIBLE);
            HideKeyboard();

            CurrentScrollPos = MainText.getScrollY();
            fabBook.hide();
            fabNext.hide();
            fabBack.hide();

        }

        // Attached before FormatDoc starts the first load, so that load's onPageFinished is
        // handled.
        MainText.setWebViewClient(webViewClient);

        FormatDoc();

        ClearEditImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing also erases the stored last query, so reopening the panel starts empty.
                SearchEdit.setText("");
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("last_search","");
                ed.apply();
            }
        });

    }

    /**
     * Sets the toolbar title and subtitle from the header and chapter JSON, then builds
     * MainString. A failure in the titles is only logged, and the HTML is still built.
     */
    void OpenDoc() {

        try {
            TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
            TextView toolbar_subtitle = (TextView) findViewById(R.id.toolbar_subtitle);

            JSONObject jsObject = MainActivity.GetJsonObjectFromHeaders(Item);
            toolbar_title.setText(jsObject.getString("short_name"));

            JSONObject jsObjectFromChapters = MainActivity.GetJsonObjectFromChapters(Item);
            JSONObject chapters = jsObjectFromChapters.getJSONObject("c" + GroupNum);
            toolbar_subtitle.setText(chapters.getString("name"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        OpenLink = Item + "." + GroupNum + ".html";
        Log.d("FAP", "Open Link " + OpenLink);

        try {
            AssetManager asset = getAssets();
            //Чтение стартового шаблона
            InputStream inputStream = asset.open("start.html");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            String StartHTML = new String(buffer);
            inputStream.close();

            DocsDB dbHelper;
            // Database and table share the name "doc" + Item, and the row _id is the chapter, e.g.
            // Item 5, GroupNum 3 runs select * from doc5 where _id='3'. These locals shadow the
            // bookmark fields.
            dbHelper = new DocsDB(this, "doc" + Item, "doc" + Item);


            // подключаемся к БД текущей книги
            SQLiteDatabase database = dbHelper.getWritableDatabase();

            Cursor cursor = database.rawQuery("select * from doc" + Item + " where _id='" + GroupNum + "'", null);

            // If the row is missing, reading doctext throws, the catch shows a toast, and
            // MainString keeps its previous content.
            cursor.moveToFirst();

            //Текст текущей главы
            String ChapterText = cursor.getString(cursor.getColumnIndex("doctext"));

            //Чтение конечного шаблона
            inputStream = asset.open("end.html");
            size = inputStream.available();
            byte[] buffer2 = new byte[size];
            inputStream.read(buffer2);
            String EndHTML = new String(buffer2);
            inputStream.close();

            //Сложение всего
            MainString = StartHTML + ChapterText + EndHTML;

            cursor.close();
            database.close();
            dbHelper.close();


        }
        catch (Exception e) {e.printStackTrace();Toast.makeText(TextBrowser.this, "Кажется, что-то пошло не так", Toast.LENGTH_SHORT).show();}

    }

    /**
     * Maps preference codes to CSS values, e.g. textSize "2" gives the text_size3 string, interval
     * "3" gives 26px and padding "4" gives 12. An unknown code leaves an empty value in the
     * replacement.
     */
    void FormatDoc() {
        String TextSize = sp.getString("textSize", "2"); //Первый аргумент - название настройки, второй - значение по умолчанию
        String Interval = sp.getString("interval", "0");
        String Padding = sp.getString("padding", "3");
        DarkMode = sp.getBoolean("night_mode", false);

        String TextSizeString="";
        if (TextSize.equals("0")) TextSizeString = getString(R.string.text_size1);
        if (TextSize.equals("1")) TextSizeString = getString(R.string.text_size2);
        if (TextSize.equals("2")) TextSizeString = getString(R.string.text_size3);
        if (TextSize.equals("3")) TextSizeString = getString(R.string.text_size4);

        String IntervalString="";
        if (Interval.equals("0")) IntervalString="20px";
        if (Interval.equals("1")) IntervalString="22px";
        if (Interval.equals("2")) IntervalString="24px";
        if (Interval.equals("3")) IntervalString="26px";
        if (Interval.equals("4")) IntervalString="28px";

        String PaddingString="";
        if (Padding.equals("0")) PaddingString="0";
        if (Padding.equals("1")) PaddingString="4";
        if (Padding.equals("2")) PaddingString="6";
        if (Padding.equals("3")) PaddingString="8";
        if (Padding.equals("4")) PaddingString="12";

        // Unformatted copy, which onStop puts back so a later FormatDoc finds the literals again.
        InitialString = MainString;

        //Делаем замены цвета текста для тёмной темы
        if (DarkMode) {
            MainString = MainString.replace("color:black", "color:" + getString(R.string.colorBackground));
            MainString = MainString.replace("bgcolor=\"white\"", "bgcolor=\""+getString(R.string.colorBlackText)+"\"");
            findViewById(R.id.RelBack).setBackgroundColor(getResources().getColor(R.color.colorBlackText));
        } else {
            MainString = MainString.replace("color:black", "color:" + getString(R.string.colorText));
            MainString = MainString.replace("bgcolor=\"white\"", "bgcolor=\""+getString(R.string.colorBackground)+"\"");
            findViewById(R.id.RelBack).setBackgroundColor(getResources().getColor(R.color.colorBackground));
        }

        // Only exact literals are replaced, so a template that spells them differently keeps its
        // own values.
        MainString = MainString.replace("font-size: 15pt", "font-size: " + TextSizeString);
        MainString = MainString.replace("line-height: 20px", "line-height: " + IntervalString);
        MainString = MainString.replace("margin: 8", "margin: " + PaddingString);

        if (!wasScrolledToChild) {
            if (!ChildNum.equals("")) {
                //Находим первое вхождение ChildNum и расставляем якорь
                MainString = MainString.replaceFirst(Pattern.quote(ChildNum), "<a name=\"anchor\"></a>" + ChildNum);

                MainText.loadData(MainString, "text/html; charset=utf-8", null);
            } else {MainText.loadData(MainString, "text/html; charset=utf-8", null); }

        } else {
            MainText.loadData(MainString, "text/html; charset=utf-8", null);
        }

    }

    /**
     * Uses the WebView's built-in find to highlight every match of the request; an empty request
     * does nothing and errors are only logged.
     */
    void SearchProcedure(String request) {
        try {
            if (!request.equals("")) {

                MainText.findNext(false);
                MainText.findAllAsync(request);
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Hides the keyboard only when some view holds focus; otherwise it does nothing.
     */
    void HideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        }
    }

    @Override
    public void onBackPressed() {
        // In full-screen mode, back first restores the toolbar, buttons and system bars instead of
        // leaving the screen.
        if (toolbar.getVisibility()!= View.VISIBLE) {
            toolbar.setVisibility(View.VISIBLE);

            fabBook.show();
            fabNext.show();
            fabBack.show();

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A single tap toggles the three buttons as a group, with fabBook as the reference for
        // their state.
        if(fabBook.isShown()) {
            fabBook.hide();
            fabBack.hide();
            fabNext.hide();
        } else {
            fabBook.show();
            fabNext.show();
            fabBack.show();
        }
        return false;
    }

    /**
     * distanceY is the old position minus the new one, so a positive value means the content moves
     * down through the text. Reading forward hides the buttons, and scrolling back shows them, but
     * only outside full-screen mode.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (scrollToHide) {
            if (distanceY > 0) {
                fabBook.hide();
                fabNext.hide();
                fabBack.hide();
            } else {
                if (toolbar.getVisibility() == View.VISIBLE) {
                    fabBook.show();
                    fabNext.show();
                    fabBack.show();
                }
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Available to page scripts through the annotation; shows the given markup as plain text in a
     * dialog that only the OK button closes.
     */
    @JavascriptInterface
    public void showHTML(String html) {
        new AlertDialog.Builder(this)
                .setTitle("HTML")
                .setMessage(html)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false)
                .create()
                .show();
    }


}
