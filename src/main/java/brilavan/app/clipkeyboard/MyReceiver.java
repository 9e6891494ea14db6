package brilavan.app.clipkeyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class MyReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		
		// Without the extra, or with it false, the receiver only starts clipMonitor.
		boolean check_open_float_button = intent.getBooleanExtra("open_float_button", false);
		if(!check_open_float_button){
			Intent myIntent = new Intent(context,clipMonitor.class);
			context.startService(myIntent);	
		}
		else{
			
			// A non-null requestListener means the clipMonitor service is running; otherwise
			// it is started first.
			if(clipMonitor.requestListener != null){
				SharedPreferences clipKeyboardsp = context.getSharedPreferences("clipKeyboard", Context.MODE_PRIVATE);
				double float_button_size = clipKeyboardsp.getFloat("float_height", 1);
				// isAdded keeps a second floating button from being created.
				if(!floating_button.isAdded){
					new floating_button(context).createFloatView(float_button_size);
				}
				// Saves the button as shown, then asks clipMonitor to cancel the notification.
				clipKeyboardsp.edit().putInt("float_button", 1).commit();
				clipMonitor.request(clipMonitor.NOTIFICATION_cancel);
							
			}else{
				Intent myIntent = new Intent(context,clipMonitor.class);
				context.startService(myIntent);	
			}
		}
	}

}
