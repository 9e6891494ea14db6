/*
 * Robolectric tests for the clipMonitor service, its floating_button overlay and the MyReceiver
 * broadcast, all sharing the "clipKeyboard" preferences and the clip database. Each test resets
 * the static flags that the service and button keep across tests. It also installs a listener as
 * clipKeyboard.requestListener, so the refresh requests the monitor sends are recorded without a
 * keyboard running. The tests start the service, copy text or touch the button, and drain the main
 * looper before checking rows, preferences, toasts and notifications.
 */
package brilavan.app.clipkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClipMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("clipKeyboard", 0);
    /**
     * Values the monitor passes to the keyboard's request listener.
     */
    private final List<Integer> keyboardRequests = new ArrayList<>();

    @Before
    public void resetStatics() {
        clipMonitor.start = 0;
        clipMonitor.requestListener = null;
        floating_button.isAdded = false;
        clipKeyboard.requestListener = new VariableChageListener();
        clipKeyboard.requestListener.registerListener(keyboardRequests::add);
    }

    /**
     * Runs onCreate and then onStartCommand with flags 0 and start id 1, and lets posted work
     * finish.
     */
    private void startMonitor() {
        Robolectric.buildService(clipMonitor.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Setting the primary clip and idling lets the monitor's clipboard callback run before the
     * next step.
     */
    private void copy(String text) {
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        cb.setPrimaryClip(ClipData.newPlainText("", text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Columns are _ID, time, content and sort, ordered by _ID so rows come back in insert order.
     */
    private Cursor clips() {
        return new DBAdapt(app).getCursor("clip_list", new String[] {"_ID", "time", "content", "sort"}, null, "_ID", null);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Touches the floating button at x 5 and the given y; a test varies y to drag it vertically.
     */
    private static void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        floating_button.btn_floatView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, y, 0));
    }

    /**
     * The first copy is saved, shows the toast and sends exactly one refresh request with value 1.
     * Copying only spaces and clearing the clip add no rows, and copying "hello" again adds no
     * duplicate. Each stored row's sort is the negative of its _ID.
     */
    @Test
    public void copiedTextIsSavedOnceAndTheKeyboardRefreshed() {
        startMonitor();
        copy("hello");
        assertEquals("Copied text saved to clipKeyboard", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(1), keyboardRequests);
        copy("   ");
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        copy("hello");
        copy("world");
        Cursor rows = clips();
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals("hello", rows.getString(2));
        assertEquals(-rows.getInt(0), rows.getDouble(3), 0);
        rows.moveToNext();
        assertEquals("world", rows.getString(2));
        assertEquals(-rows.getInt(0), rows.getDouble(3), 0);
    }

    /**
     * Entries in the "list" preference set, with or without a leading "n#" part, are moved into
     * clip_list with their time and content, and the key is removed. Because the key is gone, the
     * second start adds nothing and two rows remain.
     */
    @Test
    public void oldPreferenceListIsMovedIntoTheDatabaseOnce() {
        prefs.edit().putStringSet("list", new HashSet<>(Arrays.asList("1#1400000000000@abc", "1400000000001@def"))).commit();
        startMonitor();
        assertFalse(prefs.contains("list"));
        startMonitor();
        Cursor rows = new DBAdapt(app).getCursor("clip_list", new String[] {"time", "content"}, null, "content", null);
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals("abc", rows.getString(1));
        assertEquals(1400000000000L, rows.getLong(0));
        rows.moveToNext();
        assertEquals("def", rows.getString(1));
        assertEquals(1400000000001L, rows.getLong(0));
    }

    /**
     * The height comes from the longer screen side times float_height over 12, and the width is
     * the height times 40 over 93. For example, a longer side of 800 with float_height 2 gives 133
     * by 57. The saved y is restored. uploadFloatView(1) halves the height.
     */
    @Test
    public void floatingButtonShowsOnceByDefaultAndIsSizedFromTheScreen() {
        prefs.edit().putFloat("float_height", 2).putInt("float_button_paramsY", 123).commit();
        startMonitor();
        startMonitor();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        assertTrue(floating_button.isAdded);
        assertEquals(0, notifications().size());
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        double height = Math.max(size.x, size.y) * 2.0 / 12;
        assertEquals((int) height, floating_button.params.height);
        assertEquals((int) (height * 40 / 93), floating_button.params.width);
        assertEquals(123, floating_button.params.y);
        floating_button.uploadFloatView(1);
        assertEquals((int) (height / 2), floating_button.params.height);
    }

    /**
     * With float_button 0, a notification is posted instead of the button. Its tap intent goes to
     * MyReceiver. Delivering that intent adds the button, stores float_button 1 and removes the
     * notification.
     */
    @Test
    public void withTheButtonOffTheNotificationIsPostedAndItsTapBringsTheButtonBack() {
        prefs.edit().putInt("float_button", 0).commit();
        startMonitor();
        assertFalse(floating_button.isAdded);
        Notification notification = notifications().get(0);
        assertEquals(R.drawable.diagram2, notification.icon);
        assertEquals("clipKeyboard", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MyReceiver.class.getName(), tap.getComponent().getClassName());
        app.sendBroadcast(tap);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(floating_button.isAdded);
        assertEquals(1, prefs.getInt("float_button", 0));
        assertEquals(0, notifications().size());
    }

    /** Records the input-method picker, which Robolectric's InputMethodManager does not show. */
    @Implements(InputMethodManager.class)
    public static class PickerShadow extends ShadowInputMethodManager {
        static int shown;

        @Implementation
        protected void showInputMethodPicker() {
            shown++;
        }
    }

    /**
     * A down and up at the same point count as a tap and open the picker. A drag from y 100 to 160
     * moves the button down 60 pixels, keeps x and saves the new y, without opening the picker. A
     * long press removes the button, stores float_button 0 and posts the notification.
     */
    @Test
    @Config(shadows = PickerShadow.class)
    public void floatingButtonTapOpensThePickerDragMovesItAndLongPressSwitchesToTheNotification() {
        startMonitor();
        int y = floating_button.params.y, x = floating_button.params.x;
        PickerShadow.shown = 0;
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_UP, 100);
        assertEquals(1, PickerShadow.shown);
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_MOVE, 160);
        touch(MotionEvent.ACTION_UP, 160);
        assertEquals(y + 60, floating_button.params.y);
        assertEquals(x, floating_button.params.x);
        assertEquals(y + 60, prefs.getInt("float_button_paramsY", 0));
        assertEquals(1, PickerShadow.shown);
        touch(MotionEvent.ACTION_DOWN, 160);
        floating_button.btn_floatView.performLongClick();
        assertFalse(floating_button.isAdded);
        assertEquals(0, prefs.getInt("float_button", 1));
        assertEquals(1, notifications().size());
    }

    /**
     * Robolectric records started services without running them, so the button stays absent even
     * when the open_float_button extra is sent.
     */
    @Test
    public void receiverStartsTheMonitorWhenItIsNotRunning() {
        app.sendBroadcast(new Intent(app, MyReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(clipMonitor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        app.sendBroadcast(new Intent(app, MyReceiver.class).putExtra("open_float_button", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(clipMonitor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(floating_button.isAdded);
    }

    /**
     * An entry containing '@' matches on the text after its first '@', so "1#2@a@b" matches "a@b"
     * but not "b". An entry without '@' matches on the whole entry, and empty text matches
     * nothing.
     */
    @Test
    public void checkExistComparesTheTextAfterTheFirstAt() {
        clipMonitor monitor = new clipMonitor();
        ArrayList<String> list = new ArrayList<>(Arrays.asList("1#2@a@b", "plain"));
        assertTrue(monitor.checkExist("a@b", list));
        assertTrue(monitor.checkExist("plain", list));
        assertFalse(monitor.checkExist("b", list));
        assertFalse(monitor.checkExist("", list));
    }
}
