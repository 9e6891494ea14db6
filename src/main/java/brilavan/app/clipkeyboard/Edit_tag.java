/*
 * Shows every tag_list row as a clickable TextView and lets the user add, rename or delete tags.
 * The fragment builds the first list and cannot call the activity directly, so a tap stores the
 * tag _ID in a static field and sends EDITTAG through the static requestListener. The activity
 * registered itself as that listener in onCreate, and onGetRequest opens the dialog. Dialog saves
 * and context-menu deletes rebuild the list with refresh_tags and set clipKeyboard.tag_refresh.
 * The static context and listener belong to the most recent screen and are cleared in onDestroy.
 */
package brilavan.app.clipkeyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class Edit_tag extends ActionBarActivity implements VariableChageListener.Listener{
	/**
	 * Request code that the fragment sends through requestListener to open the tag dialog.
	 */
	static final int EDITTAG = 0x0555;
	static Activity activity;
	/**
	 * Created in onCreate and nulled in onDestroy; fragment taps do nothing while it is null.
	 */
	static VariableChageListener requestListener = null;
	/**
	 * Tag _ID handed from a fragment tap to onGetRequest, since GetRequest passes only the request
	 * code.
	 */
	static int edittagid=0;
	/**
	 * Context of the latest screen, used by the fragment and refresh_tags to build TextViews.
	 */
	static Context context;
	InterstitialAd interstitialad;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_tag);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
			.add(R.id.container, new PlaceholderFragment()).commit();
		}

		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);

		context = this;
		// Result code 273 for the caller, delivered whenever the screen closes.
		setResult(273);


		// A new listener is made for each onCreate, so taps always reach the newest screen.
		requestListener = new VariableChageListener();
		requestListener.registerListener(this);
		
		addFullPageAdmob();
	}

	@Override
	public void onBackPressed()
	{
		if(interstitialad.isLoaded()){
			interstitialad.show();
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_tag, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == R.id.add_tag) {
			// ID 0 opens the dialog empty and saves a new row.
			editTag(0);
			return true;
		}else if (id == android.R.id.home) {
			if(interstitialad.isLoaded()){
				interstitialad.show();
				return true;
			}else{
				// After finish the call still falls through to the superclass.
				finish();
			}
			
		}
		return super.onOptionsItemSelected(item);
	}

	public void editTag(final int ID){
		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.modify_tag,
		(ViewGroup) findViewById(R.id.modify_tag));
		
		// A positive ID fills the name field from that tag's row.
		if(ID > 0){
			DBAdapt dbadapt = new DBAdapt(this);
			String[] column = new String[] { "_ID", "tag_names" , "color"};

			Cursor cursor = dbadapt.getCursor("tag_list", column,"_ID="+ID, null, null);
			int rows_num = cursor.getCount();
			String tag_names = "";
			if (rows_num >= 0) {
				cursor.moveToFirst();
				tag_names = cursor.getString(1);
			}
			cursor.close();
			dbadapt.closeDB();
			EditText nameEdit = (EditText) layout.findViewById(R.id.tag_edittext);
			nameEdit.setText(tag_names);
		}
		
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.new_tag_title))
		.setView(layout)
		.setIcon(R.drawable.info)
		.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				EditText nameEdit = (EditText) layout
						.findViewById(R.id.tag_edittext);
				// Removes spaces, tabs, CR and LF anywhere in the name, so "My Tag\n" is saved as
				// "MyTag".
				String name = nameEdit.getText().toString().replace(" ", "")
						.replace("\n", "").replace("\r", "")
						.replace("\t", "");

				// A name that is empty after stripping is dropped without a message.
				if(!name.isEmpty()){
					DBAdapt dbadapt = new DBAdapt(getApplicationContext());
					String[] key = {"tag_names","color"};
					String[] value = {name,"0"};
					String[] type = {"varchar","varchar"};
					String ID_str = null;
					// A null where makes add insert; otherwise it updates the tag being edited.
					if(ID > 0){
						ID_str =  "_ID="+ID;
					}
					// add fails only on the insert path, so renames always refresh.
					if(!dbadapt.add("tag_list", ID_str, key, value, type)){
						Toast.makeText(getApplicationContext(),getString(R.string.havesamedata), Toast.LENGTH_LONG).show();
					}else{
					refresh_tags();
					// Flag read by clipKeyboard to reload its tags.
					clipKeyboard.tag_refresh = true;
					}
					dbadapt.closeDB();
				}
			}
		})
		.setNegativeButton(getString(R.string.modify_tag_cencel), null)
		.show();
	}
	
	public void refresh_tags() {
		LinearLayout tag_list = (LinearLayout) findViewById(R.id.tag_list);
		// Cleared first so each refresh rebuilds every row without duplicates.
		tag_list.removeAllViews();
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
				
				TextView tag_tv = new TextView(context);
				// The view id is the tag _ID; the click handler and the context menu read it back.
				tag_tv.setId(id);
				tag_tv.setText(tag_name);
				tag_tv.setPadding(5, 5, 5, 5);
				tag_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				tag_tv.setBackgroundResource(R.drawable.clip_edit_tag_tv_layout);
				tag_list.addView(tag_tv);
				// 設置標籤顯示view的LayoutParams
				LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

				layoutparams.setMargins(0, 2, 0, 2);
				tag_tv.setLayoutParams(layoutparams);

				tag_tv.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						// Opens the dialog directly, unlike the fragment's views, which go through
						// requestListener.
						editTag(v.getId());							
					}
				});
				registerForContextMenu(tag_tv);	
				cursor.moveToNext();
			}
		}
		cursor.close();
		dbadapt.closeDB();
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Group 0 is modify and group 1 is delete; the item id carries the tag _ID.
		menu.add(0, v.getId(), 0,  R.string.modify);
		menu.add(1, v.getId(), 0,  R.string.delete);
	}

	public boolean onContextItemSelected(MenuItem item) {
		final int thisid = item.getItemId();
		DBAdapt dbadapt = new DBAdapt(this);
		switch(item.getGroupId()){
			
			case 0:
				editTag(thisid);
				break;
			case 1:
				// After the tag row is deleted, every clip that used it is set to tag 0, meaning
				// no tag.
				dbadapt.delete(thisid, "tag_list");
				String[] key = 		{"tag"};
				String[] value = 	{"0"};
				String[] type = 	{"int"};
				dbadapt.add("clip_list", "tag="+thisid, key, value, type);
				clipKeyboard.tag_refresh = true;
				break;
		}
		dbadapt.closeDB();
		// Runs after both branches; the rename dialog refreshes again when saved.
		refresh_tags();
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the statics unless a newer screen has already taken them.
		if(context == this){
			context = null;
			requestListener = null;
		}
	}
	@Override
	public void onGetRequest(int type) {
		// Other request codes are ignored.
		if(type == EDITTAG){ 
			editTag(edittagid);		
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
			// Builds the same tag list as refresh_tags, but taps go through the listener.
			View rootView = inflater.inflate(R.layout.fragment_edit_tag,
					container, false);
			LinearLayout tag_list = (LinearLayout) rootView.findViewById(R.id.tag_list);
			tag_list.removeAllViews();
			DBAdapt dbadapt = new DBAdapt(getActivity().getApplicationContext());
			String[] column = new String[] { "_ID", "tag_names" , "color"};

			Cursor cursor = dbadapt.getCursor("tag_list", column, null, null, null);
			int rows_num = cursor.getCount(),id;
			String tag_name;
			if (rows_num != 0) {
				cursor.moveToFirst();

				for (int i = 0; i < rows_num; i++) {
					id = cursor.getInt(0);
					tag_name = cursor.getString(1);
					
					// Uses the static context set by the activity's onCreate.
					TextView tag_tv = new TextView(context);
					tag_tv.setId(id);
					tag_tv.setText(tag_name);
					tag_tv.setPadding(10, 5, 5, 10);
					tag_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					tag_tv.setBackgroundResource(R.drawable.clip_edit_tag_tv_layout);
					tag_list.addView(tag_tv);
					// 設置標籤顯示view的LayoutParams
					LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

					layoutparams.setMargins(0, 2, 0, 2);
					tag_tv.setLayoutParams(layoutparams);

					tag_tv.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							// Hands the _ID through the static field, then asks the activity to
							// open the dialog.
							if (requestListener != null){
								edittagid = v.getId();
								Log.e("brilavan","requestListener was exist");
								requestListener.GetRequest(EDITTAG);
							}	
						}
					});
					registerForContextMenu(tag_tv);	
					cursor.moveToNext();
				}
			}
			cursor.close();
			dbadapt.closeDB();
			return rootView;
		}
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
