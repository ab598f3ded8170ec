/*
 * Shows the drawables splash_img_0, splash_img_1, … full screen one after another, each fading in
 * and out, then starts MainActivity and finishes itself. On a first run, judged by the FirstRun
 * flag in the EndlessStrike preferences, onCreate starts a Tapjoy connect and the image sequence
 * side by side. Either connect callback calls LebianSdk.twiceLoad and then sets the static
 * waitSignal. onSplashStop, reached when the images run out or none exist, polls waitSignal on a
 * worker thread, so MainActivity opens only after both the sequence and the connect are done. On
 * later runs waitSignal is set at once and no splash is built.
 */
package com.calleno.esgame;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.appsflyer.AppsFlyerLib;
import com.excelliance.lebian.LebianSdk;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SplashActivity extends Activity {
	
	private RelativeLayout splashLayout;
	private ImageView splashImage;
	/**
	 * Guards showSplashImage: while one image's animation runs, further calls do nothing;
	 * onAnimationEnd clears it just before showing the next index.
	 */
	private boolean animating = false;
	private List<Integer> splashImageIds = new ArrayList<Integer>();
	private String TAG = "unity.support";
	/**
	 * Static and volatile because it is written from onCreate or the connect callbacks and read by
	 * the polling thread in onSplashStop; being static, once true it stays true for later
	 * instances in the same process.
	 */
	private static volatile boolean waitSignal = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which buildContentView calls later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		SharedPreferences appConfigs = getSharedPreferences("EndlessStrike", MODE_PRIVATE);
		// Defaults to true, so a fresh install takes the first-run branch; only onConnectSuccess
		// stores false, so after a failed connect the next launch counts as a first run again.
		boolean isFirstRun = appConfigs.getBoolean("FirstRun", true);

		if(isFirstRun) {
			//first run: connect to Tapjoy and track the install while the splash shows
			Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
		    final String tapjoySDKKey = "YOUR_TAPJOY_SDK_KEY";
		    
		    Log.d(TAG, "starting tapjoy connect");
		    
		    final Activity activity = this;
		    Tapjoy.connect(getApplicationContext(), tapjoySDKKey,
		    		connectFlags, new TJConnectListener() {
		    			@Override
		    		    public void onConnectFailure() {
		    				Log.d(TAG, "Tapjoy connect failed.");
		    				LebianSdk.twiceLoad(activity);

		    				// Set even on failure, so a failed connect still lets onSplashStop
		    				// move on to MainActivity.
		    				waitSignal = true;
		    			}
		    		    
		    		    @Override
		    		    public void onConnectSuccess() {
		    		        Log.d(TAG, "Tapjoy connected.");

		    		        SharedPreferences appConfigs = getSharedPreferences("EndlessStrike", MODE_PRIVATE);
		    				// Re-read from storage rather than using the outer isFirstRun, so the
		    				// install events are tracked only while the stored flag is still true;
		    				// commit writes false synchronously before tracking starts.
		    				if(appConfigs.getBoolean("FirstRun", true)) {
		    					SharedPreferences.Editor editor = appConfigs.edit();
		    					editor.putBoolean("FirstRun", false);
		    					editor.commit();
		    					
		    					Log.d(TAG, "Tapjoy track first install");
		    					Tapjoy.trackEvent("SmallPackageInstalled");

		    					Log.d(TAG, "Appsflyer track first install");
		    					AppsFlyerLib.getInstance().trackEvent(activity, "SmallPackageInstalled", null);
		    				}
		    				
		    				LebianSdk.twiceLoad(activity);

		    				// Set only after twiceLoad returns, so the polling thread cannot start
		    				// MainActivity before it.
		    				waitSignal = true;
		    		    }
		    		});
		    
			// Runs alongside the connect: the images do not wait for Tapjoy, only the hand-off to
			// MainActivity does.
			startSplash();
		} else {
			//later runs skip the splash
			LebianSdk.twiceLoad(this);
			// Set before stopSplash so the polling loop exits on its first check.
			waitSignal = true;
			stopSplash();
		}

	}
	
	public void startSplash() {
		// Create our resource array if we have any images to display
		int nSplashID = 0;
		boolean bFound = true;

		String idName = "splash_img_0";
		int resId = getResources().getIdentifier(idName, "drawable", getPackageName());
		// Probes splash_img_0 first; without it the scan is skipped and the splash ends at once.
		if (resId != 0) {
			// Collects consecutive ids and stops at the first gap. Example: splash_img_0 and
			// splash_img_1 exist, splash_img_2 does not, so two ids are added, nSplashID ends at
			// 3, and splash_img_3 is never looked up.
			while (bFound) {
				idName = "splash_img_" + nSplashID;
				resId = getResources().getIdentifier(idName, "drawable", getPackageName());
				nSplashID++;
				if (resId == 0)
					bFound = false;
				else
                    splashImageIds.add(resId);
			}

			buildContentView();
			// Starts the chain; each animation's end shows index + 1 until the list runs out.
			showSplashImage(0);
		} else {
			// we have no resources so stop the splash screen
			onSplashStop();
		}
	}

	public void stopSplash() {
		onSplashStop();
	}

	
	private void buildContentView() {
		// Create the root layout widget
		splashLayout = new RelativeLayout(this);
		splashLayout.setBackgroundColor(getBackgroundColor());
		// Hidden until showSplashImage starts the first animation, so no image shows before its
		// fade in.
		splashLayout.setVisibility(View.INVISIBLE);

		// Create the root layout widget params
		LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		// Create the image view widget
		splashImage = new ImageView(this);
		// CENTER_CROP fills the whole screen and crops the image edges instead of letterboxing.
		splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Create the image view widget params
		LayoutParams splashImageParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		

		// Add the widgets
		splashLayout.addView(splashImage, splashImageParams);

		// Add the root layout widget to the view
		setContentView(splashLayout, rootLayoutParams);
	}

	private static Animation createFadeAnimation() {
		/* Fade in over half a second, then fade out over half a second after 1.5 seconds */
		AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setInterpolator(new DecelerateInterpolator());
		fadeInAnimation.setDuration(500);
		AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
		fadeOutAnimation.setStartOffset (1500);
		fadeOutAnimation.setDuration(500);
		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(fadeInAnimation);
		animation.addAnimation(fadeOutAnimation);
		
		return animation;
	}
	
	private void showSplashImage (final int index) { 
		// Any index past the end, including 0 on an empty list, ends the splash.
		if (splashImageIds.size() > index) {
			// set the image to the next splash screen image
			if (!animating) {
				animating = true;
				splashImage.setImageResource(splashImageIds.get(index));
				 
				AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
				fadeInAnimation.setInterpolator(new DecelerateInterpolator());
				fadeInAnimation.setDuration(500);
				AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
				fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
				fadeOutAnimation.setStartOffset (1500);
				fadeOutAnimation.setDuration(500);
				// With false each child keeps its own interpolator. Fade in runs 0–500 ms and fade
				// out 1500–2000 ms, so each image takes about 2 s and three images about 6 s.
				AnimationSet animation = new AnimationSet(false);
				animation.addAnimation(fadeInAnimation);
				animation.addAnimation(fadeOutAnimation);
				
				animation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						// Hidden because the view goes back to full alpha once the animation ends;
						// without this the last frame would flash back before the next fade in.
						splashLayout.setVisibility(View.INVISIBLE);
						
                        createFadeAnimation();
						// Cleared before the recursive call, otherwise the guard would swallow the
						// next image.
						animating = false;
						showSplashImage(index + 1);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				
				splashLayout.startAnimation(animation);
				// Made visible right after the animation starts, so the layout first appears
				// already under the fade in.
				splashLayout.setVisibility(View.VISIBLE);
			}
		} else {
			// no more images to display, so start the main activity
			onSplashStop();
		}
	}
	


	public int getBackgroundColor() {
		return Color.BLACK;
	}
	
	public void onSplashStop() {
		// Waits off the UI thread so the splash animations keep running, checking every 100 ms.
		Thread trd = new Thread(new Runnable() {
	    	@Override
	    	public void run() {
	    		while(!waitSignal) {
	    			try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// An interrupt is only logged; the loop keeps polling until waitSignal is
						// true.
						e.printStackTrace();
					}
	    		}
	    		
	    		// startActivity and finish are posted back to the UI thread.
	    		runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				Intent intent = new Intent (SplashActivity.this, MainActivity.class);
	    				startActivity(intent);
	    				// finish takes the splash off the back stack, so Back from MainActivity
	    				// does not return here.
	    				finish();
	    			}
	    		});
	    	}
		});
		trd.start();
	}
	
	private void buildContentViewAndShow() {
        // Create the root layout widget
        splashLayout = new RelativeLayout(this);
        splashLayout.setBackgroundColor(getBackgroundColor());
        splashLayout.setVisibility(View.INVISIBLE);

        // Create the root layout widget params
        LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        // Create the image view widget
        splashImage = new ImageView(this);
        splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Create the image view widget params
        LayoutParams splashImageParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        // Add the widgets
        splashLayout.addView(splashImage, splashImageParams);

        // Add the root layout widget to the view
        setContentView(splashLayout, rootLayoutParams);
        showSplashImage(0);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reruns the image scan and sequence whenever an activity started from here returns a
		// result.
		startSplash();
	}
}
