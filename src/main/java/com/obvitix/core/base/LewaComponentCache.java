/*
 * Builds and holds the app's shared service objects under fixed string names. The constructor
 * creates them in dependency order: first the data access object, then the manifest meta-data,
 * then the security helper and API definitions that take them as arguments. It also stores the API
 * client, the context and a DeviceInfo. getInstance keeps one cache, nullifyInstance drops it so
 * the next getInstance rebuilds it, and getComponent returns entries as Object for the caller to
 * cast.
 */
package com.obvitix.core.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;

/**
 * store to handle referencing app components
 * 
 *
 */
public class LewaComponentCache {
	public static final String TAG = "LewaComponentsCache";
	private static LewaComponentCache instance = null;
	public static final String COMPONENT_DAO = "LewaContentDAO";
	public static final String COMPONENT_SECURITY = "APISecurityHelper";
	public static final String COMPONENT_CLIENT = "APIClient";
	public static final String COMPONENT_DEFINITIONS = "APIDefinitions";
	public static final String COMPONENT_DEVICE = "DeviceInfo";
	public static final String COMPONENT_METADATA = "MetaData";
	public static final String COMPONENT_CONTEXT = "Context";
	
	private HashMap<String, Object> components;
	private Bundle metaData;
	
	/**
	 * constructor
	 */
	public LewaComponentCache(Context ctx) {
		this.components = new HashMap<String, Object>();
		LewaContentDAO dao = LewaContentDAO.getInstance(ctx);
		try {
			// If the package cannot be found, the exception is swallowed and metaData stays null;
			// that null is then passed on and cached.
			metaData = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch(PackageManager.NameNotFoundException e) {}
		APISecurityHelper sec = APISecurityHelper.getInstance(dao, metaData);
		APIClient client = APIClient.getInstance(ctx);
		APIDefinitions defs = APIDefinitions.getInstance(client, dao, metaData);
		this.components.put(LewaComponentCache.COMPONENT_DAO, dao);
		this.components.put(LewaComponentCache.COMPONENT_SECURITY, sec);
		this.components.put(LewaComponentCache.COMPONENT_CLIENT, client);
		this.components.put(LewaComponentCache.COMPONENT_DEFINITIONS, defs);
		this.components.put(LewaComponentCache.COMPONENT_CONTEXT, ctx);
		this.components.put(LewaComponentCache.COMPONENT_METADATA, metaData);
		this.components.put(LewaComponentCache.COMPONENT_DEVICE, new DeviceInfo(ctx));
	}
	
	/**
	 * get the singleton instance
	 * 
	 * @return
	 * 		the componentCache object
	 */
	public static LewaComponentCache getInstance(Context ctx) {
		if(LewaComponentCache.instance == null) {
			LewaComponentCache.instance = new LewaComponentCache(ctx);
		}
		return LewaComponentCache.instance;
	}
	
	/**
	 * nullify the instance variable
	 */
	public void nullifyInstance() {
		// A rebuild still gets the first DAO and security helper, because their own getInstance
		// methods return their existing singletons.
		LewaComponentCache.instance = null;
	}
	
	/**
	 * get the requested component from cache
	 * 
	 * @param component
	 * 		the name of the component.
	 * @return
	 * 		the requested component.
	 */
	public Object getComponent (String component) {
		// An unknown component name yields null rather than an exception.
		Object obj = null;
		if(components.containsKey(component)) {
			obj = components.get(component);
		}
		return obj;
	}
}
