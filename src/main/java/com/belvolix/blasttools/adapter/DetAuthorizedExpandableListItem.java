/*
 * Wraps one child row's data object, a barcode string or detonator record, with a mutable flag
 * that the adapter's checkbox sets when the row is selected in edit mode.
 */
package com.belvolix.blasttools.adapter;

/**
 * 授权数据列表的一项：条码(String)或雷管(AuthorizedData.LgsBean.LgBean)，edit为编辑时是否选中(删除)
 */
public class DetAuthorizedExpandableListItem {
    private Object data;
    private boolean edit;

    public DetAuthorizedExpandableListItem(Object data, boolean edit) {
        this.data = data;
        this.edit = edit;
    }

    public Object getData() {
        return data;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }
}
