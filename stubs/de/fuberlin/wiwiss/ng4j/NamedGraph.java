// Replacement for NG4J's NamedGraph, which no registry serves: only the members this project calls.
package de.fuberlin.wiwiss.ng4j;

import com.hp.hpl.jena.graph.Graph;

/**
 * A Jena graph that belongs to a NamedGraphSet under a name.
 */
public interface NamedGraph extends Graph {
}
