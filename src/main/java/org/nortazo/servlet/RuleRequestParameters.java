/*
 * Reads the dataset and rules parameters of a rule request. Only a non-empty dataset is required.
 * When rules are absent or empty, hasRuleString is false and the servlet falls back to stored
 * rules.
 */
package org.nortazo.servlet;

import javax.servlet.http.HttpServletRequest;

public class RuleRequestParameters {

	protected String datasetUri;
	protected String ruleStr;
	
	protected String errorMsgs;
	
	
	public RuleRequestParameters() {
	}
	
	public boolean process(HttpServletRequest request) {
		// store error messages
		errorMsgs = "";
		
		datasetUri = request.getParameter("dataset");
		if (datasetUri == null || datasetUri.equals("")) {
			errorMsgs += "Dataset not specified. ";
		}
		
		// Rules are not checked here; the servlet parses them later.
		ruleStr = request.getParameter("rules");

		return errorMsgs.equals("");
	}

	public String getErrorMsgs() {
		return errorMsgs;
	}

	public String getDatasetUri() {
		return datasetUri;
	}

	public String getRuleStr() {
		return ruleStr;
	}
	
	public boolean hasRuleString() {
		return (ruleStr != null && !"".equals(ruleStr));
	}
}
