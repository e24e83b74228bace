/*
 * Lets the owner of a dataset view or replace its access-policy rules. It validates the
 * parameters, collects the verified WebIDs and loads or creates the dataset. Callers who are not
 * owners receive 403. The rules are taken from the request if given, otherwise from the RuleStore,
 * and are then parsed. Rules supplied in the request are saved, and the compiled rules are
 * returned as plain text.
 */
package org.nortazo.servlet;

import static org.nortazo.Constants.MIME_TYPE_TEXT;

import com.hp.hpl.jena.sparql.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.nortazo.auth.FoafSslInterface;
import org.nortazo.rules.Rule;
import org.nortazo.rules.RuleParser;
import org.nortazo.store.DatasetOwnerStore;
import org.nortazo.store.NamedGraphStore;
import org.nortazo.store.RuleStore;

public class RuleRequestServlet extends Servlet {

	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger("RuleRequestServlet");
	
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) {
		log.info("Start processing request " + request.hashCode() + ".");
		
		// parse request params
		RuleRequestParameters p = new RuleRequestParameters();
		if (!p.process(request)) {
			// Bad request
		    sendError(request, response, p.getErrorMsgs());
			return;
		} 
		
		log.info("Start rule update for <" + p.getDatasetUri() + "> with rules:");
		log.info(p.getRuleStr());
				
		// check if owner...
		Collection<String> webIds = FoafSslInterface.getVerifiedWebIds(request);
		log.info(" Authenticated IDs: " + webIds.toString());
		
		// create persistence connection
		NamedGraphStore ngs = new NamedGraphStore();
		ngs.setConfig(getConfig());
		
		// retrieve (empty) dataset
		ngs.loadOrCreateModel(p.getDatasetUri(), webIds);
		ngs.closeGraphSet();
		ngs.closeConnection();
		
		// check ownership
		DatasetOwnerStore dos = new DatasetOwnerStore(p.getDatasetUri());
    	// A caller who is not an owner is refused here, before any rules are read or written.
    	if (!dos.isOwner(p.getDatasetUri(), webIds)) {
    	    try {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Only the dataset creator may see/change the access policy");
            } catch (IOException e) {
            }
    		return;
    	}
    	
    	// retreive rules
    	RuleStore rs = new RuleStore(p.getDatasetUri());
    	rs.setConfig(getConfig());
    	
    	// Rules supplied in the request take priority over the stored ones.
    	String ruleStr = "";
    	if (p.hasRuleString()) {
    		ruleStr = p.getRuleStr();
    		log.info("Using rules from Query");
    	} else {
    		ruleStr = rs.getRuleStr();
    		log.info("Using rules from DB");
    	}
    	
    	// parse rules
    	List<Rule> ruleArr = new ArrayList<Rule>();
    	
    	try {
    		// Parsing comes before saving, so rules that fail to parse end the request without
    		// replacing the stored rules.
    		RuleParser rp = new RuleParser(ruleStr, false);
    		ruleArr = rp.getRules();
    	} catch (Exception e) {
    		log.warning("Failed to parse rules: " + request.hashCode() + " caused a " + Utils.className(e) + ": " + e.getMessage());
    		
    		sendError(request, response, "Failed to parse rules");
    		return;
    	}
    	
		// store rules in dataset
    	if (p.hasRuleString()) {
			log.info("Saving rules for dataset <" + p.getDatasetUri() + "> :" + p.getRuleStr());
			rs.setRuleStr(p.getRuleStr());
		}
			
		String msg = "";
    	// If rules sent in the request parse to zero rules, they have already been saved above,
    	// yet the caller still receives the error below.
    	if (ruleArr.size() > 0) {
	    	StringBuilder builder = new StringBuilder();
	    	builder.append("/* Rule Compilation Result */\n\n");
	    	
	    	for (Rule rule : ruleArr) {
	    		// Each compiled rule goes on its own line, between the header and the EOF marker.
	    		builder.append(rule.toString() + "\n");
	    	}
	    	
	    	builder.append("/* EOF */");
	    	msg = builder.toString();
	    	
	    	// return response
	    	response.setContentType(MIME_TYPE_TEXT);
	    	
	    	try {
	    		response.getWriter().write(msg);
	    	}  catch(Exception e) {
	    		log.warning("Writing to the response stream for request " + request.hashCode() + " caused a " + Utils.className(e) + ": " + e.getMessage());
	    	}
			return;
		} else {
			sendError(request, response, "No rules found nor set for dataset <" + p.getDatasetUri() + ">");
			return;
		}
	}
}
