/*
 * Builds an organisation tree as OLAP elements, one per OrganisationElement, each keyed by the
 * decimal text of its object ID. The constructors link a new element to its parent both ways: the
 * parent goes into an observable property, and the child is injected into the parent's observable
 * child list, either at the end or at a given index. kill tears a subtree down children first and
 * then unhooks the element from its parent. Icon, row format, type and attributes are derived on
 * each call from the organisation element reloaded by ID.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.element;

import com.calnolio.base.collection.list.IList;
import com.calnolio.binding.collection.list.W_ObservableList;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.ReferenceAttributable;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPHierarchy;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.AccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationAccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitStornoReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;

import ln.base_binding.object.ObservableObject;
import ln.base_binding.object.SimpleObject;

/**
 * An element representing an {@link OrganisationElement}
 */
public class LNOLAPConsolidatableElement extends LNOLAPIdentifiableElement {

	/**
	 * Set at construction. Null marks a root element, and then no parent list is touched.
	 */
	private ObservableObject<LNOLAPElement> parent;
	/**
	 * Filled by addChild, which the children's constructors call; each consolidatable child
	 * removes itself from here when killed.
	 */
	private W_ObservableList<LNOLAPElement> children = W_ObservableList.<LNOLAPElement>of();
	
	public LNOLAPConsolidatableElement(LNOLAPHierarchy hierarchy, OrganisationElement element,
			String displayString, LNOLAPConsolidatableElement parentElement) {
		// The key is the object ID as text. An element with object ID 42 gets key "42", ID
		// property "42" and OID attribute "42".
		super(hierarchy, element.getObjectID(), Long.toString(element.getObjectID()), displayString);
		parent = new SimpleObject<LNOLAPElement>(parentElement);
		if (parentElement != null) parentElement.addChild(this);
	}
	
	public LNOLAPConsolidatableElement(LNOLAPHierarchy hierarchy, OrganisationElement element,
			String displayString, LNOLAPConsolidatableElement parentElement, int childIndex) {
		super(hierarchy, element.getObjectID(), Long.toString(element.getObjectID()), displayString);
		parent = new SimpleObject<LNOLAPElement>(parentElement);
		// childIndex is passed unchanged to injectAt on the parent's current child list.
		if (parentElement != null) parentElement.addChild(childIndex, this);
	}
	
	@Override
	public String getIconID() {
		OrganisationElement element =
				(OrganisationElement) IdentifiableManager.current().getIdentifiableThrowRuntimeException(getObjectID());
		// The icon follows whatever symbol the reloaded element reports, rather than a fixed
		// symbol.
		return Integer.toString(element.getSymbol().getIconID());	
	}

	@Override
	public String getRowFormatID() {
		OrganisationElement element =
				(OrganisationElement) IdentifiableManager.current().getIdentifiableThrowRuntimeException(getObjectID());
		// Folders get the folder row format; every other organisation element uses the blue
		// content format.
		if (element instanceof OrganisationFolder) {
			return Integer.toString(Resources.FORMAT_FOLDER_4_STANDARD);
		}
		return Integer.toString(Resources.FORMAT_CONTENT_BLUE);
	}

	@Override
	public String getType() {
		OrganisationElement element =
				(OrganisationElement) IdentifiableManager.current().getIdentifiableThrowRuntimeException(getObjectID());
		// The chain is checked top to bottom and the first matching class wins, which decides the
		// label when an element is an instance of more than one listed type. An element matching
		// none yields null.
		if (element instanceof OrganisationGroup) {
			return "Group";
		} else if (element instanceof ConsolidationAccountingAreaReference) {
			return "ConsolidationEntity";
		} else if (element instanceof AccountingAreaReference) {
			return "LegalEntity";
		} else if (element instanceof BusinessUnitReference) {
			return "BusinessUnit";
		} else if (element instanceof BusinessUnitGroupReference) {
			return "BusinessUnitGroup";
		} else if (element instanceof OrganisationFolder) {
			return "Folder";
		} else if (element instanceof OrganisationSubTotal) {
			// A subtotal flagged to calculate to the previous subtotal reports "SubTotal"; any
			// other subtotal reports "Total".
			if (((OrganisationSubTotal)element).isCalcToPrevSubtotal()) {
				return "SubTotal";
			}
			return "Total";
		} else if (element instanceof ConsolidationUnitReference) {
			return "ConsolidationUnit";
		} else if (element instanceof ConsolidationUnitStornoReference) {
			return "ConsolidationUnitStorno";
		} else if (element instanceof ConsolidationUnitGroupReference) {
			return "ConsolidationUnitGroup";
		} else if (element instanceof FinancialUnitResidualValue) {
			return "ResidualValue";
		} else if (element instanceof ConsolidationAreaReference) {
			return "ConsolidationArea";
		} else if (element instanceof ProfitCenterReference) {
			return "Reference";
		}
		return null;
	}

	@Override
	public ObservableObject<LNOLAPElement> propParent() {
		return parent;
	}

	@Override
	public W_ObservableList<LNOLAPElement> propChildren() {
		return children;
	}
	
	public void addChild(LNOLAPConsolidatableElement child) {
		children.inject(child);
	}
	
	public void addChild(int index, LNOLAPConsolidatableElement child) {
		children.injectAt(index, child);
	}	
	
	@Override
	public void kill() {
		// Children die before this element. The loop walks IList.ofAll(children) rather than the
		// live list, because each consolidatable child's kill calls absent on this very list.
		for (LNOLAPElement child:IList.ofAll(children)) child.kill();
		super.kill();
		
		// Unhooking from the parent comes last; a root element has no parent and skips it.
		if (parent.get() != null) parent.get().propChildren().absent(this);
	}
	
	/** implements attribute retrieval, resolves references to their attributable */
	@Override
	protected Attributable getAttributable() {
		// A ReferenceAttributable hands back the attributable it points to, so attributes are read
		// from the referenced object. A plain Attributable is used as is. Anything else gives
		// null, which makes doGetAttribute report every custom attribute as not defined.
		Identifiable i = IdentifiableManager.current().getIdentifiableThrowRuntimeException(getObjectID());
		
		if (i instanceof ReferenceAttributable) {
			return ((ReferenceAttributable) i).getAttributable();		
		} else if (i instanceof Attributable) {
			return ((Attributable) i);
		}
		
		return null;
	}
}
