/*
 * Feeds an ExpandableListView with group titles and, under each, child rows that are either plain
 * values or detonator (LgBean) records, plus an edit mode that shows a checkbox on each child. The
 * two lists are held by reference and indexed in parallel, so gData and iData must stay the same
 * length, and the caller edits them in place and then calls notifyDataSetChanged. Checkbox changes
 * write straight into each item's edit flag, which callers read to find the selected rows;
 * editStatusChanged flips the mode for all rows at once.
 */
package com.belvolix.blasttools.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.model.AuthorizedData;

import java.util.ArrayList;

/**
 * 授权数据列表：分组为标题，子项为条码或雷管信息。编辑状态下子项显示选择框，选中的项isEdit()为true。
 * 保存传入的列表对象本身，调用方原地修改列表后刷新。
 */
public class DetAuthorizedExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * gData.get(i) is the title of group i and iData.get(i) its children; the two lists must stay
     * index-aligned.
     */
    private final ArrayList<String> gData;
    private final ArrayList<ArrayList<DetAuthorizedExpandableListItem>> iData;
    private final LayoutInflater mInflater;
    /**
     * Only controls checkbox visibility; the items' selected flags are kept when the mode is
     * toggled.
     */
    private boolean mEdit = false;

    public DetAuthorizedExpandableListAdapter(ArrayList<String> gData,
                                              ArrayList<ArrayList<DetAuthorizedExpandableListItem>> iData,
                                              Context context) {
        this.gData = gData;
        this.iData = iData;
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * 切换编辑状态并刷新
     */
    public void editStatusChanged() {
        mEdit = !mEdit;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return gData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return iData.get(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return gData.get(groupPosition);
    }

    @Override
    public DetAuthorizedExpandableListItem getChild(int groupPosition, int childPosition) {
        return iData.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which change when the lists are edited, matching hasStableIds
        // returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Recycled rows are reused; the title shows the group text with its child count, e.g.
        // title T with three children shows "T(3)".
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.det_authorized_group_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.det_authorized_group)).setText(String.format("%s(%d)",
                getGroup(groupPosition), getChildrenCount(groupPosition)));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.det_authorized_child_item, parent, false);
        }
        final DetAuthorizedExpandableListItem item = getChild(groupPosition, childPosition);
        TextView text = convertView.findViewById(R.id.det_authorized_child);
        // LgBean records get a multi-line summary; any other object is shown with String.valueOf,
        // so a null shows "null".
        if (item.getData() instanceof AuthorizedData.LgsBean.LgBean) {
            AuthorizedData.LgsBean.LgBean bean = (AuthorizedData.LgsBean.LgBean) item.getData();
            text.setText(String.format("管壳码:%s\nUID:%s\n有效期:%s\n工作码:%s\n%s", bean.getFbh(), bean.getUid(),
                    bean.getYxq(), bean.getGzm(), AuthorizedData.getDetGzmcwxxString(bean.getGzmcwxx())));
        } else {
            text.setText(String.valueOf(item.getData()));
        }

        CheckBox checkBox = convertView.findViewById(R.id.det_authorized_check);
        // The old listener is removed before setChecked, because a recycled row still carries the
        // listener of the item it showed before, and setChecked would otherwise write this state
        // into that item's flag.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(item.isEdit());
        checkBox.setVisibility(mEdit ? View.VISIBLE : View.GONE);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setEdit(isChecked);
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable by tapping; selection happens only through the checkboxes.
        return false;
    }
}
