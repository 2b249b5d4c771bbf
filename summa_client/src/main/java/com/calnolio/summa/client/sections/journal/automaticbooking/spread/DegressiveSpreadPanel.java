/*
 * Edits a degressive spread, made of a useful life in months and a percentage, held in the panel
 * model under the key given to SpreadPanel.init. initSpreadPanel loads both fields from the stored
 * spread, bounds them and lays them out. Each edit reaches propertyChange, which builds a new
 * DegressiveSpread from the edited value and the other half of the current spread, then stores it
 * through setSpread. init must have run before refresh or any edit, because getSpread reads the
 * model that init stores.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking.spread;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.field.AbstractNumberField;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.shared.container.automaticbooking.spread.DegressiveSpread;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;

public class DegressiveSpreadPanel extends SpreadPanel implements PropertyChangeListener
{

    private FormattedNumberField usefulLifeField;
    private PercentageNumberField percentageField;

    public DegressiveSpreadPanel()
    {
        super();
        this.usefulLifeField = new FormattedNumberField();
        this.percentageField = new PercentageNumberField();
    }

    public void setUsableComponents(boolean b)
    {
        this.usefulLifeField.setUsable(b);
        this.percentageField.setUsable(b); 
    }

    /**
     * Both fields report to this one listener, so the event source decides which half of the
     * spread changes. For example, with a stored spread of 12 months and 0.2, typing 24 in the
     * life field stores new DegressiveSpread(24, 0.2).
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
    	if (evt.getSource() == this.usefulLifeField)
    	{
    		FormattedNumber value = ((FormattedNumber) evt.getNewValue());
    		DegressiveSpread spread = (DegressiveSpread) this.getSpread();
    		this.setSpread(new DegressiveSpread(value.intValue(), spread.getPercentage()));
    		// setSpread fires only when the new spread differs from the stored one. This call
    		// fires the model key again in every case, so a life edit is announced even when the
    		// spread stays equal.
    		this.firePropertyChange();
    	}
    	else if (evt.getSource() == this.percentageField)
    	{
            PercentageNumber percentage = (PercentageNumber) evt.getNewValue();
            DegressiveSpread spread = (DegressiveSpread) this.getSpread();
            // A percentage edit relies on setSpread alone for notification, so a result equal to
            // the stored spread produces no event.
            this.setSpread(new DegressiveSpread(spread.getUsefulLife(), percentage.doubleValue()));
    	}    	
    }

    public void refresh()
    {
    	DegressiveSpread spread = (DegressiveSpread) this.getSpread();
    	this.usefulLifeField.setFormattedNumber(new FormattedNumber(spread.getUsefulLife(), 0, false));
    	this.percentageField.setPercentageNumber(new PercentageNumber(spread.getPercentage(), 4, false));
    }

    protected void initSpreadPanel()
    {
    	DegressiveSpread spread = (DegressiveSpread) this.getSpread();
    	
    	// Each field gets its value before its listener is added, so a value event from this first
    	// load reaches no listener and cannot write back into the model.
    	this.usefulLifeField.setFormattedNumber(new FormattedNumber(spread.getUsefulLife(), 0, false));
    	this.usefulLifeField.setMinValue(1d);
    	this.usefulLifeField.setMaxValue(Double.POSITIVE_INFINITY);
    	this.usefulLifeField.addPropertyChangeListener("value", this);
    	this.usefulLifeField.setMinimumSize(AbstractNumberField.WIDTH_SMALL_NUMBER_FIELD.getPixels(), this.usefulLifeField.getMinimumSize().height);
    	
        this.percentageField.setPercentageNumber(new PercentageNumber(spread.getPercentage(), 4, false));
        // Zero is excluded: the smallest accepted percentage is 0.0001 and the largest is 1.
        this.percentageField.setMinValue(0.0001);
        this.percentageField.setMaxValue(1);
    	this.percentageField.addPropertyChangeListener("value", this);
    	this.percentageField.setMinimumSize(AbstractNumberField.WIDTH_SMALL_NUMBER_FIELD.getPixels(), this.percentageField.getMinimumSize().height);
    	
    	// Positions are given as (column, row). Row 0 holds the caption, the life field and the
    	// unit label; row 1 holds the caption and the percentage field. Column 2, which holds the
    	// unit label, takes any spare width.
    	FormLayout layout = FormLayout.createEmbeddedDefault(this);
    	layout.addColumnToFillIfSpaceAvailable(2);
    	layout.add(0, 0, LNLabel.createCaption(UIText.DE("Nutzungsdauer:")), FormLayout.LABEL_WEST);
    	layout.add(1, 0, this.usefulLifeField, FormLayout.NORTHWEST);
    	layout.add(2, 0, LNLabel.createText(UIText.DE("Monate")), FormLayout.HORIZONTAL_FILL);
    	
    	layout.add(0, 1, LNLabel.createCaption(UIText.DE("Prozentsatz:")), FormLayout.LABEL_WEST);
    	layout.add(1, 1, this.percentageField, FormLayout.NORTHWEST);
    }

}
