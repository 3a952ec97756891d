/*
 * STAND-IN, not product code: makes the client credential the stand-in server hands out for an
 * access code: a PKCS12 key store holding a fresh RSA key and a self-signed certificate under the
 * alias the app reads (CertUtil.CLIENT_CERTIFICATE_ALIAS), protected with the password the app's
 * own CertUtil.getTimestamp() supplies (called, not copied), Base64-encoded as the app expects.
 */
package com.ixravio.stubs.server;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

final class StandInCredential {

    final String serial;
    final String pkcs12Base64;

    private StandInCredential(String serial, String pkcs12Base64) {
        this.serial = serial;
        this.pkcs12Base64 = pkcs12Base64;
    }

    static StandInCredential make(String tenantId) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keys = generator.generateKeyPair();
            BigInteger serial = new BigInteger(64, new SecureRandom()).setBit(62);
            long now = System.currentTimeMillis();

            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
            V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
            tbs.setSerialNumber(new ASN1Integer(serial));
            tbs.setIssuer(new X500Name("CN=Stand-in device CA"));
            tbs.setSubject(new X500Name("CN=device " + serial.toString(16) + ", O=" + tenantId));
            tbs.setStartDate(new Time(new Date(now - 86_400_000L)));
            tbs.setEndDate(new Time(new Date(now + 365L * 86_400_000L)));
            tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
            tbs.setSignature(algorithm);
            TBSCertificate tbsCertificate = tbs.generateTBSCertificate();
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(tbsCertificate.getEncoded(ASN1Encoding.DER));
            ASN1EncodableVector certificate = new ASN1EncodableVector();
            certificate.add(tbsCertificate);
            certificate.add(algorithm);
            certificate.add(new DERBitString(signature.sign()));
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(new DERSequence(certificate).getEncoded(ASN1Encoding.DER)));

            char[] password = appPassword().toCharArray();
            KeyStore store = KeyStore.getInstance("pkcs12");
            store.load(null, null);
            store.setKeyEntry(appAlias(), keys.getPrivate(), password, new Certificate[] {x509});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            store.store(out, password);
            return new StandInCredential(serial.toString(16), Base64.getEncoder().encodeToString(out.toByteArray()));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in credential could not be made", e);
        }
    }

    /** The key-store password, from the app's own code. */
    static String appPassword() {
        return com.ixravio.ion.util.CertUtil.getTimestamp();
    }

    static String appAlias() {
        return com.ixravio.ion.util.CertUtil.CLIENT_CERTIFICATE_ALIAS;
    }
}
