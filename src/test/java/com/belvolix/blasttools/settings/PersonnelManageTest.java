/*
 * Checks the operator screen: adding through the menu dialog, editing and deleting through a row's
 * action dialog, and the identity-number checks. Each result is read from both the list rows and
 * Personnel storage. The add helper returns its dialog, and whether that dialog is still showing
 * tells whether the entry was accepted. Row order is never assumed: the test reads which entry
 * sits at position 0 and works from that.
 */
package com.belvolix.blasttools.settings;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.Ui;
import com.belvolix.blasttools.activity.PersonnelManageActivity;
import com.belvolix.blasttools.activity.SystemSettingActivity;
import com.belvolix.blasttools.model.Personnel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J10: blaster operators added, edited and deleted on their screen (settings → 爆破员). */
@RunWith(RobolectricTestRunner.class)
public class PersonnelManageTest {
    /**
     * Two distinct 18-character identity numbers that serve as the operators' keys.
     */
    private static final String ID_1 = "110101199003077777";
    private static final String ID_2 = "110101198501011234";

    @Before
    public void setUp() throws Exception {
        Ui.fresh();
    }

    private static Dialog add(PersonnelManageActivity screen, String name, String id) {
        // Idles before clicking the menu, then types the name and number and presses ok, returning
        // the dialog so the caller can check whether it closed.
        Ui.idle(600);
        shadowOf(screen).clickMenuItem(R.id.add);
        Dialog input = Ui.dialog();
        Ui.type(input, R.id.name, name);
        Ui.type(input, R.id.identityCard, id);
        Ui.click(input.findViewById(R.id.ok));
        return input;
    }

    private static String row(RecyclerView list, int position, int id) {
        // Idling lets the RecyclerView lay out the current rows before a child is read.
        Ui.idle(0);
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void addEditDelete() {
        SystemSettingActivity settings = Ui.open(SystemSettingActivity.class);
        Ui.clickGrid(settings, "爆破员");
        PersonnelManageActivity screen = Ui.next(PersonnelManageActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);

        assertFalse(add(screen, "张三", ID_1).isShowing());
        assertFalse(add(screen, "李四", ID_2).isShowing());
        assertEquals(2, list.getChildCount());

        Ui.click(list.getChildAt(0));
        // Reads the name of whichever entry is at position 0, because the edit dialog must be
        // filled with that name.
        String name = row(list, 0, R.id.name);
        Ui.clickInDialog("编辑");
        Dialog edit = Ui.dialog();
        assertEquals(name, ((TextView) edit.findViewById(R.id.name)).getText().toString());
        Ui.type(edit, R.id.name, "王五");
        Ui.click(edit.findViewById(R.id.ok));
        assertFalse(edit.isShowing());
        assertEquals("王五", row(list, 0, R.id.name));
        // The edited row's identity number is used to look the record up in storage, which
        // confirms that the new name was saved.
        String editedId = row(list, 0, R.id.identityCard);
        assertEquals("王五", Personnel.getPersonnel(editedId).getName());

        Ui.click(list.getChildAt(0));
        Ui.clickInDialog("删除");
        // Deleting removes that record, leaving one entry in storage and one row in the list.
        assertNull(Personnel.getPersonnel(editedId));
        assertEquals(1, Personnel.getAllPersonnelCount());
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void identityCardChecks() {
        PersonnelManageActivity screen = Ui.open(PersonnelManageActivity.class);
        // A 17-character number is refused with a toast, the dialog stays open and nothing is
        // saved.
        Dialog input = add(screen, "张三", ID_1.substring(1));
        assertEquals("二代身份证号为18位", Ui.toast());
        assertTrue(input.isShowing());
        assertEquals(0, Personnel.getAllPersonnelCount());

        add(screen, "张三", ID_1);
        // Adding the same number again is refused whatever the name is.
        assertTrue(add(screen, "李四", ID_1).isShowing());
        assertEquals("身份证号不能重复添加!", Ui.toast());

        // 编辑时换成别人的号码同样被拒，保留自己的号码可以
        add(screen, "李四", ID_2);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        Ui.click(list.getChildAt(0));
        Ui.clickInDialog("编辑");
        Dialog edit = Ui.dialog();
        String own = ((TextView) edit.findViewById(R.id.identityCard)).getText().toString();
        // Whichever number the row holds, the other one is typed, so it clashes with the other
        // saved entry.
        Ui.type(edit, R.id.identityCard, own.equals(ID_1) ? ID_2 : ID_1);
        Ui.click(edit.findViewById(R.id.ok));
        assertEquals("身份证号不能重复添加!", Ui.toast());
        // Restoring the row's own number is accepted, so the duplicate check leaves out the entry
        // being edited.
        Ui.type(edit, R.id.identityCard, own);
        Ui.click(edit.findViewById(R.id.ok));
        assertFalse(edit.isShowing());
        assertEquals(2, Personnel.getAllPersonnelCount());
    }
}
