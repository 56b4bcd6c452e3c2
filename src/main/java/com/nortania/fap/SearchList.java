/*
 * Record for one search result row: document name and description, match count, document and child
 * numbers, and the searched word.
 */
package com.nortania.fap;

public class SearchList {
    String name;
    String about;
    int count;
    int docNum;
    int childNum;
    String findword;

    SearchList(String Name, String About, int Count, int DocNum, int ChildNum, String Findword){
        name = Name;
        about = About;
        count = Count;
        docNum = DocNum;
        childNum = ChildNum;
        findword = Findword;
    }
}
