// Replacement for the FOAF+SSL verifier library's verifier, which no registry serves: only the
// members this project calls. Profiles are read with Jena and checked against the W3C cert
// ontology (cert:key, cert:modulus as hex, cert:exponent).
package net.java.dev.sommer.foafssl.verifier;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.java.dev.sommer.foafssl.principals.DereferencedFoafSslPrincipal;

import org.openrdf.OpenRDFException;

public abstract class DereferencingFoafSslVerifier implements FoafSslVerifier {

    private static final String CERT = "http://www.w3.org/ns/auth/cert#";
    private static final int URI_NAME = 6;

    public Collection<DereferencedFoafSslPrincipal> verifyFoafSslCertificate(X509Certificate certificate)
            throws OpenRDFException, IOException {
        Collection<DereferencedFoafSslPrincipal> principals = new ArrayList<DereferencedFoafSslPrincipal>();
        Collection<List<?>> names;
        try {
            names = certificate.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            throw new IOException(e);
        }
        if (names == null) return principals;

        for (List<?> name : names) {
            if (name.get(0).equals(URI_NAME)) {
                DereferencedFoafSslPrincipal principal = verifyByDereferencing(URI.create((String) name.get(1)), certificate.getPublicKey());
                if (principal != null) principals.add(principal);
            }
        }
        return principals;
    }

    /** Fetches the profile of the WebID and hands it to the method below. */
    public abstract DereferencedFoafSslPrincipal verifyByDereferencing(URI uri, PublicKey key)
            throws OpenRDFException, IOException;

    /**
     * Reads the profile as Turtle, N3 or (else) RDF/XML, and accepts the WebID only when the
     * profile gives it an RSA key with the same modulus and exponent. The last two arguments are
     * not used here.
     */
    public DereferencedFoafSslPrincipal verifyByDereferencing(URI uri, PublicKey key, URL url, InputStream in,
            String mimeType, boolean secure, Object context) throws OpenRDFException, IOException {
        if (!(key instanceof RSAPublicKey)) return null;
        RSAPublicKey rsaKey = (RSAPublicKey) key;

        String lang = mimeType.contains("turtle") ? "TURTLE" : mimeType.contains("n3") ? "N3" : "RDF/XML";
        Model profile = ModelFactory.createDefaultModel();
        profile.read(in, url.toString(), lang);

        Property modulus = profile.createProperty(CERT, "modulus");
        Property exponent = profile.createProperty(CERT, "exponent");
        StmtIterator keys = profile.listStatements(profile.createResource(uri.toString()),
                profile.createProperty(CERT, "key"), (RDFNode) null);
        while (keys.hasNext()) {
            Resource k = keys.next().getResource();
            if (k.hasProperty(modulus) && k.hasProperty(exponent)
                    && rsaKey.getModulus().equals(new BigInteger(k.getProperty(modulus).getString().replaceAll("[^0-9a-fA-F]", ""), 16))
                    && rsaKey.getPublicExponent().equals(new BigInteger(k.getProperty(exponent).getString().trim()))) {
                return new DereferencedFoafSslPrincipal(uri);
            }
        }
        return null;
    }
}
