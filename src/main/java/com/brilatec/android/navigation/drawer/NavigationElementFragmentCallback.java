package com.brilatec.android.navigation.drawer;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.brilatec.android.R;

import de.akquinet.android.androlog.Log;

/** This class holds a reference to a {@link Fragment} and how it will be shown when the entry is clicked. */
@TargetApi(14)
public class NavigationElementFragmentCallback implements Runnable {

    /**
     * Shows a fragment in a container when its drawer entry is clicked.
     */
    private FragmentManager mFragmentManager;
    private Fragment mFragment = null;
    private int mLayoutResourceID;
    private boolean addToBackStack;
    private String mFragmentTag = "";
    private ActionBar mActionBar = null;
    private String mFragmentLabel = "";

    /**
     * Instantiates a new {@link NavigationElementFragmentCallback}.
     * 
     * @param fragmentManager
     *            the fragment manager
     * @param fragment
     *            the fragment
     * @param layoutResourceID
     *            the layout resource id
     * @param isItFirst
     *            the is it first
     * @param actionBar
     *            the action bar
     * @param fragmentLabel
     *            the fragment label
     */
    public NavigationElementFragmentCallback(FragmentManager fragmentManager, Fragment fragment, int layoutResourceID,
            boolean isItFirst, ActionBar actionBar, String fragmentLabel) {

        mFragmentManager = fragmentManager;
        mFragment = fragment;
        mLayoutResourceID = layoutResourceID;
        if (mFragment != null) {
            // The back-stack name is the fragment's tag at construction time, before it is ever
            // added.
            mFragmentTag = mFragment.getTag();
        }
        // The first fragment is kept off the back stack so that back leaves it rather than
        // returning to an empty container.
        addToBackStack = !isItFirst;
        mActionBar = actionBar;
        mFragmentLabel = fragmentLabel;
    }

    @Override
    public void run() {
        if (mFragment != null) {
            try {
                // Pops the previous entry first so moving between drawer entries keeps at most one
                // entry on the back stack.
                mFragmentManager.popBackStack();
                FragmentTransaction fragmentTransaction = mFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.anim.crossfading_in, R.anim.crossfading_out).replace(mLayoutResourceID,
                                mFragment);

                if (addToBackStack) {
                    fragmentTransaction.addToBackStack(mFragmentTag);
                }

                fragmentTransaction.commit();

                if (mActionBar != null) {
                    mActionBar.setTitle(mFragmentLabel);
                }
            } catch (IllegalStateException e) {
                Log.e(e.getMessage());
            }
        }
    }
}
