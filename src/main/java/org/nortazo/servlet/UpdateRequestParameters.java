package org.nortazo.servlet;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.sparql.modify.op.GraphUpdate1;
import com.hp.hpl.jena.sparql.modify.op.GraphUpdateN;
import com.hp.hpl.jena.sparql.modify.op.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Represents the parameters to a SPARQL Update Request. Used to validate the request.
 */
public class UpdateRequestParameters implements RequestParameters {

    protected String queryString;

    protected Collection<String> datasetUris; // the SPARQL spec supports a list of datasets

    protected UpdateRequest query;

    protected String errorMsgs;

    @Override
    public boolean process(HttpServletRequest req) {
        // All three fields are reset on each call, so an instance can be reused and never carries
        // errors or datasets from an earlier request.
        errorMsgs = "";
        query = null;
        datasetUris = new ArrayList<String>();

        try {
            // The encoding has to be set before the first getParameter call, otherwise the
            // container may already have decoded the body with its default charset.
            req.setCharacterEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignored, UTF-8 is always supported
        }

        queryString = req.getParameter("query");

        if (queryString == null || queryString.equals("")) {
            // some implementations use "request" instead of "query", accept both
            queryString = req.getParameter("request");
        }

        // An empty parameter counts as missing, so "query=" falls back to "request" and then fails
        // here.
        if (queryString == null || queryString.equals("")) {
            errorMsgs += "Update Query not specified. ";
        }

        else {
            try {
                // throws QueryException if we've got an error in the query
                query = UpdateFactory.create(queryString); 
                
                // find the list of datasets within the update steps
				for (Iterator<Update> iterator = query.iterator(); iterator.hasNext(); ) {
					Update update = iterator.next();
					// Graph names are collected once per update step, so a graph used by several
					// steps appears several times in the list.
					if (update instanceof GraphUpdate1)  {
						datasetUris.add(((GraphUpdate1)update).getGraphName().toString());
					}
					if (update instanceof GraphUpdateN)  {
						for (Node graphNamesForQuad : ((GraphUpdateN)update).getGraphNames())  {
							datasetUris.add( graphNamesForQuad.toString());
						}
					}
				}
            }
            catch (QueryException e) {
                errorMsgs += e.getMessage() + " ";
            }
        }

        // The default-graph-uri parameter is used only when the update itself names no graph; it
        // never adds to graphs named in the update.
        if (datasetUris.size() == 0) {

            // also check for the dataset specified within the override
            String[] overrideUris = req.getParameterValues("default-graph-uri");
            if (overrideUris != null) {
                // Arrays.asList gives a fixed-size list, so later code must not add to datasetUris
                // after this point.
                datasetUris = Arrays.asList(overrideUris);
            }

            if (datasetUris.size() == 0) {
                errorMsgs += "Dataset not specified. ";
            }
        }

        // Success means no message was appended; an unparsable query that still has
        // default-graph-uri fails only with the parser message.
        return (errorMsgs.equals(""));
    }

    public String getErrorMsgs() {
        return errorMsgs;
    }

    public String getQueryString() {
        return queryString;
    }

    public UpdateRequest getQuery() {
        return query;
    }

    public Collection<String> getDatasetUris() {
        return datasetUris;
    }
}
