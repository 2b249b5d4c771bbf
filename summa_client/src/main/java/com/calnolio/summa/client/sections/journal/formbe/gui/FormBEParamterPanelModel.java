/*
 * Presents a form's booking parameters as named properties layered over a detail-panel section
 * model. Reads of profitCenter, valuationLevel, baseValuationLevel, transactionCurrency and
 * monthKey are answered from the parameter object of the current FormData, which is either the
 * period kind or the profit-center kind. Other names fall through to the section model. Both local
 * writes and section-model events go through propagateChange. A parameter write updates the
 * parameter object and tells the FormViewContext stored as "formContext". Replacing "formData"
 * fires events only for parameters whose values differ. Any other property is forwarded to the
 * section model or re-fired here.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.panelwidgets.AbstractPanelModel;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.context.ProfitCenterFormViewContext;
import com.calnolio.summa.shared.container.businessevent.formbe.FormData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormParameter;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.ProfitCenterFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.ProfitCenterFormParameter;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_util.Util;

public class FormBEParamterPanelModel extends AbstractPanelModel {

    private static final String MONTH_KEY = "monthKey"; //$NON-NLS-1$
    private static final String PROFIT_CENTER = "profitCenter"; //$NON-NLS-1$
    private static final String VALUATION_LEVEL = "valuationLevel"; //$NON-NLS-1$
    private static final String BASE_VALUATION_LEVEL = "baseValuationLevel"; //$NON-NLS-1$
    
    private final DPSectionModel sectionModel;
    
    /**
     * Registered for every section-model property. Changes made there are therefore routed through
     * propagateChange and can be re-fired on this model.
     */
    PropertyChangeListener listener = new PropertyChangeListener() {

		public void propertyChange(final PropertyChangeEvent evt) {
            propagateChange(evt.getPropertyName(), evt.getNewValue(), evt.getOldValue());
        }
        
    };
    
    public FormBEParamterPanelModel(final DPSectionModel sectionModel) {
        this.sectionModel = sectionModel;
        this.sectionModel.getPropertyChangeFacade().addPropertyChangeListener(listener);
    }
    
    /**
     * The old value comes from get, so a parameter property is compared with what the form data
     * currently holds rather than with the section model.
     */
    public void set(final String propertyName, final Object value) {
        propagateChange(propertyName, value, get(propertyName));
    }

    /**
     * profitCenter is read from the form only for period data, and monthKey only for profit-center
     * data. For example, monthKey with period data falls through to the section model.
     */
    public Object get(final String propertyName) {
    	FormData formData = getFormData();    	
		if (formData instanceof PeriodFormData && PROFIT_CENTER.equals(propertyName)) {
			return getPeriodFormParameter2().getProfitCenter();
		}
		else if (formData instanceof PeriodFormData && VALUATION_LEVEL.equals(propertyName)) {
			return getPeriodFormParameter2().getValuationLevel();
		}
		else if (formData instanceof PeriodFormData && BASE_VALUATION_LEVEL.equals(propertyName)) {
			return getPeriodFormParameter2().getBaseValuationLevel();
		}
		else if (formData instanceof PeriodFormData && "transactionCurrency".equals(propertyName)) {
			return getPeriodFormParameter2().getTransactionCurrency();
		}		
    	else if (formData instanceof ProfitCenterFormData && VALUATION_LEVEL.equals(propertyName)) {
			return getProfitCenterFormParameter2().getValuationLevel();
		}
		else if (formData instanceof ProfitCenterFormData && BASE_VALUATION_LEVEL.equals(propertyName)) {
			return getProfitCenterFormParameter2().getBaseValuationLevel();
		}
		else if (formData instanceof ProfitCenterFormData && "transactionCurrency".equals(propertyName)) {
			return getProfitCenterFormParameter2().getTransactionCurrency();
		}    	
		else if (formData instanceof ProfitCenterFormData && MONTH_KEY.equals(propertyName)) {
			return getProfitCenterFormParameter2().getMonth();
		}
		else return sectionModel.get(propertyName);
    }
    
    /**
     * Works on a given FormData rather than the current one, so a formData replacement can compare
     * old and new. A null data or null name yields null. An unknown FormData subclass or property
     * name throws IllegalStateException. profitCenter is null for profit-center data, and monthKey
     * is null for period data.
     */
    Object getFormValue(final String propertyName, FormData formData) {
    	PeriodFormParameter periodFormParameter = null;
    	ProfitCenterFormParameter profitCenterFormParameter = null;
    	if (formData == null || propertyName == null) {
    		return null;
    	} else if (formData instanceof PeriodFormData) {
    		periodFormParameter = ((PeriodFormData)formData).getPeriodFormParameter();
    	} else if (formData instanceof ProfitCenterFormData) {
    		profitCenterFormParameter = ((ProfitCenterFormData)formData).getProfitCenterFormParameter();
    	} else {
			throw new IllegalStateException("snh: unknown class: "+formData.getClass());
    	}
    	
    	if (propertyName.equals(VALUATION_LEVEL)) {
    		return (periodFormParameter != null) ? periodFormParameter.getValuationLevel() : (profitCenterFormParameter != null) ? profitCenterFormParameter.getValuationLevel() : null;
    	} else if (propertyName.equals(BASE_VALUATION_LEVEL)) {
    		return (periodFormParameter != null) ? periodFormParameter.getBaseValuationLevel() : (profitCenterFormParameter != null) ? profitCenterFormParameter.getBaseValuationLevel() : null;
    	} else if (propertyName.equals("transactionCurrency")) {
    		return (periodFormParameter != null) ? periodFormParameter.getTransactionCurrency() : (profitCenterFormParameter != null) ? profitCenterFormParameter.getTransactionCurrency() : null;
    	} else if (propertyName.equals(PROFIT_CENTER)) {
    		return (periodFormParameter != null) ? periodFormParameter.getProfitCenter() : null;
    	} else if (propertyName.equals(MONTH_KEY)) {
    		return (periodFormParameter != null) ? null : (profitCenterFormParameter != null) ? profitCenterFormParameter.getMonth() : null;
    	}
    	
    	throw new IllegalStateException("snh: unknown property: "+propertyName);
    }

    private FormData getFormData() {
		return (FormData) sectionModel.get("formData");
	}

    private void propagateChange(final String propertyName, final Object newValue, final Object oldValue) {
        if (propertyName.equals(PROFIT_CENTER) && getFormData() instanceof PeriodFormData) {
        	// Unchanged values are skipped, so the context is notified only on real changes.
        	// Parameter writes fire no event on this model here.
        	if (!Util.equals(newValue, get(propertyName))) {
        		setProfitCenter2((IdentifiableView) newValue);
        	}
        } else if (propertyName.equals(VALUATION_LEVEL)) {
        	if (!Util.equals(newValue, get(propertyName))) {
        		setValuationLevel2((IdentifiableView) newValue);
        	}
        } else if (propertyName.equals("transactionCurrency")) {
        	if (!Util.equals(newValue, get(propertyName))) {
        		setTransactionCurrency2((TransactionCurrencyTreeDataNode) newValue);
        	}
        } else if (propertyName.equals(BASE_VALUATION_LEVEL)) {
        	if (!Util.equals(newValue, get(propertyName))) {
        		setBaseValuationLevel2((IdentifiableView) newValue);
        	}
        } else if (propertyName.equals(MONTH_KEY) && getFormData() instanceof ProfitCenterFormData) {
        	if (!Util.equals(newValue, get(propertyName))) {
        		setMonth2((Month) newValue);
        	}
        }
        else if (propertyName.equals("formData")) {
        	if (!Util.equals(getFormValue(VALUATION_LEVEL, (FormData)oldValue), getFormValue(VALUATION_LEVEL, (FormData)newValue))) {
        		firePropertyChange(VALUATION_LEVEL);
        	}

    		if (!Util.equals(getFormValue("transactionCurrency", (FormData)oldValue), getFormValue("transactionCurrency", (FormData)newValue))) {
    			firePropertyChange("transactionCurrency");
    		}
    		
    		if (!Util.equals(getFormValue(BASE_VALUATION_LEVEL, (FormData)oldValue), getFormValue(BASE_VALUATION_LEVEL, (FormData)newValue))) {
    			firePropertyChange(BASE_VALUATION_LEVEL);
    		}
    		
    		// The profit center is compared only when the new data is of the period kind, and the
    		// month only when it is of the profit-center kind.
    		if (newValue instanceof PeriodFormData) {
    			if (!Util.equals(getFormValue(PROFIT_CENTER, (FormData)oldValue), getFormValue(PROFIT_CENTER, (FormData)newValue))) {
    				firePropertyChange(PROFIT_CENTER);
    			}
    		}
    		if (newValue instanceof ProfitCenterFormData) {
    			if (!Util.equals(getFormValue(MONTH_KEY, (FormData)oldValue), getFormValue(MONTH_KEY, (FormData)newValue))) {
    				firePropertyChange(MONTH_KEY);
    			}
    		}
        }        
        else if (!Util.equals(oldValue, newValue)) {
        	if (!Util.equals(sectionModel.get(propertyName), newValue)) {
        		sectionModel.set(propertyName, newValue);
        	} else {
        		firePropertyChange(propertyName);
        	}
        }
    }

    /**
     * The old currency is captured before the write so the context receives both values. Any other
     * FormData type, including null, which fails both instanceof tests, throws RuntimeException.
     */
    private void setTransactionCurrency2(final TransactionCurrencyTreeDataNode node) {
    	if (getFormData() instanceof PeriodFormData) {
			TransactionCurrencyTreeDataNode oldCurrency = getPeriodFormParameter2().getTransactionCurrency();
			getPeriodFormParameter2().setTransactionCurrency(node);
			getFormViewContext().bookingTransactionCurrencyChanged(oldCurrency, node);
    	} else if (getFormData() instanceof ProfitCenterFormData) {
			TransactionCurrencyTreeDataNode oldCurrency = getProfitCenterFormParameter2().getTransactionCurrency();
			getProfitCenterFormParameter2().setTransactionCurrency(node);
			getFormViewContext().bookingTransactionCurrencyChanged(oldCurrency, node);
    	} else {
    		throw new RuntimeException("unknown FormData type");
    	}
    }
    
    /**
     * Same pattern as the currency setter, but it reports to the context's base valuation level
     * callback.
     */
    private void setBaseValuationLevel2(final IdentifiableView node) {
    	if (getFormData() instanceof PeriodFormData) {
			IdentifiableView oldValuationLevel = getPeriodFormParameter2().getBaseValuationLevel();
			getPeriodFormParameter2().setBaseValuationLevel(node);
			getFormViewContext().baseValuationLevelChanged(oldValuationLevel, node);
    	} else if (getFormData() instanceof ProfitCenterFormData) {
			IdentifiableView oldValuationLevel = getProfitCenterFormParameter2().getBaseValuationLevel();
			getProfitCenterFormParameter2().setBaseValuationLevel(node);
			getFormViewContext().baseValuationLevelChanged(oldValuationLevel, node);
    	} else {
    		throw new RuntimeException("unknown FormData type");
    	}
    }
    
	/**
	 * Same pattern, reporting to the booking valuation level callback.
	 */
	private void setValuationLevel2(final IdentifiableView node) {
    	if (getFormData() instanceof PeriodFormData) {
			IdentifiableView oldValuationLevel = getPeriodFormParameter2().getValuationLevel();
			getPeriodFormParameter2().setValuationLevel(node);
			getFormViewContext().bookingValuationLevelChanged(oldValuationLevel, node);
    	} else if (getFormData() instanceof ProfitCenterFormData) {
			IdentifiableView oldValuationLevel = getProfitCenterFormParameter2().getValuationLevel();
			getProfitCenterFormParameter2().setValuationLevel(node);
			getFormViewContext().bookingValuationLevelChanged(oldValuationLevel, node);
    	} else {
    		throw new RuntimeException("unknown FormData type");
    	}
	}

    /**
     * Reached only for period data, which propagateChange checks first. The context is notified
     * without the old or new value.
     */
    private void setProfitCenter2(final IdentifiableView node) {
        getPeriodFormParameter2().setProfitCenter(node);
        ((PeriodFormViewContext) getFormViewContext()).profitCenterChanged();
    }

    /**
     * Reached only for profit-center data. The old month is read before the write so monthChanged
     * receives both values.
     */
    private void setMonth2(final Month month) {
    	Month oldMonth = getProfitCenterFormParameter2().getMonth();
        getProfitCenterFormParameter2().setMonth(month);
        ((ProfitCenterFormViewContext) getFormViewContext()).monthChanged(oldMonth, month);
    }

    /**
     * The section model is expected to hold the matching FormViewContext under "formContext"; the
     * cast fails otherwise.
     */
    private FormViewContext getFormViewContext() {
        return (FormViewContext) sectionModel.get("formContext");
    }
    
    /**
     * This cast is unchecked here. The callers test the FormData type before calling it.
     */
    private PeriodFormParameter getPeriodFormParameter2() {
        return ((PeriodFormData) getFormData()).getPeriodFormParameter();
    }

    private ProfitCenterFormParameter getProfitCenterFormParameter2() {
        return ((ProfitCenterFormData) getFormData()).getProfitCenterFormParameter();
    }
}
