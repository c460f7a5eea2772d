/*
 * An ArrayAdapter for string lists in a Spinner, using the platform's simple item layout for the
 * closed spinner and its dropdown item layout for the open list.
 */
package com.belvolix.blasttools.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner的字符串适配器，getItem返回字符串本身
 */
public class SpinnerArrayAdapter extends ArrayAdapter<String> {

    public SpinnerArrayAdapter(Context context, List<String> list) {
        super(context, android.R.layout.simple_spinner_item, list);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
