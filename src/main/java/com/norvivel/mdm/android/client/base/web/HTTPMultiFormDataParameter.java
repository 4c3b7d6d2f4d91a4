/*
 * Builds a multipart/form-data request body from text fields and binary file parts. Each add call
 * renders one part's headers and content to bytes and appends it to an ordered vector.
 * writeToStream then picks a random boundary, sets the Content-Type header and writes the parts
 * separated by that boundary. All parts must therefore be added before the body is written, in the
 * order they should appear.
 */
package com.norvivel.mdm.android.client.base.web;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.tools.Algorithms;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Random;
import java.util.Vector;

public class HTTPMultiFormDataParameter extends HTTPParameterBase
{
    private final static String TAG = Constants.TAG_PREFFIX+"MFDP";
    private final Vector<byte[]> _parameters = new Vector<>();
	
	public HTTPMultiFormDataParameter(String aURL)
    {
        super(aURL);
    }
    
    /**
     * Stored as one UTF-8 byte array holding the headers, a blank line and then the value, with no
     * trailing CRLF because writeToStream adds the separators.
     */
    public void addParameter(String anID, String aValue) throws Exception                
    {
        _parameters.addElement( Algorithms.ConvertToUTF8("Content-Disposition: form-data; name=\""+anID+"\"\r\n"+
                "Content-Type: text/plain; charset=utf-8\r\n\r\n"+aValue));
    }
    
    /**
     * Only the first aLength bytes of aData are copied, so a larger buffer can be passed. If
     * aLength exceeds aData.length, arraycopy throws IndexOutOfBoundsException.
     */
    public void addDataParameter(String anID, String aFileName, byte[] aData, int aLength) throws IOException                
    {
        byte[] abStart     = Algorithms.ConvertToUTF8("Content-Disposition: form-data; name=\""+anID+"\"; filename=\""+aFileName+"\"\r\n"+
                "Content-Type: application/octet-stream; charset=iso-8859-1\r\nContent-Transfer-Encoding: binary\r\n\r\n");
        byte[] abContent = new byte[abStart.length + aLength];
        
        System.arraycopy(abStart, 0, abContent, 0, abStart.length);
        System.arraycopy(aData, 0, abContent, abStart.length, aLength);
        
        _parameters.addElement( abContent );
    }
    
    private byte[] getParameterValue(int anIndex)
    {
        return _parameters.elementAt(anIndex);
    }
    
    @Override
    public long writeToStream(HttpURLConnection aConn) throws IOException, InterruptedException
    {        
        DataOutputStream DParameter = null;        
        try
        {                        
            Random generator = new Random();
            long randomValue = generator.nextLong();

            // Boundary: low 32 bits in hex followed by high 32 bits in hex
            String result = Integer.toHexString((int)randomValue);
            randomValue = randomValue >> 32;
            result = result + Integer.toHexString((int)randomValue);
            // toHexString drops leading zeros, so the boundary length varies. For example, low
            // bits 0x1F and high bits 0xABCDEF01 give "MDM1FABCDEF01".
            String boundary = ("mdm" + result).toUpperCase();
            
            byte[] abBoundary = Algorithms.ConvertToUTF8("--"+boundary);            
            byte[] abCRLF     = Algorithms.ConvertToUTF8("\r\n");
            
            // Must happen before getOutputStream below, because request properties cannot be
            // changed once the connection is connected.
            aConn.setRequestProperty("Content-Type", "multipart/form-data"+";boundary="+boundary);                        
            DParameter = new DataOutputStream(aConn.getOutputStream());
            DParameter.write( abBoundary );
            // size counts every byte written and is returned to the caller: the opening boundary,
            // then for each part CRLF + part + CRLF + boundary, and finally the closing "--".
            long size = abBoundary.length;
                   
            for(int i=0;i<_parameters.size();i++)
            {
                byte[] abValue = getParameterValue(i);
                
                // Each part is framed by CRLFs and followed by the boundary; the last boundary
                // plus "--" forms the closing delimiter. With no parts, the body is just
                // "--boundary--".
                DParameter.write(abCRLF);
                DParameter.write(abValue);
                DParameter.write(abCRLF);
                DParameter.write(abBoundary);
                
                size += (abValue.length + (abCRLF.length*2) + abBoundary.length);                 
                Thread.yield();
            }            
            byte abDash[] = Algorithms.ConvertToUTF8("--");
            
            DParameter.write( abDash );
            size += abDash.length;            
            Thread.sleep(10);                                    
            DParameter.flush();
            
            return size;
        }
        finally
        {
           // The output stream is closed even when writing throws or the sleep is interrupted.
           if (DParameter != null)
           {
             DParameter.close();
           }
        }
    }

    @Override
    public void writeToConsole() {

    }
}
