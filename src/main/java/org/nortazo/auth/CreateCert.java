/*
 * Issues client X.509 certificates signed with the server certificate's private key from a JKS
 * keystore. createCert parses a base64 Netscape key request, builds a certificate for the given
 * common name and validity, places the WebID URL in the subject alternative name, and checks the
 * result against the server certificate's public key. The keystore is loaded once and held in a
 * static field shared by every instance, so the first instance's location and password decide what
 * is loaded. Each instance also keeps its last certificate and returns it again for an identical
 * request.
 */
package org.nortazo.auth;

import com.hp.hpl.jena.sparql.util.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.logging.Logger;

import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.netscape.NetscapeCertRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;
import org.nortazo.Config;

public class CreateCert {
    
    private static Logger log = Logger.getLogger( "CreateCert" );
    
    /**
     * Static and filled on first use, so every instance after that reuses it whatever its own
     * keystore settings are.
     */
    private static KeyStore ks = null;
    
    private String serverCertName;
    private String serverCertPw;
    private String keystorePw;
    private String keystoreLocation;
    
    /**
     * Only the most recent certificate is kept, together with tmpCertRequest, which is the request
     * text that produced it.
     */
    private X509Certificate tmpCert = null;
    private String tmpCertRequest = null;
    
    static {
        // Registered once when the class loads, before any instance exists.
        Security.addProvider(new BouncyCastleProvider());
    }
    
    public CreateCert(Config c) {
        keystoreLocation=c.getKeystoreLocation();
        keystorePw=c.getKeystorePass();
        serverCertName=c.getServerCertName();
        serverCertPw=c.getServerCertPass();
    }
    
    public X509Certificate createCert(int validityDays, String cn, URL wid, String pubkeyPem) throws Exception {

        // dont generate a new cert unless you need to
        String request = validityDays + " " + cn + " " + wid + " " + pubkeyPem;
        // The key joins all four arguments with spaces; e.g. 365, "Alice", the WebID URL and the
        // key text make one string, and any change to any argument makes a new certificate.
        if (tmpCert != null && request.equals(tmpCertRequest)) {
            return tmpCert;
        }
        
        KeyStore keystore = getKeyStore();
        // getKeyStore returns null when KeyStore.getInstance fails.
        if (keystore == null) throw new Exception();  
        
        X509Certificate masterCert =  (X509Certificate) keystore.getCertificate(serverCertName);
        log.info("cert=" + masterCert);

        PrivateKey privkey = (PrivateKey) keystore.getKey(serverCertName, serverCertPw.toCharArray());

        NetscapeCertRequest certreq = getCertReq(pubkeyPem);
        
        log.info("cert req challenge=" + certreq.getChallenge());
        log.info("cert req public key=" + certreq.getPublicKey());

        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();

        // The fields set below are all the generator will hold.
        gen.reset(); 

        // set the serial number
        BigInteger serialNum = BigInteger.valueOf(new Date().getTime());
        // Milliseconds since the epoch; the same number is also placed in the OU of the subject
        // below.
        gen.setSerialNumber(serialNum);

        // set the subject
        gen.setSubjectDN(new X509Name("C=DE, O=NortaZo Certificates, OU=" + serialNum + ",CN=" + cn));

        // set the issuer
        gen.setIssuerDN(masterCert.getIssuerX500Principal());

        gen.setPublicKey(certreq.getPublicKey());

        // The signature algorithm follows the server key: an RSA key gives SHA1WithRSAEncryption
        // and a DSA key gives SHA1WithDSA; any other type throws before anything is signed.
        String algo = masterCert.getPublicKey().getAlgorithm();

        if (algo.equals("DSA")) {
            gen.setSignatureAlgorithm("SHA1WithDSA");
        } else if (algo.equals("RSA")) {
            gen.setSignatureAlgorithm("SHA1WithRSAEncryption");
        } else {
            throw new RuntimeException("Algorithm not recognised: " + algo);
        }

        // set the validity
        Date now = new Date();
        gen.setNotBefore(now);
        // The cast to long comes before the multiplication; e.g. 365 days is 31,536,000,000 ms,
        // larger than the int maximum of 2,147,483,647.
        gen.setNotAfter(new Date(now.getTime() + ((long) validityDays * 24 * 60 * 60 * 1000)));
        
        // Critical, and false marks the certificate as one that is not a CA.
        gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(false));
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment | KeyUsage.keyAgreement | KeyUsage.keyCertSign));
        // Non-critical Netscape type allowing SSL client and S/MIME use.
        gen.addExtension(MiscObjectIdentifiers.netscapeCertType, false, new NetscapeCertType(NetscapeCertType.sslClient | NetscapeCertType.smime));

        SubjectKeyIdentifierStructure subjectKeyIdentifier = new SubjectKeyIdentifierStructure(certreq.getPublicKey());
        gen.addExtension(X509Extensions.SubjectKeyIdentifier, false, subjectKeyIdentifier);
        AuthorityKeyIdentifierStructure authorityKeyIdentifier = new AuthorityKeyIdentifierStructure ( masterCert.getPublicKey() );         
        gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, authorityKeyIdentifier);
        // The WebID is stored as a URI-type alternative name, where a FOAF+SSL verifier can find
        // it.
        GeneralName altName = new GeneralName(GeneralName.uniformResourceIdentifier, wid.toString());
        GeneralNames subjectAltName = new GeneralNames(altName);
        gen.addExtension(X509Extensions.SubjectAlternativeName, false, subjectAltName );

        // sign it
        X509Certificate newcert = gen.generate(privkey);
        
        // Throws when the signature does not verify, which happens before the result is cached.
        newcert.verify(masterCert.getPublicKey());
        log.info("return cert=" + newcert);
        
        // The cache is written only after generation and verification have both succeeded.
        tmpCert = newcert;
        tmpCertRequest = request;
        
        return newcert;
    }
    
    private KeyStore getKeyStore() {
      
        // dont open the keystore over and over
        if (ks != null ) return ks;
                
        try {
            log.info("Opening the keystore in " + keystoreLocation);
            ks = KeyStore.getInstance("JKS");
            // A missing or unreadable file, or a wrong password, is caught below and only logged.
            InputStream f = new FileInputStream( keystoreLocation );
            ks.load(f, keystorePw.toCharArray());
            f.close();

        } catch (Exception ex) {
            log.warning("Opening the keystore in " + keystoreLocation + " caused a " + Utils.className(ex) + ": " + ex.getMessage());
        }
        return ks;
    }
    
    /**
     * Package-private; the text must be bare base64, which is decoded and parsed as a Netscape key
     * request.
     */
    NetscapeCertRequest getCertReq( String pubkeyPem ) throws IOException {
        byte[] pubkeyBinary = Base64.decode(pubkeyPem);
        return new NetscapeCertRequest(pubkeyBinary);
    }
    
}
