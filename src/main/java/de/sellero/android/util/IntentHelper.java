package de.sellero.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brilatec.android.R;
import com.brilatec.entities.LocalDocument;

/**
 * Provides utility methods for Intent handling.
 * 
 */
public class IntentHelper {
	/**
	 * The extra key under which a feature bundle is passed from one activity to the next.
	 */
	public static final String ACTIVITY_BUNDLE = "ACTIVITY_BUNDLE";

	public static final String INTRO_ACTIVITY = "INTRO_ACTIVITY";

	public static final String LOGIN_ACTIVITY = "LOGIN_ACTIVITY";

	public static final String AFTER_LOGIN_ACTIVITY = "AFTER_LOGIN_ACTIVITY";

	public static final String AFTER_LOGOUT_ACTIVITY = "AFTER_LOGOUT_ACTIVITY";

	public static class Share {
		/**
		 * Utility method for creating a share intent for a document.
		 * @param context the context used to load the message resources
		 * @param doc the document to share
		 * @param messageResourceID the resource ID of the share message format
		 * @return the share intent
		 */
		private final static Intent newIntent(Context context, LocalDocument doc, int messageResourceID) {
			// The URL format receives the catalog document ID.
			String url = String.format(context.getString(R.string.library_shareMessageBookUrl), doc.getCatalogDocumentID());
			final String title = context.getString(R.string.library_shareMessageTitle);
			final String author = extractAuthors(doc);
			final String authorText;
			// Without an author, the author part is left out of the message entirely.
			if (author.length() == 0) {
				authorText = "";
			} else {
				authorText = String.format(context.getString(R.string.library_shareMessageAuthor), author);
			}
			final String subTitle;
			// The subtitle must be non-null. When it is empty, the title is used alone.
			if (doc.getSubTitle().length() == 0) {
				subTitle = doc.getTitle();
			} else {
				subTitle = String.format(context.getString(R.string.library_shareMessageSubtitle), doc.getTitle(), doc.getSubTitle());
			}
			// The message resource must take four arguments in this order: subtitle, author text,
			// app name, URL.
			final String mainMessage = String.format(context.getString(messageResourceID), subTitle, authorText,
					context.getString(R.string.app_name), url);
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			sendIntent.putExtra(Intent.EXTRA_TEXT, mainMessage);
			return sendIntent;
		}
		
		/*
		 * Utility method for creating a share intent for owned books.
		 */
		public final static Intent newIntentForOwnedBook(Context context, LocalDocument doc) {
			return newIntent(context, doc, R.string.library_shareMessageText);
		}
		
		/**
		 * Utility method for creating a share intent for books not owned.
		 */
		public final static Intent newIntentForNonOwnedBook(Context context, LocalDocument doc) {
			return newIntent(context, doc, R.string.library_shareMessageTextNonOwnedBooks);
		}
		
		/**
		 * Authors are split on ';', and each "Last, First" is turned into "First Last". "Doe,
		 * Jane;Roe, Max" becomes "Jane Doe, Max Roe". Text after a second comma is dropped.
		 */
		private static final String extractAuthors(LocalDocument document) {
			String authorInfo = "";
			// The author must be non-null.
			if (document.getAuthor().length() > 0) {
				final String[] splittedAuthors = document.getAuthor().split(";");
				for (final String eachSingleAuthor : splittedAuthors) {
					final String[] authorPartsWithoutSemicolon = eachSingleAuthor.split(",");
					if (authorPartsWithoutSemicolon.length > 1) {
						authorInfo = authorInfo.concat(" ").concat(authorPartsWithoutSemicolon[1].trim()).concat(" ");
					}
					authorInfo = authorInfo.concat(authorPartsWithoutSemicolon[0].trim()).concat(",");
				}
				// Drops the trailing comma, and trim removes the leading space added before a
				// first name.
				authorInfo = authorInfo.substring(0, authorInfo.length() - 1).trim();
			}
			return authorInfo;
		}
	}

	/**
	 * Utility method for creating a new intent with the specified feature bundle.
	 * 
	 * @param featureActivityBundle the bundle for the new feature activity.
	 * @return the new intent.
	 */
	public static Intent newFeatureIntent(Bundle featureActivityBundle) {
		final Intent intent = new Intent();
		intent.putExtra(ACTIVITY_BUNDLE, featureActivityBundle);
		return intent;
	}

	/**
	 * Utility method for creating a new intent with the specified target activity. The feature bundle from the source
	 * activity is used in the new intent.
	 * 
	 * @param activity the source activity, optionally containing an extra bundle with the <code>ACTIVITY_BUNDLE</code>
	 *            key.
	 * @param activityClassName the subactivity class name (must not <code>null</code>).
	 * @return a new intent configured with the passed subactivity feature.
	 */
	public static Intent newIntentForClassName(Activity activity, String activityClassName) {
		if (activityClassName == null) {
			throw new IllegalArgumentException("activityClassName must not be null.");
		}
		Intent intent = new Intent();
		intent.setClassName(activity, activityClassName);
		// The feature bundle is forwarded so that the target activity can resolve its own
		// subactivities.
		Bundle bundle = activity.getIntent().getBundleExtra(ACTIVITY_BUNDLE);
		if (bundle != null) {
			intent.putExtra(ACTIVITY_BUNDLE, bundle);
		}
		return intent;
	}

	/**
	 * Utility method for creating an intent for a subactivity. The key identifies the subactivity within the configuration bundle of
	 * the context activity, which must be retrieved by <code>getIntent().getBundleExtra(ACTIVITY_BUNDLE)</code>.
	 * 
	 * @param activity the context activity.
	 * @param key a key identifying the subactivity class name within the context configuration bundle of the context
	 *            activity.
	 * @throws IllegalArgumentException if the activity has no feature bundle or the class name cannot be found.
	 */
	public static Intent newIntentForKey(Activity activity, String key) {
		Bundle bundle = activity.getIntent().getBundleExtra(ACTIVITY_BUNDLE);

		if (bundle == null) {
			throw new IllegalArgumentException("activity must contain a feature bundle.");
		}
		// Bundle.getString yields null for an unknown key, which newIntentForClassName rejects
		// with IllegalArgumentException.
		String targetClassName = bundle.getString(key);
		return newIntentForClassName(activity, targetClassName);
	}
}
