package com.calnolio.summa.client.sections.counterbooking;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.automaticbooking.CounterBookingRulesSectionUtil;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerMapWrapper;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.NoBookingRulesDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;

import java.awt.Color;

/**
 * Handles cell formats and cell type for the Counter Booking Rules explorer.
 *
 */
final class CounterBookingCellFormatter {

    /**
     * Shared by all formatter instances; only column 1 uses it.
     */
    private static final LNTableCellType cellType = new LNTableCellType("CounterBookingCellType");

    /**
     * Each format is a clone, so setting colours and fonts below leaves the shared factory format
     * unchanged.
     */
    private final LNCellFormat redTextFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    private final LNCellFormat blueBackgroundFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

    /** Same as {@link #blueBackgroundFormat} but bold. */
    private final LNCellFormat boldBlueFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

    private final LNCellFormat darkGreyFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

    private final LNCellFormat counterBookingRedFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    private final LNCellFormat blackFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

    /** Same as {@link #blackFormat} but bold. */
    private final LNCellFormat boldBlackFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

    /** Dark grey text, used when all children of a node are configured. */
    private final LNCellFormat darkGreyBoldFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

    private final RulesDataSource dataSource;

    /**
     * Creates an instance.
     *
     * @param dataSource source for rule data.
     */
    CounterBookingCellFormatter(final RulesDataSource dataSource) {
        this.dataSource = dataSource;
        initFormats();
    }

    /**
     * Returns a format for the cell under the specified node/column.
     *
     * @param node node from the tree-table.
     * @param column a column index.
     * @return the format.
     */
    LNCellFormat getFormat(final Object node, final int column) {
        final LNCellFormat format = chooseFormat(node, column);

        // The returned format is one of the shared instances of this formatter, so this applies to
        // every cell using it. Callers must not change it per cell.
        format.setCellEditor(null);

        return format;
    }

    /**
     * Returns the cell type for the specified column.
     *
     * @param column a column index.
     * @return the type or <code>null</code>.
     */
    LNTableCellType getCellType(final int column) {
        // Other columns return null and keep the default cell type.
        if (column == 1) {
            return cellType;
        }

        return null;
    }

    private LNCellFormat chooseFormat(final Object node, final int column) {
        LNCellFormat cellFormat = null;

        /* Check if we are in the surrounding ledgers or on an untyped node. */
        if (isInSurroundingLedger(node) || isUntyped(node)) {
            /* a): Blue background, counter-booking rules may or may not be set. */
            final CounterBookingContainerMapWrapper containerWrapper = dataSource.getCounterBookingRulesDataContainer((TreeDataNode) node);

            // Having no wrapper and having only no-booking rules are both shown as not configured.
            if ((containerWrapper == null) || containerWrapper.isOnlyNoBookingRulesDataContainer()) {
                cellFormat = blueBackgroundFormat;

            } else {
                /* b.1): Blue background and bold text, counter-booking rule configured. */
                cellFormat = boldBlueFormat;
            }

        } else {
            /* b): Configured counter-booking rules. */
            final CounterBookingContainerMapWrapper containerWrapper = dataSource.getCounterBookingRulesDataContainer((TreeDataNode) node);
            // The value type comes from the node itself, so the node must also be an
            // IdentifiableView.
            final CounterBookingContainerValueType valueType = CounterBookingRulesSectionUtil.getCounterBookingContainerValueType((IdentifiableView) node);
            // With no wrapper the node has no own rule, and the associated-rule branch below
            // decides.
            final CounterBookingRulesDataContainer container = (containerWrapper == null) ? null : containerWrapper.getCounterBookingRulesDataContainer(valueType);

            if (container != null) {
                /* b.1): The rule is configured. But do we have a valid rule or a rule that
                 * says that we should not apply any rule?
                 */
                if (container instanceof NoBookingRulesDataContainer) {
                    /* Leave red. */
                    cellFormat = redTextFormat;

                } else {
                    /* Leave black. */
                    if (column == 0 || column == 1) {
                        cellFormat = boldBlackFormat;

                    } else {
                        cellFormat = blackFormat;
                    }
                }

            } else {
                /* b.2): No own rule, look for an associated one. */
                final CounterBookingRulesDataContainer associatedContainer = dataSource.getAssociatedContainer((TreeDataNode) node,
                        CounterBookingRulesSectionUtil.getCounterBookingContainerValueType((IdentifiableView) node));

                if (associatedContainer != null) {
                    if (associatedContainer instanceof NoBookingRulesDataContainer) {
                        // An inherited no-booking rule is shown grey when every child has its own
                        // setting. Otherwise it is shown in the counter-booking red.
                        if (dataSource.isAllChildrenConfigured((TreeDataNode) node)) {
                            cellFormat = darkGreyBoldFormat;

                        } else {
                            cellFormat = counterBookingRedFormat;
                        }

                    } else {
                        /* Associated rule: dark grey text. */
                        cellFormat = darkGreyFormat;
                    }

                } else {
                    /* b.3): No rule is defined. */
                    cellFormat = redTextFormat;
                }
            }
        }

        return cellFormat;
    }

    /**
     * Nodes that are not type owners count as typed.
     */
    private boolean isUntyped(final Object node) {
        if (node instanceof TypeOwnerTreeDataNode) {
            final TypeOwnerTreeDataNode typeOwner = (TypeOwnerTreeDataNode) node;
            return typeOwner.getType() == null;
        }

        return false;
    }

    /**
     * Returns <code>true</code> if the node is the root of one of the ledgers surrounding the
     * general ledger of the current financial area.
     */
    private boolean isInSurroundingLedger(final Object node) {
        // Only position nodes can be ledger roots.
        if (!(node instanceof PositionTreeDataNode)) {
            return false;
        }

        final PositionTreeDataNode positionNode = (PositionTreeDataNode) node;
        final long oid = positionNode.getObjectID();
        long[] surroundingLedgerOids = null;
        final PositionModelType positionModelType = StatisticsUtil.getPositionModelType(
                positionNode.getPositionModelOID());

        // Only general-ledger and sub-ledger nodes are checked; other model types return false.
        if ((positionModelType == PositionModelType.General_Ledger)

            || (positionModelType == PositionModelType.Sub_Ledger)) {

            // Read again for every cell being formatted. It needs a current financial area; a null
            // one throws here.
            surroundingLedgerOids = StatisticsUtil.readSurroundingLedgerOIDs(
                    dataSource.getCurrentFinancialArea().getGeneralLedgerOID(),
                    UIController.getInstance().getCurrentUIContainer().getUIContext());

            // Only a ledger's root node matches, not the nodes below it. Example: if the OIDs are
            // {11, 12}, the node matches only when its object ID equals the root object ID of
            // model 11 or of model 12.
            for (long surroundingLedgerOID : surroundingLedgerOids) {
                final PositionTreeDataNode root = (PositionTreeDataNode) StatisticsUtil.getPositionModel(surroundingLedgerOID).getRoot();

                if (root.getObjectID() == oid) {
                    return true;
                }
            }
        }

        return false;
    }

    /* Set up colours and fonts of the formats. */
    private void initFormats() {
        // Called once from the constructor. Formats without a colour set here keep the look of the
        // traversable-left format they were cloned from.
        redTextFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
        blueBackgroundFormat.setBackground(LNCellBackground.UNIQUE_BLUE);
        boldBlueFormat.setBackground(LNCellBackground.UNIQUE_BLUE);
        boldBlueFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        darkGreyFormat.setForeground(LookAndFeel.COLOR_BORDER_DARK_GREY);
        darkGreyBoldFormat.setForeground(LookAndFeel.COLOR_BORDER_DARK_GREY);
        darkGreyBoldFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        counterBookingRedFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_COUNTER_BOOKING_RED);
        blackFormat.setForeground(Color.black);
        boldBlackFormat.setForeground(Color.black);
        boldBlackFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
    }

    /**
     * Defines the interface of an object which provides data to a <code>CounterBookingCellFormatter</code>.
     *
     */
    interface RulesDataSource {

        /**
         * Returns <code>true</code> if all child-nodes of the specified parentNode are configured.
         *
         * @param parentNode a parent-node of one ore more child-nodes.
         * @return <code>true</code> or <code>false</code>.
         */
        boolean isAllChildrenConfigured(TreeDataNode parentNode);


        /**
         * Returns the <code>CounterBookingContainerMapWrapper</code> associated with the specified parent-node.
         *
         * @param parentNode the parent-node to get the rules for.
         * @return the wrapper or <code>null</code>.
         */
        CounterBookingContainerMapWrapper getCounterBookingRulesDataContainer(TreeDataNode parentNode);


        /**
         * Returns the rules data container associated with the specified parent-node and value-type,
         * or <code>null</code>.
         *
         * @param parentNode a parent-node of one ore more child-nodes.
         * @param valueType the value-type of the desired data container.
         * @return the object or <code>null</code>.
         */
        CounterBookingRulesDataContainer getAssociatedContainer(TreeDataNode parentNode,
            CounterBookingContainerValueType valueType);


        /**
         * Returns the currently set financial-area node.
         *
         * @return the financial-area node.
         */
        FinancialAreaTreeDataNode getCurrentFinancialArea();
    }
}
