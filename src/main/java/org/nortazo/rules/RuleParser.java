/*
 * Parses rule text of the form name: antecedent => consequent; into Rule objects and turns them
 * into SWRL resources in a separate Jena model. The constructor strips block comments, splits the
 * text into named rules and breaks each body into atoms. addRulesToModel must run next, since it
 * sets the prefix mapping, ontology model and SWRL factory that addRuleAtom and the param helpers
 * read. Consequent atoms named permit_triple, permit_resource or permit_instance become
 * TriplePattern resources instead of SWRL atoms, and every rule gets an extra matchedRule atom
 * linking the trusted profile individual to the rule.
 */
package org.nortazo.rules;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.ontology.DatatypeProperty;
import com.hp.hpl.jena.ontology.ObjectProperty;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import java.net.URI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mindswap.pellet.jena.vocabulary.SWRL;

public class RuleParser {

	private Logger log = Logger.getLogger("RuleParser");
	
	/* Speicherobjekte */
	private ArrayList<Rule> ruleList;
	/**
	 * These fields stay null until addRulesToModel sets them, so no atom can be built before that
	 * call.
	 */
	private PrefixMapping prefixMapping;
	private OntModel model;
	private SWRLFactory swrl;

	private Model ruleModel;
		
	/**
	 * With null rules the list stays empty and setVerbose is skipped, leaving the logger at its
	 * default level.
	 */
	public RuleParser(String rules, boolean verbose) {
		
		/* Instance-Variablen initialisieren */
		ruleList = new ArrayList<Rule>();
		
		if(rules == null) return;
		
		setVerbose(verbose);
		
		/* Rules parsen */
		rules = removeComments(rules);
		// The LinkedHashMap keeps rules in text order; a repeated name replaces the earlier body
		// but keeps the first position.
		Map<String, String> storedRules = findRules(rules);
		
		for (Entry<String, String> entry : storedRules.entrySet()) {
			Rule rule = parseRule(entry);
			// A rule whose body lacks => is logged and skipped instead of failing the whole parse.
			if(rule != null) {
				ruleList.add(rule);
			}
		}
	}
	
	private Map<String, String> findRules(String rules) {
		LinkedHashMap<String, String> storedRules = new LinkedHashMap<String, String>();
		
		// A rule is a word name, a colon and everything up to the next semicolon; e.g. "r1: a(?x)
		// => b(?x);" gives name r1 and body "a(?x) => b(?x)".
		Pattern p = Pattern.compile("(\\w+):([^;]+);",Pattern.DOTALL);
		Matcher m = p.matcher(rules);

		while(m.find()) {
			// Standard-Regel-Format
			String ruleName  = (m.group(1)).trim();
			String ruleValue = (m.group(2)).trim();

			storedRules.put(ruleName, ruleValue);
		}
		
		return storedRules;
	}

	private Rule parseRule(Entry<String, String> entry) {
		Pattern pattern;
		Matcher matcher;

		String ruleName = entry.getKey();
		log.info("Parsing rule " + ruleName);
		
		// The antecedent group is optional, so a body starting with => has an empty antecedent;
		// with several =>, the greedy first group reaches up to the last one.
		pattern = Pattern.compile("(.+)?=>(.+)",Pattern.DOTALL);
		matcher = pattern.matcher(entry.getValue());
		
		if(!matcher.matches()) {
			log.info("Failed to parse rule " + ruleName);
			return null;
		}
		
		String ant = matcher.group(1);
		// group(1) is null when the antecedent is absent; the empty string used instead makes
		// findAtoms return an empty list.
		if (ant == null) ant = "";
		ant = ant.trim();
		
		String con = ((matcher.group(2)).trim());
		
		/* Regelobjekt weiter parsen */
		Rule aktuelleRegel = new Rule();
		aktuelleRegel.setAntAtoms(findAtoms(ant));
		aktuelleRegel.setConAtoms(findAtoms(con));
		aktuelleRegel.setName(ruleName);

		// Ausgabe
		log.info("Result: " + aktuelleRegel.toString());
		
		return aktuelleRegel;
	}
	
	private ArrayList<RuleAtom> findAtoms(String text) {
		// An atom is a name made of word characters and / : @ # - _ . followed by arguments in
		// parentheses that contain no closing parenthesis. Text between atoms, such as &&, is
		// skipped because find only collects matches.
		Pattern pattern = Pattern.compile("([\\w/:@#\\-_.]+)\\(([^)]*)\\)",Pattern.DOTALL);
		Matcher matcher = pattern.matcher(text);
		
		ArrayList<RuleAtom> resultSet = new ArrayList<RuleAtom>();
		while (matcher.find()) {
			String token = matcher.group(1).trim();
			String param = (matcher.group(2)).trim();
		
			RuleAtom atom = new RuleAtom();
			atom.setName(token);
			// Arguments are split on commas and empty pieces are dropped, so "p(?x, ,b)" gives
			// [?x, b] and "p()" gives none.
			StringTokenizer st = new StringTokenizer(param, ",");
			while (st.hasMoreTokens()) {
				String paramToken = st.nextToken().trim();
				if (!paramToken.equals("")) {
					atom.addArgument(paramToken);
				}
			}
			resultSet.add(atom);
		}
		return resultSet;
	}

	/**
	 * Adds the specified rules to the given OntModel (as SWRL)
	 * 
	 * @param ontModel
	 * @param prefixMapping
	 * @param trustedProfile
	 * @return the separate model holding the rules
	 */
	public Model addRulesToModel(OntModel ontModel, PrefixMapping prefixMapping, String trustedProfile) {
		this.prefixMapping = prefixMapping;
		this.model = ontModel;
		
		// the rule model is a seperate model that only contains the rules, SWRL definitions, etc...
		this.ruleModel = ModelFactory.createDefaultModel();
		// Each call replaces the rule model and the factory, so resources built by an earlier call
		// are not reused.
		this.swrl = new SWRLFactory(ruleModel);
		
		/* Regeln parsen */
		for (Rule aktuelleRegel : ruleList) {
			
			String ruleUri = RuleQuery.createRandomizedUri("rule_" + aktuelleRegel.getName());
			Resource rule = ruleModel.createResource(ruleUri);
			
			// Each variable such as ?x maps to one SWRL variable per rule, so all atoms of that
			// rule share it; the ? is removed before the name is built.
			HashMap<String,Resource> variables = new HashMap<String, Resource>();
			Set<String> usedVariables = aktuelleRegel.getUsedVariables();
			for (String variable : usedVariables) {
				String randomizedVarName = RuleQuery.createRandomizedUri("variable_" + variable.replace("?", ""));
				variables.put(variable, swrl.var(randomizedVarName));
			}
			
			// Antecedant
			ArrayList<Resource> antAtoms = new ArrayList<Resource>();
			for (RuleAtom aktuellesAntAtom : aktuelleRegel.getAntAtoms()) {
				Resource newRuleAtom = addRuleAtom(aktuellesAntAtom, variables);
				antAtoms.add(newRuleAtom);
			}
					
			// Consequent
			ArrayList<Resource> conAtoms = new ArrayList<Resource>();
			ArrayList<Resource> triplePatterns = new ArrayList<Resource>();
			
			for (RuleAtom aktuellesConAtom : aktuelleRegel.getConAtoms()) {

				// Prefixed names are expanded with the given mapping before the comparisons; names
				// without a colon already got the full ont namespace in setName.
				String atomName = prefixMapping.expandPrefix(aktuellesConAtom.getName());
				
				// permit_triple needs three arguments, used as subject, predicate and object, each
				// stored as a typed literal; with fewer, get throws IndexOutOfBoundsException,
				// which is not caught in this method.
				if(atomName.equals("http://www.nortazo.org/ont#permit_triple")) {
					// Consequent permit property (subject pred object)
					Resource triplePattern = ruleModel.createResource();
					triplePattern.addProperty(RDF.type, model.getProperty("http://www.nortazo.org/ont#TriplePattern"));
					triplePattern.addProperty(model.getProperty("http://www.nortazo.org/ont#tripleSubject"), 
							createParamLiteral(aktuellesConAtom.getArguments().get(0), variables));
					triplePattern.addProperty(model.getProperty("http://www.nortazo.org/ont#triplePredicate"), 
							createParamLiteral(aktuellesConAtom.getArguments().get(1), variables));
					triplePattern.addProperty(model.getProperty("http://www.nortazo.org/ont#tripleObject"), 
							createParamLiteral(aktuellesConAtom.getArguments().get(2), variables));

					triplePatterns.add(triplePattern);
				} else if (atomName.equals("http://www.nortazo.org/ont#permit_resource")) {
					// Consequent permit resource (subject)
					Resource triplePattern = ruleModel.createResource();
					// permit_resource uses only its subject argument and fixes the predicate and
					// object to the wildcard literal "*".
					triplePattern.addProperty(RDF.type, model.getProperty("http://www.nortazo.org/ont#TriplePattern"));
					triplePattern.addProperty(model.getProperty("http://www.nortazo.org/ont#tripleSubject"), 
							createParamLiteral(aktuellesConAtom.getArguments().get(0), variables));
					triplePattern.addProperty(model.getProperty("http://www.nortazo.org/ont#triplePredicate"), 
							model.createTypedLiteral("*"));
					triplePattern.addProperty(model.getProperty("http://www.nortazo.org/ont#tripleObject"), 
							model.createTypedLiteral("*"));

					triplePatterns.add(triplePattern);

				} else if (atomName.equals("http://www.nortazo.org/ont#permit_instance")) {
					// Consequent permit instance (subject)
					Resource triplePattern = ruleModel.createResource();
					// permit_instance stores its single argument under instance and sets no
					// subject, predicate or object.
					triplePattern.addProperty(RDF.type, model.getProperty("http://www.nortazo.org/ont#TriplePattern"));
					triplePattern.addProperty(model.getProperty("http://www.nortazo.org/ont#instance"), 
							createParamLiteral(aktuellesConAtom.getArguments().get(0), variables));

					triplePatterns.add(triplePattern);

				} else {
					// Any other consequent atom becomes an ordinary SWRL atom, built the same way
					// as the antecedent atoms.
					Resource newRuleAtom = addRuleAtom(aktuellesConAtom, variables);
					conAtoms.add(newRuleAtom);
				}
			}
			
			// mark certain individual as matched rule.
			conAtoms.add(swrl.individualPropertyAtom(
							model.getProperty("http://www.nortazo.org/ont#matchedRule"),
							model.getIndividual(trustedProfile),
							rule)); 
			
			// Regel anlegen
			try {
				// Building the rule and attaching its triple-pattern list share one try, so a
				// failure logs a warning and skips only this rule; errors from building atoms
				// above are not caught.
				Resource feature = swrl.rule(ruleUri, ruleModel.createList(antAtoms.iterator()), ruleModel.createList(conAtoms.iterator()));
				
				// add list of triple patterns to rule
				feature.addProperty(ruleModel.getProperty("http://www.nortazo.org/ont#triplePatterns"), ruleModel.createList(triplePatterns.iterator()));
				log.info("added Rule <" + ruleUri + ">:" + feature.toString());
			} catch (Exception e) {
				log.warning("failed to add rule <" + ruleUri + ">: " + e.getMessage());
			}
		}
		
		// The prefixes are copied so the returned model can print the same short names.
		ruleModel.setNsPrefixes(prefixMapping);
		
		return ruleModel;
	}
	
	
	
	private Resource addRuleAtom(RuleAtom ra, HashMap<String, Resource> variables) {
		// The special atoms match either by full URI or by a case-insensitive sameas or
		// differentfrom ending on the unexpanded name, so the prefix can be anything.
		String name = prefixMapping.expandPrefix(ra.getName());
		// Handle Special Builtins (sameAs, differentFrom, ...)
		if(name.equals(SWRL.SameIndividualAtom.getURI()) || ra.getName().toLowerCase().endsWith("sameas")) {
			// http://www.w3.org/2003/11/swrl#sameAs oder *:sameAs
			return swrl.sameAs(createParam(ra.getArguments().get(0), variables), 
								createParam(ra.getArguments().get(1), variables));
			
		} else if (name.equals(SWRL.DifferentIndividualsAtom.getURI()) || ra.getName().toLowerCase().endsWith("differentfrom")) {
			// http://www.w3.org/2003/11/swrl#differentFrom oder *:differentFrom
			return swrl.differentFrom(createParam(ra.getArguments().get(0), variables), 
										createParam(ra.getArguments().get(1), variables));
			
		// Handle builtins
		} else if(name.startsWith("http://www.w3.org/2003/11/swrlb#")) {
			// swrlb builtins take any number of arguments; a quoted argument becomes a plain
			// literal because no datatype property is passed, and any other argument becomes a
			// variable or a resource.
			List<RDFNode> args = new ArrayList<RDFNode>();
			for (String arg : ra.getArguments()) {
				args.add(createParamNode(arg, variables, null));
			}
			return swrl.builtInAtom(ResourceFactory.createResource(name), ruleModel.createList(args.iterator()));
			
		} else {
			// Modell checken, ob angegebene Resource Property, Class, ... ist
			Statement stmt = model.getProperty(model.getResource(name), RDF.type);
			// of several types, take the first that a branch below handles
			for (StmtIterator types = model.getResource(name).listProperties(RDF.type); types.hasNext();) {
				Statement type = types.nextStatement();
				// e.g. a name typed both as a domain class and as owl:ObjectProperty is treated as
				// an object property, whatever type getProperty returned first.
				if (type.getObject().equals(OWL.Class) || type.getObject().equals(OWL.ObjectProperty) || type.getObject().equals(OWL.DatatypeProperty)) {
					stmt = type;
					types.close();
					break;
				}
			}
			String uri = null;
			// A name with no rdf:type in the ontology model is treated as an object property, and
			// a warning is logged.
			if(stmt != null) {
				uri = stmt.getObject().as(Resource.class).getURI();
			} else {
				uri = OWL.ObjectProperty.getURI();
				log.warning("Unable to find Property or Class <" + name + ">, falling back to ObjectProperty.");
			}

			// Ontology Classes
			if(uri.equals(OWL.Class.getURI()) || ra.getArguments().size() == 1) {
				// Any atom with exactly one argument becomes a class atom even if its name is
				// typed as a property; e.g. knows(?x) gives a class atom.
				Resource owlClass = model.getResource(name);
				if (owlClass == null) {
					owlClass = model.createClass(name);
				}
				return swrl.classAtom(owlClass, createParam(ra.getArguments().get(0), variables));
			
			// Object Properties
			} else if (uri.equals(OWL.ObjectProperty.getURI())) {
				ObjectProperty owlProperty = model.getObjectProperty(name);
				if (owlProperty == null) {
					owlProperty = model.createObjectProperty(name);
				}
				// Object property atoms use only the first two arguments and ignore any others.
				Resource a = createParam(ra.getArguments().get(0), variables);
				Resource b = createParam(ra.getArguments().get(1), variables);						

				return swrl.individualPropertyAtom(owlProperty, a, b);
			
			// Handle Datatype properties
			} else if (uri.equals(OWL.DatatypeProperty.getURI())) {
				DatatypeProperty owlDatatypeProperty = model.getDatatypeProperty(name);
				if (owlDatatypeProperty == null) {
					owlDatatypeProperty = model.createDatatypeProperty(name);
				}						

				Resource a = createParam(ra.getArguments().get(0), variables);
				// The property is passed along so that a quoted value can take the property's
				// range datatype.
				RDFNode b = createParamNode(ra.getArguments().get(1), variables, owlDatatypeProperty);
				return swrl.dataPropertyAtom(owlDatatypeProperty, a, b);
			}
			
		}
		// Reached when no declared type is class, object property or datatype property;
		// the null then goes into the atom list.
		return null;
	}
	
	private Resource createParam(String param, HashMap<String, Resource> variables) {
		// Rule variables win; any other argument is expanded with the prefix mapping and stated as
		// an owl:Thing in the ontology model, so each constant in a rule also adds an individual
		// there.
		if(variables.containsKey(param)) {
			return variables.get(param);
		}
		
		Resource res = model.createResource(prefixMapping.expandPrefix(param));
		model.add(model.createStatement(res, RDF.type, OWL.Thing));
					
		return res;
	}
	
	private RDFNode createParamLiteral(String param, HashMap<String, Resource> variables) {
		// Check if quotes are used (means "literal")
		if(param.trim().startsWith("\"")) {
			// A quoted argument keeps its quotes in the literal text; an unquoted one goes through
			// createParam, and the resource's string form is stored.
			return model.createTypedLiteral(param);
		}
		
		// Otherwise, try to expand the param to a resource and use as rdfnode
		return model.createTypedLiteral(createParam(param, variables).toString());
		
	}
	
	private RDFNode createParamNode(String param, HashMap<String, Resource> variables, DatatypeProperty owlProp) {
		// Check if quotes are used (means *"literal"*)
		if(param.trim().startsWith("\"")) {
			// Every double quote is removed, including any inside the value.
			param = param.replace("\"", ""); // strip quotes

			Literal res = null;
			try {
				URI uri = new URI(owlProp.getRange().getURI());
				XSDDatatype dt = new XSDDatatype(uri.getFragment());
				res = model.createTypedLiteral(param, dt);
			} catch (Exception e) {
				res = model.createLiteral(param);
			}
			
			return res;
		}
		
		// Otherwise, try to expand the param to a resource and use as rdfnode
		return createParam(param, variables);
	}
	
		
	private String removeComments(String code) {		
		return code.replaceAll("/\\*(?s:.*?)\\*/", "");
	}	
	
	public ArrayList<Rule> getRules() {
		return ruleList;
	}
	
	/**
	 * Verbose mode logs every level, including the info messages for each rule; otherwise only
	 * warnings and above are shown.
	 */
	public void setVerbose(boolean mode) {
		if(mode)
			log.setLevel(Level.ALL);
		else 
			log.setLevel(Level.WARNING);
	}
	
}
