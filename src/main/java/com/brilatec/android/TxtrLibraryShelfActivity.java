/*
 * Adds Beagle transfer to the library shelf screen, on top of the sorting, refresh, deleted-books
 * and tooltip menu handling. Context-menu choices on a shelf item record the action in
 * CHOSEN_ACTION, the item in selectedDocument and its Beagle id in selectedDocumentIDToHex.
 * connectAndDoAction then binds, connects or asks for the Beagle's storage info. The listener
 * callbacks fill mBeagleBooksList and mBeagleCurrentBooksNo and call doAction, which runs the
 * chosen send, resend, continue, stop or delete step. A one-shot timer disconnects the Beagle 60
 * seconds after a bind or a finished transfer unless a new action cancels it first.
 */
package com.brilatec.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Toast;

import com.brilatec.android.base.FingerPrintUtil;
import com.brilatec.android.beagle.BeagleUtils;
import com.brilatec.android.beagle.service.BeagleDefaultServiceListener;
import com.brilatec.android.beagle.service.IBeagleService;
import com.brilatec.android.beagle.settings.BeagleSettings;
import com.brilatec.android.beagle.settings.ui.CommonBeagleDialogs;
import com.brilatec.android.library.LibraryActivity;
import com.brilatec.android.ui.TxtrDocumentShelfAdapter;
import com.brilatec.android.util.ui.DialogFactory;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.android.utils.ActionbarHelper;
import com.brilatec.android.utils.TooltipsHelper;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.utils.Sort;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.connectivity.ConnectivityHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import renderer.impl.DRMManagerImpl;
import renderer.impl.RendererFactory;

public class TxtrLibraryShelfActivity extends LibraryActivity {

	/***********************************************
	 * BEAGLE
	 ***********************************************/
	private IBeagleService mIBeagleService;
	/**
	 * Holds the one pending DisconnectTask timer; it is null when nothing is scheduled, and
	 * cancelDisconnectTask always resets it to null.
	 */
	private Timer mDisconnectTimer;
	/**
	 * Action codes stored in CHOSEN_ACTION and dispatched by doAction; because CHOSEN_ACTION
	 * starts at 0, send is the default action.
	 */
	private static final int MENU_SEND_BEAGLE = 0;
	private static final int MENU_RESEND_BEAGLE = 1;
	private static final int MENU_CONTINUE_SEND_BEAGLE = 2;
	private static final int MENU_STOP_SEND_BEAGLE = 3;
	private static final int MENU_DELETE_BOOK_BEAGLE = 4;
	/**
	 * Set by the context-menu listener before any action starts, then read later by asynchronous
	 * service callbacks and dialog handlers.
	 */
	private Document selectedDocument;
	private String bookPath;
	/**
	 * Cover file path chosen by setBookAndCoverPath: the first candidate that exists, or else its
	 * last fallback name.
	 */
	private String coverPath;
	/**
	 * Only the most recently built dialog; the button handlers call cancel or dismiss through this
	 * field, so building a new dialog retargets them.
	 */
	private AlertDialog alertDialog;
	private ProgressDialog mConnectingDialog;
	/**
	 * Beagle book id converted from the selected document's ID; it is compared with the BOOK_ID
	 * values on the Beagle and passed to every transfer call.
	 */
	private String selectedDocumentIDToHex;
	private String selectedCatalogDocumentIDToHex;
	/**
	 * Books reported by the Beagle, one Map each, read by the keys BOOK_ID, BOOK_TITLE and
	 * BOOK_AUTHOR; it stays null until an info or connected callback has arrived.
	 */
	private List<?> mBeagleBooksList; 
	/**
	 * Capacity limit read from a resource integer in onCreate and compared with
	 * mBeagleCurrentBooksNo before a new transfer.
	 */
	private int mBeagleMaxBooksNo;
	/**
	 * Number of books in use, parsed from the "BOOKS_USE" entry of the memory map in the listener
	 * callbacks.
	 */
	private int mBeagleCurrentBooksNo = 0;
	private LibraryShelfBeagleServiceListener mBeagleServiceListener;
	private CommonBeagleDialogs mCommonDialogs;
	private Context appContext;
	private String message;
	private String mPurchasedBookId;
	/**
	 * Menu item id of the last chosen item; -1 matches no item, so onPrepareOptionsMenu then
	 * checks nothing.
	 */
	private int selectedSortCriteria = -1;
	private boolean mBeagleIsEnabled = false;
	private boolean mBeagleIsBound = false;
	/**
	 * Pending action code, read by doAction and connectAndDoAction; each context-menu handler sets
	 * it before starting the flow.
	 */
	private int CHOSEN_ACTION = 0;
	/**
	 * Receives the asynchronous result of bindService; mIBeagleService becomes non-null only here,
	 * so callers of bindBeagleService must not expect it right away.
	 */
	private final ServiceConnection mBeagleServiceConnection = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName className, IBinder service)
		{			
			mIBeagleService = IBeagleService.Stub.asInterface(service);
			mBeagleIsBound = true;
			Log.d(this, "Beagle remote service connected!");
			
			// Uses the activity's context field, while most other settings lookups in this class
			// go through appContext.
			BeagleSettings bs = BeagleSettings.getInstance(context);

			try {
				// If there is already a transmission ongoing, the connection has not been terminated so
				// it does not make sense to set the address and id to the service.
				if (bs.isBeaglePartnered() && !mIBeagleService.isTransferring()) {
                    Log.d(this, "Set Beagle address and id: addr=" + bs.getBeaggleAddress() + " id=" + bs.getBeaggleId());
					mIBeagleService.setBeagle(bs.getBeaggleAddress(), bs.getBeaggleId());
				}
			} catch (RemoteException e) {
				Log.e(this, "Error: Could not set Beagle address and id!", e);
			}
			
			// A fresh listener is created on every connection and replaces the previous one; it is
			// the object later passed to connect, transfer and disconnect calls.
			mBeagleServiceListener = new LibraryShelfBeagleServiceListener(TxtrLibraryShelfActivity.this, mIBeagleService);
			try
			{
				mIBeagleService.setListener(mBeagleServiceListener);
			}
			catch (RemoteException e)
			{
				Log.e(this, "onServiceConnected(): Failed setting the listener on the Beagle service", e);
			}

			// Runs after the listener is set, so a paired-state check uses the live service.
			checkUnpairedBeagle();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Unbinds while mIBeagleService is still set, so unbindBeagleService can try to remove
			// the listener; nulling it afterwards makes the next onResume bind again.
			unbindBeagleService();
			mIBeagleService = null;
			Log.d(this, "Beagle service was disconnected!");
		}
	};
	
	/**
	 * Runs on the Timer's own thread 60 seconds after scheduling, and disconnects only if the
	 * service reports a live connection.
	 */
	private class DisconnectTask extends TimerTask
		{
			public void run() {
				Log.d(this, "DisconnectTask: Beagle disconnecting...");
				try {
					if (mIBeagleService != null && mIBeagleService.isConnected()) {
						mIBeagleService.disconnect(mBeagleServiceListener);
					}
					else {
						Log.d(this, "DisconnectTask: Beagle was not connected.");
					}
				} catch (RemoteException e) {
					Log.e(this, "DisconnectTask: Can't disconnect from Beagle.", e);
				}
			}
		}
	
	private final BeagleDialogActionListener mDialogActionListener = new BeagleDialogActionListener();
	
	/**
	 * Handles the two follow-up buttons of the shared Beagle dialogs: open the system Bluetooth
	 * pairing screen, or open the Beagle reset settings.
	 */
	private class BeagleDialogActionListener implements CommonBeagleDialogs.DialogActionListener {

		@Override
		public void onGotoBluetoothSettings() {
			try {
				mIBeagleService.showPairingBluetoothSettings();
			} catch (RemoteException e) {
				Log.e(this, "can't show system bluetooth settings", e);
			}
		}

		@Override
		public void onGotoResetBeagle() {
			// The explicit package keeps the settings intent inside this app, and the
			// "beagle.reset" extra is set to true.
			Intent intent = new Intent();
			intent.setAction("com.brilatec.android.intent.action.SHOW_SETTINGS_BEAGLE_RESET");
			intent.setPackage(getPackageName());
			intent.putExtra("beagle.reset", true);
			startFragment(intent);
		}
		
	}
	
	/**
	 * Activity-specific callbacks from the Beagle service: they store the found address, refresh
	 * storage info, show transfer and delete results, and trigger doAction once the service is
	 * ready.
	 */
	public class LibraryShelfBeagleServiceListener extends BeagleDefaultServiceListener
	{

		public LibraryShelfBeagleServiceListener(TxtrActivity activity,
				IBeagleService service) {
			super(activity, service);
			Log.d(this, "beagle LibraryShelfBeagleServiceListener ctor");
		}
		
		@Override
		public void onBeagleFound(String bdaddr, String pid) throws RemoteException {
			Log.d(this, "beagle onBeagleFound");
			// Persists the discovered address, id and the current time as the pairing time, so
			// later binds and disconnects can call setBeagle with them.
			BeagleSettings.getInstance(appContext).setBeaggleAddress(bdaddr);
			BeagleSettings.getInstance(appContext).setBeaggleId(pid);
			BeagleSettings.getInstance(appContext).setBeagglePairingTime(System.currentTimeMillis());
		}
		
		@Override
		public void onInfoRetrievedUI(Map info, Map memory, List books) {
			
			Log.d(this, "beagle onInfoRetrievedUI");
			// Example: a memory map with BOOKS_USE "4" sets the count to 4; a value that is not an
			// integer throws NumberFormatException.
			mBeagleCurrentBooksNo = Integer.parseInt(memory.get("BOOKS_USE").toString());
			mBeagleBooksList = books;
			// Info retrieval is the last step before a sending action, so the pending
			// CHOSEN_ACTION runs now with a fresh book list.
			doAction();	
		}

		@Override
		public void onBeagleConnectedUI(Map info, Map memory, List books) {
			
			Log.d(this, "beagle onBeagleConnectedUI");
			mBeagleCurrentBooksNo = Integer.parseInt(memory.get("BOOKS_USE").toString());
			mBeagleBooksList = books;
			
			// The Handler binds to the calling thread's Looper, and the runnable re-posts itself
			// every 100 ms until the service is no longer busy.
			final Handler handler = new Handler();
			Runnable dismissRetryDialogRunnable = new Runnable() {
				@Override
				public void run() {
					try {
						if(mIBeagleService.isBusy()) {
							// Wait until the service is no longer busy, then try again.
							handler.postDelayed(this, 100);
							Log.d(this, "onBeagleConnectedUI(): service busy - postDelayed dismissRetryDialogRunnable");
						}
						else {
							mBeagleServiceListener.dismissRetryDialog();
							
							doAction();
						}
					}
					catch (RemoteException e) {
						// Dismiss the retry dialog and log the failure
						mBeagleServiceListener.dismissRetryDialog();
						Log.e(this, "onBeagleConnectedUI(): service busy check failed", e);
					}
				}
			};
			// The first busy check runs at once, without delay.
			dismissRetryDialogRunnable.run();
		}
		
		@Override
		public void onBookTransferStartedUI(String id, String title, String author) {
			// Assumes connectAndDoAction has already created mConnectingDialog.
			mConnectingDialog.dismiss();
			Log.d(this, "beagle onBookTransferStartedUI");
			// The toast names selectedDocument's title, not the title passed in by the service.
			message = String.format(getResources().getString(R.string.beagleTransferOnGoingMessage),selectedDocument.getTitle());
			Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onBookTransferFinishedUI(boolean completed, String id,
				String title, String author) {
			
			Log.d(this, "beagle onBookTransferFinishedUI");
			if (completed) {
				message = String.format(getResources().getString(R.string.beagleSuccesfullySentMessage),title);
				Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();					
			}
			else {
				int msgId = R.string.beaglePartiallySentMessage;
				// mStopTransferRequested is set by stopSendToBeagle, so an incomplete transfer
				// shows "cancelled" instead of "partially sent"; it is reset here so the next
				// incomplete one shows partial again.
				if(mStopTransferRequested) {
					msgId = R.string.beagle_service_sending_cancelled;
				}
				message = String.format(getResources().getString(msgId),title);
				Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
				mStopTransferRequested = false;
			}
			// Both a complete and an incomplete transfer arm the 60-second disconnect timer.
			scheduleDisconnectTask();
		}
		
		@Override
		public void onBookDeletedUI(boolean successful, String id, String title) {
			Log.d(this, "beagle onBookDeletedUI");
			mConnectingDialog.dismiss();
			if (successful) {
				message = String.format(getResources().getString(R.string.beagleDeleteBookCompleted),title);
			}
			else {
				// The failure message carries no book title.
				message = getResources().getString(R.string.beagleDeleteBookError);
			}
			Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onBeagleDissociated() throws RemoteException {
			Log.d(this, "beagle onBeagleDissociated");
			super.onBeagleDissociated();
			// After the base class handles dissociation, the activity drops its binding as well.
			unbindBeagleService();
		}
		
		@Override
		public void onBeagleConnectionRetryUI() {
			mConnectingDialog.dismiss();
			super.onBeagleConnectionRetryUI();
		}

		@Override
		public void onErrorUI(String msg) {
			Log.d(this, "beagle onErrorUI");
			if (mConnectingDialog != null) {
                mConnectingDialog.dismiss();
            }
			// A null message, or the literal text "null", is not shown to the user.
			if (msg != null && !msg.equalsIgnoreCase("null")) {
                super.onErrorUI(msg);
            }
			// On a read error, reset the Beagle service by rebinding it
			if (msg != null && msg.equalsIgnoreCase("Read error")) {
				unbindBeagleService();
				bindBeagleService();
			}
		}
		
		@Override
		public void onBeagleDisconnectedUI() {
			super.onBeagleDisconnectedUI();
			Log.d(this, "beagle onBeagleDisconnectedUI");
			BeagleSettings bs = BeagleSettings.getInstance(context);
			// After each disconnect the partnered address and id are set on the service again, so
			// the next connect targets the same Beagle.
			if (bs.isBeaglePartnered() && mIBeagleService != null) {
				Log.d(this, "beagle Set Beagle address and id: addr=" + bs.getBeaggleAddress() + " id=" + bs.getBeaggleId());
				try {
					mIBeagleService.setBeagle(bs.getBeaggleAddress(), bs.getBeaggleId());
				} catch(RemoteException e) {
					Log.e(this, "Error: Could not set Beagle address and id!", e);
				}
			}
		}
		
		@Override
		public void onBookTransferProgressShowFontSizeDialogUI() {
			// Shown only while the tip flag is unset; the flag is set only by the OK button, so
			// leaving the dialog any other way lets it appear again on a later transfer.
			if (mBeagleIsEnabled && !BeagleSettings.getInstance(appContext).hasChangeFontPreferenceTipBeenShown()) {
				Log.d(this, "Beagle onBookTransferProgressShowFontSizeDialogUI");
				String title = getResources().getString(R.string.LibraryActivity_SendToBeagleFontSizeDialogTitle);
				message = getResources().getString(R.string.LibraryActivity_SendToBeagleFontSizeDialogText);
				AlertDialog.Builder builder = new AlertDialog.Builder(TxtrLibraryShelfActivity.this);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setNegativeButton(R.string.buttonLabelOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						BeagleSettings.getInstance(appContext).setChangeFontPreferenceTipAsShown(true);
						alertDialog.cancel();               
					}
				});
				alertDialog = builder.create(); 
				alertDialog.show();
			}
		}
	}
	
	/***********************************************
	 * BEAGLE
	 ***********************************************/

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before anything that reads mBeagleIsEnabled or appContext.
		init();

		ActionbarHelper.handleActionbar(this, R.string.LibraryActivity_title);
		mBeagleMaxBooksNo = getResources().getInteger(R.integer.beagle_max_books);
		// The daily tip needs both the intent extra and the app configuration flag.
		if (getIntent().getBooleanExtra("show_daily_tip", false) && application.getAppConfig().isDailytipsEnabled()) {
			DailyTipsDialog dailytip = new DailyTipsDialog(TxtrLibraryShelfActivity.this);
			dailytip.show();
		}
		
		// An empty or absent purchase id leaves mPurchasedBookId null, which turns off the
		// scroll-to-purchase step in onResume.
		String purchasedDocumentIdExtraData = getIntent().getStringExtra("PURCHASED_DOCUMENT_ID");
		if (purchasedDocumentIdExtraData != null && purchasedDocumentIdExtraData.length() > 0) {
            this.mPurchasedBookId = purchasedDocumentIdExtraData;
		}
		
		
		// Explicitly start the service for beagle
		Intent beagleServiceIntent = new Intent("com.brilatec.android.beagle.service.action.BEAGLE_SERVICE");
        beagleServiceIntent.setPackage(this.getPackageName());
		// Starting the service, not just binding it, keeps it running apart from this activity's
		// binding.
		startService(beagleServiceIntent);
	}

	/**
	 * Caches the application context and reads whether the Beagle feature is enabled in the app
	 * configuration.
	 */
	void init()
	{
		appContext = this.getApplicationContext();
		
		/*
		 * Use a flag to know Beagle feature state
		 */
		mBeagleIsEnabled = application.getAppConfig().isBeagleEnabled();
	}

	@Override
	public void onStart()
	{
		super.onStart();



		// The dialogs are rebuilt on every start and released in onStop, so they exist only while
		// the activity is started.
		mCommonDialogs = new CommonBeagleDialogs(this);
		mCommonDialogs.setDialogActionListener(mDialogActionListener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Bind Beagle service if service not already initiated
		if(mBeagleIsEnabled && mIBeagleService == null) {
			Log.d(this, "beagle onResume: trying to bindBeagle ");
			bindBeagleService();
		} else if (mIBeagleService != null) {
			checkUnpairedBeagle();
		}
		/*
		 * Scroll to latest read document if user comes from purchase
		 */
		if(this.mPurchasedBookId != null) {
			for (final Document doc : this.documents) {
				if(doc.getDocumentID().equals(this.mPurchasedBookId)) {
					this.sortListBySortId(Sort.Criteria.READ_DATE);
					mBookShelfView.smoothScrollToPosition(this.mShelfAdapter.getPosition(doc));
				}
			}
		}
		
		showToolTip();
	}
	
	@Override
	public void fetchData() throws Exception {
		super.fetchData();
	}

	@Override
	public void continueOnReady() {
		super.continueOnReady();
	}
	
	/**
	 * Example: on API 14 or higher, hasPermanentMenuKey is called through reflection and any
	 * failure leaves false; below API 11 the answer is true; on 11 to 13 it is false.
	 */
	boolean isMenuKeyPresented(Context ctx) {
        boolean isMenuKeyPresented = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Class<?> clazz = ViewConfiguration.get(ctx).getClass();
                Method isMenuKeyPresented_method = clazz.getMethod(
                        "hasPermanentMenuKey");

                Object temp = isMenuKeyPresented_method
                        .invoke(ViewConfiguration.get(ctx));
                isMenuKeyPresented = (Boolean) temp;
            } catch (NullPointerException e) {
                /*
                 * ignored, no menu key is assumed
                 */
            } catch (NoSuchMethodException e) {
                /*
                 * method not available on this platform version
                 */
            } catch (SecurityException e) {
                /*
                 * almost impossible to occure this
                 */
            } catch (IllegalArgumentException e) {
                /*
                 * almost impossible to occure this
                 */
            } catch (IllegalAccessException e) {
                /*
                 * almost impossible to occure this
                 */
            } catch (InvocationTargetException e) {
                /*
                 * almost impossible to occure this
                 */
            }
        }else{
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
                isMenuKeyPresented = true;
            }
        }

        return isMenuKeyPresented;
    }
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Releases the dialogs created in onStart.
		mCommonDialogs.recycle();
	}

	@Override
	public void onDestroy()
	{
		Log.d(this, "beagle onDestroy");
		// Unbinds before the base class tears down the activity.
		unbindBeagleService();

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// A configuration change can alter the layout, so the tooltip is shown again.
		showToolTip();
	}
	
	/**
	 * Picks one of four tooltips from login state and whether a hardware menu key exists; with no
	 * user service, no tooltip is shown.
	 */
	void showToolTip() {

		if(userService != null) {
			if (userService.isAuthentified()) {
				if(isMenuKeyPresented(context)) {
					TooltipsHelper.handleTooltips(this, TooltipsHelper.Tooltip.LIBRARY_LOGGED_IN);
				} else {
					TooltipsHelper.handleTooltips(this, TooltipsHelper.Tooltip.LIBRARY_LOGGED_IN_WO_MENU_BUTTON);
				}
			} else {
				if(isMenuKeyPresented(context)) {
					TooltipsHelper.handleTooltips(this, TooltipsHelper.Tooltip.LIBRARY_NOT_LOGGED_IN);
				} else {
					TooltipsHelper.handleTooltips(this, TooltipsHelper.Tooltip.LIBRARY_NOT_LOGGED_IN_WO_MENU_BUTTON);
				}

			}		
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		// Refresh, search and the known sort and deleted-books items count as handled; other items
		// take the base class's answer.
		boolean result = true;
		
		if (item.getItemId() == R.id.menuItemRefresh)
		{
			if (this.serverService != null)
			{
				// Both the server cache and the application's cached list are cleared so that
				// reload fetches fresh documents.
				this.serverService.invalidateCache(false);
			}

			this.application.setCachedLibraryDocuments(null);
			this.reload();
		} 
		else if (item.getItemId() == R.id.titlebar_imagebutton_search)
		{
			onSearchRequested();
		}
		else
		{		
			// Every item that is not refresh or search is stored, including ones passed on to the
			// base class, so onPrepareOptionsMenu can try to check it.
			selectedSortCriteria = item.getItemId();		
			if (item.getItemId() == R.id.menuItemSortByTitle) {
				sortListBySortId(Sort.Criteria.TITLE);
			}
			else if (item.getItemId() == R.id.menuItemSortByAuthor) {
				sortListBySortId(Sort.Criteria.AUTHOR);
			}
			else if (item.getItemId() == R.id.menuItemSortByLatestRead) {
				sortListBySortId(Sort.Criteria.READ_DATE);
			}
			else if (item.getItemId() == R.id.menuDeletedBooks) {
				if(!ConnectivityHelper.getInstance().isConnected(this)) {
					ToastHelper.showToast(context, getString(R.string.messageNeedInternet));
				} else {
					final Intent deletedBooksIntent = new Intent("com.brilatec.android.intent.action.SHOW_DELETED_BOOKS");
					deletedBooksIntent.setPackage(this.getPackageName());
					// Opened for a result with request code 61465, and only when the device is
					// online; offline gives a toast instead.
					startActivityForResult(deletedBooksIntent, 61465);
				}
				
			} else {
				/*
				 * We want all default behavior to occur
				 */
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.menu_libraryactivity, menu);
		// Inflating before the base call lets the base class see and change these items.
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		// findItem returns null for the initial -1 or for an id not in this menu, so nothing is
		// checked.
		MenuItem currentItem = menu.findItem(selectedSortCriteria);
		if(currentItem != null) {
			currentItem.setChecked(true);
		}
		// The deleted-books item is shown only when deleted books exist and a logged-in user is
		// present; a null userService hides it.
		if(((TxtrApplication) this.getApplication()).isDeletedBooksPresent() && userService != null && userService.isAuthentified()) {
			// Only if documents in the trash reposityory are present AND the user is registered
			menu.findItem(R.id.menuDeletedBooks).setVisible(true);
		} else {
			menu.findItem(R.id.menuDeletedBooks).setVisible(false);
		}
		
		return result;
	}

	@Override
	protected void createShelfAdapter() {
		
		// Builds the adapter over the current documents, attaches the action listeners and the
		// login state, and then sets it on the shelf view.
		mShelfAdapter = new TxtrDocumentShelfAdapter(this, documents, null) ;
		
		mShelfAdapter.setContextMenuActionListener(new ContextMenuActionListener());
		mShelfAdapter.setFooterButtonActionListener(new FooterButtonActionListener());
		mShelfAdapter.setUserLoginStatus(userService.isAuthentified());
		mBookShelfView.setAdapter(mShelfAdapter);
	
		/*
		 * HOOK BEAGLE
		 */
		((TxtrDocumentShelfAdapter) mShelfAdapter).setContextMenuBeagleOptionsEnabled(mBeagleIsEnabled 
				&& BeagleSettings.getInstance(appContext).isBeaglePartnered()
				&& mIBeagleService != null);	
		((TxtrDocumentShelfAdapter) mShelfAdapter).setContextMenuBeagleActionListener(new ContextMenuBeagleActionListener());
	}
	
	/***********************************************
	 * BEAGLE
	 ***********************************************/
	void initBeagleWithDrmAndFonts() {
		Log.d(this, "beagle initBeagleWithDrmAndFonts");
		try {
			// Passes the current DRM device id, user key and activation data to the service; the
			// other three arguments are empty strings.
			final String deviceId = FingerPrintUtil.getFingerPrint(this, TxtrApplication.ADOBE_PREFERENCES, "drm_device_id");
			final String userKey = drmService.getCurrentUserKey();
			final String activation = drmService.getCurrentActivationData();
			mIBeagleService.setDRM("", "", deviceId, userKey, activation, "");

			// The fonts directory uses the "-beagle" resource suffix and gets a trailing slash.
			final File fonts = DrmServiceImpl.getResourceDir(this, "-beagle");
			String fontsPath = fonts.getAbsolutePath() + "/";
			
			mIBeagleService.setFontsPath(fontsPath);
		} catch (RemoteException e) {
			// A remote failure triggers a new bind and is logged; the caller still goes on to its
			// transfer call.
			bindBeagleService();
			Log.e(this, "can't init beagle with drm and fonts", e);
		}
	}
	
	/**
	 * Called from doAction after storage info arrives: replaces a copy already on the Beagle,
	 * starts a new transfer if there is room, or else offers to delete books.
	 */
	void sendToBeagle(final Document document) {
			
		Log.d(this, "beagle sendToBeagle");
		
		initBeagleWithDrmAndFonts();

		cancelDisconnectTask();
		
		// Uses the EPUB font size unless the document is a PDF.
		int fontSize = BeagleSettings.getInstance(context).getBeagleEPUBFontSize();
		if(document.getFormat() == Document.Format.PDF) {
			fontSize = BeagleSettings.getInstance(context).getBeaglePDFFontSize();
		}
		
		// Needs mBeagleBooksList, which the info or connected callback sets before doAction runs.
		for(Object book : mBeagleBooksList) {

			Map bookMap = (Map) book;
			if (bookMap.get("BOOK_ID").toString().equals(selectedDocumentIDToHex) ||
					bookMap.get("BOOK_ID").toString().equals(selectedCatalogDocumentIDToHex)) {
				String[] booksArrayToDelete = new String[] {bookMap.get("BOOK_ID").toString()}; 
				try {
					mIBeagleService.startBookReplacementTransfer(mBeagleServiceListener, booksArrayToDelete, 
							selectedDocumentIDToHex, document.getTitle(), document.getAuthor(), coverPath, bookPath, 
							BeagleSettings.getInstance(context).getBeagleCSSMediaType(), fontSize);
					((LocalDocument) document).setBeagleFontPreference(BeagleSettings.getInstance(context).getBeaggleFontPreference());
					localService.updateDocument((LocalDocument) document);
				} catch (RemoteException e) {
					Log.e(this, "can't replace book", e);
					// If replacing fails, the scan goes on; when no later match succeeds, control
					// falls through to the capacity check below.
					continue;
				}
					
				// Stops after the first successful replacement.
				return;
			}
		}
		// Example: with a maximum of 5, a count of 4 starts a transfer while a count of 5 opens
		// the capacity dialog.
		if (mBeagleCurrentBooksNo < mBeagleMaxBooksNo) {
			try {
				mIBeagleService.startBookTransfer(mBeagleServiceListener, selectedDocumentIDToHex, document.getTitle(), document.getAuthor(), coverPath, bookPath, 
						BeagleSettings.getInstance(context).getBeagleCSSMediaType(), fontSize);
				((LocalDocument) document).setBeagleFontPreference(BeagleSettings.getInstance(context).getBeaggleFontPreference());
				localService.updateDocument((LocalDocument) document);

			} catch (RemoteException e) {
				bindBeagleService();
				Log.e(this, "can't start book transfer", e);
			}
				
		}
		else {	
			showBeagleCapacityFullInfoDialog();
		}
	}
	
/**
 * Replaces the book only when its exact id is already on the Beagle; otherwise it falls back to
 * sendToBeagle and its capacity check.
 */
void reSendToBeagle(final Document document) {
		
		Log.d(this, "beagle reSendToBeagle");
		boolean bookExists = false;
		for(Object book : mBeagleBooksList) {
			Map bookMap = (Map) book;
			if(selectedDocumentIDToHex.equals(bookMap.get("BOOK_ID").toString())) {
				bookExists = true;
				break;
			}
		}
		if(bookExists) {
			final String[] booksArrayToDelete = new String[] {selectedDocumentIDToHex}; 
			
			initBeagleWithDrmAndFonts();

			cancelDisconnectTask();
			try {
				int fontSize = BeagleSettings.getInstance(context).getBeagleEPUBFontSize();
				if(document.getFormat() == Document.Format.PDF) {
					fontSize = BeagleSettings.getInstance(context).getBeaglePDFFontSize();
				}
				mIBeagleService.startBookReplacementTransfer(mBeagleServiceListener, booksArrayToDelete,
						selectedDocumentIDToHex, document.getTitle(), document.getAuthor(), coverPath, bookPath, 
						BeagleSettings.getInstance(context).getBeagleCSSMediaType(), fontSize);
				((LocalDocument) document).setBeagleFontPreference(BeagleSettings.getInstance(context).getBeaggleFontPreference());
				localService.updateDocument((LocalDocument) document);
			} catch (RemoteException e) {
				Log.e(this, "can't replace book", e);
			}
		}
		else {
			sendToBeagle(document);
		}
	}

	/**
	 * With an unchanged font preference the partial transfer is resumed; otherwise the book is
	 * sent again by replacement, because the stored part used another font.
	 */
	void continueSendToBeagle(final Document document) {
		
		Log.d(this, "beagle continueSendToBeagle");
		
		initBeagleWithDrmAndFonts();

		cancelDisconnectTask();
		
		if (isSameFontSize(document)) {
			try {
				int fontSize = BeagleSettings.getInstance(context).getBeagleEPUBFontSize();
				if(document.getFormat() == Document.Format.PDF) {
					fontSize = BeagleSettings.getInstance(context).getBeaglePDFFontSize();
				}
				mIBeagleService.resumeBookTransfer(mBeagleServiceListener, selectedDocumentIDToHex, document.getTitle(), document.getAuthor(), coverPath, bookPath,
						BeagleSettings.getInstance(context).getBeagleCSSMediaType(), fontSize);
			} catch (RemoteException e) {
				Log.e(this, "can't resume book transfer", e);
			}
		}
		else {
			try {
				final String[] booksArrayToDelete = new String[] {selectedDocumentIDToHex}; 
				int fontSize = BeagleSettings.getInstance(context).getBeagleEPUBFontSize();
				if(document.getFormat() == Document.Format.PDF) {
					fontSize = BeagleSettings.getInstance(context).getBeaglePDFFontSize();
				}
				mIBeagleService.startBookReplacementTransfer(mBeagleServiceListener, booksArrayToDelete,
						selectedDocumentIDToHex, document.getTitle(), document.getAuthor(), coverPath, bookPath,
						BeagleSettings.getInstance(context).getBeagleCSSMediaType(), fontSize);
				((LocalDocument) document).setBeagleFontPreference(BeagleSettings.getInstance(context).getBeaggleFontPreference());
				localService.updateDocument((LocalDocument) document);
			} catch (RemoteException e) {
				Log.e(this, "can't replace book", e);
			}
		}
	}
	
	/**
	 * Deletes only by selectedDocumentIDToHex; the result comes back in onBookDeletedUI.
	 */
	void deleteBookOnBeagle(final Document document) {
		Log.d(this, "beagle deleteBookOnBeagle");
		try {
			mIBeagleService.deleteBook(mBeagleServiceListener, selectedDocumentIDToHex, document.getTitle());
		} catch (RemoteException e) {
			bindBeagleService();
			Log.e(this, "can't delete book", e);
		}
	}
	
	/**
	 * Compares the font preference stored on the document with the current setting using ==.
	 */
	public boolean isSameFontSize(final Document document) {
		return ((LocalDocument) document).getBeagleFontPreference() == BeagleSettings.getInstance(context).getBeaggleFontPreference();
	}
	
	/**
	 * Returns false when the service is unbound or the remote call fails.
	 */
	public boolean isBeagleServiceTransferOngoing() {
		boolean ongoing = false;
        try {
            if (mIBeagleService != null && mIBeagleService.isTransferring()) {
                    ongoing = true;
            }
		} catch (RemoteException e) {
			Log.e(this, "isBeagleServiceTransferOngoing() failed", e);
		}
		
		return ongoing;
		
	}
	
	/**
	 * Runs the pending action for selectedDocument; an unknown code does nothing. The disconnect
	 * timer is always cancelled afterwards so the running operation keeps its connection.
	 */
	private void doAction() {
		Log.d(this, "beagle doAction");
		switch (CHOSEN_ACTION) {
		case MENU_SEND_BEAGLE:
			Log.d(this, "beagle doAction send");
			sendToBeagle(selectedDocument);
			break;
		case MENU_RESEND_BEAGLE:
			Log.d(this, "beagle doAction resend");
			reSendToBeagle(selectedDocument);
			break;
		case MENU_CONTINUE_SEND_BEAGLE:
			Log.d(this, "beagle doAction contsend");
			continueSendToBeagle(selectedDocument);
			break;
		case MENU_STOP_SEND_BEAGLE:
			Log.d(this, "beagle doAction stopsend");
			stopSendToBeagle();
			break;
		case MENU_DELETE_BOOK_BEAGLE:
			Log.d(this, "beagle doAction deleteBook");
			deleteBookOnBeagle(selectedDocument);
			break;
		}
		cancelDisconnectTask();
	}

	/**
	 * The flag is set before the remote call so the finished callback reports a cancellation.
	 */
	void stopSendToBeagle() {
			
		Log.d(this, "beagle stop transfer");
		
		try {
			mStopTransferRequested = true;
			mIBeagleService.stopBookTransfer();
		} catch (RemoteException e) {
			bindBeagleService();
			Log.e(this, "can't stop book transfer", e);
		}
			
	}
	
	/**
	 * Example: "/x/b.epub" loses 5 characters to give "/x/b", then "-original-cover.jpg",
	 * "-cover.jpg", "-normal-cover.jpg" and "-cover.png" are tried in turn. Once one exists, the
	 * later checks pass and keep it; "-normal-cover.png" is used without an existence check.
	 * Returns false when no cached file exists.
	 */
	private boolean setBookAndCoverPath() {
		Log.d(this, "beagle setBookAndCoverPath");
		File bookFile = localService.getCachedFileForDocument((LocalDocument) selectedDocument);
		if (bookFile == null) {
            return false;
        }
		bookPath = bookFile.getAbsolutePath();
		// Any extension other than ".pdf" is stripped as 5 characters, the length of ".epub".
		int fileextensionLen = 5;
		if (bookPath.endsWith(".pdf")) {
            fileextensionLen = 4; // length of ".pdf" instead of ".epub"
        }
		coverPath = bookPath.substring(0, bookPath.length()-fileextensionLen) + "-original-cover.jpg"; 
		File originalCover = new File(coverPath);
		if (!originalCover.exists()) {
			coverPath = bookPath.substring(0, bookPath.length()-fileextensionLen) + "-cover.jpg";
		}
		File jpgCover = new File(coverPath);
		if (!jpgCover.exists()) {
			coverPath = bookPath.substring(0, bookPath.length()-fileextensionLen) + "-normal-cover.jpg";
		}
		File normalJpgCover = new File(coverPath);
		if (!normalJpgCover.exists()) {
			coverPath = bookPath.substring(0, bookPath.length()-fileextensionLen) + "-cover.png";
		}
		File pngCover = new File(coverPath);
		if (!pngCover.exists()) {
			coverPath = bookPath.substring(0, bookPath.length()-fileextensionLen) + "-normal-cover.png";
		}
		// The prefix is added only after the cover names are derived, so coverPath stays a plain
		// file path.
		bookPath = "file://" + bookPath;
		Log.d(this, "beagle setBookAndCoverPath:" + bookPath + ":" + coverPath);
		return true;
	}
	
	/**
	 * Choosing a book opens the multi-select delete dialog; Cancel calls cancel, which runs the
	 * OnCancelListener that dismisses the connecting dialog and shows the cancelled toast.
	 */
	private void showBeagleCapacityFullInfoDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.beagleCapacityFullInfoDialogTitle));
		builder.setMessage(getString(R.string.beagleCapacityFullInfoDialogText));
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				mConnectingDialog.dismiss();
				message = String.format(getResources().getString(R.string.beagle_service_sending_cancel), selectedDocument.getTitle());
				Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
			}
		});
		builder.setPositiveButton(R.string.beagleCapacityFullInfoDialogButtonChooseBook, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				alertDialog.dismiss();
				showBeagleChooseBooksToDeleteDialog(selectedDocument);
			}
		});
		builder.setNegativeButton(R.string.buttonLabelCancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				alertDialog.cancel();               
			}
		});
		alertDialog = builder.create(); 
		alertDialog.show();
	}
	
	/**
	 * Confirming runs connectAndDoAction, with CHOSEN_ACTION already set to delete by the
	 * context-menu handler.
	 */
	private void showBeagleConfirmDeleteBookDialog() {
		String message = String.format(getResources().getString(R.string.beagleDeleteBookDialog), selectedDocument.getTitle());
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.beagleDeleteBookDialogTitle));
		builder.setMessage(message);
		builder.setPositiveButton(R.string.beagleDeleteBookDialogButtonRemove, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				connectAndDoAction();
			}
		});
		builder.setNegativeButton(R.string.buttonLabelCancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				alertDialog.cancel();               
			}
		});
		alertDialog = builder.create(); 
		alertDialog.show();
	}
	
	private void showBeagleChooseBooksToDeleteDialog(final Document document) {
		Log.d(this, "beagle showBeagleChooseBooksToDeleteDialog"); 
		// Example: a maximum of 5 with 5 in use needs 1 book deleted; with 6 in use, 2.
		final int numberOfBooksToDelete = Math.abs(mBeagleMaxBooksNo-mBeagleCurrentBooksNo)+1;
		String item = "";
		List<String> list = new ArrayList<String>(mBeagleBooksList.size());
		for(Object book : mBeagleBooksList) {
			// Entries without a title are labelled "Preinstalled book"; an author, if present, is
			// appended.
			item = "Preinstalled book";
			Map bookMap = (Map) book;
			if(bookMap.get("BOOK_TITLE") != null) {
				item = bookMap.get("BOOK_TITLE").toString();
			}
			if(bookMap.get("BOOK_AUTHOR") != null) {
				item += " - " + bookMap.get("BOOK_AUTHOR");
			}
			
			list.add(item);
		}
		// Here is where we are going to store the selected items. We just need a simple array of booleans.
		final CharSequence[] items = list.toArray(new CharSequence[mBeagleBooksList.size()]);
		// Indexes match positions in mBeagleBooksList, which the positive button uses to find each
		// BOOK_ID.
		final boolean[] stateSelectedItems = new boolean[mBeagleBooksList.size()];

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.beagleDeleteBookDialogTitle));
		builder.setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				mConnectingDialog.dismiss();
				message = String.format(getResources().getString(R.string.beagle_service_sending_cancel), document.getTitle());
				Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
			}
		})
		.setMultiChoiceItems(items, stateSelectedItems, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				// Recounts after each tap and enables Remove once the checked count reaches the
				// number needed; example: with 2 needed, one checked keeps it disabled and a
				// second enables it.
				stateSelectedItems[which] = isChecked;
				boolean neededNumberOfBooksChecked = false;
				int count = 0;
				for (boolean stateSelectedItem : stateSelectedItems) {
					if(stateSelectedItem) {
						count++;
					}
					if(count >= numberOfBooksToDelete) {
						neededNumberOfBooksChecked = true;
					}
				}
				if(!neededNumberOfBooksChecked) {
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				} else {
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		})
		
		.setPositiveButton(R.string.beagleDeleteBookDialogButtonRemove, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				final ArrayList<String> booksArrayToDelete = new ArrayList<String>();
				for(int i = 0; i < stateSelectedItems.length; i++) {
					if(stateSelectedItems[i]) {
						booksArrayToDelete.add(((Map) mBeagleBooksList.get(i)).get("BOOK_ID").toString());
					}
				}
				final String[] emptyArray = new String[booksArrayToDelete.size()];
				String[] booksToDeleteArray = (String[]) booksArrayToDelete.toArray(emptyArray);
				// The replacement starts only with at least one book selected; it deletes the
				// chosen books and sends selectedDocument in their place.
				if(booksToDeleteArray.length > 0) {
					try {
						initBeagleWithDrmAndFonts();
						int fontSize = BeagleSettings.getInstance(context).getBeagleEPUBFontSize();
						if(document.getFormat() == Document.Format.PDF) {
							fontSize = BeagleSettings.getInstance(context).getBeaglePDFFontSize();
						}
						mIBeagleService.startBookReplacementTransfer(mBeagleServiceListener, booksToDeleteArray,
								selectedDocumentIDToHex, document.getTitle(), document.getAuthor(), coverPath, bookPath,
								BeagleSettings.getInstance(context).getBeagleCSSMediaType(), fontSize);
					} catch (RemoteException e) {
						Log.e(this, "can't replace book", e);
					}
				}
			}
		})
		.setNegativeButton(R.string.buttonLabelCancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.cancel();
			}
		});
		// The positive button is disabled right after show, since getButton returns the button
		// only once the dialog is shown.
		alertDialog = builder.create();
		if (!alertDialog.isShowing()) {
			alertDialog.show();
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		}
	}

	/**
	 * When the feature is on, removes the listener and disconnects only if no transfer is running,
	 * so an ongoing transfer continues; unbindService is called only while bound.
	 */
	void unbindBeagleService()
	{
		Log.d(this, "beagle unbindBeagleService");
		if (mBeagleIsEnabled)
		{
			try {
				if (mIBeagleService != null) {
					mIBeagleService.removeListener();
					if (!mIBeagleService.isTransferring() && mIBeagleService.isConnected()) {
						mIBeagleService.disconnect(mBeagleServiceListener);
					}
				}
			}
			catch (RemoteException e) {
				Log.e(this, "beagle Remote expception on isConnected/disconnect", e);
			}
			
			if (mBeagleIsBound) {
				unbindService(mBeagleServiceConnection);
				Log.d(this, "Beagle service unbound!");
			 }
			mBeagleIsBound = false;
		}
	}
	
	void bindBeagleService()
	{
		Log.d(this, "beagle bindBeagleService");
		Intent beagleServiceIntent = new Intent("com.brilatec.android.beagle.service.action.BEAGLE_SERVICE");
        beagleServiceIntent.setPackage(this.getPackageName());
		// BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
		// onServiceConnected.
		bindService(beagleServiceIntent, mBeagleServiceConnection, BIND_AUTO_CREATE);
		// scheduleDisconnectTask arms the timer only if a service is already set and connected; on
		// the first bind from onResume it just clears any pending timer.
		scheduleDisconnectTask();
		Log.d(this, "Beagle remote service bound!");
	}

	/**
	 * Shows the missing-pairing dialog once while a partnered Beagle is no longer paired on the
	 * system; the shown flag is cleared once pairing is fine or no Beagle is partnered.
	 */
	private void checkUnpairedBeagle()
	{
		try {
			final BeagleSettings bs = BeagleSettings.getInstance(appContext);
			if (bs.isBeaglePartnered() && !mIBeagleService.isBeaglePaired())
			{
				if (!bs.hasBeagleWasUnpairedDialogBeenShown())
				{
					bs.setBeagleWasUnpairedDialogAsShown(true);
					mCommonDialogs.showMissingPairedBeagleDialog();
				}
			}
			else
			{
				bs.setBeagleWasUnpairedDialogAsShown(false);
			}
		} catch (RemoteException e) {
            Log.e(this, "method isBeaglePaired failed", e);
		}
	}
	
	private void scheduleDisconnectTask()
	{
		// Cancels first so at most one disconnect task is pending.
		cancelDisconnectTask();
		try
		{
			if (mIBeagleService != null && mIBeagleService.isConnected())
			{
				// Launch schedule task only if service is bound and beagle is connected, otherwise there's no point in running the timer
			} else {
				// No timer is needed without a bound, connected service; a RemoteException from
				// the check still lets the timer be scheduled.
				return;
			}
		} catch (RemoteException e) {
            Log.e(this, "BeagleService isConnected method failed", e);
		}
		mDisconnectTimer = new Timer();
		Date now = new Date();
		long millis = now.getTime();
		// Disconnect task will be run 60 secs from now
		final Date when = new Date(millis+60*1000);
		DisconnectTask disconnectTask = new DisconnectTask();
		try {
			mDisconnectTimer.schedule(disconnectTask, when);
			Log.d(this, "beagle scheduleDisconnectTask");
		}
		catch (Exception e) {
			Log.e(this, "beagle can not schedule disconnect task", e);
		}
		
		Log.d(this, "beagle scheduleDisconnectTask done!");
	}
	
	private void cancelDisconnectTask()
	{
		Log.d(this, "beagle cancelDisconnectTask");
		if (mDisconnectTimer != null) {
			// cancel stops the timer thread, purge drops the cancelled task, and the null tells
			// scheduleDisconnectTask that nothing is pending.
			mDisconnectTimer.cancel();
			mDisconnectTimer.purge();
			mDisconnectTimer = null;
		}
	}
	
	void createConnectingBeagleDialog() {
		// The progress dialog cannot be cancelled by the user; callbacks and error paths dismiss
		// it.
		mConnectingDialog = new ProgressDialog(context);
		mConnectingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mConnectingDialog.setMessage(getResources().getString(R.string.connectingDialogText));
		mConnectingDialog.setCancelable(false);
        mConnectingDialog.show();
	}
	
	/**
	 * Checks for a running transfer, sets the book and cover paths, and then binds, connects,
	 * retrieves info or acts directly. The runnable is also the listener's retry action, so a
	 * retry repeats the whole sequence with a new connecting dialog.
	 */
	void connectAndDoAction() {
		Runnable initializeBeagleAction = new Runnable() {	
		@Override
			public void run() {
				
				createConnectingBeagleDialog();
				
				try {
					if (mIBeagleService != null && mIBeagleService.isTransferring()) {
						// cancel the dialog as no transfer can happen and show the warning
						mConnectingDialog.cancel();
						mCommonDialogs.showTransmissionInProgressDialog();
					}
					else {
						if(!setBookAndCoverPath()) {
							if (mConnectingDialog != null) {
								mConnectingDialog.dismiss();
							}
							ToastHelper.showErrorToast(TxtrLibraryShelfActivity.this, getString(R.string.messageCannotReadDocument));
						}
						else if(mIBeagleService == null) {
							mConnectingDialog.dismiss();
							// Binding is asynchronous, so the action is not run now; the user has
							// to start it again once the service is connected.
							bindBeagleService();
						}
						else if(!mIBeagleService.isConnected()) {
							// Once connected, onBeagleConnectedUI fills the book list and calls
							// doAction.
							mIBeagleService.connect(mBeagleServiceListener);
						} else if (CHOSEN_ACTION != MENU_SEND_BEAGLE && CHOSEN_ACTION != MENU_RESEND_BEAGLE && CHOSEN_ACTION != MENU_CONTINUE_SEND_BEAGLE) {
							// Only the sending actions require the information of the beagle storage, otherwise just carry on
							doAction();
						} else {
							// The result comes back in onInfoRetrievedUI, which then calls
							// doAction.
							mIBeagleService.retrieveInfo(mBeagleServiceListener);
						}
					}
				} catch(RemoteException e) {
					Log.e(this, "can't initialize beagle", e);
				}
				
			}
		};
		
		mBeagleServiceListener.setTryAgainAction(initializeBeagleAction);
		initializeBeagleAction.run();
	}
	/**
	 * In the background, opens the cached protected file with the current DRM activation, device
	 * and user data; an IllegalArgumentException marks a mismatch, so the flow either goes on to
	 * connectAndDoAction or shows the other-DRM-ID error.
	 */
	private void checkActivationID() {
		
		new TxtrBaseAsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				showLoadingDialog();
			}
			
			@Override
			protected Boolean performTaskInBackground(Void... params)
					throws IOException {

				File cachedFile = localService.getCachedFileForDocument((LocalDocument) selectedDocument);
				DRMManagerImpl m_drmManagerImpl = new DRMManagerImpl(context);
				final String deviceId = FingerPrintUtil.getFingerPrint(context, TxtrApplication.ADOBE_PREFERENCES, "drm_device_id");
				String userId = drmService.getCurrentUserKey();
				String activationData = drmService.getCurrentActivationData();

				boolean isReaderActivationExist = true;
				try {
					if (selectedDocument.getFormat().equals(Document.Format.EPUB)) {
						// Both formats initialise the renderer with a cache file named after the
						// cached document and the DRM resource directory.
						RendererFactory.init(new File(context.getCacheDir(), cachedFile.getName()), DrmServiceImpl.getResourceDir(context));
						RendererFactory.getNewEPUBRendererForProtectedDocument(cachedFile, 100.0, 100.0, activationData, deviceId, userId, m_drmManagerImpl);
					} else {
						RendererFactory.init(new File(context.getCacheDir(), cachedFile.getName()), DrmServiceImpl.getResourceDir(context));
						RendererFactory.getNewPDFRendererForProtectedDocument(cachedFile, 100.0, 100.0, activationData, deviceId, userId, m_drmManagerImpl);
					}
				} catch (IllegalArgumentException e) {
					Log.e(this, "", e);
					isReaderActivationExist = false;
				}
				return isReaderActivationExist;
			}
			
			@Override
			protected void continueOnPostExecute(Boolean isSameActivationID) {
				
				dismissLoadingDialog();
				if (isSameActivationID) {
					connectAndDoAction();
				} else {
					ToastHelper.showErrorToast(TxtrLibraryShelfActivity.this, getString(R.string.messageOtherDRMID));
				}
			}
		}.execute();
	}
	
	/**
	 * Each handler first records the action, document and Beagle id. Send, resend and continue
	 * validate the document and check DRM activation first; stop runs at once and delete asks for
	 * confirmation.
	 */
	private class ContextMenuBeagleActionListener implements  TxtrDocumentShelfAdapter.OnContextMenuBeagleActionListener {
		@Override
		public void onSendToBeagle(final LocalDocument localDocument) {

			CHOSEN_ACTION = MENU_SEND_BEAGLE;
			selectedDocument = localDocument;
			selectedDocumentIDToHex = BeagleUtils.convertReaktorDocIdToBeagleBookId(selectedDocument.getDocumentID());
			
			if(validateDocumentBeforeSendingToBeagle(localDocument)) {
				if (localDocument.isDRM()) {
					checkActivationID();
				} else {
					connectAndDoAction();
				}
			}
			
		}
		
		@Override
		public void onResendToBeagle(LocalDocument localDocument) {
			
			CHOSEN_ACTION = MENU_RESEND_BEAGLE;
			selectedDocument = localDocument;
			selectedDocumentIDToHex = BeagleUtils.convertReaktorDocIdToBeagleBookId(selectedDocument.getDocumentID());
			
			if(validateDocumentBeforeSendingToBeagle(localDocument)) {
				if (localDocument.isDRM()) {
					checkActivationID();
				} else {
					connectAndDoAction();
				}
			}

		}
		@Override
		public void onContinueSendToBeagle(LocalDocument localDocument) {
			
			CHOSEN_ACTION = MENU_CONTINUE_SEND_BEAGLE;
			selectedDocument = localDocument;
			selectedDocumentIDToHex = BeagleUtils.convertReaktorDocIdToBeagleBookId(selectedDocument.getDocumentID());

			if(validateDocumentBeforeSendingToBeagle(localDocument)) {
				if (localDocument.isDRM()) {
					checkActivationID();
				} else {
					connectAndDoAction();
				}
			}
			
		}
		@Override
		public void onStopSendToBeagle(LocalDocument localDocument) {
			
			selectedDocument = localDocument;
			selectedDocumentIDToHex = BeagleUtils.convertReaktorDocIdToBeagleBookId(selectedDocument.getDocumentID());
			
			// Stopping runs directly without connecting or refreshing storage info.
			CHOSEN_ACTION = MENU_STOP_SEND_BEAGLE;
			doAction();
		}
		@Override
		public void onDeleteBookFromBeagle(LocalDocument localDocument) {
			
			selectedDocument = localDocument;
			selectedDocumentIDToHex = BeagleUtils.convertReaktorDocIdToBeagleBookId(selectedDocument.getDocumentID());
			CHOSEN_ACTION = MENU_DELETE_BOOK_BEAGLE;
			showBeagleConfirmDeleteBookDialog();
			
		}
		
		/**
		 * Fails with an error toast when the document has no ID, and shows the DRM dialog when a
		 * DRM document sits on a device that is not activated; otherwise returns true.
		 */
		private boolean validateDocumentBeforeSendingToBeagle(LocalDocument localDocument) {

				boolean result = false;
				if(localDocument.getDocumentID() == null) {
					ToastHelper.showErrorToast(TxtrLibraryShelfActivity.this, "Cannot see information about a document loaded from Adobe Digital Editions.");
				} else if (!drmService.isDeviceActivated() && localDocument.isDRM()){
					DialogFactory.createDRMDialog(TxtrLibraryShelfActivity.this, userService.isVendorIdEnabled());
				} else {
					result = true;
				}

			return result;
		}
	}
}
