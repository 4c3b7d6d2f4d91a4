package com.norvivel.mdm.android.client.base.web;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The GET of HTTPSGet.connect (HTTPSGet.open) that does not throw on an HTTP error status: it
 * returns the code with the body, which for an error is the error stream.
 */
public class HTTPS_SafeGet
{
    public HTTPS_SafeGet()
    {
    }

    public HttpResonse connect(String url) throws Exception
    {
        HttpURLConnection conn = HTTPSGet.open(url);
        int code = conn.getResponseCode();
        // getInputStream throws for 400 and above, and the server's text is then on the error
        // stream, which may be null when there is no body.
        InputStream is = (code < 400) ? conn.getInputStream() : conn.getErrorStream();
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
        {
            if (is != null)
            {
                try
                {
                    byte[] buffer = new byte[4096];
                    int readBytes;
                    while ((readBytes = is.read(buffer)) >= 0)
                    {
                        baos.write(buffer, 0, readBytes);
                    }
                }
                finally
                {
                    is.close();
                }
            }
            return new HttpResonse(code, baos.toByteArray());
        }
    }
}
