/*
 * Runs the native game on top of SDLActivity and gives it static entry points for message boxes,
 * reading files from assets or the expansion file, in-app billing, Flurry analytics, Chartboost
 * ads and Facebook sharing. Billing, inventory, ad and Facebook state live in static fields that
 * every call shares. initialize() clears them, and initializePlayStore must run before
 * loadInventory, purchase or purchaseDetails. Asynchronous outcomes go back to native code through
 * actionResponseCallback, along with the request id the caller passed in. The lifecycle overrides
 * start and stop only those services that have already been set up.
 */
package com.lorriria.licensing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.chartboost.sdk.Chartboost;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.flurry.android.FlurryAgent;
import com.lorriria.licensing.store.BillingHelper;
import com.lorriria.licensing.store.BillingResult;
import com.lorriria.licensing.store.LicenseChecker;
import com.lorriria.licensing.store.LicenseRegistry;
import com.lorriria.licensing.store.OnInventoryListener;
import com.lorriria.licensing.store.OnPurchaseFinishedListener;
import com.lorriria.licensing.store.OnSetupFinishedListener;
import com.lorriria.licensing.store.Purchase;
import com.lorriria.licensing.store.SkuDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

public class HOEActivity extends SDLActivity{
	
	static Session facebookSession;
	static BillingHelper billingHelper;
	static LicenseRegistry inventory;
	/**
	 * Written by the click listener on the main thread and read by the thread blocked in
	 * ShowMessageBox, hence volatile.
	 */
	static volatile DialogResult dialogResult;
	/**
	 * One shared no-op instance, so onStart and onStop add and remove the same object.
	 */
	static Session.StatusCallback facebookCallback;
	static Chartboost chartboost;
	/**
	 * Set once startFlurry accepts an id; onStart and onStop touch Flurry only while it is
	 * non-null.
	 */
	static public String flurryAppID;
	

	static {
		// Runs at class load, before any native method can be called; a CPU that reports NEON gets
		// the NEON build of the native library.
		if (NeonDetector.isNeonSupported()) {
			System.loadLibrary("HOE-NEON");
		} else {
			System.loadLibrary("HOE");
		}
		
		facebookCallback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
			}
		};
		chartboost = null;
		flurryAppID = null;
	}
	
	
	public Resources getResources() {
		try {
	        // Looks up getBaseContext by reflection and returns that context's resources; any
	        // failure falls back to the superclass resources.
	        Method m = getClass().getMethod("getBaseContext");
	        return ((Context) m.invoke(this)).getResources();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return super.getResources();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Shows a modal alert on the main thread, blocks the calling thread until a button is pressed,
	 * and returns a DialogResult ordinal.
	 */
	public static int ShowMessageBox(String msg, String title, int type){
		
		MessageBoxType selectedType = MessageBoxType.OK;
		// Any type outside 0..4, such as -1 or 7, throws here and leaves the single-OK layout.
		try{
			selectedType = MessageBoxType.values()[type];
		}catch (ArrayIndexOutOfBoundsException e) {
			
		}
		final MessageBoxType mtype = selectedType;

		// Reset on every call so a previous answer cannot leak into this one.
		dialogResult = DialogResult.Cancel;
		
		// Built without a looper argument, so it binds to the calling thread's looper, which that
		// thread must have; its -1 message throws to end Looper.loop below.
		Handler endHandler = new Handler() {
		    public void handleMessage(Message msg)
		    {
		      if (msg.what == -1) {
		    	  throw new RuntimeException();
		      }
		    }
		};

		// Posts the dialog construction to the main looper rather than building it on the calling
		// thread.
		Handler startHandler = new Handler(Looper.getMainLooper()) {
			
			private final String message = msg;
			private final String caption = title;
			private final MessageBoxType type = mtype;
		    public void handleMessage(Message msg){
                if(msg.what == -1){
                	
                    AlertDialog.Builder dialog = new AlertDialog.Builder(
                                    getContext());
                    
                    dialog.setTitle(caption);
                    dialog.setMessage(message);
                    
                    
                    DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
  					  @Override
  					  public void onClick(DialogInterface dialogInterface, int which) {
  						  // Positive maps to Yes, negative to No, and neutral or anything else to
  						  // Cancel; OK buttons are positive and are remapped after the loop.
  						  switch (which) {
  				            case DialogInterface.BUTTON_POSITIVE:
  				                dialogResult = DialogResult.Yes;
  				                break;
  		
  				            case DialogInterface.BUTTON_NEGATIVE:
  				            	dialogResult = DialogResult.No;
  				                break;
  		
  				            case DialogInterface.BUTTON_NEUTRAL:
  				            default:
  				            	dialogResult = DialogResult.Cancel;
  				                break;
  				            }
  				            
  				            dialogInterface.dismiss();
  				            // The message is handled on the waiting thread, where its exception
  				            // ends that thread's loop.
  				            endHandler.sendEmptyMessage(-1);
  					  }
  					};  
  					
                    // Custom and any unlisted value show a single OK button; every Cancel button
                    // is neutral.
                    switch (type) {
						case OK:
						case Custom:
	                    default:
	                        dialog.setPositiveButton("OK", click);                  
	                        break;
                        case OKCancel:
                        	dialog.setPositiveButton("OK", click);
                        	dialog.setNeutralButton("Cancel", click);
                        	break;
                        case YesNo:
                        	dialog.setPositiveButton("Yes", click);
                        	dialog.setNegativeButton("No", click);
                        	break;
                        case YesNoCancel:
                        	dialog.setPositiveButton("Yes", click);
                        	dialog.setNegativeButton("No", click);
                        	dialog.setNeutralButton("Cancel", click);
                        	break;
                    }

                    // Not cancelable, so only a button press closes it, and that press is also
                    // what releases the waiting caller.
                    dialog.setCancelable(false);
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    
                    dialog.create().show();
                }
            }
		};
		startHandler.sendEmptyMessage(-1);

		// Blocks in a nested message loop until the click handler posts the message that throws out of it.
		try{
			Looper.loop();
		}catch (RuntimeException ex) {
		}
		
		// Example: OKCancel with OK pressed records Yes, which becomes OK and returns 0; its
		// Cancel returns 3; YesNo with No pressed returns 2.
		if((dialogResult == DialogResult.Yes) 
				&& ((mtype == MessageBoxType.OK) || (mtype == MessageBoxType.OKCancel))){
			
			dialogResult = DialogResult.OK;
		}
		return dialogResult.ordinal();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// An existing active session is left untouched; otherwise one is restored from saved state
		// or created fresh.
		Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, facebookCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }else{
            	// Only a restored session is remembered here; a fresh one is remembered only if it
            	// opens from a cached token below.
            	facebookSession = session;
            }
            Session.setActiveSession(session);
            // When a token was loaded from the cache, the session is opened for read straight away
            // with the shared callback.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setCallback(facebookCallback));
                facebookSession = session;
            }
        }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Facebook gets the result first and billing second; the superclass sees it only if
		// neither handles it.
		if(facebookSession == null || !facebookSession.onActivityResult(this, requestCode, resultCode, data)){
			if(billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)){
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
		
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(facebookSession != null){
			// Lets onCreate restore the same session when the activity is recreated.
			Session.saveSession(facebookSession, outState);
		}
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Each service resumes only if it was set up earlier, through startFlurry,
		// startChartboost, or onCreate and facebookConnect for Facebook.
		if(flurryAppID != null){
			FlurryAgent.onStartSession(this, flurryAppID);
		}
		if(chartboost != null){
			chartboost.onStart(this);
			chartboost.startSession();
			// An interstitial is requested on every start, not only the first one.
			chartboost.showInterstitial();
		}
		if(facebookSession != null){
			facebookSession.addCallback(facebookCallback);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Mirrors onStart, so the sessions and the Facebook callback are paired for each visible
		// period.
		if(flurryAppID != null){
			FlurryAgent.onEndSession(this);
		}
		if(chartboost != null){
			chartboost.onStop(this);
		}
		if(facebookSession != null){
			facebookSession.removeCallback(facebookCallback);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(chartboost != null){
			chartboost.onDestroy(this);
		}

	}
	@Override
	public void onBackPressed() {
		// Chartboost gets the back press first; the activity handles it only when Chartboost is
		// absent or declines it.
		if(chartboost == null || !chartboost.onBackPressed()){
			super.onBackPressed();
		}
	}
	
	/**
	 * Copies one file from the APK assets to the path out, or from the main expansion file when
	 * the asset cannot be opened; errors are printed and the method simply returns.
	 */
	public static void copyFromAssets(String in, String out){
		
		AssetManager assetManager = getContext().getAssets();
		InputStream in_s;
		
		try {
			in_s = assetManager.open(in);
		} catch (IOException e) {
			try {
				in_s = getMainExpansionFile().getInputStream(in);
			} catch (IOException e1) {
				e1.printStackTrace();
				return ;
			}
		}
		
		FileOutputStream fOut = null;
		try {
			File newfile = new File(out);
			// FileOutputStream truncates an existing file; if the parent directory is missing this
			// throws and the copy is skipped.
			newfile.createNewFile();
		    fOut = new FileOutputStream(newfile);
		     
		    int read = -1;
		    // Copies in 1024-byte chunks until read returns -1 at end of stream.
		    byte buffer[] = new byte[1024];
		    
		    while((read = in_s.read(buffer)) !=-1) {
		          fOut.write(buffer, 0, read);
		    }
		    
		    in_s.close();
		    // Set to null after closing so the finally block does not close it a second time.
		    in_s = null;

		    fOut.flush();
		    fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
			return ;
		} finally {
			try {
				if (in_s != null) in_s.close();
			} catch (IOException e) {
			}
			try {
				if (fOut != null) fOut.close();
			} catch (IOException e) {
			}
		}
	}
	   
	/**
	 * Lists the names under path from the APK assets, falling back to the main expansion file when
	 * the assets give nothing.
	 */
	public static String[] listDirectory(String path){
		AssetManager assetMgr = getContext().getAssets();
		
		String[] filelist = null;
		
		try {
			filelist = assetMgr.list(path);
		} catch (IOException e) {
		}

		// The result is null if both sources fail, or the empty asset array if that was returned
		// and the expansion file has no entries either.
		if((filelist == null) || (filelist.length == 0)){
			
			try {
				ZipResourceFile.ZipEntryRO[] elist = getMainExpansionFile().getEntriesUnder(path);
				if(elist.length > 0){
					filelist = new String[elist.length];
					for(int loop = 0; loop < elist.length; loop ++){
						// Strips the directory and one separator: path "gfx" with entry
						// "gfx/a.png" gives "a.png".
						filelist[loop] = elist[loop].fileName.substring(path.length() + 1);
					}

				}
			} catch (IOException e) {
			}
		}
		
		return filelist;
	}

	
	/**
	 * Static fields outlive activity instances within the process, so this clears anything left by
	 * an earlier run.
	 */
	public static void initialize(){
		facebookSession = null;
		billingHelper = null;
		inventory = null;
		chartboost = null;
		flurryAppID = null;
	}
	
	public static void registerImage(String path){
		
		// Adds the file at path to the media store; the completion listener does nothing.
		LoopBreaker.runUntilCallback(new Callback() {
			@Override
			public void run() {
				MediaScannerConnection.scanFile(HOEActivity.getContext(), new String[] { path }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						
					}
				});
			}
		});
	
	}


	public static String getPicturesDir(){
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
	}
	
	public static void initializePlayStore(final long callback){
		
	    // Builds the helper from mSingleton and the ConfigTables table, then starts setup; the
	    // outcome reaches native code under the caller's request id.
	    billingHelper = new BillingHelper(mSingleton, ConfigTables.buildEncodedTable());
		LoopBreaker.runUntilCallback(new Callback() {
			@Override
			public void run() {
				billingHelper.startSetup(new OnSetupFinishedListener() {
					
					private final long requestId = callback;
					@Override
					public void onSetupFinished(BillingResult result) {
						// The null check covers initialize() clearing the helper before setup
						// finishes.
						if(result.isSuccess() && billingHelper != null){
							// Status strings are passed to native code exactly as written here.
							actionResponseCallback(requestId, "Succeded", "Init OK", true);
						}else{
							actionResponseCallback(requestId, "Canceled", "Init Failed", false);
						}
					}
				});
			}
		});
	
	}	
	
	/**
	 * Needs billingHelper from initializePlayStore. On success the new registry replaces inventory
	 * and is persisted after native code has been told.
	 */
	public static void loadInventory(List extraSkus, final long callback){
		
	    billingHelper.queryInventory(true, extraSkus, new  OnInventoryListener() {
	          private final long requestId = callback;
	          @Override
	          public void onInventoryFinished(BillingResult result, LicenseRegistry allLicenses) {
	            if (!result.isSuccess()) {
	            	actionResponseCallback(requestId, "Canceled", "Inventory failed", false);
	            } else {
	            	inventory = allLicenses;
	            	actionResponseCallback(requestId, "Succeded", "Inventory success", true);
	            	LicenseChecker.storeLicenses(getContext(), allLicenses);
	            }
	          }
	    });
	}
	
	/**
	 * Implemented in the native library loaded by the static block; every asynchronous outcome in
	 * this class goes through it.
	 */
	public native static void actionResponseCallback(final long callback, String purchaseState, String message, boolean success);

	public static void purchase(final String callback_sku, final long callback){
		// Uses request code 10001; the activity result comes back through onActivityResult to
		// billingHelper.
		billingHelper.launchPurchaseFlow(mSingleton,
	      callback_sku,
	      10001,
	      new  OnPurchaseFinishedListener() {
	          private final long requestId = callback;
	          private final String sku = callback_sku;
	          @Override
	          public void onPurchaseFinished(BillingResult result, Purchase purchase) {
	            // A failure whose response is 7 is reported and recorded the same way as a
	            // success.
	            if ( (result.isFailure()) && (result.getResponse() != 7) ) {
	            	actionResponseCallback(requestId, "Canceled", result.getMessage(), false);
	            } else {
	            	actionResponseCallback(requestId, "Succeded", sku, true);
	            	// Creates an empty registry if loadInventory has not filled one, then records
	            	// and persists the purchase.
	            	if (HOEActivity.inventory == null)
	            	{
	            		HOEActivity.inventory = new LicenseRegistry();
	            	}
	            	HOEActivity.inventory.addLicense(purchase);
	            	LicenseChecker.storeLicenses(getContext(), HOEActivity.inventory);
	            }
	          }
	    });
	}

	public static boolean isPurchased(String googlePlayId){
		
		// Before any inventory is loaded, this falls back to stored licenses, where a check result
		// of 0 means purchased; after that, only a purchase in state 0 counts.
		if(inventory == null){
			return (LicenseChecker.checkLicense(getContext(), googlePlayId) == 0);
			
		}else{
			Purchase purchase = inventory.getLicense(googlePlayId);
			if(purchase == null){
				return false;
			}else if(purchase.getPurchaseState() == 0){
				return true;
			}
			return false;
		}
	}
	
	
	
	public static String getPreferredLanguage(){
		// Example: locale en_US yields "en"; a locale with no country, such as "fr", is returned
		// whole.
		return Locale.getDefault().toString().split("_")[0];
	}
	
	public static boolean startFlurry(String appId){
		// Only the first non-null id is accepted: startFlurry("a") returns true, and a later
		// startFlurry("b") returns false and keeps "a".
		if(flurryAppID == null && appId != null){
			flurryAppID = appId;
			LoopBreaker.runUntilCallback(new Callback() {
				@Override
				public void run() {
					FlurryAgent.onStartSession(HOEActivity.mSingleton, flurryAppID);
				}
			});
			
			return true;
		}
		return false;
	}
	
	public static void onError(String errorId, String message){
		// This and the next two methods pass straight through to FlurryAgent without checking that
		// startFlurry has run.
		FlurryAgent.onError(errorId, message, "Application");
	}
	
	public static void logEvent(String eventID,HashMap parameters, boolean timed){
		FlurryAgent.logEvent(eventID, parameters, timed);
	}

	public static void endTimedEvent(String eventID,HashMap parameters){
		FlurryAgent.endTimedEvent(eventID, parameters);
	}
	
	public static void showMoreApps(){
		// Needs chartboost to have been set by startChartboost.
		LoopBreaker.runUntilCallback(new Callback() {
			@Override
			public void run() {
				chartboost.showMoreApps();
			}
		});
	}
	
	/**
	 * Creates and starts Chartboost once, and a repeat call does nothing; either way the method
	 * returns false.
	 */
	public static boolean startChartboost(final String appId, final String appSignature){
		if(chartboost == null){
			LoopBreaker.runUntilCallback(new Callback() {
				@Override
				public void run() {
					chartboost = Chartboost.sharedChartboost();
					chartboost.onCreate(mSingleton, appId, appSignature, null);
					chartboost.onStart(mSingleton);
					chartboost.startSession(); 
					chartboost.showInterstitial();
				}
			});
		}
		return false;
	}

	public static void showInterstatial(final String location){
		LoopBreaker.runUntilCallback(new Callback() {
			@Override
			public void run() {
				// A null location shows the default interstitial; the same rule applies to caching
				// below.
				if(location != null){
					chartboost.showInterstitial(location);
				}else{
					chartboost.showInterstitial();
				}
			}
		});
	}
	
	public static void cacheInterstatial(final String location){
		LoopBreaker.runUntilCallback(new Callback() {
			@Override
			public void run() {
				if(location != null){
					chartboost.cacheInterstitial(location);
				}else{
					chartboost.cacheInterstitial();
				}
			}
		});
	}
	
	public static boolean hasCachedInterstatial(final String location){
		
		// Runs on the calling thread, unlike the show and cache calls, and needs chartboost to be
		// set.
		return(location != null ? chartboost.hasCachedInterstitial(location) : chartboost.hasCachedInterstitial());
	}
	
	public static SkuDetails purchaseDetails(final String googlePlayId){
		// Needs loadInventory to have filled inventory.
		return inventory.getProduct(googlePlayId);
	}
	
	public static void facebookConnect(final long callback){
		// Cleared first, so isFacebookConnected reports false until the posted work records the
		// active session.
		facebookSession = null;
		LoopBreaker.runUntilCallback(new Callback() {
			@Override
			public void run() {
                Session session = Session.getActiveSession();
                HOEActivity.facebookSession = session;
                // A session that is neither opened nor closed is opened for read; otherwise
                // openActiveSession is called with login UI allowed.
                if (!session.isOpened() && !session.isClosed()) {
                	session.openForRead(new Session.OpenRequest(mSingleton).setCallback(facebookCallback));
                } else {
                	Session.openActiveSession(mSingleton, true, facebookCallback);
                }
			}
		});		
		
		
	}
	
	public static boolean isFacebookConnected(){
		return facebookSession != null && facebookSession.isOpened(); 
	}
	
	public static void facebookDisconnect(){
        // Closes the active session and clears its cached token, unless it is already closed.
        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
         } 
	}
	
	/**
	 * Shows a feed dialog for the active session with the given fields; the outcome reaches native
	 * code under the request id, and an error sends an empty status string.
	 */
	public static void facebookPost(final String name, final String caption, final String description, final String posturl, final String imageurl, final long callback){
		
		
		LoopBreaker.runUntilCallback(new Callback() {
			@Override
			public void run() {
				final Bundle parameters = new Bundle();
				parameters.putString("name", name);
				parameters.putString("caption", caption);
				parameters.putString("description", description);
				parameters.putString("link", posturl);
				parameters.putString("picture", imageurl);

			    WebDialog feedDialog = (
			        new WebDialog.FeedDialogBuilder(HOEActivity.getContext(),
			            Session.getActiveSession(),
			            parameters))
			        .setOnCompleteListener(new OnCompleteListener() {

			            @Override
			            public void onComplete(Bundle values,
			                FacebookException error) {
			                if (error == null) {
			                	actionResponseCallback(callback, "Success", "Posted!", true);
			                } else {
			                	actionResponseCallback(callback, "", error.getLocalizedMessage(), false);
			                }
			            }

			        })
			        .build();
			    feedDialog.show();
			}
		});
	}
	
}
