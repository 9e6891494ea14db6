package brilavan.app.clipkeyboard;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ClipKeyboardTest {
    private EditText field;
    private clipKeyboard keyboard;

    @Before
    public void resetStatics() {
        clipKeyboard.init = false;
        clipKeyboard.doGetInputconnection = null;
        clipKeyboard.keyboardContext = null;
        clipKeyboard.tag_position = 0;
        clipKeyboard.tag_refresh = false;
        clipMonitor.start = 0;
    }

    static void addClip(String content, int tag) {
        DBAdapt db = new DBAdapt(RuntimeEnvironment.getApplication());
        db.add("clip_list", null, new String[] {"time", "content", "tag", "sort"},
                new String[] {"1", content, "" + tag, "0"}, new String[] {"long", "varchar", "int", "float"});
        db.closeDB();
    }

    /** Starts the keyboard as the system does and starts input on a real EditText. */
    private void startKeyboard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        activity.setContentView(field);
        field.requestFocus();
        keyboard = Robolectric.buildService(clipKeyboard.class).create().get();
        ReflectionHelpers.callInstanceMethod(keyboard, "initialize");
        keyboard.setInputView(keyboard.onCreateInputView());
        EditorInfo info = new EditorInfo();
        ReflectionHelpers.callInstanceMethod(keyboard, "doStartInput",
                ClassParameter.from(android.view.inputmethod.InputConnection.class, field.onCreateInputConnection(info)),
                ClassParameter.from(EditorInfo.class, info),
                ClassParameter.from(boolean.class, false));
        keyboard.onStartInputView(info, false);
    }

    private static TextView tile(int row, int index) {
        RelativeLayout tile = (RelativeLayout) (row == 0 ? clipKeyboard.listLinearView : clipKeyboard.listLinearView2)
                .getChildAt(index);
        return (TextView) tile.getChildAt(0);
    }

    @Test
    public void tappingATileTypesTheClip() {
        addClip("hello clipboard", 0);
        startKeyboard();
        assertEquals("hello clipboard", tile(0, 0).getText().toString());
        tile(0, 0).performClick();
        assertEquals("hello clipboard", field.getText().toString());
    }
}
