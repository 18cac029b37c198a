/*
 * Plays a timed splash sequence. The bye image fades in, and after 2 seconds it fades out. One
 * second later it is hidden while hello and logo fade in, and 2 seconds after that the activity
 * finishes, about 5 seconds in all. One Runnable is reposted on the same Handler, and step tells
 * it which stage to run.
 */
package com.sollaren.ui.activity;

import android.app.ActivityGroup;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.sollaren.mcomet2.R;

public class SplashActivity extends ActivityGroup {

	private ImageView byeImage;
	private ImageView logoImage;
	private ImageView helloImage;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	/**
	 * Stage counter read by the Runnable: 0 fades out, 1 swaps the images, 2 finishes.
	 */
	private int step = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removing the title must come before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_activity);

		helloImage = (ImageView)findViewById(R.id.hello);
		logoImage = (ImageView)findViewById(R.id.logo);
		byeImage = (ImageView)findViewById(R.id.bye);
		
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		byeImage.startAnimation(fadeInAnimation);
		
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (step == 0) {
					step++;
					byeImage.startAnimation(fadeOutAnimation);
					handler.postDelayed(this, 1000);
				} else if (step == 1) {
					step++;
					byeImage.setVisibility(View.GONE);
					helloImage.setVisibility(View.VISIBLE);
					logoImage.setVisibility(View.VISIBLE);

					helloImage.startAnimation(fadeInAnimation);
					logoImage.startAnimation(fadeInAnimation);
					handler.postDelayed(this, 2000);
				} else if (step == 2) {
					finish();
				}

			}
		}, 2000);
	}

}
