/*
 * Shows an overlay button that can be dragged only up and down and opens the input method picker
 * on a tap. A long press without a drag removes the button and asks clipMonitor to post its
 * notification instead. The window manager, layout params, button and isAdded flag are static, so
 * removeFloatView and uploadFloatView act on the last view built by createFloatView and need it to
 * have run first.
 */
package brilavan.app.clipkeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

public class floating_button{
	Context thisContext;
	static double float_height,org_height;
	static Button btn_floatView;
	static WindowManager.LayoutParams params;
	static WindowManager wm;
	static boolean isAdded = false;
	floating_button( Context thisContext){
		this.thisContext = thisContext;
	}
	boolean longClickRun = true,showImePanel = true;
	void createFloatView(double height_multiple) {
		btn_floatView = new Button(this.thisContext);
		btn_floatView.setBackgroundResource(R.drawable.float_button);
		wm = (WindowManager) thisContext.getSystemService(Context.WINDOW_SERVICE);
		params = new WindowManager.LayoutParams();
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Sizes come from the longer screen side: on 1920x1080 with multiple 1, float_height is
		// 1920, height is 1920/12 = 160 and width is 160*40/93, about 68.8, cut to 68.
		org_height = (size.y > size.x)? size.y:size.x;
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		params.format = PixelFormat.RGBA_8888;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		
		float_height = org_height * height_multiple;
		double btn_height = float_height / 12;
		double btn_width = (btn_height * 40) / 93;
		params.width = (int)btn_width;
		params.height = (int)btn_height;
		// x is fixed at float_height + 100 and reset on every move, so horizontal drags have no
		// effect; y is restored from the value saved on the last release.
		params.x = (int)float_height + 100;
		SharedPreferences clipKeyboardsp = this.thisContext.getSharedPreferences("clipKeyboard", Context.MODE_PRIVATE);
		params.y = clipKeyboardsp.getInt("float_button_paramsY", 0);
		btn_floatView.setOnTouchListener(new View.OnTouchListener() {
			int lastX, lastY;
			int paramX, paramY;

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();
					paramX = params.x;
					paramY = params.y;
					showImePanel = true;
					longClickRun = true;
					break;
				case MotionEvent.ACTION_UP:
					SharedPreferences clipKeyboardsp = thisContext
					.getSharedPreferences("clipKeyboard", Context.MODE_PRIVATE);
					clipKeyboardsp.edit().putInt("float_button_paramsY", params.y).commit();
					if(showImePanel){
						showInputMethodPicker();
					}
					
					break;
				case MotionEvent.ACTION_MOVE:
					int dx = (int) event.getRawX() - lastX;
					int dy = (int) event.getRawY() - lastY;
					params.x = (int)float_height + 100;
					params.y = paramY + dy;
					if(isAdded){
						wm.updateViewLayout(btn_floatView, params);
					}
					// A vertical move of more than 2 pixels marks the gesture as a drag, which
					// cancels both the picker on release and the removal on long press.
					if(Math.abs(dy)>2){
						showImePanel = false;
						longClickRun = false;
					}
					break;
				}
				// Returning false leaves the event unconsumed, so the long-click listener still
				// receives it.
				return false;
			}
		});
		btn_floatView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(longClickRun){
					removeFloatView();
				}
				return true;
			}
		});
		wm.addView(btn_floatView, params);
		isAdded = true;
	}
	private void showInputMethodPicker(){
		 final InputMethodManager imeManager = (InputMethodManager) this.thisContext
		            .getSystemService(Context.INPUT_METHOD_SERVICE);
		 if (imeManager != null) {
			 imeManager.showInputMethodPicker();
		  } else {
			  Toast.makeText(thisContext, "error", Toast.LENGTH_LONG).show();
		  }
	}
	public static void removeFloatView() {
		// Asks the running service for the notification, which does nothing if clipMonitor has not
		// started, before taking the view off the screen.
		clipMonitor.request(clipMonitor.NOTIFICATION_start);
		wm.removeView(btn_floatView);
		isAdded = false;
	}
	static void uploadFloatView(double height_multiple){
		float_height = org_height * height_multiple;
		double btn_height = float_height / 12;
		double btn_width = (btn_height * 40) / 93;
		params.width = (int)btn_width;
		params.height = (int)btn_height;
		params.x = (int) float_height + 100;
		wm.updateViewLayout(btn_floatView, params);
	}
}
