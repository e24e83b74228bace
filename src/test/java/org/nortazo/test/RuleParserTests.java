/*
 * Parses small rule texts with RuleParser and checks which ones come back as rules and what names,
 * atoms and arguments they hold. Each test hands a string to the parse helper, which builds a
 * fresh parser and returns its rule list. The malformed cases show that a rule needs a name with a
 * colon, an arrow, at least one consequent atom and a closing semicolon, while an empty antecedent
 * is accepted. Other cases cover several rules in one string, full URI atom names and a long block
 * comment before a rule.
 */
package org.nortazo.test;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.nortazo.rules.Rule;
import org.nortazo.rules.RuleParser;

public class RuleParserTests {

    @Test
    public void queryCommentNoRules() {
        
        List<Rule> rules = parse("/* JUST A COMMENT */");
        assertEquals(0, rules.size());
    }
    
    @Test
    public void queryNoSemiColonRules() {
        
        // Without the closing semicolon the text yields no rule at all, so the semicolon ends each
        // rule.
        List<Rule> rules = parse("ARule: QueryAction(?a) => permit_triple(p://foo,*,*)");
        assertEquals(0, rules.size());
    }
    
    @Test
    public void queryNoArrowRules() {
        
        // The arrow between antecedent and consequent is required.
        List<Rule> rules = parse("ARule: QueryAction(?a) permit_triple(p://foo,*,*);");
        assertEquals(0, rules.size());
    }
    
    @Test
    public void queryNoAntRules() {
        
        List<Rule> rules = parse("ARule: => permit_triple(p://foo,*,*);");
        // An empty antecedent still gives one rule, holding only its single consequent atom.
        assertEquals(1, rules.size());   
        assertEquals(1, rules.get(0).getConAtoms().size());
    }
    
    @Test
    public void queryNoConRules() {
        
        List<Rule> rules = parse("ARule: QueryAction(?a) => ;");
        // An empty consequent, unlike an empty antecedent, yields no rule.
        assertEquals(0, rules.size());
    }
    
    @Test
    public void queryNoNameRules() {
        
        // The leading name and colon are required.
        List<Rule> rules = parse("QueryAction(?a) => permit_triple(p://foo,*,*);");
        assertEquals(0, rules.size());
    }
    
    @Test
    public void parseOneSimpleRule() {
        
        List<Rule> rules = parse("PublicRule: QueryAction(?a) => permit_triple(p://foo,*,*);");
        assertEquals(rules.size(), 1);
        Rule rule = rules.get(0);
        assertEquals("PublicRule", rule.getName());
        assertEquals(1, rule.getAntAtoms().size());
        assertEquals(1, rule.getConAtoms().size());
        // Unprefixed atom names are expanded into the nortazo ontology namespace, so "QueryAction"
        // becomes the full URI.
        assertEquals("http://www.nortazo.org/ont#QueryAction", rule.getAntAtoms().get(0).getName());
        assertEquals(1, rule.getAntAtoms().get(0).getArguments().size());
        assertEquals("?a", rule.getAntAtoms().get(0).getArguments().get(0));
        assertEquals("http://www.nortazo.org/ont#permit_triple", rule.getConAtoms().get(0).getName());
        assertEquals(3, rule.getConAtoms().get(0).getArguments().size());
        assertEquals("p://foo", rule.getConAtoms().get(0).getArguments().get(0));
        assertEquals("*", rule.getConAtoms().get(0).getArguments().get(1));
        assertEquals("*", rule.getConAtoms().get(0).getArguments().get(2));
    }
    
    @Test
    public void queryMultiRules() {
        
        List<Rule> rules = parse("ARule: x:a(?b) && x:c(?d) => x:e(?f) && x:g(?h); " +
                                    "BRule: x:i(?j) && x:k(?l) => x:m(?n) && x:o(?p) && x:q(?r,?s,?t);");
        assertEquals(2, rules.size());
        // Rules come back in text order, so index 0 is ARule, with two antecedent and two
        // consequent atoms, and index 1 is BRule, with two and three.
        Rule r2 = rules.get(1);
        Rule r1 = rules.get(0);
        assertEquals(2, r2.getAntAtoms().size());
        // The three-argument atom q still counts as one atom.
        assertEquals(3, r2.getConAtoms().size());
        assertEquals(2, r1.getAntAtoms().size());
        assertEquals(2, r1.getConAtoms().size());
    }
    
    @Test
    public void parseFullUriAtomNames() {
        
        // Full URIs hold dots; "&&" needs no spaces around it.
        List<Rule> rules = parse("Rule: http://example.org/A(?x)&&actor(?x,p://u) => permit_instance(http://example.org/B);");
        assertEquals(2, rules.get(0).getAntAtoms().size());
        // A full URI name is kept as written and not put into the default namespace.
        assertEquals("http://example.org/A", rules.get(0).getAntAtoms().get(0).getName());
    }
    
    @Test
    public void parseAfterLongComment() {
        
        // A block comment of some hundred lines is dropped, and the rule after it is read.
        StringBuilder comment = new StringBuilder("/* old rules\n");
        // Each of the 300 lines inside the comment is itself a well-formed rule, so the count of
        // one shows that none of them is read.
        for (int i = 0; i < 300; i++) {
            comment.append("OldRule").append(i).append(": x:a(?b) => x:c(?b);\n");
        }
        List<Rule> rules = parse(comment + "*/ ARule: x:a(?b) => x:e(?b);");
        assertEquals(1, rules.size());
        assertEquals("ARule", rules.get(0).getName());
    }
    
    private List<Rule> parse(String ruleText) {
        
        // A new parser is built for each call, so no state carries from one test to the next.
        RuleParser rp = new RuleParser(ruleText, true);
        return rp.getRules();
    }

}
