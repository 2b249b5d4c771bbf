package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.PresentationTypeHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.ReferenceChildSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.ReferenceChildSupportHelper;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.xmlimport.PresentationTypeAndChildSupportXMLHelper;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.HierarchyType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference that shows the structure below its target (an area or a group): its presentation
 * type selects the {@link ReferenceChildSupport} that builds and follows that structure. A
 * reference built inside another reference's structure (indirect) has no type and support of its
 * own: that structure is kept by the direct one. Its values are the sums of its value children.
 */
public abstract class AbstractStructuredOrganisationElementReference<T_AREA extends ConsolidatableElement<T_AREA>, T_TARGET extends QuoteDependentReferenceTarget>
		extends AbstractOrganisationElementReference<T_TARGET> implements PresentationTypeHolder {

	private static final int PRESENTATION_TYPE_INDEX = 0;
	private static final int CHILD_SUPPORT_INDEX = 1;
	private static final int OWN_FIELD_COUNT = 2;

	private PresentationType presentationType;
	private ReferenceChildSupport<T_AREA> referenceChildSupport;

	/** Builds the target's structure below the new reference as the presentation type says. */
	protected AbstractStructuredOrganisationElementReference(@NotNull T_TARGET target, @NotNull BookingValuationLevelType valuationLevelType,
			@NotNull PresentationType presentationType) {
		super(target, valuationLevelType);
		Transaction txn = Transaction.current();
		writeField(presentationType, PRESENTATION_TYPE_INDEX, txn);
		ReferenceChildSupport<T_AREA> support = ReferenceChildSupportHelper.createReferenceChildSupportByNewPresentationType(presentationType,
				(OrganisationElementReference) this, null);
		writeField(support, CHILD_SUPPORT_INDEX, txn);
		support.fillFromPreviousReferenceChildSupport(null);
	}

	/** An indirect reference, inside the structure of a direct one. */
	protected AbstractStructuredOrganisationElementReference(@NotNull T_TARGET target, @NotNull BookingValuationLevelType valuationLevelType) {
		super(target, valuationLevelType);
		Transaction txn = Transaction.current();
		writeField(null, PRESENTATION_TYPE_INDEX, txn);
		writeField(null, CHILD_SUPPORT_INDEX, txn);
	}

	protected AbstractStructuredOrganisationElementReference(long objectID, @NotNull T_TARGET target, @NotNull BookingValuationLevelType valuationLevelType,
			@NotNull PresentationType presentationType) {
		super(objectID, target, valuationLevelType);
		Transaction txn = Transaction.current();
		writeField(presentationType, PRESENTATION_TYPE_INDEX, txn);
		writeField(ReferenceChildSupportHelper.createReferenceChildSupportByNewPresentationType(presentationType, (OrganisationElementReference) this, null),
				CHILD_SUPPORT_INDEX, txn);
	}

	/**
	 * Restores type and support from XML. Where the element holds none, a reference that is always
	 * direct gets a support for its default type; others (default null) stay indirect.
	 */
	protected AbstractStructuredOrganisationElementReference(LNElement element, @NotNull BookingValuationLevelType defaultValuationLevelType,
			@Nullable PresentationType defaultPresentationType) {
		super(element, defaultValuationLevelType);
		Transaction txn = Transaction.current();
		PresentationTypeAndChildSupportXMLHelper<T_AREA> helper = new PresentationTypeAndChildSupportXMLHelper<>(element);
		PresentationType type = helper.getPresentationType() != null ? helper.getPresentationType() : defaultPresentationType;
		ReferenceChildSupport<T_AREA> support = helper.getReferenceChildSupport();
		if (support == null && type != null) {
			support = ReferenceChildSupportHelper.createReferenceChildSupportByNewPresentationType(type, (OrganisationElementReference) this, null);
		}
		writeField(type, PRESENTATION_TYPE_INDEX, txn);
		writeField(support, CHILD_SUPPORT_INDEX, txn);
	}

	/** The copy gets a fresh support of the same kind; its children come from {@link #cloneChildren}. */
	protected AbstractStructuredOrganisationElementReference(AbstractStructuredOrganisationElementReference<T_AREA, T_TARGET> source) {
		super(source);
		Transaction txn = Transaction.current();
		ReferenceChildSupport<T_AREA> support = source.getReferenceChildSupport();
		writeField(source.getOwnPresentationType(), PRESENTATION_TYPE_INDEX, txn);
		writeField(support == null ? null : support.createCopy((OrganisationElementReference) this), CHILD_SUPPORT_INDEX, txn);
	}

	protected AbstractStructuredOrganisationElementReference(LogConstructorElement element) {
		super(element);
	}

	protected AbstractStructuredOrganisationElementReference(InstanceConstructorElement element) {
		super(element);
	}

	/** Null for an indirect reference. */
	@Nullable
	@SuppressWarnings("unchecked")
	protected ReferenceChildSupport<T_AREA> getReferenceChildSupport() {
		return (ReferenceChildSupport<T_AREA>) readField(CHILD_SUPPORT_INDEX, Transaction.current());
	}

	@Nullable
	private PresentationType getOwnPresentationType() {
		return (PresentationType) readField(PRESENTATION_TYPE_INDEX, Transaction.current());
	}

	/** An indirect reference shows the type of the structure it stands in, also below that structure's consolidation group. */
	@NotNull
	@Override
	public PresentationType getPresentationType() {
		PresentationType own = getOwnPresentationType();
		if (own != null) {
			return own;
		}
		OrganisationElement parent = getChildParentSupport().getParent();
		while (parent != null && !(parent instanceof PresentationTypeHolder)) {
			parent = parent.getChildParentSupport().getParent();
		}
		return parent != null ? ((PresentationTypeHolder) parent).getPresentationType() : PresentationType.NONE;
	}

	/** Whether this reference keeps the structure below it itself. */
	public boolean isDirectReference() {
		return getReferenceChildSupport() != null;
	}

	/** A new type replaces the child support; the new one takes over what it can of the old structure. */
	@Override
	public void setPresentationType(@NotNull PresentationType type) {
		if (type == getOwnPresentationType()) {
			return;
		}
		Transaction txn = Transaction.current();
		ReferenceChildSupport<T_AREA> previous = getReferenceChildSupport();
		ReferenceChildSupport<T_AREA> support = ReferenceChildSupportHelper.createReferenceChildSupportByNewPresentationType(type,
				(OrganisationElementReference) this, previous);
		writeField(type, PRESENTATION_TYPE_INDEX, txn);
		writeField(support, CHILD_SUPPORT_INDEX, txn);
		ReferenceChildSupportHelper.restructureReferenceChildSupport(previous, support);
		scheduleModelEditEvent();
	}

	/** Copies the children of this reference below the copy, as the child support says. */
	protected void cloneChildren(@NotNull AbstractStructuredOrganisationElementReference<T_AREA, T_TARGET> copy, Set<OptionalStructureChangeHint> changeHints) {
		ReferenceChildSupport<T_AREA> support = getReferenceChildSupport();
		ReferenceChildSupport<T_AREA> copySupport = copy.getReferenceChildSupport();
		if (support != null && copySupport != null) {
			support.cloneChildren((OrganisationElementReference) copy, copySupport);
		} else {
			getChildParentSupport().cloneChildren((OrganisationElement) copy, changeHints);
		}
	}

	/** The presentation type of this kind of reference that shows the given hierarchy. */
	@NotNull
	protected abstract PresentationType getPresentationType(@NotNull HierarchyType hierarchyType);

	/**
	 * Repair of a reference that lost its child support: sets the type and a fresh support for
	 * the hierarchy found below it, leaving the children as they are.
	 */
	public void repairHardHierarchyType(@NotNull HierarchyType hierarchyType) {
		Transaction txn = Transaction.current();
		PresentationType type = getPresentationType(hierarchyType);
		writeField(type, PRESENTATION_TYPE_INDEX, txn);
		writeField(ReferenceChildSupportHelper.createReferenceChildSupportByNewPresentationType(type, (OrganisationElementReference) this, null),
				CHILD_SUPPORT_INDEX, txn);
		scheduleModelEditEvent();
	}

	/**
	 * Rebuilds the structure below this reference with a fresh child support of the same type:
	 * what still fits the target is taken over, the rest is killed.
	 */
	public void cleanUpReferenceChildren() {
		ReferenceChildSupport<T_AREA> previous = getReferenceChildSupport();
		if (previous == null) {
			// an indirect reference's children are kept by the direct reference's support
			return;
		}
		ReferenceChildSupport<T_AREA> support = ReferenceChildSupportHelper.createReferenceChildSupportByNewPresentationType(getPresentationType(),
				(OrganisationElementReference) this, previous);
		writeField(support, CHILD_SUPPORT_INDEX, Transaction.current());
		ReferenceChildSupportHelper.restructureReferenceChildSupport(previous, support);
	}

	/** A reference showing the target's own structure follows the target's alphabetical sorting. */
	public void notifySetSortAlphabetically(boolean sortAlphabetically) {
		if (!getPresentationType().isIndividual()) {
			getChildParentSupport().setSortAlphabetically(sortAlphabetically);
		}
	}

	// --- the target's structure changes go to the child support, an indirect reference's to that of the structure it stands in

	/**
	 * This reference's own support; for an indirect reference that of the direct reference whose structure holds it, where it is
	 * the target's first reference in that structure (the support places a change below each of them).
	 */
	@Nullable
	private ReferenceChildSupport<T_AREA> getTargetChangeSupport() {
		AbstractStructuredOrganisationElementReference<T_AREA, ?> direct = getDirectReference();
		if (direct == this || direct == null) {
			return getReferenceChildSupport();
		}
		for (Object reference : getTarget().getReferences()) {
			if (reference instanceof AbstractStructuredOrganisationElementReference
					&& ((AbstractStructuredOrganisationElementReference<?, ?>) reference).getDirectReference() == direct) {
				return reference == this ? direct.getReferenceChildSupport() : null;
			}
		}
		return null;
	}

	/** This reference where it keeps its structure itself, else the nearest one above it that does. */
	@Nullable
	@SuppressWarnings("unchecked")
	private AbstractStructuredOrganisationElementReference<T_AREA, ?> getDirectReference() {
		OrganisationElement element = (OrganisationElement) this;
		while (element != null && !(element instanceof AbstractStructuredOrganisationElementReference
				&& ((AbstractStructuredOrganisationElementReference<?, ?>) element).isDirectReference())) {
			element = element.getChildParentSupport().getParent();
		}
		return (AbstractStructuredOrganisationElementReference<T_AREA, ?>) element;
	}

	public void targetChildAdd(T_AREA element) {
		ReferenceChildSupport<T_AREA> support = getTargetChangeSupport();
		if (support != null) {
			support.targetChildAdded(element);
		}
	}

	public void targetChildAddedAt(T_AREA element) {
		ReferenceChildSupport<T_AREA> support = getTargetChangeSupport();
		if (support != null) {
			support.targetChildAddedAt(element);
		}
	}

	public void targetChildMoved(T_AREA element, T_AREA newParent, Set<OptionalStructureChangeHint> hints) {
		ReferenceChildSupport<T_AREA> support = getTargetChangeSupport();
		if (support != null) {
			support.targetChildMoved(element, newParent, hints);
		}
	}

	public void targetChildMovedAt(T_AREA element) {
		ReferenceChildSupport<T_AREA> support = getTargetChangeSupport();
		if (support != null) {
			support.targetChildMovedAt(element);
		}
	}

	public void targetChildRemoved(T_AREA element, Set<OptionalStructureChangeHint> hints) {
		ReferenceChildSupport<T_AREA> support = getTargetChangeSupport();
		if (support != null) {
			support.targetChildRemoved(element, hints);
		}
	}

	public void targetChildRemovedAt(T_AREA element) {
		ReferenceChildSupport<T_AREA> support = getTargetChangeSupport();
		if (support != null) {
			support.targetChildRemovedAt(element);
		}
	}

	public void handleSort(List<T_AREA> children) {
		ReferenceChildSupport<T_AREA> support = getTargetChangeSupport();
		if (support != null) {
			support.handleSort(children);
		}
	}

	public void revalidateResidualStructure(@NotNull String explanation) {
		ReferenceChildSupport<T_AREA> support = getTargetChangeSupport();
		if (support != null) {
			support.revalidateResidualStructure(explanation);
		}
	}

	/** Sums its children: every value-holding child but subtotals, which sum themselves. */
	@Override
	public Iterator<? extends FinancialValueHolder> getValueChildren() {
		Iterator<OrganisationElement> children = getChildParentSupport().getChildIterator();
		IteratorUtil.FilterIterator<OrganisationElement> filtered = new IteratorUtil.FilterIterator<OrganisationElement>(children) {
			public boolean accept(OrganisationElement element) {
				return element instanceof FinancialValueHolder && !(element instanceof PersistentOrganisationSubTotal);
			}
		};
		return new IteratorUtil.UnwrapIterator<FinancialValueHolder, OrganisationElement>(filtered) {
			public FinancialValueHolder unwrap(OrganisationElement element) {
				return (FinancialValueHolder) element;
			}
		};
	}

	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		Map<String, Object> panelData = super.getPanelData();
		ReferenceChildSupportHelper.fillPanelData(panelData, getReferenceChildSupport(), getPresentationType());
		return panelData;
	}

	@Override
	public void setPanelData(Map<String, Object> panelData) {
		super.setPanelData(panelData);
		if (panelData.containsKey("referenceStructure")) {
			ReferenceChildSupportHelper.applyPanelData(panelData, (OrganisationElementReference) this, getReferenceChildSupport());
		}
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		ReferenceChildSupport<T_AREA> support = getReferenceChildSupport();
		if (support != null) {
			support.kill(hints);
		}
		super.doKill(hints);
	}

	@NotNull
	@Override
	public LNElement getLNXMLElement(@NotNull String elementName) {
		LNElement element = super.getLNXMLElement(elementName);
		PresentationTypeAndChildSupportXMLHelper.fillXMLElement(element, getOwnPresentationType(), getReferenceChildSupport());
		return element;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldValue(i);
		}
		switch (own) {
			case PRESENTATION_TYPE_INDEX:
				return presentationType;
			case CHILD_SUPPORT_INDEX:
				return referenceChildSupport;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int i, Object o) {
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			super._ln_setFieldValue(i, o);
			return;
		}
		switch (own) {
			case PRESENTATION_TYPE_INDEX:
				presentationType = (PresentationType) o;
				return;
			case CHILD_SUPPORT_INDEX:
				referenceChildSupport = (ReferenceChildSupport<T_AREA>) o;
				return;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public String _ln_getFieldName(int i) {
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldName(i);
		}
		switch (own) {
			case PRESENTATION_TYPE_INDEX:
				return "presentationType";
			case CHILD_SUPPORT_INDEX:
				return "referenceChildSupport";
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_isSwappedField(i);
		}
		if (own < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	private Object readField(int field, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, field + super._ln_getFieldCount(), transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, field + super._ln_getFieldCount(), value, transaction);
	}
}
