/*
 * Shows the bookmarks and highlights of one document as a list and keeps them in step with the
 * bookmark service. fetchData loads the document named by the intent, builds the visible list
 * (optionally filtered by the "bookmarks.to.show" extra) and starts a full sync; createListAdapter
 * then renders that list. A tap opens the reader at the entry. A long tap opens a dialog to jump,
 * edit the note or delete. The note icon opens the edit-note fragment. All these paths share the
 * bookmarks list and the lastClickedPosition/lastClickedBookmark pair, which the click handlers
 * set before any dialog, fragment result or delete listener reads them. Deletions remove the row
 * by position at once, while the document copy is flagged and only dropped after its background
 * sync.
 */
package com.brilatec.android.bookmarks;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilatec.android.R;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.TxtrBaseAsyncTask;
import com.brilatec.android.TxtrListActivity;
import com.brilatec.android.ui.EditNoteDialogs;
import com.brilatec.android.utils.FilteringUtils;
import com.brilatec.android.utils.RendererLaunchUtil;
import com.brilatec.connector.impl.AuthenticationInvalidTxtrException;
import com.brilatec.entities.Document.Bookmark;
import com.brilatec.entities.Document.Format;
import com.brilatec.entities.Document.Highlight;
import com.brilatec.entities.LocalDocument;

import de.akquinet.android.androlog.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Activity for displaying bookmarks.
 */
public class BookmarkListActivity extends TxtrListActivity {
	
	/**
	 * Request code for the edit-note fragment started in gotoEditBookmark; onFragmentResult only
	 * acts on results carrying this code.
	 */
	private static final int REQUEST_EDIT_NOTE = 1;
	/**
	 * Request code checked in onActivityResult; together with RESULT_COLLECTION_CHANGED it makes
	 * this activity pass that result on and finish.
	 */
	private static final int REQUEST_DOCUMENT = 63535;
	
	private static final int RESULT_COLLECTION_CHANGED = 2;
	/**
	 * Result codes the edit-note fragment reports; RESULT_HIGHLIGHT_DELETED is also set as this
	 * activity's own result when a highlight is removed.
	 */
	private static final int RESULT_HIGHLIGHT_DELETED = 8152085;
	private static final int RESULT_BOOKMARK_DELETED = 8152086;
	private static final int RESULT_HIGHLIGHT_UPDATED = 8152087;
	
	/**
	 * Filtered, ordered list backing the adapter; list positions, lastClickedPosition and
	 * shallDisplayHeader all index into it, so removals must go through this list before
	 * notifyDataSetChanged.
	 */
	private List<Bookmark> bookmarks;
	private LocalDocument document;
	/**
	 * -1 until a row is clicked; always written together with lastClickedBookmark so the position
	 * and the entry refer to the same row.
	 */
	private int lastClickedPosition = -1;
	private Bookmark lastClickedBookmark;
	/**
	 * Assigned in onCreateDialog and shown or hidden in onPrepareDialog; it stays null until the
	 * select dialog has been created once.
	 */
	private Button openNote;
	
	private static final int DIALOG_SELECT_BOOKMARK = 45447870;
	
	/**
	 * Forwards long taps to onListItemLongClick; it is attached in onContentChanged.
	 */
	private OnItemLongClickListener mOnLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
			return onListItemLongClick(adapterView, view, position, id);
		}
	};
	
	/**
	 * Rebuilt in continueOnReady, which also registers the delete listeners that finish confirmed
	 * deletions.
	 */
	private EditNoteDialogs editNoteDialogs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActionBar();
		
		((TxtrApplication) getApplication()).addBookmarkListActivity(this);
	}
	
	/**
	 * Turns on the up/home affordance only if an action bar exists, then sets the screen title.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		setTitle(R.string.BookmarkListActivity_title);
	}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// onContentChanged runs after a new layout is set, so the long-click listener is attached
		// to the list of the current layout.
		mList.setOnItemLongClickListener(mOnLongClickListener);
	}
	
	@Override
	protected void initContentView() {
		setContentView(R.layout.bookmarklistactivity);

		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setBackgroundColor(getResources().getColor(R.color.background));
		listView.setCacheColorHint(getResources().getColor(R.color.colorCacheHint));
	}
	
	@Override
	public void continueOnReady() {
		analyticsService.reportGeneralEvent("/screen/bookmarklist");
		// Dropping the managed dialog makes the next showDialog call onCreateDialog again, which
		// rebinds openNote and the button listeners for this session.
		removeDialog(DIALOG_SELECT_BOOKMARK);
		setResumed(false);
		super.continueOnReady();
		// Restores the previous scroll position once the base class has finished its ready work.
		listView.setSelection(mListItemOffset);
		
		editNoteDialogs = new EditNoteDialogs(this);
		
		editNoteDialogs.setDeleteHighlightWithNoteDialogActionListener(new DeleteHighlightWithNoteDialogActionListener());
		editNoteDialogs.setDeleteBookmarkWithNoteDialogActionListener(new DeleteBookmarkWithNoteDialogActionListener());
	}
	
	@Override
	protected void updateViews() {
		super.updateViews();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.BookmarkListActivity_title));
		}  else {
			setTitle(getString(R.string.BookmarkListActivity_title));
		}
	}
	
	/**
	 * Marks the entry deleted in the document, then syncs just that entry in the background. After
	 * the task returns, the entry is removed from the document and persisted only on success.
	 * Unknown identifiers are logged and ignored.
	 */
	private void syncDeletedSingleBookmark(final String bmIdentifier) {
		Bookmark bm = document.getBookmark(bmIdentifier);
		if (bm == null) {
			Log.e(this, "can't find bookmark '" + bmIdentifier + "'");
		} else {
			
			// The flag is set before the background sync starts. The entry itself stays in the
			// document until continueOnPostExecute decides to remove it.
			bm.markAsDeleted();
			
			if (bookmarkService != null) {
				new TxtrBaseAsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean performTaskInBackground(Void... params) throws IOException {
						return bookmarkService.syncBookmarkForDocument(document, bmIdentifier);
					}
					
					@Override
					protected void continueOnPostExecute(Boolean synced) {
						// Because && binds tighter than ||, this reads synced ||
						// (!isNotEmptyNorProvisioned && top). For example, a failed sync still
						// deletes locally when the service reports false and this activity is on
						// top.
						if (synced || !bookmarkService.isNotEmptyNorProvisioned(document) && isTopActivity(BookmarkListActivity.this.context)) {
							document.deleteBookmark(bmIdentifier);
							localService.updateDocument(document);
							((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
						} else {
							Log.e(this, "syncDeletedSingleBookmark(): Not synced");
						}
					}

					@Override
					protected void onError() {
						Exception error = getError();
						// Invalid-authentication errors go to the activity's error handling; any
						// other failure is only logged, and the entry stays flagged in the
						// document.
						if (error instanceof AuthenticationInvalidTxtrException) {
							BookmarkListActivity.this.onError(error);
						} else {
							Log.e(this, "syncDeletedSingleBookmark(): " + error.getMessage(), error);
						}
					}
				}.execute();
			} else {
				Log.e(this, "syncDeletedSingleBookmark(): bookmarkService is null");
			}
		}
	}
	
	/**
	 * Syncs every bookmark of the loaded document and persists the document when the service
	 * reports success. fetchData calls it.
	 */
	private void syncBookmarks() {
		if (bookmarkService != null) {
			new TxtrBaseAsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean performTaskInBackground(Void... params) throws IOException {
					return bookmarkService.syncBookmarksForDocument(document);
				}
				
				@Override
				protected void continueOnPostExecute(Boolean synced) {
					if (synced) {
						localService.updateDocument(document);
					} else {
						Log.e(this, "syncBookmarks(): Not synced");
					}
				}
				
				@Override
				protected void onError() {
					Exception error = getError();
					if (error instanceof AuthenticationInvalidTxtrException) {
						BookmarkListActivity.this.onError(error);
					} else {
						Log.e(this, "syncBookmarks(): " + error.getMessage(), error);
					}
				}
			}.execute();
		} else {
			Log.e(this, "syncBookmarks(): bookmarkService is null");
		}
	}
	
	/**
	 * Syncs a single entry after its note changed and persists the document on success.
	 */
	private void syncSingleBookmark(final String bmIdentifier) {
		new TxtrBaseAsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean performTaskInBackground(Void... params) throws IOException {
				return bookmarkService.syncBookmarkForDocument(document, bmIdentifier);
			}
			
			@Override
			protected void continueOnPostExecute(Boolean synced) {
				if (synced) {
					localService.updateDocument(document);
				} else {
					Log.e(this, "syncSingleBookmark(): Not synced");
				}
			}
			
			@Override
			protected void onError() {
				Exception error = getError();
				if (error instanceof AuthenticationInvalidTxtrException) {
					BookmarkListActivity.this.onError(error);
				} else {
					Log.e(this, "syncSingleBookmark(): " + error.getMessage(), error);
				}
			}
		}.execute();
	}
	
	/**
	 * The order matters: the document must be loaded before getBookmarks reads it. The sync then
	 * starts from the already built list, so the rows show the local state before the sync.
	 */
	@Override
	public void fetchData() throws Exception {
		Intent intent = getIntent();
		String documentId = intent.getStringExtra("document.id");
		boolean isPreview = intent.getBooleanExtra("document.preview", false);
		// The preview flag defaults to false when the extra is absent.
		document = (LocalDocument) localService.getDocumentById(documentId, isPreview);
		bookmarks = getBookmarks();
		syncBookmarks();
		super.fetchData();
	}
	
	@Override
	protected ListAdapter createListAdapter() {
		
		// With no bookmarks, no adapter is built and null is returned.
		ArrayAdapter<?> adapter = null;
		if (bookmarks.size() > 0) {
			// Resource id 0 is passed because getView inflates its own row layout instead of using
			// ArrayAdapter's default view.
			adapter = new ArrayAdapter<Bookmark>(this, 0, bookmarks) {
				@Override
				public long getItemId(int position) {
					// Item ids are simply list positions, so they shift whenever a row is removed.
					return position;
				}
				
				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					View view;
					// Positions past the end of the list get an empty placeholder View.
					if (position >= bookmarks.size()) {
						view = new View(BookmarkListActivity.this.context);
					} else {
						final Bookmark bookmark = bookmarks.get(position);
						
						final int idHeader = R.id.header;
						final int idNote = R.id.note;
						final int idImageLayout = R.id.imageLayout;
						final int idImage = R.id.image;
						
						// The header is the name up to its first comma. For example, "Chapter 3,
						// Scene 2" gives "Chapter 3". A comma at index 0, no comma or a null name
						// leaves the name unchanged.
						int pointToCut;
						if (bookmark.name != null) {
							pointToCut = bookmark.name.indexOf(",");
						} else {
							pointToCut = -1;
						}
						
						String header = bookmark.name;
						if (pointToCut > 0) {
							header = header.substring(0, pointToCut);
						}
						
						// A fresh row is inflated on every call; convertView is not reused.
						view = View.inflate(BookmarkListActivity.this, R.layout.bookmarklistactivity_entry, null);
						
						if (shallDisplayHeader(header, position)) {
							((TextView) view.findViewById(idHeader)).setText(header);
						} else {
							((TextView) view.findViewById(idHeader)).setVisibility(View.GONE);
						}
						
						// An entry with blank context shows only "...". A highlight's context is
						// wrapped in ellipses with the highlight colour over the whole string, and
						// its note is shown beneath when it is not blank.
						if (StringUtils.isBlank(bookmark.context)) {
							((TextView) view.findViewById(idNote)).setText("...");
						} else {
							if (bookmark instanceof Highlight) {
								String myString = ("..." + bookmark.context + "...");
								Spannable highlightedContext = new SpannableString(myString);
								highlightedContext.setSpan(new BackgroundColorSpan(BookmarkListActivity.this.getResources().getColor(R.color.textHighlightColor)), 0, myString.length(),
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
								((TextView) view.findViewById(idNote)).setText(highlightedContext);
								if (!StringUtils.isBlank(bookmark.getNote())) {
									((TextView) view.findViewById(R.id.noteDesc)).setText(bookmark.getNote());
									((TextView) view.findViewById(R.id.noteDesc)).setVisibility(View.VISIBLE);
								}
							} else {
								((TextView) view.findViewById(idNote)).setText(bookmark.context);
							}
						}
						
						
						View imageLayout = view.findViewById(idImageLayout);
						ImageView image = (ImageView) view.findViewById(idImage);
						// For EPUB, each row shows progress as a percentage. Highlights get the
						// note icon and open the editor on tap, while plain bookmarks get the
						// bookmark icon with no tap action. In every other format, each entry gets
						// the note icon and opens the editor.
						if (document.getFormat().equals(Format.EPUB)) {
							TextView pages = (TextView)(view.findViewById(R.id.pageIndicator));
							pages.setText(bookmark.progress + "%");
							view.findViewById(R.id.pageLayout).setVisibility(View.VISIBLE);
							if (bookmark instanceof Highlight) {
								image.setVisibility(View.VISIBLE);
								setNoteImage(image, bookmark);
								imageLayout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The row is recorded before the editor opens so that
										// onFragmentResult updates or removes this entry.
										lastClickedPosition = position;
										lastClickedBookmark = bookmark;
										gotoEditBookmark(bookmark);
									}
								});
							} else {
								image.setVisibility(View.VISIBLE);
								setBookmarkImage(image);
							}
						} else {
							image.setVisibility(View.VISIBLE);
							setNoteImage(image, bookmark);
							imageLayout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									lastClickedPosition = position;
									lastClickedBookmark = bookmark;
									gotoEditBookmark(bookmark);
								}
							});
						}
					}
					return view;
				}
			};
		}
		
		return adapter;
	}
	
	@Override
	protected void onListItemClick(AbsListView list, View view, int position, long id) {
		// A plain tap opens the reader at the tapped entry.
		Bookmark bookmark = bookmarks.get(position);
		openDocumentAtBookmark(bookmark);
	}
	
	/**
	 * Records the row and opens the select dialog; returning true consumes the long tap so no
	 * plain click follows.
	 */
	protected boolean onListItemLongClick(AdapterView<?> av, View view, final int position, long id) { 
		Bookmark bookmark = bookmarks.get(position);
		lastClickedBookmark = bookmark;
		lastClickedPosition = position;
		showDialog(DIALOG_SELECT_BOOKMARK);
		return true;
	}
	
	/**
	 * Sends the entry's name, identifier, note and highlight flag to the edit-note screen.
	 * setPackage limits the intent to this app, and the result comes back through onFragmentResult
	 * with REQUEST_EDIT_NOTE.
	 */
	private void gotoEditBookmark(Bookmark entry) {
		Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_EDIT_NOTE");
		intent.putExtra("bookmark.name", entry.name);
		intent.putExtra("bookmark.entry", entry.entry);
		intent.putExtra("bookmark.note", entry.getNote());
		intent.putExtra("bookmark.highlight", entry instanceof Highlight);
		intent.setPackage(getPackageName());
		startFragmentForResult(intent, REQUEST_EDIT_NOTE);
	}
	
	void setBookmarkImage(final ImageView image) {
		// Plain bookmarks get the bookmark drawable recoloured by FilteringUtils.
		image.setImageDrawable(FilteringUtils.getExactColoredDrawable(this, R.drawable.android__reading_bookmark_on_white));
		image.setContentDescription("Bookmark");
	}
	
	void setNoteImage(final ImageView image, Bookmark bookmark) {
		// A blank (null, empty or whitespace) note selects the plain highlight icon; any other
		// note selects the note icon.
		if (StringUtils.isBlank(bookmark.getNote())) { 
			image.setImageResource(R.drawable.android__reading_bookmark_active);
			image.setContentDescription("Hightlight without note");
		}
		else {
			image.setImageResource(R.drawable.android__reading_bookmark_note);
			image.setContentDescription("Hightlight with note");
		}
	}
	
	/**
	 * Builds the visible list from the document's ordered bookmarks and skips any entry named
	 * "last.position". If the "bookmarks.to.show" extra is present, only entries whose entry id
	 * appears in it are kept, so an empty extra list yields no rows. The break keeps each bookmark
	 * at most once even when an id is listed twice.
	 */
	private List<Bookmark> getBookmarks() {
		Intent i = getIntent();
		ArrayList<String> bookmarkList = i.getStringArrayListExtra("bookmarks.to.show");
		List<Bookmark> result = new ArrayList<Bookmark>();
		
		List<Bookmark> bookmarks = document.getOrderedBookmarks();
		for (Iterator<Bookmark> iterator = bookmarks.iterator(); iterator.hasNext();) {
			Bookmark bookmark = iterator.next();
			if (!"last.position".equals(bookmark.name)) {
				if (bookmarkList != null) {
					for (String bookmarkIdentifier : bookmarkList) {
						if (bookmark.entry.equals(bookmarkIdentifier)) {
							result.add(bookmark);
							break;
						}
					}
				} else {
					result.add(bookmark);
				}
			}
		}
		return result;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The entry is looked up again in the document by its identifier. If the lookup fails,
		// instanceof is false and the open-note button is hidden.
		if (document != null && lastClickedBookmark != null) {
			
			String bookmarkId = lastClickedBookmark.entry;
			Bookmark bookmark = document.getBookmark(bookmarkId);
			
			switch (id) {
			case DIALOG_SELECT_BOOKMARK:
				if (bookmark instanceof Highlight) {
					openNote.setVisibility(View.VISIBLE);
				} else {
					openNote.setVisibility(View.GONE);
				}
				break;

			default:
				break;
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DIALOG_SELECT_BOOKMARK is built here; any other id, or a null result, falls back to
		// the superclass.
		Dialog dialog = null;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (id == DIALOG_SELECT_BOOKMARK) {
			View layout = inflater.inflate(R.layout.bookmark_longclick_dialog, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			dialog = builder.create();
			dialog.setTitle(R.string.BookInfoActivity_bookmarks);
			
			Button gotoBookmark = (Button) layout.findViewById(R.id.gotoBookmark);
			gotoBookmark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openDocumentAtBookmark(lastClickedBookmark);
				}
			});
			
			// Kept in a field so onPrepareDialog can show it for highlights only.
			openNote = (Button) layout.findViewById(R.id.openNote);
			openNote.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (lastClickedBookmark != null) {
						gotoEditBookmark(lastClickedBookmark);
						dismissDialog(DIALOG_SELECT_BOOKMARK);
					}
				}
			});
			
			Button deleteBookmark = (Button) layout.findViewById(R.id.deleteBookmark);
			deleteBookmark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If the entry has a note, a confirmation dialog is shown and its listener
					// performs the deletion. Without a note, the entry is removed at once: the
					// sync is started with its identifier, then the row at lastClickedPosition is
					// removed and the list refreshed.
					String note = lastClickedBookmark.getNote();
					if (note != null && note.length() > 0) {
						if (lastClickedBookmark instanceof Highlight) {
							editNoteDialogs.showDeleteHighlightWithNoteDialog();
						} else {
							editNoteDialogs.showDeleteBookmarkWithNoteDialog();
						}
					} else {
						syncDeletedSingleBookmark(lastClickedBookmark.entry);
						bookmarks.remove(lastClickedPosition);
						((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
						dismissDialog(DIALOG_SELECT_BOOKMARK);
					}
					// For highlights, the deleted result is set as soon as delete is pressed,
					// whether the removal happens now or waits for the confirmation dialog.
					if (lastClickedBookmark instanceof Highlight) {
						setResult(RESULT_HIGHLIGHT_DELETED);
					}
				}
			});
		}
		
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes a collection change reported by the document screen on to this activity's caller
		// and closes the list.
		if (requestCode == REQUEST_DOCUMENT && resultCode == RESULT_COLLECTION_CHANGED) {
			setResult(RESULT_COLLECTION_CHANGED);
			finish();
		}
	}
	
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		super.onFragmentResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EDIT_NOTE) {
			// A deletion made in the editor removes the row by its recorded position and starts
			// the deletion sync for the same entry.
			if (resultCode == RESULT_HIGHLIGHT_DELETED || resultCode == RESULT_BOOKMARK_DELETED) {
				bookmarks.remove(lastClickedPosition);
				syncDeletedSingleBookmark(lastClickedBookmark.entry);
				
				if (resultCode == RESULT_HIGHLIGHT_DELETED) {
					setResult(RESULT_HIGHLIGHT_DELETED);
				}
			} else if (resultCode == RESULT_HIGHLIGHT_UPDATED) {
				// A note that trims to empty clears the note, so "   " counts as deleting it; any
				// other text replaces the note before a single-entry sync.
				String newNote = data.getStringExtra("bookmark.note");
				if (newNote.trim().equals("")) {
					lastClickedBookmark.clearNote();
				} else {
					lastClickedBookmark.setNote(newNote);
				}
				syncSingleBookmark(lastClickedBookmark.entry);
			}
			((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
			// The list and the title are refreshed for every edit-note result, including results
			// that match none of the codes above.
			updateViews();
		}
	}
	
	/**
	 * Reads the single front task from ActivityManager and reports true only when its top activity
	 * has this activity's class name; a missing or empty task list gives false.
	 */
	private boolean isTopActivity(Activity activity) {
		ActivityManager am = (ActivityManager) activity.getSystemService("activity");
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if (taskInfo != null && !taskInfo.isEmpty()) {
			ComponentName topActivity = taskInfo.get(0).topActivity;
			if (topActivity != null && topActivity.getClassName().equals(activity.getClass().getName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The three negated cases reduce to: hide the header when a previous entry exists and its full
	 * name equals this header. For names "A","A","B", rows 0 and 2 show a header and row 1 does
	 * not. The neighbour's name is not cut at the comma, so header "A" next to "A, x" still shows.
	 */
	private boolean shallDisplayHeader(String header, int position) {
		Bookmark prevPosition = null,
				 postPosition = null;
		if (position > 0) prevPosition = bookmarks.get(position-1);
		if (position < bookmarks.size() - 1) postPosition = bookmarks.get(position+1);
		return !(position != 0 && prevPosition != null && header.equals(prevPosition.name) && postPosition != null && header.equals(postPosition.name)) 
				&& !(prevPosition != null && header.equals(prevPosition.name) && postPosition != null && !header.equals(postPosition.name))
				&& !(prevPosition != null && header.equals(prevPosition.name) && postPosition == null);
	}
	
	/**
	 * A null entry is ignored. Otherwise open reader activities are finished first, and the reader
	 * is launched at the highlight's start URL or at a bookmark's entry.
	 */
	private void openDocumentAtBookmark(Bookmark bookmark) {
		if (bookmark != null) {
			Application application = getApplication();
			if (application instanceof TxtrApplication) {
				((TxtrApplication) application).finishReaderActivities();
			}
			
			String bookMarkURL;
			if (bookmark instanceof Highlight) {
				bookMarkURL = ((Highlight) bookmark).startUrl;
			} else {
				bookMarkURL = bookmark.entry;
			}
			RendererLaunchUtil.launchRenderer(this, localService, document, bookMarkURL, null, ((TxtrApplication) getApplication()).getPrivateCategory());
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first dismisses an open edit-note dialog fragment, if the helper handles
		// it, before normal handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (handleBackPressForDialogFragment(getSupportFragmentManager(), "EditNoteDialogFragment")) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Runs after a delete is confirmed: the deletion sync starts when an entry is recorded, then
	 * the row at lastClickedPosition is removed and the select dialog closed.
	 */
	private class DeleteHighlightWithNoteDialogActionListener implements
			EditNoteDialogs.DeleteHighlightWithNoteDialogActionListener {
		@Override
		public void onDelete() {
			if (lastClickedBookmark != null) {
				syncDeletedSingleBookmark(lastClickedBookmark.entry);
			}
			bookmarks.remove(lastClickedPosition);
			((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
			dismissDialog(DIALOG_SELECT_BOOKMARK);
		}
	}

	private class DeleteBookmarkWithNoteDialogActionListener implements
			EditNoteDialogs.DeleteBookmarkWithNoteDialogActionListener {
		@Override
		public void onDeleteBookmark() {
			if (lastClickedBookmark != null) {
				syncDeletedSingleBookmark(lastClickedBookmark.entry);
			}
			bookmarks.remove(lastClickedPosition);
			((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
			dismissDialog(DIALOG_SELECT_BOOKMARK);
		}

		@Override
		public void onDeleteNote() {
			if (lastClickedBookmark != null) {
				lastClickedBookmark.clearNote();
				syncSingleBookmark(lastClickedBookmark.entry);
			}
			((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
			dismissDialog(DIALOG_SELECT_BOOKMARK);
		}
	}

}
