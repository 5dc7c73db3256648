/*
 * Extends the document shelf adapter with a context menu whose transfer options follow each
 * document's Beagle transfer status. createContextMenuAdapter keys every menu item by its position
 * in a label array and backs the menu adapter with an initially empty list. Touching a row's menu
 * control records that document, follows its status while a transfer runs, and calls
 * updateContextMenu, which copies the enabled items into that list. A chosen action goes to the
 * superclass first, then the five transfer actions are forwarded to the registered listener.
 */
package com.brilatec.android.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brilatec.android.R;
import com.brilatec.android.TxtrLibraryShelfFragment;
import com.brilatec.android.documents.DocumentShelfAdapter;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.generic.DefaultLocalDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TxtrDocumentShelfAdapter extends DocumentShelfAdapter {

  /**
   * onActionSelectedForDocument calls one of these per matching transfer action, and none while no
   * listener is set.
   */
  public interface OnContextMenuBeagleActionListener {
    public void onSendToBeagle(LocalDocument doc);

    public void onResendToBeagle(LocalDocument doc);

    public void onDeleteBookFromBeagle(LocalDocument doc);

    public void onContinueSendToBeagle(LocalDocument doc);
    
    public void onStopSendToBeagle(final LocalDocument doc);

  }

  private static final int MENU_SEND_BEAGLE = 0;

  private static final int MENU_RESEND_BEAGLE = 1;

  private static final int MENU_CONTINUE_SEND_BEAGLE = 2;

  private static final int MENU_STOP_SEND_BEAGLE = 3;

  private static final int MENU_DELETE_BOOK_BEAGLE = 4;

  /**
   * Item IDs equal the positions of their labels in createContextMenuAdapter's array (1 send, 2
   * resend, 3 continue, 4 stop, 5 remove), and onActionSelectedForDocument compares its action
   * argument against them.
   */
  protected static final int MENU_ITEM_ID_SEND_BEAGLE = 1;

  protected static final int MENU_ITEM_ID_RESEND_BEAGLE = 2;

  protected static final int MENU_ITEM_ID_CONTINUE_SEND_BEAGLE = 3;

  protected static final int MENU_ITEM_ID_STOP_SEND_BEAGLE = 4;
  
  protected static final int MENU_ITEM_ID_DELETE_BOOK_BEAGLE = 5;

  /**
   * The menu adapter holds this very list object, so updateContextMenu refills it in place instead
   * of replacing it.
   */
  private ArrayList<ContextMenuItem> mActiveContextMenuItems;

  /**
   * A TreeMap with keys 0 to n-1, so get(i) in updateContextMenu visits items in label order.
   */
  private Map<Integer, ContextMenuItem> mContextMenuItems;

  /**
   * While false, updateContextMenu leaves all five transfer options disabled.
   */
  private boolean mBeagleOptionsEnabled = false;

  private OnContextMenuBeagleActionListener mMenuBeagleActionListener;

  private TxtrLibraryShelfFragment mFragment;

  public TxtrDocumentShelfAdapter(Context context, List<Document> documents, TxtrLibraryShelfFragment fragment) {
    super(context, documents);
    mFragment = fragment;
  }

  private LocalDocument mPreviousSelectedDocument;

  @Override
  protected void createContextMenuAdapter() {
    String[] menuItemsStrings;
    // The share label is appended last only when this flag is false, giving nine items when it is
    // set and ten otherwise.
    boolean shareIntentShallBeDisabled = mContext.getResources().getBoolean(R.bool.hide_share_button_on_library);
    if(shareIntentShallBeDisabled) {
      menuItemsStrings = new String[] {
          "", // dummy menu header - not used in this implementation
          mContext.getString(R.string.LibraryActivity_sendToBeagle), mContext.getString(R.string.LibraryActivity_reSendToBeagle),
          mContext.getString(R.string.LibraryActivity_continueSendToBeagle), mContext.getString(R.string.LibraryActivity_stopSendToBeagle),
          mContext.getString(R.string.LibraryActivity_removeBookFromBeagle), mContext.getString(R.string.BookInfoActivity_continueReadingButton),
          mContext.getString(R.string.BookInfoActivity_title), mContext.getString(R.string.deleteBook)
      };
    }
    else {
      menuItemsStrings = new String[] {
          "", // dummy menu header - not used in this implementation
          mContext.getString(R.string.LibraryActivity_sendToBeagle), mContext.getString(R.string.LibraryActivity_reSendToBeagle),
          mContext.getString(R.string.LibraryActivity_continueSendToBeagle), mContext.getString(R.string.LibraryActivity_stopSendToBeagle),
          mContext.getString(R.string.LibraryActivity_removeBookFromBeagle), mContext.getString(R.string.BookInfoActivity_continueReadingButton),
          mContext.getString(R.string.BookInfoActivity_title), mContext.getString(R.string.deleteBook),
          mContext.getString(R.string.BookInfoActivity_shareButtonText)
      };
    }

    mContextMenuItems = new TreeMap<Integer, ContextMenuItem>();
    final int MENU_ITEMS_COUNT = menuItemsStrings.length;
    for (int i = 0; i < MENU_ITEMS_COUNT; i++) {
      mContextMenuItems.put(i, new ContextMenuItem(i, menuItemsStrings[i]));
    }

    mActiveContextMenuItems = new ArrayList<ContextMenuItem>();
    mContextMenuAdapter = new ContextMenuAdapter(mContext, android.R.layout.simple_list_item_1, mActiveContextMenuItems);
  }

  /**
   * Enables or disables the beagle related menu options, which are then shown depending on the current document state.
   * 
   * @param enabled
   */
  public void setContextMenuBeagleOptionsEnabled(boolean enabled) {
    mBeagleOptionsEnabled = enabled;
  }

  /**
   * Set a listener for actions of Beagle related context menu options.
   * 
   * @param listener
   */
  public void setContextMenuBeagleActionListener(OnContextMenuBeagleActionListener listener) {
    mMenuBeagleActionListener = listener;
  }

  /**
   * Reuses the row built by the superclass and installs a fresh touch listener on its menu control
   * on each call, replacing the one bound to the row's earlier document.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = super.getView(position, convertView, parent);
    final Document doc = getItem(position);

    Object tag = view.getTag();
    // The superclass stores a ViewHolder as the row tag; any other tag makes this cast throw
    // ClassCastException.
    ViewHolder holder = (ViewHolder) tag;
    holder.getContextMenu().setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (doc instanceof DefaultLocalDocument) {
          // status value 3: transfer in progress, follow status changes
          if (((DefaultLocalDocument) doc).getBeagleStatus().getValue() == 3) {
            ((DefaultLocalDocument) doc).addBeagleStatusListener(new DefaultLocalDocument.BeagleStatusListener() {
              @Override
              public void onBeagleStatusChanged() {
                updateContextMenu((LocalDocument) doc);
              }
            });
          }
          
          // Drops status callbacks of the document touched before, so they stop rebuilding the
          // menu once another row is touched; touching the same document again keeps them.
          if (mPreviousSelectedDocument != null && !mPreviousSelectedDocument.equals(doc)) {
            ((DefaultLocalDocument) mPreviousSelectedDocument).removeBeagleStatusListeners();
          }

          mPreviousSelectedDocument = (LocalDocument) doc;
          updateContextMenu((LocalDocument)doc);
        }
        // Returning false leaves the touch unconsumed, so the control's own click handling still
        // runs.
        return false;
      }
    });

    return view;
  }

  /**
   * All five transfer options are disabled first so none carry over from the previous document;
   * then the status picks which to enable, e.g. TRANSFERRED enables resend and remove,
   * PARTIALLY_TRANSFERRED continue and remove, any unlisted status send.
   */
  private void updateContextMenu(LocalDocument document) {
    // reset all beagle menu options to disabled
    mContextMenuItems.get(MENU_ITEM_ID_SEND_BEAGLE).setEnabled(false);
    mContextMenuItems.get(MENU_ITEM_ID_CONTINUE_SEND_BEAGLE).setEnabled(false);
    mContextMenuItems.get(MENU_ITEM_ID_RESEND_BEAGLE).setEnabled(false);
    mContextMenuItems.get(MENU_ITEM_ID_STOP_SEND_BEAGLE).setEnabled(false);
    mContextMenuItems.get(MENU_ITEM_ID_DELETE_BOOK_BEAGLE).setEnabled(false);

    // enable the beagle options matching the transfer status
    if (mBeagleOptionsEnabled) {
      final LocalDocument.BeagleStatus tmp = document.getBeagleStatus();
      switch (tmp) {
      case TRANSFERRING:
	    // beagle-related menu entries
		  mContextMenuItems.get(MENU_ITEM_ID_STOP_SEND_BEAGLE).setEnabled(true);
        break;
      case NOT_TRANSFERRED:
        // beagle-related menu entries
        mContextMenuItems.get(MENU_ITEM_ID_SEND_BEAGLE).setEnabled(true);
        break;
      case TRANSFERRED:
        // beagle-related menu entries
        mContextMenuItems.get(MENU_ITEM_ID_RESEND_BEAGLE).setEnabled(true);
        mContextMenuItems.get(MENU_ITEM_ID_DELETE_BOOK_BEAGLE).setEnabled(true);
        break;
      case PARTIALLY_TRANSFERRED:
        // beagle-related menu entries
        mContextMenuItems.get(MENU_ITEM_ID_CONTINUE_SEND_BEAGLE).setEnabled(true);
        mContextMenuItems.get(MENU_ITEM_ID_DELETE_BOOK_BEAGLE).setEnabled(true);
        break;
      default:
        // enable send beagle options as default
        mContextMenuItems.get(MENU_ITEM_ID_SEND_BEAGLE).setEnabled(true);
        break;
      }
    }
    
    // copy the current state of the items to the Adapter object
    mActiveContextMenuItems.clear();
    // Walks IDs 0 to size-1 so the shown order follows the label array, skipping items left
    // disabled.
    for (int i = 0; i < mContextMenuItems.size(); i++) {
      final ContextMenuItem contextMenuItem = mContextMenuItems.get(i);
      if (contextMenuItem.isEnabled()) {
        mActiveContextMenuItems.add(contextMenuItem);
      }
    }
    // Needed because the list changed in place; without it the menu keeps showing the previous
    // items.
    mContextMenuAdapter.notifyDataSetChanged();
  }

  @Override
  protected void onActionSelectedForDocument(LocalDocument doc, int action) {
    // The superclass sees every action first; the switch only adds the transfer actions, and other
    // values reach default unchanged.
    super.onActionSelectedForDocument(doc, action);

    switch (action) {
    case MENU_ITEM_ID_SEND_BEAGLE:
      if (mMenuBeagleActionListener != null) {
        mMenuBeagleActionListener.onSendToBeagle(doc);
      }
      break;
    case MENU_ITEM_ID_RESEND_BEAGLE:
      if (mMenuBeagleActionListener != null) {
        mMenuBeagleActionListener.onResendToBeagle(doc);
      }
      break;
    case MENU_ITEM_ID_CONTINUE_SEND_BEAGLE:
      if (mMenuBeagleActionListener != null) {
        mMenuBeagleActionListener.onContinueSendToBeagle(doc);
      }
      break;
    case MENU_ITEM_ID_STOP_SEND_BEAGLE:
        if (mMenuBeagleActionListener != null) {
          mMenuBeagleActionListener.onStopSendToBeagle(doc);
        }
        break;
    case MENU_ITEM_ID_DELETE_BOOK_BEAGLE:
      if (mMenuBeagleActionListener != null) {
        mMenuBeagleActionListener.onDeleteBookFromBeagle(doc);
      }
      break;
    default:
      break;
    }
  }
}
