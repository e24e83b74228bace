package org.nortazo.store;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.nortazo.rules.RuleException;

public class DatasetOwnerStore
extends DbInterface
{
    private String dataset;
    private Collection<String> owners;

    /**
     * Constructor to be used when setting owners.
     */
    public DatasetOwnerStore(String dataset, Collection<String> owners)
    {
        this.dataset = dataset;
        this.owners = owners;
    }

    /**
     * Constructor to be used when querying owners.
     */
    public DatasetOwnerStore(String dataset)
    {
        this.dataset = dataset;
    }

    /**
     * Gets the list of owners for a dataset.
     */
    public Collection<String> getOwnersForDataset(String dataset)
    {
        // An unknown dataset yields an empty collection, so isOwner returns false for it.
        Collection<String> result = new ArrayList<String>();

        try (PreparedStatement stmt = getConnection().prepareStatement(
                "SELECT webid FROM owners " +
                "WHERE dataset=?"))
        {
            stmt.setString(1, dataset);
            ResultSet rs = stmt.executeQuery();

            while (rs.next())
            {
                result.add(rs.getString("webid"));
            }
        }
        catch (SQLException ex)
        {
            // SQL failures are rethrown as RuleException, which callers see as an unchecked error
            // rather than a false result.
            throw new RuleException("SQL Error: " + ex.getMessage());
        }

        return result;
    }

    /**
     * Stores the owners for a dataset.
     */
    public void save()
    {
        // Existing owners are removed first so the stored set equals the owners field; if an
        // insert then fails, the earlier deletion stays in effect.
        delete();

        try (PreparedStatement stmt = getConnection().prepareStatement(
                    "INSERT INTO owners (webid,dataset) VALUES (?,?);"))
        {
            // Duplicate entries in owners are inserted as duplicate rows; an empty collection
            // leaves the dataset with no owners.
            for (String owner : owners)
            {
                stmt.setString(1, owner);
                stmt.setString(2, dataset);
                stmt.executeUpdate();
            }
        }
        catch (SQLException ex)
        {
            throw new RuleException("SQL Error: " + ex.getMessage());
        }
    }

    public void delete()
    {
        try (PreparedStatement stmt = getConnection().prepareStatement(
                "DELETE FROM owners WHERE dataset=?"))
        {
            stmt.setString(1, dataset);
            stmt.executeUpdate();
        }
        catch (SQLException ex)
        {
            throw new RuleException("SQL Error: " + ex.getMessage());
        }
    }

    /**
     * Checks if one of a list of webIds is an owner for a dataset.
     * @return true if the list of web ids contains one of the owners, false otherwise.
     */
    public boolean isOwner(String dataset, Collection<String> webIds)
    {
        // The owners are read from the database on every call; the owners field of this instance
        // is not consulted.
        Collection<String> owners = getOwnersForDataset(dataset);

        // An empty webIds collection always yields false.
        for (String webId : webIds)
        {
            if (owners.contains(webId))
            {
                // one of the web ids is an owner for the supplied dataset
                return true;
            }
        }

        return false;
    }

    public String getDataset()
    {
        return dataset;
    }

    public void setDataset(String dataset)
    {
        this.dataset = dataset;
    }

    public Collection<String> getOwners()
    {
        return owners;
    }

    public void setOwners(Collection<String> owners)
    {
        this.owners = owners;
    }
}
