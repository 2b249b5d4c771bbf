package com.calnolio.summa.client.fi.fi_conso2.base;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.panelwidgets.AbstractPanelModel;
import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.AbstractFinancialAreaDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationUnitTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.i18n.UIName;
import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Client helpers for the consolidatable elements (accounting areas, consolidation areas and their
 * units) held in the client's area data models.
 */
public final class ConsolidatableElementClientUtil {

	public enum Numerus {
		SINGULAR, PLURAL
	}

	public enum Financial {
		AREA, UNIT
	}

	public enum Colon {
		WITH_COLON, WITHOUT_COLON
	}

	private ConsolidatableElementClientUtil() {
	}

	private static License getLicense() {
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance).getLicense();
	}

	/** Whether the first consolidation module is licensed. */
	public static boolean isFC1Enabled() {
		return getLicense().isFIConsolidation_1_Enabled();
	}

	/** Whether the second (group) consolidation module is licensed. */
	public static boolean isFC2Enabled() {
		return getLicense().isFIConsolidation_2_Enabled();
	}

	/** The model holding the given financial area: accounting areas or consolidation areas. */
	@NotNull
	public static AbstractFinancialAreaDataModel getFinancialAreaModel(@NotNull FinancialAreaTreeDataNode financialArea) {
		if (financialArea instanceof AccountingAreaTreeDataNode) {
			return DimensionAccess.getInstance().getUnfilteredAccountingAreaDataModel();
		}
		return DimensionAccess.getInstance().getUnfilteredConsolidationAreaDataModel();
	}

	/** The area model that holds the element with the given OID, or null. */
	@Nullable
	private static AbstractFinancialAreaDataModel getModelContaining(long objectID) {
		AbstractFinancialAreaDataModel accountingAreas = DimensionAccess.getInstance().getUnfilteredAccountingAreaDataModel();
		if (accountingAreas.containsKey(objectID)) {
			return accountingAreas;
		}
		AbstractFinancialAreaDataModel consolidationAreas = DimensionAccess.getInstance().getUnfilteredConsolidationAreaDataModel();
		return consolidationAreas.containsKey(objectID) ? consolidationAreas : null;
	}

	/**
	 * The current node of the consolidatable element with the given OID (of an area, else an
	 * organisation element), or null if there is none.
	 */
	@Nullable
	public static ConsolidatableElementTreeDataNode getConsolidatableElement(long objectID) {
		AbstractFinancialAreaDataModel model = getModelContaining(objectID);
		return model != null ? model.getConsolidatable(objectID)
				: DimensionAccess.getInstance().getFilteredOrganisationElementDataModel().getTreeDataNodeForOID(objectID);
	}

	/**
	 * The current node of the given (maybe outdated) element of an area or of the organisation
	 * elements, or null if it is gone.
	 */
	@Nullable
	@SuppressWarnings("unchecked")
	public static <T extends IdentifiableView> T getUpToDateConsolidatableElement(@Nullable T element) {
		if (element == null) {
			return null;
		}
		IdentifiableView current = getConsolidatableElement(element.getObjectID());
		if (current == null) {
			current = DimensionAccess.getInstance().getUnfilteredOrganisationElementDataModel()
					.getTreeDataNodeForOID(element.getObjectID());
		}
		return element.getClass().isInstance(current) ? (T) current : null;
	}

	/** The profit center (unit or area) an organisation element refers to, or null. */
	@Nullable
	public static ConsolidatableElementTreeDataNode getProfitCenterForReference(@Nullable OrganisationElementTreeDataNode reference) {
		if (reference == null) {
			return null;
		}
		long profitCenterOID = DimensionAccess.getInstance().getUnfilteredOrganisationElementDataModel().findProfitCenterOID(reference);
		return profitCenterOID < 0 ? null : getConsolidatableElement(profitCenterOID);
	}

	/** The financial area with the given OID, or null if the OID names none. */
	@Nullable
	public static FinancialAreaTreeDataNode getFinancialArea(long objectID) {
		ConsolidatableElementTreeDataNode element = getConsolidatableElement(objectID);
		return element instanceof FinancialAreaTreeDataNode ? (FinancialAreaTreeDataNode) element : null;
	}

	/** The permission on the financial area itself. */
	@NotNull
	public static Permission getPermission(@NotNull FinancialAreaTreeDataNode financialArea, boolean first, boolean second) {
		return getPermission(financialArea, financialArea.getObjectID(), first, second);
	}

	/** The permission on an element of the financial area's model; the flags go to the model's createPermission. */
	@NotNull
	public static Permission getPermission(@NotNull FinancialAreaTreeDataNode financialArea, long objectID, boolean first,
			boolean second) {
		return getFinancialAreaModel(financialArea).createPermission(objectID, first, second);
	}

	/** Whether the current user may read the element (an element of an area, else an organisation element). */
	public static boolean isGranted(@NotNull ConsolidatableElementTreeDataNode element) {
		AbstractFinancialAreaDataModel model = getModelContaining(element.getObjectID());
		return SecurityManager.current().hasPermission(model != null ? model.createPermission(element.getObjectID(), false, false)
				: SummaPermissions.createOrganizationElementAccessPermission(element.getObjectID(), false));
	}

	/** Whether the unit is the default unit of its consolidation area. */
	public static boolean isDefaultConsolidationUnit(@NotNull ConsolidationUnitTreeDataNode unit) {
		FinancialAreaTreeDataNode area = getFinancialArea(unit.getFinancialAreaOID());
		return area != null && area.getDefaultProfitCenterOID() == unit.getObjectID();
	}

	/** The element itself or its nearest parent of the given type, or null. */
	@Nullable
	public static ConsolidatableElementTreeDataNode findCorresponding(@NotNull ConsolidatableElementMetaData type,
			@Nullable ConsolidatableElementTreeDataNode element) {
		return ConsolidatableElementMetaData.findCorresponding(type, element);
	}

	/** The OID of the workspace element (root) of the given workspace. */
	public static long getWorkspaceElementOID(@NotNull ConsolidatableWorkspaceType type) {
		TreeDataNode root;
		switch (type) {
			case ACCOUNTING_AREA_WORKSPACE:
				root = DimensionAccess.getInstance().getUnfilteredAccountingAreaDataModel().getRoot();
				break;
			case CONSOLIDATION_AREA_WORKSPACE:
				root = DimensionAccess.getInstance().getUnfilteredConsolidationAreaDataModel().getRoot();
				break;
			default:
				root = DimensionAccess.getInstance().getUnfilteredOrganisationElementDataModel().getRoot();
		}
		return root.getObjectID();
	}

	/** As below, for the financial area held by the panel model under "financialArea". */
	@NotNull
	public static UIName getLabel(@NotNull AbstractPanelModel model, @NotNull Numerus numerus, @NotNull Financial financial,
			@NotNull Colon colon) {
		Object financialArea = model.get("financialArea");
		return getLabel(financialArea instanceof FinancialAreaTreeDataNode ? (FinancialAreaTreeDataNode) financialArea : null,
				numerus, financial, colon);
	}

	/** The name of the areas or units of the financial area's kind (accounting or consolidation). */
	@NotNull
	public static UIName getLabel(@Nullable FinancialAreaTreeDataNode financialArea, @NotNull Numerus numerus,
			@NotNull Financial financial, @NotNull Colon colon) {
		boolean accounting = !(financialArea != null && !(financialArea instanceof AccountingAreaTreeDataNode));
		boolean plural = numerus == Numerus.PLURAL;
		String text;
		if (financial == Financial.UNIT) {
			text = accounting ? (plural ? "Profitcenter" : "Profitcenter")
					: (plural ? "Konsolidierungseinheiten" : "Konsolidierungseinheit");
		} else {
			text = accounting ? (plural ? "Buchungskreise" : "Buchungskreis")
					: (plural ? "Konsolidierungskreise" : "Konsolidierungskreis");
		}
		return UIName.DE(colon == Colon.WITH_COLON ? text + ":" : text);
	}
}
