// Replacement for NG4J's NamedGraphSet, which no registry serves: only the members this project calls.
package de.fuberlin.wiwiss.ng4j;

import com.hp.hpl.jena.graph.Node;

import java.util.Iterator;

/**
 * A set of graphs, each known by its name.
 */
public interface NamedGraphSet {

    /** The graph of that name, or null when there is none. */
    NamedGraph getGraph(String graphName);

    /** A new, empty graph of that name, in place of any graph it had. */
    NamedGraph createGraph(String graphName);

    void removeGraph(String graphName);

    /** The quads that match; a null node matches anything. */
    Iterator<Quad> findQuads(Node graphName, Node subject, Node predicate, Node object);
}
