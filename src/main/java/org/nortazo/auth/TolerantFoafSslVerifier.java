/*
 * Verifies a WebID by fetching its profile and comparing its key with the certificate's, as its
 * superclass does, but follows HTTP redirects itself so the final URL is known. Each request asks
 * for RDF/XML, and HTTPS requests use the socket factory and hostname verifier set up in this
 * class. The body of the last response, its URL and its media type are then given to the
 * superclass's stream-based verifyByDereferencing.
 */
package org.nortazo.auth;

import static org.nortazo.Constants.MIME_TYPE_RESULT_RDF;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.java.dev.sommer.foafssl.principals.DereferencedFoafSslPrincipal;
import net.java.dev.sommer.foafssl.verifier.DereferencingFoafSslVerifier;

import org.openrdf.OpenRDFException;

public class TolerantFoafSslVerifier extends DereferencingFoafSslVerifier {

    transient static Logger log = Logger.getLogger(TolerantFoafSslVerifier.class.getName());
    
    /**
     * At most this many connections are opened for one profile, the first one included.
     */
    private static int REDIRECT_LIMIT = 4;
    
    // A trust manager which blindly accepts anything, so that profiles can be
    // fetched from servers whose cert is either
    // - self signed  
    // - signed but not in the java keystore 
    private static TrustManager[] trustAllCerts = new TrustManager[]{
           new X509TrustManager() {
              public X509Certificate[] getAcceptedIssuers() {
                 return null;
              }
              public void checkClientTrusted(X509Certificate[] certs, String authType) {}
              public void checkServerTrusted(X509Certificate[] certs, String authType) {} 
    } };
    
    private static HostnameVerifier hv = new HostnameVerifier() {
        public boolean verify(String urlHostName, SSLSession session) {
            return true;
        }
    };
    
    private SSLSocketFactory socketFactory;
    
    public TolerantFoafSslVerifier() {
        
        // get around the certificate trust problem by ignoring it, for the profiles fetched here
        SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            f = sc.getSocketFactory();
        } catch ( Exception ex) {
            // ignore
        }
        socketFactory = f;
    }
    
    /**
     * Each response's Location header, if present, becomes the next URL; e.g. A redirecting to B,
     * which returns a body, gives count 2, and B's stream, URL and type are verified.
     */
    public DereferencedFoafSslPrincipal verifyByDereferencing(URI uri, PublicKey key) throws OpenRDFException, IOException {

        // we have to manually follow redirects and note the last location url
        
        URLConnection connection=null;
        URL url = uri.toURL();
        int count = 0;
        String location = url.toString();
        URL newUrl = null;
        
        do {
            newUrl = new URL(location);
            connection = newUrl.openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
                ((HttpsURLConnection) connection).setHostnameVerifier(hv);
            }
            connection.addRequestProperty("Accept", MIME_TYPE_RESULT_RDF);
            connection.connect();
            // a redirect to another location is given by the location header
            location = connection.getHeaderField("Location");
            count++;
        } while ( location != null && count < REDIRECT_LIMIT );
        if (count > 1) {
            log.info("Manually resolved <" + url.toString() + "> to <" + newUrl.toString() + ">");
        }
        InputStream in = connection.getInputStream();
        try {
            String mimeType=mimeType(connection.getContentType());
            // The final connection URL is passed as the document's location, and the stream is
            // closed in the finally block whether verification returns or throws.
            return verifyByDereferencing(uri, key, connection.getURL(), in, mimeType, false, null);
        } finally {
            in.close();
        }
    }

    /**
     * Drops parameters after the first ';' and trims; e.g. "application/rdf+xml; charset=UTF-8"
     * gives "application/rdf+xml". A ';' at index 0 is left in place.
     */
    private String mimeType(String type) {
        int index = type.indexOf( ';' );
        if (index > 0) {
            type = type.substring(0, index);
        }
        return type.trim();
    }

}
