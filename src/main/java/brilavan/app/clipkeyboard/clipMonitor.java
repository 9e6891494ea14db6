/*
 * Background service that saves each non-blank clipboard text into the clip_list table and keeps
 * either the floating overlay button or an ongoing notification on screen. On start it moves any
 * string set left in shared preferences into the database. It then picks the button or the
 * notification from the float_button preference, clears the clipboard and attaches a clipboard
 * listener. Other classes reach the running service through the static request method, which
 * passes a type code through the shared VariableChageListener to onGetRequest; before the first
 * onStart that listener is null and requests are dropped.
 */
package brilavan.app.clipkeyboard;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class clipMonitor extends Service implements VariableChageListener.Listener {
	static VariableChageListener requestListener = null;
	static ArrayList<String> cvlist;
	static final int NOTIFICATION_start = 272;
	static final int NOTIFICATION_cancel = 273;
	ClipboardManager.OnPrimaryClipChangedListener clipListener;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	static int start=0;
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		start = 1;
		requestListener = new VariableChageListener();	// 產生資料設定變更事件物件
		requestListener.registerListener(this);
		sp2db();
		SharedPreferences clipKeyboardsp = getApplicationContext().getSharedPreferences("clipKeyboard", MODE_PRIVATE);
		// float_button defaults to 1, so the overlay is shown unless startNotification has stored
		// 0.
		int check_float_button = clipKeyboardsp.getInt("float_button", 1);
		double float_button_size = clipKeyboardsp.getFloat("float_height", 1);
		if(check_float_button > 0){
			if(!floating_button.isAdded){
				new floating_button(getApplicationContext()).createFloatView(float_button_size);
			}
		}else{
			startNotification();
		}
		
		

		final ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// Blank text is placed before the new listener is attached; a listener left from an
		// earlier start may see it, but the blank check drops it.
		cb.setPrimaryClip(ClipData.newPlainText("", ""));
		// A repeated onStart replaces this service's listener instead of adding a second one.
		cb.removePrimaryClipChangedListener(clipListener);
		cb.addPrimaryClipChangedListener(clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
			@Override
			public void onPrimaryClipChanged() {
				// A cleared clipboard has no text.
				if (cb.getText() == null) return;
				String cbText = cb.getText().toString();
				// Only spaces are stripped, so "   " is skipped while text holding a tab or
				// newline is still stored.
				if (!cbText.replaceAll(" ", "").equals("")) {
					DBAdapt dbadapt = new DBAdapt(getApplicationContext());
					Long timestamp = System.currentTimeMillis();
					String[] key = { "time", "content", "tag", "sort" };
					String[] value = { timestamp.toString(), cbText, "0", "0" };
					String[] type = { "long", "varchar", "int", "float" };
					// The content column is UNIQUE, so text already stored cannot be inserted a
					// second time; the sort update and the toast run only when add reports
					// success.
					if(dbadapt.add("clip_list", null, key, value, type)){
						int last_id = dbadapt.getlastId("clip_list");
						// The sort value is the negated new id, e.g. id 7 gives -7.0, so each
						// newer clip gets a smaller sort than the ones before it; the second add
						// is limited by _ID to that row.
						double sort = 0-last_id;
						Log.e("brilavan","last_id:"+last_id);
						String[] key2 = { "sort" };
						String[] value2 = { ""+sort };
						String[] type2 = { "float" };
						dbadapt.add("clip_list", "_ID="+last_id, key2, value2, type2);
						Toast.makeText(getApplicationContext(), getString(R.string.copy2clip), Toast.LENGTH_LONG).show();
					}
					dbadapt.closeDB();
					clipKeyboard.getRequest(clipKeyboard.REFRESH);
					
				}
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
	}
	
	/**
	 * Posts a non-clearable notification under id 0, the id removeNotification cancels; a tap
	 * broadcasts to MyReceiver with open_float_button set. Storing float_button as 0 makes the
	 * next start show this notification instead of the overlay.
	 */
	public void startNotification(){
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		Intent intent_notify = new Intent(this, MyReceiver.class);
		intent_notify.putExtra("open_float_button", true);
		PendingIntent contentIntent = PendingIntent.getBroadcast(this,
				0, intent_notify, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.icon = R.drawable.diagram2;
		notification.tickerText = getString(R.string.app_name);
		notification.flags = Notification.FLAG_NO_CLEAR;
		notification.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.notification_content), contentIntent);
		notificationManager.notify(0, notification);
		SharedPreferences clipKeyboardsp = getSharedPreferences("clipKeyboard", MODE_PRIVATE);
		clipKeyboardsp.edit().putInt("float_button", 0).commit();
	}
	public void removeNotification(){
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
	}

	
	/**
	 * True when value equals the text after the first "@" of some entry; an entry without "@" is
	 * compared whole, because indexOf gives -1 and the substring starts at 0. An empty value gives
	 * false.
	 */
	public boolean checkExist(String value,ArrayList<String> lt){
		boolean isExists = false;
		if(!value.equals("")){
			for(String string : lt){
				String word = string.substring(string.indexOf("@")+1);
				if(word.equals(value)){
					isExists = true;
					break;
				}
			}
		}
		return isExists;
	}
	   /**
	    * Moves each entry of the "list" string set into clip_list, then deletes the set so the
	    * move runs once. An entry whose "#" is not at index 1 gets a "0#" prefix and its "@" index
	    * shifted by 2: "123@abc" becomes "0#123@abc", giving time "123" and content "abc".
	    */
	   private void sp2db(){
	    	SharedPreferences data = getApplicationContext().getSharedPreferences("clipKeyboard", MODE_PRIVATE);
			Set<String> set = data.getStringSet("list", null);
			if(set!=null){
				DBAdapt dbadapt = new DBAdapt(this);
				ArrayList<String> cvlist = new ArrayList<String>(set);
				for(int i=cvlist.size()-1;i>=0;i--){
					String liststr = cvlist.get(i);
					int Separated = liststr.indexOf("@");
					int lock_Separated = liststr.indexOf("#");
					if(lock_Separated != 1){
						liststr = "0#"+liststr;
						lock_Separated = liststr.indexOf("#");
						Separated = Separated + 2;
					}
					String lock = liststr.substring(0, lock_Separated);
					String Time = liststr.substring(lock_Separated+1,Separated);
			        String mainstring = liststr.substring(Separated+1);
			        String[] key = { "time", "content", "tag", "sort" };
			        String[] value = { Time, mainstring, "0", "0" };
			        String[] type = { "long", "varchar", "int", "float" };
			        dbadapt.add("clip_list", null, key, value, type);
				}
				data.edit().remove("list").commit();
				dbadapt.closeDB();
			}else{
				Log.e("brilavan","no sharedpreferences");
			}
	    	
	    }
	   @Override
		public void onGetRequest(int type) {
			switch (type) {
			case NOTIFICATION_start:
				startNotification();
				break;
			case NOTIFICATION_cancel:
				removeNotification();
				break;
			}
		}
	   public static void request(int type){
		   if(requestListener!=null){
			   requestListener.GetRequest(type);   
		   }
	   }
}
