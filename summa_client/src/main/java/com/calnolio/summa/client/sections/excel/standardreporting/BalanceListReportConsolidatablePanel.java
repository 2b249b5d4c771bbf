/*
 * Shows a tree table of organisation elements in which accounting areas and consolidation areas
 * are ticked for a balance list report, each with an optional display currency. The tree model
 * reads and writes the container's consolidatable set and its per-element currency map directly,
 * so the container holds all selection state. The format model supplies a check box for column 1
 * and a currency combo for column 2, and gives folders neither. The currency column exists only
 * while more than one display currency is available. initGUI lays out the widgets and installs the
 * editors, and the two links walk the whole tree and tick every matching node.
 */
package com.calnolio.summa.client.sections.excel.standardreporting;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.excel.standardreporting.BalanceListReportContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.AccountingAreaReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.ConsolidationAreaReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import ln.base_data.i18n.UIText;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public final class BalanceListReportConsolidatablePanel
{
    /**
     * getCellType returns this type for column 1 of every node, so in the select-all walks this
     * test always passes and the instanceof check does the filtering.
     */
    private final static LNTableCellType booleanCellType = LNTableCellType.BOOLEAN_CELL_TYPE;

    /**
     * Returned for column 1 of selectable nodes; initGUI gives it the shared check box editor and
     * renderer.
     */
    private final LNCellFormat accountCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
    /**
     * Returned for column 2 of selectable nodes; its editor is replaced each time getCellFormat
     * asks for that column.
     */
    private final LNCellFormat currencyCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();

    private final FormPanel panel;
    /**
     * Declared with the interface type but always a ConsolidatableTreeModel, which is why the
     * select methods cast it.
     */
    private final LNTreeTableModel treeModel = new ConsolidatableTreeModel();
    private final LNTreeTable treeTable = new LNTreeTable( this.treeModel, new ConsolidatableFormat() );
    private final LNHyperlink selectAllAccountsLink = new LNHyperlink( UIText.DE( "Alle Buchungskreise wählen" ) );
    private final LNHyperlink selectAllConsolidationsLink = new LNHyperlink( UIText.DE( "Alle Konsolidierungskreise wählen" ) );

    private final BalanceListReportContainer container;


    BalanceListReportConsolidatablePanel( BalanceListReportContainer container )
    {
        // The title mentions consolidation areas only when FC2 is enabled, matching the visibility
        // of the second link below.
        this.panel = new FormPanel( ConsolidatableElementClientUtil.isFC2Enabled() ? UIText.DE( "Buchungskreise und Konsolidierungskreise" )
                                                                                   : UIText.DE( "Buchungskreise" ), true );
        this.container = container;
    }


    public void initGUI()
    {
        this.treeTable.setRootVisible( false );
        this.treeTable.setAddCPMenuItems( false );
        this.treeTable.setPreferredSize( new Dimension( 300, 200 ) );
        this.treeTable.setMinimumSize( new Dimension( 10, 10 ) );
        this.panel.add( 0, 0, this.treeTable, FormPanel.BOTH_FILL );
        this.panel.add( 0, 1, this.selectAllAccountsLink, FormPanel.CENTER );
        this.panel.add( 0, 2, this.selectAllConsolidationsLink, FormPanel.CENTER );
        this.panel.addColToFillIfSpaceAvailable( 0 );
        this.panel.addRowToFillIfSpaceAvailable( 0 );
        // The table row takes spare height but can shrink to 20, so the two links below it stay
        // visible.
        this.panel.setRowToCrunchIfNecessary( 0, 20 );

        this.selectAllAccountsLink.addActionListener( e -> selectAllAccounts() );
        this.selectAllConsolidationsLink.addActionListener( e -> selectAllConsolidations() );

        if( !ConsolidatableElementClientUtil.isFC2Enabled() )
        {
            // Without FC2 there is nothing to select in bulk for consolidation areas, so that link
            // is hidden.
            this.selectAllConsolidationsLink.setVisible( false );
        }

        // One check box serves as both editor and renderer for every column-1 cell.
        LNCheckBox checkBox = new LNCheckBox();
        this.accountCellFormat.setCellEditor( checkBox );
        this.accountCellFormat.setCellRenderer( checkBox.getCellRenderer() );
        this.accountCellFormat.setMarginBackground( this.accountCellFormat.getBackground() );
        this.currencyCellFormat.setMarginBackground( this.currencyCellFormat.getBackground() );

        // Deferred to the event queue so expansion runs after the current setup has finished.
        SwingUtilities.invokeLater( this::expandConsolidatableParents );
    }


    /**
     * Preselects the view config's first enabled consolidatable. If the filtered model has no node
     * for its OID, or the node is a folder, the set is left unchanged.
     */
    void addFirstEnabledConsolidatable( ClarkAppFrameViewConfig viewConfig )
    {
        IdentifiableView firstSKC = viewConfig.getFirstEnabledConsolidatable();

        OrganisationElementTreeDataNode oeTDN = DimensionAccess.getInstance()
                                                               .getFilteredOrganisationElementDataModel()
                                                               .getTreeDataNodeForOID( firstSKC.getObjectID() );

        if( isSelectableOrganisationElement( oeTDN ) )
        {
            container.getConsolidatableSet()
                     .add( oeTDN );
        }
    }

    @NotNull
    FormPanel getPanel()
    {
        return panel;
    }


    /**
     * Builds the full currency list on every call; with exactly one display currency the result is
     * false and the table shows only two columns.
     */
    private boolean hasMultipleDisplayCurrencies()
    {
        return IteratorUtil.buildList( CurrencyClientUtil.getDisplayCurrencyIterator( false ) )
                           .size() > 1;
    }


    private void selectAllAccounts()
    {
        // Notifies the table after all nodes are set so the check boxes redraw once.
        selectAccountNodes( this.treeModel.getRoot() );
        ( (ConsolidatableTreeModel)this.treeModel ).fireTreeTableDataChanged();
    }


    /**
     * Depth-first over the whole subtree. The walk recurses into every child, including folders,
     * so accounting areas nested under folders are reached too.
     */
    private void selectAccountNodes( Object node )
    {
        for( int i = 0; i < this.treeModel.getChildCount( node ); i++ )
        {
            Object child = this.treeModel.getChild( node, i );
            if( booleanCellType.equals( this.treeModel.getCellType( child, 1 ) ) && child instanceof AccountingAreaReferenceTreeDataNode )
            {
                ( (ConsolidatableTreeModel)this.treeModel ).setDataItem( child, 1, Boolean.TRUE );
            }

            selectAccountNodes( child );
        }
    }


    private void selectAllConsolidations()
    {
        selectConsolidationNodes( this.treeModel.getRoot() );
        ( (ConsolidatableTreeModel)this.treeModel ).fireTreeTableDataChanged();
    }


    /**
     * Same walk as selectAccountNodes, but it ticks consolidation areas only.
     */
    private void selectConsolidationNodes( Object node )
    {
        for( int i = 0; i < this.treeModel.getChildCount( node ); i++ )
        {
            Object child = this.treeModel.getChild( node, i );
            if( booleanCellType.equals( this.treeModel.getCellType( child, 1 ) ) && child instanceof ConsolidationAreaReferenceTreeDataNode )
            {
                ( (ConsolidatableTreeModel)this.treeModel ).setDataItem( child, 1, Boolean.TRUE );
            }

            selectConsolidationNodes( child );
        }
    }


    /**
     * Starts from the paths already expanded so nothing collapses, then adds the parent path of
     * each selected element. An element whose path has no parent (the path holds one node) adds
     * nothing.
     */
    private void expandConsolidatableParents()
    {
        Iterator<IdentifiableView> iterator = this.container.getConsolidatableSet()
                                                            .iterator();

        TreePath[] oldExpandedNodes = this.treeTable.getExpandedNodes();
        List<TreePath> newExpandedNodes = new ArrayList<TreePath>();
        Collections.addAll( newExpandedNodes, oldExpandedNodes );

        while( iterator.hasNext() )
        {
            IdentifiableView next = iterator.next();
            TreePath treePath = this.treeTable.getTreePath( next );
            TreePath parentPath = treePath.getParentPath();

            if( parentPath != null )
            {
                newExpandedNodes.add( parentPath );
            }
        }

        TreePath[] expandedNodesArray = newExpandedNodes.toArray( new TreePath[0] );
        // Duplicate paths may be in the array when several selected elements share a parent.
        this.treeTable.setExpandedNodes( expandedNodesArray );
    }


    /**
     * A node is selectable when it exists and is not backed by the persistent organisation folder
     * class; folders therefore get neither a check box nor a currency.
     */
    private boolean isSelectableOrganisationElement( IdentifiableView oeTDN )
    {
        return null != oeTDN && !Util.equals( oeTDN.getDelegateClass(),
                                              "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationFolder" );
    }

    /**
     * Column 0 takes all extra width (weight 1), while columns 1 and 2 stay at fixed widths of 22
     * and 60.
     */
    private class ConsolidatableFormat extends NodeFormatModel
    {
        private ConsolidatableFormat()
        {
            super();
            setColumnAdjustingWeight( 0, 1d );
            setColumnAdjustingWeight( 1, 0d );
            setColumnAdjustingWeight( 2, 0d );
            setColumnWidth( 1, 22 );
            setColumnWidth( 2, 60 );
        }

        @Override
        public LNCellFormat getCellFormat( Object node, int columnModelIndex, boolean hasFocus )
        {
            // A null format for non-selectable nodes leaves folder cells without an editor.
            if( columnModelIndex == 1 )
            {
                if( isSelectableOrganisationElement( (IdentifiableView)node ) )
                {
                    return accountCellFormat;
                }
                else
                {
                    return null;
                }
            }
            else if( columnModelIndex == 2 )
            {
                if( isSelectableOrganisationElement( (IdentifiableView)node ) )
                {
                    LNCellFormat f = currencyCellFormat;
                    // A new combo and model are built on every call, so the list follows the
                    // current display currencies. Every selectable node gets the same format
                    // object with the editor just set.
                    ListSelectionField combo = new ListSelectionField();
                    DefaultLNComboBoxModel displayCurrencyModel = new DefaultLNComboBoxModel( IteratorUtil.buildList( CurrencyClientUtil.getDisplayCurrencyIterator( false ) ) );
                    combo.setModel( displayCurrencyModel );
                    f.setCellEditor( combo );
                    return f;
                }
                else
                {
                    return null;
                }
            }
            else
            {
                return super.getCellFormat( node, columnModelIndex, hasFocus );
            }
        }
    }


    /**
     * Tree over the root of the filtered organisation element model. Navigation delegates to
     * TreeDataNode, and cell values map to the container's set and currency map.
     */
    private class ConsolidatableTreeModel extends AbstractLNTreeTableViewModel
    {
        ConsolidatableTreeModel()
        {
            super( DimensionAccess.getInstance()
                                  .getFilteredOrganisationElementDataModel()
                                  .getRoot() );
        }

        /**
         * Column 1: TRUE adds the node to the set, while FALSE or null removes it, and any other
         * value is rejected. Column 2 is accepted only while several currencies exist, and stores
         * the chosen currency's OID under the element's OID. The method returns true only when the
         * value was applied.
         */
        protected boolean setDataItem( Object node, int column, Object value )
        {
            if( !( node instanceof IdentifiableView ) )
            {
                return false;
            }
            if( column == 1 )
            {
                if( value instanceof Boolean )
                {
                    if( (Boolean)value )
                    {
                        container.getConsolidatableSet()
                                 .add( (IdentifiableView)node );
                    }
                    else
                    {
                        container.getConsolidatableSet()
                                 .remove( node );
                    }
                    return true;
                }
                else if( value == null )
                {
                    container.getConsolidatableSet()
                             .remove( node );
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else if( column == 2 && hasMultipleDisplayCurrencies() )
            {
                if( value instanceof DisplayCurrencyTreeDataNode )
                {
                    DisplayCurrencyTreeDataNode displayCurrencyTDN = (DisplayCurrencyTreeDataNode)value;
                    container.setDisplayCurrencyOIDForConsolidatable( displayCurrencyTDN.getObjectID(),
                                                                      ( (IdentifiableView)node ).getObjectID() );
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }

        }

        /**
         * Navigation methods assume every node is a TreeDataNode; a node of another type fails the
         * cast.
         */
        public Object getParent( Object node )
        {
            return ( (TreeDataNode)node ).getParent();
        }


        public Object getChild( Object node, int index )
        {
            return ( (TreeDataNode)node ).getChild( index );
        }


        public int getChildCount( Object node )
        {
            return ( (TreeDataNode)node ).getChildCount();
        }


        public int getIndexOfChild( Object parent, Object child )
        {
            return ( (TreeDataNode)parent ).getIndexOfChild( (TreeDataNode)child );
        }


        public boolean isLeaf( Object node )
        {
            // Leafness depends only on the current child count, so an element with no children
            // shows as a leaf.
            return getChildCount( node ) == 0;
        }


        /**
         * Column 0 returns the node itself for the name cell. Column 1 returns membership in the
         * set as a Boolean, or null for folders. Column 2 returns the currency node for the
         * element.
         */
        public Object getDataItem( Object node, int columnModelIndex )
        {
            if( columnModelIndex == 0 )
            {
                return node;
            }
            OrganisationElementTreeDataNode oeTDN = (OrganisationElementTreeDataNode)node;
            if( columnModelIndex == 1 )
            {

                if( isSelectableOrganisationElement( oeTDN ) )
                {
                    return container.getConsolidatableSet()
                                    .contains( node ) ? Boolean.TRUE : Boolean.FALSE;
                }
                else
                {
                    return null;
                }
            }
            else if( columnModelIndex == 2 && hasMultipleDisplayCurrencies() )
            {
                if( isSelectableOrganisationElement( oeTDN ) )
                {
                    Long displayCurrencyOID = container.getDisplayCurrencyOIDForConsolidatable( oeTDN.getObjectID() );
                    DisplayCurrencyTreeDataNode displayCurrencyTDN;
                    // With no stored choice, the element's default transaction currency decides.
                    // For example, an area whose transaction currency maps to display currency OID
                    // 7 shows the display currency found for 7.
                    if( displayCurrencyOID == null )
                    {
                        displayCurrencyTDN = CurrencyClientUtil.findDisplayCurrency( CurrencyClientUtil.findTransactionCurrency( oeTDN.getDefaultTransactionCurrencyOID() )
                                                                                                       .getDisplayCurrencyOID() );
                    }
                    else
                    {
                        displayCurrencyTDN = CurrencyClientUtil.findDisplayCurrency( displayCurrencyOID );
                    }
                    return displayCurrencyTDN;
                }
                else
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
        }

        public int getColumnCount()
        {
            // The currency column is added only when there is more than one display currency, for
            // example two columns with a single currency.
            return hasMultipleDisplayCurrencies() ? 3 : 2;
        }

        public int getColumnLabelRowCount()
        {
            // No label rows, so the table has no header.
            return 0;
        }

        public Object getColumnLabel( int row, int column )
        {
            return null;
        }


        @Override
        public LNTableCellType getCellType( Object node, int columnModelIndex )
        {
            if( columnModelIndex == 1 )
            {
                // Every node reports a boolean cell in column 1; folders are kept from editing by
                // getCellFormat returning null.
                return LNTableCellType.BOOLEAN_CELL_TYPE;
            }
            else
            {
                return super.getCellType( node, columnModelIndex );
            }
        }

    }
}
