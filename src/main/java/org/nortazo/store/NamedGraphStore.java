package org.nortazo.store;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import de.fuberlin.wiwiss.ng4j.NamedGraph;
import de.fuberlin.wiwiss.ng4j.NamedGraphSet;
import de.fuberlin.wiwiss.ng4j.Quad;
import de.fuberlin.wiwiss.ng4j.db.NamedGraphSetDB;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Save and load Named graphs to the database.
 */
public class NamedGraphStore
	extends DbInterface
{
    public static final String TABLE_PREFIX = "data";

    private static Logger log = Logger.getLogger("NamedGraphStore");

    /**
     * NamedGraphSet is the top holder for the collection of named graphs 
     */
    private NamedGraphSet graphset = null;

    
    /**
     * Gets the NamedGraphSet map.
     * See JavaDoc in DbInterface.
     */
    public NamedGraphSet getGraphSet()
    {
        if (graphset == null)
        {
            // The graph set is created once per instance and bound to the shared connection at
            // that time.
            graphset = new NamedGraphSetDB(getConnection(), TABLE_PREFIX);
        }

        return graphset;
    }

    /**
     * Loads a dataset or creates a new empty one and assigns the supplied WebIds as it's owners.
     * @param datasetUri 
     * @param owners
     * @return a graph, this may be empty if it didn't already exist
     */
    public Model loadOrCreateModel(String datasetUri, Collection<String> owners)
    {
    	NamedGraph ngdb = getGraphSet().getGraph(datasetUri);
      Model model = ModelFactory.createDefaultModel();

      // A missing dataset with no owners is not created; an empty, unsaved model is returned.
      if (ngdb == null)
      {
          // only create the dataset when there are owners to assign to it
          if (owners != null && owners.size() > 0)
          {
              // the dataset does not exist, create it
    		getGraphSet().createGraph(datasetUri);
              // assign the owners
              DatasetOwnerStore dos = new DatasetOwnerStore(datasetUri, owners);
              // The owners are saved right after the graph is created, so a new dataset always
              // gets the supplied owners.
              dos.save();
              log.info("Created new Dataset <" + datasetUri + ">");
          }
		
          return model;
       }
        
        // copy the stored triples into an in-memory model
        ExtendedIterator<Triple> iter = ngdb.find(null, null, null);
        while (iter.hasNext())
        {
            Triple t = iter.next();
            Statement s = model.asStatement(t);
            model.add(s);
        }

        return model;
    }


  /**
   * Loads a dataset without creating it.
   * @param datasetUri 
   * @return a graph, this may be empty if it didn't already exist
   */
public Model loadModel(String datasetUri)
{
    // Passing null owners ensures a missing dataset is never created here.
    return loadOrCreateModel(datasetUri, null);
}

public void saveGraph(String datasetUri, Graph graph)
{
        // delete the named graph
        getGraphSet().removeGraph(datasetUri);
        NamedGraph ng = getGraphSet().createGraph(datasetUri);
        
        // copy all triples of the supplied graph into the new named graph
        ExtendedIterator<Triple> iter = graph.find(null, null, null);
        while (iter.hasNext())
        {
            Triple t = iter.next();
            ng.add(t);
        }
}

public void closeGraphSet()
    {
    }

    /**
     * Results are in discovery order with duplicates removed: datasets using the resource as
     * subject first, then graphs named by the resource.
     */
    public Collection<String> findDatasetForResource(String subjectUri)
    {
        Collection<String> datasets = new ArrayList<String>();
        Resource subj = ModelFactory.createDefaultModel().createResource(subjectUri);

        // 1st look for any datasets that have a statement that uses the subj as a subject
        Iterator<Quad> iter = getGraphSet().findQuads(null, subj.asNode(), null, null);

        while (iter.hasNext())
        {
            // we're only interested in unique datasets
            String dataset = iter.next().getGraphName().toString();

            // The linear contains check keeps the list duplicate-free at a cost that grows with
            // the number of datasets found.
            if (datasets.contains(dataset) == false)
            {
                datasets.add(dataset);
            }
        }

        // then look for a dataset named by the resource itself
        iter = getGraphSet().findQuads(subj.asNode(), null, null, null);

        while (iter.hasNext())
        {
            String dataset = iter.next().getGraphName().toString();

            if (datasets.contains(dataset) == false)
            {
                datasets.add(dataset);
            }
        }

        return datasets;
    }
}
