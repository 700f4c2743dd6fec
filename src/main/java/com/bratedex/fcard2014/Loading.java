/*
 * Runs the loading screen: onCreate starts a worker thread that hands control to
 * FCAssetManager.checkAndInitialize, and progress and config results come back through
 * onAssetLoadingEvent and startRemoteConfigLoad. Both post Messages to the handler, which updates
 * the bar and texts or opens a dialog on the main thread. Progress reaching 100 finishes with
 * RESULT_CANCELED, while any Quit button finishes with RESULT_FIRST_USER. Retry buttons start a
 * fresh loading thread, the upgrade dialog keeps reappearing, and the back key is ignored.
 */
package com.bratedex.fcard2014;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.Settings;
import com.mobileapptracker.MobileAppTracker;

import org.OpenUDID.OpenUDID_manager;
import org.json.JSONException;
import org.json.JSONObject;

public class Loading extends Activity {
	/**
	 * PROGRESS_UPDATE is the what code for progress messages; the values from PROGRESS_ASSET_COPY
	 * on are bar percentages marking where each loading stage begins.
	 */
	static final int PROGRESS_UPDATE = 0;
	static final int PROGRESS_VIEW_SHOWN = 1;
	static final int PROGRESS_ASSET_COPY = 5;
	static final int PROGRESS_ASSET_COPY_FINISHED = 70;
	static final int PROGRESS_LOADING_REMOTE_CONFIG = 71;
	static final int PROGRESS_REMOTE_CONFIG_LOADED = 72;
	static final int PROGRESS_REMOTE_ASSET_GETVERSION =73;
	static final int PROGRESS_VERIFY_START = 74;
	static final int PROGRESS_VERIFYING = 75;
	static final int PROGRESS_VERIFY_FINISHED = 78;
	static final int PROGRESS_REMOTE_ASSET_FETCHSTART = 79;
	static final int PROGRESS_REMOTE_ASSET_FETCHING = 80;
	static final int PROGRESS_REMOTE_ASSET_FETCHING_100 = 99;
	static final int PROGRESS_REMOTE_ASSET_FETCHFINISHED = 100;
	
	
	/**
	 * Alert kinds, carried in arg1 of an ALERT message and picked apart by the handler's switch.
	 */
	static final int ALERT_MAINTENANCE = 0;
	static final int ALERT_MAINTENANCE_BREAK = 1;
	static final int ALERT_UPGRADE = 2;
	static final int ALERT_NET_ERROR = 3;
	static final int ALERT_CONFIG_FAIL = 4;
	static final int ALERT_CONFIG_ERROR = 5;
	static final int ALERT_NO_ENOUGH_SPACE = 6;
	/**
	 * What code for alert messages, told apart from PROGRESS_UPDATE (0) in handleMessage.
	 */
	static final int ALERT = 1;
	
	ProgressBar bar;
	TextView txtInfo ;
	TextView txtProgress;
	/**
	 * Replaced with a new Thread on each retry, because a Thread object can be started only once.
	 */
	Thread assetLoadingThread = null;
	
	final String tag = "loading";
	
	/**
	 * Ordered stage marks that onAssetLoadingEvent interpolates between; the config marks 71 and
	 * 72 are not in the list.
	 */
	static int[] progresses = {PROGRESS_ASSET_COPY, 
		PROGRESS_ASSET_COPY_FINISHED,
		PROGRESS_REMOTE_ASSET_GETVERSION,
		PROGRESS_VERIFY_START,
		PROGRESS_VERIFYING,
		PROGRESS_VERIFY_FINISHED, 
		PROGRESS_REMOTE_ASSET_FETCHSTART, 
		PROGRESS_REMOTE_ASSET_FETCHING, 
		PROGRESS_REMOTE_ASSET_FETCHING_100 };
	
	/**
	 * Built with the activity on the main thread, so this Handler runs its messages there and the
	 * loading thread can change widgets by posting to it.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(msg.what==PROGRESS_UPDATE){
				bar.setProgress(msg.arg1);
				String txt = String.format("%1$d%%", msg.arg1);
				txtProgress.setText(txt);
				txtInfo.setText((String)msg.obj);
				// Full progress ends the screen; onAssetLoadingEvent yields 100 only when given
				// 100 or more.
				if(msg.arg1==100)
					end();
			}else if(msg.what==ALERT){
				Z.INFO(tag,"got alert: %1$d",msg.arg1);
				switch(msg.arg1){
					case ALERT_MAINTENANCE:
						alertRetry("Maintenance", "Config Server is under maintenance");
						break;
					case ALERT_MAINTENANCE_BREAK:
						alertRetry("Maintenance Break", "Server is under maintenance. Please try again later.");
						break;
					case ALERT_UPGRADE:
						updateAlert();
						break;
					case ALERT_NET_ERROR: {
						alertRetry("Error", "Network Error, please check your network connection and retry.");
						break;
					}
					case ALERT_CONFIG_FAIL: {
						alertRetry("Load Failed", "Fail to load config files, please check your network connection and retry.");
						break;
					}
					case ALERT_CONFIG_ERROR: {
						alertRetry("Config Error", "Config contains errors, please check your network connection and retry.");
						break;
					}
					case ALERT_NO_ENOUGH_SPACE:{
						// Unlike alertRetry, this dialog offers only Quit, since retrying cannot
						// free space.
						AlertDialog.Builder builder = new AlertDialog.Builder(Loading.this);
						
						builder.setTitle("No Enough Space");
						
						builder.setMessage("The usable space of your phone is less than 80M for the game, please make some more space!");
						builder.setNeutralButton("Quit", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								fail();
							}
						});
						builder.setCancelable(false);
						AlertDialog alertDialog = builder.create();	
						alertDialog.show();

						break;
					}
					default:
						assetLoadingThread.start();
						break;
				}
			}
		}
	};
	
	
	/**
	 * Blocks entry until an update: the dialog cannot be cancelled and the back key does nothing.
	 */
	void updateAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Loading.this);
		builder.setTitle("New Version");
		builder.setMessage("A new version is available in appstore, please update before you enter the game");
		builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(FateCard.appStoreUrl);
				intent.setData(content_url);
				startActivity(intent);
				// Shows the prompt again after the store opens, so returning to the app still
				// lands on it.
				updateAlert();
			}
		});
		builder.setCancelable(false);
		final AlertDialog alertDialog = builder.create();
		// keep the dialog on screen until the user updates
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Any dismissal, including the one a button click causes, immediately shows the
				// same dialog again.
				alertDialog.dismiss();
				alertDialog.show();
			}
		});
		alertDialog.show();
	}
	
	/**
	 * Maps a stage mark plus a 0 to 1 rate within that stage onto the overall bar; anything below
	 * the first mark shows 1.
	 */
	public void onAssetLoadingEvent(int progress,float rate,String info){
		int totalProgress = 0;
		if(progress<progresses[0])
			totalProgress = 1;
		else if(progress<100){
			for(int i=0;i<progresses.length-1;i++){
				if(progress<=progresses[i]){
					// For example progress 5 with rate 0.5 gives 5 + (70 - 5) * 0.5 = 37 after int
					// truncation; progress 71 is matched by the 73 entry and moves toward 74.
					totalProgress = progress+(int)((progresses[i+1]-progress)*rate);
					break;
				}
			}
		}else{
			totalProgress = 100;
			Z.ERROR(tag,"onAssetLoadingEvent cannot be 100!");
		}
		
		sendProgressMsg(totalProgress, info);
	}
	
	/**
	 * Safe to call from any thread, since the handler applies the update on the main thread.
	 */
	void sendProgressMsg(int progress, String info){
		Message msg = new Message();
		msg.what = PROGRESS_UPDATE;
		msg.arg1 = progress;
		msg.obj = info;
		handler.sendMessage(msg);
	}
	
	void sendAlertMsg(int alertType){
		Message msg = new Message();
		msg.what = ALERT;
		msg.arg1 = alertType;
		handler.sendMessage(msg);
	}
	
	/**
	 * Retry reruns the whole loading path from checkAndInitialize rather than the failed step;
	 * Quit ends the activity through fail.
	 */
	void alertRetry(String title, String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(Loading.this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A fresh Thread is needed because the previous one has already been started.
				assetLoadingThread = new Thread(new AssetLoading());
				assetLoadingThread.start();
			}
		});
		builder.setNeutralButton("Quit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				fail();
			}
		});
		builder.setCancelable(false);
		AlertDialog alertDialog = builder.create();	
		alertDialog.show();
	}
	
	/**
	 * An empty config object means the download failed; otherwise status picks between continuing,
	 * maintenance and upgrade.
	 */
	void startRemoteConfigLoad(JSONObject config){
		if(config.length()==0){
			//fail to load remote config 
			sendAlertMsg(ALERT_CONFIG_FAIL);
		}else{
			sendProgressMsg(PROGRESS_REMOTE_CONFIG_LOADED,"Config loaded");
			try{
				int status = config.getInt("status");
				if(status == 2){
					//OK
					String resourceURL = config.get("resource_url")+"/";
					Z.INFO(tag,"Resoruce URL: "+resourceURL);
					VersionManager.setResourceURL(resourceURL);
					sendProgressMsg(PROGRESS_REMOTE_ASSET_GETVERSION,"Connect to server...");
					// Only status 2 moves on to the remote version check, after the resource URL
					// is set.
					FCAssetManager.sharedInstance().loadRemoteVersion(Loading.this);
				}else if(status == 1){
					//maintenance
					sendAlertMsg(ALERT_MAINTENANCE_BREAK);
				}else if(status == 3){
					//upgrade
					sendAlertMsg(ALERT_UPGRADE);
				}else{
					// Any status other than 1, 2 or 3 is shown as config server maintenance.
					sendAlertMsg(ALERT_MAINTENANCE);
				}
			}catch (JSONException e) {
				e.printStackTrace();
				sendAlertMsg(ALERT_CONFIG_ERROR);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		bar = (ProgressBar)findViewById(R.id.progressBar1);
		txtInfo = (TextView)findViewById(R.id.textViewInfo);
		txtProgress = (TextView)findViewById(R.id.textViewProgress);
		// Loading runs off the main thread; results return through the handler.
		assetLoadingThread = new Thread(new AssetLoading());
		assetLoadingThread.start();
	}
	
	
	void end(){
		Z.INFO(tag,"Loading end");
		// Completion is reported as RESULT_CANCELED, so the caller tells it from fail by the
		// result code.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	void fail(){
		Z.INFO(tag,"Loading fail");
		// RESULT_FIRST_USER marks that the user quit from an error dialog.
		setResult(RESULT_FIRST_USER);
		finish();
	}
	
	class AssetLoading implements Runnable{
		@Override
		public void run() {
			// Starts the bar at 1, matching what onAssetLoadingEvent shows before the first stage
			// mark.
			bar.setProgress(1);
			FCAssetManager.sharedInstance().checkAndInitialize(Loading.this);
		}
	}

	/**
	 * Empty on purpose: the back key cannot leave the loading screen.
	 */
	@Override
	public void onBackPressed() {
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Runs on every resume, so the install publish and the open action are sent each time the
		// screen comes back.
		Settings.publishInstallAsync(FateCard.context, FateCard.facebookAppId);
		MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
		mobileAppTracker.setUserId(OpenUDID_manager.getOpenUDID());
		mobileAppTracker.measureAction("android-reign2014-open");

	}
}
