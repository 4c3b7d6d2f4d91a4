package com.norvivel.mdm.android.client.base.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The GET of HTTPSGet.connect (same connection, headers and settings) that does not throw on an
 * HTTP error status: it returns the code with the body, which for an error is the error stream.
 */
public class HTTPS_SafeGet
{
    public HTTPS_SafeGet()
    {
    }

    public HttpResonse connect(String url) throws Exception
    {
        HttpURLConnection conn = HTTPPostConnection.build(new URL(url));

        conn.setRequestMethod("GET");

        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", "MDMClient/0.2A");
        Android11_Authentication.addAuthentication(conn);

        System.setProperty("http.keepAlive", "false");

        conn.connect();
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
