/*
 * A progress dialog that opens with the platform's full-screen, title-less theme instead of the
 * default dialog style.
 */
package com.syledor.tapatalkcc.bean;

import android.app.ProgressDialog;
import android.content.Context;

public class SplashProgressBar extends ProgressDialog {
	
    public SplashProgressBar(Context context) {
        super(context,android.R.style.Theme_NoTitleBar_Fullscreen);
    }
}
