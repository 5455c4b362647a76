/*
 * Contract for receiving an asynchronous call's result list, plus a cancel flag and a dialog-mode
 * hook.
 */
package com.syledor.tapatalkcc.adapter;

import java.util.ArrayList;

public interface CallBackInterface {

	public void callBack(ArrayList result);
    
	public boolean isOpCancel();
	
	public void setOpCancel(boolean value);
	
	public void updateSubclassDialog(int mode);
}
