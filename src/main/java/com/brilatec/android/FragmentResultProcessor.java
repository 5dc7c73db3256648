package com.brilatec.android;

import android.content.Intent;

/**
 * This Interface should be used if your fragment wants to return something to the host activity which
 * started it.
 *
 * Set your result data by implementing setResult() and calling FragmentResultProcessorImpl.setResult() with
 * the given parameters to store them.
 * It is NOT enough only to implement the interface.
 */
public interface FragmentResultProcessor
{
    /**
     * FragmentResultProcessorImpl.processResults() calls this once per stored request code.
     */
    void onFragmentResult(int requestCode, int resultCode, Intent data);

    void setResult(int requestCode, int resultCode, Intent data);
}
