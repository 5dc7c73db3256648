/*
 * Builds the store landing page: a teaser image, up to three banner images, and one row of books
 * for each configured channel, with taps leading to a channel list or book details. Two background
 * tasks fill it. The banner task picks a teaser and banners from a shuffled id array and publishes
 * once the teaser is settled. The channel task loads the first page of each channel id and
 * publishes one ChannelData per channel, which the UI thread inflates into a row. Fetched channels
 * are cached in two parallel lists, and the ids already shown are kept in a space-delimited tag on
 * the channel group, so reload can drop the views and rebuild them from the cache.
 */
package com.brilatec.android;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;

import com.brilatec.android.base.AppConfig;
import com.brilatec.android.channels.ChannelsAdapter;
import com.brilatec.android.channels.ChannelsView;
import com.brilatec.android.channels.CustomAdapterView;
import com.brilatec.android.services.ConnectivityException;
import com.brilatec.android.ui.feed.FeedActivity;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.android.utils.FetchUtil;
import com.brilatec.connector.Channel;
import com.brilatec.connector.impl.AuthenticationInvalidTxtrException;
import com.brilatec.entities.Document;
import com.brilatec.entities.OnlineDocument;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.connectivity.ConnectivityHelper;
import de.sellero.android.util.view.ViewUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Uses members this class does not declare (context, storeService, userService, analyticsService,
 * localService, thumbnailCacheService, documents, isResuming, dismissLoadingDialog). Both fetching
 * tasks are started from continueOnReady and cancelled in onPause, reload and onDestroy.
 */
public class StoreLandingPageActivity extends TxtrActivity
{

	// Used as requested codes
	private static final int REQUEST_CODE_SHOW_CHANNEL_LIST = 1;
	private static final int REQUEST_CODE_SHOW_BOOK_INFO = 2;

	/**
	 * Page size for each channel's first request, made at offset 0, so each row holds at most 10
	 * books.
	 */
	private static final int CHANNEL_SIZE_TO_FETCH = 10;

	private TxtrApplication application;

	private ImageView teaserView;
	/**
	 * Index-aligned with bannerChannels: entry i is the image shown in bannerViews entry i, and
	 * bannerChannels entry i is the channel its click opens.
	 */
	private List<Bitmap> bannerBitmaps = new ArrayList<Bitmap>();
	/**
	 * Rebuilt by initViews with exactly three views; the banner task stops collecting at three
	 * bitmaps to match.
	 */
	private List<ImageView> bannerViews = new ArrayList<ImageView>();

	private List<ChannelsView> channelViews = new ArrayList<ChannelsView>();
	private ViewGroup channelGroup;
	private ViewGroup bannerGroup;
	private View loadingView;
	private View loadingTeaserView;
	private View loadingBannerView;

	private TxtrBaseAsyncTask<Void, Void, Void> bannerFetchingTask;
	private TxtrBaseAsyncTask<Void, ChannelData, Void> channelFetchingTask;

	/**
	 * Parallel to channelsData: the position of an id here is the position of its data there,
	 * which is how the channel task looks up cached data.
	 */
	private List<String> channels = new ArrayList<String>();
	private List<ChannelData> channelsData = new ArrayList<StoreLandingPageActivity.ChannelData>();
	private Bitmap teaserBitmap;
	private Channel imageChannel;
	private List<Channel> bannerChannels = new ArrayList<Channel>();
	/**
	 * Screen long side divided by short side, so it is always at least 1; for example 480x800
	 * gives 1.6667.
	 */
	private double aspectRatio;
	private int orientation;
	private boolean ready = false;
	/**
	 * Set by onConfigurationChanged just before reload, so reload keeps the channel cache and the
	 * rows come back without new requests.
	 */
	private boolean wasOrientationChanged = false;
	/**
	 * Filled by initViews; values 0 and 1 select the small teaser and banner URLs, any other value
	 * the large ones.
	 */
	private int deviceCategory;

	/**
	 * Ignores both arguments and answers 1 or -1 by a coin flip, never 0. The banner task sorts
	 * with it to put the teaser and banner ids in a random order.
	 */
	private static class RandomComparator<T> implements Comparator<T>
	{
		private Random r = new Random();

		@Override
		public int compare(T object1, T object2)
		{
			return r.nextBoolean() ? 1 : -1;
		}

	}

	@Override
	protected void onDestroy()
	{
		Log.d(context, "onDestroy");

		// Both tasks are cancelled with interruption before any bitmap they may still write is
		// recycled below.
		super.onDestroy();
		stopChannelFetching();
		stopBannerFetching();

		if (teaserBitmap != null)
		{
			teaserBitmap.recycle();
			teaserBitmap = null;
		}
		// The same bitmap object can sit in this list more than once when consecutive banner
		// channels share one URL.
		for (Bitmap bitmap : bannerBitmaps)
		{
			if (bitmap != null)
			{
				bitmap.recycle();

			}
		}

		// The lists are nulled, not just cleared. Code that runs after destruction and uses them,
		// such as reload, would hit a null.
		bannerBitmaps = null;
		bannerViews.clear();
		bannerViews = null;
		channelViews.clear();
		channelViews = null;
		channels.clear();
		channels = null;
		channelsData.clear();
		channelsData = null;
		imageChannel = null;
		bannerChannels.clear();
		bannerChannels = null;

		// remainingChildren limits the loop to the child count at the start. Each pass removes one
		// channel view, and the loop ends early once none is found.
		int remainingChildren = channelGroup.getChildCount();

		while (remainingChildren > 0)
		{
			// findViewById returns the first matching view still attached, so removing it exposes
			// the next channel row on the following pass.
			View ch = findViewById(R.id.storelandingpage_channel);
			if (ch == null)
			{
				break;
			}
			ChannelsView chview = (ChannelsView) ch.findViewById(R.id.landingPageChannelView);
			if (chview != null)
			{
				CommonAbsAdapter adapter = (CommonAbsAdapter) chview.getDocumentAdapter();
				if (adapter != null)
				{
					// Stops the row adapter's thumbnail loading before its view is detached.
					adapter.stopThumbnailFetchingHandler();
				}
			}
			channelGroup.removeView(ch);
			remainingChildren--;
		}
		// Clears the record of shown channel ids that the channel task checks before republishing
		// cached data.
		channelGroup.setTag(null);

		if (documents != null)
		{
			documents.clear();
			documents = null;
		}

		// Only requests a collection; the runtime may ignore it.
		System.gc();
	}

	/**
	 * Stops fetching channels and banners.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		stopChannelFetching();
		stopBannerFetching();
	}

	/**
	 * Cancels only a task that exists and is not already cancelled; true asks to interrupt its
	 * worker thread.
	 */
	private void stopChannelFetching()
	{
		if (channelFetchingTask != null && !channelFetchingTask.isCancelled())
		{
			channelFetchingTask.cancel(true);
		}
	}

	private void stopBannerFetching()
	{
		if (bannerFetchingTask != null && !bannerFetchingTask.isCancelled())
		{
			bannerFetchingTask.cancel(true);
		}
	}

	/**
	 * A fresh task is created every time, because an Android AsyncTask can execute only once.
	 */
	private void resumeChannelFetching()
	{
		channelFetchingTask = createChannelFetchingTask();
		channelFetchingTask.execute();
	}

	private void resumeBannerFetching()
	{
		bannerFetchingTask = createBannerFetchingTask();
		bannerFetchingTask.execute();
	}

	private TxtrBaseAsyncTask<Void, Void, Void> createBannerFetchingTask()
	{
		return new TxtrBaseAsyncTask<Void, Void, Void>()
		{
			// Start time of the task, used only to log elapsed milliseconds.
			long timer = 0;

			@Override
			protected void onPreExecute()
			{
				loadingTeaserView.setVisibility(View.VISIBLE);
				loadingBannerView.setVisibility(View.VISIBLE);
				// Both spinners are shown on the UI thread before work begins. onProgressUpdate
				// hides the teaser spinner and continueOnPostExecute hides the banner spinner.
				timer = System.currentTimeMillis();
			}

			@Override
			protected Void performTaskInBackground(Void... params) throws Exception
			{

				String[] bannerChannelIdArray = getResources().getStringArray(R.array.storelandingpage_teaserchannel_ids);

				List<String> bannerChannelIds = new ArrayList<String>();

				Log.i(this, "TIMER bannerChannelIdArray " + (System.currentTimeMillis() - timer) + " ms");
				bannerChannelIds.addAll(Arrays.asList(bannerChannelIdArray));
				// Random order means each load can show a different teaser and banners from the
				// same resource array.
				Collections.sort(bannerChannelIds, new RandomComparator<String>());

				Log.i(this, "TIMER Collections.sort " + (System.currentTimeMillis() - timer) + " ms");

				{
					// Takes ids from the front until one yields a teaser bitmap or none remain.
					// The id used for the teaser is removed, so banners come only from the ids
					// after it. Example: with ids [a, b, c, d], if a has no teaser and b does, the
					// banners come from [c, d].
					while (teaserBitmap == null && !bannerChannelIds.isEmpty())
					{
						if (isCancelled())
						{
							return null;
						}
						Log.i(this, "TIMER While Start " + (System.currentTimeMillis() - timer) + " ms");
						final String mainTeaserChannelId = bannerChannelIds.get(0);
						{
							bannerChannelIds.remove(0);

							URL teaserUrl = null;

							try
							{
								imageChannel = storeService.getChannel(mainTeaserChannelId);
							}
							catch (final AuthenticationInvalidTxtrException e)
							{
								// Authentication failures propagate and end the task, reaching the
								// task's error handling. IO failures are only logged, and the loop
								// moves on to the next id.
								throw e;
							}
							catch (final IOException e)
							{
								dismissLoadingDialog();
								Log.e(context, "Problem retrieving teaser for channel " + mainTeaserChannelId, e);
							}
							if (imageChannel != null)
							{
								// device categories 0 and 1 use the small images
								if (deviceCategory == 1
										|| deviceCategory == 0)
								{
									teaserUrl = imageChannel.getSmallTeaser();
								}
								else
								{
									teaserUrl = imageChannel.getLargeTeaser();
								}
								if (teaserUrl != null)
								{
									teaserBitmap = FetchUtil.fetchLargeBitmap(teaserUrl, context);
									Log.i(this, "~~~Teaser Bitmap: " + teaserBitmap + " from URL: " + teaserUrl);
									// The teaser opens the channel it came from.
									teaserView.setOnClickListener(new ShowChannelListClickListener(mainTeaserChannelId, imageChannel.getName()));

								}
							}
						}
						Log.i(this, "TIMER While End " + (System.currentTimeMillis() - timer) + " ms");

					}

					// Sends one progress call to the UI thread so the teaser appears before the
					// slower banner fetches finish. It is sent even when no teaser was found.
					publishProgress();

					String lastChannelId = null;
					Channel imagechannel = null;
					URL previousImageUrl = null;
					Bitmap previousBitmap = null;
					for (String channelId : bannerChannelIds)
					{
						// Stops at three banners, one per banner view, or as soon as the task is
						// cancelled.
						if (isCancelled() || bannerBitmaps.size() >= 3)
						{
							return null;
						}

						Log.i(this, "TIMER bannerChannelIds start " + (System.currentTimeMillis() - timer) + " ms");
						// A channel is fetched again only when its id differs from the previous
						// one, so adjacent duplicate ids reuse the Channel already loaded.
						if (!channelId.equals(lastChannelId))
						{
							try
							{
								imagechannel = storeService.getChannel(channelId);
							}
							catch (final AuthenticationInvalidTxtrException e)
							{
								throw e;
							}
							catch (final IOException e)
							{
								dismissLoadingDialog();
								Log.e(context, "Problem retrieving teaser/banner for channel " + channelId, e);
								// A failed channel is skipped without updating lastChannelId.
								continue;
							}
						}
						lastChannelId = channelId;

						if (imagechannel != null)
						{
							URL bannerUrl = null;

							if (deviceCategory == 1
									|| deviceCategory == 0)
							{
								bannerUrl = imagechannel.getSmallBanner();
							}
							else
							{
								bannerUrl = imagechannel.getLargeBanner();
							}

							if (bannerUrl != null)
							{
								{
									// reuse the last bitmap when consecutive channels share the same banner
									if (previousImageUrl != null && previousBitmap != null && bannerUrl.equals(previousImageUrl))
									{
										// Adds the same bitmap object again instead of downloading
										// the identical URL a second time. The channel is added in
										// the same step so the two lists stay aligned.
										bannerBitmaps.add(previousBitmap);
										bannerChannels.add(imagechannel);
										Log.i(context, "~~~Banner Bitmap " + previousBitmap + " added from " + bannerUrl);
									}
									else
									{
										Bitmap bitmap = FetchUtil.fetchLargeBitmap(bannerUrl, context);
										// A failed download adds nothing to either list, keeping
										// the bitmap and channel indices paired.
										if (bitmap != null)
										{
											{
												bannerBitmaps.add(bitmap);
												bannerChannels.add(imagechannel);
												Log.i(context, "~~~Banner Bitmap " + bitmap + " added from " + bannerUrl);
												previousImageUrl = bannerUrl;
												previousBitmap = bitmap;
											}
										}
									}
								}

							}

							Log.i(this, "TIMER bannerChannelIds end " + (System.currentTimeMillis() - timer) + " ms");
							if (bannerBitmaps.size() >= 3)
							{
								break;
							}

						}
					}
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(Void... values)
			{
				// Runs on the UI thread. It measures the screen here because the teaser size
				// depends on orientation and on the width of the channel group.
				Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				aspectRatio = (double) d.getWidth() / d.getHeight();
				if (aspectRatio < 1)
				{
					aspectRatio = 1 / aspectRatio;
				}
				orientation = (d.getWidth() > d.getHeight()) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;

				Log.i(this, "TIMER OnProgressUpdate Orientation " + (System.currentTimeMillis() - timer) + " ms");
				loadingTeaserView.setVisibility(View.GONE);

				// Passes the channel group's current width as the total width available for the
				// teaser.
				recalculateTeaserSizes(channelGroup.getWidth());

			}

			@Override
			protected void continueOnPostExecute(Void result)
			{
				Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				aspectRatio = (double) d.getWidth() / d.getHeight();
				if (aspectRatio < 1)
				{
					aspectRatio = 1 / aspectRatio;
				}
				orientation = (d.getWidth() > d.getHeight()) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;

				Log.i(this, "TIMER onPostEx Orientation " + (System.currentTimeMillis() - timer) + " ms");
				loadingBannerView.setVisibility(View.GONE);

				// Sizes are set before the banner views are made visible below.
				recalculateBannerSizes(channelGroup.getWidth());

				if (bannerChannels != null)
				{
					for (int i = 0; i < bannerChannels.size(); i++)
					{
						Log.i(this, "TIMER bannerChannels start " + (System.currentTimeMillis() - timer) + " ms");
						Channel imchannel = bannerChannels.get(i);

						// The size check guards against more channels than banner views, although
						// the background loop caps both lists at three.
						if (imchannel != null && i < bannerViews.size())
						{
							View bannerView = bannerViews.get(i);
							bannerView.setOnClickListener(new ShowChannelListClickListener(imchannel.getId(), imchannel.getName()));
							// Banner views are shown only for entries that have a channel, so
							// slots left without an image stay in their prior state.
							bannerView.setVisibility(View.VISIBLE);
						}
						Log.i(this, "TIMER bannerChannels end " + (System.currentTimeMillis() - timer) + " ms");
					}
				}
			}

		};
	}

	private TxtrBaseAsyncTask<Void, ChannelData, Void> createChannelFetchingTask()
	{
		return new TxtrBaseAsyncTask<Void, ChannelData, Void>()
		{
			@Override
			protected void onPreExecute()
			{
				if (loadingView != null)
				{
					loadingView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			protected Void performTaskInBackground(final Void... params) throws AuthenticationInvalidTxtrException
			{
				// Rows are added in the order of this resource array; skipped channels just leave
				// no row.
				final String[] channelIds = getResources().getStringArray(R.array.storelandingpage_channel_ids);
				for (final String channelId : channelIds)
				{
					if (isCancelled())
					{
						return null;
					}

					try
					{
						// We won't fetch the channels which we already have.
						if (channels.contains(channelId))
						{
							// The stored data of this channel is published again if the
							// channel group tag does not contain this channel yet.
							if (channelGroup.getTag() == null
									|| !((String) channelGroup.getTag()).contains(channelId))
							{
								// Republishes cached data for a channel that is cached but has no
								// row, as after an orientation reload that removed the rows but
								// kept channels and channelsData.
								publishProgress(channelsData.get(channels.indexOf(channelId)));
							}
							continue;
						}
						final Channel channel = storeService.getChannel(channelId);
						// Channels that are missing or report no documents are neither cached nor
						// shown.
						if (channel == null || channel.getDocumentCount() < 1)
						{
							continue;
						}

						// fetch 1st page for every channel
						final List<Document> documentsFromChannel = new ArrayList<Document>();
						final List<OnlineDocument> documents = storeService.getFullDocumentsFromChannel(
								channel,
								0,
								CHANNEL_SIZE_TO_FETCH);
						// A null or empty page leaves documentsFromChannel empty. The channel is
						// still cached, but onProgressUpdate adds no row for it.
						if (documents != null && documents.size() > 0)
						{
							documentsFromChannel.addAll(documents);
						}

						if (isCancelled())
						{
							return null;
						}

						if (channel.getDocumentCount() > 0)
						{
							// The id and data are added at the same moment, keeping the two lists
							// index-aligned for the lookup above.
							final ChannelData channelData = new ChannelData(channel, documentsFromChannel);
							channels.add(channelId);
							channelsData.add(channelData);

							// When we get the Updated ChannelData, the ChannelId is added to the
							// channels List, and the ChannelData is merged to the channelsData List
							// which is used in the "onProgressUpdate", where the corresponding data
							// for each channel is updated.
							publishProgress(channelData);
						}
					}
					catch (final AuthenticationInvalidTxtrException e)
					{
						throw e;
					}
					catch (final IOException e)
					{
						// One failing channel only skips that channel: the error is logged, a
						// toast is shown, and the loop continues with the next id.
						dismissLoadingDialog();
						Log.e(context, "Could not fetch content from server for channel " + channelId + ". Skipping.", e);
						ToastHelper.showToast(StoreLandingPageActivity.this, getString(R.string.messageUnableToContactServer));
					}
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(ChannelData... values)
			{
				// Ignores updates that arrive after cancellation or while the activity is
				// finishing, so no rows are added to a closing screen.
				if (values == null || values.length < 1 || isCancelled() || isFinishing())
				{
					return;
				}
				final ChannelData channelData = values[0];

				if (channelData == null || channelData.channel == null || channelData.documents == null
						|| channelData.documents.size() < 1)
				{
					return;
				}

				// Adding a channel view and binding the click listeners to it.

				String channelId = channelData.channel.getId();
				String channelName = channelData.channel.getName();
				// inflate the required layout for every channel teaser
				final ViewGroup channel = (ViewGroup) getLayoutInflater().inflate(
						R.layout.storelandingpageactivity_channel,
						null);

				final ChannelsView channelView = (ChannelsView) channel.findViewById(R.id.landingPageChannelView);

				// createListAdapter returns an empty ArrayAdapter when there are no documents, but
				// the check above already returns early in that case.
				channelView.setDocumentsAdapter(createListAdapter(channelData.channel, channelData.documents));
				channelView.setChannelName(channelData.channel.getName());

				channelView.findViewById(R.id.channel_name).setOnClickListener(
						new ShowChannelListClickListener(channelId, channelName));

				// Gives the list button an accessibility label made of the channel name followed
				// by the list-view label.
				channelView.findViewById(R.id.channel_name_button).setContentDescription(
						channelData.channel.getName()
								+ " "
								+ StoreLandingPageActivity.this.getString(R.string.buttonLabelListView));

				channelView.findViewById(R.id.channel_name_button).setOnClickListener(
						new ShowChannelListClickListener(channelId, channelName));

				channelView.setVisibility(View.VISIBLE);

				channelView.setOnItemClickListener(new CustomAdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(CustomAdapterView<?> parent, View view, int position, long id)
					{
						// Starts book details by intent action, limited to this app's package,
						// passing the id of the tapped document. The result comes back to
						// onActivityResult.
						Intent bookInfoActivityIntent = new Intent("com.brilatec.android.intent.action.SHOW_BOOKINFO");
						bookInfoActivityIntent.setPackage(getPackageName());
						bookInfoActivityIntent.putExtra("document.id", ((Document) channelView.getDocumentAdapter().getItem(position)).getDocumentID());
						startActivityForResult(bookInfoActivityIntent, REQUEST_CODE_SHOW_BOOK_INFO);
					}

				});

				final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// A 10-pixel gap below each channel row.
				p.bottomMargin = 10;
				// Thread.interrupted also clears the UI thread's interrupt flag. The row is not
				// added when the flag was set.
				if (!Thread.interrupted())
				{
					String tag = (String) channelGroup.getTag();
					// Keeps a space-delimited list of shown ids, starting with a leading space.
					// Example: with a null tag and id 42, the tag becomes " 42 "; adding 7 then
					// gives " 42 7 ".
					channelGroup.setTag((tag == null ? " " : tag) + channelId + " ");
					channelGroup.addView(channel, p);
				}

			}

			@Override
			protected void continueOnPostExecute(final Void result)
			{
				if (loadingView != null)
				{
					loadingView.setVisibility(View.GONE);
				}
			}

			@Override
			protected void onError()
			{
				final Exception error = getError();

				if (loadingView != null)
				{
					loadingView.setVisibility(View.GONE);
				}

				// The loading spinner is hidden for any error, but only authentication failures
				// are passed on to the activity's error handling. IO errors are handled inside the
				// loop and never reach this point.
				if (error instanceof AuthenticationInvalidTxtrException)
				{
					StoreLandingPageActivity.this.onError(error);
				}
			}
		};
	}

	/**
	 * On create of activity
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		enableInformationDialogs(true);

		application = (TxtrApplication) getApplication();
		final AppConfig config = application.getAppConfig();
		// finish() does not return early, so the rest of onCreate still runs after FeedActivity is
		// started.
		if (config.isFeedEnabled())
		{
			startActivity(new Intent(this, FeedActivity.class));
			finish();
		}

		setContentView(R.layout.storelandingpageactivity_parent);
		// Runs after setContentView and before initViews, and registers this activity in the
		// application's store list.
		finishOtherStoreActivities();
		initViews();
		prepareActionBar();

	}

	@TargetApi(14)
	private void prepareActionBar()
	{
		// Can be null, for example under a theme without an action bar, so the title and up
		// navigation are set only when one exists.
		ActionBar ab = getActionBar();
		if (ab != null)
		{
			ab.setTitle(R.string.featuredBooks);
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * On resume for activity
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		initViews();
	}

	private void finishOtherStoreActivities()
	{
		final TxtrApplication app = (TxtrApplication) getApplication();
		// This activity is added only after finishStoreActivities has run.
		app.finishStoreActivities();
		app.addStoreActivity(this);
	}

	/**
	 * Called from onCreate, onResume and continueOnReady to bind view fields. The banner list is
	 * cleared first so it never grows past the three banner views.
	 */
	private void initViews()
	{
		channelGroup = (ViewGroup) findViewById(R.id.storelandingpageactivity_channelGroup);
		bannerGroup = (ViewGroup) findViewById(R.id.storelandingpageactivity_bannerGroup);
		loadingView = findViewById(R.id.storelandingpageactivity_loadingEntry);
		loadingTeaserView = findViewById(R.id.storelandingpageactivity_loadingTeaser);
		loadingBannerView = findViewById(R.id.storelandingpageactivity_loadingBanner);

		// adjusting the teaser & banner views
		bannerViews.clear();
		channelViews.clear();
		teaserView = (ImageView) findViewById(R.id.landingPageTeaserImageView);
		bannerViews.add((ImageView) findViewById(R.id.landingPageBanner1));
		bannerViews.add((ImageView) findViewById(R.id.landingPageBanner2));
		bannerViews.add((ImageView) findViewById(R.id.landingPageBanner3));
		deviceCategory = ViewUtils.getDeviceCategory(context); //determines screen size of the device
	}

	@Override
	public void fetchData() throws Exception
	{

		super.fetchData();

		// The connectivity check, user detection and clearing of banner data are done only on a
		// fresh load, not on resume.
		if (!isResuming())
		{
			if (!ConnectivityHelper.getInstance().isConnected(context))
			{
				throw new ConnectivityException();
			}
			try
			{
				userService.detectAndSetUserNature();
			}
			catch (IOException e)
			{
				Log.e(this, "Unable to detect user nature. No internet connection?", e);
				ToastHelper.showErrorToast(this, R.string.messageServerError);
				// Returns after the toast without clearing the banner lists.
				return;
			}
			// Null checks are needed because onDestroy nulls these lists.
			if (bannerBitmaps != null)
			{
				bannerBitmaps.clear();
			}
			if (bannerChannels != null)
			{
				bannerChannels.clear();
			}

		}
	}

	@Override
	public void continueOnReady()
	{
		super.continueOnReady();
		initViews();
		analyticsService.reportGeneralEvent("/store/channelview");
		// A pending store reload is consumed once: the flag is reset before reload, so later calls
		// start the two tasks directly.
		if (application.isReloadStore())
		{
			application.setReloadStore(false);
			this.reload();
		}
		else
		{
			resumeChannelFetching();
			resumeBannerFetching();
		}

	}

	/**
	 * Scales the teaser to the given width while keeping the bitmap's shape. Example: for a
	 * 1000x500 bitmap and width 800, landscape on a screen that is not size-large gives 600x300
	 * and shows the banner column; any other case gives 800x400 and hides the banners.
	 */
	private void recalculateTeaserSizes(double totalWidth)
	{
		if (teaserBitmap != null)
		{
			double aspectratio = (double) teaserBitmap.getWidth() / teaserBitmap.getHeight();

			if (teaserBitmap != null)
			{
				teaserView.setImageBitmap(teaserBitmap);
				teaserView.setVisibility(View.VISIBLE);
			}

			if (orientation == Configuration.ORIENTATION_LANDSCAPE
					&& (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE)
			{
				final LinearLayout.LayoutParams teaserparams = new LinearLayout.LayoutParams(
						(int) (totalWidth * 3 / 4), (int) ((totalWidth * 3 / 4) / aspectratio));
				teaserView.setLayoutParams(teaserparams);
				bannerGroup.setVisibility(View.VISIBLE);
			}
			else
			{
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						(int) totalWidth, (int) (totalWidth / aspectratio));
				teaserView.setLayoutParams(params);
				bannerGroup.setVisibility(View.GONE);

			}
		}
	}

	/**
	 * Sizes banners from the teaser's aspect ratio, not their own, and does nothing without a
	 * teaser. Example: width 800 with a 2:1 teaser gives 200x100 banners in landscape; in portrait
	 * only the image is set.
	 */
	private void recalculateBannerSizes(double totalWidth)
	{
		if (teaserBitmap != null)
		{
			double aspectratio = (double) teaserBitmap.getWidth() / teaserBitmap.getHeight();

			for (int i = 0; i < bannerBitmaps.size() && i < bannerViews.size(); i++)
			{
				bannerViews.get(i).setImageBitmap(bannerBitmaps.get(i));

				if (orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							(int) (totalWidth * 1 / 4), (int) ((totalWidth * 1 / 4) / aspectratio));
					bannerViews.get(i).setLayoutParams(params);
				}
			}
		}
	}

	/**
	 * Creates an adapter for the channels listed on this activity.
	 * 
	 * @param thisChannel
	 *            Channel fetched
	 */
	protected SpinnerAdapter createListAdapter(Channel thisChannel, List<Document> documentsFromChannel)
	{
		// Uses a ChannelsAdapter for a non-empty document list and an empty ArrayAdapter
		// otherwise, so the caller always gets an adapter.
		SpinnerAdapter result = null;
		if (documentsFromChannel != null && !documentsFromChannel.isEmpty())
		{
			result = new ChannelsAdapter(
					this,
					documentsFromChannel,
					localService,
					thumbnailCacheService);
		}
		else
		{
			result = createEmptyListAdapter();
		}
		return result;
	}

	protected SpinnerAdapter createEmptyListAdapter()
	{
		final List<Document> list = new ArrayList<Document>();
		return new ArrayAdapter<Document>(
				this,
				R.layout.dummy_listentry,
				R.id.dummyListEntry,
				list);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_storebrowsingactivity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		final boolean result = super.onPrepareOptionsMenu(menu);
		// Hides the sortable menu group and always shows refresh on this page.
		menu.setGroupVisible(R.id.menuGroupSortable, false);
		final MenuItem refreshMenuItem = menu.findItem(R.id.menuItemRefresh);
		refreshMenuItem.setVisible(true);
		return result;
	}

	/**
	 * Reloads all channels.
	 */
	@Override
	public void reload()
	{
		// Hides only as many banner views as there are banner channels, at most three.
		for (int i = 0; i < bannerChannels.size() && i < bannerViews.size(); i++)
		{
			bannerViews.get(i).setVisibility(View.GONE);
		}
		stopChannelFetching();
		stopBannerFetching();
		// The reference is dropped without recycle, so the banner task's teaser loop runs again on
		// the next load.
		teaserBitmap = null;
		boolean moreChannelViews = true;
		// A user reload drops the cached channels so they are fetched again. An orientation reload
		// keeps them, and only the rows are rebuilt.
		if (!wasOrientationChanged)
		{
			channels.clear();
			channelsData.clear();

		}
		wasOrientationChanged = false;
		// Removes rows the same way as onDestroy, bounded by the starting child count and ending
		// early when no row is found.
		int remainingChildren = channelGroup.getChildCount();

		while (moreChannelViews && remainingChildren > 0)
		{
			View ch = findViewById(R.id.storelandingpage_channel);
			if (ch != null)
			{
				ChannelsView chview = (ChannelsView) ch.findViewById(R.id.landingPageChannelView);
				if (chview != null)
				{
					CommonAbsAdapter adapter = (CommonAbsAdapter) chview.getDocumentAdapter();
					if (adapter != null)
					{
						adapter.stopThumbnailFetchingHandler();
					}
				}
				channelGroup.removeView(ch);

				remainingChildren--;
			}
			else
			{
				moreChannelViews = false;
			}
		}
		// With the tag cleared, every cached channel counts as not shown and gets republished.
		channelGroup.setTag(null);

		// Clears the store service's channel cache before the inherited reload runs.
		storeService.invalidateChannelCache();
		super.reload();

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// The inherited handler runs first; the result is then set to true for the three items
		// handled here.
		boolean result = super.onOptionsItemSelected(item);
		// Handle item selection
		if (item.getItemId() == R.id.menuItemRefresh)
		{
			reload();
			result = true;
		}
		else
			if (item.getItemId() == R.id.titlebar_imagebutton_search)
			{
				onSearchRequested();
				result = true;
			}
			else
				if (item.getItemId() == android.R.id.home) // home icon on the action bar in ics and
															// above
				{
					finish();
					result = true;
				}
		return result;
	}

	@Override
	public boolean onSearchRequested()
	{
		// Opens the activity's local search UI with no initial query and no extra data.
		startSearch(null, false, null, false);
		return true;
	}

	// resizing screen on orientation change so as to keep teaser in place
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Reacts only when the orientation actually changes, and always ends with an orientation
		// reload.
		if (newConfig.orientation != orientation)
		{
			orientation = newConfig.orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE
					&& (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE)
			{
				// Scales the current group width by aspectRatio before sizing. Example: width 480
				// with ratio 1.6667 gives about 800.
				recalculateTeaserSizes(channelGroup.getWidth() * aspectRatio);
				recalculateBannerSizes(channelGroup.getWidth() * aspectRatio);
				bannerGroup.setVisibility(View.VISIBLE);
			}
			else
			{
				recalculateTeaserSizes(channelGroup.getWidth() / aspectRatio);
				recalculateBannerSizes(channelGroup.getWidth() * aspectRatio);
				bannerGroup.setVisibility(View.GONE);

			}
			wasOrientationChanged = true;
			this.reload();
		}
	}

	/**
	 * Called when the channel list activity returns.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param resultData
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent resultData)
	{
		super.onActivityResult(requestCode, resultCode, resultData);
		// The channel list, book details and request code 63535 share this handling.
		if (requestCode == REQUEST_CODE_SHOW_CHANNEL_LIST || requestCode == REQUEST_CODE_SHOW_BOOK_INFO
				|| requestCode == 63535)
		{
			if (resultCode == 2)
			{
				finish();
			}
			// Result code 0 is Activity.RESULT_CANCELED, which triggers a reload of the page.
			if (resultCode == 0)
			{
				reload();
			}
		}
	}

	/**
	 * Shared by the teaser, banners and channel header views, so each tap opens the channel list
	 * for the channel it was built with.
	 */
	private class ShowChannelListClickListener implements View.OnClickListener
	{
		private final String channelId;
		private final String channelName;

		public ShowChannelListClickListener(final String channelId, final String channelName)
		{
			this.channelId = channelId;
			this.channelName = channelName;
		}

		@Override
		public void onClick(final View buttonView)
		{
			final Intent channelListActivityIntent = new Intent(
					context,
					ChannelListActivity.class);
			channelListActivityIntent.putExtra("channel.id", channelId);
			channelListActivityIntent.putExtra("channel.name", channelName);
			// The result returns to onActivityResult, which can finish or reload this page.
			startActivityForResult(
					channelListActivityIntent,
					REQUEST_CODE_SHOW_CHANNEL_LIST);

			// Zero resources turn off the transition animation for the channel list.
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Carries a channel and its first page of documents from the background loop to
	 * onProgressUpdate, and is kept in channelsData for later republishing.
	 */
	private class ChannelData
	{
		private final Channel channel;
		private final List<Document> documents;

		public ChannelData(final Channel channel, final Document documents)
		{
			this.channel = channel;
			this.documents = null;
		}

		public ChannelData(final Channel channel, final List<Document> documents)
		{
			this.channel = channel;
			this.documents = documents;
		}
	}

}
