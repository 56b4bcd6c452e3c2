package com.nortania.fap;

/**
 * Holder for a favourite entry: its name, about text, and premium and actual flags.
 */
public class FavList {
    String name;
    String about;
    boolean premium;
    boolean actual;

    FavList(String n, String p, boolean pr, boolean a) {
        name = n;
        about = p;
        premium = pr;
        actual = a;
    }
}
