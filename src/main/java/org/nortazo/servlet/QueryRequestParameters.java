/*
 * Validates a SPARQL query request. It parses the query, requires SELECT, DESCRIBE or CONSTRUCT
 * form, and takes the datasets from the query's FROM clauses or from default-graph-uri parameters.
 * It also picks a result content type from the output parameter or the Accept header. Each problem
 * appends a message ending in a space, and process succeeds only if none were added.
 */
package org.nortazo.servlet;

import static org.nortazo.Constants.MIME_TYPE_JSON;
import static org.nortazo.Constants.MIME_TYPE_RESULT_JSON;
import static org.nortazo.Constants.MIME_TYPE_RESULT_XML;
import static org.nortazo.Constants.MIME_TYPE_TEXT;
import static org.nortazo.Constants.MIME_TYPE_XML1;
import static org.nortazo.Constants.MIME_TYPE_XML2;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.query.QueryFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

/**
 * HTTP Request parameters of a query request,
 * used as a helper-class in the QueryRequestServlet.
 * @see org.nortazo.servlet.QueryRequestServlet
 * 
 */
public class QueryRequestParameters implements RequestParameters {

	protected String queryString;
	protected Query query;
	protected String responseContentType;
	
	protected Collection<String> datasetUris;
	
	protected String errorMsgs;
	
	/**
	 * Used when neither the output parameter nor the Accept header selects a type.
	 */
	public static final String dfltResponseContentType = MIME_TYPE_RESULT_XML;
	
	
	public QueryRequestParameters() {
	}
	
	@Override
	public boolean process(HttpServletRequest request) {
		errorMsgs = "";
		
		// set request encoding
		try {
			// Must run before the first getParameter call, because the servlet container decodes
			// parameters with the encoding set at that point.
			request.setCharacterEncoding("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// ignore
		}
		
		// Cleared so that an empty or unparsable query leaves null instead of a previous call's
		// query.
		query = null;
		queryString = request.getParameter("query");

		if (queryString == null || queryString.equals("")) {
			errorMsgs += "Query not specified. ";
		} else {
			try {
				query = QueryFactory.create(queryString);
				
				// check valid query form
				if (!query.isSelectType() && !query.isDescribeType() && !query.isConstructType()) {
					errorMsgs += "Query must be a SELECT or DESCRIBE query. ";
				}
				
				// check dataset
				datasetUris = new ArrayList<String>();
				
				// FROM clauses take precedence. For example, "SELECT * FROM <g1> ..." with
				// default-graph-uri=g2 yields [g1], and the parameters are read only when the
				// query names no graph.
				if (query.getGraphURIs().size() == 0) {
					String[] overrideUris = request.getParameterValues("default-graph-uri");
					
					if (overrideUris != null) {
						datasetUris.addAll(Arrays.asList(overrideUris));
					}

					if (datasetUris.size() == 0) {
						errorMsgs += "Please specify at least one dataset (SELECT FROM <...>) in your query or with a GET parameter. ";
					}
				} else {
				    datasetUris = query.getGraphURIs();
				}
			} catch (QueryException e) {
				errorMsgs += e.getMessage() + " ";
			}
			
		}
		
		// determine response type
        responseContentType = null;
        
        // An explicit output parameter overrides the Accept header. Only the exact values json,
        // xml and txt are accepted; any other value leaves the type null and records an error.
        String requestFormat = request.getParameter("output");
        if (requestFormat != null) {
            if (requestFormat.equals("json")) {
                responseContentType = MIME_TYPE_RESULT_JSON;
            } else if (requestFormat.equals("xml")) {
                responseContentType = MIME_TYPE_RESULT_XML;
            } else if (requestFormat.equals("txt")) {
                responseContentType = MIME_TYPE_TEXT;
            } else {
                errorMsgs += "Unsupported output format requested. ";
            }
        } else {
            String header = request.getHeader("ACCEPT");
            // The checks are plain substring matches that ignore quality values. JSON is tested
            // first, so a header listing both JSON and XML types gets JSON.
            if (header != null && (header.contains(MIME_TYPE_RESULT_JSON) || header.contains(MIME_TYPE_JSON))) {
                responseContentType = MIME_TYPE_RESULT_JSON;
            } else if (header != null && (header.contains(MIME_TYPE_RESULT_XML) || header.contains(MIME_TYPE_XML1) || header.contains(MIME_TYPE_XML2))) {
                responseContentType = MIME_TYPE_RESULT_XML;
            } else {
                // default
                responseContentType = dfltResponseContentType;   
            }
        }
        
		return errorMsgs.equals("");
	}

	public String getErrorMsgs() {
		return errorMsgs;
	}

	public String getQueryString() {
		return queryString;
	}

	public Query getQuery() {
		return query;
	}
	
	public String getResponseContentType() {
	    return responseContentType;
	}

	public Collection<String> getDatasetUris() {
		return datasetUris;
	}
}
