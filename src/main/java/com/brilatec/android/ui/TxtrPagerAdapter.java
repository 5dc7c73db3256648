/*
 * Serves a fixed set of one to three empty FrameLayout pages to a ViewPager, creating them once in
 * the constructor and adding or removing the same views as the pager asks.
 */
package com.brilatec.android.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TxtrPagerAdapter extends PagerAdapter {
  
  // maximum number of pages held by the adapter
  private static final int MAX_NUMBER_OF_PAGES = 3;
  
  public static final int PAGE_LEFT = 0;
  public static final int PAGE_MIDDLE = 1;
  public static final int PAGE_RIGHT = 2;
  
  private int mNumberOfPages = 1;
  private boolean mIsPDFZoomMode = false;
  
  
  protected View[] mPageViews;

  /**
   * The page count is clamped to 1..3, e.g. 0 gives 1 and 5 gives 3, and one FrameLayout is made
   * per page.
   */
  public TxtrPagerAdapter(Context context, int numberOfPages, boolean isPDFZoomMode) {
    if (numberOfPages <= 1) {
      mNumberOfPages = 1;
    } else if (numberOfPages >= MAX_NUMBER_OF_PAGES) {
      mNumberOfPages = MAX_NUMBER_OF_PAGES;
    } else {
      mNumberOfPages = numberOfPages;
    }

    mIsPDFZoomMode = isPDFZoomMode;

    mPageViews = new FrameLayout[mNumberOfPages];
    for (int i = 0; i < mNumberOfPages; i++) {
      mPageViews[i] = new FrameLayout(context);
    }
  }

  @Override
  public int getItemPosition(Object object) {
    // POSITION_NONE makes the pager drop and re-instantiate every page on notifyDataSetChanged.
    return POSITION_NONE;
  }
  
  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }

  @Override
  public int getCount() {
    return mNumberOfPages;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // The prebuilt view must have been removed by destroyItem first, since a view can have only
    // one parent.
    container.addView(mPageViews[position]);
    return mPageViews[position];
  }
  
  @Override
  public boolean isViewFromObject(View view, Object obj) {
    return view == obj;
  }
  
  public boolean isPDFZoomMode() {
    return mIsPDFZoomMode;
  }
  
  // return a view from the current pager
  public View getPageView(int pageID) {
    // Returns null for an ID outside 0 to page count minus one, e.g. PAGE_RIGHT when only two
    // pages exist.
    return (pageID >= 0 && pageID < mNumberOfPages) ? mPageViews[pageID] : null;
  }
}
