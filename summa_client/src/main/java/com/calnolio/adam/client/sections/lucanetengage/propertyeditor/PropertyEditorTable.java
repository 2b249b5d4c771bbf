/*
 * Shows a list stored under one panel model key as an editable grid: a header row, then a
 * separator and a row of fields for each entry, closed by a final separator. The
 * PropertyEditorModel supplies the column types, headers, row models and new entries. rebuildRows
 * reads the list and recreates every row. It runs on setUsable and, while the table is activated,
 * on each change of the key, except while a row model is pushing its own edit. The add and remove
 * buttons change the list in place and then fire the key, which triggers the rebuild.
 */
package com.calnolio.adam.client.sections.lucanetengage.propertyeditor;

import com.calnolio.adam.shared.lucanetengage.CalnoLioEngageTalkType;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.seperators.SeparatorFactory;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingConstants;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;

public class PropertyEditorTable<T> extends InnerFormPanel implements Usable {

    private final DetailPanelContext detailContext;
    private final PanelModel model;
    private final String key;
    private final PropertyEditorModel<T> editorModel;

    /**
     * Row models of the rows currently shown, in list order; replaced on each rebuild.
     */
    private List<PropertyEditorRowModel> rowModels = new ArrayList<>();

    private final FormLayout layout;

    private final PropertyChangeListener modelListener = (e) -> rebuildRows();
    /**
     * Set through the row models' change notifier while they fire their own edit.
     */
    private boolean rebuildSuppressed = false;
    /**
     * Tells rebuildRows whether newly created row models must start listening to the key.
     */
    private boolean activated = false;
    private boolean usable;

    private final LNButton addRowButton;
    private final LNButton removeRowButton;

    public PropertyEditorTable(DetailPanelContext detailContext, PanelModel model, String key,
            PropertyEditorModel<T> editorModel) {

        this.layout = FormLayout.createEmbeddedDefault(this);
        this.addRowButton =
                LNButton.createToolbarButton(Text.NIL, Symbol.ROW_ADD_16, UIText.DE("Ziel am Ende hinzuf\u00fcgen"));
        this.removeRowButton =
                LNButton.createToolbarButton(Text.NIL, Symbol.ROW_DELETE_16, UIText.DE("Ziel am Ende entfernen"));
        this.detailContext = detailContext;
        this.model = model;
        this.key = key;
        this.editorModel = editorModel;

        // Text block columns get the spare width; with a label column the layout index is one
        // higher, so expectation columns 0 to 2 become layout columns 1 to 3.
        for (int i = 0; i < editorModel.getColumnCount(); i++) {
            if (editorModel.getColumnType(i).getBaseDataType().equals(TextBlock.TYPE)) {
                int offset = editorModel.hasLabelColumn() ? 1 : 0;
                layout.addColumnToFillIfSpaceAvailable(i + offset);
            }
        }

        layout.setCrunchAllEvenly(true);
    }

    public void activate() {
        // Rows are not built here; they appear on the next setUsable call or key change.
        model.getPropertyChangeFacade().addPropertyChangeListener(key, modelListener);
        activated = true;
        rowModels.forEach((rowModel) -> rowModel.addKeyListener());
        addRowButton.addActionListener(buttonListener);
        removeRowButton.addActionListener(buttonListener);
    }

    public void deactivate() {
        model.getPropertyChangeFacade().removePropertyChangeListener(key, modelListener);
        activated = false;
        rowModels.forEach((rowModel) -> rowModel.removeKeyListener());
        addRowButton.removeActionListener(buttonListener);
        removeRowButton.removeActionListener(buttonListener);
    }

    @Override
    public void setUsable(boolean value) {
        setEnabled(value);
        this.usable = value;
        rebuildRows();
    }

    @Override
    public boolean isUsable() {
        return this.usable;
    }

    private void addHeaderRow() {

        int columnPosition = 0;
        if (editorModel.hasLabelColumn()) {
            layout.add(columnPosition++, 0, LNLabel.createCaption(UIText.NIL));
        }

        // Header text depends on the talk type at rebuild time, so onramp talks get a blank header
        // for any column the model returns NIL for.
        for (int i = 0; i < editorModel.getColumnCount(); i++) {
            UIText columnLabel = editorModel.getColumnLabel(
                    model.getValue("lnEngageTalkType") == CalnoLioEngageTalkType.ONRAMP, i);
            layout.add(columnPosition++, 0, columnLabel.isNIL()
                    ? LNLabel.createCaption(UIText.NIL) : createHeaderLabel(columnLabel));
        }

        // The buttons sit in the cell after the last data column, for example layout column 6 for
        // expectations.
        layout.add(columnPosition, 0,
                InnerFormPanel.createWithHorizontalEmbeddedDefault(new Component[]{addRowButton, removeRowButton}));
    }

    // Row models switch this on while they push their own change to the model, so the table is not rebuilt then
    private void setRebuildSuppressed(boolean suppressed) {
        this.rebuildSuppressed = suppressed;
    }

    private void rebuildRows() {

        // While rebuilding is suppressed, the rows stay as they are and only usability is
        // refreshed.
        if (!rebuildSuppressed) {

            if (activated) {
                // Old row models stop listening before they are discarded, so no stale row keeps
                // reacting to the key.
                rowModels.forEach((rowModel) -> rowModel.removeKeyListener());
            }

            layout.removeAllComponents();
            removeAll();
            rowModels.clear();
            addHeaderRow();

            @SuppressWarnings("unchecked")
            List<T> data = (List<T>) model.getValue(key);

            // Separators span the label and data columns but not the button column; for example,
            // five columns plus a label give 6 cells.
            int cellCount = editorModel.getColumnCount() + (editorModel.hasLabelColumn() ? 1 : 0);

            // Header in layout row 0, then a separator before each data row
            for (int i = 0; i < data.size(); i++) {
                final PropertyEditorRowModel rowModel =
                        editorModel.createRowModel(model, key, i, this::setRebuildSuppressed);
                PropertyEditorRow fields = new PropertyEditorRow(detailContext, editorModel, rowModel);
                // Example: with two entries, separators go to layout rows 1, 3 and 5, fields to
                // rows 2 and 4, and the rows are labelled 1 and 2.
                layout.add(0, i * 2 + 1, cellCount, 1,
                        SeparatorFactory.createJSeparator(SwingConstants.HORIZONTAL),
                        FormAlignment.HORIZONTAL_FILL);
                fields.layoutRow(layout, i * 2 + 2, i + 1);
                rowModels.add(rowModel);
                if (activated) {
                    rowModel.addKeyListener();
                }
            }
            // The closing separator sits below the last row, or directly under the header when the
            // list is empty.
            layout.add(0, rowModels.size() * 2 + 1, cellCount, 1,
                    SeparatorFactory.createJSeparator(SwingConstants.HORIZONTAL),
                    FormAlignment.HORIZONTAL_FILL);
        }

        LNSwingUtilities.updateUsability(this, null, usable);
    }

    /**
     * Both buttons share this listener and are told apart by the event source. The list taken from
     * the model is changed in place, then the key is fired so that the table rebuilds.
     */
    private final ActionListener buttonListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {

            @SuppressWarnings("unchecked")
            List<T> targetValue =
                    (List<T>) model.getValue(key);

            if (e.getSource().equals(addRowButton)) {
                // Appends at the end; the new item comes from the editor model's empty container.
                targetValue.add(editorModel.createEmptyContainer());
            }

            if (e.getSource().equals(removeRowButton)) {
                int lastRow = rowModels.size() - 1;

                // An entry is removed only while at least two rows are shown, so the button never
                // takes away the only remaining row. With one row or none, nothing is removed, but
                // the key still fires.
                if (lastRow >= 1) {
                    PropertyEditorRowModel removedObjectRow = rowModels.get(lastRow);
                    removedObjectRow.removeKeyListener();
                    rowModels.remove(removedObjectRow);
                    targetValue.remove(targetValue.size() - 1);
                }
            }

            model.firePropertyChange(key);
        }
    };

    /**
     * Header captions are bold and drawn in LookAndFeel's purple colour.
     */
    private static LNLabel createHeaderLabel(UIText content) {
        LNLabel label = LNLabel.createText(content);
        label.setForeground(LookAndFeel.COLOR_ENGAGE_PURPLE);
        label.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        return label;
    }
}
