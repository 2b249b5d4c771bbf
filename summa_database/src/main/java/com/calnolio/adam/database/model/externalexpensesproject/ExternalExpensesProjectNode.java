/*
 * Holds a project tree node whose project is an external expenses project and which keeps an
 * ordered, persistent list of expenses. Each read and write of that list goes through the
 * transaction's change manager at field index 14, via getExpenseField and setExpenseField, so the
 * methods first take the current transaction. The list reaches the client as expense containers
 * under the panel key "expenseList", and setPanelData merges edited containers back. Expenses
 * without an external ID are rebuilt from the client data, while those with one can only be kept,
 * reordered or have their billable flag changed. The XML writer and the XML constructor share one
 * Expenses/Expense layout, so each reads what the other writes.
 */
package com.calnolio.adam.database.model.externalexpensesproject;

import com.calnolio.adam.database.model.project.DefaultProject;
import com.calnolio.adam.database.model.project.ProjectNode;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.externalexpensesproject.ExpenseContainer;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_encode.DecodingException;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoer;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class ExternalExpensesProjectNode extends ProjectNode implements KillingVetoer, DefaultObjectGraphMember {

    /**
     * The client section class handed out by getDPSectionJavaClassNames.
     */
    private static String[] dpSectionClassNames2 = new String[]{"com.calnolio.adam.client.sections.externalexpensesproject.ExternalExpensesProjectDPSection"};

    /**
     * Field index 14 of the object; the methods below reach it through getExpenseField rather than
     * directly.
     */
    private PersistentList<Expense> expenses;

    /**
     * Class-local offset of the list; getExpenseField adds 14, so 0 maps to field 14.
     */
    private static int expenseListIndex = 0;
    // Number of persistent fields declared by this class
    private static int ownFieldCount = 1;

    public ExternalExpensesProjectNode(TransactionCurrency transactionCurrency) {
        // The superclass gets a factory rather than a project, and the lambda captures the
        // currency for the project it builds.
        super((Function<ProjectNode, DefaultProject>)projectNode -> {
            return new ExternalExpensesProject(projectNode, transactionCurrency);
        });
        Transaction transaction = Transaction.current();
        // Installs an empty list before anything reads the field; the XML constructor does the
        // same before filling it.
        this.setExpenseField(new PersistentArrayList(), expenseListIndex, transaction);
        this.setSymbol(Symbol.PROJECT_16);
        this.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
    }

    public ExternalExpensesProjectNode(LNElement xmlElement) throws DecodingException {
        super(xmlElement);
        Transaction transaction = Transaction.current();
        this.setExpenseField(new PersistentArrayList(), expenseListIndex, transaction);

        // Throws NullPointerException if getChild yields null for Expenses; each Expense child
        // becomes one Expense, in document order.
        for(LNElement child : Objects.requireNonNull(xmlElement.getChild("Expenses")).getChildren("Expense")) {
            ((PersistentList<Expense>) this.getExpenseField(expenseListIndex, transaction)).add(new Expense(child));
        }
    }

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        Transaction transaction = Transaction.current();
        Map<String, Object> panelData = super.getPanelData();
        // Each stored expense becomes a container, in list order, collected into a mutable
        // ArrayList under the key that setPanelData reads back.
        panelData.put("expenseList",
                ((PersistentList<Expense>) this.getExpenseField(expenseListIndex, transaction)).stream()
                        .map(Expense::createContainer)
                        .collect(Collectors.toCollection(ArrayList::new)));
        return panelData;
    }

    @Override
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(dpSectionClassNames2);
    }

    @Override
    public void setPanelData(Map<String, Object> data) {
        Transaction transaction = Transaction.current();
        super.setPanelData(data);

        List<ExpenseContainer> dataExpenseList = (List<ExpenseContainer>)data.get("expenseList");
        // Must run before the removal below, since it compares the stored expenses without an
        // external ID with the incoming list: true if any has no equal container there, i.e. one
        // was deleted or edited.
        boolean newContainerModelData = ((PersistentList<Expense>) this.getExpenseField(expenseListIndex, transaction)).stream()
                .filter(e -> e.externalId().isNIL())
                .map(Expense::createContainer)
                .anyMatch(e -> !dataExpenseList.contains(e));
        // Set only when nothing changed so far, then decremented per incoming expense without an
        // external ID: stored A,B with incoming A,B,C runs 2,1,0,-1 and going below zero marks an
        // addition, while incoming A alone ends at 1, which marks a deletion.
        long deletedExternalExpenses = 0;
        if (!newContainerModelData) {
            deletedExternalExpenses = ((PersistentList<Expense>) this.getExpenseField(expenseListIndex, transaction)).stream()
                    .filter(e -> e.externalId().isNIL())
                    .count();
        }

        ((PersistentList<Expense>) this.getExpenseField(expenseListIndex, transaction)).removeIf(it -> it.externalId().isNIL());
        // Every expense left has an external ID; Collectors.toMap throws IllegalStateException if
        // two share one. The list is then cleared and rebuilt in incoming order.
        Map<Data, Expense> externalExpenses = ((PersistentList<Expense>) this.getExpenseField(expenseListIndex, transaction)).stream()
                .collect(Collectors.toMap(Expense::externalId, Function.identity()));
        ((PersistentList<Expense>) this.getExpenseField(expenseListIndex, transaction)).clear();

        for (ExpenseContainer container : dataExpenseList) {
            if (container.externalId().isNIL()) {
                ((PersistentList<Expense>) this.getExpenseField(expenseListIndex, transaction)).add(new Expense(container));
                // Once a change is known the && short-circuits, so the counter is no longer
                // decremented.
                if (!newContainerModelData && --deletedExternalExpenses < 0) {
                    newContainerModelData = true;
                }
                continue;
            }

            // Rejects an external ID the node did not hold, and also one given twice, since each
            // match is removed from the map.
            if (!externalExpenses.containsKey(container.externalId())) {
                throw new IllegalArgumentException("External expenses must not be added!");
            }

            Expense external = externalExpenses.remove(container.externalId());
            ((PersistentList<Expense>) this.getExpenseField(expenseListIndex, transaction)).add(external);

            // Once any change is known, billable is copied onto every later external expense, not
            // only where it differs.
            if (newContainerModelData || !external.billable().equals(container.billable())) {
                external.billable(container.billable());
                newContainerModelData = true;
            }
        }

        // Change event 1072 when anything changed, or when the counter is still above zero because
        // fewer expenses without an external ID came back than were stored.
        if (newContainerModelData || deletedExternalExpenses > 0) {
            ChangeEventService.get().create(this, this, 1072, new ChangeEventParameter[0]);
        }

        // External expenses missing from the incoming list are not re-added, since the list was
        // cleared, and raise change event 1073 instead.
        if (!externalExpenses.isEmpty()) {
            ChangeEventService.get().create(this, this, 1073, new ChangeEventParameter[0]);
        }

    }


    @NotNull
    public List<Expense> expenses() {
        Transaction transaction = Transaction.current();
        return Collections.unmodifiableList((PersistentList<Expense>) this.getExpenseField(expenseListIndex, transaction));
    }

    @Override
    public ExternalExpensesProject getProject() {
        return (ExternalExpensesProject) super.getProject();
    }

    @Override
    protected HierarchyElement newInstance(CopyContext context) {
        // The copy is built with the currency constructor, which starts it with its own empty
        // expense list.
        return new ExternalExpensesProjectNode(this.getProject().getTransactionCurrency());
    }

    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() {
        return AddableChildrenConfig.empty();
    }

    @Override
    protected void configureNode(@NotNull CopyContext context, @NotNull Node newNode) {
    }

    @Override
    protected void fillXMLElement2(LNElement parent) {
        // Writes the layout the XML constructor reads: after the superclass content, one Expenses
        // element with an Expense child per stored expense, in list order.
        Transaction transaction = Transaction.current();
        super.fillXMLElement2(parent);
        LNElement expenses = new LNElement("Expenses");

        for (Expense expense : (PersistentList<Expense>) this.getExpenseField(expenseListIndex, transaction)) {
            expenses.addChild(expense.toXMLElement("Expense"));
        }

        parent.addChild(expenses);
    }

    public void replaceExpenses(List<Expense> expenses) {
        Transaction transaction = Transaction.current();
        // Replaces the whole field value through the change manager instead of editing the
        // existing list.
        this.setExpenseField(new PersistentArrayList(expenses), expenseListIndex, transaction);
        this.scheduleModelEditEvent();
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.EXTERNAL_EXPENSES_PROJECT_NODE;
    }

    @Override
    protected ExternalExpensesProject createProject(LNElement xmlElement) {
        return new ExternalExpensesProject(this, xmlElement);
    }

    // Field indices below 14 belong to the superclass
    @Override
    public Object _ln_getFieldValue(int index) {
        // Index 14 is the only own field, which is why the count below is 15.
        if (index < 14) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 14) {
            case 0:
                return expenses;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 14) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 14) {
            case 0:
                expenses = (PersistentList) value;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount() {
        return 15;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 14) {
            return super._ln_getFieldName(index);
        }
        switch (index - 14) {
            case 0:
                return "expenses";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 14) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 14) {
            case 0:
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    private Object getExpenseField(int index, Transaction transaction) {
        // Turns the class-local index into the object's field index by adding 14, so
        // expenseListIndex 0 reaches the field served by _ln_getFieldValue.
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 14, transaction);
    }

    private void setExpenseField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 14, value, transaction);
    }

    private Object readSwapField(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * These only hand the element to the superclass, without the expense-list setup done by the
     * other constructors.
     */
    public ExternalExpensesProjectNode(LogConstructorElement element) {
        super(element);
    }

    public ExternalExpensesProjectNode(InstanceConstructorElement element) {
        super(element);
    }
}
