/*
 * Holds a document name and whether the search includes it.
 */
package com.nortania.fap;

public class ChooseDocsSearchItem {
    String name;
    boolean chosen;

    ChooseDocsSearchItem(String n, boolean c) {
        name = n;
        chosen = c;
    }
}
