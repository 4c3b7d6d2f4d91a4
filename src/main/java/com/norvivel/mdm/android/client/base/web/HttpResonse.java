package com.norvivel.mdm.android.client.base.web;

/**
 * The status code and body of an HTTP answer, as HTTPS_SafeGet returns it. For an error status
 * the body is what the server sent on the error stream.
 */
public class HttpResonse
{
    private final int _responseCode;
    private final byte[] _data;

    public HttpResonse(int aResponseCode, byte[] aData)
    {
        _responseCode = aResponseCode;
        _data = aData;
    }

    public int getResponseCode()
    {
        return _responseCode;
    }

    public byte[] getData()
    {
        return _data;
    }
}
