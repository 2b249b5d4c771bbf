package com.calnolio.summa.client.sections.journal;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.List;

/**
 * Supplies tree structure, cell data, formats and detail panel configuration to a
 * JournalTreeViewModel.
 */
public interface JournalTreeViewModelDelegate {

    /**
     * Returns the currently available detail panel section classes on the current object node.
     * 
     * @param currentObjectNode
     *            The object node which is currently selected in the explorer.
     * @return the currently available detail panel section classes
     */
    List<Class<? extends DPSection>> getCurrentDPSectionClassList(IdentifiableView currentObjectNode);

    /**
     * Configures the detail panel section model with the current parameters.
     * 
     * @param model
     *            the detail panel section model
     * @param isEditable
     *            is detail panel editable
     */
    void configureDPSectionModel(DPSectionModel model, boolean isEditable);

    /**
     * Links the delegate back to the view model that uses it.
     */
    void setOwner(JournalTreeViewModel journalTreeViewModel);

    void update(FinancialAreaTreeDataNode financialArea, TimeLevelTreeDataNode timeLevel);

    TimeLevelTreeDataNode getTimeLevel();

    FinancialAreaTreeDataNode getFinancialArea();

    /**
     * Callers read the root and its children only when this returns true.
     */
    boolean isModelLoaded();

    void sectionSelected();

    void sectionDeselected();

    TreeDataNode getRoot();

    boolean isRootVisible();

    /**
     * Index, count and position must use the same child set. A filtering implementation applies
     * its filter in all three.
     */
    Object getChild(Object parent, int index);

    int getChildCount(Object parent);

    /**
     * Returns -1 when the child is not among the children counted by getChildCount.
     */
    int getIndexOfChild(Object parent, Object child);

    Object getParent(Object node);

    Object getDataItem(Object node, int column);

    LNTableCellType getCellType(Object node, int column);

    void setDataItem(Object node, Object value);

    int getColumnCount();

    LNCellFormat getCellFormat(Object node, int column);

    TreeDataNode getNodeToExpandOnJournalChange();
}
