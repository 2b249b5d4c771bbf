/*
 * Offers a toolbar button that opens a popup of four check box items, each toggling one column
 * display flag of the PeriodFormViewContext. The popup is rebuilt on every click, so its check
 * marks are read from the context at that moment, and the quarter and year items are enabled only
 * when the periodicity allows them. The four actions keep difference columns and subtotal columns
 * apart: switching an absolute or relative difference flag clears both subtotal flags, and
 * switching a subtotal flag clears both difference flags. The two flags within one group may be on
 * together.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.useractions;

import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.LNAction;
import com.calnolio.lisa.widgets.layout.PopupVerticalFlowLayout;
import com.calnolio.lisa.widgets.menu.LNCheckBoxMenuItem;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.AbstractFormButton;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;

import java.awt.event.ActionEvent;

import javax.swing.JPopupMenu;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

/**
 * Button that allows configuring which columns to show.
 */
public class ColumnConfigButton extends AbstractFormButton {

    /**
     * Creates a new ColumnConfigButton with the specified context.
     * 
     * @param context the period form view context
     */
    public ColumnConfigButton(PeriodFormViewContext context) {

        super(Name.NIL, Symbol.CONFIG_16, context);

        setToolTipText(UIText.DE("Spaltenkonfiguration"));
        setFont(LookAndFeel.FONT_STANDARD_BOLD);
    }

    @Override
    protected boolean isUsable(LNTableSelection selection, boolean selectionAllowed, boolean editable) {
        // Always usable, whatever the selection or edit state, because the column choice does not
        // depend on a focused cell.
        return true;
    }

    /**
     * Flips the absolute difference flag and clears both subtotal flags even when the flip turns
     * it off, so after any click on this item no subtotal columns remain shown.
     */
    private LNAction absoluteDifferenceAction = new LNAction(UIName.DE("Differenz absolut")) {
        public void actionPerformed(ActionEvent e) {
            PeriodFormViewContext context = (PeriodFormViewContext) ColumnConfigButton.this.getContext();
            context.setShowAbsoluteDifferenceColumns(!context.isShowAbsoluteDifferenceColumns());
            context.setShowQuarterSubTotalColumns(false);
            context.setShowYearSubTotalColumns(false);
        }
    };

    private LNAction relativeDifferenceAction = new LNAction(UIName.DE("Differenz in %")) {
        public void actionPerformed(ActionEvent e) {
            PeriodFormViewContext context = (PeriodFormViewContext) ColumnConfigButton.this.getContext();
            context.setShowRelativeDifferenceColumns(!context.isShowRelativeDifferenceColumns());
            context.setShowQuarterSubTotalColumns(false);
            context.setShowYearSubTotalColumns(false);
        }
    };

    /**
     * Flips the quarter subtotal flag and clears both difference flags; the year subtotal flag is
     * left as it is, so quarter and year subtotals can be shown together.
     */
    private LNAction quarterSubTotalAction = new LNAction(UIName.DE("Zwischensumme nach Quartalen")) {

        public void actionPerformed(ActionEvent e) {
            PeriodFormViewContext context = (PeriodFormViewContext) ColumnConfigButton.this.getContext();
            context.setShowQuarterSubTotalColumns(!context.isShowQuarterSubTotalColumns());
            context.setShowAbsoluteDifferenceColumns(false);
            context.setShowRelativeDifferenceColumns(false);
        }
    };

    private LNAction yearSubTotalAction = new LNAction(UIName.DE("Zwischensumme nach Jahren")) {

        public void actionPerformed(ActionEvent e) {
            PeriodFormViewContext context = (PeriodFormViewContext) ColumnConfigButton.this.getContext();
            context.setShowYearSubTotalColumns(!context.isShowYearSubTotalColumns());
            context.setShowAbsoluteDifferenceColumns(false);
            context.setShowRelativeDifferenceColumns(false);
        }
    };

    @Override
    protected void actionPerformed(LNTableSelection selection) {

        JPopupMenu popup = new JPopupMenu();
        popup.setLayout(new PopupVerticalFlowLayout(this));
        PeriodFormViewContext context = (PeriodFormViewContext) getContext();
        // Each item is bound to its action, so choosing it runs the matching toggle above; the
        // selected state set below only mirrors the context at the moment the popup opens.
        LNCheckBoxMenuItem absoluteDiffItem = new LNCheckBoxMenuItem(absoluteDifferenceAction, getUIScaleContext());
        LNCheckBoxMenuItem relativeDiffItem = new LNCheckBoxMenuItem(relativeDifferenceAction, getUIScaleContext());
        LNCheckBoxMenuItem quarterSubTotalItem = new LNCheckBoxMenuItem(quarterSubTotalAction, getUIScaleContext());
        LNCheckBoxMenuItem yearSubTotalItem = new LNCheckBoxMenuItem(yearSubTotalAction, getUIScaleContext());
        absoluteDiffItem.setSelected(context.isShowAbsoluteDifferenceColumns());
        relativeDiffItem.setSelected(context.isShowRelativeDifferenceColumns());
        quarterSubTotalItem.setSelected(context.isShowQuarterSubTotalColumns());
        yearSubTotalItem.setSelected(context.isShowYearSubTotalColumns());
        // The quarter item is enabled only if the quarter periodicity obtained through
        // getDeviantYear reports itself coarser than the form's own periodicity; otherwise it
        // stays disabled, though its check mark is still set from the context above.
        quarterSubTotalItem.setEnabled(context.getPeriodicity().getDeviantYear().getQuarterPeriodicity()
                .isCoarserThan(context.getPeriodicity()));
        yearSubTotalItem.setEnabled(context.getPeriodicity().getDeviantYear().getYearPeriodicity()
                .isCoarserThan(context.getPeriodicity()));

        popup.add(absoluteDiffItem);
        popup.add(relativeDiffItem);
        popup.addSeparator();
        popup.add(quarterSubTotalItem);
        popup.add(yearSubTotalItem);

        // Shows the popup with this button as its invoker, at offset x 0 and y equal to the button
        // height.
        PopupManager.showPopup(popup, this, 0, getHeight());
    }
}
