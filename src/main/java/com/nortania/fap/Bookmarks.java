/*
 * Lists the saved bookmarks, opens a bookmarked place in TextBrowser, and lets the user rename a
 * bookmark, delete one or delete all. onCreate reads every row of the bookmarks table into
 * parallel lists indexed by list position. It then builds one display List per row from the
 * document headers and hands that list to BookListAdapter. Renames and deletes write to the
 * database first, then change the same index in the in-memory lists and notify the adapter. The
 * adapter's row icon calls ShowEditBookDialog, which can hand off to DeleteBook.
 */
package com.nortania.fap;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Bookmarks extends AppCompatActivity {

    DBHelper dbHelper;
    /**
     * Opened writable in onCreate and kept open for the updates and deletes the dialogs make; it
     * is closed through dbHelper in onDestroy.
     */
    SQLiteDatabase database;
    ListView listView;
    Cursor cursor;
    BookListAdapter adapter;

    /**
     * IdN through ScrollP and bookmarks are parallel lists: index i of each describes the same
     * table row and the same list position, so every insert or removal must touch all of them at
     * the same index.
     */
    ArrayList<Integer> IdN = new ArrayList<Integer>();
    ArrayList<String> DocN = new ArrayList<String>();
    ArrayList<List> bookmarks = new ArrayList<List>();
    ArrayList<String> GroupN = new ArrayList<String>();
    ArrayList<String> ChildN = new ArrayList<String>();
    ArrayList<String> GroupT = new ArrayList<String>();
    ArrayList<String> ScrollP = new ArrayList<String>();

    TextView NoItemsTextView;
    boolean DarkMode;

    @Override
    protected void onStop() {
        cursor.close();
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bookmarks);

        getWindow().setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));

        // Read from the default preferences under the same key that BookListAdapter reads, so this
        // screen and its rows use the same theme.
        DarkMode = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("night_mode", false);
        if (DarkMode) {
            findViewById(R.id.Rel_Book).setBackgroundColor(this.getResources().getColor(R.color.colorBackground_dark));
        } else {
            findViewById(R.id.Rel_Book).setBackgroundColor(this.getResources().getColor(R.color.colorBackground));
        }
        NoItemsTextView = (TextView) findViewById(R.id.bookmarks_no_items);
        // In dark mode the empty-list text takes the day background color, so it contrasts with
        // the dark screen.
        NoItemsTextView.setTextColor(this.getResources().getColor(!DarkMode ? R.color.colorText : R.color.colorBackground));

        // обращаемся к БД
        dbHelper = new DBHelper(this);
        database = dbHelper.getWritableDatabase();
        // Null arguments mean all columns, no filter and no ordering; the order the rows come back
        // in fixes every list index below.
        cursor = database.query(DBHelper.TABLE_LIKED, null, null, null, null, null, null);

        // moveToFirst returns false on an empty table, which shows the empty-list message and
        // leaves every list empty.
        if (cursor.moveToFirst()) {
            NoItemsTextView.setVisibility(View.INVISIBLE);

            // Column indices are looked up once, outside the loop, because they are the same for
            // every row.
            int idIndex = cursor.getColumnIndex(DBHelper.KEY_ID);
            int DocIndex = cursor.getColumnIndex(DBHelper.KEY_DOCNUM);
            int GroupIndex = cursor.getColumnIndex(DBHelper.KEY_GROUPNUM);
            int ChildIndex = cursor.getColumnIndex(DBHelper.KEY_CHILDNUM);
            int GroupTIndex = cursor.getColumnIndex(DBHelper.KEY_GROUPTEXT);
            int ScrollPIndex = cursor.getColumnIndex(DBHelper.KEY_SCROLLPOS);

            do {
                IdN.add(cursor.getInt(idIndex));
                // Every column except _id is stored as text, so the numbers come back as strings
                // and are parsed only when a row is opened.
                DocN.add(cursor.getString(DocIndex));
                GroupN.add(cursor.getString(GroupIndex));
                ChildN.add(cursor.getString(ChildIndex));
                GroupT.add(cursor.getString(GroupTIndex));
                ScrollP.add(cursor.getString(ScrollPIndex));
            } while (cursor.moveToNext());
        } else {
            NoItemsTextView.setVisibility(View.VISIBLE);
        }
        cursor.close();

        // The name shown comes from the "short_name" field of the document's JSON header, and the
        // about text is the bookmark's saved text. Only JSONException is caught, so a docnum that
        // is not an integer string throws NumberFormatException out of onCreate.
        for (int i = 0; i < DocN.size(); i++) {
            try {
                JSONObject json = MainActivity.GetJsonObjectFromHeaders(Integer.parseInt(DocN.get(i)));
                bookmarks.add(new List(json.getString("short_name"), GroupT.get(i), false, false, false, -1, false));
            } catch (JSONException e) {
                e.printStackTrace();
                // The row stays, without a document name, so the lists keep one entry per bookmark.
                bookmarks.add(new List("", GroupT.get(i), false, false, false, -1, false));
            }
        }

        // Заполняем список
        adapter = new BookListAdapter(this, bookmarks);
        listView = (ListView) findViewById(R.id.book_list);
        listView.setAdapter(adapter);

        // Opens TextBrowser at the bookmarked place. For a row with docnum "4", groupnum "2" and
        // scrollpos "350", the intent carries item 4, group_num 2 and scrollto 350; child_num is
        // always sent as an empty string.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // открываем документ в месте закладки
                Intent intent = new Intent(Bookmarks.this, TextBrowser.class);
                intent.putExtra("item", Integer.parseInt(DocN.get(position)));
                intent.putExtra("group_num", Integer.parseInt(GroupN.get(position)));
                intent.putExtra("child_num", "");
                intent.putExtra("scrollto", Integer.parseInt(ScrollP.get(position)));
                startActivity(intent); // Переход
            }
        });

        // Кнопка удаления всех закладок
        ImageView ClearAll = (ImageView) findViewById(R.id.toolbar_wipe_bookmarks);
        ClearAll.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            // The dialog theme follows the dark-mode flag read in
                                            // onCreate.
                                            int dialog_theme = DarkMode ? R.style.CustomAlertDialog_dark : R.style.CustomAlertDialog;

                                            AlertDialog.Builder builder = new AlertDialog.Builder(Bookmarks.this, dialog_theme);
                                            builder.setTitle("Удалить все закладки?");

                                            builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // A null where clause deletes every row of the
                                                    // table.
                                                    database.delete(DBHelper.TABLE_LIKED, null, null);
                                                    bookmarks.clear();
                                                    ((BookListAdapter) listView.getAdapter()).notifyDataSetChanged();
                                                    NoItemsTextView.setVisibility(View.VISIBLE);
                                                }
                                            });
                                            // A null listener just dismisses the dialog and leaves
                                            // the bookmarks unchanged.
                                            builder.setNegativeButton("Нет", null);
                                            builder.show();
                                        }
                                    }
        );

        ImageView goBack = (ImageView) findViewById(R.id.toolbar_go_back);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closing the helper also closes the database opened in onCreate, which the dialogs need
        // for their writes.
        dbHelper.close();
        super.onDestroy();
    }

    /**
     * Edit dialog for the bookmark at the given list position, with the text field prefilled from
     * its saved text. The button labelled delete hands off to DeleteBook, which asks again before
     * deleting; the button labelled save stores the edited text.
     */
    public void ShowEditBookDialog(final int position) {
        int dialog_theme = DarkMode ? R.style.CustomAlertDialog_dark : R.style.CustomAlertDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, dialog_theme);
        builder.setTitle("Редактирование закладки");

        // Inflated with a null parent because the dialog, not a view group, hosts this layout.
        LinearLayout editLayout = (LinearLayout) this.getLayoutInflater().inflate(DarkMode ? R.layout.book_edit_layout_dark : R.layout.book_edit_layout, null);
        builder.setView(editLayout);
        final EditText editText = (EditText) editLayout.findViewById(R.id.book_edit_name);
        editText.setText(GroupT.get(position));

        builder.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeleteBook(position);
            }
        });

        builder.setNegativeButton("Сохранить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String EditedBook = editText.getText().toString();

                ContentValues cv = new ContentValues();
                // Only the grouptext column is written; the other fields of the row keep their
                // values.
                cv.put(DBHelper.KEY_GROUPTEXT, EditedBook);

                int id = IdN.get(position);
                // The row is matched by its _id from IdN, passed as a selection argument.
                database.update(DBHelper.TABLE_LIKED, cv, DBHelper.KEY_ID + " = ?",
                        new String[]{String.valueOf(id)});

                // GroupT is replaced at the same index, so the parallel lists stay aligned. The
                // entry's about text in bookmarks is updated too, because that is the text the row
                // displays.
                GroupT.remove(position);
                GroupT.add(position, EditedBook);
                bookmarks.get(position).about = EditedBook;
                adapter.notifyDataSetChanged();
            }
        });

        builder.show();
    }

    /**
     * Asks for confirmation, then removes the bookmark at the given position both from the table
     * and from every in-memory list.
     */
    public void DeleteBook(final int position) {
        int dialog_theme = DarkMode ? R.style.CustomAlertDialog_dark : R.style.CustomAlertDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, dialog_theme);

        builder.setTitle("Удалить закладку \"" + GroupT.get(position) + "\"?");
        builder.setCancelable(true);

        builder.setPositiveButton("Да",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The delete matches the row's _id rather than its position, because
                        // positions exist only in memory.
                        database.delete(DBHelper.TABLE_LIKED, DBHelper.KEY_ID + " = " + String.valueOf(IdN.get(position)), null);

                        // The same index is removed from all seven lists so they stay aligned; for
                        // example, removing position 1 from three entries makes the former entry 2
                        // become entry 1 in each list.
                        bookmarks.remove(position);
                        IdN.remove(position);
                        DocN.remove(position);
                        GroupN.remove(position);
                        ChildN.remove(position);
                        GroupT.remove(position);
                        ScrollP.remove(position);

                        adapter.notifyDataSetChanged();
                        // The empty-list message reappears only when the last bookmark is gone.
                        if (bookmarks.size() > 0) {
                            NoItemsTextView.setVisibility(View.INVISIBLE);
                        } else {
                            NoItemsTextView.setVisibility(View.VISIBLE);
                        }
                    }
                });
        builder.setNegativeButton("Нет",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
