/*
 * Robolectric tests that run the clipKeyboard input method against a real EditText and the clip
 * database, then check what lands in the field, on the clipboard and in the clip_list table.
 * addClip and addTag seed rows through DBAdapt before the keyboard starts, and startKeyboard takes
 * the service through its lifecycle in the order the system uses. The helpers then find views by
 * child index inside the input view: the wrapper's child 0 holds the tool buttons, child 2 holds
 * the tag spinner and panel key, child 3 is the key panel, and tiles sit in the two rows
 * listLinearView and listLinearView2. idle drains the main looper after each action so that queued
 * work has run before anything is asserted.
 */
package brilavan.app.clipkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ClipKeyboardTest {
    private EditText field;
    private clipKeyboard keyboard;
    private RelativeLayout wrapper;
    /**
     * Key codes of ACTION_DOWN events that reach the field, in arrival order, as recorded by the
     * listener set in startKeyboard.
     */
    private final List<Integer> keys = new ArrayList<>();

    /**
     * clipKeyboard and clipMonitor keep their state in static fields, which outlive a single test
     * in the same run, so each test starts from these values. With clipMonitor.start at 0 the
     * keyboard treats the monitor as not running.
     */
    @Before
    public void resetStatics() {
        clipKeyboard.init = false;
        clipKeyboard.requestListener = null;
        clipKeyboard.keyboardContext = null;
        clipKeyboard.tag_position = 0;
        clipKeyboard.tag_refresh = false;
        clipMonitor.start = 0;
    }

    /**
     * Inserts a clip with time 1, then sets its sort to the negative of its new _ID, e.g. id 3
     * gets sort -3. This needs a second write because the id is only known after the insert. Later
     * clips therefore get lower sort values, and the tests expect them to show first. Returns the
     * id.
     */
    static int addClip(String content, int tag) {
        DBAdapt db = new DBAdapt(RuntimeEnvironment.getApplication());
        db.add("clip_list", null, new String[] {"time", "content", "tag"},
                new String[] {"1", content, "" + tag}, new String[] {"long", "varchar", "int"});
        int id = db.getlastId("clip_list");
        // Passing "_ID=id" as the where argument makes add update that row instead of inserting
        // another one.
        db.add("clip_list", "_ID=" + id, new String[] {"sort"}, new String[] {"" + -id}, new String[] {"double"});
        db.closeDB();
        return id;
    }

    /**
     * Each call adds one tag with color "0". Tags take consecutive _IDs from 1, and the tag
     * numbers that addClip stores refer to those ids.
     */
    static void addTag(String name) {
        DBAdapt db = new DBAdapt(RuntimeEnvironment.getApplication());
        db.add("tag_list", null, new String[] {"tag_names", "color"}, new String[] {name, "0"},
                new String[] {"varchar", "varchar"});
        db.closeDB();
    }

    /**
     * Starts the keyboard as the system does (create, onInitializeInterface, onCreateInputView, then
     * input started on a real EditText's InputConnection), its view shown in a window of its own.
     */
    private void startKeyboard(String text) {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        field = new EditText(screen.get());
        field.setText(text);
        field.setSelection(text.length());
        // ArrayList.add always returns true, so this listener always returns false: it records the
        // code of each key-down event and never consumes the key.
        field.setOnKeyListener((v, keyCode, event) -> event.getAction() == KeyEvent.ACTION_DOWN && !keys.add(keyCode));
        screen.get().setContentView(field);
        // Gives the field focus and its window focus, as a focused editor has when a keyboard
        // attaches.
        field.requestFocus();
        screen.windowFocusChanged(true);
        keyboard = Robolectric.buildService(clipKeyboard.class).create().get();
        ReflectionHelpers.callInstanceMethod(keyboard, "initialize");
        LinearLayout view = (LinearLayout) keyboard.onCreateInputView();
        // Places the input view in a window of its own so it can lay out and handle clicks and
        // touches.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        // The wrapper is the root that the tool, spinner and panel helpers index into.
        wrapper = (RelativeLayout) view.getChildAt(0);
        EditorInfo info = new EditorInfo();
        // Input starts on the field's own InputConnection, so the text the keyboard commits and
        // the key events it sends reach the field.
        ReflectionHelpers.callInstanceMethod(keyboard, "doStartInput",
                ClassParameter.from(InputConnection.class, field.onCreateInputConnection(info)),
                ClassParameter.from(EditorInfo.class, info),
                ClassParameter.from(boolean.class, false));
        keyboard.onStartInputView(info, false);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Row 0 is listLinearView and any other row is listLinearView2. In each tile, child 0 is the
     * text that is clicked to type the clip and child 1 is the delete button that long-press mode
     * shows.
     */
    private static RelativeLayout tile(int row, int index) {
        return (RelativeLayout) (row == 0 ? clipKeyboard.listLinearView : clipKeyboard.listLinearView2).getChildAt(index);
    }

    private static String label(int row, int index) {
        return ((TextView) tile(row, index).getChildAt(0)).getText().toString();
    }

    /**
     * Counts the tiles in both rows together.
     */
    private static int tiles() {
        return clipKeyboard.listLinearView.getChildCount() + clipKeyboard.listLinearView2.getChildCount();
    }

    /**
     * Buttons in the wrapper's first child: in these tests index 0 is backspace, 1 is enter and 2
     * ends delete mode.
     */
    private Button tool(int index) {
        return (Button) ((LinearLayout) wrapper.getChildAt(0)).getChildAt(index);
    }

    /**
     * The spinner is child 0 of the wrapper's third child; the key that toggles the panel is child
     * 1 of the same layout.
     */
    private Spinner spinner() {
        return (Spinner) ((RelativeLayout) wrapper.getChildAt(2)).getChildAt(0);
    }

    private GridLayout panel() {
        return (GridLayout) wrapper.getChildAt(3);
    }

    private void press(int key) {
        panel().getChildAt(key).performClick();
        idle();
    }

    /**
     * Sends a raw touch at (1,1) rather than a click, because backspace repeats between press and
     * release.
     */
    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /**
     * Reports the field's current caret or selection back to the keyboard, as the framework would
     * after the cursor moves. The -1 values mean no composing text.
     */
    private void selectionMoved() {
        int start = field.getSelectionStart(), end = field.getSelectionEnd();
        keyboard.onUpdateSelection(start, end, start, end, -1, -1);
        idle();
    }

    /**
     * One clip fills the first tile of row 0, and clicking its text commits the whole content into
     * the empty field.
     */
    @Test
    public void tappingATileTypesTheClip() {
        addClip("hello clipboard", 0);
        startKeyboard("");
        assertEquals("hello clipboard", label(0, 0));
        tile(0, 0).getChildAt(0).performClick();
        assertEquals("hello clipboard", field.getText().toString());
    }

    /**
     * getNextStartedService removes the entry it returns. A null on the second start therefore
     * shows that no service was started once clipMonitor.start is 1.
     */
    @Test
    public void startingTheKeyboardStartsTheMonitorOnlyWhenItIsNotRunning() {
        startKeyboard("");
        assertEquals(clipMonitor.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        clipMonitor.start = 1;
        startKeyboard("");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /**
     * Clips get ids 1 to 4 in insert order, so "new" has the lowest sort and comes first. Tiles
     * alternate between the rows: row 0 index 0, row 1 index 0, row 0 index 1, and so on. The
     * tagged clip still appears because no tag is selected. The 49-character text is labelled with
     * its first 39 characters plus "..", yet clicking it types the full text.
     */
    @Test
    public void tilesAlternateRowsNewestFirstAndLongLabelsAreCut() {
        String longText = "0123456789012345678901234567890123456789012345678";
        addClip("tagged", 1);
        addClip("old", 0);
        addClip(longText, 0);
        addClip("new", 0);
        startKeyboard("");
        assertEquals("new", label(0, 0));
        assertEquals(longText.substring(0, 39) + "..", label(1, 0));
        assertEquals("old", label(0, 1));
        assertEquals("tagged", label(1, 1));
        tile(1, 0).getChildAt(0).performClick();
        assertEquals(longText, field.getText().toString());
    }

    /**
     * A long press on any tile shows the delete buttons of every tile and hides backspace and
     * enter. In this mode clicking a tile's text types nothing. "drop" is the newest clip, so it
     * is at row 0 index 0, and its delete removes both the tile and the database row. tool(2)
     * leaves the mode and rebuilds the tiles.
     */
    @Test
    public void longPressShowsDeleteButtonsThatDeleteClipsUntilFinish() {
        addClip("keep", 0);
        addClip("drop", 0);
        startKeyboard("");
        assertEquals(View.GONE, tile(0, 0).getChildAt(1).getVisibility());
        tile(0, 0).getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, tile(0, 0).getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, tile(1, 0).getChildAt(1).getVisibility());
        assertEquals(View.GONE, tool(0).getVisibility());
        assertEquals(View.GONE, tool(1).getVisibility());
        tile(0, 0).getChildAt(0).performClick();
        assertEquals("", field.getText().toString());
        tile(0, 0).getChildAt(1).performClick();
        assertEquals(1, tiles());
        Cursor rows = new DBAdapt(RuntimeEnvironment.getApplication()).getCursor("clip_list", new String[] {"content"}, null, null, null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("keep", rows.getString(0));
        tool(2).performClick();
        assertEquals("keep", label(0, 0));
        assertEquals(View.GONE, tile(0, 0).getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, tool(0).getVisibility());
        assertEquals(View.VISIBLE, tool(1).getVisibility());
    }

    /**
     * Pressing down deletes one character at once. Further characters go while the key is held:
     * one within 100 ms and another by 300 ms. After release, a full second passes with no more
     * deletions. Enter arrives at the field as a KEYCODE_ENTER key event.
     */
    @Test
    public void backspaceRepeatsWhileHeldAndEnterSendsEnter() {
        startKeyboard("abcdef");
        touch(tool(0), MotionEvent.ACTION_DOWN);
        assertEquals("abcde", field.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("abcd", field.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("abc", field.getText().toString());
        touch(tool(0), MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("abc", field.getText().toString());
        tool(1).performClick();
        idle();
        assertEquals(KeyEvent.KEYCODE_ENTER, (int) keys.get(0));
    }

    /**
     * The spinner lists "All clips" and then one entry for each tag in _ID order, so position 2 is
     * tag 2, "home", and shows only the clip stored with tag 2. Setting tag_refresh before request
     * 1 reloads the spinner labels and clears the flag.
     */
    @Test
    public void tagSpinnerFiltersTilesAndReloadsItsLabels() {
        addTag("work");
        addTag("home");
        addClip("plain", 0);
        addClip("at home", 2);
        addClip("at work", 1);
        startKeyboard("");
        Spinner spinner = spinner();
        assertEquals(3, spinner.getCount());
        assertEquals("All clips", spinner.getItemAtPosition(0));
        assertEquals("home", spinner.getItemAtPosition(2));
        assertEquals(3, tiles());
        spinner.setSelection(2);
        idle();
        assertEquals(1, tiles());
        assertEquals("at home", label(0, 0));
        spinner.setSelection(0);
        idle();
        assertEquals(3, tiles());
        addTag("later");
        clipKeyboard.tag_refresh = true;
        clipKeyboard.getRequest(1);
        assertEquals(4, spinner.getCount());
        assertEquals("later", spinner.getItemAtPosition(3));
        assertFalse(clipKeyboard.tag_refresh);
    }

    /**
     * Panel keys 0 and 2 move the caret to the start and end without sending key events, since
     * keys ends up holding only the four arrow codes from keys 3, 1, 5 and 7. After key 9 switches
     * to Cancel, each caret move that is reported extends a selection anchored at 5. Two right
     * presses give 5 to 7, and a caret the field moves to 8 gives 5 to 8.
     */
    @Test
    public void panelKeysMoveTheCursorAndEditTheSelection() {
        startKeyboard("hello world");
        Button panelKey = (Button) ((RelativeLayout) wrapper.getChildAt(2)).getChildAt(1);
        panelKey.performClick();
        assertEquals(View.VISIBLE, panel().getVisibility());
        press(0);
        assertEquals(0, field.getSelectionStart());
        press(2);
        assertEquals(11, field.getSelectionEnd());
        press(3);
        press(1);
        press(5);
        press(7);
        assertEquals(java.util.Arrays.asList(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN), keys);

        field.setSelection(5);
        press(9);
        assertEquals("Cancel", ((Button) panel().getChildAt(9)).getText().toString());
        for (int i = 0; i < 2; i++) {
            press(5);
            selectionMoved();
            selectionMoved();
        }
        assertEquals(5, field.getSelectionStart());
        assertEquals(7, field.getSelectionEnd());
        field.setSelection(8);
        selectionMoved();
        assertEquals(5, field.getSelectionStart());
        assertEquals(8, field.getSelectionEnd());
        // Key 8 copies the selection " wo" (characters 5 to 8 of "hello world"), leaves the caret
        // at its end and switches key 9 back to Select.
        press(8);
        ClipboardManager cb = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(" wo", cb.getText().toString());
        assertEquals(8, field.getSelectionStart());
        assertEquals("Select", ((Button) panel().getChildAt(9)).getText().toString());

        // Key 4 selects all the text and key 6 cuts it to the clipboard.
        press(4);
        assertEquals(0, field.getSelectionStart());
        assertEquals(11, field.getSelectionEnd());
        press(6);
        assertEquals("hello world", cb.getText().toString());
        assertEquals("", field.getText().toString());

        // Key 10 deletes the character before the caret when nothing is selected, and deletes the
        // selected range otherwise: "abcdef" with 2 to 4 selected becomes "abef".
        field.setText("abc");
        field.setSelection(3);
        press(10);
        assertEquals("ab", field.getText().toString());
        field.setText("abcdef");
        field.setSelection(2, 4);
        press(10);
        assertEquals("abef", field.getText().toString());
        press(11);
        assertEquals(View.GONE, panel().getVisibility());
    }

    /**
     * The first request arrives before any keyboard exists and must not fail. A clip added after
     * the start appears only once request 1 arrives.
     */
    @Test
    public void refreshRequestReloadsTilesOnlyOnceInputStarted() {
        clipKeyboard.getRequest(1);
        startKeyboard("");
        assertEquals(0, tiles());
        addClip("copied", 0);
        clipKeyboard.getRequest(1);
        assertEquals("copied", label(0, 0));
    }

    /**
     * getTagString is expected to return the text paired with key "a" in the joined string.
     * getStatus is true while input is active and false after input finishes.
     */
    @Test
    public void getTagStringAndStatus() {
        startKeyboard("");
        assertEquals("xyz", keyboard.getTagString("a", "b:@#$no;@#$a:@#$xyz;@#$"));
        assertTrue(keyboard.getStatus());
        ReflectionHelpers.callInstanceMethod(keyboard, "doFinishInput");
        assertFalse(keyboard.getStatus());
    }
}
