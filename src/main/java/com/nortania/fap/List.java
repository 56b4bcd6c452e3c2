/*
 * Plain record for one ListAdapter row: texts, premium, favorite, in-force and loading flags, and
 * replaceDoc, -1 when nothing replaces the document.
 */
package com.nortania.fap;

public class List {
    String name;
    String about;
    boolean premium;
    boolean fav;
    boolean actual;
    int replaceDoc;
    boolean loading;

    List(String Name, String About, boolean Premium, Boolean Fav, boolean Actual, int ReplaceDoc, boolean Loading){
        name = Name;
        about = About;
        premium = Premium;
        fav = Fav;
        actual = Actual;
        loading = Loading;
        replaceDoc = ReplaceDoc;
    }
}
