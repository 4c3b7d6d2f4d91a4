/*
 * Signals a rejected package; extends Throwable, escaping catch (Exception).
 */
package com.norvivel.mdm.android.client.base.tools;

public class InvalidPackageException extends Throwable {

}
