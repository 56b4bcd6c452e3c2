package com.nortania.fap;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Upper bounds for the shadow behind the bottom sheet, used in onSlide. Alpha there comes out
     * as this value over 255 once the sheet's top has risen its own height above the shadow's
     * bottom, so light mode tops out near 70/255 ≈ 0.27.
     */
    final static public int ALPHA_LEVEL = 70;
    /**
     * Dark-mode bound, giving a darker maximum shadow near 180/255 ≈ 0.71.
     */
    final static public int ALPHA_LEVEL_DARK = 180;
    /**
     * Number of documents. It comes from the count of bundled header files on first start and from
     * the number of stored version strings afterwards, and it bounds every loop over positions and
     * document numbers.
     */
    int DocCount;
    /**
     * Dash-separated 0/1 flags from settings. The list builders read indexes 0 to 5 for
     * cat1..cat6, 10 and 11 for cat7 and cat8, and 12 to keep documents whose header is not marked
     * actual; indexes 6 to 9 are not read here.
     */
    String filter_string;
    /**
     * Shared handle to the headers table, one row per document holding its header JSON and chapter
     * JSON. It is static so the static lookup helpers can query it; they expect a document's row
     * at _id equal to its number plus one.
     */
    static SQLiteDatabase dbHeaders;
    HeadersDB hdb;
    Context ctx;
    static public Boolean SHOW_ADS = true;
    public static Integer[] GC={18,9,13,9,6,20,23,7,5,10,9,5,4,9,6,8,6,7,2,1,2,
            2,1,12,2,5,4,1,5,1,15,4,5,6,1,1,1,1,2,1,6,6,5,1,2,4,7,2,1,
            9,2,2,7,4,1,1,1,2,2,1,1,1,1,1,1,2,1,1,6};
    /**
     * Document numbers per category. A document is hidden when the filter flag of any list that
     * contains it is off, so the lists only ever remove documents from view.
     */
    private static Integer[] cat1 = {1,2,4,7,8,17,22,28,31,35,43,48,51,65,66};
    private static Integer[] cat2 = {5,16,18,32,38,39,44,54,55,63,68};
    private static Integer[] cat3 = {3,9,42,53,57,60,61,62};
    private static Integer[] cat4 = {0,6,23,27,64};
    private static Integer[] cat5 = {10,11,19,20,21,24,25,26,29,33,34,36,56};
    private static Integer[] cat6 = {12,37,58,58,59};
    private static Integer[] cat7 = {13,14,30,40,41,52};
    private static Integer[] cat8 = {15,45,46,47,49,50,67};

    /**
     * Adapters over documents and FavoriteDocuments. The click handlers change those lists in
     * place and then call notifyDataSetChanged, while UpdateListView creates new adapters over the
     * same lists.
     */
    ListAdapter adapter;
    ChooseDocsForSearchAdapter chooseDocsAdapter;
    SharedPreferences sp;
    boolean DarkMode;
    /**
     * Slide the search panel in and out; the end of SearchUpAnimation also resets the whole search
     * UI.
     */
    Animation SearchDownAnimation, SearchUpAnimation;
    SearchListAdapter SearchAdapter;
    /**
     * Rows shown in the search panel. A new list and adapter are made each time the panel opens,
     * and the list is only changed on the main thread through SearchHandler posts.
     */
    ArrayList<SearchList> Result;
    EditText searchEdit;
    LinearLayout searchBackground;
    ImageView toolbarEditClear,toolbarPrevious;
    /**
     * Bottom sheet holding the two search setting pages; whether it is expanded decides what the
     * back button and the toolbar arrow close first.
     */
    BottomSheetBehavior shift_behavior;
    /**
     * Read in onResume. While false the favorites section stays hidden and favorites show only
     * inside the main list.
     */
    boolean SeparateFavorite;
    ExpandableListView favListView,listView;
    FavListAdapter fav_adapter;
    /**
     * Rows of the main list. The click handlers read position p here together with
     * showingdocs.get(p), the document number behind that row, and every builder adds to both
     * lists in the same pass.
     */
    ArrayList<List> documents = new ArrayList<List>();
    /**
     * Indexed by document number, not list position. premium_docs says whether opening a document
     * needs the premium version (false for every document once PremiumUser is set) and actual_docs
     * whether its header marks it actual.
     */
    public static ArrayList<Boolean> premium_docs = new ArrayList<Boolean>();
    public static ArrayList<Boolean> actual_docs = new ArrayList<Boolean>();
    /**
     * Rows of the favorites list, read together with showingFavoriteDocuments at the same
     * position.
     */
    ArrayList<FavList> FavoriteDocuments = new ArrayList<FavList>();
    ArrayList <Integer>showingdocs= new ArrayList<>();
    ArrayList <Integer>showingFavoriteDocuments= new ArrayList<>();
    /**
     * Per-document visibility after the hidden flags and category filters, indexed by document
     * number and created one slot larger than DocCount.
     */
    public static Boolean[] visible_docs;

    /**
     * PosIndex.get(d) is the list position of document d (preference "p" plus d, default d), so
     * PosIndex.indexOf(i) finds the document placed at position i. favorite_docs holds document
     * numbers in the order they were added.
     */
    ArrayList<Integer> PosIndex,favorite_docs = new ArrayList<>();
    /**
     * Picks the header field shown as a document's name: doc_name when true, short_name otherwise.
     */
    boolean showFullName;
    /**
     * Set from the stored premium flag, from the server's premium list and from the
     * installed-package check; while true, no document is shown as locked.
     */
    boolean PremiumUser = false;
    /**
     * Base address for the version list, the document downloads and the premium user list.
     */
    public static String site = "http://docs.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TypefaceUtil.overrideFont(getApplicationContext(), "SERIF", "fonts/OpenSans-Regular.ttf");
        setContentView(R.layout.activity_main);

        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        ctx = getApplicationContext();
        sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Premium state starts from the result of the last server check saved in preferences;
        // CheckAdFreeIsOnDevice can only raise it to true.
        PremiumUser = sp.getBoolean("PremiumUser",false);
        CheckAdFreeIsOnDevice();

        // Resets the flag the search code reads to decide whether a running search has to be told
        // to stop before a new one starts.
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("searchInProgress",false);
        editor.apply();

        // The headers database is opened before either start branch, because both the asset copy
        // and all later lookups go through the static dbHeaders.
        hdb = new HeadersDB(this);
        dbHeaders=hdb.getWritableDatabase();

        ArrayList<String> docs_versions=new ArrayList<>();
        PosIndex = new ArrayList<>();

        // The first-start branch copies all bundled documents into SQLite. It also runs when no
        // version list was saved, which is the case when a previous copy ended before reading any
        // version.
        try {
            if(sp.getBoolean("firstStart",true)||sp.getString("versions_array","").equals("")) {
                Log.d("FAP","Первый запуск");
                // firstStart is cleared before the copy, so a copy that fails after reading some
                // versions is not repeated; the saved version list then covers only the documents
                // read so far, and DocCount follows that list on the next start.
                editor.putBoolean("firstStart",false);
                editor.apply();

                try {
                    AssetManager assetManager = this.getAssets();

                    // Bundled documents are numbered 0 to DocCount-1: one header file per document
                    // in docs_headers, with the chapter JSON file and the chapter HTML folder
                    // named by the same number.
                    DocCount = assetManager.list("docs_headers").length;

                    for (int doc_num = 0; doc_num < DocCount; doc_num++) {
                        InputStream docheaders = assetManager.open("docs_headers/" + doc_num + ".json");
                        int size_headers = docheaders.available();
                        byte[] b_headers = new byte[size_headers];
                        docheaders.read(b_headers);
                        docheaders.close();

                        String json_headers = new String(b_headers);

                        InputStream docchapters = assetManager.open("docs_chapters/" + doc_num + ".json");
                        int size_chapters = docchapters.available();
                        byte[] b_chapters = new byte[size_chapters];
                        docchapters.read(b_chapters);

                        String json_chapters = new String(b_chapters);

                        ContentValues cvheaders = new ContentValues();
                        cvheaders.put("json_headers", json_headers);
                        cvheaders.put("json_chapters", json_chapters);
                        // Rows go in strictly in document order, so document n is expected at _id
                        // n+1, the id that GetJsonObjectFromHeaders and GetJsonObjectFromChapters
                        // query.
                        dbHeaders.insert(HeadersDB.TableName, null, cvheaders);

                        docchapters.close();

                        JSONObject InputJsonObject = new JSONObject(json_headers);
                        // Versions are collected in document order, so a version's index in
                        // docs_versions is its document number; the server check relies on that
                        // when it compares.
                        String version = InputJsonObject.getString("version");
                        docs_versions.add(version);

                        JSONObject j_chapters_object = new JSONObject(json_chapters);
                        // The chapter count is the number of keys in the chapter JSON; chapter
                        // files are numbered from 1 up to that count.
                        int chapters_count = j_chapters_object.length();
                        // Each document gets its own database, created with the name "doc" plus
                        // the number, and its chapters go to the table of that name; chapter k is
                        // the k-th insert, which the search and the update code look up as row k.
                        DocsDB dbDoc = new DocsDB(this, "doc" + doc_num,"doc"+doc_num);

                        SQLiteDatabase doc_db = dbDoc.getWritableDatabase();

                        for (int chapter_num = 1; chapter_num <= chapters_count; chapter_num++) {
                            // Chapter files live in a folder named by the document number, e.g.
                            // chapter 2 of document 4 is 4/4.2.html.
                            InputStream chapter_file = assetManager.open(doc_num + "/" + doc_num + "." + chapter_num + ".html");
                            int size_chapter = chapter_file.available();
                            byte[] b_chapter = new byte[size_chapter];
                            chapter_file.read(b_chapter);

                            String json_chapter = new String(b_chapter);
                            ContentValues cv = new ContentValues();
                            cv.put("doctext", json_chapter);
                            doc_db.insert("doc" + doc_num, null, cv);

                            chapter_file.close();
                        }

                        // Each document's database is closed before the next one is opened.
                        doc_db.close();
                        dbDoc.close();
                    }
                } catch (Exception e) {
                    // Any failure ends the whole copy; documents copied before it stay in the
                    // databases and their versions stay in docs_versions.
                    e.printStackTrace();
                }
                // Versions are joined with '-', e.g. 3, 5 and 2 give "3-5-2-" and the trailing
                // dash is cut to "3-5-2"; nothing is stored when no version was read.
                String array="";
                try {
                    for (int i = 0; i < docs_versions.size(); i++) {
                        array += docs_versions.get(i) + "-";
                    }
                    if (array.length() > 1) {
                        editor.putString("versions_array", array.substring(0, array.length() - 1));
                        editor.apply();
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                Log.d("FAP","Первый запуск");
                // Starts the background check for new or changed documents and premium status with
                // the versions known now; that thread may append to docs_versions and store the
                // longer list.
                CheckDocumentUpdatesAndPremiumUsers(docs_versions);
            }
            else
            {
                Log.d("FAP","Не первый запуск");
                // The document count comes from the stored version list, e.g. "3-5-2" gives three
                // documents; documents added by an earlier server check are counted because that
                // check stored the longer list.
                String array=sp.getString("versions_array","");
                docs_versions = new ArrayList<>(Arrays.asList(array.split("-")));
                DocCount = docs_versions.size();
                CheckDocumentUpdatesAndPremiumUsers(docs_versions);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Created after DocCount is known; the server thread checks it for null before it asks for
        // a rebuild.
        visible_docs=new Boolean[DocCount+1];

        // Favorites are stored as numbers each followed by '/', e.g. "4/12/". split drops the
        // trailing empty part, and the length check keeps the single empty part of an empty string
        // from reaching parseInt.
        String favorite_docs_string = sp.getString("favorite","");
        String[] fav_items = favorite_docs_string.split("/");
        if(favorite_docs_string.length()>0) {
            for (int i = 0; i < fav_items.length; i++) {
                favorite_docs.add(Integer.parseInt(fav_items[i]));
            }
        }

        // "p" plus the document number stores each document's list position as set in settings;
        // without a stored value a document keeps its own number as position.
        for (int i = 0; i < DocCount; i++) {
            PosIndex.add(sp.getInt("p" + i,i));
        }

        showFullName = sp.getBoolean("show_full_name",true);
        // The default turns on flags 0 to 5 and 10 to 12, so every category is shown and documents
        // not marked actual are kept.
        filter_string = sp.getString("filter_string","1-1-1-1-1-1-0-0-0-0-1-1-1");

        // Both lists are read by document number, while this loop runs in list order.
        premium_docs.clear();
        actual_docs.clear();
        // Filled with nulls up to DocCount so set(docNum) works in any order; a slot stays null
        // when that document's header could not be read.
        premium_docs.addAll(Arrays.asList(new Boolean[DocCount]));
        actual_docs.addAll(Arrays.asList(new Boolean[DocCount]));

        for(int i=0;i< DocCount;i++) {
            try {

                // Walks positions in order. If no document has position i, indexOf gives -1, the
                // header lookup finds no row for _id 0 and returns an empty object, and getString
                // throws into the catch, so that position is skipped.
                int docNum = PosIndex.indexOf(i);
                JSONObject InputJsonObject = GetJsonObjectFromHeaders(docNum);
                String DocName = InputJsonObject.getString((showFullName) ? "doc_name" : "short_name");
                String about = InputJsonObject.getString("about");
                // Favorites are keyed by document number, so a favorite stays one when list
                // positions change.
                Boolean is_fav = favorite_docs.contains(docNum);
                Boolean is_actual = InputJsonObject.getBoolean("actual");
                Boolean premium_doc = InputJsonObject.getBoolean("premium");
                // Number of the document offered in this one's place when it is not actual; -1
                // when the header names none.
                int replaceDoc=-1;
                if(InputJsonObject.has("replaceDoc"))
                    replaceDoc = InputJsonObject.getInt("replaceDoc");

                // Premium users have no locked documents, so the flag is cleared before it is
                // stored or shown.
                if(PremiumUser) {
                    premium_doc = false;
                }
                premium_docs.set(docNum, premium_doc);
                actual_docs.set(docNum, is_actual);

                // "b" plus the document number turns false once the user hides the document; the
                // filters below can only hide further, never show a hidden one.
                visible_docs[docNum]=sp.getBoolean("b"+docNum,true);

                String [] filters = filter_string.split("-");

                // Maps the filter string onto the eight category lists and the actual flag; a
                // filter string with fewer than 13 parts throws here and the document is skipped
                // by the catch.
                Boolean cat_filters[] = {filters[0].equals("1"),
                                        filters[1].equals("1"),
                                        filters[2].equals("1"),
                                        filters[3].equals("1"),
                                        filters[4].equals("1"),
                                        filters[5].equals("1"),
                                        filters[10].equals("1"),
                                        filters[11].equals("1"),
                                        filters[12].equals("1")};

                if(!cat_filters[0] && Arrays.asList(cat1).contains(docNum))
                    visible_docs[docNum]=false;

                if(!cat_filters[1] && Arrays.asList(cat2).contains(docNum))
                    visible_docs[docNum]=false;

                if(!cat_filters[2] && Arrays.asList(cat3).contains(docNum))
                    visible_docs[docNum]=false;

                if(!cat_filters[3] && Arrays.asList(cat4).contains(docNum))
                    visible_docs[docNum]=false;

                if(!cat_filters[4] && Arrays.asList(cat5).contains(docNum))
                    visible_docs[docNum]=false;

                if(!cat_filters[5] && Arrays.asList(cat6).contains(docNum))
                    visible_docs[docNum]=false;

                if(!cat_filters[6] && Arrays.asList(cat7).contains(docNum))
                    visible_docs[docNum]=false;

                if(!cat_filters[7] && Arrays.asList(cat8).contains(docNum))
                    visible_docs[docNum]=false;

                // When the last flag is off, documents whose header is not marked actual are
                // hidden.
                if(!cat_filters[8] && is_actual==false)
                    visible_docs[docNum]=false;

                // A visible document goes into the main list and, if it is a favorite, into the
                // favorites list, each time paired with its document number at the same position.
                if(visible_docs[docNum]) {
                    showingdocs.add(docNum);
                    documents.add(new List(DocName, about, premium_doc, is_fav,is_actual,replaceDoc,false));

                    if(is_fav) {
                        showingFavoriteDocuments.add(docNum);
                        FavoriteDocuments.add(new FavList(DocName, about, premium_doc,is_actual));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // SeparateFavorite still holds its default false here, so this call hides the favorites
        // section; onResume reads the preference and calls it again.
        ShowOrHideFavList();

        // 99 in last_doc means there is no document to return to; ClearLastDoc writes that value
        // back.
        final int  last_doc = sp.getInt("last_doc",99);
        final int last_group = sp.getInt("last_group",1);
        final String last_doc_name = sp.getString("last_doc_name","");
        final int last_scroll = sp.getInt("last_scroll",0);

        DarkMode = sp.getBoolean("night_mode",false);

        // The return dialog appears only while the user has not chosen never to see it and a last
        // document is stored.
        if(!sp.getBoolean("LastDoc",false)&&last_doc!=99) {
            AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this, (DarkMode) ? R.style.CustomAlertDialog_dark : R.style.CustomAlertDialog );
            b.setTitle("Вернуться к просмотру документа?");
            final LayoutInflater inflater = MainActivity.this.getLayoutInflater();
            LinearLayout detailsLayout = (LinearLayout) inflater.inflate((DarkMode)? R.layout.lastdialog_dark : R.layout.lastdialog, null);
            b.setView(detailsLayout);
            TextView LastDialogDoc = (TextView) detailsLayout.findViewById(R.id.LastDialogDoc);
            LastDialogDoc.setText(last_doc_name);

            // OK reopens the reader at the saved document, chapter group and scroll position.
            b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent i = new Intent(MainActivity.this, TextBrowser.class);
                    i.putExtra("item", last_doc);
                    i.putExtra("group_num", last_group);
                    i.putExtra("child_num", "");
                    i.putExtra("scrollto", last_scroll);
                    MainActivity.this.startActivity(i);
                }
            });
            // Cancel, backing out and the never-again button all clear the stored document, so the
            // dialog is not offered again for it; only the never-again button also sets LastDoc,
            // which suppresses the dialog for good.
            b.setNeutralButton("Отмена", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ClearLastDoc();
                }
            });

            b.setCancelable(true);
            b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ClearLastDoc();
                }
            });

            b.setNegativeButton("Не показывать снова", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ClearLastDoc();
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("LastDoc",true);
                    editor.apply();
                }
            });

            b.show();
        }

        // The adapters keep references to these lists, which the click handlers clear and refill
        // in place before notifying.
        adapter = new ListAdapter(this, documents);
        fav_adapter = new FavListAdapter(this, FavoriteDocuments);

        // One listener serves both list views and tells them apart by view tag: "main" selects
        // showingdocs, any other tag showingFavoriteDocuments, and a view without a tag is
        // ignored.
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Object tag = parent.getTag();
                if(tag==null)
                    return;
                int item = (tag.toString().equals("main"))?showingdocs.get(position):showingFavoriteDocuments.get(position);

                // Locked documents show the purchase dialog; the others are read again from their
                // header so the actual flag and the replacement number are current.
                if(!premium_docs.get(item)) {
                    try {
                        JSONObject InputJsonObject = GetJsonObjectFromHeaders(item);
                        Boolean is_actual = InputJsonObject.getBoolean("actual");
                        int replaceItem=-1;
                        if(InputJsonObject.has("replaceDoc"))
                            replaceItem = InputJsonObject.getInt("replaceDoc");

                        if (is_actual) {
                            Intent i = new Intent(MainActivity.this, Content.class);
                            i.putExtra("item", item);
                            MainActivity.this.startActivity(i);
                        } else {
                            // Not actual: a dialog offers to hide the document and either to open
                            // it anyway or, when a replacement is named, to choose between the old
                            // and the new one.
                            int style;
                            if(!DarkMode)
                                style=R.style.CustomAlertDialog;
                            else
                                style=R.style.CustomAlertDialog_dark;

                            final int clicked_item=item;
                            final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, style).create();
                            // Hiding rebuilds all four lists from scratch in position order, so
                            // list positions and document numbers stay paired after the row
                            // disappears.
                            dialog.setButton(AlertDialog.BUTTON_NEUTRAL,"Скрыть документ", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Marked hidden in memory first, so the rebuild below leaves
                                    // it out.
                                    visible_docs[clicked_item] = false;

                                    documents.clear();
                                    showingdocs.clear();
                                    FavoriteDocuments.clear();
                                    showingFavoriteDocuments.clear();

                                    for (int i = 0; i < DocCount; i++) {
                                        try {
                                            int docNum = PosIndex.indexOf(i);
                                            if (visible_docs[docNum]) {
                                                String DocName;
                                                JSONObject InputJsonObject = GetJsonObjectFromHeaders(docNum);
                                                DocName = InputJsonObject.getString((showFullName) ? "doc_name" : "short_name");
                                                String about = InputJsonObject.getString("about");

                                                showingdocs.add(docNum);
                                                Boolean is_fav = favorite_docs.contains(docNum);
                                                Boolean is_actual = InputJsonObject.getBoolean("actual");
                                                Boolean premium_doc = InputJsonObject.getBoolean("premium");
                                                int replaceDoc=-1;
                                                if(InputJsonObject.has("replaceDoc"))
                                                    replaceDoc = InputJsonObject.getInt("replaceDoc");

                                                if(PremiumUser) {
                                                    premium_doc = false;
                                                }
                                                documents.add(new List(DocName, about, premium_doc, is_fav,is_actual,replaceDoc,false));

                                                if(is_fav)
                                                {
                                                    showingFavoriteDocuments.add(docNum);
                                                    FavoriteDocuments.add(new FavList(DocName,about,premium_doc,is_actual));
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // The adapters are notified after the rebuild, and
                                    // ShowOrHideFavList then hides the favorites section if its
                                    // last entry went away.
                                    adapter.notifyDataSetChanged();
                                    fav_adapter.notifyDataSetChanged();
                                    ShowOrHideFavList();

                                    // The hidden state is stored as "b" plus the document number,
                                    // which every later build and UpdateListView read.
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putBoolean("b" + clicked_item, false);
                                    editor.apply();
                                    dialog.cancel();
                                }
                            });
                            // Copied into a final local so the click listener below can use it.
                            final int finalreplaceItem = replaceItem;

                            // Without a replacement the dialog offers only hiding or opening the
                            // old document.
                            if(replaceItem==-1) {
                                dialog.setMessage("Документ утратил силу.");
                                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Открыть", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent(MainActivity.this, Content.class);
                                        i.putExtra("item", clicked_item);
                                        MainActivity.this.startActivity(i);
                                    }
                                });
                            }
                            else{
                                // The replacement's short name is read from its own header; a
                                // number without a header row gives an empty object, getString
                                // throws, and the dialog is not shown.
                                JSONObject j=GetJsonObjectFromHeaders(replaceItem);
                                String replace_doc_name = j.getString("short_name");

                                dialog.setMessage("Документ утратил силу. Вместо него \"" + replace_doc_name + "\". Открыть новый документ взамен старого?");
                                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Открыть старый", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent(MainActivity.this, Content.class);
                                        i.putExtra("item", clicked_item);
                                        MainActivity.this.startActivity(i);
                                    }
                                });
                                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Открыть новый", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent(MainActivity.this, Content.class);
                                        i.putExtra("item", finalreplaceItem);
                                        MainActivity.this.startActivity(i);
                                    }
                                });
                            }
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    // Locked document: a dialog explains the premium version and offers an e-mail
                    // or a messenger chat to buy it.
                    int style;
                    if(!DarkMode)
                        style=R.style.CustomAlertDialog;
                    else
                        style=R.style.CustomAlertDialog_dark;

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this,style);
                    try {
                        builder.setMessage("Документ доступен только в премиум версии приложения. " +
                                "В премиум версии будут доступны все документы и не будут отображаться рекламные баннеры. " +
                                "Для покупки авторизуйтесь в настройках приложения под своим e-mail адресом и " +
                                "напишите о желании пробрести приложение по адресу support@mail.example либо " +
                                "через мессенджер Telegram. Стоимость премиум версии - 300 рублей.")
                                .setCancelable(true)
                                .setPositiveButton("Написать на почту", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // ACTION_SENDTO with a mailto URI leaves only mail apps in
                                        // the chooser.
                                        final Uri uri = Uri.parse("mailto: support@mail.example").buildUpon().build();
                                        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
                                        MainActivity.this.startActivity(Intent.createChooser(emailIntent, "ФАП"));
                                    }
                                })
                                .setNegativeButton("Написать через Telegram", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String url = "tg://resolve?domain=example_support";

                                        // Without an app for the messenger link, startActivity
                                        // throws ActivityNotFoundException, which becomes a short
                                        // notice.
                                        try {
                                            Intent telegramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            MainActivity.this.startActivity(telegramIntent);
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                            Toast.makeText(MainActivity.this, "Telegram не найден", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });


                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };

        // A long press opens a small dialog to toggle the favorite or hide the document; returning
        // true consumes the press so the normal click does not follow.
        AdapterView.OnItemLongClickListener longListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                Object tag = parent.getTag();
                if(tag==null)
                    return true;
                final int item = (tag.toString().equals("main"))?showingdocs.get(position):showingFavoriteDocuments.get(position);

                int style;
                if(!DarkMode)
                    style=R.style.CustomAlertDialog;
                else
                    style=R.style.CustomAlertDialog_dark;

                final AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this, style);
                b.setCancelable(true);
                final LayoutInflater inflater = MainActivity.this.getLayoutInflater();
                LinearLayout detailsLayout = (LinearLayout) inflater.inflate((DarkMode)? R.layout.lvitem_click_dark : R.layout.lvitem_click, null);
                b.setView(detailsLayout);

                TextView doc_info_text = (TextView) detailsLayout.findViewById(R.id.doc_info_text);
                final Button add_favorite=(Button)detailsLayout.findViewById(R.id.add_fav_btn);
                Button hide=(Button)detailsLayout.findViewById(R.id.hide_btn);

                final AlertDialog dialog = b.create();

                // The button text follows the current favorite state of this document.
                if(favorite_docs.contains(item))
                    add_favorite.setText("Убрать из избранного");
                else
                    add_favorite.setText("Добавить в избранное");

                // The dialog shows the document's name; a failed header read leaves the layout's
                // own text.
                try {
                    JSONObject InputJsonObject = GetJsonObjectFromHeaders(item);
                    String DocName = InputJsonObject.getString((showFullName) ? "doc_name" : "short_name");
                    doc_info_text.setText(DocName);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

                add_favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String DocName;
                        String about;

                        // Adding appends to favorite_docs; removing deletes by value and deletes
                        // the same index from both favorite lists, which are read together at one
                        // position.
                        if(!favorite_docs.contains(item)) {
                            try {
                                favorite_docs.add(item);
                                showingFavoriteDocuments.add(item);
                                JSONObject InputJsonObject = GetJsonObjectFromHeaders(item);
                                DocName = InputJsonObject.getString((showFullName) ? "doc_name" : "short_name");
                                about = InputJsonObject.getString("about");
                                Boolean is_actual = InputJsonObject.getBoolean("actual");
                                Boolean premium_doc = InputJsonObject.getBoolean("premium");
                                if(PremiumUser)
                                    premium_doc = false;
                                FavoriteDocuments.add(new FavList(DocName,about,premium_doc,is_actual));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            // Integer.valueOf makes remove delete by value, not by index.
                            favorite_docs.remove(Integer.valueOf(item));
                            int ind = showingFavoriteDocuments.indexOf(Integer.valueOf(item));
                            showingFavoriteDocuments.remove(ind);
                            FavoriteDocuments.remove(ind);
                        }

                        // All four lists are rebuilt right after, so only the change to
                        // favorite_docs carries forward; the edits above are replaced by the
                        // rebuild.
                        showingdocs.clear();
                        documents.clear();
                        FavoriteDocuments.clear();
                        showingFavoriteDocuments.clear();

                        // Same build as in onCreate, but it reads the stored visible_docs instead
                        // of applying the filters again.
                        for (int i = 0; i < DocCount; i++) {
                            int docNum = PosIndex.indexOf(i);
                            if (MainActivity.visible_docs[docNum]) {
                                try {
                                    JSONObject InputJsonObject = GetJsonObjectFromHeaders(docNum);
                                    DocName = InputJsonObject.getString((showFullName) ? "doc_name" : "short_name");
                                    about = InputJsonObject.getString("about");
                                    showingdocs.add(docNum);

                                    Boolean is_fav = favorite_docs.contains(docNum);
                                    Boolean is_actual = InputJsonObject.getBoolean("actual");
                                    Boolean premium_doc = InputJsonObject.getBoolean("premium");
                                    int replaceDoc=-1;
                                    if(InputJsonObject.has("replaceDoc"))
                                        replaceDoc = InputJsonObject.getInt("replaceDoc");

                                    if(PremiumUser) {
                                        premium_doc = false;
                                    }
                                    documents.add(new List(DocName, about, premium_doc, is_fav,is_actual,replaceDoc,false));

                                    if (is_fav) {
                                        showingFavoriteDocuments.add(docNum);
                                        FavoriteDocuments.add(new FavList(DocName,about,premium_doc,is_actual));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        adapter.notifyDataSetChanged();
                        fav_adapter.notifyDataSetChanged();
                        ShowOrHideFavList();

                        // Favorites are saved in favorite_docs order, each followed by '/', e.g. 4
                        // and 12 give "4/12/", the form onCreate reads back.
                        String array = "";
                        if (favorite_docs.size() > 0) {
                            for (int i = 0; i < favorite_docs.size(); i++) {
                                array += favorite_docs.get(i).toString() + "/";
                            }
                        }
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("favorite", array);
                        editor.apply();
                        dialog.hide();
                        ShowOrHideFavList();
                    }
                });

                hide.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same hiding steps as in the not-actual dialog: mark, rebuild, notify,
                        // then store "b" plus the document number.
                        MainActivity.visible_docs[item] = false;

                        documents.clear();
                        showingdocs.clear();
                        FavoriteDocuments.clear();
                        showingFavoriteDocuments.clear();

                        for (int i = 0; i < DocCount; i++) {
                            try {
                                int docNum = PosIndex.indexOf(i);
                                if (MainActivity.visible_docs[docNum]) {
                                    String DocName;
                                    JSONObject InputJsonObject = GetJsonObjectFromHeaders(docNum);
                                    DocName = InputJsonObject.getString((showFullName) ? "doc_name" : "short_name");
                                    String about = InputJsonObject.getString("about");

                                    showingdocs.add(docNum);
                                    Boolean is_fav = favorite_docs.contains(docNum);
                                    Boolean is_actual = InputJsonObject.getBoolean("actual");
                                    Boolean premium_doc = InputJsonObject.getBoolean("premium");
                                    int replaceDoc=-1;
                                    if(InputJsonObject.has("replaceDoc"))
                                        replaceDoc = InputJsonObject.getInt("replaceDoc");

                                    if(PremiumUser) {
                                        premium_doc = false;
                                    }
                                    documents.add(new List(DocName, about, premium_doc, is_fav,is_actual,replaceDoc,false));

                                    if(is_fav) {
                                        showingFavoriteDocuments.add(docNum);
                                        FavoriteDocuments.add(new FavList(DocName,about,premium_doc,is_actual));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        adapter.notifyDataSetChanged();
                        fav_adapter.notifyDataSetChanged();
                        ShowOrHideFavList();

                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("b" + item, false);
                        editor.apply();
                        dialog.hide();
                    }
                });
                dialog.show();

                return true;
            }
        };

        listView=((ExpandableListView) findViewById(R.id.main_list));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
        listView.setOnItemLongClickListener(longListener);

        favListView=((ExpandableListView) findViewById(R.id.fav_list));
        favListView.setAdapter(fav_adapter);
        favListView.setOnItemClickListener(listener);
        favListView.setOnItemLongClickListener(longListener);

        searchEdit = (EditText) findViewById(R.id.toolbar_search_edit);
        searchEdit.setHint("Поиск по всем документам");

        searchBackground=(LinearLayout)findViewById(R.id.search_background);
        LinearLayout toolbarLayout=(LinearLayout)findViewById(R.id.toolbar_layout);
        LinearLayout bottomNavigationPanel=(LinearLayout) findViewById(R.id.bottom_menu_panel);

        toolbarEditClear = (ImageView) findViewById(R.id.toolbar_search_clear);
        toolbarPrevious = (ImageView) findViewById(R.id.toolbar_search_previous);

        // The panel slides over a distance h: window height less the toolbar and bottom panel
        // heights and a 200-pixel margin. Down runs from -h to the toolbar's bottom (h1), up the
        // reverse; e.g. a 1920 window with bars of 150 and 120 gives h = 1920 - 150 - 120 - 200 =
        // 1450.
        int h1 = toolbarLayout.getHeight();
        int h2 = bottomNavigationPanel.getHeight();
        int height_window = this.getWindowManager().getDefaultDisplay().getHeight();
        int h = height_window - h1 - h2 - 200;

        SearchDownAnimation=new TranslateAnimation(0, 0, -h, h1);
        SearchDownAnimation.setDuration(200);
        SearchDownAnimation.setInterpolator(MainActivity.this, android.R.anim.linear_interpolator);

        SearchUpAnimation=new TranslateAnimation(0, 0, h1, -h);
        SearchUpAnimation.setDuration(200);
        SearchUpAnimation.setInterpolator(MainActivity.this, android.R.anim.linear_interpolator);
        // The steps that must follow the slide-out run at its end: results and text are cleared,
        // the keyboard is hidden and the toolbar buttons are reset, and the panel is invisible
        // again so the next tap reopens it.
        SearchUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Result.clear();
                SearchAdapter.notifyDataSetChanged();
                searchBackground.setVisibility(View.INVISIBLE);
                searchEdit.setText("");
                searchEdit.setHint("Поиск по всем документам");
                HideKeyboard();
                searchEdit.clearFocus();
                toolbarEditClear.setVisibility(View.INVISIBLE);
                toolbarPrevious.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // One-element arrays let the anonymous listeners and the search task share and change
        // these counters: the word, the position in the shown list, and the chapter number.
        final int wordindex[]={0};
        final int docindex[]={0};
        final int childindex[]={0};

        // Clearing also drops the in-progress flag and the counters; the text change it causes
        // runs the watcher, which with empty text stops any search still running.
        toolbarEditClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("searchInProgress",false);
                editor.apply();

                searchEdit.setText("");
                wordindex[0] =0;
                docindex[0] =0;
                childindex[0] =0;
                Result.clear();
                SearchAdapter.notifyDataSetChanged();
            }
        });

        // The back arrow closes an open settings sheet first; only when the sheet is closed does
        // the search panel slide away.
        toolbarPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(shift_behavior.getState()== BottomSheetBehavior.STATE_EXPANDED)
                    shift_behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                else
                    searchBackground.startAnimation(SearchUpAnimation);
            }
        });

        // The first tap while the panel is hidden opens it and builds a fresh result list and
        // adapter; later taps only pass through. Returning false leaves the tap to the EditText,
        // so it still gets focus and the keyboard.
        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (searchBackground.getVisibility() == View.INVISIBLE) {
                        searchEdit.setText("");
                        searchBackground.setVisibility(View.VISIBLE);
                        searchBackground.startAnimation(SearchDownAnimation);
                        toolbarEditClear.setVisibility(View.VISIBLE);
                        toolbarPrevious.setVisibility(View.VISIBLE);
                        Result = new ArrayList<>();
                        SearchAdapter = new SearchListAdapter(MainActivity.this, Result);
                        ListView SearchListView = (ListView) findViewById(R.id.search_listview);
                        SearchListView.setAdapter(SearchAdapter);

                        SearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // A result opens the reader at its document and chapter, with the
                                // matched text passed as both findword and child_num and the
                                // search panel requested.
                                Intent i = new Intent(MainActivity.this, TextBrowser.class);
                                SearchList o = Result.get(position);
                                i.putExtra("item", o.docNum);
                                i.putExtra("group_num", o.childNum);
                                i.putExtra("child_num", o.findword);
                                i.putExtra("findword", o.findword);
                                i.putExtra("showsearchpanel", true);
                                MainActivity.this.startActivity(i);
                            }
                        });
                    }
                }
                return false;
            }
        });

        // One worker thread runs searches strictly one after another, so a new search starts only
        // after the old one has returned; all UI changes go through a Handler on the main looper.
        final ExecutorService SearchExecutor = Executors.newSingleThreadExecutor();
        final Handler SearchHandler = new Handler(Looper.getMainLooper());

        final ProgressBar toolbar_search_progress=(ProgressBar) findViewById(R.id.toolbar_search_progress);

        searchEdit.addTextChangedListener(new TextWatcher() {
            // Replaced on every edit, since a cancelled Timer takes no new tasks.
            private Timer timer=new Timer();
            private final long DELAY = 500; // milliseconds
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(final Editable s) {
                // Debounce: each edit cancels the pending run and schedules a new one 500 ms
                // later, so typing three letters quickly starts a single search for all three.
                timer.cancel();
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the timer thread; nothing is searched while the panel is
                                // closed.
                                if(searchBackground.getVisibility()==View.VISIBLE) {

                                    // Chosen documents are stored as list positions joined with
                                    // '-', e.g. "0-2-5".
                                    String array=sp.getString("docsToSearchArray","");
                                    final ArrayList<String> chosenDocsToSearch = new ArrayList<>(Arrays.asList(array.split("-")));

                                    // split on an empty string returns one empty part, which is
                                    // removed here, so no stored choice lets every shown document
                                    // through.
                                    if(array.equals(""))
                                        chosenDocsToSearch.clear();

                                        final String searchedString = s.toString();

                                        // Old rows are cleared at once on the main thread while
                                        // the new search waits for the worker.
                                        SearchHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Result.clear();
                                                SearchAdapter.notifyDataSetChanged();
                                            }
                                        });

                                        // A search still running stops at its next document; the single worker starts this one after it
                                        if (sp.getBoolean("searchInProgress", false)) stopSearch = true;

                                            // An empty query stops and clears instead of
                                            // searching.
                                            if (searchedString.length() > 0) {
                                                SearchExecutor.execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The counters and the list are reset here, once the search before has ended
                                                        wordindex[0] = 0;
                                                        stopSearch=false;

                                                        docindex[0] = 0;
                                                        // Chapters are numbered from 1, matching the row ids
                                                        // in each document database.
                                                        childindex[0] = 1;

                                                        SearchHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Result.clear();
                                                                SearchAdapter.notifyDataSetChanged();
                                                                toolbar_search_progress.setVisibility(View.VISIBLE);
                                                            }
                                                        });

                                                        // Marks a search as running, so the next text change
                                                        // sets stopSearch before queueing its own search.
                                                        SharedPreferences.Editor editor = sp.edit();
                                                        editor.putBoolean("searchInProgress", true);
                                                        editor.apply();

                                                        // The outer loop makes a single pass: work is set
                                                        // false right after the word loop.
                                                        boolean work = true;

                                                        while (work){

                                                            // registr true means exact case; false lowercases
                                                            // both the chapter text and the word before
                                                            // matching. It is read once per search, so a change
                                                            // in the sheet applies to the next run.
                                                            boolean SearchRegister =sp.getBoolean("registr", true);

                                                            // GetSearchWordArray returns the query as its only
                                                            // entry, so this loop runs once per search.
                                                            while (wordindex[0] < GetSearchWordArray(false, SearchRegister, searchedString).size()) {

                                                                int dword = wordindex[0];

                                                                // Walks positions of the main list, one document per
                                                                // pass.
                                                                while ((docindex[0]) < documents.size()) {

                                                                    // A stop request pushes the index past the end: the
                                                                    // check below then skips this pass and the increment
                                                                    // at the bottom ends the loop.
                                                                    if (stopSearch) {
                                                                        docindex[0] = documents.size() + 1;
                                                                    }

                                                                    // True unless a stored choice exists and leaves this
                                                                    // position out.
                                                                    boolean ChosenDocForSearch =true;

                                                                    if(chosenDocsToSearch.size()>0) {
                                                                        // Chosen positions are compared as strings, e.g.
                                                                        // position 2 matches "2".
                                                                        ChosenDocForSearch = chosenDocsToSearch.contains(Integer.toString(docindex[0]));
                                                                    }

                                                                    // docindex runs over the shown list; premium documents and documents without a known premium flag are skipped
                                                                    if(ChosenDocForSearch&&(docindex[0]>showingdocs.size()-1||premium_docs.get(showingdocs.get(docindex[0]))))
                                                                        ChosenDocForSearch = false;

                                                                    if (ChosenDocForSearch) {
                                                                        childindex[0] = 1;
                                                                        // The list position becomes the document number,
                                                                        // which names the document's database and header
                                                                        // row.
                                                                        int dindex = showingdocs.get(docindex[0]);

                                                                        try {
                                                                            JSONObject j_chapters_object = GetJsonObjectFromChapters(dindex);
                                                                            int chapters_count = j_chapters_object.length();
                                                                            while (childindex[0] <= chapters_count) {

                                                                                String word = GetSearchWordArray(false, SearchRegister, searchedString).get(dword);

                                                                                Log.d("FAP", "Ищем в документе " + docindex[0] + "." + childindex[0] + " слово: " + word);

                                                                                // Each chapter opens the document's database, reads
                                                                                // row _id equal to the chapter number, and closes it
                                                                                // at the end of the pass.
                                                                                DocsDB dbDoc = new DocsDB(MainActivity.this, "doc" + dindex, "doc" + dindex);
                                                                                SQLiteDatabase doc_db = dbDoc.getWritableDatabase();
                                                                                String sql = "select * from doc" + dindex + " where _id='" + childindex[0] + "'";
                                                                                final Cursor userCursor = doc_db.rawQuery(sql, null);
                                                                                userCursor.moveToFirst();
                                                                                String searchedText;
                                                                                if (SearchRegister) {
                                                                                    searchedText = userCursor.getString(userCursor.getColumnIndex("doctext"));
                                                                                } else {
                                                                                    searchedText = userCursor.getString(userCursor.getColumnIndex("doctext")).toLowerCase();
                                                                                    word = word.toLowerCase();
                                                                                }

                                                                                final String searchWord = word;
                                                                                final int findcount;

                                                                                // A cheap indexOf test runs first; only a chapter
                                                                                // that contains the text is counted and reported.
                                                                                if (searchedText.indexOf(word) != -1) {

                                                                                    // LITERAL makes characters such as '.' or '(' in the
                                                                                    // query match themselves. Restarting one character
                                                                                    // after each match counts overlapping hits, e.g.
                                                                                    // "aa" in "aaa" counts 2.
                                                                                    Pattern pattern = Pattern.compile(word, Pattern.LITERAL);
                                                                                    Matcher matcher = pattern.matcher(searchedText);
                                                                                    int ind = 0;
                                                                                    for (int pos = 0; matcher.find(pos); pos = matcher.start() + 1) {
                                                                                        ind++;
                                                                                    }
                                                                                    findcount = ind;

                                                                                    // A result row carries the document's short name and
                                                                                    // the chapter name found under key "c" plus the
                                                                                    // chapter number in the chapter JSON.
                                                                                    JSONObject InputJsonObject = GetJsonObjectFromHeaders(dindex);
                                                                                    final String DocName = InputJsonObject.getString("short_name");
                                                                                    JSONObject j_chapters_object_intab = GetJsonObjectFromChapters(dindex);
                                                                                    final String GroupName = j_chapters_object_intab.getJSONObject("c" + childindex[0]).getString("name");
                                                                                    // Copied into finals because the counters move on
                                                                                    // before the posted runnable runs.
                                                                                    final int childindex_t = childindex[0];
                                                                                    final int dindex_t = dindex;
                                                                                    SearchHandler.post(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            Result.add(new SearchList(DocName, GroupName, findcount, dindex_t, childindex_t, searchWord));
                                                                                            SearchAdapter.notifyDataSetChanged();
                                                                                        }
                                                                                    });
                                                                                }
                                                                                userCursor.close();
                                                                                // Posted after every chapter, so the adapter
                                                                                // refreshes even when that chapter had no hit.
                                                                                SearchHandler.post(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        SearchAdapter.notifyDataSetChanged();
                                                                                    }
                                                                                });
                                                                                childindex[0]++;
                                                                                doc_db.close();
                                                                            }
                                                                        } catch (Exception e) {
                                                                            // Any error inside a document, such as a chapter
                                                                            // number with no row, sets stopSearch so the
                                                                            // remaining documents are skipped; the next search
                                                                            // resets it.
                                                                            stopSearch = true;
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                    docindex[0]++;
                                                                }
                                                                wordindex[0]++;
                                                            }
                                                            work=false;
                                                        }
                                                        // Clears the running flag with the editor opened at
                                                        // the start, then hides the progress bar on the main
                                                        // thread.
                                                        editor.putBoolean("searchInProgress", false);
                                                        editor.apply();

                                                        SearchHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                toolbar_search_progress.setVisibility(View.GONE);
                                                                SearchAdapter.notifyDataSetChanged();
                                                            }
                                                        });
                                                    }
                                                });
                                            } else {
                                                // With empty text the running search stops at its
                                                // next document check.
                                                stopSearch=true;

                                                // Cleared once the search still running has ended, so none of its rows come back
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

        // The bottom menu items are told apart by view tag: "1" opens Bookmarks, "2" WordsActivity
        // and "3" the settings screen.
        ImageView bookmarks=(ImageView)findViewById(R.id.menu_item_bookmarks);
        ImageView terms=(ImageView)findViewById(R.id.menu_item_terms);
        ImageView settings=(ImageView)findViewById(R.id.menu_item_settings);

        View.OnClickListener menu_item_listener=new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(v.getTag().toString().equals("1")) {
                    Intent i = new Intent(MainActivity.this, Bookmarks.class);
                    MainActivity.this.startActivity(i);
                }
                if(v.getTag().toString().equals("2")) {
                    Intent i = new Intent(MainActivity.this, WordsActivity.class);
                    MainActivity.this.startActivity(i);
                }
                if(v.getTag().toString().equals("3")) {
                    Intent i = new Intent(MainActivity.this, SettingsActivity.class);
                    // Settings is opened for a result; onActivityResult stores the list positions
                    // it returns.
                    MainActivity.this.startActivityForResult(i,1);
                }
            }
        };

        bookmarks.setOnClickListener(menu_item_listener);
        terms.setOnClickListener(menu_item_listener);
        settings.setOnClickListener(menu_item_listener);

        // The settings sheet starts hidden; the two search setting items expand it.
        shift_behavior= BottomSheetBehavior.from(findViewById(R.id.bottomsheet));
        shift_behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        final View back_shadow=findViewById(R.id.back_shadow);

        // A tap on the dimmed shadow closes the sheet.
        back_shadow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shift_behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        BottomSheetBehavior.BottomSheetCallback bottomSheetCallback=new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // When the sheet hides, the text is set to itself; that fires the watcher, so the
                // search runs again with the case and document choices just made.
                if(newState==BottomSheetBehavior.STATE_HIDDEN) {
                    back_shadow.setVisibility(View.INVISIBLE);
                    searchEdit.setText(searchEdit.getText());
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Shadow alpha grows as the sheet's top rises above the shadow's bottom: alpha =
                // (shadowHeight - sheetY) / (sheetHeight / level) / 255. E.g. sheet 800, shadow
                // 1600, top at 1200 in light mode: k = 800/70 ≈ 11.4, alpha = 400/11.4/255 ≈ 0.14.
                float h = bottomSheet.getHeight();
                float h1= back_shadow.getHeight();
                float alpha;
                float k;

                if(!DarkMode)
                     k = h/ALPHA_LEVEL;
                else
                    k=h/ALPHA_LEVEL_DARK;

                alpha=(h1 - bottomSheet.getY())/k/255.0f;
                back_shadow.setVisibility(View.VISIBLE);
                back_shadow.setAlpha(alpha);

                // At or below zero, with the sheet not above the shadow's bottom, the shadow is
                // hidden.
                if(alpha<=0)
                    back_shadow.setVisibility(View.INVISIBLE);
            }
        };

        shift_behavior.setBottomSheetCallback(bottomSheetCallback);

        final LinearLayout search_settings_item_1=(LinearLayout)findViewById(R.id.search_settings_item_1);
        final LinearLayout search_settings_item_2=(LinearLayout)findViewById(R.id.search_settings_item_2);

        final LinearLayout bottomsheet_page1=(LinearLayout)findViewById(R.id.bottomsheet_page1);
        final LinearLayout bottomsheet_page2=(LinearLayout)findViewById(R.id.bottomsheet_page2);

        // Each item rebuilds the sheet content, hides the keyboard and shows one of the two pages;
        // the first item shows page 1, the second page 2. Both pass the first item's view, which
        // CreateSearchPages highlights when the choice covers only part of the list.
        search_settings_item_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateSearchPages(search_settings_item_1);
                HideKeyboard();
                bottomsheet_page1.setVisibility(View.VISIBLE);
                bottomsheet_page2.setVisibility(View.GONE);
                shift_behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        search_settings_item_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateSearchPages(search_settings_item_1);
                HideKeyboard();
                bottomsheet_page2.setVisibility(View.VISIBLE);
                bottomsheet_page1.setVisibility(View.GONE);
                shift_behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    /**
     * Fills the settings sheet each time it opens: one checkbox row per main-list row, ticked when
     * its position is stored in docsToSearchArray, a check-all toggle that rewrites the whole
     * choice, and the case checkbox bound to "registr".
     */
    private void CreateSearchPages(final LinearLayout searchItem1) {
        ExpandableListView chooseDocListView=(ExpandableListView)findViewById(R.id.search_choose_doc_list);
        final ImageView chooseDocListCheckAll=(ImageView)findViewById(R.id.search_choose_doc_checkAll);

        chooseDocListCheckAll.setImageDrawable(getDrawable((DarkMode)?R.drawable.ic_check_all_dark:R.drawable.ic_check_all));
        CheckBox registrCbx=(CheckBox)findViewById(R.id.bottomsheet_registr);
        TextView registrText=(TextView)findViewById(R.id.bottomsheet_registr_description);

        // The checkbox text and tint follow DarkMode as last read in onResume.
        registrCbx.setTextColor((DarkMode)?getResources().getColor(R.color.colorBackground):getResources().getColor(R.color.colorText));

        registrCbx.setButtonTintList(ColorStateList.valueOf((DarkMode)?getResources().getColor(R.color.colorAccent_2):getResources().getColor(R.color.colorAccent)));

        int col= !DarkMode?getResources().getColor(R.color.colorAccent):getResources().getColor(R.color.colorAccent_2);
        registrText.setTextColor(col);

        final ArrayList<ChooseDocsSearchItem> docs=new ArrayList<>();

        chooseDocsAdapter=new ChooseDocsForSearchAdapter(this,docs,searchItem1,DarkMode);

        String array=sp.getString("docsToSearchArray","");
        // Same storage as the search reads: list positions joined by '-'.
        final ArrayList<String> chosenDocsToSearch = new ArrayList<>(Arrays.asList(array.split("-")));

        if(array.equals("")) chosenDocsToSearch.clear();

        // Rows follow the main list order, so the stored numbers are list positions, not document
        // numbers.
        for (int i=0;i<documents.size();i++) {
            boolean check;
            check =(chosenDocsToSearch.contains(Integer.toString(i)));
            docs.add(new ChooseDocsSearchItem(documents.get(i).name, check));
        }

        chooseDocListCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon's tag holds the state: "check" means this tap unchecks every row and
                // highlights the item; any other tag checks every row and restores the plain
                // border.
                if(chooseDocListCheckAll.getTag().toString().equals("check")==true)
                {
                    chooseDocListCheckAll.setTag("uncheck");
                    chooseDocListCheckAll.setImageDrawable(getResources().getDrawable((DarkMode)?R.drawable.ic_uncheck_all_dark:R.drawable.ic_uncheck_all));

                    // Each row is changed and put back at the same index, so the order stays the
                    // same.
                    for(int i=0;i<docs.size();i++) {
                        ChooseDocsSearchItem chosen = docs.get(i);
                        chosen.chosen = false;
                        docs.remove(i);
                        docs.add(i,chosen);
                    }
                    searchItem1.setBackground(MainActivity.this.getDrawable((DarkMode)?R.drawable.search_settings_item_border_highlighted_dark:R.drawable.search_settings_item_border_highlighted));
                }
                else
                {
                    chooseDocListCheckAll.setTag("check");
                    chooseDocListCheckAll.setImageDrawable(getResources().getDrawable((DarkMode)?R.drawable.ic_check_all_dark:R.drawable.ic_check_all));

                    for(int i=0;i<docs.size();i++) {
                        ChooseDocsSearchItem chosen = docs.get(i);
                        chosen.chosen = true;
                        docs.remove(i);
                        docs.add(i,chosen);
                    }
                    searchItem1.setBackground(MainActivity.this.getDrawable((DarkMode)?R.drawable.search_settings_item_border_dark:R.drawable.search_settings_item_border));
                }
                // Saves the chosen positions, e.g. rows 0, 2 and 5 give "0-2-5"; with none chosen
                // the string is empty, which the search reads as no restriction.
                String array="";
                for(int i=0;i<docs.size();i++){
                    ChooseDocsSearchItem chosen = docs.get(i);
                    if(chosen.chosen)
                        array+=i+"-";
                }
                // Cuts the trailing dash; an empty string is left as it is.
                if(array.length()>1)
                    array=array.substring(0,array.length()-1);

                SharedPreferences.Editor editor=sp.edit();
                editor.putString("docsToSearchArray",array);
                editor.apply();
                chooseDocsAdapter.notifyDataSetChanged();
            }
        });
        // Highlighted only when some but not all rows are chosen.
        if(chosenDocsToSearch.size()>0&&chosenDocsToSearch.size()<documents.size())
            searchItem1.setBackground(getResources().getDrawable((DarkMode)?R.drawable.search_settings_item_border_highlighted_dark:R.drawable.search_settings_item_border_highlighted));
        chooseDocListView.setAdapter(chooseDocsAdapter);

        // The close button hides the sheet; the state callback then runs the search again.
        ImageView bottomsheet_close=(ImageView)findViewById(R.id.bottomsheet_close);
        bottomsheet_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shift_behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
        // The checkbox shows the stored case setting, on by default, and writes it back on every
        // tap.
        if(sp.getBoolean("registr",true))
            registrCbx.setChecked(true);
        else
            registrCbx.setChecked(false);

        registrCbx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor=sp.edit();
                editor.putBoolean("registr",registrCbx.isChecked());
                editor.apply();
            }
        });
    }

    /**
     * Writes the 99 sentinel and a scroll of 0, so the next start offers no return dialog.
     */
    void ClearLastDoc()
    {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("last_doc",99);
        editor.putInt("last_group",99);
        editor.putString("last_child","99");
        editor.putInt("last_scroll",0);
        editor.apply();
    }

    /**
     * Settings returns the new positions as extras p0, p1, ...; each is stored under the same key,
     * falling back to the document's own number when absent, and the lists are rebuilt. Any
     * returned Intent is used regardless of request or result code; without one nothing changes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        if(i==null)
            return;
        SharedPreferences.Editor editor = sp.edit();

        for(int p=0;p<DocCount;p++) {
            editor.putInt("p" + p, i.getIntExtra("p" + p, p));
        }
        editor.apply();
        UpdateListView();
        super.onActivityResult(requestCode, resultCode, i);
    }

    /**
     * Shows the favorites list and both section labels only when there is at least one favorite
     * and separation is on; otherwise all three are gone and favorites show only in the main list.
     */
    private void ShowOrHideFavList(){
        TextView fav_label=(TextView)findViewById(R.id.fav_label);
        TextView main_label=(TextView)findViewById(R.id.main_label);
        ExpandableListView favList=(ExpandableListView)findViewById(R.id.fav_list);
        if(FavoriteDocuments.size()==0||SeparateFavorite==false) {
            fav_label.setVisibility(View.GONE);
            favList.setVisibility(View.GONE);
            main_label.setVisibility(View.GONE);
        }
        else {
            fav_label.setVisibility(View.VISIBLE);
            main_label.setVisibility(View.VISIBLE);
            favList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        // refresh_list asks for a rebuild on return; UpdateListView clears it again.
        boolean need_update=sp.getBoolean("refresh_list", false);

        // Premium state is read again because the server thread may have stored a new value while
        // another screen was open.
        PremiumUser = sp.getBoolean("PremiumUser",false);
        Log.d("FAP","Метод PremiumUser 1 = "+PremiumUser);

        // Checked on every return, since the separate package may have been installed in the
        // meantime.
        CheckAdFreeIsOnDevice();

        if (need_update) {
            UpdateListView();
        }

        Log.d("FAP","Метод PremiumUser 2 = "+PremiumUser);

        // Theme and favorites layout are read after any rebuild and applied to every themed view
        // below; ShowOrHideFavList at the end uses the new SeparateFavorite.
        DarkMode=sp.getBoolean("night_mode",false);
        SeparateFavorite=sp.getBoolean("separate_favorite",true);

        LinearLayout bottomsheet_page1=(LinearLayout)findViewById(R.id.bottomsheet_page1);
        LinearLayout bottomsheet_page2=(LinearLayout)findViewById(R.id.bottomsheet_page2);

        // Dark mode recolors the main background, labels, search field, toolbar icons, search
        // panel, settings items and sheet; the else branch sets the light values for the same
        // views, so switching either way is complete.
        if(DarkMode) {
            findViewById(R.id.Rel_Main).setBackgroundColor(getResources().getColor(R.color.colorBackground_dark));
            ((TextView) findViewById(R.id.fav_label)).setTextColor(getResources().getColor(R.color.colorBackground));
            ((TextView) findViewById(R.id.main_label)).setTextColor(getResources().getColor(R.color.colorBackground));
            findViewById(R.id.searchEditBackground).setBackground(getResources().getDrawable(R.drawable.toolbar_oval_palen_background_dark));
            searchEdit.setTextColor(getResources().getColor(R.color.colorBackground));
            searchEdit.setHintTextColor(getResources().getColor(R.color.colorBackground));
            toolbarPrevious.setImageDrawable(getResources().getDrawable(R.drawable.ic_previous_white));
            toolbarEditClear.setImageDrawable(getResources().getDrawable(R.drawable.ic_close));

            searchBackground.setBackgroundColor(getResources().getColor(R.color.colorSearchBackgroundDark));

            findViewById(R.id.search_settings_item_1).setBackground(getResources().getDrawable(R.drawable.search_settings_item_border_dark));
            findViewById(R.id.search_settings_item_2).setBackground(getResources().getDrawable(R.drawable.search_settings_item_border_dark));

            ((TextView)findViewById(R.id.search_settings_item_1_text)).setTextColor(getResources().getColor(R.color.colorBackground));
            ((TextView)findViewById(R.id.search_settings_item_2_text)).setTextColor(getResources().getColor(R.color.colorBackground));

            ((ImageView)findViewById(R.id.search_settings_item_1_drop)).setImageDrawable(getResources().getDrawable(R.drawable.ic_drop_down_dark));
            ((ImageView)findViewById(R.id.search_settings_item_2_drop)).setImageDrawable(getResources().getDrawable(R.drawable.ic_drop_down_dark));

            findViewById(R.id.bottomsheet).setBackground(getResources().getDrawable(R.drawable.bottomsheet_background_dark));
            ((ImageView)bottomsheet_page1.findViewById(R.id.bottomsheet_close)).setImageDrawable(getResources().getDrawable(R.drawable.ic_close));
            ((ImageView)bottomsheet_page2.findViewById(R.id.bottomsheet_close)).setImageDrawable(getResources().getDrawable(R.drawable.ic_close));

            ((TextView)bottomsheet_page1.findViewById(R.id.bottomsheet_title)).setTextColor(getResources().getColor(R.color.colorBackground));
            ((TextView)bottomsheet_page2.findViewById(R.id.bottomsheet_title)).setTextColor(getResources().getColor(R.color.colorBackground));

            ((TextView)findViewById(R.id.fav_label)).setTextColor(getResources().getColor(R.color.colorAccent_2));
            ((TextView)findViewById(R.id.main_label)).setTextColor(getResources().getColor(R.color.colorAccent_2));
        }
        else
        {
            findViewById(R.id.Rel_Main).setBackgroundColor(getResources().getColor(R.color.colorBackground));
            ((TextView) findViewById(R.id.fav_label)).setTextColor(getResources().getColor(R.color.colorBlackText));
            ((TextView) findViewById(R.id.main_label)).setTextColor(getResources().getColor(R.color.colorBlackText));
            findViewById(R.id.searchEditBackground).setBackground(getResources().getDrawable(R.drawable.toolbar_oval_panel_layout));
            searchEdit.setTextColor(getResources().getColor(R.color.colorBlackText));
            searchEdit.setHintTextColor(getResources().getColor(R.color.colorExtraText));
            toolbarPrevious.setImageDrawable(getResources().getDrawable(R.drawable.ic_previous));
            toolbarEditClear.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_dark));

            searchBackground.setBackgroundColor(getResources().getColor(R.color.colorSearchBackground));

            findViewById(R.id.search_settings_item_1).setBackground(getResources().getDrawable(R.drawable.search_settings_item_border));
            findViewById(R.id.search_settings_item_2).setBackground(getResources().getDrawable(R.drawable.search_settings_item_border));

            ((TextView)findViewById(R.id.search_settings_item_1_text)).setTextColor(getResources().getColor(R.color.colorExtraText));
            ((TextView)findViewById(R.id.search_settings_item_2_text)).setTextColor(getResources().getColor(R.color.colorExtraText));

            ((ImageView)findViewById(R.id.search_settings_item_1_drop)).setImageDrawable(getResources().getDrawable(R.drawable.ic_drop_down));
            ((ImageView)findViewById(R.id.search_settings_item_2_drop)).setImageDrawable(getResources().getDrawable(R.drawable.ic_drop_down));

            findViewById(R.id.bottomsheet).setBackground(getResources().getDrawable(R.drawable.bottomsheet_background));
            ((ImageView)bottomsheet_page1.findViewById(R.id.bottomsheet_close)).setImageDrawable(getResources().getDrawable(R.drawable.ic_close_dark));
            ((ImageView)bottomsheet_page2.findViewById(R.id.bottomsheet_close)).setImageDrawable(getResources().getDrawable(R.drawable.ic_close_dark));

            ((TextView)bottomsheet_page1.findViewById(R.id.bottomsheet_title)).setTextColor(getResources().getColor(R.color.colorExtraText));
            ((TextView)bottomsheet_page2.findViewById(R.id.bottomsheet_title)).setTextColor(getResources().getColor(R.color.colorExtraText));

            ((TextView)findViewById(R.id.fav_label)).setTextColor(getResources().getColor(R.color.colorAccent_2));
            ((TextView)findViewById(R.id.main_label)).setTextColor(getResources().getColor(R.color.colorAccent_2));
        }
    ShowOrHideFavList();
    super.onResume();
    }

    /**
     * Written by the UI and timer threads and read by the search worker between documents;
     * volatile makes those writes visible to the worker.
     */
    volatile boolean stopSearch = false;

    /**
     * Back closes layers from the top: an open sheet, then the search panel, and only then the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if(shift_behavior.getState()==BottomSheetBehavior.STATE_EXPANDED)
            shift_behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        else if(searchBackground.getVisibility()==View.VISIBLE)
        {
            searchBackground.startAnimation(SearchUpAnimation);
            // The slide-out starts and the running search is asked to stop; the animation's end
            // clears the results.
            stopSearch=true;
        }
        else
        super.onBackPressed();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false.
     */
    private boolean appInstalledOrNot(String url) {
        PackageManager pm = getPackageManager();
        try
        {
            pm.getPackageInfo(url,PackageManager.GET_ACTIVITIES);
            return true;
        }

        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Looks the name up in the app's private files directory.
     */
    public boolean fileExist(String fname){
        File file = getBaseContext().getFileStreamPath(fname);
        return file.exists();
    }

    /**
     * Reads document item's header row (_id = item + 1) and parses json_headers. A missing row
     * gives an empty JSONObject instead of an error, so callers fail later at getString; invalid
     * JSON throws JSONException.
     */
    static public JSONObject GetJsonObjectFromHeaders(int item) throws JSONException{
        JSONObject InputJsonObject;
        String json_headers="";
        String sql = "select * from "+HeadersDB.TableName+" where _id='"+(item+1)+"'";

        final Cursor userCursor = dbHeaders.rawQuery(sql, null);
        if(userCursor.getCount()>0) {
            userCursor.moveToFirst();
            json_headers = userCursor.getString(userCursor.getColumnIndex("json_headers"));
        }
        userCursor.close();
        InputJsonObject =new JSONObject();
        if(!json_headers.equals(""))
            InputJsonObject = new JSONObject(json_headers);
        return InputJsonObject;
    }

    /**
     * Counts all header rows, one per stored document.
     */
    public static int GetDocCount(){
        int rowCount=0;
        Cursor mCount= dbHeaders.query(HeadersDB.TableName, null, null, null, null, null, null);
        rowCount = mCount.getCount();
        mCount.close();
        return rowCount;
    }

    /**
     * Same row as the header lookup, but parses json_chapters, whose keys "c1", "c2", ... hold the
     * chapters. It reads the row without checking that it exists, so an unknown number ends in a
     * cursor exception rather than an empty object.
     */
    static public JSONObject GetJsonObjectFromChapters(int item) throws JSONException{
        JSONObject InputJsonObject_chapters;
        String json_chapters="";
        String sql = "select * from "+HeadersDB.TableName+" where _id='"+(item+1)+"'";
        final Cursor userCursor = dbHeaders.rawQuery(sql, null);
        userCursor.moveToFirst();
        json_chapters = userCursor.getString(userCursor.getColumnIndex("json_chapters"));
        userCursor.close();
        InputJsonObject_chapters= new JSONObject(json_chapters);
        return InputJsonObject_chapters;
    }

    /**
     * Opens and closes one connection to the base address; any exception, including no network,
     * gives false. It is only called from the background thread below, as Android refuses network
     * calls on the main thread.
     */
    private boolean isSiteAvailable()
    {
        boolean status;

        try {
            URL url = new URL(site);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            connection.disconnect();
            status=true;
        } catch (Exception e) {
            e.printStackTrace();
            status=false;
        }
        return status;
    }

    /**
     * Runs on its own thread: when the site answers, it updates documents from the server version
     * list and then, if an e-mail is saved, checks the premium list. List changes are posted to
     * the UI thread, and docs_versions is written back to versions_array after each added or
     * updated document.
     */
    private void CheckDocumentUpdatesAndPremiumUsers(final ArrayList<String> docs_versions)
    {
        Thread NewDocumentsFromSite = new Thread(new Runnable() {
            @Override
            public void run() {
                // One-element array so the runnable posted at the end can read the result.
                final boolean pr_user[]=new boolean[1];
                pr_user[0]=false;

                // Without a reachable site neither check runs and PremiumUser stays as it was.
                if(isSiteAvailable()) {
                    try {
                        // With no known versions nothing is compared and the premium check
                        // follows.
                        if (docs_versions.size() > 0) {
                            InputStream NetJsonInputStream;

                            Log.d("FAP", "Грузим с сайта JSON с версиями документов");

                            // version_check.json is an object keyed "0", "1", ... with one version
                            // string per document number; it can hold more entries than the local
                            // list when documents were added.
                            URL url = new URL(site + "/version_check.json");

                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            NetJsonInputStream = connection.getInputStream();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(NetJsonInputStream));
                            String json = "";

                            String line;
                            while ((line = reader.readLine()) != null) {
                                json += line;
                            }
                            reader.close();

                            JSONObject j = new JSONObject();

                            // An empty response leaves the local documents untouched.
                            if (!json.isEmpty()) {
                                j = new JSONObject(json);

                                Log.d("FAP", "Проходим по каждому документу и сравниваем его версию с версией в документа в БД. Кол-во строк в NetJson = " + j.length() + ". Кол-во строк в БД = " + docs_versions.size());

                                // Document numbers are walked from 0 up to the server's count;
                                // each is either new or compared by version.
                                for (int doc = 0; doc < j.length(); doc++) {
                                    // A number past the local list is a new document: its header,
                                    // chapter JSON and every chapter file are downloaded and
                                    // stored as on first start.
                                    if (doc >= docs_versions.size()) {

                                        Log.d("FAP", "Такого документа не существует. Добавляем новый");
                                        URL get_docs_headers_url = new URL(site + "/docs/docs_headers/" + doc + ".json");
                                        InputStream inStream_headers = get_docs_headers_url.openConnection().getInputStream();
                                        BufferedReader reader_headers = new BufferedReader(new InputStreamReader(inStream_headers));
                                        String json_headers = "";
                                        while ((line = reader_headers.readLine()) != null) {
                                            json_headers += line;
                                        }
                                        reader_headers.close();

                                        URL get_docs_chapters_url = new URL(site + "/docs/docs_chapters/" + doc + ".json");
                                        InputStream inStream_chapters = get_docs_chapters_url.openConnection().getInputStream();
                                        BufferedReader reader_chapters = new BufferedReader(new InputStreamReader(inStream_chapters));
                                        String json_chapters = "";
                                        while ((line = reader_chapters.readLine()) != null) {
                                            json_chapters += line;
                                        }
                                        reader_chapters.close();

                                        ContentValues cvheaders = new ContentValues();
                                        cvheaders.put("json_headers", json_headers);
                                        cvheaders.put("json_chapters", json_chapters);
                                        // Appended as the next header row, so it is found at _id
                                        // doc + 1 only while the earlier rows fill ids 1 to doc.
                                        dbHeaders.insert(HeadersDB.TableName, null, cvheaders);

                                        JSONObject j_chapters_object = new JSONObject(json_chapters);
                                        int chapters_count = j_chapters_object.length();
                                        DocsDB dbDoc = new DocsDB(MainActivity.this, "doc" + doc, "doc" + doc);

                                        final SQLiteDatabase doc_db = dbDoc.getWritableDatabase();
                                        String doc_text = "";
                                        for (int chapter_num = 1; chapter_num <= chapters_count; chapter_num++) {
                                            URL url_chapter = new URL(site + "/docs/" + doc + "/" + doc + "." + chapter_num + ".html");
                                            InputStream inStream_chapter = url_chapter.openConnection().getInputStream();

                                            BufferedReader reader_chapter = new BufferedReader(new InputStreamReader(inStream_chapter));

                                            doc_text = "";
                                            String ch1;
                                            while ((ch1 = reader_chapter.readLine()) != null) {
                                                doc_text += ch1;
                                            }
                                            reader_chapter.close();

                                            ContentValues cv = new ContentValues();
                                            cv.put("doctext", doc_text);
                                            // Chapter k becomes the k-th row of the new document's
                                            // table.
                                            doc_db.insert("doc" + doc, null, cv);
                                        }
                                        doc_db.close();
                                        dbDoc.close();

                                        JSONObject InputJsonObject = new JSONObject(json_headers);
                                        final String DocName = InputJsonObject.getString((showFullName) ? "doc_name" : "short_name");
                                        final String ShortName = InputJsonObject.getString("short_name");
                                        String about = InputJsonObject.getString("about");
                                        Boolean premium_doc = InputJsonObject.getBoolean("premium");

                                        // New rows follow the same premium rule as the rest of the
                                        // list.
                                        if(PremiumUser) {
                                            premium_doc = false;
                                        }

                                        Boolean is_actual = InputJsonObject.getBoolean("actual");
                                        int replaceDoc=-1;

                                        if(InputJsonObject.has("replaceDoc"))
                                            replaceDoc = InputJsonObject.getInt("replaceDoc");

                                        // The row starts as not favorite, since a new document has
                                        // no favorite entry yet.
                                        final List newDoc = new List(DocName, about, premium_doc, false,is_actual,replaceDoc,false);
                                        final int newDocNum = doc;

                                        // The lists change on the UI thread, where the list and the search read them
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The new document goes at the end of both paired
                                                // lists and both per-number lists, without applying
                                                // filters or a stored position.
                                                documents.add(newDoc);
                                                showingdocs.add(newDocNum);
                                                premium_docs.add(newDoc.premium);
                                                actual_docs.add(newDoc.actual);
                                                adapter.notifyDataSetChanged();
                                                 Toast.makeText(MainActivity.this, "Добавлен документ \"" + ShortName + "\"", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        // The server's version is appended, so each index in
                                        // docs_versions stays its document number, and the list is
                                        // stored at once so the next start counts the added
                                        // document.
                                        docs_versions.add(j.getString(Integer.toString(doc)));
                                        String array = "";
                                        for (int i = 0; i < docs_versions.size(); i++) {
                                            array += docs_versions.get(i) + "-";
                                        }
                                        // Cuts the trailing dash; the list is not empty here
                                        // because a version was just appended.
                                        array = array.substring(0, array.length() - 1);
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putString("versions_array", array);
                                        editor.apply();
                                    } else {
                                        // A changed version: the stored version is replaced, the
                                        // shown row is marked while downloading, and the header
                                        // and chapters are overwritten in place.
                                        if (!docs_versions.get(doc).equals(j.getString(Integer.toString(doc)))) {

                                            // Replaced at the same index so each version stays
                                            // under its document number.
                                            docs_versions.remove(doc);
                                            docs_versions.add(doc, j.getString(Integer.toString(doc)));

                                            // Position of the document in the main list, -1 when
                                            // it is hidden; only shown rows get the UI updates.
                                            final int docindex = showingdocs.indexOf(doc);

                                            if(docindex>-1) {
                                                MainActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The row is swapped for a copy whose last
                                                        // constructor argument is true; the copy built after
                                                        // the download passes false.
                                                        final List l = documents.get(docindex);
                                                        documents.remove(docindex);
                                                        documents.add(docindex, new List(l.name, l.about, l.premium, l.fav, l.actual, l.replaceDoc,true ));
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }

                                            URL get_docs_headers_url = new URL(site + "/docs/docs_headers/" + doc + ".json");
                                            InputStream inStream_headers = get_docs_headers_url.openConnection().getInputStream();
                                            BufferedReader reader_headers = new BufferedReader(new InputStreamReader(inStream_headers));
                                            String json_headers = "";
                                            while ((line = reader_headers.readLine()) != null) {
                                                json_headers += line;
                                            }
                                            reader_headers.close();

                                            URL get_docs_chapters_url = new URL(site + "/docs/docs_chapters/" + doc + ".json");
                                            InputStream inStream_chapters = get_docs_chapters_url.openConnection().getInputStream();
                                            BufferedReader reader_chapters = new BufferedReader(new InputStreamReader(inStream_chapters));
                                            String json_chapters = "";
                                            while ((line = reader_chapters.readLine()) != null) {
                                                json_chapters += line;
                                            }
                                            reader_chapters.close();

                                            ContentValues cvheaders = new ContentValues();
                                            cvheaders.put("json_headers", json_headers);
                                            cvheaders.put("json_chapters", json_chapters);
                                            // Updated at _id doc + 1, the same id the lookup
                                            // helpers use.
                                            dbHeaders.update(HeadersDB.TableName, cvheaders, "_id = ?", new String[]{String.valueOf(doc + 1)});

                                            JSONObject j_chapters_object = new JSONObject(json_chapters);
                                            int chapters_count = j_chapters_object.length();
                                            DocsDB dbDoc = new DocsDB(MainActivity.this, "doc" + doc, "doc" + doc);

                                            final SQLiteDatabase doc_db = dbDoc.getWritableDatabase();
                                            String doc_text = "";
                                            for (int chapter_num = 1; chapter_num <= chapters_count; chapter_num++) {
                                                URL url_chapter = new URL(site + "/docs/" + doc + "/" + doc + "." + chapter_num + ".html");
                                                InputStream inStream_chapter = url_chapter.openConnection().getInputStream();
                                                BufferedReader reader_chapter = new BufferedReader(new InputStreamReader(inStream_chapter));
                                                doc_text = "";
                                                String ch1;
                                                while ((ch1 = reader_chapter.readLine()) != null) {
                                                    doc_text += ch1;
                                                }
                                                reader_chapter.close();

                                                ContentValues cv = new ContentValues();
                                                cv.put("doctext", doc_text);
                                                // Rows are updated by chapter number; update changes
                                                // nothing for a chapter number that has no row.
                                                doc_db.update("doc" + doc, cv, "_id = ?", new String[]{String.valueOf(chapter_num)});
                                            }
                                            doc_db.close();
                                            dbDoc.close();

                                            if(docindex>-1) {
                                                JSONObject InputJsonObject = new JSONObject(json_headers);
                                                String DocName = InputJsonObject.getString((showFullName) ? "doc_name" : "short_name");
                                                String about = InputJsonObject.getString("about");
                                                Boolean premium_doc = InputJsonObject.getBoolean("premium");

                                                if(PremiumUser)
                                                    premium_doc = false;

                                                Boolean is_actual = InputJsonObject.getBoolean("actual");
                                                int replaceDoc=-1;

                                                if(InputJsonObject.has("replaceDoc"))
                                                    replaceDoc = InputJsonObject.getInt("replaceDoc");

                                                final List updated = new List(DocName, about, premium_doc, false, is_actual, replaceDoc,false);
                                                MainActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The favorite flag is taken from the row being
                                                        // replaced, because the downloaded header does not
                                                        // carry it.
                                                        updated.fav = documents.get(docindex).fav;
                                                        documents.remove(docindex);
                                                        documents.add(docindex, updated);
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                            // The full version list is written after each updated
                                            // document, so a later failure keeps the updates
                                            // already made.
                                            String array="";
                                            for (int i = 0; i < docs_versions.size(); i++) {
                                                array +=docs_versions.get(i) + "-";}
                                            array=array.substring(0, array.length() - 1);
                                            SharedPreferences.Editor editor = sp.edit();
                                            editor.putString("versions_array",array);
                                            editor.apply();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException | IOException e) {
                        // Any network or JSON error ends the version loop; the premium check below
                        // still runs.
                        e.printStackTrace();
                    }

                    // The premium check needs a saved e-mail; without one nothing is posted and
                    // PremiumUser keeps its value.
                    String user_email=sp.getString("user_email","");
                    if(!user_email.equals("")) {
                        try {
                            Log.d("FAP", "Грузим с сайта JSON PremiumUsers");

                            // premium_users.json is an object keyed "0", "1", ... with one e-mail
                            // each; a match anywhere sets premium, and no match stores false.
                            URL url = new URL(site + "/premium_users.json");

                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            InputStream premium_users = connection.getInputStream();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(premium_users));
                            String json = "";

                            String line;
                            while ((line = reader.readLine()) != null) {
                                json += line;
                            }

                            JSONObject j;

                            if (!json.isEmpty()) {
                                j = new JSONObject(json);

                                for (int i = 0; i < j.length(); i++) {
                                    final String email = j.getString(Integer.toString(i));
                                    Log.d("FAP", "СВЕРЯЕМ email=" + email + "  email_user=" + user_email);

                                    if (email.equals(user_email)) {
                                        Log.d("FAP", "СВЕРЯЕМ РАВНЫ");
                                        pr_user[0] = true;
                                        break;
                                    }
                                }

                                // Stored only when the response was not empty; on an empty
                                // response or an error the preference keeps its old value, yet the
                                // result passed to the UI thread is false.
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putBoolean("PremiumUser", pr_user[0]);
                                editor.apply();


                            }
                        }catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    final boolean result[]=pr_user;
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("FAP","СВЕРЯЕМ   Premium User "+PremiumUser+" [0]="+result[0]);
                            // This holds exactly when PremiumUser and the result differ. The new
                            // value is taken, the installed-package check may raise it again, and
                            // the lists are rebuilt so locks are added or removed.
                            if (!PremiumUser == result[0]) {
                                PremiumUser=result[0];
                                CheckAdFreeIsOnDevice();

                                // visible_docs is null until onCreate creates it, and
                                // UpdateListView indexes it.
                                if(visible_docs!=null)
                                    UpdateListView();
                            }
                        }
                    });

                }
                }
            }
        });
        NewDocumentsFromSite.start();
    }

    /**
     * Hides the keyboard for the focused view; with no focused view there is nothing to hide.
     */
    private void HideKeyboard() {
        View view = MainActivity.this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds search variants for up to three words: each word longer than three letters gets forms
     * made by swapping its ending, picked by the first ending in the chain below that matches;
     * shorter words stay as typed. The result starts with the typed words and then holds every
     * combination of one form per word, e.g. 1 + 8 × 2 = 17 entries for two words with 8 and 2
     * forms.
     */
    private ArrayList<String> GetEndingsArray(String search_word, boolean checkUpLowAnyCase) {
        ArrayList<String> SearchWord = new ArrayList<>();

        String search_arr[]=search_word.split(" ");
        ArrayList[] word_end_array=new ArrayList[search_arr.length];

        for(int x=0;x<search_arr.length;x++)
        {
            word_end_array[x]=new ArrayList<String>();
            // Words of three letters or fewer keep only the form as typed.
            if(search_arr[x].length()>3) {
                // Example: a word ending in "ый" keeps its stem and gets the eight other endings
                // of its group, such as "ого" and "ыми"; the typed form itself is not in this
                // word's list.
                if (search_arr[x].endsWith("ый")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 2);
                    word_end_array[x].add(newword + "ого");
                    word_end_array[x].add(newword + "ому");
                    word_end_array[x].add(newword + "ым");
                    word_end_array[x].add(newword + "ом");
                    word_end_array[x].add(newword + "ое");
                    word_end_array[x].add(newword + "ые");
                    word_end_array[x].add(newword + "ых");
                    word_end_array[x].add(newword + "ыми");
                } else if (search_arr[x].endsWith("ого")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 3);
                    word_end_array[x].add(newword + "ый");
                    word_end_array[x].add(newword + "ому");
                    word_end_array[x].add(newword + "ым");
                    word_end_array[x].add(newword + "ом");
                    word_end_array[x].add(newword + "ое");
                    word_end_array[x].add(newword + "ые");
                    word_end_array[x].add(newword + "ых");
                    word_end_array[x].add(newword + "ыми");
                } else if (search_arr[x].endsWith("ому")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 3);
                    word_end_array[x].add(newword + "ый");
                    word_end_array[x].add(newword + "ого");
                    word_end_array[x].add(newword + "ым");
                    word_end_array[x].add(newword + "ом");
                    word_end_array[x].add(newword + "ое");
                    word_end_array[x].add(newword + "ые");
                    word_end_array[x].add(newword + "ых");
                    word_end_array[x].add(newword + "ыми");
                } else if (search_arr[x].endsWith("ым")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 2);
                    word_end_array[x].add(newword + "ый");
                    word_end_array[x].add(newword + "ому");
                    word_end_array[x].add(newword + "ого");
                    word_end_array[x].add(newword + "ом");
                    word_end_array[x].add(newword + "ое");
                    word_end_array[x].add(newword + "ые");
                    word_end_array[x].add(newword + "ых");
                    word_end_array[x].add(newword + "ыми");
                } else if (search_arr[x].endsWith("ом")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 2);
                    word_end_array[x].add(newword + "ый");
                    word_end_array[x].add(newword + "ому");
                    word_end_array[x].add(newword + "ым");
                    word_end_array[x].add(newword + "ого");
                    word_end_array[x].add(newword + "ое");
                    word_end_array[x].add(newword + "ые");
                    word_end_array[x].add(newword + "ых");
                    word_end_array[x].add(newword + "ыми");
                } else if (search_arr[x].endsWith("ое")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 2);
                    word_end_array[x].add(newword + "ый");
                    word_end_array[x].add(newword + "ому");
                    word_end_array[x].add(newword + "ым");
                    word_end_array[x].add(newword + "ого");
                    word_end_array[x].add(newword + "ом");
                    word_end_array[x].add(newword + "ые");
                    word_end_array[x].add(newword + "ых");
                    word_end_array[x].add(newword + "ыми");
                } else if (search_arr[x].endsWith("ые")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 2);
                    word_end_array[x].add(newword + "ый");
                    word_end_array[x].add(newword + "ому");
                    word_end_array[x].add(newword + "ым");
                    word_end_array[x].add(newword + "ого");
                    word_end_array[x].add(newword + "ом");
                    word_end_array[x].add(newword + "ое");
                    word_end_array[x].add(newword + "ых");
                    word_end_array[x].add(newword + "ыми");
                } else if (search_arr[x].endsWith("ых")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 2);
                    word_end_array[x].add(newword + "ый");
                    word_end_array[x].add(newword + "ому");
                    word_end_array[x].add(newword + "ым");
                    word_end_array[x].add(newword + "ого");
                    word_end_array[x].add(newword + "ом");
                    word_end_array[x].add(newword + "ое");
                    word_end_array[x].add(newword + "ые");
                    word_end_array[x].add(newword + "ыми");
                } else if (search_arr[x].endsWith("ыми")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 3);
                    word_end_array[x].add(newword + "ый");
                    word_end_array[x].add(newword + "ому");
                    word_end_array[x].add(newword + "ым");
                    word_end_array[x].add(newword + "ого");
                    word_end_array[x].add(newword + "ом");
                    word_end_array[x].add(newword + "ое");
                    word_end_array[x].add(newword + "ые");
                    word_end_array[x].add(newword + "ых");
                } else if (search_arr[x].endsWith("ий")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 2);
                    word_end_array[x].add(newword + "его");
                    word_end_array[x].add(newword + "ему");
                    word_end_array[x].add(newword + "им");
                    word_end_array[x].add(newword + "ем");
                    word_end_array[x].add(newword + "ее");
                    word_end_array[x].add(newword + "ие");
                    word_end_array[x].add(newword + "их");
                    word_end_array[x].add(newword + "ими");
                } else if (search_arr[x].endsWith("его")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 3);
                    word_end_array[x].add(newword + "ий");
                    word_end_array[x].add(newword + "ему");
                    word_end_array[x].add(newword + "им");
                    word_end_array[x].add(newword + "ем");
                    word_end_array[x].add(newword + "ее");
                    word_end_array[x].add(newword + "ие");
                    word_end_array[x].add(newword + "их");
                    word_end_array[x].add(newword + "ими");
                } else if (search_arr[x].endsWith("ему")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 3);
                    word_end_array[x].add(newword + "его");
                    word_end_array[x].add(newword + "ий");
                    word_end_array[x].add(newword + "им");
                    word_end_array[x].add(newword + "ем");
                    word_end_array[x].add(newword + "ее");
                    word_end_array[x].add(newword + "ие");
                    word_end_array[x].add(newword + "их");
                    word_end_array[x].add(newword + "ими");
                } else if (search_arr[x].endsWith("им")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 2);
                    word_end_array[x].add(newword + "его");
                    word_end_array[x].add(newword + "ему");
                    word_end_array[x].add(newword + "ий");
                    word_end_array[x].add(newword + "ем");
                    word_end_array[x].add(newword + "ее");
                    word_end_array[x].add(newword + "ие");
                    word_end_array[x].add(newword + "их");
                    word_end_array[x].add(newword + "ими");
                } else if (search_arr[x].endsWith("ем")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 2);
                    word_end_array[x].add(newword + "его");
                    word_end_array[x].add(newword + "ему");
                    word_end_array[x].add(newword + "им");
                    word_end_array[x].add(newword + "ий");
                    word_end_array[x].add(newword + "ее");
                    word_end_array[x].add(newword + "ие");
                    word_end_array[x].add(newword + "их");
                    word_end_array[x].add(newword + "ими");
                } else if (search_arr[x].endsWith("ее")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 2);
                    word_end_array[x].add(newword + "его");
                    word_end_array[x].add(newword + "ему");
                    word_end_array[x].add(newword + "им");
                    word_end_array[x].add(newword + "ий");
                    word_end_array[x].add(newword + "ем");
                    word_end_array[x].add(newword + "ие");
                    word_end_array[x].add(newword + "их");
                    word_end_array[x].add(newword + "ими");
                } else if (search_arr[x].endsWith("их")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 2);
                    word_end_array[x].add(newword + "его");
                    word_end_array[x].add(newword + "ему");
                    word_end_array[x].add(newword + "им");
                    word_end_array[x].add(newword + "ий");
                    word_end_array[x].add(newword + "ем");
                    word_end_array[x].add(newword + "ее");
                    word_end_array[x].add(newword + "ие");
                    word_end_array[x].add(newword + "ими");
                } else if (search_arr[x].endsWith("ими")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 3);
                    word_end_array[x].add(newword + "его");
                    word_end_array[x].add(newword + "ему");
                    word_end_array[x].add(newword + "им");
                    word_end_array[x].add(newword + "ий");
                    word_end_array[x].add(newword + "ем");
                    word_end_array[x].add(newword + "ее");
                    word_end_array[x].add(newword + "ие");
                    word_end_array[x].add(newword + "их");
                } else if (search_arr[x].endsWith("ая")) {
                    // From here some groups swap between only two or three endings.
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 2);
                    word_end_array[x].add(newword + "ой");
                    word_end_array[x].add(newword + "ую");
                } else if (search_arr[x].endsWith("ой")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 2);
                    word_end_array[x].add(newword + "ая");
                    word_end_array[x].add(newword + "ую");
                } else if (search_arr[x].endsWith("ую")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 2);
                    word_end_array[x].add(newword + "ой");
                    word_end_array[x].add(newword + "ая");
                } else if (search_arr[x].endsWith("яя")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 2);
                    word_end_array[x].add(newword + "ей");
                    word_end_array[x].add(newword + "юю");
                } else if (search_arr[x].endsWith("ей")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 2);
                    word_end_array[x].add(newword + "яя");
                    word_end_array[x].add(newword + "юю");
                } else if (search_arr[x].endsWith("юю")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 2);
                    word_end_array[x].add(newword + "ей");
                    word_end_array[x].add(newword + "яя");
                } else if (search_arr[x].endsWith("ью")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 2);
                    word_end_array[x].add(newword);
                    word_end_array[x].add(newword + "и");
                } else if (search_arr[x].endsWith("ой")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 2);
                    word_end_array[x].add(newword);
                    word_end_array[x].add(newword + "а");
                    word_end_array[x].add(newword + "ы");
                    word_end_array[x].add(newword + "е");
                    word_end_array[x].add(newword + "у");
                } else if (search_arr[x].endsWith("ей")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 2);
                    word_end_array[x].add(newword);
                    word_end_array[x].add(newword + "я");
                    word_end_array[x].add(newword + "и");
                    word_end_array[x].add(newword + "е");
                    word_end_array[x].add(newword + "ю");
                } else if (search_arr[x].endsWith("а")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 1);
                    word_end_array[x].add(newword);
                    word_end_array[x].add(newword + "ы");
                    word_end_array[x].add(newword + "е");
                    word_end_array[x].add(newword + "у");
                    word_end_array[x].add(newword + "ой");
                    word_end_array[x].add(newword + "о");
                    word_end_array[x].add(newword + "ом");
                } else if (search_arr[x].endsWith("я")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 1);
                    word_end_array[x].add(newword);
                    word_end_array[x].add(newword + "и");
                    word_end_array[x].add(newword + "е");
                    word_end_array[x].add(newword + "ю");
                    word_end_array[x].add(newword + "ей");
                    word_end_array[x].add(newword + "о");
                    word_end_array[x].add(newword + "я");
                    word_end_array[x].add(newword + "ем");
                } else if (search_arr[x].endsWith("ы")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 1);
                    word_end_array[x].add(newword);
                    word_end_array[x].add(newword + "а");
                    word_end_array[x].add(newword + "е");
                    word_end_array[x].add(newword + "у");
                    word_end_array[x].add(newword + "ой");
                } else if (search_arr[x].endsWith("и")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 1);
                    word_end_array[x].add(newword);
                    word_end_array[x].add(newword + "я");
                    word_end_array[x].add(newword + "е");
                    word_end_array[x].add(newword + "ю");
                    word_end_array[x].add(newword + "ей");
                    word_end_array[x].add(newword + "ью");
                } else if (search_arr[x].endsWith("е")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 1);
                    word_end_array[x].add(newword);
                    word_end_array[x].add(newword + "а");
                    word_end_array[x].add(newword + "я");
                    word_end_array[x].add(newword + "ы");
                    word_end_array[x].add(newword + "и");
                    word_end_array[x].add(newword + "у");
                    word_end_array[x].add(newword + "ю");
                    word_end_array[x].add(newword + "ой");
                    word_end_array[x].add(newword + "ей");
                    word_end_array[x].add(newword + "о");
                    word_end_array[x].add(newword + "ом");
                    word_end_array[x].add(newword + "ем");
                } else if (search_arr[x].endsWith("у")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 1);
                    word_end_array[x].add(newword);
                    word_end_array[x].add(newword + "а");
                    word_end_array[x].add(newword + "ы");
                    word_end_array[x].add(newword + "е");
                    word_end_array[x].add(newword + "ой");
                    word_end_array[x].add(newword + "о");
                    word_end_array[x].add(newword + "ом");
                } else if (search_arr[x].endsWith("ю")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 1);
                    word_end_array[x].add(newword);
                    word_end_array[x].add(newword + "я");
                    word_end_array[x].add(newword + "и");
                    word_end_array[x].add(newword + "е");
                    word_end_array[x].add(newword + "ей");
                    word_end_array[x].add(newword + "о");
                    word_end_array[x].add(newword + "ом");
                } else if (search_arr[x].endsWith("о")) {
                    String newword = search_arr[x].substring(0, search_arr[x].length() - 1);
                    word_end_array[x].add(newword);
                    word_end_array[x].add(newword + "я");
                    word_end_array[x].add(newword + "ю");
                    word_end_array[x].add(newword + "е");
                    word_end_array[x].add(newword + "ом");
                    word_end_array[x].add(newword + "ем");
                    word_end_array[x].add(newword + "а");
                    word_end_array[x].add(newword + "у");
                } else {
                    // A word with none of the listed endings keeps its full form and gets nine
                    // endings appended.
                    String newword = search_arr[x];
                    word_end_array[x].add(newword + "е");
                    word_end_array[x].add(newword + "а");
                    word_end_array[x].add(newword + "я");
                    word_end_array[x].add(newword + "у");
                    word_end_array[x].add(newword + "ю");
                    word_end_array[x].add(newword + "ом");
                    word_end_array[x].add(newword + "ем");
                    word_end_array[x].add(newword + "и");
                    word_end_array[x].add(newword + "ов");
                }
            }
            else
            {
                String newword = search_arr[x];
                word_end_array[x].add(newword);
            }
        }

        // When asked, a word whose last letter is upper case has all its forms upper-cased; only
        // the first three words are checked.
        if(checkUpLowAnyCase){
            if(Character.isUpperCase(search_arr[0].charAt(search_arr[0].length()-1)))
                for (int e=0;e<word_end_array[0].size();e++) {
                    String newval=(String) word_end_array[0].get(e);
                    word_end_array[0].remove(e);
                    word_end_array[0].add(e,newval.toUpperCase());
                }
            if(search_arr.length>1&&Character.isUpperCase(search_arr[1].charAt(search_arr[1].length()-1)))
                for (int e=0;e<word_end_array[1].size();e++) {
                    String newval=(String) word_end_array[1].get(e);
                    word_end_array[1].remove(e);
                    word_end_array[1].add(e,newval.toUpperCase());
                }
            if(search_arr.length>2&&Character.isUpperCase(search_arr[2].charAt(search_arr[2].length()-1)))
                for (int e=0;e<word_end_array[2].size();e++) {
                    String newval=(String) word_end_array[2].get(e);
                    word_end_array[2].remove(e);
                    word_end_array[2].add(e,newval.toUpperCase());
                }
        }

        // The typed words come first: all of them for one or two words, the first three for more
        // than three.
        if(search_arr.length>3) {
            String search1 = search_arr[0] + " " + search_arr[1] + " " + search_arr[2];
            SearchWord.add(search1);
        }

        if(search_arr.length==2) {
            String search1 = search_arr[0] + " " + search_arr[1];
            SearchWord.add(search1);
        }

        if(search_arr.length==1) {
            String search1 = search_arr[0];
            SearchWord.add(search1);
        }

        // Cartesian product of the forms: every form of the first word with every form of the
        // second and, for exactly three words, of the third. With four or more words no
        // combinations are added.
        for(int i=0;i<word_end_array[0].size();i++)
        {
            if(search_arr.length>1)
                for(int n=0;n<word_end_array[1].size();n++)
                {
                    if(search_arr.length==3)
                        for(int x=0;x<word_end_array[2].size();x++)
                        {
                            String search1 = word_end_array[0].get(i) + " " + word_end_array[1].get(n) + " " + word_end_array[2].get(x);
                            SearchWord.add(search1);
                        }
                    if(search_arr.length==2)
                    {
                        String search1 = word_end_array[0].get(i) + " " + word_end_array[1].get(n);
                        SearchWord.add(search1);
                    }
                }
            if(search_arr.length==1)
            {
                String search1 =(String) word_end_array[0].get(i);
                SearchWord.add(search1);
            }
        }
        return SearchWord;
    }

    /**
     * Returns a one-element list holding search_word as passed; neither flag changes the result,
     * so the search looks for the typed text only.
     */
    private ArrayList<String> GetSearchWordArray(boolean suffixes,boolean registrOn,String search_word){
        ArrayList<String> Result=new ArrayList<>();
            Result.add(search_word);
        return Result;}

    /**
     * Rebuilds every list from preferences and the stored headers: positions, name style, filters
     * and hidden flags are read again, the actual filter uses the cached actual_docs, and new
     * adapters are attached. It clears refresh_list and needupdate so onResume does not rebuild
     * again.
     */
    private void UpdateListView() {
        documents.clear();
        FavoriteDocuments.clear();
        showingdocs.clear();
        showingFavoriteDocuments.clear();

        // PosIndex is rebuilt from "p" plus the document number, which settings may have changed.
        if(PosIndex!=null)
            PosIndex.clear();

        for (int i = 0; i < DocCount; i++) {
            PosIndex.add(sp.getInt("p" + i,i));
        }

        showFullName=sp.getBoolean("show_full_name",true);
        filter_string = sp.getString("filter_string","1-1-1-1-1-1-0-0-0-0-1-1-1");

        for(int doc=0;doc<DocCount;doc++) {
            final int docNum = PosIndex.indexOf(doc);

            // A position that no document holds gives -1 and is skipped.
            if(docNum>-1) {
                visible_docs[docNum] = sp.getBoolean("b" + docNum, true);
                String DocName;
                String about;

                String[] filters = filter_string.split("-");

                Boolean cat_filters[] = {filters[0].equals("1"),
                        filters[1].equals("1"),
                        filters[2].equals("1"),
                        filters[3].equals("1"),
                        filters[4].equals("1"),
                        filters[5].equals("1"),
                        filters[10].equals("1"),
                        filters[11].equals("1"),
                        filters[12].equals("1")};

                if (!cat_filters[0] && Arrays.asList(cat1).contains(docNum))
                    visible_docs[docNum] = false;

                if (!cat_filters[1] && Arrays.asList(cat2).contains(docNum))
                    visible_docs[docNum] = false;

                if (!cat_filters[2] && Arrays.asList(cat3).contains(docNum))
                    visible_docs[docNum] = false;

                if (!cat_filters[3] && Arrays.asList(cat4).contains(docNum))
                    visible_docs[docNum] = false;

                if (!cat_filters[4] && Arrays.asList(cat5).contains(docNum))
                    visible_docs[docNum] = false;

                if (!cat_filters[5] && Arrays.asList(cat6).contains(docNum))
                    visible_docs[docNum] = false;

                if (!cat_filters[6] && Arrays.asList(cat7).contains(docNum))
                    visible_docs[docNum] = false;

                if (!cat_filters[7] && Arrays.asList(cat8).contains(docNum))
                    visible_docs[docNum] = false;

                // Uses actual_docs from the last full read instead of the header, so headers are
                // only read for documents that stay visible.
                if (!cat_filters[8] && actual_docs.get(docNum) == false)
                    visible_docs[docNum] = false;

                if (visible_docs[docNum] == true) {
                    try {
                        showingdocs.add(docNum);
                        boolean is_fav = favorite_docs.contains(docNum);
                        final JSONObject InputJsonObject = GetJsonObjectFromHeaders(docNum);
                        DocName = InputJsonObject.getString((showFullName) ? "doc_name" : "short_name");
                        about = InputJsonObject.getString("about");
                        boolean is_actual = InputJsonObject.getBoolean("actual");
                        boolean premium_doc = InputJsonObject.getBoolean("premium");

                        if(PremiumUser)
                            premium_doc = false;

                        int replaceDoc=-1;

                        if(InputJsonObject.has("replaceDoc"))
                            replaceDoc = InputJsonObject.getInt("replaceDoc");

                        documents.add(new List(DocName, about, premium_doc, is_fav,is_actual,replaceDoc,false));

                        if (is_fav) {
                            showingFavoriteDocuments.add(docNum);
                            FavoriteDocuments.add(new FavList(DocName, about, premium_doc,is_actual));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // New adapters over the same lists replace the old ones, and the views are bound to them.
        adapter = new ListAdapter(this, documents);
        fav_adapter = new FavListAdapter(this, FavoriteDocuments);

        listView.setAdapter(adapter);
        favListView.setAdapter(fav_adapter);

        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("refresh_list", false);
        editor.putBoolean("needupdate", false);
        editor.apply();
    }

    /**
     * Only raises PremiumUser: with the separate package installed the user counts as premium, and
     * this never sets it back to false.
     */
    private void CheckAdFreeIsOnDevice(){
        if(!PremiumUser)
            if(appInstalledOrNot("com.nortania.fapadfree"))
                PremiumUser=true;
    }
}
