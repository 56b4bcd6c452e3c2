/*
 * Plain holder for a document entry: its name, two positions (pos and startpos), and visible,
 * actual and premium flags.
 */
package com.nortania.fap;

public class DocOrderItem {
    String name;
    int pos;
    int startpos;
    boolean visible;
    boolean actual;
    boolean premium;

    DocOrderItem(int start, String n, int p, boolean v, boolean a, boolean pr) {
        name = n;
        pos = p;
        startpos = start;
        visible = v;
        actual = a;
        premium = pr;
    }
}
