package org.nortazo.test;

import static org.junit.Assert.assertEquals;

import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Before;
import org.junit.Test;

/**
 * Integration tests for the NORTAZO servlet.
 */
public class ServletTests {
    
    //Define where the service should be
    private static final String SERVICE = "https://localhost:8443/nortazo";
    private static final String SERVICE_QUERY = SERVICE + "/query";
    private static final String SERVICE_UPDATE = SERVICE + "/update";
    
    private static final int STATUS_OK = 200;
    /**
     * Binds the empty prefix so that :r and :p in every request resolve; it is prepended to each
     * query and update.
     */
    private static final String PREFIX = "PREFIX : <p://exont> ";
    
    private static TrustManager trustAllCerts[] = new TrustManager[] {new X509TrustManager() {
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        } 

        @Override
        public void checkClientTrusted(X509Certificate[] certs, 
                                       String authType) {
        } 

        @Override
        public void checkServerTrusted(X509Certificate[] certs, 
                                       String authType) {
        }
    } };
    
    private static HostnameVerifier hv = new HostnameVerifier () {
        @Override
        public boolean verify(String urlHostName, SSLSession sslSession) {
            return true;
        }
    };
    
    @Before
    public void prepareSockets() {
        //prepare the accepts all hostname verifier
        HttpsURLConnection.setDefaultHostnameVerifier(hv);
        try {
            //looks like we need to accept all inbound certificates on the client side too
            HttpsURLConnection.setDefaultSSLSocketFactory(
                        getFactory(new File(getClass().getResource("testid-pw-asdf.p12").getPath()), "asdf"));
        } catch (Exception e) {
            // If the store cannot be loaded, the trace is printed and the test still runs with the
            // previous default factory.
            e.printStackTrace();
        }
    }
    
    /**
     * Test a single INSERT and a single DELETE
     */
    @Test
    public void querySingleTriple() {
        
        //perform the insert
        int updateresp = update("INSERT INTO <p://graph1> { :r :p 123 }");
        assertEquals(STATUS_OK, updateresp);
        
        //now query for the triple
        ResultSet rset = querySelect("SELECT ?v FROM <p://graph1> WHERE { :r :p ?v}");
        assertEquals(true, rset.hasNext());
        QuerySolution sol = rset.next();
        // The integer literal prints as its lexical form joined to the XSD integer datatype URI by
        // "^^".
        assertEquals("123^^http://www.w3.org/2001/XMLSchema#integer", sol.get("v").toString());
        
        //now delete the triple
        updateresp = update("DELETE FROM <p://graph1> { :r :p 123 }");
        assertEquals(STATUS_OK, updateresp);
        
        //now query and check it's gone
        rset = querySelect("SELECT ?v FROM <p://graph1> WHERE { :r :p ?v}");
        // Expecting no rows assumes the graph held no other :r :p value before the test.
        assertEquals(false, rset.hasNext());        
    }
    
    private ResultSet querySelect(String query) {
        QueryExecution qe = QueryExecutionFactory.sparqlService(SERVICE_QUERY, PREFIX + query);
        // The results are copied into memory so the execution can be closed before the caller
        // reads them.
        ResultSet rs = ResultSetFactory.copyResults(qe.execSelect());
        qe.close();
        return rs;
    }
    
    private int update(String updatestr) {
        try {
            HttpsURLConnection con = 
                getConnection(SERVICE_UPDATE + "?request=" + URLEncoder.encode(PREFIX + updatestr, "utf8"));
            con.connect();
            // Reading the response code sends the request and waits for the reply.
            return con.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
            // A value of -1 can never equal STATUS_OK, so a failed request makes the calling
            // assertion fail.
            return -1;
        }
    }
    
    private HttpsURLConnection getConnection(String url)
        throws IOException, UnrecoverableKeyException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException {
        //https
        return (HttpsURLConnection) new URL(url).openConnection();
    }
    
    private SSLSocketFactory getFactory(File file, String pword)
        throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException, KeyManagementException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(file);
        // The same password opens the store here and recovers the key below.
        ks.load(in, pword.toCharArray());
        in.close();
        kmf.init(ks, pword.toCharArray());

        SSLContext sc = SSLContext.getInstance("TLS");
        // Key managers from the PKCS12 store supply the client certificate, and trustAllCerts
        // decides on server certificates.
        sc.init(kmf.getKeyManagers(), trustAllCerts, new SecureRandom());
        return sc.getSocketFactory();
    }
}
