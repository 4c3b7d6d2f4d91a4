/*
 * Declares an empty class with no fields or methods.
 */
package com.norvivel.mdm.android.client.thirdparty.samsung;

public class KNOXCallback {
}
