// Replacement for the FOAF+SSL verifier library's principal, which no registry serves: only the
// members this project calls.
package net.java.dev.sommer.foafssl.principals;

import java.net.URI;

/**
 * A WebID that a FOAF+SSL verification accepted.
 */
public class FoafSslPrincipal {

    private URI uri;

    public FoafSslPrincipal(URI uri) {
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }
}
