package com.calnolio.summa.client.sections.journal.automaticbooking.spread;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.summa.shared.container.automaticbooking.spread.Spread;

/**
 * Base for panels that edit one Spread stored in a PanelModel under a single key. Subclasses read
 * and write it only through getSpread and setSpread.
 */
public abstract class SpreadPanel extends InnerFormPanel
{

    private PanelModel panelModel;
    private String modelKey;

    protected SpreadPanel()
    {
        super();
    }

    /** Initialisiert das Panel mit der Model und dem Key fuer das Spread-Objekt im Model. */
    public final void init(PanelModel panelModel, String modelKey)
    {
        this.panelModel = panelModel;
        this.modelKey = modelKey;

        // The model and key must be assigned first, because subclasses call getSpread inside
        // initSpreadPanel.
        this.initSpreadPanel();
    }

    /** Aktiviert resp. deaktiviert die relevanten Komponenten. */
    public void setUsableComponents(boolean b)
    {
        // no op
    }

    /** Aktualisiert die Ansicht mit den Daten des Spread-Objektes. */
    public abstract void refresh();

    /** Wird nur einmal innerhalb von init() aufgerufen, um das Panel zu initialisieren. */
    protected abstract void initSpreadPanel();

    /** Triggert PropertyChange-Event mit Neuer Value = Spread-Object. */
    protected final void firePropertyChange()
    {
        this.panelModel.firePropertyChange(this.modelKey);
    }

    /** Liefert das Spread-Objekt aus dem Model. */
    protected final Spread getSpread()
    {
        // Valid only after init(). Before that, panelModel is null.
        return (Spread) this.panelModel.get(this.modelKey);
    }
    
    /** Speichert das ubergebene Spread-Objekt im Model. */
    protected final void setSpread(Spread spread)
    {
    	// The spread must not be null. An equal spread is neither stored nor announced, so
    	// re-entering the same value stays silent.
    	if (!spread.equals(this.getSpread()))
    	{
    		this.panelModel.set(this.modelKey, spread);
    		this.firePropertyChange();
    	}
    }

}
