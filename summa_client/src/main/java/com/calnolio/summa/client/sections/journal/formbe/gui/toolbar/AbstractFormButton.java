/*
 * Serves as the base for form toolbar buttons whose usable state follows the form view context.
 * The constructor registers the button for the "isEditMode" and "isDesignMode" property changes,
 * for table selection changes and for its own clicks. Each of these events calls checkUsable,
 * which passes the context's current selection and modes to the subclass's isUsable. A click hands
 * the current selection to the subclass's actionPerformed(LNTableSelection).
 */
package com.calnolio.summa.client.sections.journal.formbe.gui.toolbar;

import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractFormButton extends LNButton implements FormButton
{

    /**
     * Must be non-null, since the constructor dereferences it at once; the button stays registered
     * on it for its whole lifetime.
     */
    private FormViewContext viewContext;
    
    public AbstractFormButton(@NotNull Data iconData, @NotNull Symbol color, FormViewContext viewContext)
    {
        super(iconData, color);
        this.viewContext = viewContext;
        this.viewContext.getPropertyChangeFacade()
                        .addPropertyChangeListener("isEditMode", this);
        this.viewContext.getPropertyChangeFacade()
                        .addPropertyChangeListener("isDesignMode", this);
        this.viewContext.addSelectionListener(this);
        addActionListener(this);
        setFocusable(false);
        enablePaintHandler(true);
        
        // The first usability check is deferred because isUsable is abstract, and calling it from
        // this constructor would run before the subclass constructor has set its own fields.
        LNSwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                checkUsable();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Both watched properties trigger the same recheck; any other property name is ignored.
        if (evt.getPropertyName().equals("isEditMode")) {
            checkUsable();
        } else if (evt.getPropertyName().equals("isDesignMode")) {
            checkUsable();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void selectionChanged(LNTableSelection selection)
    {
        checkUsable();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Reads the selection at click time instead of caching it, so the action always acts on
        // what is currently selected.
        actionPerformed(viewContext.getSelection());
    }

    protected FormViewContext getContext()
    {
        return viewContext;
    }
    
    protected abstract boolean isUsable(LNTableSelection selection,
                                        boolean isDesignMode,
                                        boolean isEditMode);
    
    protected abstract void actionPerformed(LNTableSelection selection);
    
    protected void checkUsable()
    {
        setUsable(isUsable(viewContext.getSelection(),
                           viewContext.isDesignMode(),
                           viewContext.isEditMode()));
    }
    
}
