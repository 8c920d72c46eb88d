package com.obvitix.core.base;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

/**
 * The Class LewaUser.
 * 
 * 			- provides for saving / restoring of the User state object
 * 
 * 		   talks to the custom ContentProvider LewaContentProvider
 * 
 */
public class LewaUser {
	
	/** Tag string. */
	public static final String TAG = "LewaUser";
	
    /** Registration State constant. */
    public static final int USER_IS_NOT_AUTHENTICATED = 0;
    
    /** Registration State constant. */
    public static final int USER_IS_REGISTERED = 1;

    /** Registration State constant. */
    public static final int USER_IS_REGISTERED_BUT_NOT_VERIFIED = 2;

    /** singleton */
    private static LewaUser user = null;

    /** keep track of the Context */
    private static Context context = null;
    
	/** the data access object (DAO) for reading and writing to the LewaStore's DB */
	private static LewaContentDAO dao = null;

    /** user id */
    private static String user_id = "";    

    /** client id */
    private static String client_id = "";    

    /** access token */
    private static String access_token = "";

    /** secret token */
    private static String secret_token = "";

    /** registration token */
    private static String registration_token = "";
    
    /** 3rd party support access token */
    private static String third_party_token = "";

    /** current email */
    private static String x_email_address = "";

    /** current email */
    private static String email = "";

    /** new email */
    private static String email_new = "";

    /** current password */
    private static String password = "";

    /** new password */
    private static String password_new = "";

    /**
     * Static like the fields above, so the state is shared process-wide rather than held per
     * instance.
     */
    private static Handler savedHandler = null;
    
    /**
     * Instantiates a new lewa user. Private as it's a singleton.
     */
    private LewaUser(Context c)
    {
    	context = c;
    	populate();
    }
    
    /**
     * The context is used only on the first call. Later calls keep that first context and reload
     * every persisted field from the DAO, so values set through the setters but not yet saved are
     * discarded.
     */
    public static LewaUser getInstance(Context context)
    {
    	if ( user == null )
    	{
    		user = new LewaUser(context);
    	}
    	else
    	{
    		user.populate();
    	}
    	return user;
    }
    
    /**
     * Reloads only the ids and tokens. The registration token is read from the preferences while
     * the rest come from the database record. Email, password and their new values are never
     * read back, so they live only in memory.
     */
    private void populate()
    {
    	dao = LewaContentDAO.getInstance( context );
    	user_id = dao.getData( LewaContentDAO.DATA_SOURCE_DATABASE, "user_id" );
		client_id = dao.getData( LewaContentDAO.DATA_SOURCE_DATABASE, "client_id" );
		access_token = dao.getData( LewaContentDAO.DATA_SOURCE_DATABASE, "access_token" );
		secret_token = dao.getData( LewaContentDAO.DATA_SOURCE_DATABASE, "secret_token" );
		registration_token = dao.getData( LewaContentDAO.DATA_SOURCE_CACHE, "reg_token" );
		third_party_token = dao.getData( LewaContentDAO.DATA_SOURCE_DATABASE, "third_party_token" );
    }
    
    /**
     * Sets the user id.
     * 
     * @param userID
     *            the new user id
     */
    public void setUserID(String userID) 
    {
        // Every trimming setter requires a non-null argument, since trim() on null throws
        // NullPointerException.
        user_id = userID.trim();
    }

    /**
     * Gets the user id.
     * 
     * @return the user id
     */
    public String getUserID() 
    {
        return user_id;
    }
    
    /**
     * Sets the client id.
     * 
     * @param clientID
     *            the new client id
     */
    public void setClientID(String clientID) 
    {
        client_id = clientID.trim();
    }

    /**
     * Gets the client id.
     * 
     * @return the client id
     */
    public String getClientID() 
    {
        return client_id;
    }

    /**
     * Sets the access token, and zeroes out the regToken, if necessary
     * 
     * @param accessToken
     *            the new access token
     */
    public void setAccessToken(String accessToken) 
    {
        access_token = accessToken.trim();
        // nuke the registration token, it's now invalid, in lieu of the access_token
        if (registration_token != "") 
        {
            // getRegistrationState() checks the registration token first, so leaving it set would
            // keep reporting USER_IS_REGISTERED_BUT_NOT_VERIFIED after an access token arrives.
            registration_token = "";
        }
    }

    /**
     * Gets the access token.
     * 
     * @return the access token
     */
    public String getAccessToken() 
    {
        return access_token;
    }

    /** 
     * Sets the secret token.
     * 
     * @param secretToken
     *            the new secret token
     */
    public void setSecretToken(String secretToken) 
    {
        // double toss!? once to the DAO, once to the "local" field; an empty value clears both, so
        // that save() does not write the old secret back
        secret_token = secretToken.trim();
        dao.setData( LewaContentDAO.DATA_SOURCE_DATABASE, "secret_token", secretToken.trim() );
    }
    
    /**
     * Gets the secret token.
     *
     * @return the secret token
     */
    public String getSecretToken() 
    {
        return secret_token;
    }

    /**
     * Sets the registration token.
     * 
     * @param registrationToken
     *            the new registration token
     */
    public void setRegistrationToken(String registrationToken) 
    {
        registration_token = registrationToken.trim();
    }

    /**
     * Gets the registration token.
     * 
     * @return the registration token
     */
    public String getRegistrationToken() 
    {
        return registration_token;
    }
    
    /**
     * Sets the third party token.
     * 
     * @param thirdPartyToken
     *            the new third party token
     */
    public void setThirdPartyToken(String thirdPartyToken) 
    {
        third_party_token = thirdPartyToken.trim();
    }

    /**
     * Gets the third party token.
     * 
     * @return the third party token
     */
    public String getThirdPartyToken() 
    {
        return third_party_token;
    }

    /**
     * Sets the email address, always stored in lowercase.
     * 
     * @param emailAddress
     *            the new email address
     */
    public void setEmailAddress(String emailAddress) 
    {
        email = emailAddress.toLowerCase().trim();
    }

    /**
     * Gets the email address.
     * 
     * @return the email address
     */
    public String getEmailAddress() 
    {
        return email;
    }

    /**
     * 
     * Sets the 'new' email address, as in a change email address transaction.
     * 
     * @param emailAddressNew
     *            the new email address new
     */
    public void setEmailAddressNew(String emailAddressNew) 
    {
        email_new = emailAddressNew.trim();
    }

    /**
     * 
     * Gets the 'new' email address, as in a change email address transaction.
     * 
     * @return the email address new
     */
    public String getEmailAddressNew() 
    {
        return email_new;
    }
    
    /**
     * Sets the 'X_EMAIL_FOR_LOGIN' email address to be added to any POST calls if there is a value set
     * @param email
     */
    public void setXEmail( String email )
    {
    	// Unlike the other setters, this one neither trims nor rejects null.
    	x_email_address = email;
    }
    
    /**
     * Gets the 'X_EMAIL_FOR_LOGIN' email address to be added to any POST calls if there is a value set
     * @return
     */
    public String getXEmail()
    {
    	return x_email_address;
    }

    /**
     * Sets the password (original).
     * 
     * @param passwordOriginal
     *            the new password original
     */
    public void setPasswordOriginal(String passwordOriginal) 
    {
        password = passwordOriginal.trim();
    }

    /**
     * Gets the password (original).
     * 
     * @return the password original
     */
    public String getPasswordOriginal() 
    {
        return password;
    }

    /**
     * Sets the password new.
     * 
     * @param passwordNew
     *            the new password new
     */
    public void setPasswordNew(String passwordNew) 
    {
        // Stored as given, without trimming; save() copies this value into the current password.
        password_new = passwordNew;
    }

    /**
     * Gets the password new.
     * 
     * @return the password new
     */
    public String getPasswordNew() 
    {
        return password_new;
    }
    
    /**
     * Register a Handler to receive a LewaUser save operation.
     * @param userSavedHandler
     */
    public void registerSaveHandler( Handler userSavedHandler )
    {
    	// Only one Handler is kept. Registering another replaces it, and passing null stops
    	// notifications.
    	savedHandler = userSavedHandler;
    }

    /**
     * Get the current state of user registration
     * @return one of: LewaUser.USER_IS_NOT_AUTHENTICATED,
     *    		LewaUser.USER_IS_REGISTERED_BUT_NOT_VERIFIED,
     *          LewaUser.USER_IS_REGISTERED
     */
    public int getRegistrationState()
    {
    	int state = USER_IS_NOT_AUTHENTICATED;
    	
        // The registration token takes precedence. With registration "r1" and access "a1" both
        // set, the state is USER_IS_REGISTERED_BUT_NOT_VERIFIED. With both empty it is
        // USER_IS_NOT_AUTHENTICATED.
        if ( !"".equals(registration_token) )
        {
        	//TODO: NOTE - this is particular to known LewaStore usage, client should refer to whichever 
        	//          token type it is interested in
        	
        	state =  USER_IS_REGISTERED_BUT_NOT_VERIFIED; 
        } 
        else 
        {
            if ( !access_token.equals("") )
            {
            	state = USER_IS_REGISTERED;
            }
        }     
        
        return state;
    }

    /**
     * Save this user object to the DB.
     * 
     * @param saver the parent method from where this call originated, for logging
     */
    public void save(String saver) 
    {   
    	Log.d( TAG , String.format("saver %s saving LewaUser", saver) );
    	// Masked so the log shows only whether the secret is set.
    	Log.d( TAG , "secret token is: "+mask(secret_token));
    	
        // Only ids and tokens are persisted; the registration token goes to the preferences,
        // matching where populate() reads it.
        dao.setData( LewaContentDAO.DATA_SOURCE_DATABASE, "user_id", user_id );
        dao.setData( LewaContentDAO.DATA_SOURCE_DATABASE, "client_id", client_id );
        dao.setData( LewaContentDAO.DATA_SOURCE_DATABASE, "access_token", access_token );
        dao.setData( LewaContentDAO.DATA_SOURCE_DATABASE, "secret_token", secret_token );
        dao.setData( LewaContentDAO.DATA_SOURCE_CACHE, "reg_token", registration_token );
        dao.setData( LewaContentDAO.DATA_SOURCE_DATABASE, "third_party_token", third_party_token);
        // The pending email and password become current on save even when the new values are
        // empty. Neither is written to the DAO.
        email = email_new;
        password = password_new;
         
        //notify other interested parties that LewaUser has been saved, and to whom we send success message, if any
        if ( savedHandler != null )
        	savedHandler.sendEmptyMessage(0);
        	
        //re-populate from the DB, and ensure the local copy is up to date with most current DB 
        populate();
    }

    /**
     * Delete this user object. Other code should then check to see if {@link LewaUser#getRegistrationState} returns
     * LewaUser.USER_IS_NOT_AUTHENTICATED.
     * 
     * @param deleter the parent method from where this call originated, for logging
     */
    public void delete(String deleter) 
    {
    	Log.d( TAG , String.format("deleter %s deleting current user: %s", deleter, getClientID()) );
        
    	// Clearing goes through the setters, so the access-token rule also empties the
    	// registration token. The empty new email and password are then promoted by save().
    	setUserID("");
        setClientID("");
        setAccessToken("");
        setSecretToken(""); // must call setSecretToken() to force update to DAO
        setThirdPartyToken("");
        setRegistrationToken("");
        setEmailAddress("");
        setEmailAddressNew("");
        setPasswordOriginal("");
        setPasswordNew("");

        // save() also fires the registered Handler, so listeners are notified of a delete as well
        // as a save.
        save("LewaUser - delete()");
        
        // drop the singleton so the next getInstance() builds a fresh user
        user = null;
    }

    /**
     * Dump the properties of the current User to the log for debugging purposes
     */
    public void statUser()
    {
    	// Ids and email addresses are logged in clear; only token values pass through mask().
    	Log.d( TAG, String.format("uid: %s", getUserID() ) );
    	Log.d( TAG, String.format("cid: %s", getClientID() ) );
    	Log.d( TAG, String.format("a token: %s", mask(getAccessToken()) ) );
    	Log.d( TAG, String.format("s token: %s", mask(getSecretToken()) ) );
    	Log.d( TAG, String.format("t token: %s", mask(getThirdPartyToken()) ) );
    	Log.d( TAG, String.format("r token: %s", mask(getRegistrationToken()) ) );
    	Log.d( TAG, String.format("email: %s", getEmailAddress() ) );
    	Log.d( TAG, String.format("email new: %s", getEmailAddressNew() ) );
    }

    /**
     * Hide a token value for logging, only showing whether it is set
     */
    private static String mask(String value)
    {
    	// null and "" come back unchanged so the log still shows an unset token. Any other value
    	// becomes "***", which also hides its length.
    	if ( value == null || value.equals("") )
    		return value;
    	return "***";
    }
}
