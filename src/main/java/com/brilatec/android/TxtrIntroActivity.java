package com.brilatec.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.brilatec.android.base.AppConfig;
import com.brilatec.android.beagle.BeagleUtils;
import com.brilatec.android.settings.AppRatingSettings;
import com.brilatec.android.settings.Settings;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.android.utils.TxtrUncaughtExceptionHandler;
import com.brilatec.connector.impl.AuthenticationInvalidTxtrException;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.IntentHelper;

import java.io.IOException;

/**
 * The intro (splash) activity.
 */
public class TxtrIntroActivity extends IntroActivity  {
  
  /** Timestamp of the app start, used for the minimum splash screen display time. */
  private long mAppStartTime;
  
  /** The beagle utils instance. */
  private BeagleUtils mBeagleUtils;
  
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    View view_introText = this.findViewById(R.id.introText);
    
    if(view_introText != null){
      AppConfig appConfig = ((TxtrApplication)getApplication()).getAppConfig();
      // INVISIBLE keeps the text's space in the layout, so the splash layout does not shift.
      if(appConfig.isIntroTextEnabled())
        view_introText.setVisibility(View.VISIBLE);
      else
        view_introText.setVisibility(View.INVISIBLE);
    }
    
    // The minimum splash time in continueOnReady() is measured from here.
    mAppStartTime = System.currentTimeMillis();
    
    // The crash handler is installed before the services start and data loading begins.
    TxtrUncaughtExceptionHandler.init(getApplicationContext());
    
    //Start services
    Intent intent = new Intent("BookmarkService");
    // Since Android 5.0, startService() throws for implicit service intents. Setting the package
    // makes each action-string intent target this app.
    intent.setPackage(getPackageName());
    startService(intent);
    intent = new Intent("ServerService");
    intent.setPackage(getPackageName());
    startService(intent);
    intent = new Intent("UserService");
    intent.setPackage(getPackageName());
    startService(intent);
    intent = new Intent("FeedService");
    intent.setPackage(getPackageName());
    startService(intent);
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Evaluated on every resume and passed to the next activity as "library.empty".
    isLibraryEmpty = this.localService.getLocalDocuments().isEmpty();
    
    //Report app launch
    this.analyticsService.reportAppLaunch();
  }
  
  @Override
  public void fetchData() throws Exception {
    super.fetchData();
    try {
      this.userService.detectAndSetUserNature();
    } catch(IOException ex) {
      // Failing to detect the user nature only shows a toast, and startup continues.
      ToastHelper.showErrorToast(this, getString( R.string.messageUnableToContactServer));
    }

    userService.invalidateCache(true);
    
    try{
      // error when logged out; check if user is logged in
      serverService.invalidateCache(true);
      ((TxtrApplication) this.getApplication()).setCachedLibraryDocuments(null);
      this.userService.getUser();
    } catch(AuthenticationInvalidTxtrException e)
    {
      // log out user (to be on the safe side)
      serverService.invalidateCache(true);
      // An invalid token logs out the user, turns off data usage, flags the store for reload and
      // purges deleted books before telling the user.
      this.userService.logout(drmService);
      //Switch off the Activate Data settings
      Settings.getInstance(getApplicationContext()).setActivateDataUsage(false);
      
      // indicate the store activities to ask user to login next time
      TxtrApplication txtrapp = (TxtrApplication) this.getApplication(); 
      txtrapp.finishStoreActivities();
      txtrapp.setReloadStore(true);
      
      //Clear deleted books.
      this.localService.purgeDeletedDocuments();
      txtrapp.setDeletedBooksPresent(false);
      
      ToastHelper.showErrorToast(this, getString(R.string.messageTokenIsExpired));
    } catch(IOException e){
      // ignore
    }
    
    //Fill cache.
    this.userService.fillCache();
    
    //Synchronize beagle settings between client and server
    if(mBeagleUtils == null)
      mBeagleUtils = new BeagleUtils();
    mBeagleUtils.syncBeagleSettings(this.context, userService);
    
    this.serverService.fillCache();

    
    //App launches counter
    AppRatingSettings appRatingSettings = AppRatingSettings.getInstance(this.getApplicationContext());
    // Launch timestamps are recorded only while the rating dialog may still be shown.
    if(appRatingSettings.shouldAppRatingDialogBeShown())
    {              	  
      appRatingSettings.storeAppLaunchTimestamp();
      // The cast makes the product long, e.g. 60 minutes gives 3,600,000 ms. Older timestamps are
      // dropped.
      appRatingSettings.cleanAppLaunchTimestamps((long) ((TxtrApplication)getApplication()).getAppConfig().getAppRatingConfig().MinutesToCountAppLaunches * 60 * 1000); //we clean timestamps that are older than the interval for counting app launches
    }

  }
  
  /**
   * Called after {@link #fetchData()} is finished.
   */
  @Override
  public void continueOnReady() {
    // If already paused, the activity finishes without forwarding.
    if (!this.isPaused) {
      this.sleepAndForwardTask = new AsyncTask<Void, Void, Boolean>() {
        @Override
        protected Boolean doInBackground(final Void... params) {
          try {
            // note: sleep time is calculated. splash screen is displayed
            // for minimum 3 seconds.
            final long sleepTime = 3000L - (System.currentTimeMillis() - mAppStartTime);
            if (sleepTime > 0) {
              Thread.sleep(sleepTime);
            }
          } catch (final InterruptedException e) {
            // An interrupted sleep finishes without forwarding.
            return false;
          }
          return true;
        }
        
        @Override
        protected void onPostExecute(final Boolean result) {
          // Checked again because the activity may have been paused during the sleep.
          if (result != null && result && !TxtrIntroActivity.this.isPaused) {
            Log.i(this, "Forwarding to next activity...");
            forwardToNextActivity();
            finish();
          } else {
            finish();
          }
        }
      };
      this.sleepAndForwardTask.execute();
      
    } else {
      finish();
    }
  }
  
  @Override
  protected void forwardToNextActivity() {
    final Intent intent = IntentHelper.newFeatureIntent(getFeatureActivityBundle());
    intent.setPackage(getPackageName());
    intent.putExtra("library.empty", isLibraryEmpty);
    // This action replaces any action the feature intent already had.
    intent.setAction("com.brilatec.android.intent.action.SHOW_FIRST_TIME");
    intent.setPackage(getPackageName());
    startActivity(intent);
    // Disables the transition animation, so the splash changes straight to the next screen.
    overridePendingTransition(0, 0);
  }
  
  
  /**
   * Gets the bundle passed to the feature intent. It contains the class name of the intro activity.
   *
   * @return Feature activity bundle.
   */
  protected Bundle getFeatureActivityBundle() {
    final Bundle result = new Bundle();
    // This is the runtime class name, so a subclass reports its own name.
    result.putString("INTRO_ACTIVITY",
        this.getClass().getName());
    return result;
  }
  
  /**
   * Checks if the app was updated since the last time by comparing the stored version with the current version of the app.
   *
   * @return <i>true</i> if the current version is greater then the last seen version
   */
  private boolean isUpdate () {
    final PackageManager packageManager = getApplication().getPackageManager();
    int currentVersion = 0;
    
    try {
      // If the package is not found, the version stays 0 and no update is reported.
      currentVersion = packageManager.getPackageInfo(getPackageName(), 0 ).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // it's ourselves, this should never happen
    }
    final int oldVersion = Settings.getInstance(getApplication()).getStoredAppVersion();
    boolean isUpdate = false;
    // Only an increase counts. The stored version is advanced here, so only the first call after
    // an upgrade returns true, and a downgrade leaves the stored version unchanged.
    if (currentVersion > oldVersion) {
      Settings.getInstance(getApplication()).setStoredAppVersion(currentVersion);
      isUpdate = true;
    }
    
    return isUpdate;
  }

}
