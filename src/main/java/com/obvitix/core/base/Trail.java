package com.obvitix.core.base;

import android.os.Bundle;

public class Trail
{
	public static final String KEY = "trail";
	
	public static Bundle mTrail;
	
    /**
     * Record a point of interest in the trail: a line "TAG k: v" added to the text under KEY. The
     * trail is made on first use.
     * 
     * @param TAG
     * @param k
     * @param v
     */
    public static void pitstop( String TAG, String k, String v )
    {
    	if ( mTrail == null )
    	{
    		mTrail = new Bundle();
    	}
    	String point = String.format( "%s %s: %s", TAG, k, v );
    	String trail = mTrail.getString( KEY );
    	mTrail.putString( KEY, ( trail == null ) ? point : trail + "\n" + point );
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
    	// Requires a pitstop first, which makes the trail.
    	return mTrail.getString(KEY);
    }

}
