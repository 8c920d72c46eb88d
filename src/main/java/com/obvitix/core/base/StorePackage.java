package com.obvitix.core.base;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class StorePackage.
 */
public class StorePackage 
{
    public static final String TAG = "StorePackage";
    
	/**
	 * Stays null with the no-argument constructor. findStorePackage() tolerates that, but save()
	 * requires it to be set.
	 */
	private LewaContentDAO dao = null;
	
    /** The category. */
    public String category;

    /** The versionCode */
    public String version_code;

    /** The version. */
    public String version;

    /** The datePublished. */
    public String published;

    /** The dateModified. */
    public String modified;

    /** The dateCreated. */
    public String created;

    /** The package. */
    public String pkg;

    /** The size. */
    public String size;

    /** The type. */
    public String type;

    /** The access. */
    public String access;

    /** The offer id. */
    public String offer_id;

    /** The hash. */
    public String hash;

    /** The publisher */
    public JSONObject publisher;

    /** The description. */
    public String description;

    /** The screenshots */
    public int screenshot_count = 0;

    /** The name. */
    public String name;

    /** The fqn. */
    public String fqn;

    /**
     * Instantiates a new store package.
     */
    public StorePackage() 
    {
    };
    
    /**
     * Instantiates a new store package, and save away the DAO
     */
    public StorePackage(LewaContentDAO dao) 
    {
    	this.dao = dao;
    };
    
    /**
     * Set / change the DAO saved on the class instance
     */
    public void setDAO(LewaContentDAO dao)
    {
    	this.dao = dao;
    }

    /**
     * Gets the offer id.
     * 
     * @return the offer id
     */
    public String getOfferId()
    {
        return offer_id;
    };

    /**
     * Gets the package.
     * 
     * @return the package
     */
    public String getPackage() 
    {
        return pkg;
    }

    /**
     * Gets the FQN.
     * 
     * @return the FQN
     */
    public String getFQN() 
    {
        return fqn;
    }

    /**
     * Gets the type.
     * 
     * @return the type
     */
    public String getType() 
    {
        return type;
    }

    /**
     * Gets the name.
     * 
     * @return the name
     */
    public String getName() 
    {
        return name;
    }

    /**
     * Gets the version.
     * 
     * @return the version
     */
    public String getVersion() 
    {
        return version;
    }

    /**
     * Gets the version code.
     * 
     * @return the version code
     */
    public String getVersionCode() 
    {
        return version_code;
    }

    /**
     * Gets the access.
     * 
     * @return the access
     */
    public String getAccess() 
    {
        return access;
    }

    /**
     * Gets the size.
     * 
     * @return the size
     */
    public String getSize() 
    {
        return size;
    }

    /**
     * Gets the category.
     * 
     * @return the category
     */
    public String getCategory() 
    {
        return category;
    }

    /**
     * Gets the description.
     * 
     * @return the description
     */
    public String getDescription() 
    {
        return description;
    }
    
    /**
     * Gets the date published
     * 
     * @return datePublished
     */
    public String getDatePublished()
    {
    	return published;
    }
    
    /**
     * Gets the date created
     * 
     * @return dateCreated
     */
    public String getDateCreated()
    {
    	return created;
    }

    /**
     * Gets the date modified
     * 
     * @return dateModified
     */
    public String getDateModified()
    {
    	return modified;
    }
    
    /**
     * Gets the screenshot count
     * 
     * @return screenshot count
     */
    public int getScreenshotCount()
    {
    	return screenshot_count;
    }
    
    /**
     * Gets the publisher
     * @return
     */
    public JSONObject getPublisher()
    {
    	return publisher;
    }

    /**
     * Get the string value on the key of interest, or an empty string if the node is missing or unreadable<br> 
     * <br>
     * 
     * @param json
     * @param id
     * 
     * @return outString
     */
    public String getString( JSONObject json, String id )
    {
        // Missing keys yield "" and are logged. json itself must be non-null, since has() is
        // called on it.
        String outString = "";
        try
    	{
        	// the key may not exist in all payloads, so we need to test if
        	//  it's available to fetch
    		if (  json.has(id) ) {
    			outString = json.getString( id );
    		} else {
    			Log.e(TAG, "failed to find node value for key: " + id );
    		}
    	}
    	catch ( org.json.JSONException e2 )
    	{
    		Log.e(TAG, String.format("json operation failed, cause was attempting to extract data on key: %s", id ) );
    		e2.printStackTrace();
    	}

        return outString;
    }

    /**
     * Sets the properties.
     * 
     * @param json the json string to use in initialization of the properties
     */
    public void setProperties(String json) 
    {
        JSONObject props = null;

        try 
        {
            props = new JSONObject(json);
        } 
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The input must parse as a JSON object. On failure props stays null and these reads throw
        // NullPointerException.
        offer_id = getString( props, "id" );
        pkg = getString( props, "package" );
        fqn = getString( props, "fqn" );
        type =  getString( props, "type" );
        name =  getString( props, "name" );
        version =  getString( props, "version" );
        version_code =  getString( props, "version_code" );
        // isNull() is true both for a missing key and for an explicit JSON null; either way the
        // field becomes "0" rather than "".
        access =  props.isNull("access") ? "0" : getString( props, "access");
        size =  props.isNull("size") ? "0" : getString( props, "size" );
        category =  getString( props, "category" );
        description =  getString( props, "desc" );
        published =  getString( props, "published" );
        created =  getString( props, "created" );
        modified =  getString( props, "modified" );
        hash =  getString( props, "hash" );
        
        try
        {
        	// A missing publisher becomes an empty object. One that is present but not an object
        	// throws, leaving the previous publisher in place.
        	publisher = props.has("publisher") ? props.getJSONObject("publisher") : new JSONObject(); // make sure we always have an object, even if it's empty
        }
        catch (JSONException e)
        {
        	e.printStackTrace();
        }

        // With no "screenshots" key, or a value that cannot be read as an int, the count keeps its
        // previous value, which is 0 for a fresh instance.
        if (props.has("screenshots"))
        {	try
        	{
        		screenshot_count = props.getInt( "screenshots" );
        	}
        	catch (JSONException e)
        	{
        		e.printStackTrace();
        	}	
        }
    }

    /**
     * Find and return the StorePackage stored under the given id<br>
     * <br>
     * 
     * @param packageIdInt
     *            pkgIntId to look up a StorePackage for
     * 
     * @return A StorePackage object represented by the input id, null if no match could be found,
     *         or a new StorePackage if the DAO is not set
     */
    public StorePackage findStorePackage( int packageIdInt )
    {	
        // Keys follow "store_package_<id>", so id 42 reads "store_package_42". save() builds the
        // same key from getPackageInt().
        String key = String.format("store_package_%d", packageIdInt);
        
        // There are three outcomes: no DAO gives an empty StorePackage rather than null, nothing
        // stored gives null, and otherwise the result is a filled package sharing this DAO.
        if (dao == null)
        {
        	Log.w( TAG, String.format("LewaContentDAO not set! Aborting lookup of StorePackage %d", packageIdInt) );
        	return new StorePackage();
        }
        
        String jsonString = dao.getData( LewaContentDAO.DATA_SOURCE_CACHE, key );
        
        if (jsonString == null || jsonString.equals(""))
        {
        	return null;
        }

        StorePackage sPackage = new StorePackage(dao);
        sPackage.setProperties(jsonString);
        
        return sPackage;
    }

    /**
     * Save this package. Use internal variables to populate a JSONObject for morphing into a String and
     * writing it through the DAO
     * 
     * 	*** NOTE: if anything changes in the JSONObject handling here, make changes to StorePackage:setProperties
     */
    public String save() 
    {
        // JSONObject.put with a null value removes the key, so unset fields are omitted and read
        // back as "" by setProperties().
        JSONObject out = new JSONObject();
        
        try {
            out.put( "id", offer_id );
            out.put( "package", pkg );
            out.put( "hash", hash );
            out.put( "name", name );
            out.put( "fqn", fqn );
            out.put( "type", type );
            out.put( "version", version );
            out.put( "version_code", version_code );
            out.put( "access", access );
            out.put( "size", size );
            out.put( "category", category );
            out.put( "desc", description );
            out.put( "published", published );
            out.put( "created", created );
            out.put( "modified", modified );
            out.put( "screenshots", screenshot_count );
        } catch (JSONException e1) {
            Log.d(TAG, "failed to set data");
        }        

        // Kept in its own try so a failure here does not lose the fields already put.
        try {
            out.put( "publisher", publisher );   
        } catch (JSONException e1) {
            e1.printStackTrace();
            Log.d(TAG, "failed to set publisher");
        }

        String key = String.format( "store_package_%d", getPackageInt() );
        		
        // Returns what the DAO holds after the write, not out itself.
        dao.setData( LewaContentDAO.DATA_SOURCE_CACHE, key, out.toString() );
        
        return dao.getData( LewaContentDAO.DATA_SOURCE_CACHE, key );
    }

    /**
     * Return this StorePackage's package name as an int, for equality comparisons.
     * @return
     */
    public int getPackageInt()
    {
    	// pkg must be a decimal integer string. "" maps to 0 and "123" to 123. Anything else,
    	// including values beyond int range, throws NumberFormatException, and null throws
    	// NullPointerException.
    	return pkg.equals("") ? 0 : Integer.parseInt( pkg );
    }
}
