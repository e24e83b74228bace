/*
 * Holds one named rule as two ordered atom lists, antecedent and consequent, filled through the
 * setters or add methods; getUsedVariables merges the variables of both lists and toString prints
 * the atoms joined by && around =>.
 */
package org.nortazo.rules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Rule {
	private String name;
	private ArrayList<RuleAtom> antAtoms = new ArrayList<RuleAtom>();
	private ArrayList<RuleAtom> conAtoms = new ArrayList<RuleAtom>();
	
	/**
	 * The result is the union over both lists, so a variable used in both lists appears once; e.g.
	 * p(?x) => q(?x,?y) gives {?x, ?y}.
	 */
	public Set<String> getUsedVariables() {
		HashSet<String> variables = new HashSet<String>();
		
		for(RuleAtom atom : getAntAtoms()) {
			variables.addAll(atom.getVariableArguments());
		}
		
		for(RuleAtom atom : getConAtoms()) {
			variables.addAll(atom.getVariableArguments());
		}
		
		return variables;
	}
	
	public String toString() {
		String out = getName() + ":\n";
		for (Iterator<RuleAtom> i = getAntAtoms().iterator(); i.hasNext();) {
			out += i.next().toString();
			if(i.hasNext()) out += " && ";
			out += "\n";
		}
		out += " => \n";
		for (Iterator<RuleAtom> i = getConAtoms().iterator(); i.hasNext();) {
			out += i.next().toString();
			// Newlines come only between consequent atoms, so the last one runs straight into "
			// ;".
			if(i.hasNext()) out += " && " + "\n";
		}
		out += " ;\n";
		
		return out;
	}

	// GET + SET
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public ArrayList<RuleAtom> getAntAtoms() {
		return antAtoms;
	}
	public void setAntAtoms(ArrayList<RuleAtom> antAtoms) {
		this.antAtoms = antAtoms;
	}
	public ArrayList<RuleAtom> getConAtoms() {
		return conAtoms;
	}
	public void setConAtoms(ArrayList<RuleAtom> conAtoms) {
		this.conAtoms = conAtoms;
	}
	public void addAntAtom(RuleAtom ruleAtom) {
		antAtoms.add(ruleAtom);
	}
	public void addConAtom(RuleAtom ruleAtom) {
		conAtoms.add(ruleAtom);		
	}

}
