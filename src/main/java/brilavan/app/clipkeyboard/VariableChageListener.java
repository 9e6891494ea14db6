/*
 * Holds one listener and forwards request codes to it; registering replaces any earlier listener,
 * and codes sent with none registered are dropped.
 */
package brilavan.app.clipkeyboard;

//用來實現監聽用變數是否改變之class
class VariableChageListener{	
	private Listener mListener = null;
	//註冊監聽器
	public void registerListener(Listener listener) {
    mListener = listener;
	}
	public void GetRequest(int i) { //會觸發呼叫已註冊的方法

		if(mListener!=null)  
			mListener.onGetRequest(i);
  	}
	//監聽器要實作的interface
	public interface Listener {
		//收到請求時將會被呼叫的介面
  	public void onGetRequest(int i);
  }	
}
