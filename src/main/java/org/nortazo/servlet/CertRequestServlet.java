/*
 * Handles a certificate request. It validates the parameters with CertRequestParameters and
 * answers 400 with the collected messages if they are invalid. Otherwise CreateCert, built from
 * the servlet config, makes a certificate from the lifetime, URL and SPKAC. The DER encoding of
 * that certificate is returned as application/x-x509-user-cert. A failure while creating the
 * certificate gives a 500 carrying the exception message.
 */
package org.nortazo.servlet;

import com.hp.hpl.jena.sparql.util.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.nortazo.auth.CreateCert;

public class CertRequestServlet extends Servlet {

	private static final long serialVersionUID = 1L;
	
	private static Logger log = Logger.getLogger("CertRequestServlet");
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) {
	    
	    // The request's hashCode serves as a tag that ties together the log lines of one request.
	    log.info("Start processing certificate request " + request.hashCode() + ".");
	    
	    // parse request parameters
		CertRequestParameters p = new CertRequestParameters();
		if (!p.process(request)) {
			log.info("BAD REQUEST for request " + request.hashCode() + ": " + p.getErrorMsgs());
			
			try {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, p.getErrorMsgs());
			} catch (IOException e) {
			    log.warning("Sending the error reponse to request " + request.hashCode() + " caused a " + Utils.className(e) + ": " + e.getMessage());
			}

			// Nothing may be written after sendError, so processing stops here.
			return;
		}
		
		// create Certificate
		CreateCert cc = new CreateCert(getConfig());
		// Placeholder that is either replaced by the encoded certificate or abandoned when
		// creation fails and the method returns.
		byte[] derCert = new byte[0];
		
		try {
		    // The same URL is passed twice, once as its string form and once as a URL object.
		    // getEncoded yields the DER bytes sent below.
		    derCert = cc.createCert(p.getCertLifetime(), p.getCertUrl().toString(), p.getCertUrl(), p.getCertSpkac()).getEncoded();
	         
		} catch (Exception e) {
			log.warning("Failed to create certificate: " + e.getMessage());
			e.printStackTrace();

			try {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			} catch (IOException e1) {
			    log.warning("Sending the error reponse to request " + request.hashCode() + " caused a " + Utils.className(e1) + ": " + e1.getMessage());
			}
			
			return;
		}
		
		// send back the certificate
		response.setHeader("Content-type", "application/x-x509-user-cert");
        // The length comes from the byte array, so the client can read exactly the certificate's
        // bytes.
        response.setHeader("Content-Length", Integer.toString(derCert.length));
        
        OutputStream out;
		try {
			out = response.getOutputStream();
			out.write(derCert);
			out.flush();			
		} catch (IOException e) {
			log.warning("Failed to write to output stream: " + e.getMessage());
			e.printStackTrace();
		}
        
        response.setStatus(HttpServletResponse.SC_OK);

        try {
             response.flushBuffer();
             log.info("Response buffer for request " + request.hashCode() + " flushed.");
        } catch (IOException e) {
            log.warning("Flushing the response buffer for request " + request.hashCode() + " caused a " + Utils.className(e) + ": " + e.getMessage());
        }

        log.info("Finished processing request " + request.hashCode());
    }
}
