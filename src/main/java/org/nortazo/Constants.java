/*
 * Shared media type names for SPARQL results, RDF serialisations, XML, JSON and plain text, such
 * as the Accept header sent when profiles are fetched.
 */
package org.nortazo;

public class Constants {

    public static final String MIME_TYPE_RESULT_XML = "application/sparql-results+xml";
    public static final String MIME_TYPE_RESULT_JSON = "application/sparql-results+json";
    public static final String MIME_TYPE_RESULT_RDF = "application/rdf+xml";
    public static final String MIME_TYPE_RESULT_N3 = "application/rdf+n3";
    public static final String MIME_TYPE_XML1 = "application/xml";
    public static final String MIME_TYPE_XML2 = "text/xml";
    public static final String MIME_TYPE_TEXT = "text/plain";
    public static final String MIME_TYPE_JSON = "application/json";
}
