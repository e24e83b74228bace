/*
 * Returns the WebIDs verified for the client certificates attached to a servlet request, checking
 * each one with a TolerantFoafSslVerifier. Results are cached per certificate in a static
 * concurrent map shared across requests, keyed by the certificate's toString text, and only
 * non-empty results are cached, so a certificate that verified nothing is checked again next time.
 * A request with no certificates yields an empty list, and a failure on one certificate is logged
 * while the rest are still checked.
 */
package org.nortazo.auth;

import com.hp.hpl.jena.sparql.util.Utils;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.java.dev.sommer.foafssl.principals.FoafSslPrincipal;
import net.java.dev.sommer.foafssl.verifier.FoafSslVerifier;

public class FoafSslInterface {

    private static Logger log = Logger.getLogger( "FoafSslInterface" );
    
    private static ConcurrentHashMap<String,Collection<String>> certificateCache = new ConcurrentHashMap<>();
    
    public static Collection<String> getVerifiedWebIds(HttpServletRequest request) {

        Collection<String> verifiedWebIds = new ArrayList<>();
        
        // get the supplied cert
        X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
        if (certs == null) return verifiedWebIds;

        // One verifier per call, shared by all certificates of this request.
        FoafSslVerifier foafverifier = new TolerantFoafSslVerifier();

        for (int i = 0; i < certs.length; i++) {

            X509Certificate c = certs[i];
            try {
                Collection<String> verifiedWebIdsFromThisCert = new ArrayList<>();
                String certb4hash = c.toString();
                // A cache hit adds the stored WebIDs without fetching anything.
                if (certificateCache.containsKey(certb4hash)) {
                    verifiedWebIds.addAll(certificateCache.get(certb4hash));
                } else {
                    Collection<? extends FoafSslPrincipal> principals = foafverifier.verifyFoafSslCertificate(c);

                    for (FoafSslPrincipal p : principals) {
                        verifiedWebIdsFromThisCert.add(p.getUri().toString());
                    }

                    verifiedWebIds.addAll(verifiedWebIdsFromThisCert);

                    // put the result in the cache
                    Collection<String> cloneWebIds = new ArrayList<>();
                    cloneWebIds.addAll(verifiedWebIdsFromThisCert);
                    // only a non-empty result is cached
                    if (verifiedWebIdsFromThisCert.size()>0)
                        certificateCache.put(certb4hash, cloneWebIds);
                }
            } catch (Exception ex) {
                log.warning("Authentication caused a " + Utils.className(ex) + ": " + ex.getMessage());
                ex.printStackTrace();
            }

        }
        // WebIDs are appended in certificate order, and duplicates across certificates are kept.
        return verifiedWebIds;
    }
}
