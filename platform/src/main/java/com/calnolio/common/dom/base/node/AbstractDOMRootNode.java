package com.calnolio.common.dom.base.node;

import com.calnolio.lisa.license.License;
import com.calnolio.lisa.license.LicenseModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ln.base_data.other.UUID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The root node of a document model: the node a document file is read into. It carries what the file says about
 * itself: its checksum, its last update (when and by whom), the password that protects viewing it, and the licence
 * modules it is valid for.
 */
public abstract class AbstractDOMRootNode extends AbstractDOMNode {

	private UUID checkSum = UUID.NIL;
	private long lastUpdate;
	private String lastUpdateUser;
	private long lastUpdateUserOID;
	private DOMViewPassword viewPassword = DOMViewPassword.NONE;
	private final List<String> validForLicenseKeys = new ArrayList<>();

	protected AbstractDOMRootNode() {
	}

	protected AbstractDOMRootNode(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
		checkSum = UUID.fromString(XMLUtil.getStringOrNull(element, "checkSum"));
		lastUpdate = XMLUtil.getLong(element, "lastUpdate", 0L);
		lastUpdateUser = XMLUtil.getStringOrNull(element, "lastUpdateUser");
		lastUpdateUserOID = XMLUtil.getLong(element, "lastUpdateUserOID", 0L);
		viewPassword = DOMViewPassword.read(element);
		String keys = XMLUtil.getStringOrNull(element, "validForLicenseKeys");
		if (keys != null && !keys.isBlank()) {
			for (String key : keys.split(",")) {
				validForLicenseKeys.add(key.trim());
			}
		}
	}

	/**
	 * True when the licence allows a document valid for the given licence keys: a document without keys is valid
	 * for every licence, else the licence must hold a module named by one of the keys.
	 */
	public static boolean isLicenseSupported(@Nullable Collection<?> validForLicenseKeys, @NotNull License license) {
		if (validForLicenseKeys == null || validForLicenseKeys.isEmpty()) {
			return true;
		}
		for (LicenseModule module : license.getLicenseModules()) {
			if (validForLicenseKeys.contains(module.name())) {
				return true;
			}
		}
		return false;
	}

	/** The checksum of the saved file; NIL for a document never saved. */
	@NotNull
	public UUID getCheckSum() {
		return checkSum;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	@Nullable
	public String getLastUpdateUser() {
		return lastUpdateUser;
	}

	public long getLastUpdateUserOID() {
		return lastUpdateUserOID;
	}

	/** Notes a save: a new checksum and who saved when. */
	public void setUpdated(long time, @Nullable String user, long userOID) {
		checkSum = UUID.randomUUID();
		lastUpdate = time;
		lastUpdateUser = user;
		lastUpdateUserOID = userOID;
	}

	@NotNull
	public DOMViewPassword getViewPassword() {
		return viewPassword;
	}

	public void setViewPassword(@NotNull DOMViewPassword viewPassword) {
		this.viewPassword = viewPassword;
	}

	@NotNull
	public List<String> getValidForLicenseKeys() {
		return Collections.unmodifiableList(validForLicenseKeys);
	}

	@Override
	protected void doFillXMLElement(LNElement element) {
		super.doFillXMLElement(element);
		element.setAttribute(DOMImportExportHandler.CLASSNAME, getClass().getName());
		if (!checkSum.isNIL()) {
			element.setAttribute("checkSum", checkSum.encode());
		}
		element.setAttribute("lastUpdate", Long.toString(lastUpdate));
		element.setAttribute("lastUpdateUser", lastUpdateUser);
		element.setAttribute("lastUpdateUserOID", Long.toString(lastUpdateUserOID));
		viewPassword.write(element);
		if (!validForLicenseKeys.isEmpty()) {
			element.setAttribute("validForLicenseKeys", String.join(",", validForLicenseKeys));
		}
	}
}
