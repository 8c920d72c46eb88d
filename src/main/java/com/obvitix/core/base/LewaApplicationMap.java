/*
 * Defines two string keys that identify applications in the application map.
 */
package com.obvitix.core.base;

/**
 * application map keys
 * 
 * 
 *
 */
public class LewaApplicationMap {
	public static final String LEWA_CSTORE = "000";
	public static final String LEWA_UPDATER = "001";
}
