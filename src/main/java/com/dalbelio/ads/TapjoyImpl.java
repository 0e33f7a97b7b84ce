/*
 * Connects an ad manager to the Tapjoy SDK and exposes an offer wall, a preloaded video
 * interstitial and a Tap Points balance through the AdBase interface. The constructor starts the
 * connection. connectSuccess then builds the "button_press" event, whose callbacks keep
 * hasInterstitial current and rebuild the event after each showing. Point totals arrive
 * asynchronously: getTapPoints requests are sent after connecting, after the offer wall opens,
 * after a video completes and after a view closes, and each reply lands in getUpdatePoints, which
 * moves the local AdBase balance toward the server figure. The shouldTransition flag links showAd
 * and showInterstitial to the lifecycle methods, so leaving the app for a Tapjoy screen does not
 * end the Tapjoy session.
 */
package com.dalbelio.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.dalbelio.iad.IAdsManager;
import com.tapjoy.TJError;
import com.tapjoy.TJEvent;
import com.tapjoy.TJEventCallback;
import com.tapjoy.TJEventRequest;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoyOffersNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyVideoNotifier;
import com.tapjoy.TapjoyViewNotifier;

import java.util.Hashtable;

public class TapjoyImpl extends AdBase implements TapjoyConnectNotifier,
		TapjoyVideoNotifier, TapjoyNotifier, TapjoyViewNotifier,
		TapjoyOffersNotifier {

	private static final String TAG = TapjoyImpl.class.getSimpleName();

	public TapjoyImpl(Activity ctx, IAdsManager listener, String appID,
			String secretKey) {
		super(ctx, listener, TAG);
		log("TapjoyImpl " + appID);


		Hashtable<String, String> flags = new Hashtable<String, String>();
		flags.put("enable_logging", "false");

		// The connection is asynchronous and reports to connectSuccess or connectFail. The
		// getTapjoyConnectInstance calls below depend on the instance this request sets up, so
		// they must stay after it.
		TapjoyConnect.requestTapjoyConnect(m_context, appID, secretKey, flags,this);
		TapjoyConnect.getTapjoyConnectInstance().setVideoNotifier(this);
		TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(this);
		// Asks for the current balance at startup; the answer arrives in getUpdatePoints.
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);

	}

	/**
	 * Set when this class opens a Tapjoy screen. It makes the next onPause skip appPause and the
	 * next onResume skip appResume, and onResume then clears it, so a trip into the offer wall or
	 * a video stays inside one session.
	 */
	private boolean shouldTransition;

	@Override
	public void onResume() {
		// Display ad auto-refresh is switched on at every resume and off at every pause, whether
		// or not the session calls are skipped.
		TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(true);
		if (shouldTransition) {
			shouldTransition = false;
		} else {
			TapjoyConnect.getTapjoyConnectInstance().appResume();
			log("Start of Tapjoy session");
		}

	}

	@Override
	public void onPause() {
		TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(
				false);
		if (!shouldTransition) {
			TapjoyConnect.getTapjoyConnectInstance().appPause();
			log("End of Tapjoy session");
		}
	}

	@Override
	public void onDestroy() {
		TapjoyConnect.getTapjoyConnectInstance().sendShutDownEvent();
	}

	// /////////////////////////////////////////////////////////
	// Offer wall
	// /////////////////////////////////////////////////////////

	@Override
	public void showAd(String bonusAd) {
		log("showOffers bonusAd=" + bonusAd);
		// The offer wall reports a successful launch to getOffersResponse. The flag is set right
		// after the call so that the pause the wall causes is not treated as leaving the app. The
		// bonusAd argument is only logged.
		TapjoyConnect.getTapjoyConnectInstance().showOffers(this);
		shouldTransition = true;
	}

	@Override
	public boolean hasOffer() {
		// Reports the offer wall as always available; nothing here checks whether the connection
		// succeeded.
		return true;
	}

	// /////////////////////////////////////////////////////////
	// Interstitial
	// /////////////////////////////////////////////////////////

	@Override
	public void showInterstitial(String bonusId) {
		log("showInterstitial bonusId=" + bonusId);
		// Shows nothing unless connectSuccess has built the event and its preloaded content is
		// ready. The listener is notified with code 4 before the content starts.
		if (directPlayEvent != null && directPlayEvent.isContentReady()) {
			m_listener.notify(4, "tapjoy");
			directPlayEvent.showContent();
			shouldTransition = true;
		}
	}

	@Override
	public boolean hasInterstitial() {
		// Holds the value set by the latest send-completion callback, or false after connectFail.
		return hasInterstitial;
	}

	// /////////////////////////////////////////////////////////
	// Points
	// /////////////////////////////////////////////////////////

	@Override
	public int getPoints(String bonusId) {
		// getTapPoints is asynchronous, so the value returned here is the balance held before this
		// refresh. The new total is applied later in getUpdatePoints.
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
		return getPoints_();

	}

	void addPoints(int p) {
		addPoints_(p);
		log("addPoints p=" + p);
	}

	@Override
	public void spendPoints(String bonusId) {
		// Spends the entire local balance from getPoints_ on the server; bonusId plays no part.
		TapjoyConnect
				.getTapjoyConnectInstance()
				.spendTapPoints(getPoints_(), new TapjoySpendPointsNotifier() {

					@Override
					public void getSpendPointsResponseFailed(
							final String error) {
						log("getSpendPointsResponseFailed error=" + error);

					}

					@Override
					public void getSpendPointsResponse(String currencyName,
							int pointTotal) {
						if (pointTotal > 0) {
							log("getSpendPointsResponse  ERROR !!!!!!!! ");
						}
						log("getSpendPointsResponse currencyName=" + currencyName
								+ " pointTotal=" + pointTotal);
						// On success, the local balance goes through spendPoints_ and then
						// addPoints with pointTotal, which is the server balance left after
						// spending.
						spendPoints_();
						addPoints(pointTotal);

					}
				});
	}

	// /////////////////////////////////////////////////////////
	// TapjoyConnectNotifier realization
	// /////////////////////////////////////////////////////////

	@Override
	public void connectFail() {
		log("Connect Fail");
		hasInterstitial = false;
	}

	@Override
	public void connectSuccess() {
		log("Connect Success");
		// The video event is only built once the connection has succeeded.
		CreateVideoUnit();
	}

	// /////////////////////////////////////////////////////////
	// Video
	// /////////////////////////////////////////////////////////

	TJEvent directPlayEvent = null;
	TJEvent replace_Video_Event = null;
	boolean hasInterstitial = false;

	/**
	 * Builds and preloads the "button_press" event. Its callbacks set hasInterstitial when the
	 * send completes and build a new event after the content is dismissed, so a fresh instance is
	 * waiting for the next showInterstitial.
	 */
	private void CreateVideoUnit() {
		/*
		 * initialize the TJEvent
		 */
		directPlayEvent = new TJEvent(m_context, "button_press",
				new TJEventCallback() {

					@Override
					public void contentDidDisappear(TJEvent event) {
						log("Tapjoy direct play content did disappear");
						// create another content event so user can view
						// additional video ads
						CreateVideoUnit();
					}

					@Override
					public void contentIsReady(TJEvent event, int status) {
						Log.i(TAG, "Tapjoy direct play content is ready");
						switch (status) {
						default:
							break;
						}

					}

					@Override
					public void contentDidShow(TJEvent event) {
						log("Tapjoy direct play content did show");

					}

					@Override
					public void didRequestAction(TJEvent content,
							TJEventRequest request) {

					}

					@Override
					public void sendEventCompleted(TJEvent event,
							boolean contentAvailable) {
						// hasInterstitial follows the latest send result, so it turns false if a
						// rebuilt event comes back with no content.
						hasInterstitial = contentAvailable;
						log("Tapjoy send event 'video_unit' completed, contentAvailable: "
								+ contentAvailable);
					}

					@Override
					public void sendEventFail(TJEvent event, TJError error) {
						log("Tapjoy send event 'video_unit' failed with error: "
								+ error.message);
					}
				});
		directPlayEvent.enablePreload(true);
		// send requests content; the result comes back in sendEventCompleted or sendEventFail.
		directPlayEvent.send();

	}

	// creates a replaceable content event

	private void CreateReplaceVideoUnit() {
		// Builds the "test_unit" event. Its completion also refreshes the points balance, and its
		// dismissal rebuilds the event.
		replace_Video_Event = new TJEvent(m_context, "test_unit",
				new TJEventCallback() {

					// event completed, was content available to be shown?
					@Override
					public void sendEventCompleted(TJEvent event,
							boolean contentAvailable) {
						hasInterstitial = contentAvailable;
						log("Tapjoy send event 'test_unit' completed, contentAvailable: "
								+ contentAvailable);
						TapjoyConnect.getTapjoyConnectInstance().getTapPoints(
								TapjoyImpl.this);
					}

					// 'test_unit' failed with error
					@Override
					public void sendEventFail(TJEvent event, TJError error) {
					}

					// content did show
					@Override
					public void contentDidShow(TJEvent event) {

					}

					// content did disappear
					@Override
					public void contentDidDisappear(TJEvent event) {
						CreateReplaceVideoUnit();
					}

					// cache status for content
					@Override
					public void contentIsReady(TJEvent event, int status) {
						switch (status) {
						default:
							break;
						}
					}

					// Got Action Callback
					@Override
					public void didRequestAction(TJEvent content,
							TJEventRequest request) {
						// restart the activity
						Intent mIntent = new Intent(m_context, TapjoyImpl.class);
						// CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the
						// target instead of stacking a new one.
						mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						m_context.startActivity(mIntent);
						// display request's action data
						String message = "Type: " + request.type
								+ ", Identifier: " + request.identifier
								+ ", Quantity: " + request.quantity + "";
						AlertDialog d = new AlertDialog.Builder(
								m_context)
								.setTitle("Got Action Callback")
								.setMessage(message)
								.setPositiveButton("Okay",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
												// Dismissing the dialog notifies the listener with
												// code 4.
												m_listener
														.notify(4,
																"tapjoy");
											}
										}).create();
						d.show();
						// let tapjoy know we have completed the action
						request.callback.completed();
					}
				});
		replace_Video_Event.enablePreload(true);
		replace_Video_Event.send();
	}

	// /////////////////////////////////////////////////////////
	// TapjoyVideoNotifier realization
	// /////////////////////////////////////////////////////////

	@Override
	public void videoStart() {
		Log.i(TAG, "video has started");
	}

	@Override
	public void videoError(int statusCode) {
		Log.i(TAG, "there was an error with the video: " + statusCode);
	}

	@Override
	public void videoComplete() {
		Log.i(TAG, "video has completed");
		// A finished video may have earned points, so the balance is requested again.
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
	}

	// /////////////////////////////////////////////////////////
	// TapjoyNotifier realization
	// /////////////////////////////////////////////////////////

	/**
	 * Callback after successfully retrieving the available Tap Point total.
	 */
	@Override
	public void getUpdatePoints(final String currencyName,
			final int pointTotal) {

		log("currencyName: " + currencyName);
		log("pointTotal: " + pointTotal);

		// Compares the local balance with the server total. With local 10 and server 15, it calls
		// spendPoints_, then addPoints(15), then notifies "bonus_tapjoy". With 15 and 15, it only
		// notifies. With local 20 and server 5, it calls spendPoints_ and addPoints(5) without
		// notifying.
		int curr_point = getPoints_();

		if(curr_point < pointTotal){
			spendPoints_();
			addPoints(pointTotal);
			m_listener.notify(1, "bonus_tapjoy");
		}
		else if(curr_point == pointTotal)
		{
			m_listener.notify(1, "bonus_tapjoy");
		}
		else
		{
			spendPoints_();
			addPoints(pointTotal);
		}
	}

	@Override
	public void getUpdatePointsFailed(String error) {
		log("getTapPoints error: " + error);
	}

	// /////////////////////////////////////////////////////////
	// TapjoyOffersNotifier realization
	// /////////////////////////////////////////////////////////
	/**
	 * Callback for when the offer wall was successfully launched.
	 * 
	 */
	@Override
	public void getOffersResponse() {
		log("getOffersResponse = showOffers succeeded");
		// Once the wall opens, points are requested; viewDidClose requests them again when it
		// closes.
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
	}

	/**
	 * Callback for when the offer wall was not successfully launched.
	 * 
	 * @param error
	 *            Provides an error message for the failure.
	 */
	@Override
	public void getOffersResponseFailed(final String error) {
		log("getOffersResponseFailed = showOffers  error=" + error);
	}

	@Override
	public void viewDidClose(int viewType) {
		log(getViewName(viewType) + " viewDidClose");
		// Any Tapjoy view closing triggers a refresh, which picks up points earned inside it.
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);

	}

	@Override
	public void viewDidOpen(int viewType) {
		log(getViewName(viewType) + " viewDidOpen");

	}

	@Override
	public void viewWillClose(int viewType) {
		log(getViewName(viewType) + " viewWillClose");
	}

	@Override
	public void viewWillOpen(int viewType) {
		log(getViewName(viewType) + " viewWillOpen");
	}

	private String getViewName(int type) {
		String name;
		// Maps the SDK's view type codes to log labels; unknown codes keep their number in the
		// label.
		switch (type) {
		case 1:
			name = "fullscreen ad";
			break;
		case 0:
			name = "offer wall ad";
			break;
		case 3:
			name = "video ad";
			break;
		case 4:
			name = "event";
			break;
		default:
			name = "undefined type: " + type;
		}
		return name;
	}

}
