/*
 * Holds a URI with its node and a model with its graph. On construction it registers an
 * UpdateGraphListener with the graph's event manager, seeded with the triples present at that
 * moment, so the listener then receives the graph's later change events.
 */
package org.nortazo.servlet;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Model;

import java.util.List;

import org.nortazo.rules.UpdateGraphListener;

class GraphDataListener
{		
	public Node node;
	public String uri;
	public Model data;
	public Graph graph;
	public UpdateGraphListener ugl;
	
	public GraphDataListener(String uri, Model data) {
		this.uri = uri;
		this.data = data;
		this.node = Node.createURI(this.uri);
		
		// register listener
		this.graph = this.data.getGraph();
		// A find with three nulls matches every triple; toList materialises them into a snapshot
		// list.
		List<Triple> triples = graph.find(null, null, null).toList();
		this.ugl = new UpdateGraphListener(triples);
		
		this.graph.getEventManager().register(this.ugl);
	}
}
