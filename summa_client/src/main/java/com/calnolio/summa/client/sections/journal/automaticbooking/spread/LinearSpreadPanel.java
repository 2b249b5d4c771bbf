/*
 * Edits a linear spread, which holds only a useful life in months, read and stored through
 * SpreadPanel's getSpread and setSpread. initSpreadPanel lays out the caption, the field and the
 * unit label in one row, loads the stored value and only then starts listening. Each edit replaces
 * the stored spread with a new LinearSpread, and refresh copies the stored value back into the
 * field.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking.spread;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.summa.shared.container.automaticbooking.spread.LinearSpread;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;

public class LinearSpreadPanel extends SpreadPanel implements PropertyChangeListener
{

	private LNLabel usefulLifeCaption;
    private LNLabel monthsLabel;
    private FormattedNumberField usefulLifeField;
    
    public LinearSpreadPanel()
    {
        this.usefulLifeCaption = LNLabel.createCaption(UIText.DE("Nutzungsdauer:"));
        this.monthsLabel = new LNLabel(UIText.DE("Monate"));
        this.usefulLifeField = new FormattedNumberField(FormattedNumberField.WIDTH_SMALL_NUMBER_FIELD);
    }

    protected void initSpreadPanel()
    {
        // The layout step also sets the minimum of 1, so that bound is in place before the field
        // receives its first value.
        this.initLayout();
        LinearSpread spread = (LinearSpread) this.getSpread();
        int usefulLife = spread.getUsefulLife();
        this.usefulLifeField.setFormattedNumber(new FormattedNumber(usefulLife, 0, true));
        // The listener is registered after the initial value is set, so the load does not come
        // back through propertyChange.
        this.usefulLifeField.addPropertyChangeListener("value", this);
    }

    public void setUsableComponents(boolean b)
    {
        this.usefulLifeField.setUsable(b);
    }

    public void refresh()
    {
        LinearSpread spread = (LinearSpread) this.getSpread();
        int usefulLife = spread.getUsefulLife();
        this.usefulLifeField.setFormattedNumber(new FormattedNumber(usefulLife, 0, false));
    }

    private void initLayout()
    {
    	this.usefulLifeField.setMinValue(1d);
    	HorizontalFormFlowLayout layout = HorizontalFormFlowLayout.createEmbeddedDefault(this);
    	layout.addColumn(this.usefulLifeCaption);
    	layout.addColumn(this.usefulLifeField);
    	layout.addColumn(this.monthsLabel);
    }

	/**
	 * Only the life field is registered, so no source check is needed. An empty field (null value)
	 * leaves the model untouched. A value of 36 stores new LinearSpread(36), which setSpread skips
	 * if it equals the current spread.
	 */
	public void propertyChange(PropertyChangeEvent evt)
    {
		FormattedNumber newValue = ((FormattedNumber) evt.getNewValue());
		if (newValue != null)
		{
			// The plain cast keeps only the low 32 bits of a long that lies outside the int range.
			int intValue = (int) newValue.longValue();
			this.setSpread(new LinearSpread(intValue));
		}
    }

}
