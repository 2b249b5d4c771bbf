package com.calnolio.sarah.shared.misc;

import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Points to an object that lives on the client only, in the section with the given key. Its URL
 * carries the section key as its type.
 */
public class ClientObjectNavigationPoint extends ObjectIDNavigationPoint {

	private static final long serialVersionUID = 1L;

	public ClientObjectNavigationPoint(@NotNull String sectionKey, @NotNull NameData name, long objectID) {
		super(sectionKey, name, objectID);
	}

	public ClientObjectNavigationPoint(@NotNull InternalURL url, @NotNull NameData name) {
		this(url.getType() != null ? url.getType() : url.getName(), name, url.getObjectID());
	}

	public ClientObjectNavigationPoint(@NotNull InternalURL url) {
		this(url, Name.NIL);
	}

	@NotNull
	@Override
	public InternalURL getInternalURL() {
		InternalURL url = super.getInternalURL();
		url.putType(getSectionKey());
		return url;
	}
}
