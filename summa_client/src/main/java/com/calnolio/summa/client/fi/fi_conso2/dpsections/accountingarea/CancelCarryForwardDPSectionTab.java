/*
 * Edits a cancel-carry-forward account for the section's model. The tab lets the user edit the
 * account only with section access to the hierarchy of the model's generalLedger account.
 * initDPSection must run before activate, setUsable or shouldSetUsable, because it stores the
 * model and context and builds the permission-aware wrapper those methods dereference. With
 * permission, activate restricts the selection field to that ledger, binds it to the
 * cancelCarryForward key and shows it. Without permission, it shows a denial label in the same
 * grid cell instead. deactivate releases the field and wrapper only if activate actually activated
 * them.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.PermissionAwareAccountSelectionField;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.i18n.UIText;

public class CancelCarryForwardDPSectionTab extends DPSectionTab {
	private DPSectionModel dpSectionModel;
	private DetailPanelContext detailPanelContext;
	/**
	 * The raw selection field. initUI never places it directly; it lays out the wrapper built
	 * around it instead.
	 */
	private final AccountSelectionField accountSelectionField = new AccountSelectionField();
	/**
	 * Null until initDPSection wraps accountSelectionField, bound to the model key
	 * originalCancelCarryForwardAccount.
	 */
	private PermissionAwareAccountSelectionField permissionAwareAccountSelectionField;

	/**
	 * Shares grid cell (1,0) with the wrapper; applyVisibility always shows exactly one of the
	 * two.
	 */
	private final LNLabel hierarchyDeniedLabel = new LNLabel(
			UIText
					.DE("Sie sind nicht dazu berechtigt, die Kontenhierarchie zu sehen."));

	public CancelCarryForwardDPSectionTab() {
		super(UIText.DE("Vortragskonto"));
	}

	@Override
	public boolean shouldSetUsable(Usable usable, boolean usable2) {
		// Only the raw account field is gated. It becomes usable when the caller asks for usable
		// and the current user also holds section access to the hierarchy of the model's
		// generalLedger account. Every other widget follows the base rule.
		if (usable == accountSelectionField) {
			IdentifiableView accountID = (IdentifiableView) dpSectionModel
					.get("generalLedger");
			return usable2
					&& com.calnolio.permission.SecurityManager.current().hasPermission(
					SummaPermissions.HierarchyPermissions
									.createSectionAccessPermission(accountID.getObjectID()));
		}
		return super.shouldSetUsable(usable, usable2);
	}

	@Override
	public void setUsable(boolean usable) {
		super.setUsable(usable);
		// Passes the same state to the wrapper as well.
		permissionAwareAccountSelectionField.setUsable(usable);
	}

	protected void initDPSection(DPSection dpSection) {
		dpSectionModel = dpSection.getDPSectionModel();
		detailPanelContext = dpSection.getDetailPanelContext();

		permissionAwareAccountSelectionField = new PermissionAwareAccountSelectionField(
				accountSelectionField, dpSection.getDPSectionModel(),
				"originalCancelCarryForwardAccount");
	}

	protected void activate() {
		IdentifiableView accountID = (IdentifiableView) dpSectionModel
				.get("generalLedger");

		// The permission is derived from the ledger's object ID; for a ledger with ID 42, access
		// to the section for 42 is checked, and the selection config below offers only that single
		// ledger ID.
		if (com.calnolio.permission.SecurityManager.current().hasPermission(
				SummaPermissions.HierarchyPermissions.createSectionAccessPermission(accountID
						.getObjectID()))) {

			AccountSelectionFieldConfig selectionConfig = AccountSelectionFieldConfig
					.create(new long[] { accountID.getObjectID() }, true, false);
			accountSelectionField.initSelectionField(
					(ClarkAppFrameViewConfig) detailPanelContext
							.getAppFrameViewConfig(), selectionConfig,
					AccountSelectionFieldValidatorFactory
							.createBookableAccountsValidator(),
					dpSectionModel, "cancelCarryForward");
			// Ties the field to whatever explorer node is currently selected in the detail panel.
			accountSelectionField.setConsolidatable((IdentifiableView) detailPanelContext
					.getCurrentExplorerNode());
			accountSelectionField.activate();
			permissionAwareAccountSelectionField.activate();
			applyVisibility(true);
		} else {
			// The field stays uninitialised and inactive here, so the isActivated guard in
			// deactivate skips it later.
			applyVisibility(false);
		}
	}

	private void applyVisibility(boolean visible) {
		accountSelectionField.setVisible(visible);
		hierarchyDeniedLabel.setVisible(!visible);
	}

	protected void deactivate() {
		// Guard keeps deactivate from touching a field that activate never started, as happens
		// when permission was denied.
		if (accountSelectionField.isActivated()) {
			accountSelectionField.deactivate();
			permissionAwareAccountSelectionField.deactivate();
		}
	}

	protected void initUI() {
		add(0, 0, LNLabel.createCaption(UIText
				.DE("Standard-Vortragskonto:")), FormPanel.LABEL_WEST);

		// The wrapper and the denial label are both added at column 1, row 0; visibility decides
		// which one appears.
		add(1, 0, permissionAwareAccountSelectionField,
				FormPanel.WEST);
		add(1, 0, hierarchyDeniedLabel, FormPanel.WEST);

		// The explanatory text spans both columns of row 1.
		add(
				0,
				1,
				2,
				1,
				new LNLabel(
						UIText
								.DE("Dieses Konto wird f\u00fcr die Stornierung des Vortrags im Rahmen des Imports von kumulierten Werten (Salden) verwandt.")),
				FormAlignment.NORTHWEST);
		addColToFillIfSpaceAvailable(1);
		addRowToFillIfSpaceAvailable(1);
	}

}
