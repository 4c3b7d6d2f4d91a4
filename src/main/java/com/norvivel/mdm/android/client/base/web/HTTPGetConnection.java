/*
 * Performs a GET described by an HTTPParameterBase and returns the raw response body. It opens the
 * connection through HTTPPostConnection.autoconnect, so certificate pinning applies there too. It
 * then adds the user agent and authentication header, lets the parameter write to the connection,
 * and reads the whole input stream into memory. Requested response headers are copied back into
 * the parameter's _headersToReceive before the status code decides between returning and throwing.
 */
package com.norvivel.mdm.android.client.base.web;

import android.util.Log;

import com.norvivel.mdm.android.client.base.Constants;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

class HTTPGetConnection
{
    private final static String TAG = Constants.TAG_PREFFIX+"HTGC";
    private final HTTPParameterBase _parameter;
    
    public HTTPGetConnection(HTTPParameterBase aParameter)
    {
        _parameter = aParameter;
    }         
    
    public byte[] connect() throws HttpErrorException, CertificateException, KeyStoreException, IOException, InterruptedException 
    {  
        HttpURLConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();   
        
        try 
        {
           URL url = new URL(_parameter.getURL());  
           conn = HTTPPostConnection.autoconnect(url);
           conn.setRequestMethod("GET");

           // Output is enabled because the parameter's writeToStream writes through the
           // connection's output stream.
           conn.setDoOutput(true);
           conn.setDoInput(true);
           conn.setUseCaches(false);
           conn.setRequestProperty("User-Agent", "MDMClient/0.2A");
           Android11_Authentication.addAuthentication(conn);

           // This is a JVM-wide system property, so it turns off keep-alive for every later
           // connection in the process, not just this one.
           System.setProperty("http.keepAlive", "false");

           _parameter.writeToStream(conn);

           conn.connect();
           // getInputStream throws IOException for status 400 and above, so the HttpErrorException
           // branch below is reached only for other non-200 codes that still have a readable body.
           int code = conn.getResponseCode();
           conn.getResponseMessage();

           is = conn.getInputStream();
           DataInputStream dis = new DataInputStream(is);
           int readBytes = 0;
           byte[] buffer = new byte[1024];

           // read returns -1 at end of stream, and zero-length reads just loop again.
           while((readBytes = dis.read(buffer,0,buffer.length)) >= 0) 
           {
               baos.write(buffer,0,readBytes);
           }
        
           // Only keys already in the table are looked up; a header missing from the response
           // leaves the caller's placeholder value in place.
           if (_parameter._headersToReceive != null)
           {
              Enumeration<String> keys = _parameter._headersToReceive.keys();
              while(keys.hasMoreElements())
              {
                  String key = keys.nextElement();
                  String value = conn.getHeaderField(key);                  
                  if (value != null)
                  {
                    _parameter._headersToReceive.put(key, value);
                  }                    
              }
           }    
           // Any status other than 200, including 201 or 204, is treated as failure.
           if (code == 200)
           {
             return baos.toByteArray();
           }
           else
           {
               throw new HttpErrorException(code);
           }
        } 
        finally 
        {
            // Closes the body stream, disconnects and closes the buffer on every path; on success
            // the byte array was already copied out before this runs.
            if (conn != null && is != null) 
            {
                try
                {
                    is.close();
                }
                catch(IOException e)
                {
                    Log.w(TAG, e.getMessage());
                }
            }
            if (conn != null)
            {
                conn.disconnect();
            }
            try
            {
               baos.close();
            }
            catch(IOException e)
            {
                Log.w(TAG, e.getMessage());
            }            
        }
    }
    
}
