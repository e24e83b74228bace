// Replacement for NG4J's Quad, which no registry serves: only the members this project calls.
package de.fuberlin.wiwiss.ng4j;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;

/**
 * A triple together with the name of the graph that holds it.
 */
public class Quad {

    private Node graphName;
    private Triple triple;

    public Quad(Node graphName, Triple triple) {
        this.graphName = graphName;
        this.triple = triple;
    }

    public Node getGraphName() {
        return graphName;
    }

    public Triple getTriple() {
        return triple;
    }
}
