/*
 * Shows one level of a document's table of contents as a list and opens the reader at the entry
 * the user taps. onCreate reads the document id and preview flag from the intent.
 * createListAdapter loads the document and gets a renderer, reusing the current one or building
 * one from the intent's data URI, with DRM credentials when the document is protected. It then
 * turns the entries at the start index's level into Entry rows. Rows with children open another
 * instance of this screen at the first child's index; other rows launch the renderer at a page
 * number for PDF and at a bookmark otherwise.
 */
package com.brilatec.android.library;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilatec.android.DrmServiceImpl;
import com.brilatec.android.R;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.TxtrListActivity;
import com.brilatec.android.base.AdobeUtils;
import com.brilatec.android.renderer.RendererConstants;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.android.utils.RendererLaunchUtil;
import com.brilatec.connector.impl.StreamUtils;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;

import de.akquinet.android.androlog.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import renderer.impl.DRMManagerImpl;
import renderer.impl.RendererFactory;
import renderer.service.Renderer;

public class TableOfContentsActivity extends TxtrListActivity {

	public static final String EXTRA_TITLE = "tocTitle";
	/**
	 * Intent key for the index in the renderer's flat TOC list where this screen's level begins.
	 */
	private static final String START_INDEX = "START_INDEX";
	/**
	 * Request code for nested TOC screens; onActivityResult checks it together with the renderer's
	 * request code.
	 */
	private static final int REQUEST_CODE_SHOW_TABLE_OF_CONTENTS_SUBMENU = 1;

	private String documentId;
	private boolean isPreview;

	/**
	 * Assigned in createListAdapter and null before then; updateViews and the row click handlers
	 * both read it.
	 */
	private LocalDocument document;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		documentId = intent.getStringExtra("document.id");
		isPreview = intent.getBooleanExtra("document.preview", false);

		setActionBar();

		final TxtrApplication txtrApplication = (TxtrApplication) getApplication();
		txtrApplication.addTocActivity(this);
	}

	@TargetApi(14)
	private void setActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// custom home button
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		setTitle(R.string.TableOfContentsActivity_title);
	}

	@Override
	protected void initContentView() {
		setContentView(R.layout.tableofcontentsactivity);

		final ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setBackgroundColor(getResources().getColor(R.color.background));
		listView.setCacheColorHint(getResources().getColor(R.color.colorCacheHint));
	}

	@Override
	public void continueOnReady() {
		super.continueOnReady();
		analyticsService.reportGeneralEvent("/screen/tableofcontents");
	}

	@Override
	protected void updateViews() {
		super.updateViews();
		// A title passed in by the parent screen, which is the name of the row that opened this
		// level, replaces the default title; a blank or missing extra keeps the default.
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		if (!StringUtils.isBlank(title)) {
			setTitle(title);
		}

		final TextView header = (TextView) findViewById(R.id.header);
		final TextView subheader = (TextView) findViewById(R.id.subheader);
		header.setText(document.getTitle());
		subheader.setText(document.getAuthor());
	}

	@Override
	protected ListAdapter createListAdapter() {
		// Without START_INDEX the screen starts at index 1, so index 0 of the renderer's TOC is
		// never listed at the top level.
		final int startIndex = getIntent().getIntExtra(START_INDEX, 1);
		document = (LocalDocument) localService.getDocumentById(documentId, isPreview);
		final Renderer renderer = getRenderer(this, document);
		final List<Entry> entries = getToc(document, startIndex, renderer);
		// Stays null when no renderer could be obtained, so the list gets no adapter.
		ListAdapter adapter = null;
		if (entries != null) {
			// Read once and shared by every row's percentage calculation.
			final int pageCount = renderer.getPageCount();
			adapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return entries.size();
				}

				@Override
				public Object getItem(final int position) {
					return entries.get(position);
				}

				@Override
				public long getItemId(final int position) {
					return position;
				}

				@Override
				public View getView(final int position, final View convertView, final ViewGroup parent) {
					final Entry entry = entries.get(position);
					// Each row is inflated anew; convertView is not reused.
					View v = View.inflate(TableOfContentsActivity.this, R.layout.tableofcontentsactivity_tocentry, null);
					String name = entry.tocEntry.name;
					// An empty chapter name hides both the title area and the percentage area.
					if (name.length() < 1) {
						v.findViewById(R.id.chapterTitleLayout).setVisibility(View.GONE);
						v.findViewById(R.id.percentageLayout).setVisibility(View.GONE);
					} else {
						v.findViewById(R.id.chapterTitleLayout).setVisibility(View.VISIBLE);
						v.findViewById(R.id.percentageLayout).setVisibility(View.VISIBLE);
						((TextView) v.findViewById(R.id.chapterTitle)).setText(name);
					}

					// Integer share of the book at which the entry starts. For example, page 45 of
					// 300 gives 4500 / 300 = 15%. An entry that starts before 1% gives 0, and its
					// label is hidden.
					final int percentage = (entry.tocEntry.pageNumber * 100) / pageCount;
					if (percentage < 1) {
						v.findViewById(R.id.percentage).setVisibility(View.GONE);
					} else {
						((TextView) v.findViewById(R.id.percentage)).setText(String.valueOf(percentage) + "%");
					}
					// In rows with children, tapping the title jumps to that chapter, and tapping
					// the percentage area opens a nested list that starts at the first child.
					if (entry.hasSubMenu()) {
						((ImageView) v.findViewById(R.id.arrow)).setImageResource(R.drawable.icon_arrow_gray);
						setOnClickListener(v.findViewById(R.id.chapterTitleLayout), entry.tocEntry);
						v.findViewById(R.id.percentageLayout).setOnClickListener(new View.OnClickListener() {
							// Captured from the entry so the nested screen starts at the child's
							// index.
							private final int startIndex = entry.indexOfSubMenu;

							@Override
							public void onClick(View clickedView) {
								// The intent is limited to this app's package. Its data URI points
								// at the cached document file, so the nested screen's getRenderer
								// can build a renderer from it when no current renderer exists.
								final Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_TABLE");
								intent.setPackage(getPackageName());
								intent.putExtra(START_INDEX, startIndex);
								intent.putExtra("document.id", documentId);
								intent.putExtra("document.preview", isPreview);
								if (!StringUtils.isBlank(entry.tocEntry.name)) {
									intent.putExtra(EXTRA_TITLE, entry.tocEntry.name);
								}

								File fileForDocument = localService.getCachedFileForDocument(document);
								Uri uri = Uri.fromFile(fileForDocument);
								intent.setData(uri);

								// Started for a result so that a RESULT_FINISHED from deeper
								// screens comes back through onActivityResult.
								startActivityForResult(intent, REQUEST_CODE_SHOW_TABLE_OF_CONTENTS_SUBMENU);
							}
						});
					} else {
						((ImageView) v.findViewById(R.id.arrow)).setVisibility(View.GONE);
						// In leaf rows the whole row jumps to the entry.
						setOnClickListener(v, entry.tocEntry);
					}
					return v;
				}
			};
		}
		return adapter;
	}

	private void setOnClickListener(final View toSetOn, final Renderer.TocEntry entry) {
		toSetOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				Application application = getApplication();
				if (application instanceof TxtrApplication) {
					final TxtrApplication txtrApplication = (TxtrApplication) application;
					txtrApplication.finishReaderActivities();
				}

				// For PDF the position is passed as the page number in string form; other formats
				// pass the entry's bookmark.
				if (document.getFormat() == Document.Format.PDF) {
					RendererLaunchUtil.launchRenderer(
							TableOfContentsActivity.this,
							localService,
							document,
							"" + entry.pageNumber,
							null,
							((TxtrApplication) getApplication()).getPrivateCategory()
					);
				} else {
					RendererLaunchUtil.launchRenderer(
							TableOfContentsActivity.this,
							localService,
							document,
							entry.bookmark,
							null,
							((TxtrApplication) getApplication()).getPrivateCategory()
					);
				}
			}
		});
	}

	/**
	 * Reuses the current renderer when there is one; otherwise builds one from the intent's data
	 * URI. Returns null when a content URI can't be copied or the renderer factory rejects the file.
	 */
	public Renderer getRenderer(final Activity activity, final LocalDocument document) {
		// Any current renderer is returned as it is, so its TOC and page count are used without
		// checking them against this document.
		Renderer renderer = RendererFactory.getCurrentRenderer();
		if (renderer == null) {
			Intent intent = activity.getIntent();
			String url = intent.getDataString();
			// A content URI has no file path, so the stream is copied to a temporary .pdf file and
			// url is replaced by that file's file: URL. The copy is marked for deletion when the
			// JVM exits.
			if (url != null && url.startsWith("content:")) {
				Log.i(activity, "Content detected  : " + url);
				File result;
				try {
					ContentResolver cr = activity.getContentResolver();
					InputStream input = cr.openInputStream(intent.getData());
					result = File.createTempFile("txtr-", ".pdf");
					StreamUtils.write(input, new FileOutputStream(result));
					url = result.toURI().toURL().toExternalForm();
					Log.i(activity, "Copy done to " + result.getAbsolutePath());
					result.deleteOnExit();
				} catch (final IOException e) {
					Log.e(activity, "Cannot copy file to cache dir", e);
					return null;
				}
			}
			File documentFile = null;
			try {
				// Turns the file: URL into a File through a URI.
				URL fileUrl = new URL(url);
				documentFile = new File(fileUrl.toURI());
			} catch (MalformedURLException ex) {
				Log.e(activity, "Malformed URL: " + url, ex);
			} catch (URISyntaxException e) {
				Log.e(activity, "Could not parse URI " + url, e);
			}
			// The factory is initialised with a cache-directory path named after the document file
			// and with the DRM resource directory before any renderer is created.
			RendererFactory.init(new File(activity.getCacheDir(), documentFile.getName()), DrmServiceImpl.getResourceDir(this));

			// A document counts as protected when it is flagged DRM or when its additional data
			// marks the DRM state as unknown, so uncertain documents take the DRM path.
			boolean isProtected = document.isDRM() || Boolean.TRUE.equals(document.getAdditionalData().get("drm_state_unknown"));
			if (isProtected) {
				// The device fingerprint, user key and activation data are handed to the protected
				// renderer factories together with a DRM manager.
				String fingerPrint = AdobeUtils.getFingerPrint(activity);
				String user = AdobeUtils.getCurrentUserKey(activity);
				String auth = AdobeUtils.getCurrentActivationData(activity);
				try {
					if (document.getFormat() == Document.Format.EPUB) {
						renderer = RendererFactory.getNewEPUBRendererForProtectedDocument(
								documentFile,
								320.0,
								480.0,
								auth,
								fingerPrint,
								user,
								new DRMManagerImpl(this));
					} else if (document.getFormat() == Document.Format.PDF) {
						renderer = RendererFactory.getNewPDFRendererForProtectedDocument(
								documentFile,
								320.0,
								480.0,
								auth,
								fingerPrint,
								user,
								new DRMManagerImpl(this));
					} else {
						String msg = "Neither PDF nor EPUB, cannot do anything TOC wise.";
						Log.e(TableOfContentsActivity.class.getName(), msg);
						throw new RuntimeException(msg);
					}
				} catch (IllegalArgumentException e) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ToastHelper.showErrorToast(activity, "Unable to read document");
						}
					});
				}
			} else {
				try {
					// Unprotected documents that are not EPUB are opened as PDF; every renderer
					// here uses a 320x480 layout.
					if (document.getFormat() == Document.Format.EPUB) {
						renderer = RendererFactory.getNewEPUBRenderer(documentFile, 320.0, 480.0);
					} else {
						renderer = RendererFactory.getNewPDFRenderer(documentFile, 320.0, 480.0);
					}
				} catch (IllegalArgumentException e) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ToastHelper.showErrorToast(activity, "Unable to read document");
						}
					});
				}
			}
		}
		return renderer;
	}

	/**
	 * Collects the entries that share the level of startIndex. It walks forward from startIndex,
	 * adds each entry at that level and skips deeper ones. It stops at the first shallower entry
	 * or at the end of the list. An entry whose next item is deeper records that index as the
	 * start of its submenu. For example, with levels [0,1,2,2,1,0] and a start of 1: index 1
	 * becomes a submenu entry starting at 2, indexes 2 and 3 are skipped, index 4 becomes a leaf,
	 * and the walk stops at index 5. It returns null only for a null renderer; a start at or past
	 * the end gives an empty list.
	 */
	private static List<Entry> getToc(final LocalDocument document,
									  final int startIndex,
									  final Renderer renderer) {
		List<Entry> entries = new ArrayList<>();
		if (renderer == null) {
			return null;
		}
		List<Renderer.TocEntry> renderTocEntries = renderer.getToc();
		int tocSize = renderTocEntries.size();
		if (startIndex < tocSize) {
			int level = renderTocEntries.get(startIndex).level;
			int c = startIndex;
			do {
				int cNext = c + 1;
				Renderer.TocEntry tocEntry = renderTocEntries.get(c);
				if (tocEntry.level == level) {
					Entry entry = null;
					if (cNext < tocSize) {
						Renderer.TocEntry tocEntryNext = renderTocEntries.get(cNext);
						if (tocEntryNext.level > level) {
							entry = new Entry(tocEntry, cNext);
						}
					}
					if (entry == null) {
						entry = new Entry(tocEntry);
					}
					entries.add(entry);
				}
				if (cNext < tocSize && tocEntry.level >= level) {
					c = cNext;
				} else {
					break;
				}
			} while (true);
		}
		return entries;
	}

	/**
	 * Pairs a renderer TOC entry with the index where its children begin, or -1 for a leaf.
	 */
	private static class Entry {
		private final Renderer.TocEntry tocEntry;
		private final int indexOfSubMenu;

		private Entry(Renderer.TocEntry tocEntry) {
			this(tocEntry, -1);
		}

		private Entry(Renderer.TocEntry tocEntry, int indexOfSubMenu) {
			this.tocEntry = tocEntry;
			this.indexOfSubMenu = indexOfSubMenu;
		}

		private boolean hasSubMenu() {
			return indexOfSubMenu != -1;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// When the renderer or a nested TOC screen finishes with RESULT_FINISHED, this screen
		// passes the same result up and closes, so the whole chain of TOC screens closes together.
		if ((requestCode == RendererConstants.REQUEST_CODE_LAUNCH_RENDERER || requestCode == REQUEST_CODE_SHOW_TABLE_OF_CONTENTS_SUBMENU)
				&& resultCode == RESULT_FINISHED) {

			setResult(RESULT_FINISHED);
			finish();
		}

	}
}
