package com.norvivel.mdm.android.client.base.web;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.Algorithms;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Builds an application/x-www-form-urlencoded body, "name=value" pairs joined with '&', names and
 * values encoded as UTF-8. Sibling of HTTPMultiFormDataParameter.
 */
public class HTTPURLParameter extends HTTPParameterBase
{
    private final static String TAG = Constants.TAG_PREFFIX+"URLP";
    private final StringBuffer _content = new StringBuffer();
    private long _clock = 0;

    public HTTPURLParameter(String aURL)
    {
        super(aURL);
    }

    /**
     * A null value is sent as an empty one.
     */
    public void addParameter(String aName, String aValue) throws UnsupportedEncodingException
    {
        addContent(URLEncoder.encode(aName, "UTF-8") + "=" + URLEncoder.encode(aValue == null ? "" : aValue, "UTF-8"));
    }

    /**
     * Appends text that is already encoded, e.g. a body kept from buildPost.
     */
    public void addContent(String anEncodedContent)
    {
        if (_content.length() > 0)
        {
            _content.append('&');
        }
        _content.append(anEncodedContent);
    }

    /**
     * Returns a copy of the encoded body.
     */
    public StringBuffer buildPost()
    {
        return new StringBuffer(_content);
    }

    /**
     * Sets when the gathering of these parameters started; writeToConsole reports the time since.
     */
    public void setClock(long aClock)
    {
        _clock = aClock;
    }

    @Override
    public long writeToStream(HttpURLConnection aConn) throws IOException
    {
        byte[] body = Algorithms.ConvertToUTF8(_content.toString());
        // Must precede getOutputStream, which connects.
        aConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = aConn.getOutputStream())
        {
            os.write(body);
            os.flush();
        }
        return body.length;
    }

    @Override
    public void writeToConsole()
    {
        if (_clock > 0)
        {
            AppLog.d(TAG, "# built in " + (System.currentTimeMillis() - _clock) + " ms");
        }
        AppLog.d(TAG, "# post = " + _content);
    }
}
