/*
 * Keeps a list of AvailableAppInfo entries in its single persistent field, index 0, which is read
 * through the transaction's change manager. Queries copy or scan that list, and addLicensableApps
 * changes it in place. exportXML writes it as App elements with programID and name attributes, and
 * importXML replaces the list from such a file. The _ln_ methods map index 0 to the apps field for
 * the persistence layer.
 */
package com.calnolio.sarah.database.apps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.shared.datamodel.app.AvailableAppInfo;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The apps that may be licensed in the model, by program ID.
 */
public class LicensableAppManager extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/**
	 * Version written into each export; importXML doesn't check it.
	 */
	private static final String VERSION_ID = "1.0";

	private PersistentArrayList<AvailableAppInfo> apps;

	public LicensableAppManager() {
		Transaction txn = Transaction.current();
		// The empty list must be written here, because apps() reads field 0 and every method uses
		// the result without a null check.
		_ln_getChangeManager(txn).setFieldValue(this, 0, new PersistentArrayList<AvailableAppInfo>(), txn);
	}

	public LicensableAppManager(LogConstructorElement element) {
		super(element);
	}

	public LicensableAppManager(InstanceConstructorElement element) {
		super(element);
	}

	@SuppressWarnings("unchecked")
	private List<AvailableAppInfo> apps() {
		return (List<AvailableAppInfo>) _ln_getChangeManager(Transaction.current()).getFieldValue(this, 0, Transaction.current());
	}

	@NotNull
	public List<AvailableAppInfo> getLicensableApps() {
		// A copy, so changes the caller makes don't reach the persistent list.
		return new ArrayList<>(apps());
	}

	public boolean isLicensable(@NotNull String programID) {
		// Matches by program ID alone; an empty list gives false.
		for (AvailableAppInfo app : apps()) {
			if (app.getProgramID().equals(programID)) {
				return true;
			}
		}
		return false;
	}

	/** Adds the apps not listed yet and takes out the removed ones. */
	public void addLicensableApps(@NotNull Collection<AvailableAppInfo> added, @NotNull Collection<AvailableAppInfo> removed) {
		List<AvailableAppInfo> list = apps();
		// Removals run first, so an app that appears in both collections ends up listed. The
		// contains check, which relies on the equals of AvailableAppInfo, keeps duplicates out.
		list.removeAll(removed);
		for (AvailableAppInfo app : added) {
			if (!list.contains(app)) {
				list.add(app);
			}
		}
	}

	public void exportXML(@NotNull XMLFileWriter writer) {
		writer.setVersionID(VERSION_ID);
		LNElement root = writer.getRootElement();
		for (AvailableAppInfo app : apps()) {
			LNElement element = new LNElement("App");
			element.setAttribute("programID", app.getProgramID());
			element.setAttribute("name", app.getName());
			root.addChild(element);
		}
	}

	/** Replaces the listed apps by those of the file written by exportXML. */
	public void importXML(@NotNull XMLFileReader reader) {
		List<AvailableAppInfo> list = apps();
		// The list is cleared first, so the file replaces the list rather than merging into it. An
		// empty file leaves no apps.
		list.clear();
		for (LNElement element : reader.getRootElement().getChildren("App")) {
			list.add(new AvailableAppInfo(XMLUtil.getString(element, "programID"), XMLUtil.getString(element, "name")));
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Index 0 is the only field this class reports; unlike DefaultBlueprint, the count doesn't
		// add a superclass count.
		return 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		if (index == 0) {
			return apps;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index != 0) {
			throw new IllegalStateException("wrong index: " + index);
		}
		apps = (PersistentArrayList<AvailableAppInfo>) value;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index == 0) {
			return "apps";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		// The apps field isn't swapped, and any other index throws.
		if (index == 0) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
