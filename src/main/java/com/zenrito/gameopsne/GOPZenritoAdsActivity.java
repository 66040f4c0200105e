package com.zenrito.gameopsne;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class GOPZenritoAdsActivity extends Activity {

	private static final String TAG = "GOPZenritoAdsActivity";
	private boolean impressionReported = false;
	private String placement = "";
	private String gamePlacementTestId = "";

	/**
	 * Touch coordinates are view-relative; true means the touch landed on a fully transparent
	 * pixel of the ad image.
	 */
	private boolean checkPixelTransparent(final ImageView imgV, int x, int y) 
	{
		int pixel = getScaledImageTouchedPixel(imgV, x, y);
		// The signed shift keeps the sign bit, so an opaque pixel gives -1 rather than 255; only
		// zero alpha counts as transparent, and that test is unaffected.
		int alpha = (pixel & 0xFF000000) >> 24;
		return alpha == 0;
	}   

	
	/**
	 * @return
	 *  the pixel color covered by x,y of drawable within imageView using its scale type matrix.
	 */
	private int getScaledImageTouchedPixel(final ImageView imgV, int x, int y) 
	{
		// touched corodinates
		float[] pts = new float[] { x, y };

		// get the image matrix, and inverse to map screen coord back to 
		// untransformed image
		Matrix m = new Matrix();
		// Inverting the image matrix maps view coordinates back into bitmap space, so scale and
		// offset from the scale type are undone before sampling.
		imgV.getImageMatrix().invert(m);

		// map our touched coord onto the imagematrix
		m.mapPoints(pts);

		// cast coords as ints so we can access bitmap pixel
		int pxX = (int) pts[0];
		int pxY = (int) pts[1];

		// unless something weird has happened chances are we should be 
		// fine here.  Image coordinates are zero based
		// gaurd against out of bounds errors on the x axis
		if (pxX < 0) {
			// Touches in the letterbox area outside the bitmap map to negative or oversized
			// coordinates; clamping samples the nearest edge pixel instead of throwing.
			pxX = 0;
		} else if (pxX > ((BitmapDrawable)imgV.getDrawable()).getBitmap().getWidth() - 1) {
			pxX = ((BitmapDrawable)imgV.getDrawable()).getBitmap().getWidth() - 1;
		} 

		// guard against out of bounds errors on the y axis
		if (pxY < 0) {
			pxY = 0;
		} else if (pxY > ((BitmapDrawable)imgV.getDrawable()).getBitmap().getHeight() - 1) {
			pxY = ((BitmapDrawable)imgV.getDrawable()).getBitmap().getHeight() - 1;
		}

		// Get the actual pixel location of the image drawable, need to cast
		// it to a BitmapDrawable as the ImageView src can be assigned any
		// drawable, in our case it will be a Bitmap
		return ((BitmapDrawable)imgV.getDrawable()).getBitmap().getPixel(pxX, pxY);
	}

	/**
	 * Reports the close with the given method, clears both ad slots and finishes; a failed report
	 * never stops the activity from closing.
	 */
	public void close(final String method) {
		try {
			final JSONObject adMetadata = GOPZenritoAdsController.displayingAdMetadata;
			final RequestParams params = new RequestParams();

			Context context = getApplicationContext();
			params.put("source_app", context.getPackageName());
			// displayingAdMetadata is set only once both images have loaded, so a close before
			// that fails here and skips the report.
			params.put("target_app", adMetadata.getString("package_name"));
			params.put("campaign_id", adMetadata.getString("campaign_id"));
			params.put("creative_id", adMetadata.getString("creative_id"));
			params.put("impression_id", adMetadata.getString("impression_id"));
			params.put("type", GOPZenritoAdsController.AD_TYPE.STATIC_INTERSTITIAL.toString());
			params.put("method", method);
			params.put("placement", placement);
			params.put("game_placement_test_id", gamePlacementTestId);
			
			GOPZenritoAdsEventsManager.reportClose(params, context,GOPZenritoAdsController.PROVIDER);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Clearing nextAdMetadata means a new requestAd is needed before openAdActivity can show
		// another ad.
		GOPZenritoAdsController.nextAdMetadata = null;
		GOPZenritoAdsController.displayingAdMetadata = null;
		finish();
		GOPZenritoAdsController.onAdClosed(placement);
	}

	@Override
	public void onBackPressed() {
		close("back_button");
		// The activity is already finishing here, so the default back handling only repeats the
		// finish.
		super.onBackPressed();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_interstitial);

		View mainLayout = findViewById(R.id.crossPromotionLayout);

		final View closeBtn = findViewById(R.id.closeAdBtn);
		final View adImageView = findViewById(R.id.adImageView);

		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				close("close_button");
			}
		});

		adImageView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				boolean res = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ImageView imageView = (ImageView) v;
					// Touches before the image has loaded are consumed without closing, so the
					// layout listener underneath does not close the ad.
					if (v == null || imageView.getDrawable() == null) {
						res = true;
					} else if (checkPixelTransparent(imageView, (int)event.getX(), (int)event.getY())) {
						close("empty_pixel");
						// Returning true on a transparent pixel stops the event reaching the
						// layout, which would otherwise report a second close.
						res = true;
					}
				}
				
				// Returning false on opaque pixels lets the touch become a click, handled by the
				// click listener that opens the store.
				return res;
			}
		});

		mainLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Any touch-down that reaches the layout, outside both the image and the close
					// button, closes the ad.
					close("empty_pixel");
				}
				
				return false;
			}
		});

		// The extras come from openAdActivity; starting this activity without them throws here.
		placement = getIntent().getExtras().getString("placement");
		gamePlacementTestId = getIntent().getExtras().getString("game_placement_test_id");

		GOPZenritoAdsController.setAdImages(this, findViewById(R.id.adImageView), findViewById(R.id.closeAdBtn), placement, new GOPZenritoAdsController.OnAdLoadedListener() {
			
			@Override
			public void onAdLoaded() {
				findViewById(R.id.progress_bar).setVisibility(View.GONE);
				
				// After a recreation such as rotation, the saved flag stops a second impression
				// report and a second frequency-cap count.
				if (savedInstanceState == null || savedInstanceState.getBoolean("impressionReported", false) == false) {
					GOPZenritoAdsController.reportImpression(GOPZenritoAdsActivity.this);
					GOPZenritoAdsController.onAdStarted(placement);
				}
				impressionReported = true;
			}
		});
		
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.d(TAG,"save impressionReported " + impressionReported);
		// Saved so that onCreate after recreation can tell the impression was already reported.
		savedInstanceState.putBoolean("impressionReported", impressionReported);
	};

}
