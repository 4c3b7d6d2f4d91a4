/*
 * Checked throwable carrying an error code name and number, both fixed at construction.
 */
package com.norvivel.mdm.android.client.base.tools;

public class ServiceException extends Throwable
{
	
	private String codeName;
	private int codeNumber;

	public String getCodeName() {
		return codeName;
	}

	public int getCodeNumber() {
		return codeNumber;
	}

	public ServiceException(String codeName, int codeNumber) {
		super();
		this.codeName = codeName;
		this.codeNumber = codeNumber;
	}

}
