/*
 * Declares SSLHandshakeInterceptor, a public class with no fields or methods.
 */
package com.norvivel.mdm.android.client.base.web;

public class SSLHandshakeInterceptor
{
}
