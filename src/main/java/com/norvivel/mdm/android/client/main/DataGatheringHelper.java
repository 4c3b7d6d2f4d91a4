/*
 * Fingerprints an installed app by hashing its APK file with SHA-1, joining that hex digest with a
 * device id, and hashing the joined text with MD5. The result is prefixed with DEBUG: or RELEASE:
 * according to the debuggable flag.
 */
package com.norvivel.mdm.android.client.main;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.Algorithms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class DataGatheringHelper
{
    private static final String TAG = Constants.TAG_PREFFIX + "DataGatheringHelper";
	
	/**
	 * The whole file is read into memory before digesting, so memory use grows with the APK size.
	 * The digest is returned as uppercase hex, 40 characters long for SHA-1.
	 */
	private static String getHash(String filePath) throws IOException,
			NoSuchAlgorithmException
	{
		FileInputStream fis = null;
		try 
		{
			File md5File = new File(filePath);
			fis = new FileInputStream(md5File);
	
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
			byte[] buffer = new byte[65536];
			int nread = 0;
			while ((nread = fis.read(buffer)) > 0) {
				baos.write(buffer, 0, nread);
			}
			fis.close();
			baos.close();
	
			byte[] bytesToDigest = baos.toByteArray();
	
			MessageDigest mdSha1 = MessageDigest.getInstance("SHA-1");
			mdSha1.update(bytesToDigest, 0, bytesToDigest.length);
			byte[] sha1hash = mdSha1.digest();
	
			StringBuilder sf = new StringBuilder();
			for (byte b : sha1hash) {
				sf.append(String.format("%02X", b));
			}
			
			return sf.toString();
		}
		finally
		{
			if ( fis != null)
			{
			    try 
			    {
			        fis.close();
			    } catch ( Throwable e )
			    {
			        AppLog.w(TAG, e.getMessage());
				}
			}
		}
    }

	public static String calculateAppHash(String packageName, Context context, String deviceId)
	{
		try
		{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
			// The MD5 input is "<SHA-1 hex>:<deviceId>", so the same APK yields different values
			// on different devices.
			String igpstring = getHash(ai.sourceDir)+":"+deviceId;

			boolean isDebug = (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			
			return (isDebug?"DEBUG:":"RELEASE:")+Algorithms.generateHashMD5(igpstring.getBytes());
		}
		catch( Throwable e)
		{
			AppLog.e(TAG, e.getMessage(),e);
		}

		// Returns null when the package is not installed or when reading or hashing fails; the
		// error is logged.
		return null;
	}		
}
