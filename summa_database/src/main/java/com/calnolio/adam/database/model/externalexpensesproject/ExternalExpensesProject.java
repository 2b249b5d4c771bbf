/*
 * Defines the project created by the external expenses project node, either from a transaction
 * currency or from XML, and restored from persistence data. It adds no persistent fields, answers
 * true to isExternalExpensesProject and leaves the panel data without an expense report.
 */
package com.calnolio.adam.database.model.externalexpensesproject;

import com.calnolio.adam.database.model.project.DefaultProject;
import com.calnolio.adam.database.model.project.ProjectNode;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.Map;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

public class ExternalExpensesProject extends DefaultProject implements DefaultObjectGraphMember {

    // Number of persistent fields declared by this class
    private static int ownFieldCount = 0;

    /**
     * Called by the node's factory lambda, so a new node's project uses the node's currency.
     */
    ExternalExpensesProject(ProjectNode projectNode, TransactionCurrency transactionCurrency) {
        super(projectNode, transactionCurrency);
    }

    /**
     * Called by the node's createProject when the node is read from XML.
     */
    ExternalExpensesProject(ProjectNode projectNode, LNElement xmlElement) {
        super(projectNode, xmlElement);
    }

    @Override
    public boolean isExternalExpensesProject() {
        return true;
    }

    /**
     * Left empty so that no expense report entry is put into the result map.
     */
    @Override
    protected void addExpenseReportToPanelData(Map<String, Object> result) {
        // External expenses projects add no expense report
    }

    public ExternalExpensesProject(LogConstructorElement element) {
        super(element);
    }

    public ExternalExpensesProject(InstanceConstructorElement element) {
        super(element);
    }
}
