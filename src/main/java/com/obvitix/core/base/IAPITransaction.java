package com.obvitix.core.base;

/**
 * interface for the transaction objects (APIResponse and APIRequest)
 * 
 *
 */
public interface IAPITransaction {

	/**
	 * define the transaction type (e.g., request vs. response)
	 * 
	 * @param type
	 * 		transaction type
	 */
	public void defineTransactionType(String type);

	/**
	 * get the transaction type (e.g., request vs. response)
	 * 
	 * @return
	 * 		transaction type
	 */
	public String getTransactionType();
	
	/**
	 * define the format type (json vs. xml)
	 * 
	 * @param formatType
	 * 		format type 
	 */
    public void defineFormatType(String formatType);
    
	/**
	 * get the transaction format type (e.g., json or xml)
	 * 
	 * @return
	 * 		format type
	 */
    public String getFormatType();
    
    /**
     * set the transaction object
     */
    public void setTransaction();
    
    /**
     * get the transaction object
     */
    public void getTransaction();
}
