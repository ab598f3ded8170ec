/*
 * Lets Unity drive Lorlevik SDK banners and one interstitial, doing all view work on the UI
 * thread. Banners are kept per Unity object id in two maps: the banner from the create call, and a
 * full-screen FrameLayout holding it from the frame or position call. Sizes and margins are
 * multiplied by display density, and the position call turns Unity's flag bits into Android
 * gravity. Show attaches frame and banner to the current activity, and destroy removes them. The
 * interstitial is a single instance created, shown and dismissed the same way.
 */
package com.dorlero.android.unity.plugins;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import jp.lorlevik.fluctsdk.LorlevikAdBanner;
import jp.lorlevik.fluctsdk.LorlevikInterstitial;

public class LorlevikUnityPlugins {

	final private String TAG = "LorlevikUnityPlugins";

	/**
	 * Set by each create call and read by every later runnable, so frame, position and show calls
	 * need a create to have run first.
	 */
	private Context mContext;
	/* *****************************/
	/* LorlevikBannerView Member */
	/* *****************************/

	private HashMap<Integer, LorlevikAdBanner> mHashMapLorlevikAdBanner = new HashMap<Integer, LorlevikAdBanner>();
	/**
	 * Keyed by the same object id as the banner map; entries are made lazily by SetFrame or
	 * SetPosition.
	 */
	private HashMap<Integer, FrameLayout> mHashMapFrameLayout = new HashMap<Integer, FrameLayout>();

	/* Position flags passed from Unity */
	private final int GRAVITYLEFT = 1;
	
	/**
	 * The flags are single bits and combine, e.g. 8 | 32 = 40 for bottom centre.
	 */
	private final int GRAVITYTOP = 2;
	
	private final int GRAVITYRIGHT = 4;
	
	private final int GRAVITYBOTTOM = 8;
	
	private final int GRAVITYCENTERVERTICAL = 16;
	
	private final int GRAVITYCENTERHORIZONTAL = 32;

	/* *****************************/
	/* LorlevikInterstitialView Member */
	/* *****************************/

	private LorlevikInterstitial mLorlevikInterstitial;

	/**
	 * One callback object is reused for every interstitial instance created below.
	 */
	private LorlevikInterstitialCallback mInterstitialCallback = new LorlevikInterstitialCallback();

	/* *********************************************************************************/
	/* LorlevikBannerView */
	/* *********************************************************************************/

	public void LorlevikBannerViewCreate(Context context, final int objectId, final String LorlevikMediaId) {

		Log.d(TAG, "LorlevikBannerViewCreate : LorlevikMediaId is " + LorlevikMediaId);

		// Replaces any context stored by an earlier create call.
		mContext = context;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				Log.v(TAG, "LorlevikBannerViewCreate run : objectId is " + objectId);

				LorlevikAdBanner lorlevikAdBanner = mHashMapLorlevikAdBanner.get(objectId);

				Log.v(TAG, "LorlevikBannerViewCreate : lorlevikAdBanner is " + lorlevikAdBanner);
				// A second create for an id that already has a banner keeps the old banner and
				// ignores the new media id.
				if (lorlevikAdBanner == null) {
					LorlevikAdBanner newLorlevikAdBanner = new LorlevikAdBanner(mContext);
					newLorlevikAdBanner.getViewSettings().setMediaId(LorlevikMediaId);
					mHashMapLorlevikAdBanner.put(objectId, newLorlevikAdBanner);
					Log.v(TAG, "LorlevikBannerViewCreate : lorlevikAdBanner is " + newLorlevikAdBanner);
				}
				return;
			}
		});
	}

	/**
	 * Hides the banner, takes its frame off the screen and drops both map entries for the id.
	 */
	public void LorlevikBannerViewDestroy(final int objectId) {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				LorlevikAdBanner lorlevikAdBanner = mHashMapLorlevikAdBanner.get(objectId);
				if (lorlevikAdBanner != null) {
					lorlevikAdBanner.setVisibility(View.GONE);
					mHashMapLorlevikAdBanner.remove(objectId);
					FrameLayout bannerFrame = mHashMapFrameLayout.remove(objectId);
					// The frame only has a parent if LorlevikBannerViewShow attached it.
					if (bannerFrame != null && bannerFrame.getParent() != null) {
						((ViewGroup) bannerFrame.getParent()).removeView(bannerFrame);
					}
				}
				return;
			}
		});
	}

	public void LorlevikBannerViewExist(int objectId) {
		Log.d(TAG, "LorlevikBannerViewExist : ");

	}

	/**
	 * Only logs; an existing banner's media id is not changed.
	 */
	public void LorlevikBannerViewSetMediaID(int objectId, String LorlevikMediaId) {

		Log.d(TAG, "LorlevikBannerViewSetMediaID : LorlevikMediaId is " + LorlevikMediaId);

	}

	public void LorlevikBannerViewSetFrame(final int objectId, final float x, final float y, final float width, final float height) {

		Log.d(TAG, "LorlevikBannerViewSetFrame : x:[" + x + "] y:[" + y + "] width:" + width + "] height[" + height + "]");

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				FrameLayout bannerFrame = mHashMapFrameLayout.get(objectId);
				// Frame params are set only when the frame is first made here; an existing frame
				// keeps its params.
				if (bannerFrame == null) {
					bannerFrame = new FrameLayout(mContext);
					FrameLayout.LayoutParams frameParams =
							new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					bannerFrame.setLayoutParams(frameParams);
					mHashMapFrameLayout.put(objectId, bannerFrame);
				}
				
				float density = mContext.getResources().getDisplayMetrics().density;
				// Example: density 2.0 with width 320, height 50, y 100 gives a 640 × 100 px
				// banner with a 200 px top margin; casts truncate, so 2.75 × 50 = 137.5 becomes
				// 137.
				FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams((int) (width * density), (int) (height * density));
				bannerParams.setMargins((int)(x * density), (int)(y * density), 0, 0);

				LorlevikAdBanner lorlevikAdBanner = mHashMapLorlevikAdBanner.get(objectId);
				if (lorlevikAdBanner != null) {
					// Only the banner's params change; nothing is attached here, and a missing
					// banner leaves the frame empty.
					lorlevikAdBanner.setLayoutParams(bannerParams);
				}

			}
		});
	}


	public void LorlevikBannerViewSetPosition(final int objectId, final float width, final float height, final int position, final float left, final float top, final float right, final float bottom) {

		Log.d(TAG, "LorlevikBannerViewSetPosition : width is " + width);
		Log.d(TAG, "LorlevikBannerViewSetPosition : height is " + height);
		Log.d(TAG, "LorlevikBannerViewSetPosition : position is " + position);
		Log.d(TAG, "LorlevikBannerViewSetPosition : left is " + left);
		Log.d(TAG, "LorlevikBannerViewSetPosition : top is " + top);
		Log.d(TAG, "LorlevikBannerViewSetPosition : right is " + right);
		Log.d(TAG, "LorlevikBannerViewSetPosition : bottom is " + bottom);

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				float density = mContext.getResources().getDisplayMetrics().density;
				
				FrameLayout bannerFrame = mHashMapFrameLayout.get(objectId);
				if (bannerFrame == null) {
					bannerFrame = new FrameLayout(mContext);
					mHashMapFrameLayout.put(objectId, bannerFrame);
				}
				FrameLayout.LayoutParams frameParams =
						new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				// Unlike SetFrame, the frame's params are reset to fill the parent on every call.
				bannerFrame.setLayoutParams(frameParams);
				
				FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams((int)(width * density), (int)(height * density));
				// All four margins are set; right and bottom matter when the gravity anchors those
				// edges.
				bannerParams.setMargins((int)(left * density), (int)(top * density), (int)(right * density), (int)(bottom * density));

				int gravity = checkGravity(position);
				// Flags of 0 keep the default gravity, so the banner sits at the top left offset
				// by its margins.
				if (gravity != 0) {
					bannerParams.gravity = gravity;
				}

				LorlevikAdBanner lorlevikAdBanner = mHashMapLorlevikAdBanner.get(objectId);
				if (lorlevikAdBanner != null) {
					lorlevikAdBanner.setLayoutParams(bannerParams);
				}

			}
		});
	}
	
	public void LorlevikBannerViewShow(final int objectId) {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				LorlevikAdBanner lorlevikAdBanner = mHashMapLorlevikAdBanner.get(objectId);
				// A banner that already has a parent is skipped, so repeated show calls do not add
				// the frame twice; without a frame from SetFrame or SetPosition nothing appears.
				if (lorlevikAdBanner != null && lorlevikAdBanner.getParent() == null) {
					FrameLayout bannerFrame = mHashMapFrameLayout.get(objectId);
					if (bannerFrame != null) {
						// The frame is laid over the activity's existing content, and the banner
						// sits inside it by its own params.
						UnityPlayer.currentActivity.addContentView(bannerFrame, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
						bannerFrame.addView(lorlevikAdBanner);
						lorlevikAdBanner.setVisibility(View.VISIBLE);
					}
					
				}
				return;
			}
		});

	}

	/**
	 * Only logs; the banner stays on screen.
	 */
	public void LorlevikBannerViewDismiss(int objectId, String LorlevikMediaId) {

		Log.d(TAG, "LorlevikBannerViewDismiss : LorlevikMediaId is " + LorlevikMediaId);
	}
	

	/**
	 * 
	 * GRAVITYの評価
	 * 
	 * @param nGravity
	 *            GravityのFlag
	 * @return パネルに追加するGravity
	 */

	private int checkGravity(int nGravity) {

		Log.d(TAG, "checkGravity : gravity is " + nGravity);

		// Builds Android gravity bit by bit from Unity's flags. Example: position 40 has BOTTOM
		// (8) and CENTERHORIZONTAL (32), giving Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		// position 0 returns 0.
		int rGravity = 0x00;

		// TOP
		if((nGravity & GRAVITYTOP) == GRAVITYTOP){
			Log.v(TAG, " checkGravity TOP");
			rGravity += Gravity.TOP;
		}
		// BOTTOM
		if((nGravity & GRAVITYBOTTOM) == GRAVITYBOTTOM){
			Log.v(TAG, "checkGravity BOTTOM ");
			rGravity += Gravity.BOTTOM;
		}
		// LEFT
		if((nGravity & GRAVITYLEFT) == GRAVITYLEFT){
			Log.v(TAG, "checkGravity LEFT");
			rGravity |= Gravity.LEFT;
		}
		// RIGHT
		if((nGravity & GRAVITYRIGHT) == GRAVITYRIGHT){
			Log.v(TAG, "checkGravity RIGHT");
			rGravity |= Gravity.RIGHT;
		}
		// CENTERVERTICAL
		if((nGravity & GRAVITYCENTERVERTICAL) == GRAVITYCENTERVERTICAL){
			Log.v(TAG, "checkGravity CenterVertival");
			rGravity |= Gravity.CENTER_VERTICAL;
		}
		// CENTERHORIZONTAL
		if((nGravity & GRAVITYCENTERHORIZONTAL) == GRAVITYCENTERHORIZONTAL){
			Log.v(TAG, "checkGravity CenterHorizontal");
			rGravity += Gravity.CENTER_HORIZONTAL;
		}

		return rGravity;
	}
	


	/* *********************************************************************************/
	/* LorlevikInterstitialView */
	/* *********************************************************************************/

	public void LorlevikInterstitialViewCreate(Context context, final String mediaId) {

		Log.d(TAG, "LorlevikInterstitialViewCreate : LorlevikMediaId is " + mediaId);

		// Shares mContext with the banners, so this create also changes the context their later
		// calls use.
		mContext = context;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Only the first create builds an instance; later creates keep it, even with
				// another media id.
				if (mLorlevikInterstitial == null) {
					Log.v(TAG, "LorlevikInterstitialViewCreate : new LorlevikInterstitial");
					// An empty media id picks the constructor that takes none.
					if ("".equals(mediaId)) {
						mLorlevikInterstitial = new LorlevikInterstitial(mContext);
					} else {
						mLorlevikInterstitial = new LorlevikInterstitial(mContext, mediaId);
					}
				}
				if (mLorlevikInterstitial != null) {
					Log.v(TAG, "LorlevikInterstitialViewCreate : mLorlevikInterstitial " + mLorlevikInterstitial);
					// The callback is set on every create, including when the instance already
					// existed.
					mLorlevikInterstitial.setLorlevikInterstitialCallback(mInterstitialCallback);
				}
				return;
			}
		});
	}

	public void LorlevikInterstitialViewShow() {

		Log.d(TAG, "LorlevikInterstitialViewShow :");

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Show before any create, or after destroy, does nothing.
				if (mLorlevikInterstitial != null) {
					Log.v(TAG, "LorlevikInterstitialViewShow : call showIntersitialAd");
					mLorlevikInterstitial.showIntersitialAd();
				}
				return;
			}
		});
	}

	public void LorlevikInterstitialViewDestroy() {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (mLorlevikInterstitial != null) {

					mLorlevikInterstitial.dismissIntersitialAd();
					mLorlevikInterstitial.setLorlevikInterstitialCallback(null);
					// Nulled so the next create builds a fresh instance.
					mLorlevikInterstitial = null;
				}
				return;
			}
		});
	}
	private final class LorlevikInterstitialCallback implements LorlevikInterstitial.LorlevikInterstitialCallback {
		@Override
		public void onReceiveAdInfo(int result) {
			
			// Only logs the result code; nothing is passed on to Unity.
			Log.d(TAG, "onReceiveAdInfo : status is " + result);
			
		}
	}

}
