/*
 * Builds the menu rows in code inside onCreateDialog, so items and the listener must be set before
 * the dialog is shown. Each tap dismisses the dialog, and a null listener is skipped.
 */
package sakura.bottommenulibrary.bottompopfragmentmenu;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the sakura bottom menu library's BottomMenuFragment: a dialog at the bottom of
 * the screen listing the items and "取消"; tapping an item calls onItemClick with the item's
 * TextView and index, then closes.
 */
public class BottomMenuFragment extends DialogFragment {

    public interface OnItemClickListener {
        void onItemClick(TextView textView, int position);
    }

    private final List<MenuItem> items = new ArrayList<>();
    private OnItemClickListener listener;

    public BottomMenuFragment() {
    }

    // The activity is not kept: the dialog is built from getActivity() once shown.
    public BottomMenuFragment(Activity activity) {
    }

    public void addMenuItems(MenuItem item) {
        items.add(item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            final TextView row = row(list, items.get(i).getText());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(row, position);
                    }
                    dismiss();
                }
            });
        }
        row(list, "取消").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(list);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    private TextView row(LinearLayout list, String text) {
        TextView row = new TextView(getActivity());
        row.setText(text);
        row.setTextSize(16);
        row.setTextColor(Color.BLACK);
        row.setGravity(Gravity.CENTER);
        int pad = (int) (14 * getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }
}
