package com.calnolio.adam.shared;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class PdfTemplateConfigContainer implements Serializable {

	private boolean useCoverSheet;
	private boolean useCopyrightSheet;
	private boolean useEndSheet;

	private final Map<String, TreeDataNode> coverSheetTemplates = new HashMap<>();
	private final Map<String, TreeDataNode> copyrightSheetTemplates = new HashMap<>();
	private final Map<String, TreeDataNode> endSheetTemplates = new HashMap<>();

	public PdfTemplateConfigContainer(
			final boolean useCoverSheet,
			final boolean useCopyrightSheet,
			final boolean useEndSheet,
			@NotNull Map<String, TreeDataNode> coverSheetTemplates,
			@NotNull Map<String, TreeDataNode> copyrightSheetTemplates,
			@NotNull Map<String, TreeDataNode> endSheetTemplates) {
		this.useCoverSheet = useCoverSheet;
		this.useCopyrightSheet = useCopyrightSheet;
		this.useEndSheet = useEndSheet;
		// putAll throws NullPointerException on a null map, in line with the @NotNull parameters;
		// an empty map simply leaves that template map empty.
		this.coverSheetTemplates.putAll(coverSheetTemplates);
		this.copyrightSheetTemplates.putAll(copyrightSheetTemplates);
		this.endSheetTemplates.putAll(endSheetTemplates);
	}

	public boolean isUseCoverSheet() {
		return useCoverSheet;
	}

	public boolean isUseCopyrightSheet() {
		return useCopyrightSheet;
	}

	public boolean isUseEndSheet() {
		return useEndSheet;
	}

	/**
	 * Returns the internal map itself, so changes made through it alter this container and its
	 * equals and hashCode results.
	 */
	public Map<String, TreeDataNode> getCoverSheetTemplates() {
		return coverSheetTemplates;
	}

	public Map<String, TreeDataNode> getCopyrightSheetTemplates() {
		return copyrightSheetTemplates;
	}

	public Map<String, TreeDataNode> getEndSheetTemplates() {
		return endSheetTemplates;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final PdfTemplateConfigContainer that = (PdfTemplateConfigContainer) o;
		// Maps compare by their entries, so two containers with the same flags and the same
		// key-to-node pairs are equal whatever order the entries were inserted in.
		return useCoverSheet == that.useCoverSheet && useCopyrightSheet == that.useCopyrightSheet && useEndSheet == that.useEndSheet && coverSheetTemplates
				.equals(that.coverSheetTemplates) && copyrightSheetTemplates.equals(that.copyrightSheetTemplates) && endSheetTemplates
				.equals(that.endSheetTemplates);
	}

	@Override
	public int hashCode() {
		// Uses the same six fields as equals, so equal containers always produce equal hash codes.
		return Objects.hash(useCoverSheet, useCopyrightSheet, useEndSheet, coverSheetTemplates, copyrightSheetTemplates, endSheetTemplates);
	}
}
