package org.nortazo.rules;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.GraphListener;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Notes the graph that an update changes; its changes are the triples that the graph gained or
 * lost against the triples it held before. Adding a triple that was there, or removing one that
 * was not, is no change.
 */
public class UpdateGraphListener implements GraphListener {

	private Set<Triple> before;
	private Graph changed = null;

	public UpdateGraphListener(List<Triple> before) {
		// The list is copied into a set, so lookups are fast and duplicate triples count once.
		this.before = new HashSet<Triple>(before);
	}

	/**
	 * The triples added or removed by the update.
	 */
	public Model getChangesModel() {
		Model changes = ModelFactory.createDefaultModel();
		// When no notification came in, the update changed nothing and the model is empty.
		if (changed == null) return changes;

		// Only the graph notified last is compared, and it is compared as a whole after the
		// update.
		Set<Triple> after = changed.find(null, null, null).toSet();
		for (Triple t : after) {
			// Added and removed triples land in one model, and every one of them needs a permit.
			if (!before.contains(t)) changes.getGraph().add(t);
		}
		for (Triple t : before) {
			if (!after.contains(t)) changes.getGraph().add(t);
		}
		return changes;
	}

	/**
	 * The callbacks record only the graph. The before/after difference alone decides, so re-adding
	 * a present triple yields no change.
	 */
	public void notifyAddTriple(Graph g, Triple t) { changed = g; }
	public void notifyAddArray(Graph g, Triple[] triples) { changed = g; }
	public void notifyAddList(Graph g, List<Triple> triples) { changed = g; }
	public void notifyAddIterator(Graph g, Iterator<Triple> it) { changed = g; }
	public void notifyAddGraph(Graph g, Graph added) { changed = g; }
	public void notifyDeleteTriple(Graph g, Triple t) { changed = g; }
	public void notifyDeleteList(Graph g, List<Triple> triples) { changed = g; }
	public void notifyDeleteArray(Graph g, Triple[] triples) { changed = g; }
	public void notifyDeleteIterator(Graph g, Iterator<Triple> it) { changed = g; }
	public void notifyDeleteGraph(Graph g, Graph removed) { changed = g; }
	public void notifyEvent(Graph source, Object value) { changed = source; }
}
