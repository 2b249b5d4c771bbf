/*
 * Presents one entry of a list, stored under a key of a parent panel model, as its own panel model
 * so that each cell field can bind by column key. Writes reach the entry through doSet and are
 * then announced on the parent key. A change of that parent key is passed on as a change of every
 * column key, so the row's fields refresh.
 */
package com.calnolio.adam.client.sections.lucanetengage.propertyeditor;

import com.calnolio.lisa.panelwidgets.AbstractPanelModel;
import com.calnolio.lisa.panelwidgets.PanelModel;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

abstract class PropertyEditorRowModel extends AbstractPanelModel {

    private final PanelModel model;
    private final String key;
    private final Consumer<Boolean> changeNotifier;

    PropertyEditorRowModel(PanelModel model, String key, Consumer<Boolean> changeNotifier) {
        this.model = model;
        this.key = key;
        this.changeNotifier = changeNotifier;
    }

    @Override
    public final void set(String key, @Nullable Object value) {
        // changeNotifier is true while the parent key's change fires and false afterwards, even if
        // firing throws; the table uses it to skip rebuilding rows for an edit made inside a row.
        doSet(key, value);
        changeNotifier.accept(true);
        try {
            model.firePropertyChange(this.key);
        } finally {
            changeNotifier.accept(false);
        }
    }

    private final PropertyChangeListener keyListener = (e) -> {

        for (final String k : getColumnsKeys()) {
            firePropertyChange(k);
        }
    };

    protected abstract List<String> getColumnsKeys();

    protected abstract void doSet(String key, Object value);

    /**
     * Must be balanced by removeKeyListener when the row is dropped or the table is deactivated.
     */
    final void addKeyListener() {
        model.getPropertyChangeFacade().addPropertyChangeListener(key, keyListener);
    }

    final void removeKeyListener() {
        model.getPropertyChangeFacade().removePropertyChangeListener(key, keyListener);
    }
}
