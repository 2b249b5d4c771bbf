/*
 * Holds, per owner, which workspace element kinds may be created and which financial position
 * models may be referenced, kept in two persistent lists. Every mutation that changes a list tells
 * the owner to schedule a model edit event, and most mutations also fire a vetoer-modified
 * notification. Data enters from a panel map, from XML on import, or from a finalizer that
 * resolves position model OIDs once the import has loaded them. It leaves through copies of the
 * lists, the panel map, XML and the killing veto set, while the _ln_ methods expose the three
 * fields by index.
 */
package com.calnolio.summa.database.model.financial;

import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

@Persistent
public class CreatableElementsConfiguration extends DefaultPersistentObject implements DefaultObjectGraphMember {
    /**
     * Element kinds without duplicates, as addCreatableElement enforces;
     * sortCreatableWorkspaceElements fixes their order.
     */
    private PersistentList<CreatableWorkspaceElement> creatableElements;
    /**
     * Models allowed as references; right after setPossibleReferences this list is empty exactly
     * when that method returned false.
     */
    private PersistentList<FinancialPositionModel> financialPositionModels;
    /**
     * Receives all change notifications and is never null-checked, so it must be set before any
     * mutating call.
     */
    private CreatableElementsConfigurationOwner owner;

    public CreatableElementsConfiguration(CreatableElementsConfigurationOwner owner) {
        this.creatableElements = new PersistentArrayList<CreatableWorkspaceElement>();
        this.financialPositionModels = new PersistentArrayList<FinancialPositionModel>();
        this.owner = owner;
    }

    /**
     * Orders the list POSITION, ACCOUNT, REFERENCE, SUM, FORMULA, TIME_LINE, SEPARATOR_LINE, with
     * any other kinds after these; for example [SUM, FORMULA, POSITION] becomes [POSITION, SUM,
     * FORMULA]. The owner is not notified.
     */
    public void sortCreatableWorkspaceElements() {
        Collections.sort(this.creatableElements, createElementComparator());
    }

    /**
     * Adding an element that is already present does nothing and sends no notifications.
     */
    public void addCreatableElement(CreatableWorkspaceElement element) {
        if (!this.creatableElements.contains(element)) {
            this.creatableElements.add(element);
            owner.scheduleModelEditEvent();
            owner.fireVetoerModified();
        }
    }

    public void addFinancialPositionModel(FinancialPositionModel model) {
        if (!this.financialPositionModels.contains(model)) {
            this.financialPositionModels.add(model);
            owner.scheduleModelEditEvent();
            owner.fireVetoerModified();
        }
    }

    /**
     * Empties both lists and schedules one edit event.
     */
    public void clear() {
        this.financialPositionModels.clear();
        this.creatableElements.clear();
        owner.scheduleModelEditEvent();
    }

    /**
     * Returns a copy, so callers can change the result without touching the persistent list.
     */
    public List<CreatableWorkspaceElement> getCreatableWorkspaceElements() {
        return new ArrayList<CreatableWorkspaceElement>(this.creatableElements);
    }

    public List<FinancialPositionModel> getFinancialPositionModelList() {
        return new ArrayList<FinancialPositionModel>(this.financialPositionModels);
    }

    /**
     * Only a membership test; with an empty list it returns false for every model.
     */
    public boolean allowsReference(FinancialPositionModel financialPositionModel) {
        return this.financialPositionModels.contains(financialPositionModel);
    }

    /**
     * Stores copies so that the map's consumer cannot alter this object; the models are converted
     * to identifiable views.
     */
    public void fillPanelDataMap(Map<String, Object> map) {
        map.put("creatableElements", new ArrayList<CreatableWorkspaceElement>(this.creatableElements));
        map.put("possibleReferences", SarahServerUtil.convertToIdentifiableViewArrayList(this.financialPositionModels));
    }

    /**
     * Creatable elements must be set first because setPossibleReferences checks whether they
     * contain a reference kind. The map must carry all three keys, since a missing flag fails when
     * the Boolean is unboxed. The flag is written back with the value actually applied, which can
     * be false even when true was requested.
     */
    public void setPanelDataMap(Map<String, Object> map) {
        setCreatableWorkspaceElements((List<CreatableWorkspaceElement>) map.get("creatableElements"));
        map.put("isReferenceSelectionRestricted", setPossibleReferences((List<FinancialPositionModel>) map.get("possibleReferences"), (Boolean) map.get("isReferenceSelectionRestricted")));

        owner.scheduleModelEditEvent();
    }

    /**
     * Duplicates in the input collapse through addCreatableElement, which also notifies the owner
     * once per added element before the final edit event here.
     */
    public void setCreatableWorkspaceElements(List<CreatableWorkspaceElement> elements) {
        this.creatableElements.clear();
        for (CreatableWorkspaceElement element : elements) {
            addCreatableElement(element);
        }
        owner.scheduleModelEditEvent();
    }

    /**
     * Example: restricted with models [A] and a reference kind among the creatable elements keeps
     * [A] and returns true. Restricted with an empty list or no reference kind clears the list and
     * returns false without notifying the owner. Unrestricted leaves the list empty and returns
     * false.
     */
    public boolean setPossibleReferences(List<FinancialPositionModel> referenceToPosition, boolean isReferenceSelectionRestricted) {
        this.financialPositionModels.clear();
        if (isReferenceSelectionRestricted) {
            for (FinancialPositionModel financialPositionModel : referenceToPosition) {
                addFinancialPositionModel(financialPositionModel);
            }
            if (this.financialPositionModels.isEmpty() || !CreatableWorkspaceElement.containsReference(this.creatableElements)) {
                this.financialPositionModels.clear();
                return false;
            }
        }
        owner.scheduleModelEditEvent();
        owner.fireVetoerModified();
        return isReferenceSelectionRestricted;
    }
    
    @Override
	public LNElement getXMLElement(String elementName) {
		// Writes the elements by persistent name and the models by object ID, in list order, under
		// the two container tags that initByXMLElement reads back.
		LNElement result = new LNElement(elementName);
		LNElement creatableWorkspaceElementXMLRoot = new LNElement("CreatableWorkspaceElements");
		for (CreatableWorkspaceElement creatableElement : creatableElements) {
			LNElement element = new LNElement("CreatableWorkspaceElement");
			element.setAttribute("persistentName", creatableElement.getPersistentName());					
			creatableWorkspaceElementXMLRoot.addChild(element);			
		}

		result.addChild(creatableWorkspaceElementXMLRoot);		

		LNElement financialPositionModelXMLRoot = new LNElement("FinancialPositionOIDs");
		for (FinancialPositionModel model : financialPositionModels) {
			LNElement financialPositionModelElement = new LNElement("FinancialPositionModel");
			financialPositionModelElement.setAttribute("oid", XMLUtil.toString(model.getObjectID()));
			financialPositionModelXMLRoot.addChild(financialPositionModelElement);								
		}
		result.addChild(financialPositionModelXMLRoot);
		return result;
	}

    /**
     * A null element leaves both lists untouched. Otherwise both lists are replaced: the element
     * kinds at once, and the models later through the import finalizer.
     */
    public void initByXMLElement(final @Nullable LNElement managerElement) {
        if (managerElement == null) {
            return;
        }

        creatableElements.clear();
        // Assumes the CreatableWorkspaceElements child exists, as getXMLElement always writes it.
        List<LNElement> creatableWorkspaceElementXMLRootChildren = managerElement.getChild("CreatableWorkspaceElements").getChildren("CreatableWorkspaceElement");
        for (LNElement element : creatableWorkspaceElementXMLRootChildren) {
            addCreatableElement(CreatableWorkspaceElement.createFromPersistent(XMLUtil.getString(element, "persistentName")));
        }

        financialPositionModels.clear();
        LNElement financialPositionModelRootElement = managerElement.getChild("FinancialPositionOIDs");
        List<Long> financialPositionModelOIDs = new ArrayList<Long>(financialPositionModelRootElement.getChildren("FinancialPositionModel").size());
        for (LNElement element : financialPositionModelRootElement.getChildren("FinancialPositionModel")) {
            // We cannot add the FPM here, since it is possible
            // that the FinancialPositionModel hasn't been imported
            // at this point,
            // so add to these OIDs to List to add the FPMs in the
            // XMLImportFinalizer step
            financialPositionModelOIDs.add(XMLUtil.getLong(element, "oid"));
        }

        // A finalizer is registered only when some OIDs were read; with none, the cleared model
        // list stays empty.
        if (!financialPositionModelOIDs.isEmpty()) {
            FinancialPositionModel.getOrCreateFinancialPositionModelFinalizer().addFinalizer(new CreatableElementConfigurationFinalizer(financialPositionModelOIDs));
        }
    }

	/**
	 * Adds every referenced model to the given veto set.
	 */
	public void fillKillingVetos(KillingVetoableSet vetos) {
        vetos.addAll(financialPositionModels);
	}

    private Comparator<CreatableWorkspaceElement> createElementComparator() {
        return new Comparator<CreatableWorkspaceElement>() {
            @Override
            public int compare(CreatableWorkspaceElement o1, CreatableWorkspaceElement o2) {
                // Each kind is checked against both arguments before the next kind is tried, so
                // the first listed kind found on either side decides the result.
                if (o1 == CreatableWorkspaceElement.POSITION)
                    return -1;
                if (o2 == CreatableWorkspaceElement.POSITION)
                    return 1;

                if (o1 == CreatableWorkspaceElement.ACCOUNT)
                    return -1;
                if (o2 == CreatableWorkspaceElement.ACCOUNT)
                    return 1;

                if (o1 == CreatableWorkspaceElement.REFERENCE)
                    return -1;
                if (o2 == CreatableWorkspaceElement.REFERENCE)
                    return 1;

                if (o1 == CreatableWorkspaceElement.SUM)
                    return -1;
                if (o2 == CreatableWorkspaceElement.SUM)
                    return 1;

                if (o1 == CreatableWorkspaceElement.FORMULA)
                    return -1;
                if (o2 == CreatableWorkspaceElement.FORMULA)
                    return 1;

                if (o1 == CreatableWorkspaceElement.TIME_LINE)
                    return -1;
                if (o2 == CreatableWorkspaceElement.TIME_LINE)
                    return 1;


                if (o1 == CreatableWorkspaceElement.SEPARATOR_LINE)
                    return -1;
                if (o2 == CreatableWorkspaceElement.SEPARATOR_LINE)
                    return 1;

                return 0;
            }
        };
    }

    /**
     * Indexes 0 to 2 map to creatableElements, financialPositionModels and owner. This mapping
     * must match _ln_setFieldValue, _ln_getFieldName and _ln_isSwappedField, and _ln_getFieldCount
     * must equal the number of cases.
     */
    public Object _ln_getFieldValue(int index) {
        switch(index) {
            case 0: return creatableElements;
            case 1: return financialPositionModels;
            case 2: return owner;
            default: throw new IllegalStateException("wrong index: "+index);
        }
    }

    public void _ln_setFieldValue(int index, Object value) {
        switch(index) {
            case 0: this.creatableElements = (PersistentList<CreatableWorkspaceElement>) value; break;
            case 1: this.financialPositionModels = (PersistentList<FinancialPositionModel>) value; break;
            case 2: this.owner = (CreatableElementsConfigurationOwner) value; break;
            default: throw new IllegalStateException("wrong index: "+index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 3;
    }

    /**
     * For indexes 0 and 1 these strings, not the Java field names, are what this method reports.
     */
    public String _ln_getFieldName(int index) {
        switch(index) {
            case 0: return "creatableWorkspaceElements";
            case 1: return "financialPositionModelList";
            case 2: return "owner";
            default: throw new IllegalStateException("wrong index: "+index);
        }
    }

    public boolean _ln_isSwappedField(int index) {
        switch(index) {
            case 0: return false;
            case 1: return false;
            case 2: return false;
            default: throw new IllegalStateException("wrong index: "+index);
        }
    }
    /**
     * Field indexes reach the change manager without an offset, while swap-data slots are offset
     * by the superclass's field count.
     */
    private Object getFieldValueInTransaction(int index, final Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
    }
    private void setFieldValueInTransaction(Object value, int index, final Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
    }
    private Object readSwapField(int index, final Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }
    private void writeSwapField(Object value, int index, final Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * <b>Please note that this is a constructor only to be used by the imdb log facility.</b><br/>
     * Do not call normally!
     */
    public CreatableElementsConfiguration(final LogConstructorElement logElement) {
        super(logElement);
    }

    /**
     * <b>Please note that this is a constructor for persisting an object snapshot version.</b><br/>
     * Do not call normally!
     */
    public CreatableElementsConfiguration(final InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Meant for the import's finalizer step: it looks up each stored OID in the restore context
     * and adds the model through addFinancialPositionModel, so duplicates are skipped and the
     * owner is notified for each added model.
     */
    private class CreatableElementConfigurationFinalizer implements XMLImportFinalizer.Finalizer {
        private final List<Long> listedIds;

        private CreatableElementConfigurationFinalizer(List<Long> listedIds) {
            this.listedIds = listedIds;
        }

        @Override
        public void execute() {
            for (Long longID : listedIds) {
                FinancialPositionModel model = XMLRestoreContext.getIdentifiableThrowRuntimeException(longID);
                addFinancialPositionModel(model);
            }
        }
    }
}
