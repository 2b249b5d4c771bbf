package com.calnolio.sarah.shared.container.dom;

import com.calnolio.common.dom.base.io.DOMVersion;

import java.io.Serializable;

import ln.base_data.other.UUID;

/**
 * What an uploaded document file says about itself, sent along with the upload: its checksum, its last update, the
 * file version it needs and how its view password is configured.
 */
public class PersistentDOMNodeUpdateContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private UUID checkSum;
	private long lastUpdate;
	private String lastUpdateUser;
	private long lastUpdateUserOID;
	private DOMVersion version;
	private String passwordConfigurationName;

	public UUID getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(UUID checkSum) {
		this.checkSum = checkSum;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getLastUpdateUser() {
		return lastUpdateUser;
	}

	public void setLastUpdateUser(String lastUpdateUser) {
		this.lastUpdateUser = lastUpdateUser;
	}

	public long getLastUpdateUserOID() {
		return lastUpdateUserOID;
	}

	public void setLastUpdateUserOID(long lastUpdateUserOID) {
		this.lastUpdateUserOID = lastUpdateUserOID;
	}

	public DOMVersion getVersion() {
		return version;
	}

	public void setVersion(DOMVersion version) {
		this.version = version;
	}

	public String getPasswordConfigurationName() {
		return passwordConfigurationName;
	}

	public void setPasswordConfigurationName(String passwordConfigurationName) {
		this.passwordConfigurationName = passwordConfigurationName;
	}
}
