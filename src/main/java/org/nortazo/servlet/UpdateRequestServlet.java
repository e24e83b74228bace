package org.nortazo.servlet;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.sparql.util.Utils;
import com.hp.hpl.jena.update.GraphStore;
import com.hp.hpl.jena.update.GraphStoreFactory;
import com.hp.hpl.jena.update.UpdateAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.nortazo.auth.FoafSslInterface;
import org.nortazo.rules.RuleQuery;
import org.nortazo.store.DatasetOwnerStore;
import org.nortazo.store.NamedGraphStore;
import org.nortazo.store.RuleStore;

/**
 * Servlet class used for SPARQL updates, parses the request parameters, executes the update and
 * persists the changed datasets if the caller is allowed to change them.
 */
public class UpdateRequestServlet extends Servlet {

    private static final long serialVersionUID = 1L;

    private static Logger log = Logger.getLogger("UpdateRequestServlet");

    /**
     * Order matters: parameters are validated, then authentication is checked, then every dataset
     * is loaded before the single update runs, and changes are persisted per dataset only after
     * the owner or rule check passes.
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse rsp) {
        UpdateRequestParameters p = new UpdateRequestParameters();

        if (!p.process(req)) {
            log.info("BAD REQUEST: " + p.getErrorMsgs());
            sendError(req, rsp, p.getErrorMsgs());
            return;
        }

        log.info("Start executing update on <" + p.getDatasetUris() + "> with update:");
        log.info(p.getQueryString());

        // Authentication is checked after parsing, so a malformed request gets the parse error
        // even when the caller is unauthenticated.
        Collection<String> webIds = FoafSslInterface.getVerifiedWebIds(req);
        log.info("Authenticated IDs: " + webIds.toString());

        if (webIds.size() == 0) {
            // very simple sanity check
            sendError(req, rsp, "Must be authenticated to update data");
            return;
        }

        // The update runs against an in-memory graph store filled from the database; nothing
        // reaches the database until saveGraph.
        GraphStore graphStore = GraphStoreFactory.create();

        NamedGraphStore namedGraphStore = new NamedGraphStore();
        namedGraphStore.setConfig(getConfig());

        List<GraphDataListener> updateListeners = new ArrayList<GraphDataListener>();

        // add all the datasets up front to the graphStore before the update is executed

        for (String datasetUri : p.getDatasetUris()) {
            // access the correct dataset
            Model dataset = namedGraphStore.loadOrCreateModel(datasetUri, webIds);

            // Add to set of existing graphs. (addGraph only takes Graph) 
            GraphDataListener data = new GraphDataListener(datasetUri, dataset);
            graphStore.addGraph(data.node, data.graph);
            
            updateListeners.add(data);
        }
        
        // Change the main graphStore
        UpdateAction.execute(p.getQuery(), graphStore) ;
        
        // now cycle through and persist
        for (GraphDataListener updateListener : updateListeners) {
            String datasetUri = updateListener.uri;

            DatasetOwnerStore dos = new DatasetOwnerStore(datasetUri);
            // Owners skip the rule check entirely; everyone else needs the recorded changes to
            // satisfy the dataset's stored rule.
            boolean owner = dos.isOwner(datasetUri, webIds);

            if (owner) {
                rsp.setStatus(HttpServletResponse.SC_OK);
                log.info("Owner update to <" + datasetUri + ">");
            }
            else {
                Collection<String> rules = new ArrayList<String>();
                RuleStore store = new RuleStore(datasetUri);
                // When the dataset has no stored rule, the empty string is passed as the single
                // rule.
                rules.add(store.getRuleStr());

                RuleQuery rq = new RuleQuery("UpdateAction", updateListener.data, webIds, rules, getConfig().getPrefixMap());
                if (!rq.checkUpdates(updateListener.ugl.getChangesModel())) {
                    // Datasets earlier in the loop have already been saved when a later one is
                    // rejected, so a multi-dataset update can be partly persisted.
                    sendError(req, rsp, "Update to <" + datasetUri + "> not authorized. Sorry.");
                    namedGraphStore.closeConnection();
                    namedGraphStore.closeGraphSet();
                	
                    return;
                }
                else {
                    log.info("Approved update to <" + datasetUri + ">");
                }
            }
            
            // persist the updated graph from the graphStore
            namedGraphStore.saveGraph(datasetUri, graphStore.getGraph(updateListener.node));
        }

        // close the resources used to access the database and close graph set
        try {
            namedGraphStore.closeConnection();
            namedGraphStore.closeGraphSet();
        }
        catch (Exception e) {
            log.warning("Failed to close persistence layer");
        }

        try {
        	rsp.getWriter().write("OK");
            rsp.flushBuffer();
        }
        catch (IOException e) {
            // logged and otherwise ignored
            log.warning("Flushing the response buffer for request "
                    + req.hashCode() + " caused a " + Utils.className(e) + ": " + e.getMessage());
        }
    }
}
