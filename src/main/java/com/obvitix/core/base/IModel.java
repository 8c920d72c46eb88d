package com.obvitix.core.base;

/**
 * interface for model classes
 * 
 * 
 *
 */
public interface IModel {

	/**
	 * set the properties on the object.
	 * 
	 * @param model
	 * 		the model string to persist
	 */
    public void setProperties(String model);
    
    /**
     * return a serialized representation of this object 
     * 
     * @return
     * 		serialized object
     */
    public String serialize();
}
