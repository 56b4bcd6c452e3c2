package com.nortania.fap;

/**
 * Holder for a favourite entry: its name, about text, and premium and old flags.
 */
public class FavList {
    String name;
    String about;
    boolean premium;
    boolean old;

    FavList(String n, String p, boolean pr, boolean o) {
        name = n;
        about = p;
        premium = pr;
        old = o;
    }
}
