package com.obvitix.core.base;

import android.os.Bundle;

public class Trail
{
	public static final String KEY = "trail";
	
	public static Bundle mTrail;
	
    /**
     * Record a point of interest in the trail; currently does nothing
     * 
     * @param TAG
     * @param k
     * @param v
     */
    public static void pitstop( String TAG, String k, String v )
    {
    }
    
    /**
     * Return the current trail itself
     */
    public static Bundle backtrack()
    {
    	// Returns the shared Bundle itself, so changes made by the caller affect the trail.
    	return mTrail;
    }
    
    /**
     * Spot check the data currently in the trail at a given point in code execution
     */
    public static String stat() 
    {
    	// Requires mTrail to be non-null.
    	return mTrail.getString(KEY);
    }

}
