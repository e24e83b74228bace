package org.nortazo.rules;

import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.ontology.ObjectProperty;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFList;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.RDF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.mindswap.pellet.PelletOptions;
import org.mindswap.pellet.jena.PelletReasonerFactory;

/**
 * Decides which triples of a dataset an action by the given WebIDs may touch: Pellet reasons over
 * the data, one request individual of the action's class and the rules; the permit_* patterns of
 * the rules that fire on the request say which triples are permitted.
 */
public class RuleQuery {

	public static final String NS = "http://www.nortazo.org/ont#";
	public static final String SWRLB = "http://www.w3.org/2003/11/swrlb#";

	private String action;
	private Model data;
	private Collection<String> webIds;
	private Collection<String> rules;
	private PrefixMapping prefixes;
	private boolean verbose = false;

	private OntModel ontModel = null;
	private List<RDFNode> triplePatterns;

	public RuleQuery(String action, Model data, Collection<String> webIds, Collection<String> rules, PrefixMapping prefixes) {
		this.action = action;
		this.data = data;
		this.webIds = webIds;
		this.rules = rules;
		this.prefixes = prefixes;
	}

	/**
	 * A new URI in the nortazo namespace for the name, different on every call.
	 */
	public static String createRandomizedUri(String name) {
		return NS + name + "_" + UUID.randomUUID();
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * @return the triples of the data that some fired rule permits
	 */
	public Model getCheckedModel() {
		Model checked = ModelFactory.createDefaultModel();
		for (StmtIterator i = data.listStatements(); i.hasNext();) {
			Statement s = i.nextStatement();
			if (isPermitted(s)) checked.add(s);
		}
		return checked;
	}

	/**
	 * @return true when the rules permit every triple of the changes
	 */
	public boolean checkUpdates(Model changes) {
		for (StmtIterator i = changes.listStatements(); i.hasNext();) {
			if (!isPermitted(i.nextStatement())) return false;
		}
		return true;
	}

	/**
	 * Reasoning runs once per RuleQuery. Data, request and rules are read into the reasoner on the
	 * first check, and later checks reuse the patterns found then.
	 */
	private boolean isPermitted(Statement s) {
		evaluate();
		for (RDFNode node : triplePatterns) {
			Resource pattern = (Resource) node;
			// A pattern with nortazo:instance permits any triple whose subject the reasoner types
			// with that class. Otherwise subject, predicate and object must all match.
			Statement instance = pattern.getProperty(pattern.getModel().getProperty(NS + "instance"));
			if (instance != null) {
				if (ontModel.contains(s.getSubject(), RDF.type, ontModel.getResource(instance.getString()))) return true;
			} else if (matches(pattern, "tripleSubject", s.getSubject())
					&& matches(pattern, "triplePredicate", s.getPredicate())
					&& matches(pattern, "tripleObject", s.getObject())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * "*" matches anything; a quoted value matches a literal of that text.
	 */
	private boolean matches(Resource pattern, String property, RDFNode node) {
		// A pattern without nortazo:instance must hold all three of tripleSubject, triplePredicate
		// and tripleObject.
		String value = pattern.getProperty(pattern.getModel().getProperty(NS + property)).getString();
		// Only the lexical form of a literal is compared, so the pattern value "\"213\"" matches
		// the literal 213 whatever its datatype or language.
		return value.equals("*") || value.equals(node.isLiteral() ? "\"" + ((Literal) node).getLexicalForm() + "\"" : node.toString());
	}

	/**
	 * Reasons once over data, request and rules, and collects the triple patterns of the rules
	 * that fired.
	 */
	private void evaluate() {
		// Once reasoning has run, the same ontModel and triplePatterns serve every later check.
		if (ontModel != null) return;

		// This is a static Pellet option, so it turns the classification monitor off for every
		// Pellet model in the JVM.
		PelletOptions.USE_CLASSIFICATION_MONITOR = PelletOptions.MonitorType.NONE;
		ontModel = ModelFactory.createOntologyModel(PelletReasonerFactory.THE_SPEC);
		ontModel.add(data);

		// The random URI keeps the request individual apart from anything in the data. Its class
		// is the action in the nortazo namespace, e.g. "QueryAction" gives NS + "QueryAction".
		Individual request = ontModel.createIndividual(createRandomizedUri("request"), ontModel.createClass(NS + action));
		ObjectProperty actor = ontModel.createObjectProperty(NS + "actor");
		ObjectProperty matchedRule = ontModel.createObjectProperty(NS + "matchedRule");
		for (String webId : webIds) {
			// Each WebID is a separate actor value, so a rule naming any one of them can fire.
			request.addProperty(actor, ontModel.createResource(webId));
		}

		// rule texts may use nortazo: and swrlb: whatever the caller's mapping holds
		PrefixMapping mapping = PrefixMapping.Factory.create()
				.setNsPrefix("nortazo", NS).setNsPrefix("swrlb", SWRLB).setNsPrefixes(prefixes);

		// The rules are also kept in their own plain model, so their pattern lists can be read
		// without inferred statements.
		Model ruleModels = ModelFactory.createDefaultModel();
		for (String rule : rules) {
			ruleModels.add(new RuleParser(rule, verbose).addRulesToModel(ontModel, mapping, request.getURI()));
		}
		ontModel.add(ruleModels);

		triplePatterns = new ArrayList<RDFNode>();
		for (NodeIterator fired = ontModel.listObjectsOfProperty(request, matchedRule); fired.hasNext();) {
			// The reasoner says which rules fired, but each rule's pattern list is read from
			// ruleModels.
			Resource rule = ruleModels.getResource(((Resource) fired.nextNode()).getURI());
			Statement patterns = rule.getProperty(ruleModels.getProperty(NS + "triplePatterns"));
			// A fired rule without triplePatterns permits nothing by itself.
			if (patterns != null) {
				triplePatterns.addAll(patterns.getObject().as(RDFList.class).asJavaList());
			}
		}
	}
}
