/*
 * Reads a PKCS#12 container into a CertificateUtil.PKCS12ParseInfo holding a private key, a
 * certificate and an alias. smartLoad writes the bytes to a file and tries
 * CertificateUtil.parsePKCS12Certificate on it. Only if that throws does it parse the bytes with
 * Bouncy Castle through load, and the file is deleted on both paths. load checks the container's
 * MAC with the password, decrypts encrypted content as certificate bags and other content as a
 * shrouded key, and groups them by friendly name and local key id. It then copies the last parsed
 * key and the last certificate visited into the result.
 */
package com.norvivel.mdm.android.client.thirdparty.afw;

import android.net.Uri;
import android.util.Log;

import com.norvivel.mdm.android.client.base.ApplicationContext;
import com.norvivel.mdm.android.client.base.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

public class BCHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "BCH";

    /**
     * Throws on a wrong password before any bag is read, since the MAC check is keyed by the
     * password; a null password throws at toCharArray. If the container has no key or no named
     * certificate, those fields of the result stay unset.
     */
    public static CertificateUtil.PKCS12ParseInfo load(PKCS12PfxPdu pkcs12Pfx, String password)
            throws Exception
    {
        CertificateUtil.PKCS12ParseInfo rv = new CertificateUtil.PKCS12ParseInfo();
        char[] passwd = password.toCharArray();

        if (!pkcs12Pfx.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), passwd))
        {
            throw new IOException("PKCS#12 MAC test failed!");
        }

        ContentInfo[] cInfo = pkcs12Pfx.getContentInfos();

        Map<String, X509Certificate> certs = new HashMap<String, X509Certificate>();
        Map<ASN1Encodable, X509Certificate> keyCerts = new HashMap<ASN1Encodable, X509Certificate>();
        Map<String, PrivateKey> keys = new HashMap<String, PrivateKey>();
        Map<PrivateKey, ASN1Encodable> keyIDs = new HashMap<PrivateKey, ASN1Encodable>();

        BouncyCastleProvider bcProv;

        bcProv = new BouncyCastleProvider();

        // addProvider leaves the provider list unchanged when a provider of the same name is
        // already registered, so repeated loads do not stack providers.
        Security.addProvider(bcProv);

        // if the services locater fails to find the provider we'll do it manually
        InputDecryptorProvider inputDecryptorProvider =
                new JcePKCSPBEInputDecryptorProviderBuilder()
                        .setProvider(bcProv)
                        .build(passwd);
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(bcProv);

        PrivateKey privKey = null;

        for (int i = 0; i != cInfo.length; i++)
        {
            // Encrypted-data content is taken to hold only certificate bags. Every bag value is
            // cast to X509CertificateHolder, so any other bag type in this content throws
            // ClassCastException out of load.
            if (cInfo[i].getContentType().equals(PKCSObjectIdentifiers.encryptedData))
            {
                PKCS12SafeBagFactory dataFact = new PKCS12SafeBagFactory(cInfo[i], inputDecryptorProvider);

                PKCS12SafeBag[] bags = dataFact.getSafeBags();

                for (int j = 0; j != bags.length; j++)
                {
                    PKCS12SafeBag b = bags[j];

                    X509CertificateHolder certHolder = (X509CertificateHolder)b.getBagValue();

                    X509Certificate cert = converter.getCertificate(certHolder);

                    Attribute[] attrs = b.getAttributes();

                    for (int k = 0; k != attrs.length; k++)
                    {
                        Attribute attr = attrs[k];
                        ASN1ObjectIdentifier oid = attr.getAttrType();

                        // A friendly name files the certificate by alias for the result. A local
                        // key id files it by that id, so the key loop can pair it with the key
                        // carrying the same id.
                        if (oid.equals(PKCS12SafeBag.friendlyNameAttribute))
                        {
                            certs.put(((DERBMPString)attr.getAttributeValues()[0]).getString(), cert);
                        }
                        else if (oid.equals(PKCS12SafeBag.localKeyIdAttribute))
                        {
                            keyCerts.put(attr.getAttributeValues()[0], cert);
                        }
                    }
                }
            }
            else
            {
                // Any other content is read without decryption at this layer. Only its first bag
                // is used, as an encrypted PKCS#8 key decrypted with the same password, and
                // further bags in that content are ignored.
                PKCS12SafeBagFactory dataFact = new PKCS12SafeBagFactory(cInfo[i]);

                PKCS12SafeBag[] bags = dataFact.getSafeBags();

                PKCS8EncryptedPrivateKeyInfo encInfo = (PKCS8EncryptedPrivateKeyInfo)bags[0].getBagValue();

                PrivateKeyInfo info = encInfo.decryptPrivateKeyInfo(inputDecryptorProvider);

                // The key algorithm's OID string selects the KeyFactory, and the decrypted
                // PrivateKeyInfo's PKCS#8 encoding is turned into a JCA PrivateKey.
                KeyFactory keyFact = KeyFactory.getInstance(info.getPrivateKeyAlgorithm().getAlgorithm().getId(), bcProv);

                privKey = keyFact.generatePrivate(new PKCS8EncodedKeySpec(info.getEncoded()));

                Attribute[] attrs = bags[0].getAttributes();

                for (int k = 0; k != attrs.length; k++)
                {
                    Attribute attr = attrs[k];
                    ASN1ObjectIdentifier oid = attr.getAttrType();

                    if (oid.equals(PKCS12SafeBag.friendlyNameAttribute))
                    {
                        keys.put(((DERBMPString)attr.getAttributeValues()[0]).getString(), privKey);
                    }
                    else if (oid.equals(PKCS12SafeBag.localKeyIdAttribute))
                    {
                        keyIDs.put(privKey, attr.getAttributeValues()[0]);
                    }
                }
            }
        }

        Log.i(TAG, "########## PFX Dump");

        if (privKey != null)
        {
            rv.setPrivateKey(privKey);
        }

        // Every alias sets the same privKey, so the result holds the key parsed last. cert is null
        // when no certificate carries the key's localKeyId.
        for (Iterator<String> it = keys.keySet().iterator(); it.hasNext();)
        {
            String alias = it.next();
            rv.setPrivateKey(privKey);
            X509Certificate cert = (X509Certificate)keyCerts.get(keyIDs.get(keys.get(alias)));

            Log.i(TAG,"Key Entry: " + alias + ", Subject: "
                    + (cert != null ? cert.getSubjectDN() : null));
        }

        // Each named certificate overwrites the alias and certificate in the result, so with
        // several entries the one visited last in HashMap order wins. A certificate with no
        // friendly name never reaches the result.
        for (Iterator it = certs.keySet().iterator(); it.hasNext();)
        {
            String alias = (String)it.next();
            rv.setAlias(alias);
            X509Certificate cert = certs.get(alias);
            rv.setCertificate(cert);

            Log.i(TAG, "Certificate Entry: " + alias + ", Subject: "
                    + certs.get(alias).getSubjectDN());
        }

        return rv;
    }

    /**
     * The bytes go to cert.txt in the app's files directory because the first parser reads from a
     * Uri; a write error is rethrown unchecked before any parsing. Success on the first path
     * deletes the file and returns at once. Any Throwable from that path, not only a parse error,
     * switches to the Bouncy Castle path.
     */
    public static CertificateUtil.PKCS12ParseInfo smartLoad(byte[] pfxBytes, String password) throws Exception{
        File f = new File(ApplicationContext.getContext().getFilesDir(), "cert.txt");

        try (FileOutputStream fos = new FileOutputStream(f);) {
            fos.write(pfxBytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Security.addProvider(new BouncyCastleProvider());
        try {
            CertificateUtil.PKCS12ParseInfo point = CertificateUtil.parsePKCS12Certificate(
                    ApplicationContext.getContext().getContentResolver(),
                    Uri.fromFile(f), password);
            Log.i(TAG,"ROOT_CAUSE_CERT: old code parses OK");
            f.delete();
            return point;
        } catch (Throwable th) {
            // The finally deletes the file whether the fallback succeeds or throws. An exception
            // from building the PDU or from load reaches the caller, and the first parser's error
            // is dropped.
            try {
                PKCS12PfxPdu p = new PKCS12PfxPdu(pfxBytes);
                try {
                    CertificateUtil.PKCS12ParseInfo point = BCHelper.load(p, password);
                    Log.i(TAG,"ROOT_CAUSE_CERT: only new code OK");
                    return point;
                }catch ( Exception e){
                    Log.i(TAG,"ROOT_CAUSE_CERT: error with old and new code");
                    throw e;
                }
            } finally {
                f.delete();
            }
        }
    }
};
