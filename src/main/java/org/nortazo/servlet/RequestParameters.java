/*
 * Contract for request parsers: process reads and validates a request's parameters, returning
 * whether they are valid.
 */
package org.nortazo.servlet;

import javax.servlet.http.HttpServletRequest;

public interface RequestParameters {
    
    boolean process(HttpServletRequest request);
}
