// Replacement for the FOAF+SSL verifier library's interface, which no registry serves: only the
// members this project calls.
package net.java.dev.sommer.foafssl.verifier;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import net.java.dev.sommer.foafssl.principals.FoafSslPrincipal;

import org.openrdf.OpenRDFException;

public interface FoafSslVerifier {

    /** The WebIDs of the certificate whose profiles hold its public key. */
    Collection<? extends FoafSslPrincipal> verifyFoafSslCertificate(X509Certificate certificate)
            throws OpenRDFException, IOException;
}
