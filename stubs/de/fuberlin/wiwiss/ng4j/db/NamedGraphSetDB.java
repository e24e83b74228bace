// Replacement for NG4J's NamedGraphSetDB, which no registry serves: only the members this project
// calls. Graphs and their triples are kept in two tables behind the given JDBC connection.
package de.fuberlin.wiwiss.ng4j.db;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.TripleMatch;
import com.hp.hpl.jena.graph.impl.GraphBase;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.sparql.util.FmtUtils;
import com.hp.hpl.jena.sparql.util.NodeFactory;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.util.iterator.WrappedIterator;

import de.fuberlin.wiwiss.ng4j.NamedGraph;
import de.fuberlin.wiwiss.ng4j.NamedGraphSet;
import de.fuberlin.wiwiss.ng4j.Quad;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Nodes are stored in SPARQL syntax (ARQ's FmtUtils), so URIs, typed and language-tagged literals
 * and blank nodes read back as they were written.
 */
public class NamedGraphSetDB implements NamedGraphSet {

    private static final String TEXT = " TEXT NOT NULL";
    private static final PrefixMapping NO_PREFIXES = PrefixMapping.Factory.create();
    private static final String CASE_SENSITIVE = " DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin";

    private Connection connection;
    private String graphs;
    private String quads;

    public NamedGraphSetDB(Connection connection, String tablePrefix) {
        this.connection = connection;
        this.graphs = tablePrefix + "_graphs";
        this.quads = tablePrefix + "_quads";
        update("CREATE TABLE IF NOT EXISTS " + graphs + " (name" + TEXT + ")" + CASE_SENSITIVE);
        update("CREATE TABLE IF NOT EXISTS " + quads + " (graph" + TEXT + ", subject" + TEXT
                + ", predicate" + TEXT + ", object" + TEXT + ")" + CASE_SENSITIVE);
    }

    public NamedGraph getGraph(String graphName) {
        try (PreparedStatement stmt = prepare("SELECT name FROM " + graphs + " WHERE name=?", graphName)) {
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? new GraphDB(Node.createURI(graphName)) : null;
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    public NamedGraph createGraph(String graphName) {
        removeGraph(graphName);
        update("INSERT INTO " + graphs + " (name) VALUES (?)", graphName);
        return new GraphDB(Node.createURI(graphName));
    }

    public void removeGraph(String graphName) {
        update("DELETE FROM " + quads + " WHERE graph=?", encode(Node.createURI(graphName)));
        update("DELETE FROM " + graphs + " WHERE name=?", graphName);
    }

    public Iterator<Quad> findQuads(Node graphName, Node subject, Node predicate, Node object) {
        String[] columns = { "graph", "subject", "predicate", "object" };
        Node[] nodes = { graphName, subject, predicate, object };
        String sql = "SELECT graph, subject, predicate, object FROM " + quads + " WHERE 1=1";
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null && nodes[i].isConcrete()) {
                sql += " AND " + columns[i] + "=?";
                values.add(encode(nodes[i]));
            }
        }
        List<Quad> result = new ArrayList<Quad>();
        try (PreparedStatement stmt = prepare(sql, values.toArray(new String[0]))) {
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result.add(new Quad(decode(rs.getString(1)),
                            Triple.create(decode(rs.getString(2)), decode(rs.getString(3)), decode(rs.getString(4)))));
                }
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        return result.iterator();
    }

    /** Blank nodes keep their own labels, so that they stay apart across graphs and saves. */
    private static String encode(Node node) {
        return node.isBlank() ? "_:" + node.getBlankNodeLabel() : FmtUtils.stringForNode(node, NO_PREFIXES);
    }

    private static Node decode(String text) {
        return text.startsWith("_:") ? Node.createAnon(new AnonId(text.substring(2))) : NodeFactory.parseNode(text);
    }

    private void update(String sql, String... values) {
        try (PreparedStatement stmt = prepare(sql, values)) {
            stmt.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    private PreparedStatement prepare(String sql, String... values) throws SQLException {
        PreparedStatement stmt = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            stmt.setString(i + 1, values[i]);
        }
        return stmt;
    }

    /**
     * One graph of the set; every call reads or writes the database.
     */
    private class GraphDB extends GraphBase implements NamedGraph {

        private Node name;

        GraphDB(Node name) {
            this.name = name;
        }

        @Override
        protected ExtendedIterator<Triple> graphBaseFind(TripleMatch m) {
            List<Triple> triples = new ArrayList<Triple>();
            Iterator<Quad> found = findQuads(name, m.getMatchSubject(), m.getMatchPredicate(), m.getMatchObject());
            while (found.hasNext()) {
                triples.add(found.next().getTriple());
            }
            return WrappedIterator.create(triples.iterator());
        }

        @Override
        public void performAdd(Triple t) {
            if (!graphBaseContains(t)) {
                update("INSERT INTO " + quads + " (graph, subject, predicate, object) VALUES (?,?,?,?)",
                        encode(name), encode(t.getSubject()), encode(t.getPredicate()), encode(t.getObject()));
            }
        }

        @Override
        public void performDelete(Triple t) {
            update("DELETE FROM " + quads + " WHERE graph=? AND subject=? AND predicate=? AND object=?",
                    encode(name), encode(t.getSubject()), encode(t.getPredicate()), encode(t.getObject()));
        }
    }
}
