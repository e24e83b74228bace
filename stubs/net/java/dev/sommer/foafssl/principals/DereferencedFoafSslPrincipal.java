// Replacement for the FOAF+SSL verifier library's principal, which no registry serves: only the
// members this project calls.
package net.java.dev.sommer.foafssl.principals;

import java.net.URI;

/**
 * A WebID accepted because the profile fetched from it holds the certificate's public key.
 */
public class DereferencedFoafSslPrincipal extends FoafSslPrincipal {

    public DereferencedFoafSslPrincipal(URI uri) {
        super(uri);
    }
}
