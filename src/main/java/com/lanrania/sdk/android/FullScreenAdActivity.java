/*
 * Shows a full-screen interstitial ad image over a translucent backdrop, and closes it on a
 * click-through, the close button, a countdown, or when the screen stops. onCreate reads the
 * offer, config, listener and requested orientation from the launching Intent, then builds views
 * whose image container is not yet attached. The first accelerometer reading that matches a
 * direction runs AdOrientation. AdOrientation picks a bitmap rotation and a close-button corner,
 * attaches the views and requests the ad image. The image response starts the timer, rotates and
 * shows the bitmap, reports the impression and fades in the close button. onDestroy cancels
 * outstanding work, tells the static listener the ad ended and recycles the bitmaps.
 */
package com.lanrania.sdk.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.lanrania.sdk.android.precache.SSAImageLoader;
import com.lanrania.sdk.data.Config;
import com.lanrania.sdk.data.Interstitial;
import com.lanrania.sdk.data.Offer;
import com.lanrania.sdk.volley.Request;
import com.lanrania.sdk.volley.RequestQueue;
import com.lanrania.sdk.volley.Response;
import com.lanrania.sdk.volley.VolleyError;
import com.lanrania.sdk.volley.VolleyErrorHelper;
import com.lanrania.sdk.volley.toolbox.ImageLoader;
import com.lanrania.sdk.volley.toolbox.ImageLoader.ImageContainer;
import com.lanrania.sdk.volley.toolbox.ImageLoader.ImageListener;
import com.lanrania.sdk.volley.toolbox.JsonObjectRequest;
import com.lanrania.sdk.volley.toolbox.Volley;

import org.json.JSONObject;

/**
 * 
 * The activity for the SSA Interstitial Unit
 * 
 */
public class FullScreenAdActivity extends Activity implements
		SensorEventListener {

	private final String TAG = "FullScreenAdActivity";
	/**
	 * Static, so it is shared by every instance and outlives the activity; it is set either by
	 * setOnInterstitialActionListener or from the Intent in getBundleParameters, and the later
	 * call wins.
	 */
	private static OnInterstitialActionListener mListener;

	// bundle params
	public static final String SERIALIZABLE_LISTENER = "serializable_listener";
	public static final String PARCEL_OFFER = "parcel_offer";
	public static final String PARCEL_CONFIG = "parcel_config";
	public static final String ORIENTATION = "orientation";
	public static final String AD_IMAGE_URL = "ad_image_url";
	public static final String LANDING_PAGE_URL = "landing_page_url";
	public static final String CLOSE_BUTTON_URL = "close_button_url";
	public static final String CLOSING_TIME = "closing_time";

	// layout
	private RelativeLayout mRelativeLayout;
	private RelativeLayout mImageRelativeLayout;

	// image
	private ImageView mAdImageView;
	private ImageLoader imageLoader;
	// The impression request's queue, stopped at onDestroy.
	private RequestQueue mRequestQueue;
	/**
	 * URLs default to empty strings and are replaced only when the offer or config extra is
	 * present.
	 */
	private String mAdImageUrl = "";
	private String mCloseButtonUrl = "";
	private String mLandingPageUrl = "";
	private String mImpressionUrl = "";
	private ImageView mCloseButton;

	// timer
	private long mClosingTime;
	/**
	 * Created on the first image response when mClosingTime is positive, and it stays non-null
	 * afterwards, so later responses never start a second timer.
	 */
	private AdCountDownTimer mAdCountDownTimer;

	// activity
	private Activity mActivity;

	// device
	private float mDensity;
	private int mDeviceWidht;
	private int mDeviceHight;

	// offer & config
	private Offer mOffer;
	private Config mConfig;

	// orientation
	private boolean mShowClosingButton = false;
	private boolean isLandscape = false;
	private boolean isPreCahce = false;
	private boolean isImageClicked = false;
	private static final String LANDSCAPE = "landscape";
	/**
	 * Ad size in dp from the offer's Interstitial; initViews multiplies it by density, e.g.
	 * 320x480 at density 1.5 gives 480x720 px.
	 */
	private int mWidth;
	private int mHeight;
	private int mCloseButtonWidth;
	private int mCloseButtonHeight;
	/**
	 * Close button size converted from the config's dp values in onCreate, e.g. 30 dp at density
	 * 2.0 gives 60 px; it is zero when no config extra was passed.
	 */
	private int buttonWidthPx;
	private int buttonHeightPx;

	// sensor
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private OnOrientationSetListener mOrientationListener;
	/**
	 * Direction code of the last matched accelerometer reading; it is 0 until the first match, and
	 * onSensorChanged uses that to drop the orientation listener.
	 */
	private int mOrientation;
	/**
	 * Rotation applied to the ad bitmap; AdOrientation sets it before requesting the image, and it
	 * stays 0 if no reading has matched.
	 */
	private int mDegrees = 0;

	/**
	 * Directions passed from onSensorChanged to the orientation listener.
	 */
	public static enum Orientation {
		Up, UpSideDown, Left, Right
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which runs in initViews, so
		// this has to stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mActivity = this;

		// getting device data
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		mDensity = displaymetrics.density;
		mDeviceWidht = displaymetrics.widthPixels;
		mDeviceHight = displaymetrics.heightPixels;

		// Runs before the size conversion and initViews because both read values set here:
		// close-button dimensions, ad size, isLandscape and the requested orientation.
		getBundleParameters(getIntent()); // get bundle parameters

		buttonWidthPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, mCloseButtonWidth, getResources()
						.getDisplayMetrics());

		buttonHeightPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, mCloseButtonHeight, getResources()
						.getDisplayMetrics());

		initViews();

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		// Only the sensor is looked up here; registration happens in onResume, and the ad image is
		// requested only after a reading reaches AdOrientation.
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// set orientation listener
		setOnOrientationSetListener(new AdOrientation());
	}

	/**
	 * Builds the view tree but attaches only the outer layout; the image container, ad image and
	 * close button are added later by AdOrientation once a rotation is known.
	 */
	private void initViews() {

		// set container layout
		int imageMarginSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, mCloseButtonWidth / 2, getResources()
						.getDisplayMetrics());

		mRelativeLayout = new RelativeLayout(this);
		mRelativeLayout.setBackgroundColor(Color.parseColor("#AA000000"));
		LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mRelativeLayout.setLayoutParams(mainLayoutParams);

		mImageRelativeLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mImageRelativeLayout.setLayoutParams(rlLayoutParams);
		mImageRelativeLayout.setVisibility(View.VISIBLE);

		// set image
		mAdImageView = new ImageView(this);
		// AdOrientation aligns the close button to the view with id 1, so this id and those rules
		// must change together.
		mAdImageView.setId(1);
		mAdImageView.setOnClickListener(new AdImageClickListener());
		mAdImageView.setScaleType(ScaleType.FIT_XY);

		float scaledWidth = (mWidth * mDensity);
		float scaledHeight = (mHeight * mDensity);

		// swap dimensions when the ad orientation differs from the requested one
		if ((isLandscape && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) || (!isLandscape && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) {
			// Reached when the config's landscape flag disagrees with the requested orientation,
			// where AdOrientation always rotates by a quarter turn; e.g. a 480x320 dp landscape ad
			// at density 1 in a portrait request gets a 320x480 px view.
			float temp = scaledWidth;
			scaledWidth = scaledHeight;
			scaledHeight = temp;
		}

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				(int) (scaledWidth), (int) (scaledHeight));

		// Padding on every side is half the close button width in dp, using integer division, e.g.
		// width 30 gives 15 dp, which is 30 px at density 2.0; FIT_XY stretches the bitmap into
		// what remains.
		mAdImageView.setPadding(imageMarginSize, imageMarginSize,
				imageMarginSize, imageMarginSize);
		mAdImageView.setLayoutParams(layoutParams);

		// set close layout
		mCloseButton = new ImageView(this);
		// Stays hidden and disabled until the ad image's fade-in ends.
		mCloseButton.setVisibility(View.INVISIBLE);
		mCloseButton.setEnabled(false);
		mCloseButton.setOnClickListener(new CloseButtonClickListener());

		setContentView(mRelativeLayout, mainLayoutParams);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen ends the ad for good, which also leads to onDestroy and the end
		// callback.
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with registration in onResume, so readings arrive only while the activity is in
		// the foreground.
		mSensorManager.unregisterListener(FullScreenAdActivity.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSensorManager.registerListener(FullScreenAdActivity.this, mSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	// click listener for ad image
	private class AdImageClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			// Guards against a second tap launching the landing page twice before finish takes
			// effect.
			if (!isImageClicked) {
				isImageClicked = true;
				Logger.i("FullScreenAdActivity", "onClick");

				// Opens the offer's click URL with whatever app handles ACTION_VIEW, then closes
				// the ad.
				Uri uri = Uri.parse(mLandingPageUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				finish();
			}
		}
	}

	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		super.overridePendingTransition(enterAnim, exitAnim);
	}

	// get bundle parameters
	private void getBundleParameters(Intent intent) {

		Bundle bundle = intent.getExtras();

		if (bundle != null) {

			// get listener
			if (bundle.containsKey(SERIALIZABLE_LISTENER)) {
				// The serialized listener replaces any static one set earlier.
				mListener = (OnInterstitialActionListener) bundle
						.getSerializable(SERIALIZABLE_LISTENER);
			}

			// get offer
			if (bundle.containsKey(PARCEL_OFFER)) {
				// The offer's Interstitial supplies the image URL, impression URL and dp size,
				// which feed the load, report and layout steps.
				mOffer = (Offer) bundle.getParcelable(PARCEL_OFFER);

				// update params
				mLandingPageUrl = mOffer.getClickUrl();
				Interstitial is = mOffer.getInterstitial();
				mAdImageUrl = is.getUrl();
				mImpressionUrl = is.getCountImpression();
				mWidth = is.getWidth();
				mHeight = is.getHeight();
			}

			// get config
			if (bundle.containsKey(PARCEL_CONFIG)) {
				mConfig = (Config) bundle.getParcelable(PARCEL_CONFIG);

				// update params
				mClosingTime = mConfig.getTimerMilliseconds();
				mShowClosingButton = mConfig.isShowX();
				mCloseButtonUrl = mConfig.getCloseButtonUrl();

				// Any orientation string other than landscape, ignoring case, leaves isLandscape
				// false.
				if (LANDSCAPE.equalsIgnoreCase(mConfig.getOrientation())) {
					isLandscape = true;
				}

				isPreCahce = mConfig.isPreCache();
				mCloseButtonUrl = mConfig.getCloseButtonUrl();
				mCloseButtonWidth = mConfig.getCloseButtonWidth();
				mCloseButtonHeight = mConfig.getCloseButtonHeight();
			}

			if (bundle.containsKey(ORIENTATION)) {
				// Any value other than Configuration.ORIENTATION_PORTRAIT requests landscape; this
				// lock is set before initViews compares against it.
				int orientation = (Integer) bundle.get(ORIENTATION);

				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// image loader listener
	private class AdImageLoaderListener implements ImageListener {

		@Override
		public void onErrorResponse(VolleyError error) {
			// A failed ad image load is reported to the listener, but the activity is not closed
			// here.
			if (mListener != null) {
				mListener
						.onInterstitialFailed(VolleyErrorHelper
								.getMessage(error));
			}
		}

		@Override
		public void onResponse(ImageContainer response, boolean isImmediate) {

			// start the timer from here
			if (mClosingTime > 0 && mAdCountDownTimer == null) {
				// Volley's ImageLoader may call onResponse first with isImmediate true and no
				// bitmap, then again with the image; the null check keeps a single timer, started
				// at the first call. Example: a 5000 ms config closes the ad about five seconds
				// later.
				mAdCountDownTimer = new AdCountDownTimer(mClosingTime, 1000);
				mAdCountDownTimer.start();
			}

			// Only a real bitmap is shown and counted as an impression; the fade below runs on
			// every call.
			if (response.getBitmap() != null) {
				try {
					responseBM = response.getBitmap();
					// Scaled to its own width and height, so the result keeps the source size.
					scaledBitmap = Bitmap.createScaledBitmap(responseBM,
							responseBM.getWidth(), responseBM.getHeight(), true);

					if (mDegrees != 0) {
						Matrix matrix = new Matrix();
						matrix.postRotate(mDegrees);
						// A quarter-turn rotation swaps the sides, e.g. 320x480 rotated by 90
						// degrees gives 480x320, which matches the view size swapped in initViews.
						rotatedBitmap = Bitmap.createBitmap(responseBM, 0, 0,
								responseBM.getWidth(), responseBM.getHeight(),
								matrix, true);

						// The unrotated copy is dropped once a distinct rotated bitmap exists; the
						// identity check avoids recycling the bitmap about to be shown.
						if (scaledBitmap != null
								&& scaledBitmap != rotatedBitmap) {
							scaledBitmap.recycle();
							scaledBitmap = null;
						}

						mAdImageView.setImageBitmap(rotatedBitmap);
					} else {

						mAdImageView.setImageBitmap(scaledBitmap);
					}

					// report impression if needed
					reportImpression(mImpressionUrl);
				} catch (Exception e) {
				}
			}
			// animate sequence
			AlphaAnimation alpha = new AlphaAnimation(0, 1);
			// The one-second fade on the ad image gates the close button, which appears only when
			// the fade ends.
			alpha.setDuration(1000); // 1 second duration
			alpha.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mAdImageView.setVisibility(View.VISIBLE);
					mCloseButton.setVisibility(View.VISIBLE);

					// Without isShowX the button becomes visible but stays disabled and gets no
					// image, so only the timer, a click-through or leaving the screen can close
					// the ad.
					if (mShowClosingButton) {
						mCloseButton.setEnabled(true);
						imageLoader.get(mCloseButtonUrl,
								new CloseImageLoaderListener());
					}
				}
			});
			mAdImageView.startAnimation(alpha);
		}
	}

	// click listener for close button
	private class CloseButtonClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {

			// finish leads to onDestroy, which reports the end to the listener.
			finish();
		}
	}

	// image loader listener
	private class CloseImageLoaderListener implements ImageListener {

		@Override
		public void onErrorResponse(VolleyError error) {

		}

		@Override
		public void onResponse(ImageContainer response, boolean isImmediate) {
			// The bitmap may be null on an immediate callback before the image arrives, which
			// clears the button image until the next call.
			mCloseButton.setImageBitmap(response.getBitmap());
		}
	}

	@Override
	protected void onDestroy() {
		// remove memory cache
		SSAImageLoader.removeCacheKey(mAdImageUrl);
		SSAImageLoader.removeCacheKey(mCloseButtonUrl);
		// cancel specific requests
		SSAImageLoader.cancelAll();
		// mRequestQueue exists only if an impression was reported; its requests are tagged with
		// this activity, so cancelAll(this) matches them before the queue stops.
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(this);
			mRequestQueue.stop();
		}

		if (mAdCountDownTimer != null) {
			mAdCountDownTimer.cancel();
		}

		if (mListener != null) {
			// Runs on every destroy path (close button, click-through, timer or onStop), including
			// after a failed load.
			mListener.onInterstitialEnd();
		}

		// Each bitmap is recycled at most once here and its field cleared; scaledBitmap is already
		// null when a rotated copy replaced it.
		if (rotatedBitmap != null) {
			rotatedBitmap.recycle();
			rotatedBitmap = null;
		}

		if (scaledBitmap != null) {
			scaledBitmap.recycle();
			scaledBitmap = null;
		}

		if (responseBM != null) {
			responseBM.recycle();
			responseBM = null;
		}

		super.onDestroy();
	}

	/**
	 * report impression
	 * 
	 */
	private void reportImpression(String url) {

		// Null or empty impression URLs send nothing.
		if (!TextUtils.isEmpty(url)) {

			// A new queue is created per call and kept in mRequestQueue so onDestroy can cancel
			// and stop it; the response body is ignored either way.
			mRequestQueue = Volley.newRequestQueue(this, null, false);
			JsonObjectRequest jsObjRequest = new JsonObjectRequest(
					Request.Method.GET, url, null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							// do nothing
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// do nothing
						}
					});

			// Tagging with the activity lets onDestroy cancel exactly these requests.
			jsObjRequest.setTag(this);
			mRequestQueue.add(jsObjRequest);
		}
	}

	// countdown timer
	private class AdCountDownTimer extends CountDownTimer {

		/**
		 * The interval only drives onTick, which does nothing, so only onFinish matters.
		 */
		public AdCountDownTimer(long millisInFuture, long coundDownInterval) {
			super(millisInFuture, coundDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			Logger.i(TAG, "Time's Up -> closing Interstitial Ad");
			// Runs once mClosingTime has elapsed since the first image response, unless onDestroy
			// cancelled the timer.
			finish();
		}

	}

	// listener for sending data to controller
	public static void setOnInterstitialActionListener(
			OnInterstitialActionListener listener) {
		// Sets the static listener shared by all instances; a listener passed in a later Intent
		// replaces it in onCreate.
		mListener = listener;
	}

	/**
	 * Receives a load-failure message from the ad image loader and an end call from onDestroy.
	 */
	public interface OnInterstitialActionListener {
		public void onInterstitialFailed(String message);

		public void onInterstitialEnd();
	}

	// Sensors

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

			// With x inside ±4 the device is near upright or inverted, and y's sign picks the
			// branch; otherwise, with y inside ±4, it lies on a side and x's sign picks left or
			// right. Example: (0.5, 9.8) gives mOrientation 6, and (9.8, 0.3) reports Left. If
			// both axes reach 4 or more, nothing is reported.
			if (event.values[0] < 4. && event.values[0] > -4.) {

				// Up Side Down
				if (event.values[1] > 0 && mOrientation != 6) {
					mOrientation = 6;
					Logger.i(TAG, "UP");

					if (mOrientationListener != null) {
						mOrientationListener.onOrientationSet(
								Orientation.UpSideDown, event);
					}

				} else if (event.values[1] < 0 && mOrientation != 3) {
					mOrientation = 3;
					Logger.i(TAG, "UP SIDE DOWN - UN-CLOCKWISE");

					if (mOrientationListener != null) {
						mOrientationListener.onOrientationSet(
								Orientation.UpSideDown, event);
					}
				}
			} else if (event.values[1] < 4. && event.values[1] > -4.) {

				// Landscape Left
				if (event.values[0] > 0 && mOrientation != 1) {
					mOrientation = 1;
					Logger.i(TAG, "LEFT");

					if (mOrientationListener != null) {
						mOrientationListener.onOrientationSet(
								Orientation.Left, event);
					}

				}
				// Landscape Right
				else if (event.values[0] < 0 && mOrientation != 8) {
					mOrientation = 8;
					Logger.i(TAG, "RIGHT");

					if (mOrientationListener != null) {
						mOrientationListener.onOrientationSet(
								Orientation.Right, event);
					}
				}
			}
		}
		// Cleared once an event has matched a direction and so run AdOrientation, so it runs at
		// most once. A second run would add mImageRelativeLayout again while it already has a
		// parent, which throws.
		if (mOrientation != 0) {
			mOrientationListener = null;
		}
	}

	/**
	 * Called from onCreate with AdOrientation; onSensorChanged clears it after the first matched
	 * reading.
	 */
	public void setOnOrientationSetListener(OnOrientationSetListener listener) {
		mOrientationListener = listener;
	}

	/**
	 * Maps the config's landscape flag, the reported direction and the requested orientation to a
	 * bitmap rotation and a close-button corner on the ad image, then attaches the views and
	 * requests the image. Example: a landscape ad, a portrait request and Left give 90 degrees and
	 * the bottom-right corner.
	 */
	private class AdOrientation implements OnOrientationSetListener {

		@Override
		public void onOrientationSet(Orientation value, SensorEvent event) {

			// Sized from the px values computed in onCreate.
			RelativeLayout.LayoutParams buttonlayoutParams = new RelativeLayout.LayoutParams(
					buttonWidthPx, buttonHeightPx);

			if (isLandscape) {
				if (value == Orientation.Left) {
					if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
						mDegrees = 90;
						buttonlayoutParams
								.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,
								1);
					} else {
						mDegrees = 0;
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,
								1);

					}

				} else if (value == Orientation.Right) {
					if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
						mDegrees = -90;
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
					} else {
						mDegrees = 180;
						buttonlayoutParams
								.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
					}

				} else if (value == Orientation.UpSideDown) {

					if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
						mDegrees = -90;
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
					} else {
						mDegrees = 0;
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,
								1);
					}
				} else {

					if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
						mDegrees = -90;
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
					} else {
						mDegrees = 270;
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);

					}
				}
			} else {
				if (value == Orientation.Left) {
					if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
						mDegrees = 0;
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,
								1);
					} else {
						mDegrees = -90;
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
					}

				} else if (value == Orientation.Right) {
					if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
						mDegrees = 0;
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,
								1);
					} else {
						mDegrees = -90;
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
					}

				} else if (value == Orientation.UpSideDown) {

					if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
						mDegrees = 0;
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,
								1);
					} else {
						mDegrees = -90;
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
					}
				} else {

					if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
						mDegrees = -90;
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
					} else {
						mDegrees = 270;
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
						buttonlayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
					}
				}
			}
			
			mCloseButton.setLayoutParams(buttonlayoutParams);
			// The image container joins the outer layout only here; the close button is added
			// after the image so it draws above it.
			mRelativeLayout.addView(mImageRelativeLayout);
			mImageRelativeLayout.addView(mAdImageView);
			mImageRelativeLayout.addView(mCloseButton);
			// mDegrees is already set, so the image response rotates by the value chosen above.
			imageLoader = SSAImageLoader.getImageLoader(mActivity);
			imageLoader.get(mAdImageUrl, new AdImageLoaderListener());
		}
	}

	/**
	 * Receives the direction and the raw event; AdOrientation reads only the direction.
	 */
	public interface OnOrientationSetListener {
		public void onOrientationSet(Orientation value, SensorEvent event);
	}
	
	 /**
	  * Owned by this activity and recycled in onDestroy: the loaded bitmap, its same-size copy and
	  * the rotated version.
	  */
	 private Bitmap responseBM;
	    private Bitmap scaledBitmap;
	    private Bitmap rotatedBitmap;
}
