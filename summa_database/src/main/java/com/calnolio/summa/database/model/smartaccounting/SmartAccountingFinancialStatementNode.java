/*
 * Represents one financial statement in a Smart Accounting tree, bound to a month range inherited
 * from its time-level-dependent superclass. It restricts which child node types may be added,
 * names the shared validator that checks pastes, and supplies a fixed German type label, node ID
 * and change-event category. When report data is gathered, it adds a table of its children to the
 * translation map. The LNElement and month-range constructors call handleDomainID, while the log
 * and instance constructors only call the superclass.
 */
package com.calnolio.summa.database.model.smartaccounting;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.tree.PasteValidator;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.JournalDependantPasteValidator;
import com.calnolio.summa.database.model.multidimensional.SmartAccountingStatementMultidimensionalTreeNode;
import com.calnolio.summa.database.model.multidimensional.SmartAccountingStatementTimeLevelDependentMultidimensionalTreeNode;
import com.calnolio.summa.shared.NodeIDs;

import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Financial statement node in a Smart Accounting tree.
 */
public class SmartAccountingFinancialStatementNode extends SmartAccountingStatementTimeLevelDependentMultidimensionalTreeNode implements DefaultObjectGraphMember
{
    @Override
    protected void setParent(@Nullable HierarchyElement parent)
    {
        super.setParent(parent);
    }

    @Override
    protected PasteValidator getPasteValidator()
    {
        // Pasting is checked by a shared constant validator, so every instance uses the same rule
        // and the node keeps no validator state.
        return JournalDependantPasteValidator.ENSURE_MULTIDIMENSIONAL_TREE;
    }

    @Override
    @NotNull
    protected UIText getType()
    {
        return UIText.DE("Einzelabschluss");
    }

    @Override
    public NodeID getNodeID()
    {
        return NodeIDs.FAST_CLOSE_FINANCIAL_STATEMENT_NODE;
    }

    @Override
    protected void addAdditionalData(Map<String, Object> translations)
    {
        // Super runs first, so if it already put an "elementTable" entry, Map.put replaces it with
        // this node's own children report.
        super.addAdditionalData(translations);
        translations.put("elementTable", AbstractFolder.createFolderElementsReport(getChildren().iterator()));
    }

    @Override
    protected SmartAccountingStatementMultidimensionalTreeNode newInstanceOfYourself(CopyContext copyContext)
    {
        // Only the month range is carried into the copy, and copyContext is not used here; the
        // range constructor also calls handleDomainID for the new instance.
        return new SmartAccountingFinancialStatementNode(getMonthRange());
    }

    @Override
    protected AddableChildrenConfig getAddableChildrenConfig()
    {
        // Four child types are allowed, two listed through the Summa NodeIDs and two through the
        // workspace NodeIDs; this node's own ID is absent, so one financial statement cannot hold
        // another.
        return AddableChildrenConfig.of(new NodeID[]{
                                        NodeIDs.APP_NODE,                                                        // Jobs
                                        NodeIDs.MULTIDIMENSIONAL_TASKABLE_FOLDER,                                        // Aufgabenmappen
                                        com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
                                        com.calnolio.sarah.shared.workspace.NodeIDs.FILE});
    }

    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames()
    {
        // Builds the info from the static class-name array each time it is called.
        return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
    }


    // Creation
    public SmartAccountingFinancialStatementNode(@NotNull final NameData name, @NotNull final MonthRange range, boolean job)
    {
        // Chains to the range constructor first, so the superclass and domain ID are set before
        // the name, flag and symbol are applied.
        this(range);
        setName(name);
        // The job argument is stored as the continue-on-error flag.
        setContinueExecutionOnError(job);
        setSymbol(Symbol.FOLDER_2_16);
        handleDomainID();
    }


    // Change Events
    public short getChangeEventCategoryID()
    {
        // Every instance reports the same category, regardless of its state.
        return 155;
    }


    // Construction
    public SmartAccountingFinancialStatementNode(LNElement element)
    {
        super(element);
        // Nodes rebuilt from XML also call handleDomainID, unlike the log and instance
        // constructors below.
        handleDomainID();
    }


    public SmartAccountingFinancialStatementNode(final MonthRange range)
    {
        super(range);
        handleDomainID();
    }

    public SmartAccountingFinancialStatementNode(LogConstructorElement element)
    {
        super(element);
    }

    public SmartAccountingFinancialStatementNode(InstanceConstructorElement element)
    {
        super(element);
    }
    
    
    /**
     * Class name of the DP section shown for this node.
     */
    private static String[] dpSectionClassNames = {"com.calnolio.summa.client.sections.smartaccounting.SmartAccountingFinancialStatementNodeDPSection"};

    private static int reserved = 0;

}
