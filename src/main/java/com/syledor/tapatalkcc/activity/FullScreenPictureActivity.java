package com.syledor.tapatalkcc.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.syledor.tapatalkcc.Util;

import java.util.ArrayList;

/**
 * Shows one downloaded picture of a post or a private message over the whole screen. ThreadAdapter
 * and PMAdapter pass the local files of the pictures ("picUri") and which of them was touched
 * ("picPos", counted from 1).
 */
public class FullScreenPictureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both must be set before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.fullscreenimage);

		ArrayList<String> picUri = getIntent().getStringArrayListExtra("picUri");
		// The default 1 is the first picture.
		int picPos = getIntent().getIntExtra("picPos", 1);
		if (picUri != null && picUri.size() > 0) {
			// A position outside the list shows its nearest end.
			int index = Math.min(Math.max(picPos - 1, 0), picUri.size() - 1);
			// When the decode gives null, the view stays empty.
			Bitmap picture = Util.getRemotePic(picUri.get(index), Util.fullScreenSize);
			if (picture != null) {
				((ImageView) findViewById(R.id.image)).setImageBitmap(picture);
			}
		}
	}
}
