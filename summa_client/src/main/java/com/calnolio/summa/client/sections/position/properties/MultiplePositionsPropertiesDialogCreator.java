/*
 * Builds an OK/Cancel dialog that sets one symbol, one row format, or both for several selected
 * positions at once. showDialog creates an instance whose constructor lays out the form and
 * preselects the symbol and format the positions share, or none when they differ. The dialog's
 * commit hook goes through commit, which runs the real commit action only when at least one of the
 * two is chosen. After show returns, the chosen symbol and format ID are read from the choosers
 * into a ResultMap that also carries the cancel flag. The positions list must hold TreeDataNode
 * elements, since both preselection loops cast each element.
 */
package com.calnolio.summa.client.sections.position.properties;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.RowFormatChooser;
import com.calnolio.lisa.widgets.SymbolChooser;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.Util;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIText.DE;
import static ln.base_data.i18n.UIText.textDE;

public class MultiplePositionsPropertiesDialogCreator {

    /**
     * Content of the dialog; also the parent of the error message and the component from which
     * commit finds its enclosing dialog.
     */
    private final LNPanel panel = new LNPanel();

    /**
     * Keys under which showDialog stores the chosen symbol and format ID in the returned
     * ResultMap.
     */
    public enum Key {
        NEW_SYMBOL, NEW_FORMAT_ID
    }

    /**
     * Raw list of TreeDataNode elements; its size goes into the header text and its entries drive
     * the preselection of both choosers.
     */
    private List positions;

    private SymbolChooser symbolChooser = new SymbolChooser((byte) 3);
    private RowFormatChooser rowFormatChooser = new RowFormatChooser();

    /**
     * Both keys are filled even when the dialog was canceled, so callers must check the cancel
     * flag of the ResultMap before applying NEW_SYMBOL or NEW_FORMAT_ID. NEW_SYMBOL is Symbol.NIL
     * when no symbol is chosen.
     */
    public static ResultMap<Key> showDialog(UIContext uiContext, List positions) {
        UIText title = DE("Eigenschaften");
        MultiplePositionsPropertiesDialogCreator creator =
                new MultiplePositionsPropertiesDialogCreator(positions);
        // The onCommit hook passes the dialog's own commit action to creator.commit, so validation
        // decides whether that action runs.
        XOKCancelDialog dialog =
                OKCancelDialogBuilder.forOKCancel(uiContext)
                        .owner(uiContext.getXWindow())
                        .title(title)
                        .content(creator.panel)
                        .onCommit(commit -> creator.commit(commit, title))
                        .create();
        dialog.show();
        // The cancel state is taken right after show returns, and the values are then read from
        // the choosers whatever that state is.
        ResultMap<Key> result = new ResultMap<>(dialog.isCanceled());
        result.set(Key.NEW_SYMBOL, creator.getSelectedSymbol());
        result.set(Key.NEW_FORMAT_ID, creator.getSelectedFormatId());
        return result;
    }

    private MultiplePositionsPropertiesDialogCreator(List positions) {
        this.positions = positions;
        // The layout is built here so the panel is complete before showDialog hands it to the
        // dialog builder.
        this.buildLayout();
    }

    // show error message if neither a symbol nor a format is selected
    public void commit(Runnable commit, Data customTitle) {
        // A commit is refused only when both are empty: no symbol (NIL) and a format ID of 0 or
        // below. For example, symbol NIL with format 7, or symbol A with format -1, both pass.
        if (symbolChooser.getSelectedSymbol().isNIL() &&
                rowFormatChooser.getSelectedRowFormatID() <= 0) {
            LNOptionPane.showErrorMessage(
                    panel,
                    customTitle,
                    DE("Bitte wählen Sie ein Symbol oder eine Formatierung!"));
            // After the error message the enclosing dialog is shown again and focus moves to the
            // symbol chooser, so the user can pick a value and confirm again.
            LNSwingUtilities.getXDialogAncestor(panel).show();
            symbolChooser.requestFocus();
        } else {
            commit.run();
        }
    }

    @NotNull
    private Symbol getSelectedSymbol() {
        return this.symbolChooser.getSelectedSymbol();
    }

    private int getSelectedFormatId() {
        return this.rowFormatChooser.getSelectedRowFormatID();
    }

    private void buildLayout() {
        // The %1 placeholder takes the number of selected positions, so three positions give "Sie
        // haben 3 Positionen gewählt...".
        MultiLineLabel label = new MultiLineLabel(
                textDE("Sie haben %1 Positionen gewählt. Folgende Eigenschaften können " +
                        "Sie für die gewählten Positionen gemeinsam festlegen:")
                        .param("%1", this.positions.size())
                        .build()
        );
        label.setFakePreferredSize(true, false);
        // Preselection runs before the choosers are added to the form, so they already show the
        // shared values when the dialog opens.
        initSymbolSelection();
        initRowFormatSelection();

        // Grid layout: row 0 holds the header spanning two columns, and rows 1 and 2 pair a
        // caption in column 0 with its chooser in column 1.
        FormPanel form = new FormPanel(true);
        form.add(0, 0, 2, 1, label, FormPanel.HORIZONTAL_FILL);
        form.add(0, 1, LNLabel.createCaption(DE("Symbol:")), FormPanel.LABEL_WEST);
        form.add(1, 1, symbolChooser, FormPanel.HORIZONTAL_FILL);
        form.add(0, 2, LNLabel.createCaption(DE("Formatierung:")), FormPanel.LABEL_WEST);
        form.add(1, 2, rowFormatChooser, FormPanel.HORIZONTAL_FILL);
        form.setColToCrunchIfNecessary(0, 20);

        this.panel.add(form);
        this.symbolChooser.requestFocus();
    }

    private void initSymbolSelection() {
        // A NIL candidate is replaced by the next node's symbol, so for symbols [NIL, A, A] the
        // result is A, while [A, A, B] resets to NIL and stops. An empty list leaves NIL.
        Symbol symbol = Symbol.NIL;

        for (Iterator it = this.positions.iterator(); it.hasNext(); ) {
            TreeDataNode tnode = (TreeDataNode) it.next();

            if (symbol.isNIL()) {
                symbol = tnode.getSymbol();
            } else {
                // check, whether all selected positions have the same symbol
                if (!Util.equals(symbol, tnode.getSymbol())) {
                    symbol = Symbol.NIL;
                    break;
                }
            }
        }
        this.symbolChooser.setSelectedSymbol(symbol);
    }

    private void initRowFormatSelection() {
        // -1 marks "no common format": the first node's ID becomes the candidate, so [3, 3, 4]
        // ends at -1 and [3, 3] at 3. A node whose ID is itself -1 makes the next node's ID the
        // candidate again.
        int rowFormatId = -1;

        for (Iterator it = this.positions.iterator(); it.hasNext(); ) {
            TreeDataNode tnode = (TreeDataNode) it.next();

            if (rowFormatId == -1) {
                rowFormatId = tnode.getRowFormatID();
            } else {
                // check, whether all selected positions have the same format id
                if (rowFormatId != tnode.getRowFormatID()) {
                    rowFormatId = -1;
                    break;
                }
            }
        }
        this.rowFormatChooser.setSelectedRowFormatID(rowFormatId);
    }
}
