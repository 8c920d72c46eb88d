package com.obvitix.core.base;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class RequestSignature
{
	private static final String defaultFudge = "J3U6LPkaVWGlSNA0YJ+aDKVPMMe6MAloKl5B+vK0AbltgyTyUIUj9nYI9G8ef1j4YtE29eP85bBkXky46haBiJ3HOJrQSF242aL+7jZ+HlRYOkqz3dUtFB3oC1yirqdCmMtq";
	
	/** The fudge */
	private String fudge = null;
	
	/** The secret. */
	private String secret = "";
	
	/**
	 * The fudge value for this signature<br>
	 * <br>
	 * 
	 * @param fudge 
	 *            the fudge string
	 */
	public void setFudge( String fudge )
	{
		this.fudge = fudge;
	}
	
	/**
	 * The secret value for this signature<br>
	 * <br>
	 * 
	 * @param secret
	 *            the secret string
	 */
	public void setSecret( String secret )
	{
		this.secret = secret;
	}
	
	/**
	 * Generate the signature hash<br> 
	 * <br>
	 * 
	 * @param params
	 *            the HashMap<String, String> of parameters needed for hashing
	 * @return the signature hash
	 */
	public String getHash( HashMap<String, String> params )
	{
		//make a defensive copy
		HashMap<String, String> p = new HashMap<String, String>( params );
		
		ArrayList<String> keys = new ArrayList<String>();
		
		//we'll need to store the pieces we assemble 
		StringBuffer precursor = new StringBuffer();

		//collect the keys so they can be put in order
		Iterator<String> iter = p.keySet().iterator(); 

		while (iter.hasNext()) 
		{
			String key = iter.next().toString();
			keys.add(key);
		}
		
		//hash key order is not defined, so be sure to sort
		Collections.sort( keys );
		
		//finally, add in the fudge *after* sorting (always needs to be last)
		keys.add( "__fudge" );
		p.put( "__fudge", getFudge() );

		//assemble precursor string for digest
		int maxIndex = keys.size();
		for (int i = 0; i < maxIndex; i++) 
		{
			String key = keys.get(i);
			// Pairs are joined with the secret after each one except the last. For params {b=2,
			// a=1}, secret S and fudge F, the precursor is "a=1Sb=2S__fudge=F". A null value is
			// formatted as "null".
			String pair = String.format("%s=%s", key, p.get(key));
			precursor.append(pair);
			if (i < (maxIndex - 1)) 
            {
			    //add the secret to the precursor, *except* in the special case for the fudge
                precursor.append(secret);
            }
		}

		//priming the pump
		byte[] binaryHash = null;

		// SHA-256 gives 32 bytes, which Base64 encodes to 44 characters. The trailing newline that
		// Base64.DEFAULT adds is trimmed before returning.
		try
		{ 
			// Trimming changes the signed text, so leading whitespace on the first pair and
			// trailing whitespace in the fudge are not signed.
			binaryHash = getSHA( precursor.toString().trim().getBytes("UTF-8") ); 
		} 
		catch ( UnsupportedEncodingException e ) 
		{ 
			e.printStackTrace(); 
		}

		//use Base64 to format the bytes as a (latin) base 64 string
		String signature = Base64.encodeToString( binaryHash, Base64.DEFAULT );

		//trim leading / trailing whitespace
		return signature.trim();
	}

	/**
	 * Gets the fudge value<br>
	 *     - this protects in the event client does not set the fudge, but we know that LewaStore has a specific value, so just return it<br>
	 * 
	 * @return the fudge
	 */
	private String getFudge() 
	{
		// Only null falls back to the default; an explicitly set empty string is used as is.
		if(fudge == null)
		{
			fudge = defaultFudge;
		}
		return fudge;
	}

	/**
	 * Returns the SHA-256 digest for the input bytes<br> 
	 * <br>
	 *  
	 * @param precursor the bytes to hash / digest
	 * @return
	 */
	private byte[] getSHA( byte[] precursor ) 
	{
		MessageDigest digest =  null;
		
		try 
		{ 
			//NoSuchAlgorithmException
			digest = MessageDigest.getInstance("SHA-256"); 
		} 
		catch ( NoSuchAlgorithmException e ) 
		{ 
			e.printStackTrace(); 
		}

		digest.reset();
		return digest.digest( precursor );
	}

}
