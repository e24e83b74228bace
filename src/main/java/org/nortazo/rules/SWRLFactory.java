/*
 * Writes SWRL rules and atoms into the one model given to the constructor. Every atom method makes
 * a new blank resource typed with its atom class and hangs its arguments on it. var makes named
 * variables, and rule ties an RDF list of body atoms and one of head atoms to a named swrl:Imp.
 */
package org.nortazo.rules;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFList;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;

import org.mindswap.pellet.jena.vocabulary.SWRL;

/**
 * Writes SWRL rules and atoms into a model, in the vocabulary Pellet reads them in.
 */
public class SWRLFactory {

	private Model model;

	public SWRLFactory(Model model) {
		this.model = model;
	}

	/**
	 * A URI passed twice names the same resource in the model, so a variable used in several atoms
	 * of a rule is one swrl:Variable.
	 */
	public Resource var(String uri) {
		return model.createResource(uri, SWRL.Variable);
	}

	public Resource sameAs(Resource a, Resource b) {
		return atom(SWRL.SameIndividualAtom, a, b);
	}

	public Resource differentFrom(Resource a, Resource b) {
		return atom(SWRL.DifferentIndividualsAtom, a, b);
	}

	public Resource builtInAtom(Resource builtin, RDFList arguments) {
		return model.createResource(SWRL.BuiltinAtom)
				.addProperty(SWRL.builtin, builtin)
				.addProperty(SWRL.arguments, arguments);
	}

	public Resource classAtom(Resource owlClass, Resource a) {
		return model.createResource(SWRL.ClassAtom)
				.addProperty(SWRL.classPredicate, owlClass)
				.addProperty(SWRL.argument1, a);
	}

	public Resource individualPropertyAtom(Property property, Resource a, Resource b) {
		return atom(SWRL.IndividualPropertyAtom, a, b).addProperty(SWRL.propertyPredicate, property);
	}

	/**
	 * Unlike individualPropertyAtom, the second argument may be any node, a literal included.
	 */
	public Resource dataPropertyAtom(Property property, Resource a, RDFNode b) {
		return atom(SWRL.DatavaluedPropertyAtom, a, b).addProperty(SWRL.propertyPredicate, property);
	}

	/**
	 * @return the swrl:Imp resource
	 */
	public Resource rule(String uri, RDFList body, RDFList head) {
		return model.createResource(uri, SWRL.Imp)
				.addProperty(SWRL.body, body)
				.addProperty(SWRL.head, head);
	}

	/**
	 * Creates a new blank node on each call, so two atoms with equal arguments stay two distinct
	 * resources.
	 */
	private Resource atom(Resource type, Resource a, RDFNode b) {
		return model.createResource(type)
				.addProperty(SWRL.argument1, a)
				.addProperty(SWRL.argument2, b);
	}
}
