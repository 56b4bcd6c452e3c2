/*
 * Shows one document's table of contents as an expandable list and opens TextBrowser for the
 * chapter or sub-chapter the user taps, passing on the document number taken from the "item"
 * extra. Chapter names and sub-chapter lists come from the JSON that MainActivity returns for that
 * number, under the keys "c1", "c2" and so on, and index 0 of both lists holds a null placeholder.
 * Tapping the search field slides a search panel down; each edit restarts a 500 ms timer, whose
 * task queues a scan of every chapter's text in an SQLite table on a single worker thread, and the
 * worker posts hit counts back through a main-looper Handler into the Result list behind
 * SearchAdapter. A bottom sheet edits the "registr" preference that the scan reads, and hiding the
 * sheet re-sets the query text so the scan runs again. onResume applies light or dark colors from
 * "night_mode", and onStart rebuilds the list adapter when "needupdate" is set.
 */
package com.nortania.fap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreate fills most fields, and the listeners, onStart, onResume and onBackPressed read them
 * later, so these rely on the views onCreate found. Result and SearchAdapter stay null until the
 * search field is first tapped while the panel is hidden, because only that touch handler creates
 * them.
 */
public class Content extends AppCompatActivity {

    /**
     * Clear button in the toolbar; it is made visible when the search panel opens and hidden again
     * when the up slide ends.
     */
    ImageView toolbarEditClear;
    /**
     * Chapter object for the current document, keyed "c1".."cN". Each entry has a "name" and may
     * have a "sub" array, and the search loop and the list builder both depend on that layout.
     */
    JSONObject JSON_chapters;
    ExpListAdapter adapter;
    /**
     * Chapter titles, with a null at index 0 so that title i sits at the same index as key "c" +
     * i. If loading throws, only the placeholder remains and no groups are built.
     */
    ArrayList<String> GroupsName = new ArrayList<>();
    /**
     * Runs parallel to GroupsName: index 0 is null and index i holds the sub-chapter strings of
     * "c" + i, empty when that chapter has none.
     */
    ArrayList<ArrayList<String>> groups;
    ExpandableListView elvMain;
    String docName;
    /**
     * Document number from the "item" extra; it selects the header, the chapter JSON and the
     * SQLite table "doc" + doc.
     */
    Integer doc;
    /**
     * Search rows shown in the panel. Every change to it runs on the main thread, either directly
     * in a listener or through a Handler post from the worker.
     */
    ArrayList<SearchList> Result;
    SearchListAdapter SearchAdapter;
    LinearLayout searchBackground;
    /**
     * Slide-in and slide-out of the search panel; the end of the up slide resets the search state.
     */
    Animation SearchDownAnimation, SearchUpAnimation;
    /**
     * Behavior of the bottom sheet that holds the search options; it starts hidden.
     */
    BottomSheetBehavior shift_behavior;
    EditText searchEdit;
    SharedPreferences sp;
    ChooseDocsForSearchAdapter chooseDocsAdapter;
    /**
     * Read from "night_mode" in each onResume, and used afterwards by the sheet shadow and by
     * CreateSearchPages to pick colors.
     */
    boolean DarkMode;

    /**
     * Builds the contents list, then wires up the search panel, the debounced search and the
     * options bottom sheet. Listeners set here capture views and one-element counter arrays, so
     * later code shares that state through these objects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);

        // Colors the status bar before any content is built.
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));


        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        final ImageView toolbarGoBack = (ImageView) findViewById(R.id.toolbar_go_back);
        searchEdit = (EditText) findViewById(R.id.toolbar_search_edit);
        toolbarGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Falls back to document 1 when the starting Intent carries no "item" extra.
        doc = getIntent().getIntExtra("item", 1);

        // Placeholder so that chapter key "c1" maps to list index 1, which matches the group
        // numbers sent to TextBrowser.
        GroupsName.add(null);
        // Any missing key or JSON error is printed and stops the reading; titles added before the
        // failure stay in the list.
        try {
            docName = MainActivity.GetJsonObjectFromHeaders(doc).getString("short_name");

            searchEdit.setHint("Поиск в этом документе");
            JSON_chapters = MainActivity.GetJsonObjectFromChapters(doc);
            // Keys are expected to run without gaps from c1 to cN, where N is the object's key
            // count. For three chapters the loop reads c1, c2 and c3, so GroupsName becomes [null,
            // name1, name2, name3].
            for (int x = 1; x <= JSON_chapters.length(); x++) {
                String c = "c" + x;
                JSONObject jsonChild = JSON_chapters.getJSONObject(c);
                String JsonName = jsonChild.getString("name");
                GroupsName.add(JsonName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        groups = new ArrayList<>();  //Лист для различных названий глав

        // Keeps groups aligned with GroupsName by giving index 0 the same null placeholder.
        groups.add(null);
        for (int i = 1; i < GroupsName.size(); i++) {  //проходим по всем основным главам
            ArrayList<String> buf = new ArrayList<String>();
            try {
                // A chapter without "sub" keeps an empty buf, so its group has no children, and
                // tapping it opens the chapter itself.
                if(JSON_chapters.getJSONObject("c"+i).has("sub")){
                    JSONArray subChapters = JSON_chapters.getJSONObject("c"+i).getJSONArray("sub");
                    if(subChapters!=null){
                        for (int ii = 0; ii < subChapters.length(); ++ii) {
                            // Each array element is stored through toString, so non-string entries
                            // become their JSON text.
                            buf.add(subChapters.get(ii).toString());
                        }
                    }
                }
            }
            catch (Exception ex){ex.printStackTrace();}
            // Added even after an exception, so the index of each entry still matches its chapter
            // number.
            groups.add(buf);
        }

        // The adapter receives the placeholder-led lists and the short document name that was read
        // from the header.
        adapter = new ExpListAdapter(getApplicationContext(), groups, GroupsName, docName);
        elvMain = (ExpandableListView) findViewById(R.id.content_list);

        elvMain.setAdapter(adapter);
        // Group taps open a chapter directly only when the group has no children; otherwise the
        // list just expands or collapses it.
        elvMain.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Position 0 is sent as group 1, and other positions are sent unchanged: position
                // 0 gives group_num 1 and position 2 gives 2.
                int groupNum = groupPosition;
                if (groupPosition == 0) {
                    groupNum = 1;
                }
                if(adapter.getChildrenCount(groupPosition) == 0) {
                    Intent intent = new Intent(Content.this, TextBrowser.class);
                    intent.putExtra("item", doc);
                    intent.putExtra("group_num", groupNum);
                    // An empty child_num tells TextBrowser to open the whole chapter rather than a
                    // sub-chapter.
                    intent.putExtra("child_num", "");
                    startActivity(intent);
                }
                // Returning false lets the list still run its default expand or collapse after the
                // tap.
                return false;
            }
        });
        // A child tap sends the raw group position and the text shown in the row, not the child's
        // index.
        elvMain.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                Intent intent = new Intent(Content.this, TextBrowser.class);
                // The sub-chapter is identified by the text in the row's textChild view.
                String buf = ((TextView) v.findViewById(R.id.textChild)).getText().toString();
                intent.putExtra("item", doc);
                intent.putExtra("group_num", groupPosition);
                intent.putExtra("child_num", buf);
                startActivity(intent);

                // Returning false leaves the default click handling in place.
                return false;
            }
        });
        // When the adapter reports only one group, it is expanded at once so its children show
        // without a tap.
        if (adapter.getGroupCount() == 1) {
            elvMain.expandGroup(0, true);
        }


        //Поиск
        searchEdit = (EditText) findViewById(R.id.toolbar_search_edit);
        // The hint is set again here; onAnimationEnd restores the same hint after each close.
        searchEdit.setHint("Поиск в этом документе");
        searchBackground = (LinearLayout) findViewById(R.id.search_background);
        LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar_layout);
        toolbarEditClear = (ImageView) findViewById(R.id.toolbar_search_clear);
        int toolbarHeight = toolbar.getHeight();
        // Panel height is the display height minus the toolbar height minus 200 px; for a 1920 px
        // display and a 150 px toolbar it is 1570. The animations below slide between that offset
        // above the screen and the toolbar height.
        final int panelHeight = getWindowManager().getDefaultDisplay().getHeight() - toolbarHeight - 200;

        //анимация
        SearchDownAnimation = new TranslateAnimation(0, 0, -panelHeight, toolbarHeight);
        // Both slides last 200 ms at constant speed; down goes from -panelHeight to toolbarHeight
        // and up goes the reverse way.
        SearchDownAnimation.setDuration(200);
        SearchDownAnimation.setInterpolator(this, android.R.anim.linear_interpolator);
        SearchUpAnimation = new TranslateAnimation(0, 0, toolbarHeight, -panelHeight);
        SearchUpAnimation.setDuration(200);
        SearchUpAnimation.setInterpolator(this, android.R.anim.linear_interpolator);

        // The reset waits for the up slide to finish, so the panel keeps its contents while it
        // moves off screen.
        SearchUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Result is never replaced on close, only emptied, so SearchAdapter stays bound to
                // the same list until the next open creates a new one.
                Result.clear();
                SearchAdapter.notifyDataSetChanged();
                searchBackground.setVisibility(View.INVISIBLE);
                // This setText("") fires the TextWatcher, but the panel is already INVISIBLE, so
                // the timer task 500 ms later starts no search.
                searchEdit.setText("");
                searchEdit.setHint("Поиск в этом документе");
                // The keyboard is hidden before focus is cleared, because HideKeyboard needs the
                // focused view's window token.
                HideKeyboard();
                searchEdit.clearFocus();
                toolbarEditClear.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        //Очистить поиск
        final int[] wordIndex = {0};
        // One-element arrays let the anonymous listeners and worker runnables change the same
        // counters: the current query word and the current chapter number.
        final int[] childIndex = {0};
        // Emptying the text also fires the TextWatcher, which 500 ms later queues another clear
        // behind any running scan.
        toolbarEditClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the mark of a running search.
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("searchInProgress", false);
                editor.apply();

                searchEdit.setText("");
                // Rewinds the shared counters to the first word and to chapter slot 0.
                wordIndex[0] = 0;
                childIndex[0] = 0;

                Result.clear();
                SearchAdapter.notifyDataSetChanged();
            }
        });
        // Only a finger lift while the panel is hidden opens it; later touches pass straight
        // through.
        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_UP) {

                    if (searchBackground.getVisibility() == View.INVISIBLE) {
                        searchEdit.setText("");
                        // The panel becomes VISIBLE before the timer tasks check it, so text typed
                        // from now on starts a search.
                        searchBackground.setVisibility(View.VISIBLE);
                        searchBackground.startAnimation(SearchDownAnimation);
                        toolbarEditClear.setVisibility(View.VISIBLE);

                        // A new list and adapter are made on each open, and the ListView is
                        // rebound to them, so rows from an earlier session do not return.
                        Result = new ArrayList<>();
                        SearchAdapter = new SearchListAdapter(Content.this, Result);
                        ListView listView = (ListView) findViewById(R.id.search_listview);
                        listView.setAdapter(SearchAdapter);

                        // A result tap opens TextBrowser at the matching chapter, with the found
                        // text passed as both child_num and findword, and with a flag telling it
                        // to show its search panel.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View v, int position, long l) {
                                Intent intent = new Intent(Content.this, TextBrowser.class);
                                SearchList item = Result.get(position);

                                intent.putExtra("item", item.docNum);
                                // The row's chapter number goes out as group_num, the same
                                // numbering that the chapter list uses.
                                intent.putExtra("group_num", item.childNum);
                                intent.putExtra("child_num", item.findword);
                                intent.putExtra("findword", item.findword);
                                intent.putExtra("showsearchpanel", true);

                                startActivity(intent);
                            }
                        });

                    }
                }
                // Returning false lets the EditText take the touch as well, so it still gets focus
                // and a cursor.
                return false;
            }
        });

        //сам поиск
        final Handler SearchHandler = new Handler(Looper.getMainLooper());
        // The Handler runs posted work on the main thread, where Result and the views may be
        // changed. The executor has one thread, so queued scans and clears run one at a time in
        // the order they were queued.
        ExecutorService SearchExecutor = Executors.newSingleThreadExecutor();
        final ProgressBar searchProgress = (ProgressBar) findViewById(R.id.toolbar_search_progress);
        searchEdit.addTextChangedListener(new TextWatcher() {
            // Debounce delay: typing "abc" quickly cancels the timers for "a" and "ab", so only
            // the task for "abc" runs, 500 ms after the last key.
            private final long DELAY = 500; // milliseconds
            private Timer timer = new Timer();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // A cancelled Timer cannot take new tasks, so a fresh one is made for every edit.
                timer.cancel();
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's thread. Edits made while the panel is
                                // hidden, such as the reset in onAnimationEnd, start nothing.
                                if (searchBackground.getVisibility() == View.VISIBLE) {
                                    // Clears old rows at once on the main thread, before the new
                                    // scan is queued.
                                    SearchHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Result.clear();
                                            SearchAdapter.notifyDataSetChanged();
                                        }
                                    });

                                    // The "searchInProgress" preference marks a running search.
                                    // A new query waits in the single worker's queue until the
                                    // search before it has ended.
                                        // An empty query just empties the list.
                                        if (s.length() > 0) {

                                            // The task reads s when it runs, so it searches the
                                            // text as it stands at that moment.
                                            SearchExecutor.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The counters and the list are reset here, on the
                                                    // worker, so the search before keeps its own.
                                                    wordIndex[0] = 0;
                                                    childIndex[0] = 1;
                                                    // Clears again and shows the spinner from the
                                                    // worker's turn, so rows a previous scan posted
                                                    // before this point are dropped.
                                                    SearchHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Result.clear();
                                                            SearchAdapter.notifyDataSetChanged();
                                                            searchProgress.setVisibility(View.VISIBLE);
                                                        }
                                                    });
                                                    // The same editor is used again after the loop to
                                                    // clear the flag.
                                                    SharedPreferences.Editor editor = sp.edit();
                                                    editor.putBoolean("searchInProgress", true);
                                                    editor.apply();

                                                    boolean cont = true;
                                                    // The body runs once, since cont is set false at its
                                                    // end.
                                                    while (cont) {

                                                        // With "registr" true, or unset, the text and query
                                                        // are compared as they are; with false, both are
                                                        // lowercased below.
                                                        boolean opts_registr = sp.getBoolean("registr", true);

                                                        // GetSearchWordArray returns only the raw query, so
                                                        // this loop runs once per scan with k = 0 and the
                                                        // exact typed string.
                                                        for (; wordIndex[0] < GetSearchWordArray(false, opts_registr, s.toString()).size(); wordIndex[0]++) {
                                                            final int k = wordIndex[0];
                                                            // Each word restarts at chapter 1, and chapter
                                                            // numbers match the row ids in the table.
                                                            childIndex[0] = 1;

                                                            try {
                                                                // The chapter count comes from the same JSON as the
                                                                // titles; chapter j's text is read from the row
                                                                // whose _id is j.
                                                                int chaptersCount = MainActivity.GetJsonObjectFromChapters(doc).length();
                                                                while (childIndex[0] <= chaptersCount) {
                                                                    final int j = childIndex[0];

                                                                    String word = GetSearchWordArray(false, opts_registr, s.toString()).get(k);

                                                                    // A helper and database are opened for every chapter
                                                                    // and closed after it, and both are named "doc" +
                                                                    // doc.
                                                                    DocsDB sqHelper = new DocsDB(Content.this, "doc" + doc, "doc" + doc);
                                                                    SQLiteDatabase db = sqHelper.getWritableDatabase();
                                                                    // For doc 3 and chapter 2 this queries: select *
                                                                    // from doc3 where _id='2'.
                                                                    Cursor c = db.rawQuery("select * from doc" + doc + " where _id='" + childIndex[0] + "'", null);
                                                                    // If no row has this id, reading the text throws,
                                                                    // the catch below prints it, and the chapters left
                                                                    // for this word are skipped.
                                                                    c.moveToFirst();

                                                                    String text;

                                                                    //зависимость от регистра
                                                                    if (opts_registr) {
                                                                        text = c.getString(c.getColumnIndex("doctext"));
                                                                    } else {
                                                                        // Both sides are lowercased, so the query "Tax"
                                                                        // matches "tax" in the text.
                                                                        text = (c.getString(c.getColumnIndex("doctext"))).toLowerCase();
                                                                        word = word.toLowerCase();
                                                                    }

                                                                    // Holds the query as actually compared, possibly
                                                                    // lowercased; the final copy is what the posted row
                                                                    // stores.
                                                                    final String FOUND_TEXT = word;
                                                                    // The cheap indexOf check skips the counting for
                                                                    // chapters with no hit at all.
                                                                    if (text.indexOf(FOUND_TEXT) != -1) {
                                                                        // число вхождений, включая перекрывающиеся
                                                                        int count = 0;
                                                                        // LITERAL makes characters such as '.' or '(' in the
                                                                        // query match as plain text, not as regex syntax.
                                                                        Pattern pattern = Pattern.compile(FOUND_TEXT, Pattern.LITERAL);
                                                                        Matcher matcher = pattern.matcher(text);
                                                                        int indexOf = 0;
                                                                        while (matcher.find(indexOf)) {
                                                                            count++;
                                                                            // Restarting one character after the last match
                                                                            // start counts overlaps: in "aaaa" the query "aa"
                                                                            // matches at 0, 1 and 2, so the count is 3.
                                                                            indexOf = matcher.start() + 1;
                                                                        }

                                                                        // The short name and chapter title are read on the
                                                                        // worker for each hit, so the main thread only adds
                                                                        // the finished row.
                                                                        final String shortname = MainActivity.GetJsonObjectFromHeaders(doc).getString("short_name");
                                                                        final String chaptername = MainActivity.GetJsonObjectFromChapters(doc).getJSONObject("c" + j).getString("name");

                                                                        // Copied into a final local so the posted Runnable
                                                                        // can capture it.
                                                                        final int count_final = count;
                                                                        SearchHandler.post(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                // Each row holds the document name, chapter title,
                                                                                // hit count, document number, chapter number and
                                                                                // compared text; the item click sends these values
                                                                                // on.
                                                                                Result.add(new SearchList(shortname, chaptername, count_final, doc, j, FOUND_TEXT));
                                                                                SearchAdapter.notifyDataSetChanged();

                                                                            }
                                                                        });

                                                                    }

                                                                    // Refreshes the list after every chapter, hit or
                                                                    // not.
                                                                    SearchHandler.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            SearchAdapter.notifyDataSetChanged();
                                                                        }
                                                                    });

                                                                    // The counter moves on before the database and
                                                                    // cursor close; the loop ends after chapter
                                                                    // chaptersCount.
                                                                    childIndex[0]++;
                                                                    db.close();
                                                                    c.close();
                                                                }
                                                            } catch (Exception ex) {
                                                                ex.printStackTrace();
                                                            }
                                                        }

                                                        cont = false;
                                                        // Written only after every word and chapter has been
                                                        // scanned.
                                                        editor.putBoolean("searchInProgress", false);
                                                        editor.apply();


                                                        // Hides the spinner once the scan ends; this post
                                                        // lands after every row the scan posted.
                                                        SearchHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                searchProgress.setVisibility(View.GONE);
                                                                SearchAdapter.notifyDataSetChanged();
                                                            }
                                                        });

                                                    }
                                                }
                                            });

                                        } else {
                                            // Cleared once the search still running has ended, so
                                            // none of its rows come back.
                                            SearchExecutor.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    SearchHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Result.clear();
                                                            SearchAdapter.notifyDataSetChanged();
                                                        }
                                                    });
                                                }
                                            });
                                        }

                                }
                            }
                        },
                        DELAY
                );


            }
        });

        //конец поиска

//Search Bottom Menu
        shift_behavior = BottomSheetBehavior.from(findViewById(R.id.bottomsheet));

        // The options sheet starts hidden and is opened only by the settings item below.
        shift_behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        final View backshadow = findViewById(R.id.back_shadow);

        // Tapping the dimmed shadow behind the sheet closes the sheet.
        backshadow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shift_behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        // Hiding the sheet re-sets the search text to its own value, which fires the TextWatcher
        // and reruns the search with the option that may have changed.
        BottomSheetBehavior.BottomSheetCallback callback = new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {

                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    backshadow.setVisibility(View.INVISIBLE);
                    searchEdit.setText(searchEdit.getText());
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // The visible part of the sheet is backshadow's height minus the sheet's top,
                // divided by darkness and by 255. When fully up, the visible part equals the sheet
                // height, so opacity is ALPHA_LEVEL/255, or the dark-mode level over 255; at half
                // height it is half that.
                float darkness = (1.0f * bottomSheet.getHeight()) / (DarkMode ? MainActivity.ALPHA_LEVEL_DARK : MainActivity.ALPHA_LEVEL);
                float opacity = ((backshadow.getHeight() - bottomSheet.getY()) / darkness) / 255;
                backshadow.setVisibility(View.VISIBLE);
                backshadow.setAlpha(opacity);
                // At zero or below the sheet is off screen, so the shadow is hidden to stop it
                // catching taps.
                if (opacity <= 0) backshadow.setVisibility(View.INVISIBLE);


            }
        };
        shift_behavior.setBottomSheetCallback(callback);

        final LinearLayout pageSearchSettings, pageSearchDocuments;
        pageSearchSettings = (LinearLayout) findViewById(R.id.search_settings_item_2);
        pageSearchDocuments = (LinearLayout) findViewById(R.id.bottomsheet_page2);
        // The settings item binds the checkbox to the stored option first, then hides the keyboard
        // and expands the sheet with the documents page shown.
        pageSearchSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Called on each open, so colors follow the current DarkMode and the checkbox
                // shows the stored value.
                CreateSearchPages();
                HideKeyboard();
                pageSearchDocuments.setVisibility(View.VISIBLE);
                shift_behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

//Search Bottom Menu END


    }

    //Hot Keys
    @Override
    public void onBackPressed() {
        // Back closes the innermost layer first: an expanded sheet, then an open search panel,
        // whose up slide then resets the search; only after that does the activity handle back as
        // usual.
        if (shift_behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            shift_behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else if (searchBackground.getVisibility() == View.VISIBLE) {
            searchBackground.startAnimation(SearchUpAnimation);
        } else super.onBackPressed();
    }

    @Override
    protected void onStart() {

        // The flag is cleared before the adapter is rebuilt from the same lists, so the rebuild
        // happens once for each time the flag is set.
        if (sp.getBoolean("needupdate", false)) {
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean("needupdate", false);
            edit.apply();
            adapter = new ExpListAdapter(getApplicationContext(), groups, GroupsName, docName);
            elvMain.setAdapter(adapter);

        }


        super.onStart();
    }

    @Override
    protected void onResume() {
        // Read on every resume, so a change made in another screen applies when the user comes
        // back.
        DarkMode = sp.getBoolean("night_mode", false);

        LinearLayout pageSearchDocuments = (LinearLayout) findViewById(R.id.bottomsheet_page2);

        // Each branch sets every color it touches, so switching the mode back and forth leaves no
        // colors from the other mode.
        if (DarkMode) {

            findViewById(R.id.RelBack).setBackgroundColor(getResources().getColor(R.color.colorBackground_dark));
            toolbarEditClear.setImageDrawable(getResources().getDrawable(R.drawable.ic_close));
            findViewById(R.id.searchEditBackground).setBackground(getResources().getDrawable(R.drawable.toolbar_oval_palen_background_dark));
            searchBackground.setBackgroundColor(getResources().getColor(R.color.colorSearchBackgroundDark));
            searchEdit.setTextColor(getResources().getColor(R.color.colorBackground));
            searchEdit.setHintTextColor(getResources().getColor(R.color.colorBackground));

            //SearchSettings
            LinearLayout search_settings_2 = (LinearLayout) findViewById(R.id.search_settings_item_2);
            // Settings item, its label and its drop-down icon get the dark variants.
            search_settings_2.setBackground(getResources().getDrawable(R.drawable.search_settings_item_border_dark));
            TextView text2 = (TextView) findViewById(R.id.search_settings_item_2_text);
            text2.setTextColor(getResources().getColor(R.color.colorBackground));
            ImageView drop2 = (ImageView) findViewById(R.id.search_settings_item_2_drop);
            drop2.setImageDrawable(getResources().getDrawable(R.drawable.ic_drop_down_dark));

            //BottemSearch
            FrameLayout bottomsheet = (FrameLayout) findViewById(R.id.bottomsheet);
            // The close button and title are looked up inside the documents page of the sheet.
            bottomsheet.setBackground(getResources().getDrawable(R.drawable.bottomsheet_background_dark));
            ImageView bsClose2 = (ImageView) pageSearchDocuments.findViewById(R.id.bottomsheet_close);
            bsClose2.setImageDrawable(getResources().getDrawable(R.drawable.ic_close));
            TextView bsTitle2 = (TextView) pageSearchDocuments.findViewById(R.id.bottomsheet_title);
            bsTitle2.setTextColor(getResources().getColor(R.color.colorBackground));
        } else {
            // The light branch sets the same views as the dark branch, using the light resources.
            findViewById(R.id.RelBack).setBackgroundColor(getResources().getColor(R.color.colorBackground));
            findViewById(R.id.searchEditBackground).setBackground(getResources().getDrawable(R.drawable.toolbar_oval_panel_layout));
            searchEdit.setTextColor(getResources().getColor(R.color.colorBlackText));
            searchEdit.setHintTextColor(getResources().getColor(R.color.colorExtraText));
            toolbarEditClear.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_dark));
            searchBackground.setBackgroundColor(getResources().getColor(R.color.colorSearchBackground));

            //SearchSettings
            LinearLayout search_settings_2 = (LinearLayout) findViewById(R.id.search_settings_item_2);
            // Settings item, its label and its drop-down icon get the light variants.
            search_settings_2.setBackground(getResources().getDrawable(R.drawable.search_settings_item_border));
            TextView text2 = (TextView) findViewById(R.id.search_settings_item_2_text);
            text2.setTextColor(getResources().getColor(R.color.colorExtraText));
            ImageView drop2 = (ImageView) findViewById(R.id.search_settings_item_2_drop);
            drop2.setImageDrawable(getResources().getDrawable(R.drawable.ic_drop_down));

            //BottemSearch
            FrameLayout bottomsheet = (FrameLayout) findViewById(R.id.bottomsheet);
            // Sheet background, close icon and title color for light mode.
            bottomsheet.setBackground(getResources().getDrawable(R.drawable.bottomsheet_background));
            ImageView bsClose2 = (ImageView) pageSearchDocuments.findViewById(R.id.bottomsheet_close);
            bsClose2.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_dark));
            TextView bsTitle2 = (TextView) pageSearchDocuments.findViewById(R.id.bottomsheet_title);
            bsTitle2.setTextColor(getResources().getColor(R.color.colorExtraText));
        }

        super.onResume();
    }

    /**
     * Uses the window token of the view that has focus; with nothing focused the keyboard is left
     * as it is.
     */
    private void HideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Fills the sheet's options page each time it opens: colors by DarkMode, the close button, and
     * the checkbox bound to "registr".
     */
    private void CreateSearchPages() {
        final CheckBox searchViewOptionsRegistr = (CheckBox) findViewById(R.id.bottomsheet_registr);
        TextView searchViewOptionsRegistrText = (TextView) findViewById(R.id.bottomsheet_registr_description);


        // Label and checkbox tint follow DarkMode, which onResume has read before any tap can
        // reach here.
        searchViewOptionsRegistr.setTextColor(getResources().getColor(DarkMode ? R.color.colorBackground : R.color.colorText));
        searchViewOptionsRegistr.setButtonTintList(ColorStateList.valueOf(getResources().getColor(DarkMode ? R.color.colorAccent_2 : R.color.colorAccent)));

        searchViewOptionsRegistrText.setTextColor(getResources().getColor(DarkMode ? R.color.colorAccent_2 : R.color.colorAccent));

        ImageView bsClose = (ImageView) findViewById(R.id.bottomsheet_close);
        bsClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shift_behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        // An unset "registr" shows checked, as the search reads it.
        if (sp.getBoolean("registr", true)) searchViewOptionsRegistr.setChecked(true);
        else searchViewOptionsRegistr.setChecked(false);

        // Each click saves the new state at once; the search reruns when the sheet hides, through
        // the callback that re-sets the query text.
        searchViewOptionsRegistr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean("registr", searchViewOptionsRegistr.isChecked());
                edit.apply();
            }
                                                    }

        );


    }

    /**
     * Returns a one-element list holding inputSearchText as given; endings and registrOn are not
     * read, so the search looks only for the exact typed text. Each call builds a new list.
     */
    private ArrayList<String> GetSearchWordArray(boolean endings, boolean registrOn, String inputSearchText) {
        ArrayList<String> finalList = new ArrayList<>();
        finalList.add(inputSearchText);

        return finalList;
    }

    /**
     * Splits the phrase on single spaces, makes variant forms of each word longer than three
     * characters by swapping the ending it matches, and returns the phrase followed by the
     * combined variants. For "нормы" it returns [нормы, норм, норма, норме, норму, нормой].
     */
    private ArrayList<String> GetEndingsArray(String inputWord, boolean registrOn) {
        ArrayList<String> finalListArr = new ArrayList<>();
        String[] elements = inputWord.split(" ");
        ArrayList<String>[] temp_list = new ArrayList[elements.length];

        // Logs how many words the split produced.
        Log.d("FAP", "words length = " + elements.length);

        for (int i = 0; i < elements.length; i++) {
            temp_list[i] = new ArrayList<>();
            // Words of three characters or fewer are not varied: "акт" stays only "акт".
            if (elements[i].length() > 3) {

                // Endings are checked top to bottom and the first match decides, so longer endings
                // such as "ого" are tested before single letters such as "о". For "новый" the stem
                // "нов" gives нового, новому, новым, новом, новое, новые, новых and новыми, and
                // the typed form is not among them.
                if (elements[i].endsWith("ый")) {
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word + "ого");
                    temp_list[i].add(word + "ому");
                    temp_list[i].add(word + "ым");
                    temp_list[i].add(word + "ом");
                    temp_list[i].add(word + "ое");
                    temp_list[i].add(word + "ые");
                    temp_list[i].add(word + "ых");
                    temp_list[i].add(word + "ыми");
                } else if (elements[i].endsWith("ого")) {
                    // Each branch in this group cuts off its own ending and adds the other seven
                    // forms of the same set.
                    String word = elements[i].substring(0, elements[i].length() - 3);
                    temp_list[i].add(word + "ый");
                    temp_list[i].add(word + "ому");
                    temp_list[i].add(word + "ым");
                    temp_list[i].add(word + "ом");
                    temp_list[i].add(word + "ое");
                    temp_list[i].add(word + "ые");
                    temp_list[i].add(word + "ых");
                    temp_list[i].add(word + "ыми");

                } else if (elements[i].endsWith("ому")) {
                    String word = elements[i].substring(0, elements[i].length() - 3);
                    temp_list[i].add(word + "ый");
                    temp_list[i].add(word + "ого");
                    temp_list[i].add(word + "ым");
                    temp_list[i].add(word + "ом");
                    temp_list[i].add(word + "ое");
                    temp_list[i].add(word + "ые");
                    temp_list[i].add(word + "ых");
                    temp_list[i].add(word + "ыми");
                } else if (elements[i].endsWith("ым")) {
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word + "ый");
                    temp_list[i].add(word + "ому");
                    temp_list[i].add(word + "ого");
                    temp_list[i].add(word + "ом");
                    temp_list[i].add(word + "ое");
                    temp_list[i].add(word + "ые");
                    temp_list[i].add(word + "ых");
                    temp_list[i].add(word + "ыми");
                } else if (elements[i].endsWith("ом")) {
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word + "ый");
                    temp_list[i].add(word + "ому");
                    temp_list[i].add(word + "ым");
                    temp_list[i].add(word + "ого");
                    temp_list[i].add(word + "ое");
                    temp_list[i].add(word + "ые");
                    temp_list[i].add(word + "ых");
                    temp_list[i].add(word + "ыми");
                } else if (elements[i].endsWith("ое")) {
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word + "ый");
                    temp_list[i].add(word + "ому");
                    temp_list[i].add(word + "ым");
                    temp_list[i].add(word + "ого");
                    temp_list[i].add(word + "ом");
                    temp_list[i].add(word + "ые");
                    temp_list[i].add(word + "ых");
                    temp_list[i].add(word + "ыми");
                } else if (elements[i].endsWith("ые")) {
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word + "ый");
                    temp_list[i].add(word + "ому");
                    temp_list[i].add(word + "ым");
                    temp_list[i].add(word + "ого");
                    temp_list[i].add(word + "ом");
                    temp_list[i].add(word + "ое");
                    temp_list[i].add(word + "ых");
                    temp_list[i].add(word + "ыми");
                } else if (elements[i].endsWith("ых")) {
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word + "ый");
                    temp_list[i].add(word + "ому");
                    temp_list[i].add(word + "ым");
                    temp_list[i].add(word + "ого");
                    temp_list[i].add(word + "ом");
                    temp_list[i].add(word + "ое");
                    temp_list[i].add(word + "ые");
                    temp_list[i].add(word + "ыми");
                } else if (elements[i].endsWith("ыми")) {
                    String word = elements[i].substring(0, elements[i].length() - 3);
                    temp_list[i].add(word + "ый");
                    temp_list[i].add(word + "ому");
                    temp_list[i].add(word + "ым");
                    temp_list[i].add(word + "ого");
                    temp_list[i].add(word + "ом");
                    temp_list[i].add(word + "ое");
                    temp_list[i].add(word + "ые");
                    temp_list[i].add(word + "ых");
                }
                else if (elements[i].endsWith("ий")) {
                    // The same scheme with the soft set: "верхний" gives the stem "верхн" plus
                    // его, ему, им, ем, ее, ие, их and ими.
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word + "его");
                    temp_list[i].add(word + "ему");
                    temp_list[i].add(word + "им");
                    temp_list[i].add(word + "ем");
                    temp_list[i].add(word + "ее");
                    temp_list[i].add(word + "ие");
                    temp_list[i].add(word + "их");
                    temp_list[i].add(word + "ими");
                } else if (elements[i].endsWith("его")) {
                    String word = elements[i].substring(0, elements[i].length() - 3);
                    temp_list[i].add(word + "ий");
                    temp_list[i].add(word + "ему");
                    temp_list[i].add(word + "им");
                    temp_list[i].add(word + "ем");
                    temp_list[i].add(word + "ее");
                    temp_list[i].add(word + "ие");
                    temp_list[i].add(word + "их");
                    temp_list[i].add(word + "ими");

                } else if (elements[i].endsWith("ему")) {
                    String word = elements[i].substring(0, elements[i].length() - 3);
                    temp_list[i].add(word + "его");
                    temp_list[i].add(word + "ий");
                    temp_list[i].add(word + "им");
                    temp_list[i].add(word + "ем");
                    temp_list[i].add(word + "ее");
                    temp_list[i].add(word + "ие");
                    temp_list[i].add(word + "их");
                    temp_list[i].add(word + "ими");
                } else if (elements[i].endsWith("им")) {
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word + "его");
                    temp_list[i].add(word + "ему");
                    temp_list[i].add(word + "ий");
                    temp_list[i].add(word + "ем");
                    temp_list[i].add(word + "ее");
                    temp_list[i].add(word + "ие");
                    temp_list[i].add(word + "их");
                    temp_list[i].add(word + "ими");
                } else if (elements[i].endsWith("ем")) {
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word + "его");
                    temp_list[i].add(word + "ему");
                    temp_list[i].add(word + "им");
                    temp_list[i].add(word + "ий");
                    temp_list[i].add(word + "ее");
                    temp_list[i].add(word + "ие");
                    temp_list[i].add(word + "их");
                    temp_list[i].add(word + "ими");
                } else if (elements[i].endsWith("ее")) {
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word + "его");
                    temp_list[i].add(word + "ему");
                    temp_list[i].add(word + "им");
                    temp_list[i].add(word + "ий");
                    temp_list[i].add(word + "ем");
                    temp_list[i].add(word + "ие");
                    temp_list[i].add(word + "их");
                    temp_list[i].add(word + "ими");
                } else if (elements[i].endsWith("их")) {
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word + "его");
                    temp_list[i].add(word + "ему");
                    temp_list[i].add(word + "им");
                    temp_list[i].add(word + "ий");
                    temp_list[i].add(word + "ем");
                    temp_list[i].add(word + "ее");
                    temp_list[i].add(word + "ие");
                    temp_list[i].add(word + "ими");
                } else if (elements[i].endsWith("ими")) {
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word + "его");
                    temp_list[i].add(word + "ему");
                    temp_list[i].add(word + "им");
                    temp_list[i].add(word + "ий");
                    temp_list[i].add(word + "ем");
                    temp_list[i].add(word + "ее");
                    temp_list[i].add(word + "ие");
                    temp_list[i].add(word + "их");
                }
                else if (elements[i].endsWith("ая")) {
                    // Feminine endings come in groups of three, ая/ой/ую and яя/ей/юю, and each
                    // yields the other two of its group.
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word + "ой");
                    temp_list[i].add(word + "ую");
                } else if (elements[i].endsWith("ой")) {
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word + "ая");
                    temp_list[i].add(word + "ую");
                } else if (elements[i].endsWith("ую")) {
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word + "ой");
                    temp_list[i].add(word + "ая");
                } else if (elements[i].endsWith("яя")) {
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word + "ей");
                    temp_list[i].add(word + "юю");
                } else if (elements[i].endsWith("ей")) {
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word + "яя");
                    temp_list[i].add(word + "юю");
                } else if (elements[i].endsWith("юю")) {
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word + "ей");
                    temp_list[i].add(word + "яя");
                } else if (elements[i].endsWith("ью")) {    //ью
                    // A word ending in "ью" yields its stem and the stem plus "и".
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word);
                    temp_list[i].add(word + "и");
                } else if (elements[i].endsWith("ой")) {    //ой
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word);
                    temp_list[i].add(word + "а");
                    temp_list[i].add(word + "ы");
                    temp_list[i].add(word + "е");
                    temp_list[i].add(word + "у");
                } else if (elements[i].endsWith("ей")) {     //ей
                    String word = elements[i].substring(0, elements[i].length() - 2);
                    temp_list[i].add(word);
                    temp_list[i].add(word + "я");
                    temp_list[i].add(word + "и");
                    temp_list[i].add(word + "е");
                    temp_list[i].add(word + "ю");
                } else if (elements[i].endsWith("а")) {     //а
                    // Single-letter endings give the bare stem plus a list of endings.
                    String word = elements[i].substring(0, elements[i].length() - 1);
                    temp_list[i].add(word);
                    temp_list[i].add(word + "ы");
                    temp_list[i].add(word + "е");
                    temp_list[i].add(word + "у");
                    temp_list[i].add(word + "ой");
                    temp_list[i].add(word + "о");
                    temp_list[i].add(word + "ом");
                } else if (elements[i].endsWith("я")) {    //я
                    // For "статья" the stem "стать" gives стать, стати, статье, статью, статьей,
                    // статьо, статья and статьем.
                    String word = elements[i].substring(0, elements[i].length() - 1);
                    temp_list[i].add(word);
                    temp_list[i].add(word + "и");
                    temp_list[i].add(word + "е");
                    temp_list[i].add(word + "ю");
                    temp_list[i].add(word + "ей");
                    temp_list[i].add(word + "о");
                    temp_list[i].add(word + "я");
                    temp_list[i].add(word + "ем");
                } else if (elements[i].endsWith("ы")) {    //ы
                    String word = elements[i].substring(0, elements[i].length() - 1);
                    temp_list[i].add(word);
                    temp_list[i].add(word + "а");
                    temp_list[i].add(word + "е");
                    temp_list[i].add(word + "у");
                    temp_list[i].add(word + "ой");
                } else if (elements[i].endsWith("и")) {    //и
                    String word = elements[i].substring(0, elements[i].length() - 1);
                    temp_list[i].add(word);
                    temp_list[i].add(word + "я");
                    temp_list[i].add(word + "е");
                    temp_list[i].add(word + "ю");
                    temp_list[i].add(word + "ей");
                    temp_list[i].add(word + "ью");
                } else if (elements[i].endsWith("е")) {      //e
                    String word = elements[i].substring(0, elements[i].length() - 1);
                    temp_list[i].add(word);
                    temp_list[i].add(word + "а");
                    temp_list[i].add(word + "я");
                    temp_list[i].add(word + "ы");
                    temp_list[i].add(word + "и");
                    temp_list[i].add(word + "у");
                    temp_list[i].add(word + "ю");
                    temp_list[i].add(word + "ой");
                    temp_list[i].add(word + "ей");
                    temp_list[i].add(word + "о");
                    temp_list[i].add(word + "ом");
                    temp_list[i].add(word + "ем");
                } else if (elements[i].endsWith("у")) {     //у
                    String word = elements[i].substring(0, elements[i].length() - 1);
                    temp_list[i].add(word);
                    temp_list[i].add(word + "а");
                    temp_list[i].add(word + "ы");
                    temp_list[i].add(word + "е");
                    temp_list[i].add(word + "ой");
                    temp_list[i].add(word + "о");
                    temp_list[i].add(word + "ом");
                } else if (elements[i].endsWith("ю")) {     //ю
                    String word = elements[i].substring(0, elements[i].length() - 1);
                    temp_list[i].add(word);
                    temp_list[i].add(word + "я");
                    temp_list[i].add(word + "и");
                    temp_list[i].add(word + "е");
                    temp_list[i].add(word + "ей");
                    temp_list[i].add(word + "о");
                    temp_list[i].add(word + "ом");
                } else if (elements[i].endsWith("о")) {     //о
                    String word = elements[i].substring(0, elements[i].length() - 1);
                    temp_list[i].add(word);
                    temp_list[i].add(word + "я");
                    temp_list[i].add(word + "ю");
                    temp_list[i].add(word + "е");
                    temp_list[i].add(word + "ом");
                    temp_list[i].add(word + "ем");
                    temp_list[i].add(word + "а");
                    temp_list[i].add(word + "у");
                } else {
                    // No known ending: the whole word is kept as the stem, so "закон" gives
                    // законе, закона, законя, закону, законю, законом, законем, закони and
                    // законов.
                    String word = elements[i];
                    temp_list[i].add(word + "е");
                    temp_list[i].add(word + "а");
                    temp_list[i].add(word + "я");
                    temp_list[i].add(word + "у");
                    temp_list[i].add(word + "ю");
                    temp_list[i].add(word + "ом");
                    temp_list[i].add(word + "ем");
                    temp_list[i].add(word + "и");
                    temp_list[i].add(word + "ов");
                }
            } else {
                // Short words go through as their only form.
                temp_list[i].add(elements[i]);
            }
        }

        //Big Register
        if (registrOn) {
            // If the typed word's last character is upper case, all its variants are upper-cased;
            // only the first three words are checked this way.
            if (Character.isUpperCase((elements[0].charAt(elements[0].length() - 1)))) {
                for (int j = 0; j < temp_list[0].size(); j++) {
                    String word = temp_list[0].get(j);
                    // Removing and reinserting at j replaces the entry in place, so the loop index
                    // stays valid.
                    temp_list[0].remove(j);
                    temp_list[0].add(j, word.toUpperCase());
                }
            }

            if (elements.length > 1) {
                if (Character.isUpperCase((elements[1].charAt(elements[1].length() - 1)))) {
                    for (int j = 0; j < temp_list[1].size(); j++) {
                        String word = temp_list[1].get(j);
                        temp_list[1].remove(j);
                        temp_list[1].add(j, word.toUpperCase());
                    }
                }
            }
            if (elements.length > 2) {
                if (Character.isUpperCase((elements[2].charAt(elements[2].length() - 1)))) {
                    for (int j = 0; j < temp_list[2].size(); j++) {
                        String word = temp_list[2].get(j);
                        temp_list[2].remove(j);
                        temp_list[2].add(j, word.toUpperCase());
                    }
                }
            }
        } //register END


        if (elements.length > 3) {
            // The phrase as typed goes first for one or two words; longer than three words, only
            // its first three words are joined here.
            finalListArr.add(elements[0] + " " + elements[1] + " " + elements[2]);
        }
        if (elements.length == 2) {
            finalListArr.add(elements[0] + " " + elements[1]);
        }
        if (elements.length == 1) {
            finalListArr.add(elements[0]);
        }

        // Builds every combination of variants: two words with 2 and 3 variants give 6 phrases.
        // Combinations are added only for one, two or three words.
        for (int i = 0; i < temp_list[0].size(); i++) {
            if (elements.length > 1) {
                for (int j = 0; j < temp_list[1].size(); j++) {
                    if (elements.length == 3) {
                        for (int z = 0; z < temp_list[2].size(); z++) {
                            finalListArr.add(temp_list[0].get(i) + " " + temp_list[1].get(j) + " " + temp_list[2].get(z));
                        }
                    }
                    if (elements.length == 2) {
                        finalListArr.add(temp_list[0].get(i) + " " + temp_list[1].get(j));
                    }
                }
            }
            if (elements.length == 1) {
                finalListArr.add(temp_list[0].get(i));
            }
        }

        // Order is the typed phrase first, then the combinations, grouped by the first word's
        // variants.
        return finalListArr;
    }
}
