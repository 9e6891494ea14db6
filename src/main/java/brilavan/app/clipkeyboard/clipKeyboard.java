/*
 * Shows saved clipboard entries as tiles inside an input method and commits the tapped entry's
 * text into the focused field, next to a hidden grid of cursor, selection, cut, copy and delete
 * keys. onInitializeInterface starts the clipMonitor service when its start counter is below 1 and
 * registers this service with a VariableChageListener. onCreateInputView then builds KeyboardView,
 * which sets the static row containers and keyboardContext that refresh_list needs before it can
 * query the clip_list table and rebuild the tiles. The static getRequest hands a code to that
 * listener, and onGetRequest, the Listener callback, rebuilds the list for CHECKKEYBOARD while
 * input is active. The grid buttons and onUpdateSelection share startSelect, selectBegin,
 * selectEnd, selectType and end, so that cursor key events sent by the buttons are turned back
 * into an extended selection across the editor's selection updates.
 */
package brilavan.app.clipkeyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static fields are shared by every instance and outlive any one KeyboardView. Each new
 * KeyboardView overwrites listLinearView, listLinearView2 and keyboardContext, so refresh_list
 * always fills the rows of the most recently built view.
 */
public class clipKeyboard extends InputMethodService implements VariableChageListener.Listener {
    /**
     * Root view handed to the framework by onCreateInputView. A new one is built on each call.
     */
    private KeyboardView mkeyView ;
    /**
     * Backs the tag Spinner over tagList. refresh_tag must call notifyDataSetChanged after
     * changing tagList in place, or the spinner keeps showing the old entries.
     */
    ArrayAdapter<String> tag_adapter;
    /**
     * First of the two horizontal rows of tiles. refresh_list puts entries with an even running
     * index here. The field is static and stays null until a KeyboardView is built, and
     * refresh_list does nothing while it is null.
     */
    static LinearLayout listLinearView = null ;
    static LinearLayout listLinearView2 = null ;
    /**
     * Context the KeyboardView was built with. All tiles are created with it, and the refresh
     * paths ask it for the WindowManager. It stays null until the first KeyboardView exists.
     */
    static Context keyboardContext = null;
    /**
     * Spinner labels. Position 0 is the title_section1 string, meaning no tag filter; position n
     * is the nth tag_names value read by getTags.
     */
    ArrayList<String> tagList;
    ArrayList<String> tagIdList;
    static Point size;
    /**
     * True while selection mode is on. While it is false, onUpdateSelection ignores every update,
     * and Home and End just move the cursor.
     */
    boolean startSelect = false ;
    /**
     * The grid's tenth button. Cut, copy, del, hide and onStartInputView reset its label to the
     * sel string whenever they leave selection mode.
     */
    Button startSelectBtn;
    /**
     * Grid of twelve edit keys, created hidden and toggled by the bottom-right button. It is
     * assigned only after the first refresh_list call in the KeyboardView constructor.
     */
    GridLayout other_keyboard_gl;
    /**
     * Set once onInitializeInterface has run. refresh_list only logs while it is false.
     */
    static boolean init = false ;
    /**
     * Top row of the view. Its children 0 and 1 (Backspace and Enter) are hidden in modify mode by
     * index, so they must keep those positions; child 2 (Finish) stays visible.
     */
    LinearLayout toolWrapper ;
    /**
     * Bottom bar holding the tag Spinner on the left and the grid toggle on the right. The grid is
     * laid out above it by id.
     */
    RelativeLayout toolWrapper_bottom;
    /**
     * Request codes handled in onGetRequest.
     */
    static final int REFRESH = 1 ;
    static final int CHECKKEYBOARD = 2 ;
    /**
     * Static so that the static getRequest can reach the running service. It is created and bound
     * to this instance in onInitializeInterface, and getRequest only logs while it is null.
     */
    static VariableChageListener requestListener = null ;
    /**
     * Current spinner position. 0 means all entries; any higher value is turned into a tag_list
     * _ID by getTagsId.
     */
    static int tag_position = 0 ;
    /**
     * When true, the next refresh_tag reloads tagList from the database and then clears the flag.
     * Otherwise the spinner labels are left as they are.
     */
    static boolean tag_refresh = false;
    /**
     * Selection anchor and moving end, as character offsets from the start of the field. Offsets
     * are measured by the length of the text before the cursor. selectEnd may be smaller than
     * selectBegin when the selection runs backwards.
     */
    int selectBegin = 0 ;
    int selectEnd = 0 ;
    static final int btnStartSelect = 6 ;
    /**
     * Markers stored in selectType alongside DPAD key codes. onUpdateSelection switches on them to
     * tell a touch or jump update apart from a cursor key.
     */
    static final int selectTouch = 16777216 ;
    static final int goTop = 16777217 ;
    static final int selectDouble = 16777218 ;
    boolean getlen = true ;
    boolean run = true ;
    boolean end = false ;
    /**
     * Kind of action that caused the next expected selection update: a DPAD key code, selectTouch,
     * selectDouble, or -1 for none. Each branch of onUpdateSelection that consumes a key or marker
     * sets it back to -1.
     */
    int selectType = -1 ;
    boolean first = true ;
    /**
     * Shorter side of the display in pixels. Each tile is tvWidth/2-50 wide, so a 1080x1920 screen
     * gives 1080 and 490-pixel tiles.
     */
    static int tvWidth ;
    /**
     * True while the delete icons are shown. Tapping a tile then commits nothing.
     */
    boolean modify = false ;
    ArrayList<String> cvlist;
    /**
     * Runs before any input view exists. It sets init, starts the clipboard monitor if it is not
     * counted as started, records tvWidth, and creates the listener that getRequest uses to reach
     * this instance.
     */
    @Override
    public void onInitializeInterface() {
        init = true ;
        if(clipMonitor.start < 1){
            Intent myIntent = new Intent(this,clipMonitor.class);
            startService(myIntent);
        }
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Taking the smaller side keeps tile width the same in portrait and landscape: for
        // 1920x1080 or 1080x1920 the result is 1080 either way.
        tvWidth = size.x>size.y?size.y:size.x;
        requestListener = new VariableChageListener();
        requestListener.registerListener(this);
    }

    /**
     * The KeyboardView constructor does all layout work and runs refresh_list once, so the tiles
     * already exist when this returns.
     */
    @Override
    public View onCreateInputView(){
        mkeyView = new KeyboardView(this);
        return mkeyView;
    }
    /**
     * Commits content at the cursor, replacing any selection. A newCursorPosition of 0 is measured
     * from the start of the committed text, as InputConnection defines it.
     */
    public void onKey(String content)
    {
        InputConnection ic=getCurrentInputConnection();
        ic.commitText(content, 0 );
    }

    /**
     * Reports whether the framework currently has an input session started, the same test
     * onGetRequest uses for CHECKKEYBOARD.
     */
    public boolean getStatus(){

        return getCurrentInputStarted();

    }
    /**
     * Entry point other code can call without a reference to the service. It forwards type to
     * requestListener, which exists only after onInitializeInterface; before that the request is
     * dropped with a log line.
     */
    static public void getRequest(int type){
        if(requestListener!=null) {
            Log.e("brilavan", "requestListener was exist");
            requestListener.GetRequest(type);
        }
        else Log.e("brilavan", "requestListener not exist");

    }

    /**
     * Rebuilds both rows of tiles from clip_list, filtered by the spinner's tag. It then reloads
     * spinner labels when asked and leaves modify mode. Each of init, both rows and
     * keyboardContext must be set, or it only logs. size.y sets tile height: 1920 pixels gives
     * 1920*2/15 = 256.
     */
    @SuppressLint("ResourceAsColor")
    public void refresh_list(Point size) {
        if(init == false)  Log.e("brilavan", "not init");
        else if(listLinearView == null || listLinearView2 == null) Log.e("brilavan", "ll1 ll2 not exist");
        else if(keyboardContext == null) Log.e("brilavan", "keyboardContext is null") ;
        else {

            //reload tag id
            String tag_str = null ;
            Log.e("brilavan", "tag_position:"+ tag_position) ;
            // Position 0 keeps tag_str null, so every entry is read. If getTagsId finds no row it
            // returns -1, and the list is also left unfiltered.
            if(tag_position > 0) {
                int tag_id = getTagsId(tag_position);
                if(tag_id > 0) tag_str = "tag="+tag_id;
            }


            // The old tiles are removed before the query, so an empty table leaves both rows
            // empty.
            listLinearView.removeAllViews();
            listLinearView2.removeAllViews();
            DBAdapt dbadapt = new DBAdapt(getApplicationContext());
            String[] column = {"_ID", "time", "content", "tag", "sort"} ;
            // Sorted by tag, then sort, then newest _ID first. The tile order and the row split
            // below follow this order.
            Cursor cursor = dbadapt.getCursor("clip_list", column,tag_str,"tag ASC,sort ASC,_ID DESC",null);
            // num starts at -1 so the first entry gets index 0 and lands in the first row.
            int id,num = -1;
            String mainword;
            int rows_num = cursor.getCount();
            if(rows_num != 0) {
                cursor.moveToFirst();

                RelativeLayout.LayoutParams skull_Layout;
                for (int i = 0; i < rows_num; i++) {
                    // num counts entries across both rows: entries 0, 2, 4 go to listLinearView
                    // and 1, 3, 5 to listLinearView2, giving two interleaved rows that scroll
                    // together.
                    num++ ;
                    id = cursor.getInt(0);
                    mainword = cursor.getString(2);

                    // Each tile is a RelativeLayout whose child 0 is the TextView and child 1 the
                    // delete icon. modifyAppear, modifyFinish and the delete click all find those
                    // children by index, so the add order must not change.
                    final RelativeLayout tv_rl = new RelativeLayout(keyboardContext);
                    LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(tvWidth/2-50, size.y * 2 / 15);
                    layoutparams.setMargins(2,2,4,2);
                    tv_rl.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    tv_rl.setPadding(3,3,3,3);
                    tv_rl.setLayoutParams(layoutparams);
                    if(num%2 == 0)listLinearView.addView(tv_rl);
                    else listLinearView2.addView(tv_rl);

                    final TextView textView = new TextView(keyboardContext);
                    // The view id holds the database _ID and the tag holds the full text. The
                    // delete click reads the id, and a tap commits the tag, so truncating the
                    // visible text below loses nothing.
                    textView.setId(id);
                    textView.setTag(mainword);
                    textView.setPadding(3,3,3,3) ;
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    textView.setTextColor(Color.parseColor("#0a0a0a"));
                    textView.setBackgroundColor(Color.parseColor("#e0e0e0"));
                    LinearLayout.LayoutParams layoutparams_tv = new LinearLayout.LayoutParams(tvWidth/2-50, size.y * 2 / 15);
                    textView.setLayoutParams(layoutparams_tv);
                    // Entries longer than 40 characters show their first 39 characters plus "..".
                    // A 45-character entry shows characters 0 to 38 and then "..".
                    textView.setText((mainword.length()>40)?mainword.substring(0,39)+"..":mainword);
                    tv_rl.addView(textView);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // In modify mode a tap does nothing, so the user can reach the delete
                            // icons without inserting text.
                            if(modify == false) {
                                onKey(view.getTag().toString());
                            }
                        }
                    });
                    textView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // A long press on any tile shows the delete icons on every tile and
                            // hides Backspace and Enter.
                            modifyAppear();
                            return true;
                        }
                    });

                    // Delete icon pinned to the tile's bottom-right corner. It stays hidden except
                    // in modify mode, because refresh_list ends with modifyFinish.
                    ImageView skull_btn = new ImageView(keyboardContext);
                    skull_btn.setBackgroundResource(R.drawable.skull);
                    skull_Layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    skull_Layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    skull_Layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    skull_btn.setLayoutParams(skull_Layout);
                    tv_rl.addView(skull_btn);
                    skull_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // Goes from the icon to its tile and reads the TextView at child 0 for
                            // the row _ID. Only that tile is removed from its row, so the other
                            // tiles keep their row; the two rows are not rebalanced until the next
                            // refresh_list.
                            RelativeLayout RL = (RelativeLayout)arg0.getParent();
                            TextView tv = (TextView)RL.getChildAt(0);
                            ViewManager vg = (ViewManager)RL.getParent();
                            vg.removeView(RL);
                            int id = tv.getId() ;
                            DBAdapt dbAdapt = new DBAdapt(getApplicationContext());
                            dbAdapt.delete(id, "clip_list");
                            dbAdapt.closeDB();

                        }
                    });
                    cursor.moveToNext();

                }


            }
            cursor.close();

            dbadapt.closeDB();
            // Both calls use the views just built: refresh_tag may reload the spinner, and
            // modifyFinish hides every new delete icon and clears modify.
            refresh_tag();
            modifyFinish();
        }
    }
    /**
     * Reloads the spinner labels only when tag_refresh was set. The list is refilled in place
     * because tag_adapter keeps a reference to tagList.
     */
    public void refresh_tag(){
        if(tag_refresh == true) {
            tagList.clear();
            tagList.addAll(getTags());
            tag_adapter.notifyDataSetChanged();
            tag_refresh = false ;
        }
    }
    /**
     * Builds the spinner labels: the no-filter title first, then every tag_names value from
     * tag_list in the cursor's order. With an empty tag_list only the title remains.
     */
    public ArrayList<String> getTags(){
        ArrayList<String> tagList = new ArrayList<String>();
        tagList.add(getString(R.string.title_section1));
        Cursor cursor = null ;

        DBAdapt dbadapt = new DBAdapt(getApplicationContext());
        String[] column = {"_ID", "tag_names","color"} ;
        cursor = dbadapt.getCursor("tag_list", column,null,null,null);
        String tag_name ;
        int rows_num = cursor.getCount();
        if(rows_num != 0) {
            cursor.moveToFirst();
            for (int i = 0; i < rows_num; i++) {
                tag_name = cursor.getString(1);
                tagList.add(tag_name);
                cursor.moveToNext();
            }
        }
        cursor.close();

        dbadapt.closeDB();
        return tagList ;
    }
    /**
     * Maps spinner position n (n >= 1) to the _ID of the nth tag_list row sorted by _ID ascending.
     * It returns -1 when there is no such row.
     */
    public int getTagsId(int tag_position){
        int tag_id = -1 ;
        String tag_offset = null ;
        // The fifth getCursor argument gets "offset,count": position 3 gives "2,1", one row after
        // skipping two. For position 0 the string stays null and the first row of the unlimited
        // query is used.
        if(tag_position != 0) tag_offset = String.valueOf(tag_position-1)+",1";
        Cursor cursor = null ;

        DBAdapt dbadapt = new DBAdapt(getApplicationContext());
        String[] column = {"_ID"} ;
        cursor = dbadapt.getCursor("tag_list", column,null,"_ID ASC",tag_offset);
        int rows_num = cursor.getCount();
        if(rows_num != 0) {
            cursor.moveToFirst();
            tag_id = cursor.getInt(0);
        }
        cursor.close();

        dbadapt.closeDB();
        return tag_id ;
    }

    /**
     * Returns the text stored between "key:@#$" and the first ";@#$" after it. For key "a" and
     * "a:@#$x;@#$b:@#$y;@#$", the greedy match runs to the last terminator, but indexOf picks the
     * first, so the result is "x". key is compiled into the pattern unescaped. The string must
     * contain a match: otherwise key_str stays empty, both indexOf calls return -1 and substring
     * throws.
     */
    public String getTagString(String key,String string) {
        Log.e("brilavan","key:"+key);
        // The dollar signs are escaped because "$" is an end anchor in a regular expression.
        // [\S\s]* matches any character, including line breaks.
        Pattern key_find = Pattern.compile(key+":@#\\$[\\S\\s]*;@#\\$");
        Matcher word_find = null ;
        String key_str = "" ;
        Log.e("brilavan","string:"+string);
        word_find = key_find.matcher(string);
        if(word_find.find()) {
            key_str = word_find.group();
        }
        Log.e("brilavan","key_str:"+key_str);
        String work = key_str.substring(key_str.indexOf(":@#$")+4,(key_str.indexOf(";@#$"))) ;
        Log.e("brilavan","work :" + work);
        return work ;
    }


    /**
     * Enters modify mode: it shows child 1 (the delete icon) of every tile in both rows and hides
     * Backspace and Enter, so Finish is the only top button left.
     */
    public void modifyAppear(){
        modify = true ;
        View tmp ,skull_btn ;
        for(int i=0,num=listLinearView.getChildCount(); i<num; i++){
            tmp = listLinearView.getChildAt(i);
            skull_btn = ((RelativeLayout)tmp).getChildAt(1);
            skull_btn.setVisibility(View.VISIBLE);
        }
        for(int i=0,num=listLinearView2.getChildCount(); i<num; i++){
            tmp = listLinearView2.getChildAt(i);
            skull_btn = ((RelativeLayout)tmp).getChildAt(1);
            skull_btn.setVisibility(View.VISIBLE);
        }
        toolWrapper.getChildAt(0).setVisibility(View.GONE);
        toolWrapper.getChildAt(1).setVisibility(View.GONE);
    }

    /**
     * Reverse of modifyAppear. refresh_list calls it after every rebuild, so new tiles never start
     * with their delete icons showing.
     */
    public void modifyFinish(){
        modify = false ;
        View tmp ,skull_btn ;
        for(int i=0,num=listLinearView.getChildCount(); i<num; i++){
            tmp = listLinearView.getChildAt(i);
            skull_btn = ((RelativeLayout)tmp).getChildAt(1);
            skull_btn.setVisibility(View.GONE);
        }
        for(int i=0,num=listLinearView2.getChildCount(); i<num; i++){
            tmp = listLinearView2.getChildAt(i);
            skull_btn = ((RelativeLayout)tmp).getChildAt(1);
            skull_btn.setVisibility(View.GONE);
        }
        toolWrapper.getChildAt(0).setVisibility(View.VISIBLE);
        toolWrapper.getChildAt(1).setVisibility(View.VISIBLE);
    }

    /**
     * Callback for codes passed through requestListener. REFRESH does no UI work itself; it sends
     * CHECKKEYBOARD back through the listener, and only that path rebuilds the list.
     */
    @Override
    public void onGetRequest(int request){
        switch(request){
            case REFRESH :
                requestListener.GetRequest(CHECKKEYBOARD);
                break ;
            case CHECKKEYBOARD :
                // Rebuilds only while an input session is started and a KeyboardView has set
                // keyboardContext. Otherwise it only logs both values.
                if(getCurrentInputStarted() && keyboardContext != null) {
                    Log.e("brilavan","status: true");
                    WindowManager wm = (WindowManager) keyboardContext.getSystemService(WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    refresh_list(size);
                }
                else Log.e("brilavan","status:  "+ getCurrentInputStarted() + " / keyboardContext : " + keyboardContext) ;
                break ;
        }

    }

    /**
     * Builds the whole keyboard layout and wires every button. Fields this constructor sets are
     * used by refresh_list, so the order of assignments below matters.
     */
    class KeyboardView extends LinearLayout{
        public KeyboardView(Context context){
            super(context);
            // Set first because every view and WindowManager call below, and refresh_list, use
            // keyboardContext.
            keyboardContext = context;
            WindowManager wm = (WindowManager) keyboardContext.getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            RelativeLayout.LayoutParams cv = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT) ;
            final RelativeLayout wrapper = new RelativeLayout(keyboardContext);
            wrapper.setBackgroundColor(Color.parseColor("#4a4a4a"));
            addView(wrapper,cv);

            toolWrapper = new LinearLayout(keyboardContext);
            RelativeLayout.LayoutParams toolWrapper_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            toolWrapper_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The second setId wins, so toolWrapper ends up with id 1. The list scroll view uses 2
            // and the bottom bar 3, and the BELOW and ABOVE rules depend on these ids staying
            // distinct.
            toolWrapper.setId(2);
            toolWrapper.setLayoutParams(toolWrapper_lp);
            toolWrapper.setOrientation(LinearLayout.HORIZONTAL);
            toolWrapper.setId(1);
            wrapper.addView(toolWrapper);
            final Button backspace = new Button(keyboardContext);
            backspace.setBackgroundResource(android.R.drawable.btn_default);
            backspace.setTextColor(Color.BLACK);
            backspace.setText("\u2190 Backspace");
            backspace.setLayoutParams(new LinearLayout.LayoutParams(size.x/2-1, ViewGroup.LayoutParams.WRAP_CONTENT));
            toolWrapper.addView(backspace);

            final Button enter = new Button(keyboardContext);
            enter.setBackgroundResource(android.R.drawable.btn_default);
            enter.setText("\u251b Enter");
            enter.setTextColor(Color.BLACK);
            enter.setLayoutParams(new LinearLayout.LayoutParams(size.x/2-1, ViewGroup.LayoutParams.WRAP_CONTENT));
            toolWrapper.addView(enter);

            final Button finish = new Button(keyboardContext);
            finish.setBackgroundResource(android.R.drawable.btn_default);
            finish.setText("\u25cb Finish");
            finish.setTextColor(Color.BLACK);
            finish.setLayoutParams(new LinearLayout.LayoutParams(size.x/2-1, ViewGroup.LayoutParams.WRAP_CONTENT));
            toolWrapper.addView(finish);

            // Deletes one character on press and keeps deleting while the key is held
            backspace.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The first delete happens at once. Repeats start after 100 ms and then run
                    // every 200 ms from runBackspace. Removing pending callbacks first keeps a
                    // second press from running two repeat chains.
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        getCurrentInputConnection().deleteSurroundingText(1,0);
                        handler.removeCallbacks(runBackspace);
                        handler.postDelayed(runBackspace,100);
                    }
                    if(event.getAction() == MotionEvent.ACTION_UP)
                        handler.removeCallbacks(runBackspace);
                    return false;
                }
            });
            // Sends only a key-down event for Enter through the current input connection.
            enter.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View view){
                    InputConnection ic = getCurrentInputConnection();
                    ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                }
            });
            // Rebuilds the list from the database and leaves modify mode, restoring Backspace and
            // Enter.
            finish.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View view){
                    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    refresh_list(size);
                    modifyFinish();
                }
            });

            // Scrolls horizontally and holds a vertical LinearLayout with the two tile rows, so
            // both rows scroll together. The scroll view is placed below toolWrapper by its id.
            HorizontalScrollView listscrollview = new HorizontalScrollView(keyboardContext);
            wrapper.addView(listscrollview);
            RelativeLayout.LayoutParams listscrollview_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            listscrollview_lp.addRule(RelativeLayout.BELOW,toolWrapper.getId());
            listscrollview.setId(2);
            listscrollview.setLayoutParams(listscrollview_lp);

            LinearLayout listV = new LinearLayout(keyboardContext);
            LinearLayout.LayoutParams listV_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            listV.setLayoutParams(listV_lp);
            listV.setOrientation(LinearLayout.VERTICAL);
            listV.setPadding(10,10,10,10);
            listscrollview.addView(listV);

            // Both rows use LinearLayout's default horizontal orientation, so tiles are added side
            // by side.
            listLinearView = new LinearLayout(keyboardContext) ;
            listLinearView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            listLinearView.setPadding(1,1,1,1);
            listV.addView(listLinearView);

            listLinearView2 = new LinearLayout(keyboardContext) ;
            listLinearView2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            listLinearView2.setPadding(1,1,1,1);
            listV.addView(listLinearView2);

            toolWrapper_bottom = new RelativeLayout(keyboardContext);
            RelativeLayout.LayoutParams  toolWrapper_bottom_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            toolWrapper_bottom_lp.addRule(RelativeLayout.BELOW,listscrollview.getId());
            toolWrapper_bottom.setLayoutParams(toolWrapper_bottom_lp);
            toolWrapper_bottom.setId(3);
            wrapper.addView(toolWrapper_bottom);

            // tagList and tag_adapter are created before the refresh_list call below, because
            // refresh_tag inside it uses both.
            tagList = new ArrayList<>();
            tagIdList = new ArrayList<>();
            tagList.addAll(getTags());
            Spinner tag_sp = new Spinner(keyboardContext);
            RelativeLayout.LayoutParams tag_sp_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            tag_sp_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            tag_sp.setLayoutParams(tag_sp_lp);
            tag_sp.setBackgroundResource(android.R.drawable.btn_default);
            tag_adapter = new ArrayAdapter<String>(keyboardContext,R.layout.keyboard_spinner_layout,tagList);

            tag_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            tag_sp.setAdapter(tag_adapter);
            toolWrapper_bottom.addView(tag_sp);
            // Picking a tag stores its position in the static tag_position and rebuilds the list
            // with that filter.
            tag_sp.setOnItemSelectedListener(
                new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        clipKeyboard.tag_position = position ;

                        WindowManager wm = (WindowManager) keyboardContext.getSystemService(WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        refresh_list(size);

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

            final Button other_keyboard = new Button(keyboardContext);
            RelativeLayout.LayoutParams other_keyboard_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            other_keyboard_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            other_keyboard.setLayoutParams(other_keyboard_lp);
            other_keyboard.setText("\u25a0\u25a1\u25a0\n\u25a1\u25a0\u25a1");
            other_keyboard.setTextColor(Color.BLACK);
            other_keyboard.setTextSize(12);
            other_keyboard.setBackgroundResource(android.R.drawable.btn_default);
            toolWrapper_bottom.addView(other_keyboard);
            // Hiding the grid also leaves selection mode and collapses the selection to selectEnd.
            // Showing it changes nothing else.
            other_keyboard.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View view){
                    if(other_keyboard_gl.getVisibility() == View.VISIBLE) {
                        other_keyboard_gl.setVisibility(View.GONE);
                        startSelect = false;
                        startSelectBtn.setText(getString(R.string.sel));
                        getCurrentInputConnection().setSelection(selectEnd, selectEnd);
                    }
                    else{
                        other_keyboard_gl.setVisibility(View.VISIBLE);
                    }

                }
            });

            // Runs after toolWrapper, both rows and the spinner exist, since refresh_list and its
            // modifyFinish call touch them. The grid is built after this call, and refresh_list
            // does not use it.
            refresh_list(size);
            tag_sp.setSelection(0);

            other_keyboard_gl = new GridLayout(keyboardContext);
            other_keyboard_gl.setVisibility(View.GONE);
            other_keyboard_gl.setPadding(15,15,15,15);
            RelativeLayout.LayoutParams other_keyboard_gl_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            other_keyboard_gl_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            other_keyboard_gl_params.addRule(RelativeLayout.ABOVE,toolWrapper_bottom.getId());
            other_keyboard_gl_params.rightMargin = 5 ;
            other_keyboard_gl.setLayoutParams(other_keyboard_gl_params);
            other_keyboard_gl.setOrientation(LinearLayout.HORIZONTAL);
            // Three columns with the buttons added in index order give four rows: home, up, end;
            // left, full, right; cut, down, copy; sel, del, hidden.
            other_keyboard_gl.setColumnCount(3);
            other_keyboard_gl.setBackgroundColor(Color.parseColor("#4a4a4a"));
            wrapper.addView(other_keyboard_gl);
            for(int i=0;i<12;i++){
                Button btn = new Button(keyboardContext);
                other_keyboard_gl.addView(btn);
                    switch (i) {
                        case 0:
                            btn.setText(getString(R.string.home));
                            // Outside selection mode the cursor jumps to offset 0. In selection
                            // mode the moving end becomes 0 with end set and selectType
                            // selectDouble, so the next update reapplies selectBegin..0.
                            btn.setOnClickListener(new OnClickListener(){
                                @Override
                                public void onClick(View v){
                                    InputConnection ic = getCurrentInputConnection();
                                    String str ;
                                    str = ic.getTextBeforeCursor(1000,0).toString();
                                    str.length();
                                    if(startSelect == false){
                                        getCurrentInputConnection().setSelection(0,0);
                                    }
                                    else{
                                        selectEnd = 0 ;
                                        end = true ;
                                        selectType = selectDouble ;
                                        getCurrentInputConnection().setSelection(selectBegin,selectEnd);
                                    }
                                }
                            });
                            break;
                        case 1:
                            btn.setText(getString(R.string.up));
                            // Up, Left, Right and Down each send a matching DPAD down and up pair.
                            // They record the key in selectType so that onUpdateSelection can tell
                            // how the cursor moved.
                            btn.setOnClickListener(new OnClickListener(){
                                @Override
                                public void onClick(View v){
                                    long eventTime = SystemClock.uptimeMillis();
                                    int keyevent = KeyEvent.KEYCODE_DPAD_UP ;
                                    KeyEvent downEvent = new KeyEvent(eventTime, eventTime,
                                            KeyEvent.ACTION_DOWN, keyevent, 0, 0, 0,
                                            0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                                    KeyEvent upEvent = new KeyEvent(eventTime, eventTime,
                                            KeyEvent.ACTION_UP, keyevent, 0, 0, 0,
                                            0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);

                                    getCurrentInputConnection().sendKeyEvent(downEvent);
                                    getCurrentInputConnection().sendKeyEvent(upEvent);
                                    selectType = keyevent ;

                                }
                            });
                            break;
                        case 2:
                            btn.setText(getString(R.string.end));
                            // Moves to the end of the field, or extends the selection to it. With
                            // end already set, the next selection update goes to the branch at the
                            // top of onUpdateSelection.
                            btn.setOnClickListener(new OnClickListener(){
                                @Override
                                public void onClick(View v){
                                    InputConnection ic = getCurrentInputConnection();
                                    String str,str2 ;
                                    str = ic.getTextBeforeCursor(Integer.MAX_VALUE,0).toString();
                                    // At most 1000 characters after the cursor are read.
                                    str2 = ic.getTextAfterCursor(1000,0).toString();
                                    int cursor_pos = str.length();
                                    int cursor_pos2 = str2.length();
                                    int cursor_pos3 = 0 ;
                                    if(getCurrentInputConnection().getSelectedText(0) != null){
                                        String str3 = getCurrentInputConnection().getSelectedText(0).toString();
                                        cursor_pos3 = str3.length();
                                    }
                                    Log.e("brilavan", cursor_pos+"/"+cursor_pos2) ;
                                    // Field length is computed as the text before the cursor, plus
                                    // the text after it, plus any selected text: 10 before, 5
                                    // selected and 20 after give offset 35.
                                    int all_length = cursor_pos+cursor_pos2+cursor_pos3 ;
                                    if(startSelect == false){
                                        getCurrentInputConnection().setSelection(all_length,all_length);
                                    }
                                    else{
                                        selectEnd = all_length;
                                        end = true ;
                                        getCurrentInputConnection().setSelection(selectBegin,all_length);
                                    }
                                }
                            });
                            break;
                        case 3:
                            btn.setText(getString(R.string.left));
                            btn.setOnClickListener(new OnClickListener(){
                                @Override
                                public void onClick(View v){
                                    long eventTime = SystemClock.uptimeMillis();
                                    int keyevent = KeyEvent.KEYCODE_DPAD_LEFT ;
                                    KeyEvent downEvent = new KeyEvent(eventTime, eventTime,
                                            KeyEvent.ACTION_DOWN, keyevent, 0, 0, 0,
                                            0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                                    KeyEvent upEvent = new KeyEvent(eventTime, eventTime,
                                            KeyEvent.ACTION_UP, keyevent, 0, 0, 0,
                                            0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);

                                    getCurrentInputConnection().sendKeyEvent(downEvent);
                                    getCurrentInputConnection().sendKeyEvent(upEvent);

                                    selectType = keyevent ;

                                }
                            });
                            break;
                        case 4:
                            btn.setText(getString(R.string.full));
                            // Selects the whole field, 0 to its length computed as in End, and
                            // turns selection mode on with end set.
                            btn.setOnClickListener(new OnClickListener(){
                                @Override
                                public void onClick(View v){
                                    InputConnection ic = getCurrentInputConnection();
                                    String str,str2 ;
                                    str = ic.getTextBeforeCursor(Integer.MAX_VALUE,0).toString();
                                    str2 = ic.getTextAfterCursor(1000,0).toString();
                                    int cursor_pos = str.length();
                                    int cursor_pos2 = str2.length();

                                    int cursor_pos3 = 0 ;
                                    if(getCurrentInputConnection().getSelectedText(0) != null){
                                        String str3 = getCurrentInputConnection().getSelectedText(0).toString();
                                        cursor_pos3 = str3.length();
                                    }
                                    int all_length = cursor_pos+cursor_pos2+cursor_pos3 ;
                                    selectBegin = 0 ;
                                    selectEnd = all_length ;
                                    startSelect = true ;
                                    end = true ;
                                    startSelectBtn.setText(getString(R.string.cel));
                                    getCurrentInputConnection().setSelection(selectBegin,selectEnd);

                                }
                            });
                            break;
                        case 5:
                            btn.setText(getString(R.string.right));
                            btn.setOnClickListener(new OnClickListener(){
                                @Override
                                public void onClick(View v){
                                    long eventTime = SystemClock.uptimeMillis();
                                    int keyevent = KeyEvent.KEYCODE_DPAD_RIGHT ;
                                    KeyEvent downEvent = new KeyEvent(eventTime, eventTime,
                                            KeyEvent.ACTION_DOWN, keyevent, 0, 0, 0,
                                            0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                                    KeyEvent upEvent = new KeyEvent(eventTime, eventTime,
                                            KeyEvent.ACTION_UP, keyevent, 0, 0, 0,
                                            0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);

                                    getCurrentInputConnection().sendKeyEvent(downEvent);
                                    getCurrentInputConnection().sendKeyEvent(upEvent);

                                    selectType = keyevent ;

                                }
                            });
                            break;
                        case 6:
                            btn.setText(getString(R.string.cut));
                            // Copies the selection to the clipboard. Committing an empty string
                            // then replaces the selection with nothing. Without a selection it
                            // does nothing.
                            btn.setOnClickListener(new OnClickListener(){
                                @Override
                                public void onClick(View v){
                                    if(getCurrentInputConnection().getSelectedText(0) != null) {
                                        android.content.ClipboardManager cb = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        String str;
                                        str = getCurrentInputConnection().getSelectedText(0).toString();

                                        cb.setText(str);
                                        getCurrentInputConnection().commitText("",0);
                                        startSelect = false ;
                                        startSelectBtn.setText(getString(R.string.sel));
                                    }
                                }
                            });
                            break;
                        case 7:
                            btn.setText(getString(R.string.down));
                            btn.setOnClickListener(new OnClickListener(){
                                @Override
                                public void onClick(View v){
                                    long eventTime = SystemClock.uptimeMillis();
                                    int keyevent = KeyEvent.KEYCODE_DPAD_DOWN ;
                                    KeyEvent downEvent = new KeyEvent(eventTime, eventTime,
                                            KeyEvent.ACTION_DOWN, keyevent, 0, 0, 0,
                                            0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                                    KeyEvent upEvent = new KeyEvent(eventTime, eventTime,
                                            KeyEvent.ACTION_UP, keyevent, 0, 0, 0,
                                            0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);

                                    getCurrentInputConnection().sendKeyEvent(downEvent);
                                    getCurrentInputConnection().sendKeyEvent(upEvent);

                                    selectType = keyevent ;
                                }
                            });
                            break;
                        case 8:
                            btn.setText(getString(R.string.copy));
                            btn.setOnClickListener(new OnClickListener(){
                                @Override
                                public void onClick(View v){
                                    if(getCurrentInputConnection().getSelectedText(0) != null) {
                                        android.content.ClipboardManager cb = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        String str;
                                        str = getCurrentInputConnection().getSelectedText(0).toString();

                                        cb.setText(str);

                                        // After copying, the cursor collapses to the larger of the
                                        // two ends: begin 12 and end 5 give 12.
                                        int num = (selectEnd > selectBegin)?selectEnd:selectBegin ;
                                        getCurrentInputConnection().setSelection(num,num);

                                        startSelect = false ;
                                        startSelectBtn.setText(getString(R.string.sel));
                                    }
                                }
                            });
                            break;
                        case 9:
                            // Keeps a reference so that other handlers can reset this button's
                            // label when they leave selection mode.
                            startSelectBtn = btn ;
                            btn.setText(getString(R.string.sel));
                            btn.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v){
                                    InputConnection ic = getCurrentInputConnection();
                                    String str ;
                                    str = ic.getTextBeforeCursor(Integer.MAX_VALUE,0).toString();
                                    // Starting select mode uses cursor_pos as both ends of a new,
                                    // empty selection.
                                    int cursor_pos = str.length();
                                    // Turning selection mode off collapses any selection to the
                                    // text length before the cursor.
                                    if(startSelect == true) {
                                        startSelect = false ;
                                        ((TextView)v).setText(getString(R.string.sel));
                                        getCurrentInputConnection().setSelection(cursor_pos,cursor_pos);
                                        getCurrentInputConnection().setSelection(cursor_pos,cursor_pos);
                                    }
                                    else {
                                        startSelect = true ;
                                        ((TextView)v).setText(getString(R.string.cel));
                                        selectBegin = cursor_pos ;
                                        selectEnd = cursor_pos;
                                    }

                                }
                            });
                            break;
                        case 10:
                            btn.setText(getString(R.string.del));
                            // With no selection, one character before the cursor is deleted. The
                            // empty commit that follows removes any selected text. Either way
                            // selection mode ends.
                            btn.setOnClickListener(new OnClickListener(){
                                @Override
                                public void onClick(View v){
                                    if(getCurrentInputConnection().getSelectedText(0) == null)
                                        getCurrentInputConnection().deleteSurroundingText(1,0);
                                    getCurrentInputConnection().commitText("",0);

                                    startSelect = false ;
                                    startSelectBtn.setText(getString(R.string.sel));
                                }
                            });
                            break;
                        case 11:
                            btn.setText(getString(R.string.hidden));
                            // Same as hiding the grid with the toggle button: selection mode ends
                            // and the cursor collapses to selectEnd.
                            btn.setOnClickListener(new OnClickListener(){
                                @Override
                                public void onClick(View v){
                                    other_keyboard_gl.setVisibility(View.GONE);

                                    startSelect = false;
                                    startSelectBtn.setText(getString(R.string.sel));
                                    getCurrentInputConnection().setSelection(selectEnd, selectEnd);
                                }
                            });
                            break;
                    }
            }

        }
        /**
         * Created while the view is built, so it posts runBackspace to that thread's Looper.
         */
        private Handler handler = new Handler();

        /**
         * Deletes one character and schedules itself again in 200 ms. It repeats until the
         * backspace touch listener removes it on ACTION_UP.
         */
        private Runnable runBackspace = new Runnable(){
            public void run() {
                getCurrentInputConnection().deleteSurroundingText(1,0);
                handler.postDelayed(this, 200);
            }
        };
    }



    /**
     * Each new input session starts outside selection mode and rebuilds the list. keyboardContext
     * and startSelectBtn must already have been set by a KeyboardView.
     */
    @Override
    public void onStartInputView(EditorInfo info,boolean starting){
        super.onStartInputView(info,starting);
        WindowManager wm = (WindowManager) keyboardContext.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        startSelect = false ;
        startSelectBtn.setText((getString(R.string.sel)));
        refresh_list(size);
    }
    /**
     * Turns cursor moves into an extended selection in two phases using end. With end false, the
     * cursor key or touch recorded in selectType is applied and end is set. With end true, a
     * pending UP, DOWN or marker is finished, or end is just cleared. Each setSelection made here
     * may cause the editor to report another update. Outside selection mode, updates are ignored.
     */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        String str = "" ;
        InputConnection ic = null ;
        int move,cursor_pos = 0 ;
        if(startSelect == true) {
            Log.e("brilavan", "update selection");

            ic = getCurrentInputConnection();
            if(ic != null){
                // cursor_pos is the length of the text before the cursor, the same offset scale as
                // selectBegin and selectEnd.
                CharSequence temp = ic.getTextBeforeCursor(Integer.MAX_VALUE, 0);
                if (temp != null) {
                    str = temp.toString();
                    cursor_pos = str.length();
                    Log.e("brilavan","cursor:" + cursor_pos + "/select type:" + selectType) ;
                    // Second update after a cursor key: extend the selection to the new cursor position
                    if(end == true) {
                        end = false;
                        // end is cleared first, so if selectType matches no case below the next
                        // update starts a new first phase.
                        switch(selectType) {
                            case KeyEvent.KEYCODE_DPAD_UP:
                                end = true;
                                // With begin 10, end 20 and cursor_pos 5, begin is below end, so
                                // move is 5-10 = -5 and selectEnd becomes 15.
                                move = (selectBegin - selectEnd < 0) ? cursor_pos - selectBegin: cursor_pos - selectEnd;
                                selectEnd += move;
                                selectType = -1;
                                getCurrentInputConnection().setSelection(selectBegin, selectEnd);
                                break;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                end = true;
                                // move_length is the current selection size. With begin 10, end 20
                                // and cursor_pos 45: move = |45-10|-10 = 25, so selectEnd becomes
                                // 45. With begin 20, end 10 and cursor_pos 40: move = |40-10|-10 =
                                // 20, so selectEnd becomes 30.
                                int move_length = Math.abs(selectBegin - selectEnd);
                                if (selectBegin - selectEnd < 0) move = Math.abs(cursor_pos - selectBegin) - move_length;
                                else move = Math.abs(cursor_pos - selectEnd) - move_length;
                                selectEnd += move;
                                selectType = -1;
                                getCurrentInputConnection().setSelection(selectBegin, selectEnd);
                                break;
                            // Touch and jump markers just reapply the stored selection and clear
                            // selectType.
                            case selectTouch:
                                end = true;
                                selectType = -1;
                                getCurrentInputConnection().setSelection(selectBegin, selectEnd);
                                break;
                            case selectDouble:
                                end = true;
                                selectType = -1;
                                getCurrentInputConnection().setSelection(selectBegin, selectEnd);
                                break;
                            default:
                        }
                    }
                    else if(startSelect == true){
                        end = true ;
                        switch(selectType) {
                            // Right and Left move the moving end by one character from its stored
                            // value: begin 5, end 5 and Right give selection 5..6.
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                selectEnd ++;
                                getCurrentInputConnection().setSelection(selectBegin, selectEnd);
                                selectType = -1;
                                break;
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                selectEnd --;
                                getCurrentInputConnection().setSelection(selectBegin, selectEnd);
                                selectType = -1;
                                break;
                            // With a non-empty selection, a second DOWN key pair is sent and
                            // selectType stays DOWN, so the following update applies the move in
                            // the branch above. With an empty selection, the end jumps to
                            // cursor_pos and selectDouble marks the reapply.
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                if(selectBegin != selectEnd) {
                                    Log.e("brilavan","down again");
                                    long eventTime = SystemClock.uptimeMillis();
                                    int keyevent = KeyEvent.KEYCODE_DPAD_DOWN ;
                                    KeyEvent downEvent = new KeyEvent(eventTime, eventTime,
                                            KeyEvent.ACTION_DOWN, keyevent, 0, 0, 0,
                                            0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                                    KeyEvent upEvent = new KeyEvent(eventTime, eventTime,
                                            KeyEvent.ACTION_UP, keyevent, 0, 0, 0,
                                            0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);

                                    getCurrentInputConnection().sendKeyEvent(downEvent);
                                    getCurrentInputConnection().sendKeyEvent(upEvent);
                                    break ;
                                }
                                else{
                                    selectEnd = cursor_pos ;
                                    selectType = selectDouble ;
                                    getCurrentInputConnection().setSelection(selectBegin, selectEnd);
                                    break ;
                                }
                            case KeyEvent.KEYCODE_DPAD_UP:
                                if(selectBegin != selectEnd) {
                                    long eventTime = SystemClock.uptimeMillis();
                                    int keyevent = KeyEvent.KEYCODE_DPAD_UP ;
                                    KeyEvent downEvent = new KeyEvent(eventTime, eventTime,
                                            KeyEvent.ACTION_DOWN, keyevent, 0, 0, 0,
                                            0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                                    KeyEvent upEvent = new KeyEvent(eventTime, eventTime,
                                            KeyEvent.ACTION_UP, keyevent, 0, 0, 0,
                                            0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);

                                    getCurrentInputConnection().sendKeyEvent(downEvent);
                                    getCurrentInputConnection().sendKeyEvent(upEvent);
                                    break ;
                                }
                                else{
                                    selectEnd = cursor_pos ;
                                    selectType = selectDouble ;
                                    getCurrentInputConnection().setSelection(selectBegin, selectEnd);
                                    break ;
                                }
                            // Any other cause, such as a tap in the field, makes the cursor
                            // position the new moving end. selectTouch makes the next update
                            // reapply it.
                            default:
                                selectEnd = cursor_pos ;
                                Log.e("brilavan", "begin:"+selectBegin + "/end:" + selectEnd);
                                selectType = selectTouch ;
                                getCurrentInputConnection().setSelection(selectBegin, selectEnd);
                        }
                    }

                }
            }
        }
    }
}
