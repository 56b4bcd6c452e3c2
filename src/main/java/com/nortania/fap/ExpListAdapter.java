/*
 * Feeds an ExpandableListView with a document's contents from two parallel lists indexed by group
 * position: groups holds each group's child strings and GroupsName each group's title. Group 0
 * takes its title from docName instead, so getGroup does not read GroupsName at index 0. Group and
 * child rows are inflated from exp_group and exp_child, or reused when the list hands back a
 * converted view. Each row is given one text colour, chosen from the night_mode preference when
 * the adapter is built.
 */
package com.nortania.fap;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Contents of one document. Group N is chapter N with its "sub" entries as children; group 0 is
 * the placeholder that Content puts first, shown as the document's name.
 */
public class ExpListAdapter extends BaseExpandableListAdapter {

    /**
     * Child titles for each group, by position. Its size is the group count, and a null entry
     * stands for a group with no children.
     */
    ArrayList<ArrayList<String>> groups;
    /**
     * Group titles by position. It must be at least as long as groups, or getGroup throws for the
     * last groups.
     */
    ArrayList<String> GroupsName;
    String docName;
    LayoutInflater lInflater;
    int textColor;

    ExpListAdapter(Context context, ArrayList<ArrayList<String>> groups, ArrayList<String> GroupsName, String docName) {
        this.groups = groups;
        this.GroupsName = GroupsName;
        this.docName = docName;
        lInflater = LayoutInflater.from(context);
        // Read once, like the other list adapters: Content builds a new adapter after settings.
        boolean night_mode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("night_mode", false);
        // In night mode the colour named colorBackground is used for the text, otherwise
        // colorText.
        textColor = context.getResources().getColor(night_mode ? R.color.colorBackground : R.color.colorText);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<String> children = groups.get(groupPosition);
        // A null child list counts as zero children instead of throwing.
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Position 0 returns docName. Any other position reads GroupsName at that same index:
        // position 2 returns GroupsName.get(2), not an entry shifted by one.
        return groupPosition == 0 ? docName : GroupsName.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups, since the first child of every group is 0. The
        // expandable list combines them with the group id, so the pair is unique.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : lInflater.inflate(R.layout.exp_group, parent, false);
        TextView text = view.findViewById(R.id.textGroup);
        text.setText((String) getGroup(groupPosition));
        // The colour is set on every bind, not only on inflate, so a recycled view also carries
        // the adapter's colour.
        text.setTextColor(textColor);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : lInflater.inflate(R.layout.exp_child, parent, false);
        TextView text = view.findViewById(R.id.textChild);
        text.setText((String) getChild(groupPosition, childPosition));
        text.setTextColor(textColor);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
