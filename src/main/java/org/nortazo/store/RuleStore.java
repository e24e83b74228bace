/*
 * Reads and writes the one rule string kept per dataset in the rules table, using the shared
 * connection from DbInterface. getRuleStr and setRuleStr both start from getRules, which selects
 * the rows for this dataset. getRuleStr returns the first row's rule or an empty string, while
 * setRuleStr inserts a row when none exists and updates otherwise. SQL failures are rethrown as
 * RuleException.
 */
package org.nortazo.store;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.nortazo.rules.RuleException;

public class RuleStore
    extends DbInterface
{
    private String datasetUri;

    public RuleStore(String datasetUri)
    {
        this.datasetUri = datasetUri;
    }

    public String getRuleStr()
    {
        try (ResultSet rs = getRules())
        {
            if (rs.next() == false)
            {
                // no stored rules for this dataset
                return "";
            }

            // Only the first row is read; any further rows for the same dataset are ignored.
            return rs.getString("rule");
        }
        catch (SQLException ex)
        {
            throw new RuleException("SQL Error: " + ex.getMessage());
        }
    }

    public void setRuleStr(String rule)
    {
        try (ResultSet rules = getRules())
        {
            // The select decides between insert and update, and its result set stays open while
            // the write runs on the same connection.
            if (rules.next() == false)
            {
                // add
                try (PreparedStatement stmt =
                    getConnection().prepareStatement("INSERT INTO rules (dataset,rule) VALUES (?,?);"))
                {
                    stmt.setString(1, datasetUri);
                    stmt.setString(2, rule);
                    stmt.executeUpdate();
                }
            }
            else
            {
                // update
                try (PreparedStatement stmt =
                    getConnection().prepareStatement("UPDATE rules SET rule=? WHERE dataset=?"))
                {
                    // Indexes follow the placeholder order in the UPDATE text, so the rule is
                    // bound to 1 and the dataset to 2.
                    stmt.setString(2, datasetUri);
                    stmt.setString(1, rule);
                    stmt.executeUpdate();
                }
            }
        }
        catch (SQLException ex)
        {
            throw new RuleException("SQL Error: " + ex.getMessage());
        }
    }

    /**
     * The statement closes with the result set, which the caller closes.
     */
    private ResultSet getRules()
    {
        try
        {
            PreparedStatement stmt =
                getConnection().prepareStatement("SELECT rule FROM rules WHERE dataset=?");

            stmt.setString(1, datasetUri);
            stmt.closeOnCompletion();
            return stmt.executeQuery();
        }
        catch (SQLException ex)
        {
            throw new RuleException("SQL Error: " + ex.getMessage());
        }
    }
}
