/*
 * Picks a cross-promotion campaign, fetches its images, shows it as a full-screen static
 * interstitial and reports what happens to it, all through static state shared with the ad
 * activity. requestAd chooses a campaign from ads in the background and stores it in
 * nextAdMetadata, then requestAdAssets downloads its three images before onAdReady fires.
 * openAdActivity starts the activity, which calls setAdImages; once both visible images are shown,
 * onAssetDisplayed moves the campaign into displayingAdMetadata, sizes the close button and
 * signals the activity. Calls must follow that order: init, ads filled, requestAd, wait for
 * onAdReady, then openAdActivity.
 */
package com.zenrito.gameopsne;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GOPZenritoAdsController {	
	public enum AD_TYPE {
		BANNER,
		STATIC_INTERSTITIAL,
		VIDEO_INTERSTITIAL;
	}

	private static final String TAG = "GOPZenritoAdsController";
	public static final String PROVIDER = "zenrito";
	public static final String VERSION = "2";
	private static final String PLAY_URL = "market://details?id=";
	/**
	 * Campaign chosen by requestAd and waiting to be shown; while it is non-null, requestAd
	 * returns it again instead of searching, and both the asset error path and the activity's
	 * close clear it.
	 */
	public static JSONObject nextAdMetadata = null;
	/**
	 * Campaign currently on screen, set only when onAssetDisplayed reaches its count;
	 * reportImpression, onAdStarted and the activity's close read it.
	 */
	public static JSONObject displayingAdMetadata = null;
	/**
	 * Stored by requestAd and used for frequency-cap lookups, including the one in onAdStarted.
	 */
	public static Context currentContext;
	/**
	 * Set by openAdActivity and read by the click handler when it builds utm_content, rather than
	 * the placement passed to setAdImages.
	 */
	public static String placement = "";
	public static String gamePlacementTestId = "";
	/**
	 * Campaign list searched by requestAd; while it is null, requestAd returns without any
	 * listener callback, and init resets it to null.
	 */
	public static JSONArray ads = null;
	private static GOPZenritoAdsController.OnStatusListener onStatusListener;
	/**
	 * Counts images shown by setAdImages; reset to zero on each setAdImages call and compared with
	 * assetsToLoad.
	 */
	private static int assetsLoadedAmount = 0;
	private static int assetsToLoad = 0;
	
	/**
	 * Use this to request for an ad
	 * 
	 * @param context
	 * @param interstitialType
	 */
	public static void requestAd(final Context context, final AD_TYPE interstitialType) {
		Log.d("GOPZenritoAdsControlle","requestAd");
		if (ads == null) {
			Log.d("GOPZenritoAdsControlle","Cannot request ad because there's no campaigns meta data");
			return;
		}
		currentContext = context;
		// doInBackground runs off the main thread, while onProgressUpdate and onPostExecute run on
		// it, so listener callbacks reach the caller on the main thread.
		new AsyncTask<Void, String, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				JSONObject ad;
				try {
					if (nextAdMetadata != null) {
						return nextAdMetadata;
					}

					for (int i = 0; i < ads.length(); i++) {
						try {
							ad = ads.getJSONObject(i);
							// A campaign qualifies when its app is not installed and its usage
							// count is below frequency_cap; a cap of zero or less means no
							// cap.
							if (!Tools.installedApps.contains(ad.getString("package_name").toLowerCase()) && (Tools.getAppFrequencyCapUsage(currentContext, ad.getString("campaign_id")) < ad.getInt("frequency_cap") || ad.getInt("frequency_cap") <= 0)) {
								//Shifting the ad position in array to last position.
								ads = Tools.removeFromJSONArray(ads,i);
								ads.put(ad);

								return ad;
							}
						} catch (Exception e) {
							//Promotion has invalid data. Try next one.
							reportError(context, null, e);
							// An invalid campaign raises an error callback, on the main thread, but
							// does not stop the search, so one request can call onAdError several
							// times before an ad is found.
							publishProgress(e.getMessage());
							continue;
						}
					}
				} catch (Exception e) {
					// A failure outside the per-campaign catch also falls through to return null,
					// so the caller gets this error and then "No Cross Promotion Ad".
					reportError(context, null, e);
					publishProgress(e.getMessage());
				}
				
				return null;
			}

			@Override
			protected void onProgressUpdate(String... errors) {
				// Each publishProgress call passes one message, so only the first element is read.
				onAdError("", errors[0]);
			}
			
			@Override
			protected void onPostExecute(final JSONObject ad) {
				if (ad != null) {
					//There's an ad to be presented!
					nextAdMetadata = ad;
					//Download all assets needed to present the ad.
					requestAdAssets(context);
				} else {
					//No ad to presented.
					onAdError("", "No Cross Promotion Ad");
				}

			}

		}.execute();

	}

	/**
	 * Download all asset needed to present the ad.
	 * @param context
	 */
	protected static void requestAdAssets(final Context context) {
		// If nextAdMetadata is null, the getString calls throw and the method takes the
		// onErrorLoadingAsset path.
		Log.d(TAG,"Getting Assets");
		final JSONObject ad = nextAdMetadata;
		String portraitAssetUrl, landscapeAssetUrl;
		final String closeButtonAssetUrl;
		try {
			portraitAssetUrl = ad.getString("static_portrait_url");
			landscapeAssetUrl = ad.getString("static_landscape_url");
			closeButtonAssetUrl = ad.getString("static_close_button_url");
		} catch (Exception e) {
			e.printStackTrace();
			onErrorLoadingAsset(context);
			return;
		}
		
		//Have to wrap the rest of the logic because of NetworkOnMainThread Exception, can't make network calls on the main thread.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean res = false;
		
				try {
					// Picasso's get() blocks until the image arrives, which is why it runs here;
					// all three images must load, and any exception or null leaves the result
					// false.
					Bitmap closeButton = Picasso.with(context).load(closeButtonAssetUrl).get(); 
					Bitmap portraitAsset = Picasso.with(context).load(portraitAssetUrl).get();
					Bitmap landscapeAsset = Picasso.with(context).load(landscapeAssetUrl).get();
					if (closeButton != null && portraitAsset != null && landscapeAsset != null) {
						res = true;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return res;
			}
			
			@Override
			protected void onPostExecute(final Boolean success) {
		
				if (success) {
					Log.d(TAG,"Assets downloaded");
					onAdReady();
				} else {
					Log.d(TAG,"Error downloading assets");
					onErrorLoadingAsset(context);
				}
				
			}
			
		}.execute();
	}
	
	/**
	 * Report error when can't load ad asset
	 * @param context
	 */
	private static void onErrorLoadingAsset(Context context) {
		// The error is reported before nextAdMetadata is cleared so the report still carries the
		// campaign fields; clearing it lets the next requestAd search again.
		reportError(context, nextAdMetadata, null);
		nextAdMetadata = null;
		onAdError("", "Error loading ad asset");
	}

	/**
	 * Open activity to present the ad.
	 * 
	 * @param context
	 * @param placement
	 */
	public static void openAdActivity(final Context context, final String placement) {
		Log.d(TAG,"Opening ad activity...");
		GOPZenritoAdsController.placement = placement;
		// Without a ready campaign there is nothing to show, so the listener gets an error and no
		// activity starts.
		if (nextAdMetadata == null) {
			Log.e(TAG,"Error opening ad activity: No nextAdMetadata");
			onAdError(placement, "Error opening ad activity: nextAdMetadata is null. Please make sure you got GOPZenritoAdsController.OnStatusListener.onAdReady before calling GOPZenritoAdsController.openAdActivity");
			return;
		}
		try {
			Intent adIntent = new Intent(context, GOPZenritoAdsActivity.class);
			// FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application context,
			// start the activity.
			adIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			adIntent.putExtra("adMetadata", nextAdMetadata.toString());
			adIntent.putExtra("placement", placement);
			adIntent.putExtra("game_placement_test_id", gamePlacementTestId);
			context.startActivity(adIntent);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG,"Error opening ad activity: " + e.getMessage());
			reportError(context, nextAdMetadata, e);
			onAdError(placement, "Error opening ad activity: " + e.getMessage());
		}
	}

	/**
	 * Report when unable to present an ad to the user.
	 * @param context
	 * @param adMetadata
	 * @param e
	 */
	private static void reportError(Context context, JSONObject adMetadata, Exception e) {
		// Campaign fields are added only for non-null metadata; a missing key stops the remaining
		// fields silently but keeps those already added, and the report is still sent.
		RequestParams params = new RequestParams();

		Context applicationContext = context.getApplicationContext();
		params.put("source_app", applicationContext.getPackageName());
		if (adMetadata != null) {
			try {
				params.put("target_app", adMetadata.getString("package_name"));
				params.put("campaign_id", adMetadata.getString("campaign_id"));
				params.put("creative_id", adMetadata.getString("creative_id"));
				params.put("impression_id", adMetadata.getString("impression_id"));
			} catch (Exception e1) {
			}
		}
		if (e != null) {
			params.put("message", e.getMessage());
		}
		params.put("type", AD_TYPE.STATIC_INTERSTITIAL.toString());
		GOPZenritoAdsEventsManager.reportCreativeFailedToLoad(params, applicationContext);
	}

	/**
	 * Reports an impression of the displayed ad.
	 * @param context
	 */
	public static void reportImpression(Context context) {
		// If displayingAdMetadata is null or lacks a key, the exception is printed and no
		// impression is sent.
		try {
			final JSONObject adMetadata = displayingAdMetadata;
			final RequestParams params = new RequestParams();

			Context applicationContext = context.getApplicationContext();
			params.put("source_app", applicationContext.getPackageName());
			params.put("target_app", adMetadata.getString("package_name"));
			params.put("campaign_id", adMetadata.getString("campaign_id"));
			params.put("creative_id", adMetadata.getString("creative_id"));
			params.put("impression_id", adMetadata.getString("impression_id"));
			params.put("type", AD_TYPE.STATIC_INTERSTITIAL.toString());

			GOPZenritoAdsEventsManager.reportImpression(params, applicationContext, PROVIDER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Requests a static interstitial ad.
	 * 
	 * @param context
	 */
	public static void requestInterstitial(Context context) {
		requestAd(context, AD_TYPE.STATIC_INTERSTITIAL);
	}	

	/**
	 * Two images count toward completion: the ad image for the current orientation and the close
	 * button. Their error callbacks are empty, so if either fails the count stays below two and
	 * onAdLoaded is never called.
	 */
	public static void setAdImages(final Context context, final ImageView imgView, final ImageView closeBtnImgView, final String placement, final OnAdLoadedListener adLoadedListener) {
		assetsLoadedAmount = 0;
		assetsToLoad = 2;
		final int currentOrientation = context.getResources().getConfiguration().orientation;
		// Captured now, so the click handler keeps working from this object even after close sets
		// the static fields to null.
		final JSONObject adMetadata = nextAdMetadata;
		try {
			final String portraitAssetUrl = adMetadata.getString("static_portrait_url");
			final String landscapeAssetUrl = adMetadata.getString("static_landscape_url");
			// Any orientation other than portrait, including undefined, gets the landscape image.
			if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				Picasso.with(context).load(portraitAssetUrl).into(imgView, new Callback() {

					@Override
					public void onError() {
					}

					@Override
					public void onSuccess() {
						Log.d(TAG,"portraitAssetUrl displayed");
						onAssetDisplayed(context, imgView, closeBtnImgView, adLoadedListener);
					}
				});
			}
			else {
				Picasso.with(context).load(landscapeAssetUrl).into(imgView, new Callback() {

					@Override
					public void onError() {
					}

					@Override
					public void onSuccess() {
						Log.d(TAG,"landscapeAssetUrl displayed");
						onAssetDisplayed(context, imgView, closeBtnImgView, adLoadedListener);
					}
				});
			}
			String closeButtonAssetUrl = adMetadata.getString("static_close_button_url");
			Picasso.with(context).load(closeButtonAssetUrl).into(closeBtnImgView, new Callback() {

				@Override
				public void onError() {
				}

				@Override
				public void onSuccess() {
					Log.d(TAG,"closeButtonAssetUrl displayed");
					onAssetDisplayed(context, imgView, closeBtnImgView, adLoadedListener);
				}
			});
		} catch (Exception e) {
		}

		imgView.setAdjustViewBounds(true);
		// Tapping the ad opens the store page for the campaign's package, with a referrer that
		// carries the campaign data.
		imgView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String url;
					// Example: source app host.app, campaign 12, creative 7, impression abc,
					// placement menu, in portrait, gives referrer
					// utm_source=host.app&utm_medium=12&utm_term=7&utm_content=2||abc||STATIC_INTERSTITIAL||portrait||menu&utm_campaign=12_7.
					url = PLAY_URL + adMetadata.getString("package_name");

					String utmContent;
					String utmCampaign;
					String utmMedium;
					String utmTerm;
					String referrer;
					String utmSource;
					
					utmSource = "utm_source=" + context.getApplicationContext().getPackageName();
					referrer = utmSource;

					if (adMetadata.has("campaign_id")) {
						utmMedium = "utm_medium=" + adMetadata.getString("campaign_id");
						referrer += "&" + utmMedium;
					}

					if (adMetadata.has("creative_id")) {
						utmTerm = "utm_term=" + adMetadata.getString("creative_id");
						referrer += "&" + utmTerm;
					}

					if (adMetadata.has("impression_id")) {
						List<String> keys = new ArrayList<String>();
						keys.add(VERSION);
						keys.add(adMetadata.getString("impression_id"));
						keys.add(AD_TYPE.STATIC_INTERSTITIAL.toString());
						// Any orientation other than landscape is reported as portrait.
						keys.add((currentOrientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait");
						keys.add(GOPZenritoAdsController.placement);

						utmContent = "utm_content=" + TextUtils.join("||", keys);
						referrer += "&" + utmContent;
					}
					
					if (adMetadata.has("campaign_id") && adMetadata.has("creative_id")) {
						utmCampaign = "utm_campaign=" + adMetadata.getString("campaign_id") + "_" + adMetadata.getString("creative_id");
						referrer += "&" + utmCampaign;
					}
					
					// Encoding makes the whole referrer one query value, so its own & and = do not
					// become separate parameters of the store URL; the one-argument encode uses
					// the platform default charset.
					url = url + "&referrer=" + URLEncoder.encode(referrer);

					Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					context.startActivity(in);

					// This path finishes the activity directly rather than through its close
					// method, so no close event is reported and the static metadata fields keep
					// their values. The Activity cast fails for a non-Activity context; by then
					// the store has already opened, so the click is not reported.
					onAdClicked(placement);
					((Activity) context).finish();
					onAdClosed(placement);
					
					RequestParams params = new RequestParams();
					Context applicationContext = context.getApplicationContext();
					params.put("source_app", applicationContext.getPackageName());
					// Any missing key throws here, after navigation, and only the click report is
					// lost.
					params.put("target_app", adMetadata.getString("package_name"));
					params.put("campaign_id", adMetadata.getString("campaign_id"));
					params.put("creative_id", adMetadata.getString("creative_id"));
					params.put("impression_id", adMetadata.getString("impression_id"));
					params.put("type", AD_TYPE.STATIC_INTERSTITIAL.toString());
					
					GOPZenritoAdsEventsManager.reportClick(params, applicationContext, PROVIDER);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Resize ad element and place it in the right location when after the asset has been loaded
	 * @param context
	 * @param adImageView
	 * @param closeButtonView
	 * @param adLoadedListener
	 */
	private static void onAssetDisplayed(final Context context, final ImageView adImageView, final ImageView closeButtonView, final OnAdLoadedListener adLoadedListener) {
		// Because the test is >= rather than ==, any callback past the second runs the sizing
		// again and calls onAdLoaded again.
		assetsLoadedAmount++;
		if (assetsLoadedAmount >= assetsToLoad) {
			// Asset has been loaded, configure size and position of the close button here 
			displayingAdMetadata = nextAdMetadata;
			BitmapDrawable d = ((BitmapDrawable)closeButtonView.getDrawable());
			int w = adImageView.getWidth();
			int h = adImageView.getHeight();
			// Before layout the view reports zero size, so the whole display size is used for the
			// percentages instead.
			if (w == 0 || h == 0) {
				// View not measured yet, fall back to the display size
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
				Display display = wm.getDefaultDisplay();
				// Display.getSize exists only from this API level; older devices use the
				// deprecated getters.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					Point size = new Point();
					display.getSize(size);
					w = size.x; 
					h = size.y;
				} else {
					w = display.getWidth(); 
					h = display.getHeight();
				}
			}
			final JSONObject adMetadata = displayingAdMetadata;
			// The 0.2 default remains only if reading the first key of a branch fails; a missing
			// key gives 0.15 in portrait or 0.08 in landscape.
			double widthPrecentage = 0.2;
			double vMarginPrecentage = 0;
			double hMarginPrecentage = 0;
			try {
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					widthPrecentage = (adMetadata.has("static_close_button_width_portrait") ? adMetadata.getDouble("static_close_button_width_portrait") : 0.15);
					vMarginPrecentage = (adMetadata.has("static_close_button_margin_top_portrait") ? adMetadata.getDouble("static_close_button_margin_top_portrait") : 0);
					hMarginPrecentage = (adMetadata.has("static_close_button_margin_right_portrait") ? adMetadata.getDouble("static_close_button_margin_right_portrait") : 0);
				} else {
					widthPrecentage = (adMetadata.has("static_close_button_width_landscape") ? adMetadata.getDouble("static_close_button_width_landscape") : 0.08);
					vMarginPrecentage = (adMetadata.has("static_close_button_margin_top_landscape") ? adMetadata.getDouble("static_close_button_margin_top_landscape") : 0);
					hMarginPrecentage = (adMetadata.has("static_close_button_margin_right_landscape") ? adMetadata.getDouble("static_close_button_margin_right_landscape") : 0);
				}
			} catch (Exception e) {
				Log.e(TAG,"ERROR PARSING adJson");
			}

			// Example: a 1080 px wide portrait view at 0.15 gives 162 px, about 9.8 mm at 420
			// xdpi, which is kept. A 2560 px landscape view at 0.08 gives 205 px, about 32.5 mm at
			// 160 xdpi, which is capped to 18 mm, about 113 px.
			int width = (int) (Math.round(w * widthPrecentage));
            //Limit the size of close button
            double inches = width / context.getApplicationContext().getResources().getDisplayMetrics().xdpi;
            double mm = inches * 25.4f;
            if (mm > 18) { 
            	//change to value in px container 18 mm relative to current screen density
            	width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 18, context.getApplicationContext().getResources().getDisplayMetrics()));
            }
			int height = width; 
			// Without a bitmap the button stays square.
			if (d != null && d.getBitmap() != null) {
				// Height keeps the button bitmap's aspect ratio at the final, possibly capped, width.
				height = (int) (Math.round(((double) width / d.getBitmap().getWidth()) * d.getBitmap().getHeight()));
			}
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height); 
			layoutParams.addRule(RelativeLayout.ALIGN_RIGHT,R.id.adImageView); 
			layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.adImageView);

			// The margin fractions place the button's center, so half the button size is
			// subtracted. Example: h = 1920, top 0.05 and height 162 give 96 - 81 = 15 px.
			// Negative results are clamped to zero, which keeps the button inside the top-right
			// corner.
			int vMargin = (int) (h * vMarginPrecentage - height * 0.5);
			if (vMargin < 0) {
				vMargin = 0;
			}
			int hMargin = (int) (w * hMarginPrecentage - width * 0.5);
			if (hMargin < 0) {
				hMargin = 0;
			}
			// Margins are set only when at least one is positive; otherwise the layout params keep
			// their default margins.
			if (vMargin > 0 || hMargin > 0) {
				layoutParams.setMargins(0,vMargin,hMargin,0);
			}
			closeButtonView.setLayoutParams(layoutParams);
			closeButtonView.setVisibility(View.VISIBLE);
			// Called only after the button is sized and visible, so the activity hides its
			// progress bar only once the ad is complete.
			adLoadedListener.onAdLoaded();
		}
	}

	//------------- ========= Status Listener =============---------------------
	public interface OnAdLoadedListener {
		abstract void onAdLoaded();
	}

	/**
	 * onAdReady follows the asset download and onAdStarted the first display. Errors raised while
	 * requesting or loading assets carry an empty placement.
	 */
	public interface OnStatusListener {
		abstract void onAdReady();
		abstract void onAdStarted(final String placement);
		abstract void onAdClicked(final String placement);
		abstract void onAdClosed(final String placement);
		abstract void onAdError(final String placement, final String error);
	}

	/**
	 * One static listener serves every request and is replaced by each call; passing null silences
	 * all callbacks.
	 */
	public static void setOnStatusListener(final OnStatusListener listener) {
		onStatusListener = listener;
	}

	public static void onAdReady() {
		if (onStatusListener != null) {
			onStatusListener.onAdReady();
		}
	}
	
	public static void onAdClicked(final String placement) {
		if (onStatusListener != null) {
			onStatusListener.onAdClicked(placement);
		}
	}
	
	public static void onAdClosed(final String placement) {
		if (onStatusListener != null) {
			onStatusListener.onAdClosed(placement);
		}
	}
	
	public static void onAdError(final String placement, final String error) {
		if (onStatusListener != null) {
			onStatusListener.onAdError(placement, error);
		}
	}
	
	public static void onAdStarted(final String placement) {
		try {
			// Recording one use here is what requestAd compares against frequency_cap. A failure
			// is ignored, so the listener is still told that the ad started.
			Tools.addAppFrequencyCapUsage(currentContext, displayingAdMetadata.getString("campaign_id") ); 
		} catch (Exception e) {
		}
		if (onStatusListener != null) {
			onStatusListener.onAdStarted(placement);
		}
	}
	
	//------------- ---------------- ---------------------
	
	public static void init(Context context) {
		init(context, false);
	}
	
	public static void init(Context context, boolean isDebug) {
		Log.w("GOPZenritoAdsControlle", "init");
		// The return value is unused; the call only opens the ZenritoAds preferences file.
		context.getSharedPreferences("ZenritoAds", Context.MODE_PRIVATE);
		// Clearing ads makes requestAd return early until the campaign list is filled again.
		ads = null;
		Tools.isDebug = isDebug;
		// Feeds Tools.installedApps, which requestAd uses to skip campaigns whose app is already
		// installed.
		Tools.storeInstalledApps(context);
		Tools.storeAdvertisingId(context, null);
	}
	
	private interface onAdMetadataLoaderListener {
		abstract void onAdMetadataLoaded(JSONObject metaData);
	}
}
