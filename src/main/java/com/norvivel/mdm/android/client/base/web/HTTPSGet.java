/*
 * Performs authenticated GET requests and either returns the body or only counts its bytes. Both
 * public methods open the request through open, which uses the shared build path so certificate
 * pinning applies. They read the input stream to its end and accept only status 200. Any failure,
 * including a non-200 status, is rethrown as MDMHTTPConnectionException with the server's code and
 * message, after any error body has been drained.
 */
package com.norvivel.mdm.android.client.base.web;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.exceptions.MDMHTTPConnectionException;
import com.norvivel.mdm.android.client.base.logger.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPSGet 
{    
    private final static String TAG = Constants.TAG_PREFFIX+"HTTPS";

    public HTTPSGet()
    {
    }

    /** Sends the GET (the client's headers and authentication) and returns the connected connection. */
    static HttpURLConnection open(String url) throws Exception
    {
        HttpURLConnection conn = HTTPPostConnection.build(new URL(url));

        conn.setRequestMethod("GET");

        // Output is disabled so the request stays a plain GET with no body, unlike
        // HTTPGetConnection.
        conn.setDoOutput(false);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", "MDMClient/0.2A");
        Android11_Authentication.addAuthentication(conn);

        System.setProperty("http.keepAlive", "false");

        // Returns the connection after connect() without reading the status or body, so the caller
        // must read them and close the streams.
        conn.connect();
        return conn;
    }

    public byte[] connect(String url) throws Exception 
    {
        // code stays -1 and responseMessage stays "" when the failure happens before any response
        // arrives, for example when the host is unreachable; these values go into the thrown
        // exception.
        long code = -1;
        String responseMessage = "";
        HttpURLConnection conn = null;
        InputStream is = null;
        byte[] data = null;

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) 
        {
            conn = open(url);
            code = conn.getResponseCode();
            responseMessage = conn.getResponseMessage();

            is = conn.getInputStream();
            DataInputStream dis = new DataInputStream(is);
            int readBytes = 0;
            byte[] buffer = new byte[1024];

            // read returns -1 at end of stream, and zero-length reads keep looping.
            while ((readBytes = dis.read(buffer, 0, buffer.length)) >= 0) 
            {
                baos.write(buffer, 0, readBytes);
            }

            // For 4xx and 5xx, getInputStream has already thrown, so this branch only sees other
            // non-200 codes such as 204.
            if (code == 200) 
            {
                data = baos.toByteArray();
            } else 
            {
                throw new Exception("Invalid response code (HTTP CODE = " + code + ")!");
            }
        } catch (Exception ex) 
        {
            // The error body is read into a buffer only to drain the stream; its content is not
            // attached to the exception.
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

                InputStream errorStream = null;
                try {
                    if (conn != null) {
                        errorStream = conn.getErrorStream(); //this returned the error from server
                        if (errorStream != null) {
                            byte[] buf = new byte[4096];
                            int size = 0;
                            // Stops at the first read that returns 0 or -1.
                            while ((size = errorStream.read(buf)) > 0) {
                                baos.write(buf, 0, size);
                            }

                        }
                    }
                } catch (IOException ee) {
                    // If draining fails, this plain Exception is thrown instead of
                    // MDMHTTPConnectionException, and the status code is not carried.
                    throw new Exception("Failed to read error stream, reason = " + ee.getMessage(), ee);
                } finally {
                    if (errorStream != null) {
                        errorStream.close();
                    }
                }

                // Wraps the original exception, including the non-200 one thrown above, so the
                // cause chain keeps its message.
                throw new MDMHTTPConnectionException("Failed to send HTTP GET '" + ex.getMessage() + "'",
                        responseMessage, (int) code, ex);

            }

        } finally 
        {
            // Only the body stream is closed here; the connection itself is not disconnected.
            if (conn != null && is != null) {
                is.close();
            }
        }
        // Every non-200 path throws, so when the method returns, data holds the body.
        return data;
    }
    
    /**
     * Returns the number of body bytes read, which is 0 for an empty 200 response; the content
     * itself is never kept.
     */
    public long connectDiscardContent(String aUrl) throws Exception
	{
           long code = -1;
           String responseMessage = "";
	   HttpURLConnection conn = null;
           InputStream is = null;
           
	   try
	   {
             AppLog.i(TAG,"connectDiscardContent:"+aUrl);
	     conn = open(aUrl);
             code = conn.getResponseCode();
             responseMessage = conn.getResponseMessage();

             is = conn.getInputStream();
             DataInputStream dis = new DataInputStream(is);
             
             int readBytes = 0;
             byte[] buffer = new byte[1024];
             long totalRead = 0L;
             
             while((readBytes = dis.read(buffer,0,buffer.length)) >= 0) 
             {
                // Bytes are only counted, so memory use stays at one 1 KB buffer whatever the body
                // size.
                totalRead += readBytes;
             }
             
             if (code == 200)
             {
                return totalRead;
             }
             else
             {
                throw new Exception("Invalid response code (HTTP CODE = "+code+")!");
             }
           }  
           catch(Exception ex)
           {
                InputStream errorStream = null;
                try
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    if (conn != null)
                    {                        
                        errorStream = conn.getErrorStream();
                        if (errorStream != null)
                        {                                
                            byte[] buf = new byte[4096];
                            int size = 0;
                            while( (size=errorStream.read(buf)) > 0)
                            {
                                baos.write(buf, 0, size);
                            }
                        }                        
                    }
                }
                catch(IOException ee)
                {
                    throw new Exception("Failed to read error stream, reason = "+ee.getMessage(),ee);
                }
                finally
                {
                    if (errorStream != null)
                    {
                        errorStream.close();
                    }
                }                
                // Same error translation as connect: code -1 and an empty message mean no response
                // was received.
                throw new MDMHTTPConnectionException("Failed to send HTTP GET '"+
                        ex.getMessage()+"'",responseMessage,(int) code, ex);            
           }
           finally
           {
              if (conn != null)
              {
                if (is != null)
                   is.close();
              }
           }
	}      
}
