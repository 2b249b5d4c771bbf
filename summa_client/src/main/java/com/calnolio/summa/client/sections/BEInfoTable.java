package com.calnolio.summa.client.sections;

import com.calnolio.lisa.panelwidgets.PanelModel;
import ln.base_data.locale.DisplayDataFormatContextManager;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.sheet.SheetListener;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;

import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The table of a business event's basic data (number, time level, financial area, transaction
 * currency, profit center, valuation levels): one caption/value row per part the
 * {@link BEInfoTableConfig} enables, read from the panel model under the config's keys; a valuation
 * level the config marks editable is chosen in a field of the config's selection type, which sets
 * it in the model. The rows follow the model while active (always after init in a dialog); sheet
 * listeners hear of every change of the shown data.
 */
public class BEInfoTable {

    private static final String[][] PARTS = {
            {BEInfoTableConfig.BUSINESSEVENT_NUMBER, "Buchungsnummer:"},
            {BEInfoTableConfig.TIME_LEVEL, "Datenebene:"},
            {BEInfoTableConfig.FINANCIAL_AREA, "Bereich:"},
            {BEInfoTableConfig.TRANSACTION_CURRENCY, "Transaktionswährung:"},
            {BEInfoTableConfig.PROFITCENTER, "Profit-Center:"},
            {BEInfoTableConfig.TARGET_VALUATION_LEVEL, "Bewertungsebene:"},
            {BEInfoTableConfig.BASE_VALUATION_LEVEL, "Basis-Bewertungsebene:"}};

    private final FormPanel panel = new FormPanel(false);
    private final List<SheetListener> sheetListeners = new CopyOnWriteArrayList<>();
    /** The fields of the valuation levels chosen, by key, for the model and config shown. */
    private final Map<String, ValuationLevelSelectionField> fields = new HashMap<>();
    private final PropertyChangeListener modelListener = e -> {
        if (isShown(e.getPropertyName()) && !isChosen(e.getPropertyName())) {
            refreshTexts();
        }
    };
    @Nullable
    private PanelModel model;
    @Nullable
    private BEInfoTableConfig config;
    private boolean active;

    /** Binds the table to the model and shows the parts of the config; the table follows the model from now on. */
    public void init(@NotNull PanelModel model, @NotNull BEInfoTableConfig config) {
        if (this.model != null && active) {
            this.model.getPropertyChangeFacade().removePropertyChangeListener(modelListener);
        }
        dropFields();
        this.model = model;
        this.config = config;
        model.getPropertyChangeFacade().addPropertyChangeListener(modelListener);
        active = true;
        refreshTexts();
    }

    /** Shows the parts of the config. */
    public void setConfig(@NotNull BEInfoTableConfig config) {
        dropFields();
        this.config = config;
        refreshTexts();
    }

    @Nullable
    public BEInfoTableConfig getConfig() {
        return config;
    }

    public void activate() {
        if (!active && model != null) {
            model.getPropertyChangeFacade().addPropertyChangeListener(modelListener);
            active = true;
        }
        refreshTexts();
    }

    public void deactivate() {
        if (active && model != null) {
            model.getPropertyChangeFacade().removePropertyChangeListener(modelListener);
        }
        active = false;
        fields.values().forEach(ValuationLevelSelectionField::deactivate);
    }

    private boolean isShown(String key) {
        return config != null && key != null && config.isEnabled(key);
    }

    /** Whether the part is a valuation level the config lets the user choose. */
    private boolean isChosen(String key) {
        return config.isEditable(key) && (key.equals(BEInfoTableConfig.TARGET_VALUATION_LEVEL) || key.equals(BEInfoTableConfig.BASE_VALUATION_LEVEL));
    }

    /** The field choosing the valuation level of the key in the model, of the config's selection type. */
    private ValuationLevelSelectionField field(String key) {
        ValuationLevelSelectionField field = fields.computeIfAbsent(key, k -> {
            ValuationLevelSelectionField made = new ValuationLevelSelectionField();
            made.initSelectionField(key.equals(BEInfoTableConfig.TARGET_VALUATION_LEVEL) ? config.getTargetValuationLevelSelectionFieldConfig(null)
                    : config.getBaseValuationLevelSelectionFieldConfig(null), model, key);
            return made;
        });
        if (active) {
            field.activate();
        }
        return field;
    }

    private void dropFields() {
        fields.values().forEach(ValuationLevelSelectionField::deactivate);
        fields.clear();
    }

    /** Shows the model's values anew (e.g. after the language changed). */
    public void refreshTexts() {
        panel.removeAll();
        int row = 0;
        if (config != null && model != null) {
            for (String[] part : PARTS) {
                if (!config.isEnabled(part[0])) {
                    continue;
                }
                Object value = model.get(part[0]);
                String text = value instanceof Data ? DisplayDataFormatContextManager.toDisplayString((Data<?>) value)
                        : value == null ? "" : String.valueOf(value);
                panel.add(0, row, LNLabel.createCaption(UIText.DE(part[1])), FormAlignment.LABEL_WEST);
                if (isChosen(part[0])) {
                    panel.add(1, row, field(part[0]), FormAlignment.HORIZONTAL_FILL);
                } else {
                    panel.add(1, row, new LNLabel(UIText.GLOBAL(text)), FormAlignment.WEST);
                }
                row++;
            }
        }
        panel.addColToFillIfSpaceAvailable(1);
        panel.revalidate();
        panel.repaint();
        for (SheetListener listener : sheetListeners) {
            listener.sheetDataChanged(SheetListener.ALL);
        }
    }

    @NotNull
    public JComponent getGUIComponent() {
        return panel;
    }

    public void addSheetListener(@NotNull SheetListener listener) {
        sheetListeners.add(listener);
    }

    public void removeSheetListener(@NotNull SheetListener listener) {
        sheetListeners.remove(listener);
    }
}
