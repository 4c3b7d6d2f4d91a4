/*
 * Sends a POST whose body is written by an HTTPParameterBase and returns the response body as a
 * string. connect opens the connection via build, sets method, timeouts and headers in
 * prepareRequest, writes the body, then reads the status, body and requested headers. build uses
 * PinnedCertificateHelper when Release.PINNING_CERTIFICATE is set, and the GET classes reuse it.
 * When general is true, each stage is reported through VisualStatusHelper.
 */
package com.norvivel.mdm.android.client.base.web;

import android.util.Log;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.Release;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.helpers.FlagHelper;
import com.norvivel.mdm.android.client.main.MDMWrapper;
import com.norvivel.mdm.android.client.main.VisualStatus;
import com.norvivel.mdm.android.client.main.VisualStatusHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;

public class HTTPPostConnection 
{  
   private final static String TAG = Constants.TAG_PREFFIX+"HPST";
   private final HTTPParameterBase _parameter;
   private final boolean general;
           
   public HTTPPostConnection(HTTPParameterBase aParameter, boolean isGeneral) 
   {
       _parameter = aParameter;
       general = isGeneral;
   }
   public static HttpURLConnection autoconnect(URL url) throws IOException, CertificateException, KeyStoreException  {
      return build(url);
   }

    public static HttpURLConnection build(URL url) throws IOException, CertificateException, KeyStoreException {
       if (Release.PINNING_CERTIFICATE != null) {
            return PinnedCertificateHelper.build(url);
       } else {
            // Without pinning, the result is cast to HttpsURLConnection, so the URL must be https;
            // an http URL makes the cast throw ClassCastException.
            return (HttpsURLConnection) (url.openConnection()); 
       }
   }


  public String connect() throws CertificateException, KeyStoreException, IOException,
       InterruptedException, HttpErrorException
  {
      HttpURLConnection conn = null;
      InputStream is = null;
      StringBuffer response = new StringBuffer();
      long size = 0;
      showStatus(VisualStatus.ConnectingToServer);

      try {
          long start = System.currentTimeMillis();
          URL url = new URL(_parameter.getURL());
          conn = autoconnect(url);

          prepareRequest(conn);

          trace(conn);

          showStatus(VisualStatus.SendingInventory);
          // The body is written before connect(). Opening the output stream already connects, so
          // the later connect() call has no further effect.
          size = _parameter.writeToStream(conn);

          conn.connect();
          int code = conn.getResponseCode();
          showStatus(VisualStatus.ReceivingResponse);
          // end is taken once the status arrives, so the logged duration covers sending and
          // waiting but not reading the body.
          long end = System.currentTimeMillis();

          // For non-2xx codes the error body is closed unread, the connection is dropped and the
          // code is thrown. Checking first avoids getInputStream, which throws IOException for 4xx
          // and 5xx.
          if ((code < 200) || (code > 299)) {
              InputStream es = conn.getErrorStream();
              if (es != null) {
                  try {
                      es.close();
                  } catch (IOException e) {
                      Log.w(TAG, e.getMessage());
                  }
              }
              conn.disconnect();
              throw new HttpErrorException(code);
          }

          is = conn.getInputStream();
          DataInputStream dis = new DataInputStream(is);
          byte[] buffer = new byte[1024];
          readData(response, dis, buffer);

          readHeaders(conn);

          AppLog.i(TAG, "HTTP POST [ " + url + "=>" + size + " bytes sent]" +
                  " returned in " + (end - start) + " ms with HTTP code = " + code +
                  " and a reponse of " + response.length() + " bytes");
          // Reaching this line means a 2xx exchange completed, so the ServerUnstrusted flag is
          // cleared.
          FlagHelper.clear(Constants.Flags.ServerUnstrusted);
          // Other 2xx codes such as 204 still clear the flag above but are reported as
          // HttpErrorException.
          if (code == 200) {
              return response.toString();
          } else {
              throw new HttpErrorException(code);
          }
      } finally {
          // On this path only the body stream is closed; the connection is not disconnected,
          // unlike in the error branch above.
          if (conn != null && is != null) {
              try {
                  is.close();
              } catch (IOException e) {
                  Log.w(TAG, e.getMessage());
              }
          }
      }
  }

    private void showStatus(VisualStatus status) {
        if (general) {
            // Don't show minor status update during policy update only
            VisualStatusHelper.setStatus(status);
        }
    }

    private void trace(HttpURLConnection conn) {
        if (MDMWrapper.VERBOSE_POST) {
            AppLog.d(TAG, "# url = " + conn.getURL());
            _parameter.writeToConsole();
        }
    }

    private void readData(StringBuffer response, DataInputStream dis, byte[] buffer) throws IOException {
        int readBytes;
        // Stops at the first read returning 0 or -1. The whole body is decoded once with the
        // platform default charset.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((readBytes = dis.read(buffer, 0, buffer.length)) > 0) {
            bos.write(buffer, 0, readBytes);
        }
        response.append(bos.toString());
    }

    private void readHeaders(HttpURLConnection conn) {
        // Only header names already in the table are looked up; callers must fill in the keys
        // before connecting.
        if (_parameter._headersToReceive != null) {
            Enumeration<String> keys = _parameter._headersToReceive.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                String value = conn.getHeaderField(key);
                if (value != null) {
                    _parameter._headersToReceive.put(key, value);
                }
            }
        }
    }

    private void prepareRequest(HttpURLConnection conn) throws ProtocolException {
        conn.setRequestMethod("POST");

        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);

        // Both timeouts are 60 seconds, and a slow server surfaces as SocketTimeoutException from
        // the connect or the reads.
        conn.setReadTimeout(60000);
        conn.setConnectTimeout(60000);
        if (MDMWrapper.VERBOSE) {
            // Only when MDMWrapper.VERBOSE is set is a debug-session cookie added to the request.
            conn.setRequestProperty("Cookie", "XDEBUG_SESSION=netbeans-xdebug");
        }
        conn.setRequestProperty("User-Agent", "MDMClient/0.2A");
        Android11_Authentication.addAuthentication(conn);
        // A JVM-wide setting that affects every later connection in the process.
        System.setProperty("http.keepAlive", "false");
    }
}
