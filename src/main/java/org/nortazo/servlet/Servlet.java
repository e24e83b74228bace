/*
 * Gives every NortaZo servlet one shared Config and a plain 400 reply. The Config is built on the
 * first getConfig call from nortazo.properties in the web app's WEB-INF folder. All later calls in
 * the class loader get that same object.
 */
package org.nortazo.servlet;

import com.hp.hpl.jena.sparql.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.nortazo.Config;

/**
 * Base class of the NortaZo servlets: the shared Config, read once from the web app's WEB-INF,
 * and the answer to a bad request.
 */
public abstract class Servlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public static final String SETTINGS_FILE = "nortazo.properties";

    private static Logger log = Logger.getLogger("Servlet");

    private static Config config = null;

    protected Config getConfig() {
        // Locking on the class means concurrent first requests build and read the Config only
        // once. Every later call still takes the lock before returning the stored one.
        synchronized (Servlet.class) {
            if (config == null) {
                Config c = new Config();
                c.setConfigDir(getServletContext().getRealPath("/WEB-INF"));

                Properties properties = new Properties();
                try (InputStream in = new FileInputStream(new File(c.getConfigDir(), SETTINGS_FILE))) {
                    properties.load(in);
                } catch (IOException e) {
                    // A missing or unreadable file is only logged. init then gets whatever was
                    // loaded, possibly nothing.
                    log.warning("Failed to read the settings " + SETTINGS_FILE + ", using the defaults: " + e.getMessage());
                }
                c.init(properties);
                // Stored only after init, so no caller ever gets a Config that is not yet
                // initialised.
                config = c;
            }
            return config;
        }
    }

    protected void sendError(HttpServletRequest request, HttpServletResponse response, String message) {
        try {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, message);
        } catch (IOException e) {
            // A failure to send is logged, not rethrown. The request's hash code tells requests
            // apart in the log.
            log.warning("Sending the error reponse to request " + request.hashCode() + " caused a " + Utils.className(e) + ": " + e.getMessage());
        }
    }
}
