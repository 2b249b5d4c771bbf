/*
 * Builds the period-form block for an interest-bearing credit around one
 * InterestPeriodFormBlockData, and builds its fixed row list once in the constructor. The start
 * row and the diff row share the data's diff row data. The end row adds the start and diff rows
 * together, and the interest value row derives its amount from the end row and the rate data.
 * Refreshing, either through refreshValues or through the toolbar button, clears the plan start
 * value in the shared data. The button also tells the form that the block structure changed.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.interest;

import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.blockform.AbstractBlockForm;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlock;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockActionController;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.FormButtonBarHandler;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodForm;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockSubTitleRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.useractions.AbstractFormBlockButton;
import com.calnolio.summa.client.sections.journal.formbe.periodform.useractions.AbstractPeriodFormBlock;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.InterestPeriodFormBlockData;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

public class InterestPeriodFormBlock extends AbstractPeriodFormBlock {
    
    
    private InterestPeriodFormBlockData data;
    
    /**
     * Raw list of this block's rows. getRow casts each entry to PeriodFormBlockRow, and
     * getRowCount is simply its size.
     */
    private List rows = new ArrayList();
    
    private InterestPeriodFormBlockActionController actionController;

    public InterestPeriodFormBlock(PeriodForm form, PeriodFormViewContext ctx, InterestPeriodFormBlockData data) {
        super(form, ctx);
        this.data = data;
        this.actionController = new InterestPeriodFormBlockActionController(ctx);
        // Runs last, because the rows it creates read both data and the view context set up by
        // super.
        buildRows();
    }
    
    @Override
    public FormBlockData getData() {
        return data;
    }

    @Override
    public String getTitle() {
        return data.getTitle();
    }

    @Override
    public boolean setTitle(String title) {
        return data.setTitle(title);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public PeriodFormBlockRow getRow(int index) {
        return (PeriodFormBlockRow) rows.get(index);
    }
    
    @Override
    public void updateFormButtonBarHandler(FormButtonBarHandler buttonBarHandler) {
        // The button is added to the toolbar group keyed "refreshButtonBlock", and
        // getOrCreateToolBarGroup creates that group when it does not exist yet.
        buttonBarHandler.getOrCreateToolBarGroup("refreshButtonBlock", false, true).add(new RefreshButton(getPeriodFormContext(), getForm()));
    }

    @Override
    public FormBlockActionController getActionController() {
        return actionController;
    }


    @Override
    public void refreshValues() {
        // Only the plan start value in data is cleared. The row list itself is left as built.
        data.clearPlanStartValue();
    }
    
    private void buildRows() {
        // Clearing first keeps a repeated call from appending a second copy of every row.
        rows.clear();
        
        // The start and diff rows must exist before the end row, which holds both and sums their
        // values. The start and diff rows receive the same diff row data object.
        InterestPeriodFormBlockStartRow startRow = new InterestPeriodFormBlockStartRow(getPeriodFormContext(), data.getDiffRowData(), data);
        InterestPeriodFormBlockDiffRow diffRow = new InterestPeriodFormBlockDiffRow(data, data.getDiffRowData(), getViewContext());
        InterestPeriodFormBlockEndRow endRow = new InterestPeriodFormBlockEndRow(diffRow, startRow);
        
        // Resulting order is: subtitle, start, diff, end, empty spacer subtitle, subtitle, rate,
        // interest value. That makes eight rows in all.
        rows.add(new PeriodFormBlockSubTitleRow(UIName.DE("Kredit")));
        
        rows.add(startRow);
        rows.add(diffRow);
        rows.add(endRow);
        
        rows.add(new PeriodFormBlockSubTitleRow(UIName.NIL));
        rows.add(new PeriodFormBlockSubTitleRow(UIName.DE("Verzinsung")));
        
        // The rate row and the value row receive the same interest data object, so a rate edited
        // in one is read by the other.
        rows.add(new InterestPeriodFormBlockInterestRateRow(data.getInterestData()));
        rows.add(new InterestPeriodFormBlockInterestValueRow(data.getInterestData(), endRow, getViewContext()));
    }
    
    
    /**
     * Inner class, so that the action can reach the enclosing block's data and form.
     */
    class RefreshButton extends AbstractFormBlockButton {
        public RefreshButton(FormViewContext ctx, AbstractBlockForm form) {
            super((Data) Name.NIL, Symbol.REFRESH_16, ctx, form);
        }
        
        @Override
        protected boolean isUsable(FormBlock block, FormBlockRow row, Column col, boolean permission, boolean table) {
            // Usable only when the table flag is set. The permission flag and the block, row and
            // column are ignored.
            return table;
        }

        @Override
        protected void actionPerformed(FormBlock block, FormBlockRow row, Column col) {
            data.clearPlanStartValue();
            // Called after clearing so that the form rebuilds its display of the block.
            InterestPeriodFormBlock.this.getForm().blockStructureChanged();
        }
    }
}
