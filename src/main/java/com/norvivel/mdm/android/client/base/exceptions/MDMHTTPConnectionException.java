/*
 * Checked exception for a failed HTTP exchange that keeps the reason, response code and response
 * message separately and joins them into its message.
 */
package com.norvivel.mdm.android.client.base.exceptions;

public class MDMHTTPConnectionException extends Exception {
	
	private static final long serialVersionUID = -5010790697430069133L;
	
	private final String _responseMessage;
	private final int _responseCode;
	private final String _reason;
	public MDMHTTPConnectionException(String reason, String responseMessage,
			int responseCode, Exception exception) {
		super(reason, exception);
		_reason = reason;
		_responseCode = responseCode;
		_responseMessage = responseMessage;
	}
	
	/**
	 * Builds the text from the stored fields, e.g. reason "Upload failed", code 404, message "Not
	 * Found" gives "Upload failed(404) Not Found".
	 */
	public String getMessage() {
		return _reason + "("+_responseCode+") " + _responseMessage;
	}

}
