package com.calnolio.sarah.shared;

import com.calnolio.lisa.help.HelpID;

import java.io.Serializable;

import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Describes a pluggable implementation (e.g. a parser): its ID, its display name, the Java class
 * that implements it and its help topic.
 */
public abstract class AbstractMetaInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int id;
	@NotNull
	private final UIName name;
	private final String javaClassName;
	private final HelpID helpID;

	protected AbstractMetaInfo(int id, @NotNull UIName name, String javaClassName, HelpID helpID) {
		this.id = id;
		this.name = name;
		this.javaClassName = javaClassName;
		this.helpID = helpID;
	}

	public int getID() {
		return id;
	}

	@NotNull
	public UIName getName() {
		return name;
	}

	/** The name in the user's language. */
	@NotNull
	public String getNameTranslated() {
		return DisplayDataFormatContextManager.toDisplayString(name);
	}

	public String getJavaClassName() {
		return javaClassName;
	}

	public HelpID getHelpID() {
		return helpID;
	}

	@Override
	public String toString() {
		return name.toString();
	}
}
