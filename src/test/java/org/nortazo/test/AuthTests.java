/*
 * Unit tests of the auth classes. Building a TolerantFoafSslVerifier must leave the JVM-wide HTTPS
 * hostname verifier and socket factory untouched. CreateCert must issue certificates with a Config
 * whose directory is the source tree's WEB-INF, relative to the working directory.
 */
package org.nortazo.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.nortazo.Config;
import org.nortazo.auth.CreateCert;
import org.nortazo.auth.TolerantFoafSslVerifier;

public class AuthTests {

    @Test
    public void verifierKeepsDefaultChecks() {

        // Trusting any profile server is for the verifier's own connections, not for the JVM.
        HostnameVerifier hostnames = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        new TolerantFoafSslVerifier();
        // assertSame compares identity, so even an equal replacement set by the constructor fails
        // the test.
        assertSame(hostnames, HttpsURLConnection.getDefaultHostnameVerifier());
        assertSame(sockets, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    public void createCertForEachName() throws Exception {

        // The keystore is the one setup.sh makes for the server.
        Config config = new Config();
        config.setConfigDir("src/main/webapp/WEB-INF");
        // init gets no settings, so only the directory set above comes from the test.
        config.init(new Properties());
        String spkac;
        try (InputStream in = getClass().getResourceAsStream("spkac.txt")) {
            spkac = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
        }
        CreateCert cc = new CreateCert(config);
        // Two certificates from one CreateCert and the same SPKAC. The check on the second shows
        // the instance issues again under the new name.
        cc.createCert(30, "first", new URL("https://localhost/first#me"), spkac);
        X509Certificate second = cc.createCert(30, "second", new URL("https://localhost/second#me"), spkac);
        // get(1) is the value of the first subject alternative name, which must be the second
        // WebID.
        assertEquals("https://localhost/second#me", second.getSubjectAlternativeNames().iterator().next().get(1));
    }
}
