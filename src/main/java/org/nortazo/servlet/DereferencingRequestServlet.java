/*
 * Maps a request path to a resource URI under the configured dereferencing prefix and finds which
 * stored datasets contain it. It then redirects with 302 to the configured SPARQL endpoint,
 * passing a DESCRIBE query restricted to those datasets. If no dataset holds the resource, the
 * answer is 404.
 */
package org.nortazo.servlet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.nortazo.store.NamedGraphStore;

public class DereferencingRequestServlet extends Servlet {

	private static final long serialVersionUID = 1L;
	
	private static Logger log = Logger.getLogger("DereferencingRequestServlet");

	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) {
	    
		// get dereferencing URI
		String path = request.getRequestURI().replace(request.getContextPath() + request.getServletPath(), "");
		String resourceUri = getConfig().getDereferencingPrefix() + path;

		log.info("Start processing request for resource <" + resourceUri + ">.");
		
		// determine database that contains the resource
		NamedGraphStore ngs = new NamedGraphStore();
		ngs.setConfig(getConfig());
		
		Collection<String> datasetUris = ngs.findDatasetForResource(resourceUri);
		// The store is closed once the dataset URIs are in hand, since only that collection is
		// used afterwards.
		ngs.closeGraphSet();
		ngs.closeConnection();
		
		if (datasetUris.size() == 0) {
		    try {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            } catch (IOException e) {
            }
		    return;
		}
		
		// construct query to endpoint
		String queryStr = "";
		
		try {
			queryStr = "?query=" + URLEncoder.encode("DESCRIBE <" + resourceUri + ">","UTF-8");
			for (String datasetUri : datasetUris) {
			    // Each dataset adds its own repeated default-graph-uri parameter, so the endpoint
			    // describes the resource over the union of those graphs.
			    queryStr += "&default-graph-uri=" + URLEncoder.encode(datasetUri,"UTF-8");			    
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String location = getConfig().getDereferencingEndpoint() + queryStr;
		
		// redirect response
		response.setStatus(HttpServletResponse.SC_FOUND);
		response.setHeader("Location", location);

		log.info("Finished processing request by redirecting to " + location);
        return;
    }
}
