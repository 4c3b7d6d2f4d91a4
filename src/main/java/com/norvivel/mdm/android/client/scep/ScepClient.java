package com.norvivel.mdm.android.client.scep;

import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.base.tools.Algorithms;
import com.norvivel.mdm.android.client.base.web.HttpErrorException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SCEP (RFC 8894) enrolment of a user certificate. The key pair is made on the device, the signed
 * and encrypted request goes to the server's "scepUrl", and the issued certificate comes back with
 * its key and the CA chain as PKCS#12 bytes protected with "password", for the certificate
 * installers. Other parameters: "subject" (X.500 name, required), "challenge" (challenge
 * password), "keySize" (RSA, 2048 by default), "alias" (of the PKCS#12 entry).
 */
public class ScepClient {
    private static final String TAG = Constants.TAG_PREFFIX + "SCEP";
    // SCEP attributes (id-VeriSign pki attributes)
    private static final ASN1ObjectIdentifier MESSAGE_TYPE = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.2");
    private static final ASN1ObjectIdentifier PKI_STATUS = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.3");
    private static final ASN1ObjectIdentifier FAIL_INFO = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.4");
    private static final ASN1ObjectIdentifier SENDER_NONCE = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.5");
    private static final ASN1ObjectIdentifier TRANSACTION_ID = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.7");
    private static final String PKCS_REQ = "19";
    private static final String STATUS_SUCCESS = "0";
    private static final String STATUS_PENDING = "3";

    public static byte[] enrollCerificate(JSONObject params) throws Exception {
        String url = params.getString("scepUrl");
        X500Name subject = new X500Name(params.getString("subject"));
        char[] password = params.optString("password", "").toCharArray();

        List<X509Certificate> caCerts = new ArrayList<>();
        for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(
                new ByteArrayInputStream(transfer(url, "GetCACert", null, null)))) {
            caCerts.add((X509Certificate) c);
        }
        String caps;
        try {
            caps = new String(transfer(url, "GetCACaps", null, null));
        } catch (Exception e) {
            // GetCACaps is optional: without it only the basic algorithms are used.
            AppLog.w(TAG, "GetCACaps failed: " + e.getMessage());
            caps = "";
        }
        String signatureAlgorithm = caps.contains("SHA-256") ? "SHA256withRSA" : "SHA1withRSA";

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(params.optInt("keySize", 2048));
        KeyPair keyPair = generator.generateKeyPair();

        JcaPKCS10CertificationRequestBuilder csrBuilder = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic());
        String challenge = params.optString("challenge", "");
        if (challenge.length() > 0) {
            csrBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERPrintableString(challenge));
        }
        PKCS10CertificationRequest csr = csrBuilder.build(signer(signatureAlgorithm, keyPair));

        // The request is signed with a self-signed certificate for the new key, and the answer is
        // encrypted for that certificate.
        long now = System.currentTimeMillis();
        X509Certificate self = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                subject, BigInteger.valueOf(now), new Date(now - 3600000L), new Date(now + 86400000L),
                subject, keyPair.getPublic()).build(signer(signatureAlgorithm, keyPair)));

        CMSEnvelopedDataGenerator envelope = new CMSEnvelopedDataGenerator();
        envelope.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient(caCerts)));
        CMSEnvelopedData request = envelope.generate(new CMSProcessableByteArray(csr.getEncoded()),
                new JceCMSContentEncryptorBuilder(caps.contains("AES") ? CMSAlgorithm.AES128_CBC : CMSAlgorithm.DES_EDE3_CBC).build());

        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        ASN1EncodableVector attributes = new ASN1EncodableVector();
        attributes.add(new Attribute(TRANSACTION_ID, new DERSet(new DERPrintableString(Algorithms.generateHashMD5(keyPair.getPublic().getEncoded())))));
        attributes.add(new Attribute(MESSAGE_TYPE, new DERSet(new DERPrintableString(PKCS_REQ))));
        attributes.add(new Attribute(SENDER_NONCE, new DERSet(new DEROctetString(nonce))));
        CMSSignedDataGenerator signed = new CMSSignedDataGenerator();
        signed.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)))
                .build(signer(signatureAlgorithm, keyPair), self));
        signed.addCertificate(new JcaX509CertificateHolder(self));
        byte[] message = signed.generate(new CMSProcessableByteArray(request.getEncoded()), true).getEncoded();

        AppLog.i(TAG, "Sending certificate request to " + url);
        byte[] answer = caps.contains("POSTPKIOperation")
                ? transfer(url, "PKIOperation", null, message)
                : transfer(url, "PKIOperation", android.util.Base64.encodeToString(message, android.util.Base64.NO_WRAP), null);

        X509Certificate issued = readCertRep(new CMSSignedData(answer), caCerts, keyPair);

        List<Certificate> chain = new ArrayList<>();
        chain.add(issued);
        for (X509Certificate c : caCerts) {
            if (c.getBasicConstraints() >= 0) {
                chain.add(c);
            }
        }
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        p12.setKeyEntry(params.optString("alias", "scepCertificate"), keyPair.getPrivate(), password, chain.toArray(new Certificate[0]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p12.store(out, password);
        AppLog.i(TAG, "Certificate enrolled: " + issued.getSubjectX500Principal());
        return out.toByteArray();
    }

    private static ContentSigner signer(String algorithm, KeyPair keyPair) throws Exception {
        return new JcaContentSignerBuilder(algorithm).build(keyPair.getPrivate());
    }

    /**
     * The request is encrypted for the RA certificate when the server has one (a certificate that
     * is not a CA), else for the CA itself.
     */
    private static X509Certificate recipient(List<X509Certificate> caCerts) throws CMSException {
        if (caCerts.isEmpty()) {
            throw new CMSException("No CA certificate from the SCEP server");
        }
        for (X509Certificate c : caCerts) {
            if (c.getBasicConstraints() < 0) {
                return c;
            }
        }
        return caCerts.get(0);
    }

    /**
     * Checks that the answer is signed by one of the server's certificates and reports SUCCESS;
     * then decrypts it and returns the certificate issued for the key.
     */
    private static X509Certificate readCertRep(CMSSignedData answer, List<X509Certificate> caCerts, KeyPair keyPair) throws Exception {
        SignerInformation signerInfo = answer.getSignerInfos().getSigners().iterator().next();
        boolean verified = false;
        for (X509Certificate c : caCerts) {
            if (signerInfo.getSID().match(new JcaX509CertificateHolder(c))) {
                verified = signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().build(c));
                break;
            }
        }
        if (!verified) {
            throw new CMSException("SCEP answer is not signed by the SCEP server");
        }
        AttributeTable attributes = signerInfo.getSignedAttributes();
        String status = attributeText(attributes, PKI_STATUS);
        if (STATUS_PENDING.equals(status)) {
            throw new Exception("SCEP request is pending on the server");
        }
        if (!STATUS_SUCCESS.equals(status)) {
            throw new Exception("SCEP request failed, status = " + status + ", failInfo = " + attributeText(attributes, FAIL_INFO));
        }
        CMSEnvelopedData envelope = new CMSEnvelopedData((byte[]) answer.getSignedContent().getContent());
        RecipientInformation recipient = envelope.getRecipientInfos().getRecipients().iterator().next();
        CMSSignedData certificates = new CMSSignedData(recipient.getContent(new JceKeyTransEnvelopedRecipient(keyPair.getPrivate())));
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        for (X509CertificateHolder holder : certificates.getCertificates().getMatches(null)) {
            X509Certificate c = converter.getCertificate(holder);
            if (c.getPublicKey().equals(keyPair.getPublic())) {
                return c;
            }
        }
        throw new CMSException("SCEP answer holds no certificate for the key");
    }

    private static String attributeText(AttributeTable attributes, ASN1ObjectIdentifier oid) {
        Attribute attribute = (attributes == null) ? null : attributes.get(oid);
        return (attribute == null) ? null : ((ASN1String) attribute.getAttrValues().getObjectAt(0)).getString();
    }

    /**
     * One SCEP operation over HTTP: GET with the operation (and message) in the query, or POST of
     * the body as application/x-pki-message. Any status but 200 throws HttpErrorException.
     */
    private static byte[] transfer(String url, String operation, String message, byte[] body) throws IOException, HttpErrorException {
        String target = url + (url.contains("?") ? "&" : "?") + "operation=" + operation
                + ((message == null) ? "" : "&message=" + URLEncoder.encode(message, "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);
        try {
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-pki-message");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body);
                }
            }
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new HttpErrorException(code);
            }
            try (InputStream is = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = is.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } finally {
            conn.disconnect();
        }
    }
}
