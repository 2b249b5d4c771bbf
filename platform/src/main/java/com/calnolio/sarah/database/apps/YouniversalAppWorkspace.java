/*
 * Makes a workspace that opens one app, keeping the app's ID as a single persistent field placed
 * after the fields of AbstractPermissionDependentWorkspace. Reads and writes go through the change
 * manager of the current transaction at index APP_ID plus the superclass's field count. The _ln_
 * methods translate that absolute index back to the appID field, delegating lower indexes to the
 * superclass. The ID feeds the section key, the section's app argument and the appID XML
 * attribute, which the LNElement constructor requires.
 */
package com.calnolio.sarah.database.apps;

import java.util.Objects;

import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.sarah.database.model.workspace.Workspace;
import com.calnolio.sarah.database.model.workspace.elements.AbstractPermissionDependentWorkspace;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import ln.base_data.i18n.UIName;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A workspace that opens an installed app of the app platform, given by the app's ID. It is guarded
 * by the tree permissions of its own object ID.
 * <p>
 * Persistent fields: 1 field after those of AbstractPermissionDependentWorkspace.
 */
public class YouniversalAppWorkspace extends AbstractPermissionDependentWorkspace implements Workspace, DefaultObjectGraphMember {

	public static final String SECTION_KEY_PREFIX = "YouniversalAppSection_";
	/** The type code of the element in workspace files. */
	public static final byte WORKSPACE_TYPE = 58;

	/**
	 * APP_ID is relative to the superclass's fields. If the superclass had 5 fields, appID would
	 * sit at absolute index 5, and _ln_getFieldCount would return 6.
	 */
	private static final int APP_ID = 0;
	private static final int OWN_FIELD_COUNT = 1;

	private String appID;

	public YouniversalAppWorkspace(@NotNull NameData name, @NotNull String appID) {
		super(name);
		// Writing through the change manager, not the plain field, puts the value into the current
		// transaction. A null appID throws a NullPointerException first.
		write(Objects.requireNonNull(appID), APP_ID, Transaction.current());
	}

	/** Reads the element written by getLNXMLElement. */
	public YouniversalAppWorkspace(@NotNull LNElement element) {
		super(element);
		String id = element.getAttribute("appID");
		// Without the attribute the element is rejected, so a workspace built from XML always has
		// an app ID.
		if (id == null) {
			throw new IllegalArgumentException("app workspace " + getNameAsString() + " without appID");
		}
		write(id, APP_ID, Transaction.current());
	}

	/**
	 * Neither this constructor nor the next writes appID; they only pass the element to the
	 * superclass.
	 */
	public YouniversalAppWorkspace(LogConstructorElement element) {
		super(element);
	}

	public YouniversalAppWorkspace(InstanceConstructorElement element) {
		super(element);
	}

	/** The ID of the app the workspace opens. */
	@NotNull
	public String getAppID() {
		return (String) read(APP_ID, Transaction.current());
	}

	@Override
	public byte getWorkspaceType() {
		return WORKSPACE_TYPE;
	}

	@NotNull
	@Override
	public LNElement getLNXMLElement(@NotNull String tagName) {
		return super.getLNXMLElement(tagName).setAttribute("appID", getAppID());
	}

	@Override
	public SectionClass getSectionClass() {
		// The section key joins the prefix and the app ID. The media document's text becomes a
		// German UIName only when it is non-empty, and null otherwise. The section's access flag
		// is whether the current security manager grants the read permission
		// (getPermission(false)).
		return new ModelLocaleAdminSectionClass(SECTION_KEY_PREFIX + getAppID(), getNameData(),
				getMediaDocument().isEmpty() ? null : UIName.DE(getMediaDocument().getText()), getSymbol(), getAppID(),
				com.calnolio.permission.SecurityManager.current().hasPermission(getPermission(false)), true, getObjectID());
	}

	@NotNull
	@Override
	public Permission getPermission(boolean write) {
		// The permission tree is keyed by this workspace's own object ID; the flag selects write
		// or read.
		return SarahPermissions.TreePermissions.create(getObjectID(), write);
	}

	private Object read(int index, Transaction txn) {
		// Here and in write, the relative index is shifted past the superclass's fields, matching
		// the layout in _ln_getFieldCount.
		return _ln_getChangeManager(txn).getFieldValue(this, index + super._ln_getFieldCount(), txn);
	}

	private void write(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + super._ln_getFieldCount(), value, txn);
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// Indexes below the superclass's count belong to it. Any other index except APP_ID throws.
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldValue(index);
		}
		if (index - base == APP_ID) {
			return appID;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			super._ln_setFieldValue(index, value);
			return;
		}
		if (index - base == APP_ID) {
			appID = (String) value;
			return;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public String _ln_getFieldName(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldName(index);
		}
		if (index - base == APP_ID) {
			return "appID";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_isSwappedField(index);
		}
		if (index - base == APP_ID) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
