/*
 * Integration tests over HTTPS against a server on localhost port 8443. Each test posts forms to
 * /update, /rules, /query, /cert or /resource as the owner, the other caller or an anonymous
 * caller, then checks status, headers and body. post turns each form into a request and gathers
 * the answer into a Reply. factory builds each caller's socket factory before every test. The
 * server must be running, with the PKCS12 files and spkac.txt on the classpath beside this class.
 */
package org.nortazo.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Before;
import org.junit.Test;

/**
 * Integration tests of the jobs ServletTests leaves out, against the running server. The owner
 * presents testid-pw-asdf.p12; the other caller presents other-pw-asdf.p12, whose certificate
 * names its own WebID and the owner's, though only its own profile holds its key.
 */
public class ServletAccessTests {

    /**
     * post appends the servlet path to this base. Resource URIs in resourceRedirectsToDescribe are
     * built under it too.
     */
    private static final String SERVICE = "https://localhost:8443/nortazo";
    private static final String OTHER_WEBID = "https://localhost:8443/webid/other.rdf#me";

    /** A new dataset for every test, so that runs do not meet each other's data. */
    private final String dataset = "p://access/" + UUID.randomUUID();

    /**
     * One factory per caller, rebuilt before each test. The anonymous one presents no client
     * certificate.
     */
    private SSLSocketFactory owner;
    private SSLSocketFactory other;
    private SSLSocketFactory anonymous;

    /**
     * location and contentType stay null when the server sends no such header. bytes is empty when
     * no body stream exists.
     */
    private static class Reply {
        int status;
        String body;
        String location;
        String contentType;
        byte[] bytes;
    }

    @Before
    public void prepareSockets() throws Exception {
        // Sets the JVM-wide default so the server's certificate passes for localhost whatever host
        // name it names. post sets no verifier per connection.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
        owner = factory("testid-pw-asdf.p12");
        other = factory("other-pw-asdf.p12");
        anonymous = factory(null);
    }

    @Test
    public void queryWithoutCertificateSeesOnlyPermittedTriples() throws IOException {
        assertEquals(200, post(owner, "/update", "request", "INSERT INTO <" + dataset + "> { <p://a> <p://p> 1 . <p://b> <p://p> 2 }").status);
        assertEquals(200, post(owner, "/rules", "dataset", dataset, "rules", "Pub: QueryAction(?a) => permit_resource(p://a);").status);

        Reply reply = post(anonymous, "/query", "query", "CONSTRUCT { ?s <p://q> ?o } FROM <" + dataset + "> WHERE { ?s <p://p> ?o }");
        assertEquals(200, reply.status);
        assertTrue(reply.body.contains("p://a"));
        assertFalse(reply.body.contains("p://b"));
    }

    @Test
    public void badQueriesAreRefused() throws IOException {
        // Each gives 400: no query parameter, a query naming no dataset with FROM, and output csv.
        assertEquals(400, post(anonymous, "/query").status);
        assertEquals(400, post(anonymous, "/query", "query", "SELECT * WHERE { ?s ?p ?o }").status);
        assertEquals(400, post(anonymous, "/query", "query", "SELECT * FROM <" + dataset + "> WHERE { ?s ?p ?o }", "output", "csv").status);
    }

    @Test
    public void rulesBelongToTheOwner() throws IOException {
        // a dataset without rules is an error, though asking for them creates it for the owner
        assertEquals(400, post(owner, "/rules", "dataset", dataset).status);

        Reply stored = post(owner, "/rules", "dataset", dataset, "rules", "Pub: QueryAction(?a) => permit_resource(p://a);");
        assertEquals(200, stored.status);
        assertTrue(stored.body.contains("permit_resource(p://a)"));
        // Asking again without a rules parameter returns the same body as storing them did.
        assertEquals(stored.body, post(owner, "/rules", "dataset", dataset).body);

        // Non-owners get 403 both for reading, by the other caller, and for replacing,
        // anonymously.
        assertEquals(403, post(other, "/rules", "dataset", dataset).status);
        assertEquals(403, post(anonymous, "/rules", "dataset", dataset, "rules", "All: QueryAction(?a) => permit_triple(*,*,*);").status);
    }

    @Test
    public void updatesByOthersFollowTheRules() throws IOException {
        assertEquals(200, post(owner, "/update", "request", "INSERT INTO <" + dataset + "> { <p://a> <p://p> 1 }").status);
        String insert = "INSERT INTO <" + dataset + "> { <p://t> <p://p> 2 }";

        // the other certificate also names the owner's WebID, which it cannot prove
        assertEquals(400, post(other, "/update", "request", insert).status);

        post(owner, "/rules", "dataset", dataset, "rules", "Upd: UpdateAction(?a) && actor(?a," + OTHER_WEBID + ") => permit_resource(p://t);");
        assertEquals(200, post(other, "/update", "request", insert).status);
        assertEquals(400, post(other, "/update", "request", "DELETE FROM <" + dataset + "> { <p://a> <p://p> 1 }").status);
        // adding a triple that is there already changes nothing, so nothing needs a permit
        assertEquals(200, post(other, "/update", "request", "INSERT INTO <" + dataset + "> { <p://a> <p://p> 1 }").status);

        // The owner's query must find both the other caller's inserted triple and the owner's
        // first one.
        String found = post(owner, "/query", "query", "SELECT ?s FROM <" + dataset + "> WHERE { ?s <p://p> ?o }", "output", "txt").body;
        assertTrue(found.contains("p://t") && found.contains("p://a"));
    }

    @Test
    public void certificateIsIssuedForAnSpkac() throws Exception {
        String spkac;
        try (InputStream in = getClass().getResourceAsStream("spkac.txt")) {
            spkac = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
        }
        // No client certificate is needed here. The url becomes the certificate's first subject
        // alternative name, as checked below.
        Reply reply = post(anonymous, "/cert", "lifetime", "30", "url", OTHER_WEBID, "spkac", spkac);
        assertEquals(200, reply.status);
        assertEquals("application/x-x509-user-cert", reply.contentType);

        // The raw bytes are parsed, not body, since DER data need not survive UTF-8 decoding.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(reply.bytes));
        assertEquals(OTHER_WEBID, cert.getSubjectAlternativeNames().iterator().next().get(1));
        // the SPKAC holds the public key that the certificate is for
        String request = new String(Base64.getDecoder().decode(spkac), StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to exactly one char, so String.contains here is a byte search:
        // the key's encoding must appear inside the decoded SPKAC.
        assertTrue(request.contains(new String(cert.getPublicKey().getEncoded(), StandardCharsets.ISO_8859_1)));

        // Without an spkac parameter the request gives 400.
        assertEquals(400, post(anonymous, "/cert", "lifetime", "30", "url", OTHER_WEBID).status);
    }

    @Test
    public void resourceRedirectsToDescribe() throws IOException {
        String name = UUID.randomUUID().toString();
        // The resource lives under the service's /resource path, so /resource/name refers to it.
        String resource = SERVICE + "/resource/" + name;
        post(owner, "/update", "request", "INSERT INTO <" + dataset + "> { <" + resource + "> <p://p> 1 }");

        Reply reply = post(anonymous, "/resource/" + name);
        assertEquals(302, reply.status);
        // Form encoding writes spaces as + and brackets as %3C and %3E. For example, DESCRIBE <x>
        // gives DESCRIBE+%3Cx%3E. The server's Location must match this exactly, with the dataset
        // as default-graph-uri.
        assertEquals(SERVICE + "/query?query=" + encode("DESCRIBE <" + resource + ">") + "&default-graph-uri=" + encode(dataset), reply.location);

        // A random name with no triples gives 404.
        assertEquals(404, post(anonymous, "/resource/" + UUID.randomUUID()).status);
    }

    /**
     * Posts the name/value pairs as a form, presenting the caller's certificate, if any.
     */
    private Reply post(SSLSocketFactory caller, String path, String... form) throws IOException {
        HttpsURLConnection con = (HttpsURLConnection) new URL(SERVICE + path).openConnection();
        con.setSSLSocketFactory(caller);
        // Without this the connection would follow the 302, and the test could not see the status
        // or Location.
        con.setInstanceFollowRedirects(false);
        // Writing to the output stream turns the request into a POST, even with an empty form.
        con.setDoOutput(true);
        StringBuilder body = new StringBuilder();
        // form holds name and value pairs, so an odd count throws at form[i + 1]. Only values are
        // encoded: ("query", "a b") gives query=a+b.
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(encode(form[i + 1]));
        }
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }

        Reply reply = new Reply();
        reply.status = con.getResponseCode();
        reply.location = con.getHeaderField("Location");
        reply.contentType = con.getContentType();
        // getInputStream throws for error codes, so from 400 on the body comes from
        // getErrorStream, which may be null.
        InputStream in = reply.status < 400 ? con.getInputStream() : con.getErrorStream();
        reply.bytes = in == null ? new byte[0] : in.readAllBytes();
        reply.body = new String(reply.bytes, StandardCharsets.UTF_8);
        return reply;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Client keys from the PKCS12 file (password asdf), or none; any server certificate passes.
     */
    private SSLSocketFactory factory(String p12) throws Exception {
        // null key managers leave the context with no client certificate to present.
        KeyManager[] keys = null;
        if (p12 != null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = getClass().getResourceAsStream(p12)) {
                // A missing resource gives a null stream, and KeyStore.load with null makes an
                // empty store instead of failing. The caller would then present no certificate.
                ks.load(in, "asdf".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, "asdf".toCharArray());
            keys = kmf.getKeyManagers();
        }
        // The empty check methods accept any chain the server sends, so no trust store is needed.
        TrustManager trustAll = new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        };
        SSLContext sc = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider choose its default source.
        sc.init(keys, new TrustManager[] { trustAll }, null);
        return sc.getSocketFactory();
    }
}
