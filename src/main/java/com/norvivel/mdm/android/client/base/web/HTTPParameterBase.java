/*
 * Common base for request descriptions: holds the target URL, an optional table of response header
 * names to capture, and the hooks that write the request body and trace its contents.
 */
package com.norvivel.mdm.android.client.base.web;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Hashtable;

public abstract class HTTPParameterBase
{
    /**
     * When non-null, the connection classes replace the value of each key present here with the
     * matching response header.
     */
    public Hashtable<String, String> _headersToReceive = null;
    
    final String _url;

    HTTPParameterBase(String aURL)
    {
        _url = aURL;
    }
    
    public String getURL()
    {
        return _url;
    }

	abstract public long writeToStream(HttpURLConnection aConn) throws IOException, InterruptedException;
	abstract public void writeToConsole();
}
