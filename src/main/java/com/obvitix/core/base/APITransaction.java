package com.obvitix.core.base;

/**
 * abstract class that implements the basic transaction interface. traffic cop for
 * for request/response objects. the common denominator for APIRespose and APIRequest
 * 
 *
 */
public abstract class APITransaction implements IAPITransaction {
	/**
	 * Both fields stay null until defined. APIResponse(String) never sets the type.
	 */
	private String transactionType;
	private String formatType;
	public static final String FORMAT_JSON = "json";
	public static final String FORMAT_XML = "xml";
	
	public void defineTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}
	
	/**
	 * get the transaction type
	 * 
	 * @return
	 * 		transaction type
	 */
	public String getTransactionType() {
		return this.transactionType;
	}
	
	public void defineFormatType(String formatType) {
		this.formatType = formatType;
	}
	
	/**
	 * get the format type (e.g., JSON, XML, etc.)
	 * 
	 * @return
	 * 		format type
	 */
	public String getFormatType() {
		return this.formatType;
	}
	
	/**
	 * Both are no-ops here, and neither subclass shown overrides them.
	 */
	public void setTransaction() {
	}
	
	public void getTransaction() {
	}
}
