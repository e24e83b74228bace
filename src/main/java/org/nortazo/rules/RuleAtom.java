/*
 * Represents one atom as a predicate name with ordered string arguments, where an argument
 * starting with ? counts as a variable. setName puts the project's ont namespace in front of any
 * name without a colon, so "parent" gets that namespace prepended while "ex:parent" is kept as
 * given.
 */
package org.nortazo.rules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RuleAtom {
	private String name;
	private ArrayList<String> arguments = new ArrayList<String>();
	private HashSet<String> variables = new HashSet<String>();
	
	/**
	 * The set is computed fresh from the arguments on every call; the variables field is not read
	 * here and holds only what addVariable or setVariables put in.
	 */
	public Set<String> getVariableArguments() {
		HashSet<String> variables = new HashSet<String>();
		
		for(String argument : arguments) {
			if(argument.startsWith("?") && !variables.contains(argument))
				variables.add(argument);
		}	
		return variables;
	}

	public String toString() {
		String out = getName() + "(";
		for (Iterator<String> i = getArguments().iterator(); i.hasNext();) {
			out += i.next();
			if(i.hasNext()) out += ",";
		}
		out += ")";
		return out;
	}
	
	/* Get + Set */
	public HashSet<String> getVariables() {
		return variables;
	}
	public void setVariables(HashSet<String> variables) {
		this.variables = variables;
	}
	public void addVariable(String variable) {
		variables.add(variable);
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		if(!name.contains(":")) name = "http://www.nortazo.org/ont#" + name;
		this.name = name;
	}
	public ArrayList<String> getArguments() {
		return arguments;
	}
	public void setArguments(ArrayList<String> arguments) {
		this.arguments = arguments;
	}
	public void addArgument(String argument) {
		arguments.add(argument);
	}
}
