/*
 * Empty class with no members, present only as a type in this package.
 */
package com.norvivel.mdm.android.client.ui;

public class UserHandle {
}
