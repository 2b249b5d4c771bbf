/*
 * Base class for handlers that resolve fact elements. On top of ObjectHandler's accessibility
 * check it adds a license check and permission checks. checkAccessibility first checks the license
 * module that the subclass names for the element, then calls the ObjectHandler overload, then
 * checks read or modify permission depending on the check type. Subclasses supply the license
 * module and both permissions. deactivatePermissionChecks turns off the permission checks for this
 * instance, but the license check still runs.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.Text;

public abstract class FactsHandler<T extends Node> extends ObjectHandler<T> {

	/**
	 * Once set by deactivatePermissionChecks, nothing shown here resets it, so the instance stays
	 * unchecked for its lifetime.
	 */
	private boolean permissionChecksDisabled = false;

	protected FactsHandler(Set<String> allElementIds) {
		super(allElementIds);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected T checkAccessibility(Identifiable element, PermissionCheckType permissionCheck) throws LNActionException {
		// A null element yields null without any license or permission check.
		if (element == null) {
			return null;
		}
		checkLicense(element);
		// ACCESS is passed on as accessOnly true, and the switch below then runs no further
		// permission check for it or for any other type besides READ and WRITE.
		boolean accessOnly = permissionCheck == PermissionCheckType.ACCESS;
		T node = checkAccessibility(element, accessOnly);
		switch (permissionCheck) {
		case READ:
			this.checkReadAccess(node);
			break;
		case WRITE:
			this.checkModifyAccess(node);
			break;
		default:
			break;
		}
		return node;
	}

	void checkLicense(Identifiable element) throws LNActionException {
		LicenseModule licenseModule = getLicenseModule(element);
		// The error text names the missing module's technical name and this handler's category,
		// using Text.safeValueOf for the category.
		if (!LicenseController.getInstance().getLicense().getLicenseModules().contains(licenseModule))
			throw LNActionException.createInternalError(
					UIText.textDE("Ihnen fehlt die Lizenz '%1', um Fakten für die Kategorie '%2' verwenden zu können!")
							.param("%1", licenseModule.getTechnicalName()).param("%2", Text.safeValueOf(getCategory()))
							.build());
	}

	protected abstract LicenseModule getLicenseModule(Identifiable element);

	public void deactivatePermissionChecks() {
		this.permissionChecksDisabled = true;
	}

	void checkModifyAccess(T node) throws LNActionException {
		if (permissionChecksDisabled) {
			return;
		}

		// The required permission comes from the subclass for this particular node, so it can
		// differ from node to node.
		if (!com.calnolio.permission.SecurityManager.current().hasPermission(getModifyPermission(node))) {
			throwWriteDenied(node);
		}
	}

	protected abstract Permission getModifyPermission(T node);

	void checkReadAccess(T node) throws LNActionException {
		if (permissionChecksDisabled) {
			return;
		}
		if (!com.calnolio.permission.SecurityManager.current().hasPermission(getReadPermission(node))) {
			throwReadDenied(node);
		}
	}

	protected abstract Permission getReadPermission(T node);

	void throwWriteDenied(T node) throws LNActionException {
		throw LNActionException.createInternalError(UIText.textDE(
				"Sie haben nicht die Berechtigung Fakten auf das Objekt '%1' zu buchen!").param("%1", node.getName())
				.build());
	}

	void throwReadDenied(T node) throws LNActionException {
		throw LNActionException.createInternalError(
				UIText.textDE("Sie haben nicht die Berechtigung Fakten von dem Objekt '%1' zu sehen!")
						.param("%1", node.getName()).build());
	}

}
