/*
 * Lets the user write a new clip or edit an existing one, and pick its tag from an action-bar
 * dropdown. onCreate fills the dropdown from tag_list and places a "select tag" entry at position
 * 0. When the intent id is positive it also loads that clip's text into a static field, which the
 * fragment copies into its editor. The finish action runs save2db, which turns the dropdown
 * position back into a tag _ID, inserts or updates the clip_list row and its sort value, then
 * closes with result 274. Back and home show the interstitial ad if it has loaded, in place of
 * leaving.
 */
package brilavan.app.clipkeyboard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class Edit_clip extends Activity implements ActionBar.OnNavigationListener{

	/**
	 * Static so the static nested fragment can read the text loaded by onCreate; onCreate resets
	 * it to "" so a new clip starts empty.
	 */
	private static String content = "";
	/**
	 * selectTag first holds a tag _ID read from the clip or New_clipManager, and then the dropdown
	 * position once an item is selected; oldTag keeps the position the screen opened with.
	 */
	private int selectTag = 0,oldTag = 0;
	/**
	 * _ID of the clip being edited; 0 or less means a new clip.
	 */
	private int id = 0;
	InterstitialAd interstitialad;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_clip);
		
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
			.add(R.id.container, new PlaceholderFragment()).commit();
		}

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		final ArrayList<String> tagList = new ArrayList<String>();
		final ArrayList<String> tagIdList = new ArrayList<String>();
		
		// Position 0 is the "select tag" entry with id "0", so real tags start at position 1 and
		// the two lists stay index-aligned.
		tagList.add(getString(R.string.select_tag));
		tagIdList.add("0");
		DBAdapt dbadapt = new DBAdapt(this);
		String[] column = new String[] { "_ID", "tag_names" , "color"};
		Cursor cursor = dbadapt.getCursor("tag_list", column, null, null, null);

		int rows_num = cursor.getCount(),id;
		String tag_name;
		if (rows_num != 0) {
			cursor.moveToFirst();
			for (int i = 0; i < rows_num; i++) {
				id = cursor.getInt(0);
				tag_name = cursor.getString(1);
				tagList.add(tag_name);
				tagIdList.add(""+id);
				cursor.moveToNext();
			}
		}
		cursor.close();
		dbadapt.closeDB();
		actionBar.setListNavigationCallbacks(new ArrayAdapter<String>(actionBar.getThemedContext(),
				android.R.layout.simple_list_item_1, android.R.id.text1, tagList), this);
		
		content = "";
		// The intent must carry extras; getInt gives 0 when "id" is absent, which opens the screen
		// for a new clip.
		this.id = getIntent().getExtras().getInt("id");
		if (this.id > 0) {
			DBAdapt dbadapt2 = new DBAdapt(this);
			String[] column2 = new String[] { "_ID", "time", "content","tag" ,"sort"};
			Cursor cursor2 = dbadapt2.getCursor("clip_list", column2,"_ID="+this.id, null, null);

			int rows_num2 = cursor2.getCount();

			if (rows_num2 != 0) {
				cursor2.moveToFirst();
				
				content = cursor2.getString(2);
				selectTag = cursor2.getInt(3);
			}
			cursor2.close();
			dbadapt2.closeDB();
		}
		else {
			// A new clip is given the currently shown tag when it is positive.
			if(New_clipManager.nowTag > 0)
				selectTag = New_clipManager.nowTag;
		}
		if(selectTag > 0){
			// Selecting an item calls onNavigationItemSelected, which replaces selectTag with the
			// list position, so oldTag keeps the position too.
			oldTag = tagIdList.indexOf(""+selectTag);
			actionBar.setSelectedNavigationItem(oldTag);
		}
		
		addFullPageAdmob();
	}

	@Override
	public void onBackPressed()
	{
		// While a loaded ad is shown the screen stays open instead of taking the normal back step.
		if(interstitialad.isLoaded()){
			interstitialad.show();
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_clip, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}else if(id == android.R.id.home){
		
			if(interstitialad.isLoaded()){
				interstitialad.show();
			}else{
				finish();
			}
			return true;
			
		}else if(id == R.id.edit_clip_finish){
			// Falls through to the superclass after saving.
			save2db();
		}
		return super.onOptionsItemSelected(item);
	}

	private void save2db(){
		EditText clip_content_edittext = (EditText)findViewById(R.id.clip_content);
		String clip_content = clip_content_edittext.getText().toString();
		// Empty text saves nothing and leaves the screen open.
		if(!clip_content.isEmpty()){
			DBAdapt dbadapt = new DBAdapt(getApplicationContext());
			// Stays 0 (no tag) when the placeholder is selected or no tag row exists at the
			// offset.
			int tag_id = 0;
			if(selectTag > 0){
				// selectTag is a dropdown position here; position 1 is the first tag, so for
				// position 3 the query skips 2 rows with LIMIT "2,1" and reads the third tag _ID
				// in _ID order.
				int p = selectTag -1;
				String[] column = new String[] { "_ID"};
				Cursor cursor = dbadapt.getCursor("tag_list", column, null, "_ID ASC", p+",1");
				int rows_num = cursor.getCount();

				if (rows_num != 0) {
					cursor.moveToFirst();
					tag_id = cursor.getInt(0);
				}
				cursor.close();
			}
			if (this.id <= 0) {
				
				Long time = System.currentTimeMillis();
				String[] key = 		{"time","content","tag","sort"};
				String[] value = 	{time.toString(),clip_content,""+tag_id,"0"};
				String[] type = 	{"long","varchar","int","double"};

				// A failed insert shows the duplicate message and returns without finishing, so
				// the user can change the text.
				if(!dbadapt.add("clip_list", null, key, value, type)){
					Toast.makeText(this, getString(R.string.havesamedata), Toast.LENGTH_LONG).show();
					dbadapt.closeDB();
					return;
				}

				//排序
				int last_id = dbadapt.getlastId("clip_list");
				// The sort value is the negative of the highest _ID, which is the row just
				// inserted; for example _ID 15 gives sort -15.0, so newer clips get smaller
				// values.
				double sort = 0.0 - last_id;
				Log.e("brilavan","last_id:"+last_id);
				String[] key2 = 		{"sort"};
				String[] value2 = 	{""+sort};
				String[] type2 = 	{"double"};
				// A second write, this time an update, stores the sort on that row.
				dbadapt.add("clip_list", "_ID="+last_id, key2, value2, type2);
				

			}else {
				// Same dropdown position as at opening: only text and tag change, and the clip
				// keeps its sort.
				if(selectTag == oldTag){
					String[] key = 		{"content","tag"};
					String[] value = 	{clip_content,""+tag_id};
					String[] type = 	{"varchar","int"};
					dbadapt.add("clip_list", "_ID="+this.id, key, value, type);
				}
				else{//修改位置
					String[] key = 		{"content","tag","sort"};
					// A changed tag resets sort to the negated _ID, so clip 7 gets sort -7.
					String[] value = 	{clip_content,""+tag_id,(0-this.id)+""};
					String[] type = 	{"varchar","int","double"};
					dbadapt.add("clip_list", "_ID="+this.id, key, value, type);
				}
			}
			dbadapt.closeDB();
			// Result 274 tells the caller a clip was saved; the empty-text path ends without
			// setting it.
			setResult(274);
			finish();
		}
	}


	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_edit_clip, container, false);
			EditText et = (EditText)rootView.findViewById(R.id.clip_content);
			// Copies the static text that onCreate loaded, "" for a new clip.
			et.setText(content);
			return rootView;
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Stores the position, not the tag _ID; save2db turns it back into an _ID.
		selectTag = itemPosition;
		return false;
	}

	public void addFullPageAdmob(){

		// Create the interstitial.
		interstitialad = new InterstitialAd(this);
		interstitialad.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Begin loading your interstitial.
		interstitialad.loadAd(adRequest);

	}
}
