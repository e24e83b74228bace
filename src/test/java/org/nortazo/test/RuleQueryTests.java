/*
 * Runs rule texts through RuleQuery over a small RDF model and checks which resources the returned
 * model holds. Before each test the data model is read from test.ttl, and every query goes through
 * ruleQuery, which fixes the two users, the prefix mapping and the action name. Most tests pass
 * "QueryAction" and read getCheckedModel, while the update test passes "UpdateAction" and calls
 * checkUpdates on small hand-built models. Several tests put a rule that derives ex:Something
 * before a rule that permits instances of ex:Something, so the permitted resources depend on the
 * first rule's conclusions.
 */
package org.nortazo.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.nortazo.rules.RuleQuery;

public class RuleQueryTests {
    
    private Model data; //don't reuse same model
    
    @Before
    public void init() {
        
        // A fresh model for each test keeps triples added by a test, as in
        // queryUserMultiTypePropertyRules, from leaking into later tests.
        data = ModelFactory.createDefaultModel();
        // The resource is looked up next to this class's package; if it is missing, the call gives
        // null and the next line fails.
        URL model = getClass().getResource("test.ttl");
        data.read(model.toString(), "TTL");
        data.write(System.err, "TTL");
    }
    
    @Test
    public void queryNoRules() {
        
        // With no rules nothing is permitted, so the checked model is empty.
        assertEquals(query("").size(), 0);
    }

    @Test
    public void queryPublicRules() {
        
        Model contains = query("PublicRule: QueryAction(?a) => permit_triple(*,*,*);");
        // Wildcards in all three positions permit every triple, so the whole data model must be
        // contained.
        assertTrue(contains.containsAll(data));
    }
    
    @Test
    public void queryPublicPrefixRules() {
        
        // The same check with prefixed names shows that "nortazo:" resolves to the same namespace as
        // the unprefixed default.
        Model contains = query("PublicRule: nortazo:QueryAction(?a) => nortazo:permit_triple(*,*,*);");
        assertTrue(contains.containsAll(data));
    }
    
    @Test
    public void queryUserTripRules() {
        
        Model contains = query("UserTripRule: QueryAction(?a) && actor(?a,p://user1) => permit_triple(p://whatever,*,*);");
        assertTrue(contains.containsResource(ResourceFactory.createResource("p://whatever")) && 
                   !contains.containsResource(ResourceFactory.createResource("p://whatever2")));
    }
    
    @Test
    public void queryUserResRules() {
        
        Model contains = query("UserTripRule: QueryAction(?a) && actor(?a,p://user1) => permit_resource(p://whatever);");
        assertTrue(contains.containsResource(ResourceFactory.createResource("p://whatever")) && 
                   !contains.containsResource(ResourceFactory.createResource("p://whereever")));
    }
    
    @Test
    public void queryUserInstRules() {
        
        Model contains = query("UserInstRule: QueryAction(?a) && actor(?a,p://user1) => permit_instance(ex:Something);");
        assertTrue(contains.containsResource(ResourceFactory.createResource("p://whatever")) && 
                   !contains.containsResource(ResourceFactory.createResource("p://whereever")));
    }
    
    @Test
    public void queryUserConNoPMRules() {
        
        // Classes are written as full URIs here, so the rules do not depend on the ex prefix.
        Model contains = query("SwrlConRule: p://ont#Otherthing(?t) => p://ont#Something(?t); UserInstRule: nortazo:QueryAction(?a) => permit_instance(p://ont#Something);");
        assertTrue(contains.containsResource(ResourceFactory.createResource("p://whereever")));
    }
    
    @Test
    public void queryUserConRules() {
        
        Model contains = query("SwrlConRule: ex:Otherthing(?t) => ex:Something(?t); UserInstRule: QueryAction(?a) => permit_instance(ex:Something);");
        assertTrue(contains.containsResource(ResourceFactory.createResource("p://whereever")));
    }
    
    @Test
    public void queryUserSameasRules() {
        
        Model contains = query("SwrlSameAsRule: sameAs(?t,p://whereever) => ex:Something(?t); UserInstRule: QueryAction(?a) => permit_instance(ex:Something);");
        assertTrue(contains.containsResource(ResourceFactory.createResource("p://whereever")));
    }
    
    @Test
    public void queryUserDifffromRules() {
        
        Model contains = query("SwrlDiffFromRule: ex:Otherthing(?t) && differentFrom(?t,p://whatever) => ex:Something(?t); UserInstRule: QueryAction(?a) => permit_instance(ex:Something);");
        assertTrue(contains.containsResource(ResourceFactory.createResource("p://whereever")));
    }    
    
    @Test
    public void queryUserDatatypeRules() {
        
        // The quoted "213" is a literal argument compared with the ex:id value.
        Model contains = query("SwrlDatatypeRule: ex:id(?t,\"213\") => ex:Something(?t); UserInstRule: QueryAction(?a) => permit_instance(ex:Something);");
        assertTrue(contains.containsResource(ResourceFactory.createResource("p://whereever")));
    }    
    
    @Test
    public void queryUserMultiTypePropertyRules() {
        
        // ex:near has two types, and only owl:ObjectProperty makes an atom of it.
        data.read(new StringReader("<p://ont#near> a <http://www.w3.org/2002/07/owl#ObjectProperty>, <http://www.w3.org/2002/07/owl#NamedIndividual> . "
                                   + "<p://whereever> <p://ont#near> <p://whatever> ."), null, "TTL");
        Model contains = query("SwrlPropRule: ex:near(?t,p://whatever) => ex:Something(?t); UserInstRule: QueryAction(?a) => permit_instance(ex:Something);");
        assertTrue(contains.containsResource(ResourceFactory.createResource("p://whereever")));
    }    
    
    @Test
    public void queryUserBuiltinRules() {
        
        Model contains = query("SwrlBuiltinRule: ex:Otherthing(?t) && ex:id(?t,?i) && swrlb:startsWith(?i,\"213\") => ex:Something(?t); "
                                + "UserInstRule: QueryAction(?a) => permit_instance(ex:Something);");
        assertTrue(contains.containsResource(ResourceFactory.createResource("p://whereever")));
    }    
    
    @Test
    public void checkUserUpdateRules() {
        
        // An update by user1 may change the triples about p://whatever, and no others.
        RuleQuery query = ruleQuery("UpdateAction", "UserUpdRule: UpdateAction(?a) && actor(?a,p://user1) => permit_resource(p://whatever);");
        Model permitted = ModelFactory.createDefaultModel();
        permitted.add(permitted.createResource("p://whatever"), RDFS.label, "changed");
        Model refused = ModelFactory.createDefaultModel();
        refused.add(refused.createResource("p://whatever2"), RDFS.label, "changed");
        assertTrue(query.checkUpdates(permitted));
        assertFalse(query.checkUpdates(refused));
    }
    
    private Model query(String rule) {
        
        // getCheckedModel gives the part of the data that the rules permit, which the tests probe
        // with containsResource or containsAll.
        return ruleQuery("QueryAction", rule).getCheckedModel();
    }
    
    private RuleQuery ruleQuery(String action, String rule) {
      
        List<String> users = new ArrayList<String>();
        users.add("p://user1");
        users.add("p://user2");
        // The list holds one string, which may itself carry several rules separated by semicolons.
        List<String> rules = new ArrayList<String>();
        rules.add(rule);
        PrefixMapping pm = PrefixMapping.Factory.create();
        pm.setNsPrefixes(PrefixMapping.Extended);
        pm.setNsPrefix("ex", "p://ont#");
        RuleQuery query = new RuleQuery(action, data, users, rules, pm);
        // Verbose output is switched on in every test.
        query.setVerbose(true);
        return query;
    }
}
