package com.brilatec.android;

import android.content.Intent;

import java.util.HashMap;

/**
 * This class is used to manage the results of the FragmentResultProcessor interface.
 * Stored results are delivered to the processor when processResults() is called.
 * 
 * Realize the FragmentResultProcessor Interface in your activity and forward all calls of result
 * methods to this class.
 */
public class FragmentResultProcessorImpl
{
    /**
     * This is an internal class used as pair of result code and result data.
     */
    class RequestResult
    {
        public int mResultCode;
        public Intent mResultData;
        
        public RequestResult(int resultCode, Intent resultData)
        {
            mResultCode = resultCode;
            mResultData = resultData;
        }
    }
    
    /**
     * Contains the pairs of result code and result data. Request code is used as key.
     */
    private HashMap<Integer, RequestResult> mRequestResults = new HashMap<Integer, RequestResult>();
    
    private FragmentResultProcessor mProcessor;
    
    /**
     * A null processor leaves mProcessor unset. processResults then discards every stored result
     * without delivering it.
     */
    public FragmentResultProcessorImpl(FragmentResultProcessor processor)
    {
        if (processor != null)
        {
            mProcessor = processor;
        }
    }
    
    /**
     * Delivers all stored results to the processor and discards them afterwards.
     */
    public void processResults()
    {
        // Delivery follows HashMap iteration order, not the order in which results were set.
        for (Integer requestCode: mRequestResults.keySet())
        {
            RequestResult result = mRequestResults.get(requestCode);
            if (result != null && mProcessor != null)
            {
                mProcessor.onFragmentResult(requestCode, result.mResultCode, result.mResultData);
            }
        }
        
        // Each result is delivered only once
        mRequestResults.clear();
    }
    
    public void setResult(int requestCode, int resultCode, Intent resultData)
    {
        // Only one result is kept per request code. A later result for the same code replaces one
        // not yet delivered.
        mRequestResults.put(requestCode, new RequestResult(resultCode,  resultData));
    }
}
