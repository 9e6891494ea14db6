/*
 * Robolectric tests for the Edit_clip and Edit_tag screens, which write to the same clip_list and
 * tag_list tables that the keyboard reads. Edit_clip is started with an "id" extra, where 0
 * creates a new clip. Its action-bar navigation list holds one leading entry followed by the tags,
 * and its finish button saves the text. Edit_tag lists tag names in a LinearLayout, adds or
 * renames them through a dialog with a text field, and deletes one through a long-press item list.
 * New_clipManager.nowTag and clipKeyboard.tag_refresh are static, so each test resets them.
 */
package brilavan.app.clipkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetStatics() {
        New_clipManager.nowTag = 0;
        clipKeyboard.tag_refresh = false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the screen for the given clip id, with 0 for a new clip, and drains the looper so its
     * views are filled.
     */
    private Edit_clip editClip(int id) {
        Edit_clip screen = Robolectric.buildActivity(Edit_clip.class,
                new Intent(app, Edit_clip.class).putExtra("id", id)).setup().get();
        idle();
        return screen;
    }

    /**
     * Returns the first matching row, already positioned on it, with columns _ID, content, tag and
     * sort.
     */
    private Cursor clip(String where) {
        Cursor rows = new DBAdapt(app).getCursor("clip_list", new String[] {"_ID", "content", "tag", "sort"}, where, null, null);
        rows.moveToFirst();
        return rows;
    }

    private static void finishWith(Edit_clip screen, String text) {
        ((EditText) screen.findViewById(R.id.clip_content)).setText(text);
        screen.findViewById(R.id.edit_clip_finish).performClick();
    }

    /**
     * Joins the shown tag names, each followed by ';', e.g. "work;home;".
     */
    private static String tagNames(Edit_tag screen) {
        LinearLayout list = (LinearLayout) screen.findViewById(R.id.tag_list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(((TextView) list.getChildAt(i)).getText()).append(';');
        }
        return names.toString();
    }

    /**
     * Types the name into the latest dialog's field and confirms it.
     */
    private static void answerTagDialog(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.tag_edittext)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * With tags 1 and 2 and nowTag 2, the list has three entries and starts on index 2. Choosing
     * index 1 saves the clip with tag 1 and sort equal to minus its _ID, then finishes with result
     * code 274.
     */
    @Test
    public void newClipIsSavedWithTheChosenTag() {
        ClipKeyboardTest.addTag("work");
        ClipKeyboardTest.addTag("home");
        New_clipManager.nowTag = 2;
        Edit_clip screen = editClip(0);
        assertEquals(3, screen.getActionBar().getNavigationItemCount());
        assertEquals(2, screen.getActionBar().getSelectedNavigationIndex());
        screen.getActionBar().setSelectedNavigationItem(1);
        idle();
        finishWith(screen, "note");
        assertTrue(screen.isFinishing());
        assertEquals(274, shadowOf(screen).getResultCode());
        Cursor row = clip(null);
        assertEquals("note", row.getString(1));
        assertEquals(1, row.getInt(2));
        assertEquals(-row.getInt(0), row.getDouble(3), 0);
    }

    /**
     * Empty text keeps the screen open. Text already stored shows a toast and adds no row.
     */
    @Test
    public void emptyOrAlreadySavedTextKeepsTheScreenOpen() {
        ClipKeyboardTest.addClip("saved", 0);
        Edit_clip screen = editClip(0);
        finishWith(screen, "");
        assertFalse(screen.isFinishing());
        finishWith(screen, "saved");
        assertFalse(screen.isFinishing());
        assertEquals("This is already saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, clip(null).getCount());
    }

    /**
     * After tag 1 is deleted, work (2) and home (3) remain at navigation indexes 1 and 2. A clip
     * with tag 2 therefore opens on index 1, which shows the stored tag _ID is mapped to its
     * position. Editing only the text keeps sort 5. Choosing index 2 stores tag 3, not 2, and that
     * save sets sort back to minus the id.
     */
    @Test
    public void savedClipIsEditedWithItsTag() {
        ClipKeyboardTest.addTag("gone");
        ClipKeyboardTest.addTag("work");
        ClipKeyboardTest.addTag("home");
        DBAdapt db = new DBAdapt(app);
        db.delete(1, "tag_list");
        int id = ClipKeyboardTest.addClip("first", 2);
        db.add("clip_list", "_ID=" + id, new String[] {"sort"}, new String[] {"5"}, new String[] {"double"});
        Edit_clip screen = editClip(id);
        assertEquals("first", ((EditText) screen.findViewById(R.id.clip_content)).getText().toString());
        assertEquals(1, screen.getActionBar().getSelectedNavigationIndex());
        finishWith(screen, "first, edited");
        assertEquals(5, clip("_ID=" + id).getDouble(3), 0);
        screen = editClip(id);
        screen.getActionBar().setSelectedNavigationItem(2);
        idle();
        finishWith(screen, "second");
        Cursor row = clip("_ID=" + id);
        assertEquals("second", row.getString(1));
        assertEquals(3, row.getInt(2));
        assertEquals(-id, row.getDouble(3), 0);
        assertEquals(274, shadowOf(screen).getResultCode());
    }

    /**
     * Back and Up both finish each screen; Edit_tag also sets result code 273 on Back.
     */
    @Test
    public void backAndUpCloseBothScreens() {
        Edit_clip clipScreen = editClip(0);
        clipScreen.onBackPressed();
        assertTrue(clipScreen.isFinishing());
        clipScreen = editClip(0);
        shadowOf(clipScreen).clickMenuItem(android.R.id.home);
        assertTrue(clipScreen.isFinishing());
        Edit_tag tagScreen = Robolectric.buildActivity(Edit_tag.class).setup().get();
        tagScreen.onBackPressed();
        assertTrue(tagScreen.isFinishing());
        assertEquals(273, shadowOf(tagScreen).getResultCode());
        tagScreen = Robolectric.buildActivity(Edit_tag.class).setup().get();
        shadowOf(tagScreen).clickMenuItem(android.R.id.home);
        assertTrue(tagScreen.isFinishing());
    }

    /**
     * A name is stored with all its whitespace removed, even inside it, so " my\ttag\n " becomes
     * "mytag", and adding a tag sets tag_refresh. A whitespace-only name adds nothing, and an
     * existing name shows a toast instead. Clicking a tag opens the dialog filled with its name
     * for renaming. Item 1 of the long-press list deletes the tag and resets the clips that used
     * it to tag 0.
     */
    @Test
    public void tagsAreAddedRenamedAndDeleted() {
        ClipKeyboardTest.addTag("work");
        ClipKeyboardTest.addClip("at work", 1);
        Edit_tag screen = Robolectric.buildActivity(Edit_tag.class).setup().get();
        idle();
        assertEquals("work;", tagNames(screen));
        screen.findViewById(R.id.add_tag).performClick();
        answerTagDialog(" my\ttag\n ");
        assertEquals("work;mytag;", tagNames(screen));
        assertTrue(clipKeyboard.tag_refresh);
        screen.findViewById(R.id.add_tag).performClick();
        answerTagDialog(" \n");
        screen.findViewById(R.id.add_tag).performClick();
        answerTagDialog("work");
        assertEquals("This is already saved", ShadowToast.getTextOfLatestToast());
        assertEquals("work;mytag;", tagNames(screen));

        LinearLayout list = (LinearLayout) screen.findViewById(R.id.tag_list);
        list.getChildAt(1).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("mytag", ((EditText) dialog.findViewById(R.id.tag_edittext)).getText().toString());
        answerTagDialog("home");
        assertEquals("work;home;", tagNames(screen));

        list.getChildAt(0).performLongClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("home;", tagNames(screen));
        assertEquals(0, clip(null).getInt(2));
    }

    /**
     * A version 3 database without a sort column is opened through DBAdapt. Its clip is kept, with
     * a sort of 0.
     */
    @Test
    public void oldDatabaseIsUpgradedKeepingItsClips() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("clip_note.db"), null);
        old.execSQL("create table clip_list(_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,time LONG,content VARCHAR(4000) UNIQUE,tag INT)");
        old.execSQL("create table tag_list(_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,tag_names VARCHAR(4000) UNIQUE,color VARCHAR(4000))");
        old.execSQL("insert into clip_list(time,content,tag) values (1,'kept',0)");
        old.setVersion(3);
        old.close();
        Cursor row = clip(null);
        assertEquals("kept", row.getString(1));
        assertEquals(0.0, row.getDouble(3), 0);
    }
}
