/*
 * Checked exception type adding no fields or behavior beyond Exception.
 */
package com.norvivel.mdm.android.client.base.tools;

public class NonMarketAppException extends Exception 
{

	private static final long serialVersionUID = 1L;

}
