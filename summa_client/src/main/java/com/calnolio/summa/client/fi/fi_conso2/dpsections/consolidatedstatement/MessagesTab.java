/*
 * Read-only tab listing the section model's "warnings" and "hints" lists, each in its own panel
 * with a headline. initDPSection must run before activate, since it stores the model that activate
 * and the list models use. Each list model also subscribes to its list's property so its editor
 * refreshes on change. While the tab is active, changes to either list recompute visibility: the
 * whole tab shows only when at least one list is non-empty, and each panel only when its own list
 * has entries.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;

import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessagesTab extends DPSectionTab implements Usable.Callback {
    /**
     * Creates the section tab.
     */
    public MessagesTab() {
        // Without a cell format, the list cells get null as their format.
        this(null);
    }

    /**
     * Creates the section tab.
     *
     * @param cellFormat optional cell format for list items, may be <code>null</code>
     */
    public MessagesTab(@Nullable LNCellFormat cellFormat) {
        super(true, UIText.DE("Meldungen"));
        this.cellFormat = cellFormat;
    }

    @Override
    @NotNull
    protected Symbol getSymbol() {
        return Symbol.IMAGE_TIP_16;
    }

    /**
     * Initializes the list editors with the model of the given detail panel section.
     *
     * @param ownerSec the detail panel section
     */
    @Override
    protected void initDPSection(DPSection ownerSec) {
        // The model must be stored first, because MessageListModel's constructor registers a
        // listener on it.
        model = ownerSec.getDPSectionModel();
        warningsEditor.setModel(new MessageListModel(UIText.DE("Warnung"), "warnings")); //$NON-NLS-1$
        hintsEditor.setModel(new MessageListModel(UIText.DE("Hinweis"), "hints"));  //$NON-NLS-1$
    }

    @Override
    protected void activate() {
        model.getPropertyChangeFacade().addPropertyChangeListener("warnings", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("hints", propertyListener);
        // Visibility is brought up to date on each activation, since list changes made while
        // inactive were not followed by propertyListener.
        updateVisibility();
    }

    @Override
    protected void deactivate() {
        model.getPropertyChangeFacade().removePropertyChangeListener("warnings", propertyListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("hints", propertyListener);
    }

    @Override
    protected void initUI() {
        FormLayout warningsLayout = FormLayout.createDefault(warningsPanel);
        warningsLayout.add(0, 0, warningsHeadline, FormAlignment.WEST);
        warningsLayout.add(0, 1, LNLabel.createCaption(UIText.DE("Bitte beheben Sie folgende Konfigurationsfehler:")), FormAlignment.WEST);
        warningsLayout.add(0, 2, warningsEditor, FormAlignment.BOTH_FILL);

        FormLayout hintsLayout = FormLayout.createDefault(hintsPanel);
        hintsLayout.add(0, 0, hintsHeadline, FormAlignment.WEST);
        hintsLayout.add(0, 1, hintsEditor, FormAlignment.BOTH_FILL);

        add(0, 0, warningsPanel, FormAlignment.HORIZONTAL_FILL);
        add(0, 1, hintsPanel, FormAlignment.HORIZONTAL_FILL);
    }

    @Override
    public boolean shouldSetUsable(Usable object, boolean usable) {
        // Answers false for any object and flag.
        return false;
    }

    private void updateVisibility() {
        // Both lists must be non-null; a null list makes isEmpty throw a NullPointerException.
        boolean hasWarnings = !getWarnings().isEmpty();
        boolean hasHints = !getHints().isEmpty();
        // Example: no warnings and two hints show the tab with only the hints panel visible.
        setShow(hasHints || hasWarnings);
        warningsPanel.setVisible(hasWarnings);
        hintsPanel.setVisible(hasHints);
    }

    private List<Text> getWarnings() {
        // Unchecked cast; the value under "warnings" is taken to be a list of Text.
        return (List<Text>) model.getValue("warnings");
    }

    private List<Text> getHints() {
        return (List<Text>) model.getValue("hints");
    }

    private final LNLabel warningsHeadline = LNLabel.createInnerHeadline(UIText.DE("Warnungen"));

    private final LNLabel hintsHeadline = LNLabel.createInnerHeadline(UIText.DE("Hinweise zur Ausführung"));

    private final ListEditor warningsEditor = new ListEditor();

    private final ListEditor hintsEditor = new ListEditor();

    private DPSectionModel model;

    private final InnerFormPanel warningsPanel = new InnerFormPanel();

    private final InnerFormPanel hintsPanel = new InnerFormPanel();

    @Nullable
    private final LNCellFormat cellFormat;

    private PropertyChangeListener propertyListener = evt -> updateVisibility();

    private class MessageListModel extends AbstractListEditorModel<Text> {

        MessageListModel(@NotNull Data columnLabel, String listName) {
            super(0);
            this.columnLabel = columnLabel;
            this.listName = listName;
            // One row-label column holds the row number produced by getRowLabel.
            setRowLabelColumnCount(1);
            // Notifies the list editor whenever the section model reports a change of the named
            // list.
            MessagesTab.this.model.getPropertyChangeFacade().addPropertyChangeListener(listName, evt -> {
                if (evt.getPropertyName().equals(listName)) {
                    fireModelChanged();
                }
            });
        }

        @Override
        public void insertRow(int index, Object value) {
            // Rows come only from the section model's list, so inserting through the editor throws
            // UnsupportedOperationException, as setValue does.
            throw new UnsupportedOperationException("snh: insert not allowed!"); //$NON-NLS-1$
        }

        @Override
        public Object getValue(int rowIndex, int columnIndex) {
            // The column index is ignored, so every column of a row shows the same entry.
            return getList().get(rowIndex);
        }

        @Override
        public void setValue(int rowIndex, int columnIndex, Object e) {
            throw new UnsupportedOperationException("snh: setValue not allowed!"); //$NON-NLS-1$
        }

        public LNCellFormat getCellFormat(int columnIndex, int rowIndex) {
            // Every cell uses the format given to the tab's constructor, possibly null.
            return MessagesTab.this.cellFormat;
        }

        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            return null;
        }

        @NotNull
        public Data getColumnLabel(int columnIndex, int rowIndex) {
            // Column 0 carries an empty label, and every other column carries the label passed to
            // this model's constructor.
            if (columnIndex == 0) {
                return Text.NIL;
            }
            return columnLabel;
        }

        public boolean isCutAvailable(int rowIndex, int columnIndex) {
            return false;
        }

        @NotNull
        public Data getRowLabel(int rowIndex, int columnIndex) {
            // Rows are numbered from one: row index 0 is labeled "1".
            return Text.valueOf(String.valueOf(rowIndex + 1));
        }

        protected List<Text> getList() {
            // Reads the list afresh on each call, so the rows reflect the model's current value.
            return (List<Text>) MessagesTab.this.model.getValue(listName);
        }

        @NotNull
        private final Data columnLabel;

        private final String listName;

    }
}
