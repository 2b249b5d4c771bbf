package com.calnolio.sarah.shared.misc;

import java.io.Serializable;

/**
 * The class names of the sections the client shows for an element.
 */
public final class DPSectionJavaClassNameInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String[] classNames;
	// true: the element shows only these sections, none inherited from its kind
	private final boolean exclusive;

	private DPSectionJavaClassNameInfo(boolean exclusive, String[] classNames) {
		this.exclusive = exclusive;
		this.classNames = classNames.clone();
	}

	public static DPSectionJavaClassNameInfo create(String... classNames) {
		return new DPSectionJavaClassNameInfo(false, classNames);
	}

	public static DPSectionJavaClassNameInfo create(boolean exclusive, String... classNames) {
		return new DPSectionJavaClassNameInfo(exclusive, classNames);
	}

	public String[] getClassNames() {
		return classNames.clone();
	}

	@Override
	public String toString() {
		return (exclusive ? "only " : "") + String.join(", ", classNames);
	}
}
