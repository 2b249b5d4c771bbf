/*
 * Reads and writes an element's presentation type together with its ReferenceChildSupport child in
 * XML, so both are imported as one consistent pair. The constructor parses an element once and
 * keeps the results for the two getters. The static fillXMLElement writes the attribute and child
 * in the layout the constructor expects. Both fields stay null when the element has no
 * ReferenceChildSupport child or carries the NoOwnPresentationType marker.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.xmlimport;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.CopyStructureChildSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.CustomStructureChildSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.NoStructureChildSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.ReferenceChildSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.ReferenceChildSupportHelper;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Hilfsklasse um die Felder {@link PresentationType presentationType} und {@link ReferenceChildSupport}
 * zusammen zu validieren um keine inkonsistenten Daten aus dem XML zu importieren.
 *
 * @param <T> Generischer Typ des {@link ReferenceChildSupport}
 */
public class PresentationTypeAndChildSupportXMLHelper<T extends ConsolidatableElement<T>> {

	/**
	 * Written in place of a type name when there is no presentation type. On reading, it makes the
	 * constructor ignore the child and leave both fields null.
	 */
	public static final String NO_OWN_PRESENTATION_TYPE = "NoOwnPresentationType";

	private ReferenceChildSupport<T> m_referenceChildSupport;
	private PresentationType m_presentationType;

	public PresentationTypeAndChildSupportXMLHelper(LNElement a_lnElement) {
		String presentationTypeName = XMLUtil.getString(a_lnElement, "presentationType");
		LNElement childElement = a_lnElement.getChild("ReferenceChildSupport");
		// Both fields are filled only in this case, so an attribute with a type name but no child
		// element also reads back with a null type.
		boolean containsImplicitData = childElement != null && !Util.equals(presentationTypeName, PresentationTypeAndChildSupportXMLHelper.NO_OWN_PRESENTATION_TYPE);
		if (containsImplicitData) {
			if (!StringUtil.isEmpty(presentationTypeName)) {
				// An unknown name makes the enum's valueOf throw IllegalArgumentException.
				m_presentationType = PresentationType.valueOf(presentationTypeName);
			}
			m_referenceChildSupport = ReferenceChildSupportHelper.createFromXMLElement(childElement, m_presentationType);
			// Without an explicit type, the type is derived from the child's class. For example, a
			// CopyStructureChildSupport child with no attribute gives
			// ACCOUNTING_AREA_PRIMARY_HIERARCHY, and a child of any other unlisted class leaves
			// the type null.
			if (m_presentationType == null) {
				if (m_referenceChildSupport instanceof NoStructureChildSupport) {
					m_presentationType = PresentationType.NONE;
				} else if (m_referenceChildSupport instanceof CopyStructureChildSupport) {
					m_presentationType = PresentationType.ACCOUNTING_AREA_PRIMARY_HIERARCHY;
				} else if (m_referenceChildSupport instanceof CustomStructureChildSupport) {
					m_presentationType = PresentationType.ACCOUNTING_AREA_INDIVIDUAL_HIERARCHY;
				}
			}
		}
	}

	public static void fillXMLElement(LNElement a_lnElement, @Nullable PresentationType a_presentationType, @Nullable ReferenceChildSupport a_child) {
		// A null type writes only the marker and drops the child, which matches the constructor,
		// since it would ignore the child anyway.
		if (a_presentationType == null) {
			a_lnElement.setAttribute("presentationType", XMLUtil.toString(PresentationTypeAndChildSupportXMLHelper.NO_OWN_PRESENTATION_TYPE));
		} else {
			a_lnElement.setAttribute("presentationType", XMLUtil.toString(a_presentationType.name()));
			if (a_child != null) {
				a_lnElement.addChild(a_child.getLNElement("ReferenceChildSupport"));
			}
		}
	}

	@Nullable
	public PresentationType getPresentationType() {
		return m_presentationType;
	}

	@Nullable
	public ReferenceChildSupport<T> getReferenceChildSupport() {
		return m_referenceChildSupport;
	}
}
