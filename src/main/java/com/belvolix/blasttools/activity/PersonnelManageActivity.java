/*
 * Lists Personnel records stored with LitePal, ordered by the time column descending, and lets the
 * user add, edit or delete them. Tapping a row opens a bottom menu. Edit passes the record id to
 * PersonnelInputDialog, and the add menu passes -1. When the dialog is confirmed, the list is
 * rebuilt from the database.
 */
package com.belvolix.blasttools.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.belvolix.blasttools.dialogfragment.BaseDialogFragment;
import com.belvolix.blasttools.dialogfragment.PersonnelInputDialog;
import com.belvolix.blasttools.model.Personnel;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

import sakura.bottommenulibrary.bottompopfragmentmenu.BottomMenuFragment;

/**
 * 爆破员信息管理
 */
public class PersonnelManageActivity extends BaseActivity {

    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.only_recycler_view);
        setActionBar("爆破员");

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(PersonnelManageActivity.this));
        recyclerView
                .addItemDecoration(new RecyclerViewDivider(this, LinearLayoutManager.HORIZONTAL));
        setRecyclerView();
    }

    /**
     * Queries every Personnel row ordered by time descending and sets a new adapter each time, so
     * an add or edit shows up once this runs again.
     */
    private void setRecyclerView() {
        recyclerView.setAdapter(new CommonAdapter(PersonnelManageActivity.this, R.layout.activity_personnel_manage_item, DataSupport.order("time desc").find(Personnel.class)) {
            @Override
            protected void convert(ViewHolder holder, final Object o, final int position) {
                final Personnel personnel = ((Personnel) o);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFastClick()) return;

                        List<String> menuList = new ArrayList<>();
                        menuList.add("编辑");
                        menuList.add("删除");
                        showBottomMenu(menuList, new BottomMenuFragment.OnItemClickListener() {
                            @Override
                            public void onItemClick(TextView textView, int menuIndex) {
                                // Index 0 edits and index 1 deletes, in the order the menu list
                                // was built.
                                switch (menuIndex) {
                                    case 0:
                                        showPersonnelInputDialog(personnel.getId());
                                        break;
                                    case 1:
                                        // The database row is deleted first. Then the item at the
                                        // position captured when this row was bound is removed.
                                        // notifyDataSetChanged rebinds the visible rows, so their
                                        // listeners get current positions.
                                        personnel.delete();
                                        ((CommonAdapter) recyclerView.getAdapter()).getDatas().remove(position);
                                        recyclerView.getAdapter().notifyDataSetChanged();
                                        break;
                                }
                            }
                        });
                    }
                });

                holder.setText(R.id.name, personnel.getName());
                holder.setText(R.id.identityCard, personnel.getIdentityCard());
            }
        });
    }

    private void showPersonnelInputDialog(int id) {
        PersonnelInputDialog.show(this, id, new BaseDialogFragment.DialogClickListener() {
            @Override
            public void onDialogClick(BaseDialogFragment dialogFragment, Object object) {
                // The dialog is closed and the list is reloaded from the database, so both new and
                // edited entries appear.
                dialogFragment.dismiss();
                setRecyclerView();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A quick repeat tap is consumed without opening a second dialog.
        if (isFastClick()) {
            return true;
        }
        int id = item.getItemId();
        if (id == R.id.add) {
            // -1 is passed where the edit path passes an existing record's id.
            showPersonnelInputDialog(-1);
            return true;
        }
        return false;
    }

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, PersonnelManageActivity.class);
        context.startActivity(intent);
    }
}
