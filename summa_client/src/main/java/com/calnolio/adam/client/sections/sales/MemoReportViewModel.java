/*
 * Shows memos in a one-level explorer tree-table whose hidden root has the loaded memos as its
 * children, and fetches those memos from the memo servlet using a user-chosen filter.
 * MemoReportSection creates the view model, and the view model creates the toolbar. The toolbar's
 * change-filter button passes the dialog's result to setFilter, which stores it, updates the
 * filter label and calls refresh. refresh reloads the sorted memos and fires a total reset. Until
 * a filter is set the list stays empty and the server is not called.
 */
package com.calnolio.adam.client.sections.sales;

import com.calnolio.adam.shared.MemoContainer;
import com.calnolio.adam.shared.MemoFilterContainer;
import com.calnolio.adam.shared.communication.servlet.imdb.MemoServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.EDSContext;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerViewModel;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.locale.UILocaleNameSupport;
import com.calnolio.lisa.util.Colors;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_locale.BaseLocaleManager;
import ln.ui_x.dialog.result.ResultMap;

public class MemoReportViewModel extends AbstractExplorerViewModel
{
    /**
     * One static root is shared by every instance. getParent compares against it by identity,
     * while getChildCount and isLeaf use equals.
     */
    private static Object rootItem = new IdentifiableView((NameData) Name.valueOf("Alle Memos"), null);

    /**
     * Stays null until setFilter is first called, and loadMemos treats null as "load nothing".
     */
    private MemoFilterContainer filter;
    
    /**
     * Starts as the immutable empty list. loadMemos replaces it with a new list rather than
     * changing it in place.
     */
    private List memos = Collections.EMPTY_LIST;
    private MemoToolBar toolBar;
    
    /**
     * Private, so only MemoReportSection builds it. The toolbar's constructor reads getContext()
     * from this model, which works because super has already stored the explorer context.
     */
    private MemoReportViewModel(DefaultExplorerDetailSection explorerDetailSection)
    {
        super(rootItem, explorerDetailSection.getExplorerContext());
        this.toolBar = new MemoToolBar(explorerDetailSection);
    }

    public void sectionSelected()
    {

    }

    public void sectionDeselected()
    {

    }

    public Object getChild(Object parent, int index)
    {
        // The parent is ignored because only the root has children (see getChildCount), so the
        // index always refers to memos.
        return memos.get(index);
    }

    public int getChildCount(Object parent)
    {
        // Every node other than the root reports zero children.
        if (parent.equals(rootItem)) return memos.size();
        else return 0;
    }

    public int getIndexOfChild(Object parent, Object child)
    {
        // MemoItem.equals compares containers, so a new wrapper around an equal container is still
        // found. An unknown child gives -1.
        return memos.indexOf(child);
    }

    public boolean isLeaf(Object node)
    {
        // The root counts as a leaf only while no memos are loaded.
        if (node.equals(rootItem) && !memos.isEmpty()) return false;
        return true;
    }

    public Object getParent(Object node)
    {
        // Every node except the root has the root as its parent.
        if (node == rootItem) return null;
        else return rootItem;
    }

    public Object getDataItem(Object node, int column)
    {
        // The root, or any other non-memo node, is returned unchanged for every column.
        if (!(node instanceof MemoItem)) return node;
        
        MemoItem memoItem = (MemoItem) node;
        switch (column)
        {
            case 0:
                // Returns the item itself, so the cell shows its toString, which is the local date
                // followed by the day name.
                return memoItem;
                
            case 1:
                return memoItem.getContainer().getUser();
                
            case 2:
                // A missing company becomes an empty string, so the cell stays blank.
                if (memoItem.getContainer().getCompany() != null) return memoItem.getContainer().getCompany();
                return "";
                    
            case 3:
                if (memoItem.getContainer().getPerson() != null) return memoItem.getContainer().getPerson();
                return "";
                
            case 4:
                return memoItem.getContainer().getType();
                
            case 5:
                return memoItem.getContainer().getName();
                
            default:
                // Valid columns are 0 to 5, matching getColumnCount and getColumnLabel.
                throw new IllegalStateException("Unknown column: " + column);
        }
    }

    static class MemoItem
    {
        private MemoContainer container;
        
        MemoItem(MemoContainer memoContainer)
        {
            this.container = memoContainer;
        }
        
        public MemoContainer getContainer()
        {
            return this.container; 
        }
        
        public String toString()
        {
            // Only the local date part of the timestamp is shown, as in the memo section. It is
            // followed by three spaces and the day name.
            Date date = container.getDateAndTimeUTC().toLocalDateTime().getDate();
            // Formats the date with the base locale's data format context, then adds the display
            // form of its day name.
            String str = date.format(BaseLocaleManager.getDataFormatContext()).stringValue();
            str += "   " + DisplayDataFormatContextManager.toDisplayString(date.getDayAsText());
            return str;
        }
        
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (!(o instanceof MemoItem)) return false;
            MemoItem other = (MemoItem) o;
            // Two items are equal when their containers are equal, and two null containers also
            // count as equal.
            return container != null ? container.equals(other.container) : other.container == null;
            
        }

        public int hashCode() 
        {
            // Uses the container's hash so that it agrees with equals.
            return container != null ? container.hashCode() : 0; 
        }
    }
    
    protected boolean setDataItem(Object node, int column, Object value)
    {
        // The view never writes cell values, so every edit attempt is refused.
        return false;
    }

    public int getColumnCount()
    {
        // Must stay in step with the switch statements in getDataItem and getColumnLabel.
        return 6;
    }
    
    // *************************************************************************
    // tree / table column model

    public int getColumnLabelRowCount() 
    { 
        return 1; 
    }
    
    public Object getColumnLabel(int row, int column)
    {
        switch (column)
        {
            case 0: return UIText.DE("Datum");
            case 1: return UIText.DE("Wer?"); 
            case 2: return UIText.DE("Firma");
            case 3: return UIText.DE("Kontakt");
            case 4: return UIText.DE("Wie?");
            case 5: return UIText.DE("Und zwar?");
            // Throws for columns outside 0 to 5, in the same way getDataItem does.
            default: throw new IllegalArgumentException("Unknown column: " + column);
        }
    }
    
    public void refresh()
    {
        // The base refresh runs first, then the reload. The total reset comes last so the view
        // reads the new memo list.
        super.refresh();
        loadMemos();
        fireTreeTableTotalReset();
    }
    
    void setFilter(MemoFilterContainer filter)
    {
        // The filter must be assigned before updateFilterText, because that method reads it.
        // refresh then reloads the memos with the new filter.
        this.filter = filter;
        toolBar.updateFilterText();
        refresh();
    }
    
    private void loadMemos()
    {
        // With no filter there is no server call, and the tree shows no memos.
        if (filter == null)
        {
            memos = Collections.EMPTY_LIST;
            return;
        }

        List list;
        try
        {
            MemoServlet memoServlet = (MemoServlet) ServletAccess.get(MemoServlet.class);
            list = memoServlet.readMemos(filter);
        }
        catch (ServerAccessException ex)
        {
            // A server error is shown to the user, and loading continues with an empty list, so
            // the view is cleared and old memos are not left on screen.
            ServerAccessUIUtil.showErrorMessage(getContext(), ex);
            list = Collections.EMPTY_LIST;
        }
        
        // Sorts the returned list in place by the containers' natural order, so the table rows
        // follow that order.
        Collections.sort(list);
        // Each container is wrapped in a MemoItem, which supplies the date text for column 0 and
        // equality based on the container.
        memos = new ArrayList(list.size());
        for (Iterator i = list.iterator(); i.hasNext();)
        {
            MemoContainer mc = (MemoContainer) i.next();
            memos.add(new MemoItem(mc));
        }         
    }
        
    // *************************************************************************
    // sub classes

    public static class MemoReportSection extends DefaultExplorerDetailSection
    {
        private MemoReportViewModel viewModel;

        MemoReportSection(SectionGeneratorConfig config)
        {
            super(config, new UILocaleNameSupport(UIName.DE("Memos")));
            this.viewModel = new MemoReportViewModel(this);
            // The same object serves as both the view model and the control model.
            getExplorer().setViewModel(viewModel);
            getExplorer().setControlModel(viewModel);
            getExplorer().setFormatModel(new MemoReportFormatModel());
            // The toolbar was created in the view model's constructor and is reused here.
            setToolBar(viewModel.toolBar);
            // The root stays hidden, so the memos appear as top-level rows.
            getExplorer().setRootVisible(false);
            setKey("memos");
        }        
        
        public MemoReportViewModel getViewModel()
        {
            return this.viewModel;
        }
    }    
    
    private class MemoToolBar extends ExplorerDetailSectionToolBar implements ActionListener
    {
        private LNLabel filterLabel = LNLabel.createCaption(UIText.DE("Filter:"));
        private LNLabel filterTextLabel = new LNLabel(UIText.DE("FilterText"));
        private LNButton refreshButton = LNButton.createToolbarButton(UIText.DE("Aktualisieren"), Symbol.REFRESH_16, Text.NIL);
        private LNButton changeFilterButton = LNButton.createToolbarButton(UIText.DE("Filter ändern"), Symbol.FILTER_16, Text.NIL);
        
        /**
         * Name of the only group, which holds the filter caption, the filter text, and the refresh
         * and change-filter buttons.
         */
        private static final String standardGroupName = "standardGroup";
        
        MemoToolBar(DefaultExplorerDetailSection explorerDetailSection)
        {
            super(explorerDetailSection);
            
            this.filterLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
            this.filterTextLabel.setForeground(Colors.get(50));
            this.refreshButton.addActionListener(this);
            this.changeFilterButton.addActionListener(this);
            
            UIScaleContext uiScaleContext = getUIScaleContext();
            ToolBarGroup standardGroup = newGroup(standardGroupName);
            standardGroup.add(filterLabel);
            standardGroup.addDefaultGap(uiScaleContext);
            standardGroup.add(filterTextLabel);     
            standardGroup.addDefaultGap(uiScaleContext);
            standardGroup.add(refreshButton);
            standardGroup.addDefaultGap(uiScaleContext);
            standardGroup.add(changeFilterButton);

            // The toolbar uses the same UI context as the outer view model.
            setUiContext(MemoReportViewModel.this.getContext());
        }

        void updateFilterText()
        {
            // Reads the outer model's filter, so it must run only after a filter has been
            // assigned, as it does in setFilter.
            filterTextLabel.setText(Text.safeValueOf(filter.toString()));
        }
        
        public void actionPerformed(ActionEvent actionEvent)
        {            
            if (actionEvent.getSource() == refreshButton)
            {
                // Refresh happens only when the context is an EDSContext. In any other context the
                // button does nothing.
                if (MemoReportViewModel.this.getContext() instanceof EDSContext)
                {
                    EDSContext edsContext = (EDSContext) MemoReportViewModel.this.getContext();
                    edsContext.getDefaultExplorerDetailSection().refresh();
                }                
            }
            else if (actionEvent.getSource() == changeFilterButton)
            {                
                // The current filter is passed to the dialog, which may be null on the first use.
                ResultMap result = MemoFilterDialog.showDialog(MemoReportViewModel.this.getContext().getUiContainer().getXWindow(), MemoReportViewModel.this.getContext(), filter);
                // Cancelling leaves the current filter and the loaded memos as they were.
                if (result.wasDialogCanceled()) return;
                // The chosen filter is read from the dialog result under the key "filter".
                MemoFilterContainer memoFilter = (MemoFilterContainer) result.get("filter");                
                MemoReportViewModel.this.setFilter(memoFilter);
            }
        }
    }
}
