/*
 * Adapts one key of a PanelModel to a selection model whose values have a different type.
 * toPanelValue converts a selection E into the stored value P, and fromPanelValue converts it
 * back. Reads and writes go straight to the panel model under the key. While the model is active,
 * property changes of that key are fired again as selection events with converted values. A null
 * value passes through as null without calling either function.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.AbstractSelectionModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.function.Function;

public class TranslatingPanelSelectionModel<E, P> extends AbstractSelectionModel implements PropertyChangeListener
{
    private final PanelModel panelModel;
    private final String key;
    private final Function<E, P> toPanelValue;
    private final Function<P, E> fromPanelValue;

    public TranslatingPanelSelectionModel(PanelModel panelModel, String key, Function<E, P> toPanelValue, Function<P, E> fromPanelValue)
    {
        this.panelModel = panelModel;
        this.key = key;
        this.toPanelValue = toPanelValue;
        this.fromPanelValue = fromPanelValue;
    }

    @Override
    public Object getSelection()
    {
        Object selection = panelModel.get(key);

        // The cast to P is unchecked. A stored value of another type only fails inside
        // fromPanelValue, if at all.
        return selection == null ? null : fromPanelValue.apply((P)selection);
    }

    @Override
    public void setSelection(Object selection)
    {
        final P panelSelection = selection == null ? null : toPanelValue.apply((E)selection);

        // Clearing the selection stores null under the key.
        panelModel.set(key, panelSelection);
    }

    @Override
    public void activate()
    {
        super.activate();
        // The listener covers only this key and is removed again in deactivate, so events arrive
        // only while the model is active.
        panelModel.getPropertyChangeFacade().addPropertyChangeListener(key, this);
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        panelModel.getPropertyChangeFacade().removePropertyChangeListener(key, this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        Object oldValue = evt.getOldValue();
        Object newValue = evt.getNewValue();

        // The event source is the panel model. The old and new values are each converted
        // separately, and null stays null.
        fireSelectionModelEvent(panelModel,
                                oldValue == null ? null : fromPanelValue.apply((P)oldValue),
                                newValue == null ? null : fromPanelValue.apply((P)newValue));
    }
}
