/*
 * Answers SPARQL queries over stored datasets while applying per-dataset access policies. After
 * checking the Accept header and parsing the parameters, it collects the caller's
 * FOAF+SSL-verified WebIDs. For each requested dataset, an owner gets the full dataset with Pellet
 * inferences, and anyone else gets only what RuleQuery lets through under the dataset's stored
 * rules. All of these are merged into one model, and the query runs against that union. DESCRIBE
 * and CONSTRUCT results return as RDF/XML, and SELECT results in the negotiated format. Timers
 * measure the overall, auth, load, rules and sparql phases.
 */
package org.nortazo.servlet;

import static org.nortazo.Constants.MIME_TYPE_JSON;
import static org.nortazo.Constants.MIME_TYPE_RESULT_JSON;
import static org.nortazo.Constants.MIME_TYPE_RESULT_N3;
import static org.nortazo.Constants.MIME_TYPE_RESULT_RDF;
import static org.nortazo.Constants.MIME_TYPE_RESULT_XML;
import static org.nortazo.Constants.MIME_TYPE_TEXT;
import static org.nortazo.Constants.MIME_TYPE_XML1;
import static org.nortazo.Constants.MIME_TYPE_XML2;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.sparql.resultset.ResultSetFormat;
import com.hp.hpl.jena.sparql.resultset.ResultSetMem;
import com.hp.hpl.jena.sparql.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mindswap.pellet.PelletOptions;
import org.mindswap.pellet.jena.PelletReasonerFactory;
import org.nortazo.auth.FoafSslInterface;
import org.nortazo.rules.RuleQuery;
import org.nortazo.store.DatasetOwnerStore;
import org.nortazo.store.NamedGraphStore;
import org.nortazo.store.RuleStore;
import org.nortazo.util.Timer;

public class QueryRequestServlet extends Servlet {

	private static final long serialVersionUID = 1L;
	
	private static Logger log = Logger.getLogger("QueryRequestServlet");
	
    @Override
	protected void service(HttpServletRequest request, HttpServletResponse response) {
        
        Timer tOverall = new Timer("overall").start();
        
        // check Accept header
        String acceptHeader = request.getHeader("ACCEPT");
        // Passes when the header is absent, or when it contains one of the supported types or a
        // wildcard anywhere in its text.
        if (acceptHeader != null && !( 
                acceptHeader.contains(MIME_TYPE_RESULT_XML) || acceptHeader.contains(MIME_TYPE_XML1) || acceptHeader.contains(MIME_TYPE_XML2) 
                || acceptHeader.contains(MIME_TYPE_RESULT_JSON) || acceptHeader.contains(MIME_TYPE_JSON)
                || acceptHeader.contains(MIME_TYPE_RESULT_RDF) || acceptHeader.contains(MIME_TYPE_RESULT_N3)
                || acceptHeader.contains("application/*") || acceptHeader.contains("*/*")
            )) {
            sendError(request, response, "Your client does not seem to accept one of the possible content types (e.g. 'application/sparql-results+xml', 'application/rdf+xml', 'application/rdf+n3', 'application/sparql-results+json').");
            return;
        }
        
        // add HTTP headers
        response.addHeader("Server", "NortaZo");
        response.addHeader("X-Powered-By", "Policy enabled Linked Data Server (NortaZo), see http://www.project.example for details.");
        response.addHeader("X-Note", "The query result you are recieving may be restricted by access policies. Consider using FOAF+SSL authentication to get full results.");
        
        // parse and check request parameters
		QueryRequestParameters p = new QueryRequestParameters();

		if (!p.process(request)) {
			// Bad request
			sendError(request, response, p.getErrorMsgs());

			return;
		} 
		
		// start rule evaluation and query execution
		log.info("Start executing request with query:");
		log.info(p.getQueryString());
		
		// get the WebIDs verified with FOAF+SSL
		Timer tAuth = new Timer("auth").start();
		Collection<String> webIds = FoafSslInterface.getVerifiedWebIds(request);

		log.info(" Authenticated IDs: " + webIds.toString());
        tAuth.stop();
		
        // create persistence connection
		NamedGraphStore ngs = new NamedGraphStore();
		ngs.setConfig(getConfig());
		
		// carry out policy lookup, rule evaluation and query execution
		Model result = ModelFactory.createDefaultModel();
		
		for (String datasetUri : p.getDatasetUris()) {
		    Timer tLoad = new Timer("load").start();
		    Model dataset = ngs.loadModel(datasetUri);
			
			// check if owner of dataset
			DatasetOwnerStore dos = new DatasetOwnerStore(datasetUri);
			// Ownership decides the branch: owners see everything, and all other callers go
			// through policy rules.
			if (dos.isOwner(datasetUri, webIds)) {
			    // Sets a static Pellet option, so the change applies to all Pellet use in the JVM,
			    // not only this request.
			    PelletOptions.USE_CLASSIFICATION_MONITOR = PelletOptions.MonitorType.NONE;
			    OntModel model = ModelFactory.createOntologyModel(PelletReasonerFactory.THE_SPEC, null);
			    model.add(dataset);
			    // prepare runs the reasoner, so that adding this model to result copies the
			    // inferred statements as well as the asserted ones.
			    model.prepare();
	            result.add(model);
			    
			    log.info("Owner access to <" + datasetUri + ">");
			} else {
	            log.info("Evaluating rules for dataset <" + datasetUri + ">");
			
	            // retreive policy
	            RuleStore rs = new RuleStore(datasetUri);
	            Collection<String> rules = new ArrayList<String>();
	            // The policy is the dataset's single stored rule string, wrapped in a collection
	            // as RuleQuery expects.
	            rules.add(rs.getRuleStr());
                tLoad.stop();
	            
	            Timer tRules = new Timer("rules").start();
	            // Starts empty, so if rule evaluation throws, this dataset contributes nothing to
	            // the result.
	            Model newModel = ModelFactory.createDefaultModel(); 
	            
	            // apply rule / policy
	            try {
	                RuleQuery rq = new RuleQuery("QueryAction", dataset, webIds, rules, getConfig().getPrefixMap());
	                newModel = rq.getCheckedModel();
	            } catch(Exception e) {
	                log.warning("Evaluating rules for " + request.hashCode() + " caused a " + Utils.className(e) + ": " + e.getMessage());
	                e.printStackTrace();
	            }
	            
	            tRules.stop();
	            
	            result.add(newModel);
			}
	    }

		// The store can be closed here because result is an independent in-memory model holding
		// copies of the statements.
		try {
			ngs.closeGraphSet();
			ngs.closeConnection();
		} catch (Exception e) {
			log.warning("Failed to close persistence layer");
		}
		
        // set reponse
		response.setCharacterEncoding("UTF-8");
		
		Timer tSparql = new Timer("sparql").start();
		QueryExecution qe = QueryExecutionFactory.create(p.getQuery(), result); 
		
		if (p.getQuery().isDescribeType() || p.getQuery().isConstructType()) {
			// DESCRIBE and CONSTRUCT both produce a model, which is serialised instead of a result
			// set.
			Model describeModel = p.getQuery().isDescribeType() ? qe.execDescribe() : qe.execConstruct();
			qe.close();

			try {
				response.setContentType(MIME_TYPE_RESULT_RDF);
				// The XML declaration is written by hand ahead of the RDF/XML-ABBREV output.
				response.getOutputStream().write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n".getBytes());
				describeModel.write(response.getOutputStream(), "RDF/XML-ABBREV");
			} catch(IOException e) {
				sendError(request, response, e.getMessage());
			}
			
			return;
		}
		
		if (p.getQuery().isSelectType()) {
			ResultSet rs = qe.execSelect();
			// Copying the results into memory lets the execution be closed before the formatting
			// below.
			ResultSetMem rsm = new ResultSetMem(rs);
			qe.close();
			
			tSparql.stop();
			
			ServletOutputStream out = null;
			try {
				out = response.getOutputStream();
			} catch (IOException e) {
			    sendError(request, response, "I/O Error");
			    return;
			}
			
			response.setContentType(p.getResponseContentType());
			
			try {
				// Reference comparison works because QueryRequestParameters assigns these same
				// constant objects. Any other value, including the XML type, falls through to XML
				// output.
				if (p.getResponseContentType() == MIME_TYPE_RESULT_JSON) {
				    ResultSetFormatter.outputAsJSON(out, rsm);
				} else if (p.getResponseContentType() == MIME_TYPE_TEXT) {
				    ResultSetFormatter.output(out, rsm, ResultSetFormat.syntaxText);
				} else {
				    ResultSetFormatter.outputAsXML(out, rsm);
				}
			} catch (Exception e) {
			    sendError(request, response, "I/O Error");
			}
		}
		
		try {
            response.getOutputStream().flush();
            response.flushBuffer();
            response.getOutputStream().close();
       } catch (IOException e) {
           log.warning("Flushing the response buffer for request " + request.hashCode() + " caused a " + Utils.className(e) + ": " + e.getMessage());
       }
       
       tOverall.stop();
	}
}
