/*
 * Declares an empty class with no fields or methods.
 */
package com.norvivel.mdm.android.client.base.receivers;

public class Daily_Service {
}
