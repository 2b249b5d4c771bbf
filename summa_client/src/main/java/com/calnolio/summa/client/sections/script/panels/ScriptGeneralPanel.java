/*
 * Builds the general form for a script node, with type and name rows and a row of action
 * hyperlinks, and decides from the current user's permissions which of those links are visible.
 * The constructor lays out the form before any section model is known. initGeneralPanel then wires
 * the execute listener and reads the tree OID. applyPermissions passes its flags to
 * initHyperlinkVisibility, which stores the execute and information flags in fields that
 * updateHyperlinkVisibility reads on every refresh. Clicking the execute link loads the script for
 * the current explorer node and opens an execution dialog, and failures are reported in error
 * dialogs instead.
 */
package com.calnolio.summa.client.sections.script.panels;

import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.client.sections.script.ScriptExecutionUtil;
import com.calnolio.summa.client.sections.script.dialogs.ScriptExecutionDialogCreator;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.io.IOException;

import javax.swing.JComponent;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

/**
 * Script general panel.
 */
public class ScriptGeneralPanel extends AbstractScriptGeneralPanel {

	/** Execute hyperlink. */
	private final LNHyperlink executeHyperlink = new LNHyperlink(UIText.DE("Ausführen"));
	/** Actions caption. */
	private final LNLabel actionsCaption = LNLabel.createCaption(UIText.DE("Aktionen:"));

	/**
	 * Stays false until initHyperlinkVisibility stores the permission result, and it is combined
	 * with the license check each time visibility is refreshed.
	 */
	private boolean canExecute;
	private boolean showInformation;
	/**
	 * Next free grid row. addRow uses it and then increments it, so rows stack in call order: type
	 * is row 0, name is row 1 and actions is row 2.
	 */
	private int rowIndex = 0;
	/**
	 * The source check limits the action to clicks on the execute hyperlink.
	 */
	private final ActionListener executeListener = (event) -> {
		if(event.getSource() == executeHyperlink) {
			executeScript();
		}
	};

	/**
	 * Only the layout is built here, because the section model and therefore the permissions are
	 * first known in initGeneralPanel.
	 */
	public ScriptGeneralPanel() {
		layoutForm();
	}

	/** {@inheritDoc} */
	@Override
	public void initGeneralPanel(final DPSectionModel section) {
		super.initGeneralPanel(section);

		this.executeHyperlink.addActionListener(this.executeListener);

		// The cast requires the section model set by super to be a DefaultDPSectionModel,
		// otherwise a ClassCastException is thrown. The tree OID selects the permission branch in
		// applyPermissions.
		final long treeOID = ((DefaultDPSectionModel) getDPSectionModel()).getTreeOID();
		applyPermissions(treeOID);
	}

	/**
	 *
	 * @param canExecute
	 *            Indicates if execution is allowed.
	 * @param canEdit
	 *            Indicates if edit is allowed.
	 * @param canImport
	 *            Indicates if import is allowed.
	 * @param canExport
	 *            Indicates if export is allowed.
	 * @param canShowInformations
	 *            Indicates if informations about script is allowed.
	 */
	protected void initHyperlinkVisibility(final boolean canExecute, final boolean canEdit, final boolean canImport, final boolean canExport, final boolean canShowInformations) {
		// Edit, import and export go to the superclass, while execute and information are kept
		// here because the override below applies them.
		super.initHyperlinkVisibility(canEdit, canImport, canExport);
		this.canExecute = canExecute;
		this.showInformation = canShowInformations;
		// Null is passed because no property change caused this refresh, and the override forwards
		// it to super unchanged.
		updateHyperlinkVisibility(null);
	}

	/**
	 * Puts the label in column 0 and the component in column 1 of the current row. A null label
	 * leaves column 0 empty, but the row index still advances.
	 */
	protected final void addRow(@Nullable final LNLabel label, final JComponent component, final FormAlignment alignment) {
		if(label != null) {
			add(0, this.rowIndex, label, FormAlignment.LABEL_WEST);
		}
		add(1, this.rowIndex++, component, alignment);
	}

	@Override
	protected void updateHyperlinkVisibility(final PropertyChangeEvent change) {
		super.updateHyperlinkVisibility(change);
		// Evaluated on every refresh. Execute needs both the permission and the license, so
		// canExecute true with no license keeps the link hidden.
		final boolean hasLicenseForDontUseLegacyCode = this.isLicensed();
		this.executeHyperlink.setVisible(this.canExecute && hasLicenseForDontUseLegacyCode);
		// The information link depends only on the permission flag, not on the license.
		this.informationHyperlink.setVisible(this.showInformation);
	}

	private void layoutForm() {
		final InnerFormPanel buttonsPanel = new InnerFormPanel();
		final HorizontalFormFlowLayout buttonsPanelLayout = HorizontalFormFlowLayout.createEmbeddedDefault(buttonsPanel);
		// The addColumn order fixes the left-to-right order of the links: execute, edit, import,
		// export, information.
		buttonsPanelLayout.addColumn(this.executeHyperlink);
		buttonsPanelLayout.addColumn(this.editHyperlink);
		buttonsPanelLayout.addColumn(this.importHyperlink);
		buttonsPanelLayout.addColumn(this.exportHyperlink);
		buttonsPanelLayout.addColumn(this.informationHyperlink);

		addRow(LNLabel.createCaption(UIText.DE("Typ:")), this.typeLabel, FormAlignment.HORIZONTAL_FILL);
		addRow(LNLabel.createCaption(UIText.DE("Name:")), this.nameField, FormAlignment.HORIZONTAL_FILL);
		addRow(this.actionsCaption, buttonsPanel, FormAlignment.HORIZONTAL_FILL);
		addColToFillIfSpaceAvailable(this.nameField);
		enableToggling("ScriptNodeGeneralPanel");
	}

	private void executeScript() {
		// Maps the selected explorer node back to its original node. The casts require an
		// IdentifiableView and a TreeDataNode.
		final TreeDataNode node = (TreeDataNode) this.getOriginalNode((IdentifiableView) this.getDetailPanelContext().getCurrentExplorerNode());

		try {
			final Script script = ScriptExecutionUtil.getScript(node, getDetailPanelContext());

			final ScriptContainer container = new ScriptContainer(null, node, script);
			ScriptExecutionDialogCreator.showDialog(this, getDetailPanelContext(), node.getNameData(), container);
		} catch (ServerAccessException | IOException ex) {
			LNExceptionDialogCreator.newDialog(getDetailPanelContext()).withTitle(UIText.DE("Ausführen")).withMessage(LNException.getMessageDataFrom(ex)).withThrowable(ex).show();
		} catch (LicenseException ex) {
			// License failures show only the fixed license error message, without details.
			LNOptionPane.showErrorMessage(getDetailPanelContext().getUiContainer(), UIText.DE("Ausführen"), LicenseException.ERROR_MESSAGE);
		}
	}

	private void applyPermissions(final long treeOID) {

		final boolean captionVisbility;
		// For OIDs 4750 and -1 the script permissions are tested in order edit, execute, show, and
		// the first match wins. For example, a user with EXECUTE_PERMISSIONS but without
		// EDIT_PERMISSIONS gets only execute and information. Any other OID uses the tree
		// permission for that OID and never shows execute.
		if(treeOID == 4750L || treeOID == -1L) {
			if(com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ScriptPermissions.EDIT_PERMISSIONS)) {
				initHyperlinkVisibility(true, true, true, true, true);
				captionVisbility = true;
			} else if(com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ScriptPermissions.EXECUTE_PERMISSIONS)) {
				initHyperlinkVisibility(true, false, false, false, true);
				captionVisbility = true;
			} else if(com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ScriptPermissions.SHOW_SCRIPTS)) {
				initHyperlinkVisibility(false, false, false, false, true);
				captionVisbility = true;
			} else {
				initHyperlinkVisibility(false, false, false, false, false);
				// This is the only branch that hides the actions caption, since every other branch
				// leaves at least the information link visible.
				captionVisbility = false;
			}
		} else {
			if(com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.TreePermissions.create(treeOID, true))) {
				initHyperlinkVisibility(false, true, true, true, true);
				captionVisbility = true;
			} else {
				initHyperlinkVisibility(false, false, false, false, true);
				captionVisbility = true;
			}
		}

		this.actionsCaption.setVisible(captionVisbility);
	}
}
