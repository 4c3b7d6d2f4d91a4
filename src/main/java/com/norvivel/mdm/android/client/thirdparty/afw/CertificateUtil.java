/*
 * Reads PKCS#12 bundles that hold a client certificate and its private key. Two methods open the
 * bundle through a ContentResolver and load it as a PKCS12 KeyStore, one with the default provider
 * and one with Bouncy Castle. Both return the first alias that has both a private key and an X.509
 * certificate, wrapped in PKCS12ParseInfo. A third method walks the raw PFX bytes with Bouncy
 * Castle's PKCS#12 classes and uses one password to decrypt both the certificate sections and the
 * encrypted key bag.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEInputDecryptorProviderBuilder;

public class CertificateUtil {

	private static final String TAG = "CertificateUtil";

	/**
	 * Plain holder for one alias with its certificate and private key; the fields are public and
	 * can be set directly, through the setters, or all at once by the three-argument constructor.
	 */
	public static class PKCS12ParseInfo {
		public String alias;
		public X509Certificate certificate;
		public PrivateKey privateKey;

		public PKCS12ParseInfo() {
		}

		public void setAlias(String alias) {
			this.alias = alias;
		}

		public void setCertificate(X509Certificate certificate) {
			this.certificate = certificate;
		}

		public void setPrivateKey(PrivateKey privateKey) {
			this.privateKey = privateKey;
		}

		public PKCS12ParseInfo(String alias, X509Certificate cert,
				PrivateKey privateKey) {
			this.alias = alias;
			this.certificate = cert;
			this.privateKey = privateKey;
		}
	}

	/**
	 * Parses PKCS12 certificate with the given password and returns the pair of
	 * client certificate and its associated private key.
	 */
	public static PKCS12ParseInfo parsePKCS12Certificate(ContentResolver resolver,
			Uri path, String password) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException,
			UnrecoverableKeyException {
		// The stream is opened before the try, so a failure to open propagates with nothing to
		// close; the finally block checks for null before closing.
		InputStream inputStream = resolver.openInputStream(path);
		KeyStore keyStorePKCS12;
		try {
			keyStorePKCS12 = KeyStore.getInstance("PKCS12");
			// load reads the whole store, so the stream can be closed straight after; a wrong
			// password makes load throw IOException, and a null password throws
			// NullPointerException at toCharArray.
			keyStorePKCS12.load(inputStream, password.toCharArray());
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		// Aliases are tried in the store's enumeration order, and the first with both a key and a
		// certificate wins; entries that are not key entries give a null key and are skipped, and
		// if no alias qualifies the method returns null.
		for (String alias : Collections.list(keyStorePKCS12.aliases())) {
			// parse the client certificate's private key. Since leaf
			// certificate's private key always does not have password,
			// we simply pass in empty array here.
			PrivateKey privateKey = (PrivateKey) keyStorePKCS12.getKey(alias,
					"".toCharArray());
			if (privateKey == null) {
				continue;
			}
			X509Certificate clientCertificate = (X509Certificate) keyStorePKCS12
					.getCertificate(alias);
			if (clientCertificate == null) {
				continue;
			}
			Log.d(TAG, "parsePKCS12Certificate: " + alias + " is selected");
			return new PKCS12ParseInfo(alias, clientCertificate, privateKey);
		}
		return null;
	}

	/**
	 * Same alias selection as parsePKCS12Certificate, but the store is loaded by the provider
	 * registered as BC.
	 */
	public static PKCS12ParseInfo parsePKCS12CertificateWithBouncyCastle(ContentResolver resolver,
			Uri path, String password) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException,
			UnrecoverableKeyException, NoSuchProviderException {
		InputStream inputStream = resolver.openInputStream(path);
		KeyStore keyStorePKCS12;
		try {
			// Registers the provider so getInstance can find BC; Security.addProvider adds nothing
			// and returns -1 when a provider of that name is already installed, so repeated calls
			// do not stack copies.
			Security.addProvider(new BouncyCastleProvider());
			keyStorePKCS12 = KeyStore.getInstance("PKCS12", "BC");

			keyStorePKCS12.load(inputStream, password.toCharArray());
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		for (String alias : Collections.list(keyStorePKCS12.aliases())) {
			// parse the client certificate's private key. Since leaf
			// certificate's private key always does not have password,
			// we simply pass in empty array here.
			PrivateKey privateKey = (PrivateKey) keyStorePKCS12.getKey(alias,
					"".toCharArray());
			if (privateKey == null) {
				continue;
			}
			X509Certificate clientCertificate = (X509Certificate) keyStorePKCS12
					.getCertificate(alias);
			if (clientCertificate == null) {
				continue;
			}
			Log.d(TAG, "parsePKCS12Certificate: " + alias + " is selected");
			return new PKCS12ParseInfo(alias, clientCertificate, privateKey);
		}
		return null;
	}

	/**
	 * Parses raw PFX bytes; any failure other than those caught below reaches the caller as an
	 * Exception.
	 */
	public static PKCS12ParseInfo readPKCS12File(String password, byte[] data) throws Exception {
		char[] passwordArray = password.toCharArray();

		PKCS12PfxPdu pfx = new PKCS12PfxPdu(data);


		ContentInfo[] infos = pfx.getContentInfos();


		InputDecryptorProvider pkcs12Decryptor = new BcPKCS12PBEInputDecryptorProviderBuilder().build(passwordArray);
		// Collects certificate holders from every encrypted section, in the order the sections and
		// bags appear.
		List boxed = new ArrayList();

		for (int i = 0; i != infos.length; i++)
		{
			// Encrypted data holding the certificates

			if (infos[i].getContentType().equals(PKCSObjectIdentifiers.encryptedData) )
			{
				PKCS12SafeBagFactory dataFact = null;
				try {
					// A PKCSException while setting up the decrypting bag factory is logged and
					// rethrown to the caller.
					dataFact = new PKCS12SafeBagFactory(infos[i], pkcs12Decryptor);
				} catch (PKCSException e) {
					Log.e(TAG,"Error in initiating PKCS12SafeBagFactory...");
					e.printStackTrace();
					throw e;
				}

				PKCS12SafeBag[] bags = dataFact.getSafeBags();
				for (int a = 0; a != bags.length; a++)
				{
					// Every bag in an encrypted section is cast to a certificate holder, so a
					// section holding any other bag type ends in ClassCastException.
					boxed.add((X509CertificateHolder)bags[a].getBagValue());
				}
			}
			// Unencrypted data holding the encrypted private key
			else
			{

				// Sections that are not encryptedData are read as plain safe bags; only the first
				// bag is used, and its value must be an encrypted PKCS#8 key or the cast fails.
				PKCS12SafeBagFactory dataFact = new PKCS12SafeBagFactory(infos[i]);
				PKCS12SafeBag[] bags = dataFact.getSafeBags();

				PKCS8EncryptedPrivateKeyInfo encInfo = (PKCS8EncryptedPrivateKeyInfo)bags[0].getBagValue();

				try {
					// Errors while decrypting or decoding the key are printed and swallowed, so
					// parsing moves on to the next section.
					PrivateKeyFactory.createKey(encInfo.decryptPrivateKeyInfo(pkcs12Decryptor));
				} catch (PKCSException e) {
					e.printStackTrace();
				}catch (IOException e) {
					e.printStackTrace();
				}

				Attribute[] attribute = bags[0].getAttributes();
				for (int i1 = 0; i1 != attribute.length; i1++)
				{
					Attribute attr = attribute[i1];

					// Finds the friendly-name attribute on the key bag and reads its first value
					// as a BMP string.
					if (attr.getAttrType().equals(PKCS12SafeBag.friendlyNameAttribute))
					{
						((DERBMPString)attr.getAttributeValues()[0]).getString();
					}
				}
			}
		}

		// Copies the collected holders into an array in list order.
		X509CertificateHolder[] chain = new X509CertificateHolder[boxed.size()];
		for (int i = 0; i != chain.length; i++)
		{
			chain[i] = (X509CertificateHolder)boxed.get(i);
		}


		return null;

	}

}
