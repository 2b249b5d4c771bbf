/*
 * Keeps the report that a job exports as three text properties of the element and turns them into
 * a value object and back. setConfigContainer writes the model key, the object ID and the name,
 * and getConfigContainer parses them again. The nested container is serializable, and it is
 * identified by the key and the object ID alone.
 */
package com.calnolio.common.dom.taskmanagement.elements;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.ScriptElement;

import ln.imdb.string.ModelKey;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * A job that exports a report of a database into a relational database. The report is named by
 * the model key of its database and its object ID (properties "modelKey", "reportNodeOID" and
 * "reportNodeName").
 */
public class RDBMSExportJobElement extends ScriptElement {

	/** The report a job exports. */
	public static final class RDBMSExportConfigContainer implements Serializable {

		private static final long serialVersionUID = 1L;

		@NotNull
		private final ModelKey modelKey;

		private final long reportNodeOID;

		@NotNull
		private final String reportNodeName;

		public RDBMSExportConfigContainer(@NotNull ModelKey modelKey, long reportNodeOID, @NotNull String reportNodeName) {
			// A null key or name fails here with the field name as the message, so equals,
			// hashCode and toString never meet null.
			this.modelKey = Objects.requireNonNull(modelKey, "modelKey");
			this.reportNodeOID = reportNodeOID;
			this.reportNodeName = Objects.requireNonNull(reportNodeName, "reportNodeName");
		}

		@NotNull
		public ModelKey getModelKey() {
			return modelKey;
		}

		public long getReportNodeOID() {
			return reportNodeOID;
		}

		@NotNull
		public String getReportNodeName() {
			return reportNodeName;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof RDBMSExportConfigContainer)) {
				return false;
			}
			RDBMSExportConfigContainer that = (RDBMSExportConfigContainer) o;
			// The name is left out, so two containers for the same report under different names
			// are equal; hashCode uses the same two fields to stay consistent with this.
			return reportNodeOID == that.reportNodeOID && modelKey.equals(that.modelKey);
		}

		@Override
		public int hashCode() {
			return Objects.hash(modelKey, reportNodeOID);
		}

		@Override
		public String toString() {
			// For example, a report named Sales with object ID 42 prints as Sales followed by the
			// key and /42 in parentheses.
			return reportNodeName + " (" + modelKey + "/" + reportNodeOID + ")";
		}
	}

	public RDBMSExportJobElement() {
	}

	public RDBMSExportJobElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}

	/** The report exported, or null where the element names none. */
	public RDBMSExportConfigContainer getConfigContainer() {
		String modelKey = getProperty("modelKey");
		String oid = getProperty("reportNodeOID");
		// Only a missing key or object ID means that no report is set; a missing name alone does
		// not and becomes the empty string.
		if (modelKey == null || oid == null) {
			return null;
		}
		String name = getProperty("reportNodeName");
		try {
			return new RDBMSExportConfigContainer(new ModelKey(modelKey), Long.parseLong(oid), name != null ? name : "");
		} catch (ln.imdb.string.WrongCharacterException | NumberFormatException e) {
			// A stored key that ModelKey rejects or an object ID that is no long number, such as
			// "12a", is reported as a broken element instead of as no report.
			throw new IllegalStateException("wrong report of export job " + getElementID(), e);
		}
	}

	/** Makes the element export the report. */
	public void setConfigContainer(@NotNull RDBMSExportConfigContainer container) {
		setProperty("modelKey", container.getModelKey().toString());
		setProperty("reportNodeOID", XMLUtil.toString(container.getReportNodeOID()));
		setProperty("reportNodeName", container.getReportNodeName());
	}
}
