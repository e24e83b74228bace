/*
 * Reads and checks the lifetime, url and spkac parameters of a certificate request, appending a
 * message for each problem to one error string. The getters return what the last call to process
 * stored.
 */
package org.nortazo.servlet;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * HTTP Request parameters of a certificate request,
 * used as a helper-class in the CertRequestServlet.
 * @see org.nortazo.servlet.CertRequestServlet
 * 
 */
public class CertRequestParameters implements RequestParameters {
	
	protected int certLifetime;
	protected String certCN;
	protected URL certUrl;
	protected String certSpkac;
	
	protected String errorMsgs;
	
	public CertRequestParameters() {
	}
	
	@Override
	public boolean process(HttpServletRequest request) {
		// Reset on every call so a reused instance does not keep old messages; process returns
		// true only if nothing was appended below.
		errorMsgs = "";
		
		try {
			// A missing parameter (null) or a non-numeric value makes parseInt throw, which the
			// catch turns into a message. A value such as "0" parses but fails the lower bound of
			// 1.
			certLifetime = Integer.parseInt(request.getParameter("lifetime"));
			if (certLifetime < 1) {
				errorMsgs += "Lifetime too short.";
			}
		} catch (Exception e) {
			errorMsgs += "lifetime not specified.";
		}
		
        try {
            // A null or protocol-less value, for example "example.org/me", throws
            // MalformedURLException and leaves certUrl unchanged.
            certUrl = new URL(request.getParameter("url"));
        } catch (MalformedURLException e1) {
            errorMsgs += "url (Web ID) malformed.";
        }
        
        certSpkac = request.getParameter("spkac");
		if (certSpkac == null || "".equals(certSpkac)) {
			errorMsgs += "SPKAC missing.";
		}
        
		return errorMsgs.equals("");
	}
	
	public String getErrorMsgs() {
		return errorMsgs;
	}

    public int getCertLifetime() {
        return certLifetime;
    }

    public String getCertCN() {
        return certCN;
    }

    public URL getCertUrl() {
        return certUrl;
    }

    public String getCertSpkac() {
        return certSpkac;
    }
}
