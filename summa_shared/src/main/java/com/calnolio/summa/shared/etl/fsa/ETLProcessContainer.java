/*
 * Mutable, serializable holder for an ETL process's script settings. It stores the upload key, the
 * parameter list and the password configuration. It also stores last-update details, a checksum,
 * two DOM versions and two usage flags. It has only getters and setters, with no validation or
 * links between the values.
 */
package com.calnolio.summa.shared.etl.fsa;

import com.calnolio.common.dom.base.io.DOMVersion;
import com.calnolio.lisa.widgets.password.PasswordConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.other.UUID;

import org.jetbrains.annotations.NotNull;

public class ETLProcessContainer implements Serializable {

	private String scriptFileUploadKey;
	/**
	 * The list is final and returned directly. Callers add or remove parameters through
	 * getParameterList, since there is no setter.
	 */
	private final List<DOMParameter> parameterList = new ArrayList<>();
	private PasswordConfiguration passwordConfiguration = PasswordConfiguration.UNDEFINED;
	/**
	 * The three last-update fields are zero or null until set, and they are stored independently
	 * of each other.
	 */
	private long lastUpdate;
	private String lastUpdateUser;
	private long lastUpdateUserOID;
	private UUID checkSum;
	/**
	 * The two versions are not compared or checked against each other here.
	 */
	private DOMVersion leastAvailableVersion;
	private DOMVersion scriptFileVersion;
	/**
	 * Both usage flags start false and change only through their setters.
	 */
	private boolean usedOnScriptNode = false;
	private boolean usedOnDataSource = false;

	public String getScriptFileUploadKey() {
		return scriptFileUploadKey;
	}

	public void setScriptFileUploadKey(String scriptFileUploadKey) {
		this.scriptFileUploadKey = scriptFileUploadKey;
	}

	public List<DOMParameter> getParameterList() {
		return parameterList;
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

	public UUID getCheckSum() {
		return checkSum;
	}

	@NotNull
	public PasswordConfiguration getPasswordConfiguration() {
		return passwordConfiguration;
	}

	public void setPasswordConfiguration(@NotNull PasswordConfiguration passwordConfiguration) {
		this.passwordConfiguration = passwordConfiguration;
	}

	public void setCheckSum(UUID checkSum) {
		this.checkSum = checkSum;
	}

	public DOMVersion getLeastAvailableVersion() {
		return leastAvailableVersion;
	}

	public void setLeastAvailableVersion(DOMVersion leastAvailableVersion) {
		this.leastAvailableVersion = leastAvailableVersion;
	}

	public DOMVersion getScriptFileVersion() {
		return scriptFileVersion;
	}

	public void setScriptFileVersion(DOMVersion scriptFileVersion) {
		this.scriptFileVersion = scriptFileVersion;
	}

	public boolean isUsedOnDataSource() {
		return usedOnDataSource;
	}

	public boolean isUsedOnScriptNode() {
		return usedOnScriptNode;
	}

	public void setUsedOnDataSource(boolean usedOnDataSource) {
		this.usedOnDataSource = usedOnDataSource;
	}

	public void setUsedOnScriptNode(boolean usedOnScriptNode) {
		this.usedOnScriptNode = usedOnScriptNode;
	}
}
