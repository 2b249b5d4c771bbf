/*
 * Defines the messages for managing planning time levels. Create reads a single-row request with
 * nameAndAttributes, parent, periodFrom and periodTo declared with true and template with false.
 * Its getters for name and periods read with a null default and turn a missing value into a
 * ContractViolationException. The parent and template getters resolve path values into resources
 * through ResourceUtil.loadResource. Read answers with a single column holding a level's URI path.
 */
package com.calnolio.summa.database.model.datalevel.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.datalevel.rql.PlanningTimeLevelRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _PlanningTimeLevelRQLManager {

	public static class Create implements Request {

		// >>>>>>>>> Fields <<<<<<<<<
		private static final DataField<NameAndAttributes> nameAndAttributes = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);

		private static final DataField<URIPath> parent = DataField.valueOf("parent", URIPath.TYPE, true);

		private static final DataField<URIPath> template = DataField.valueOf("template", URIPath.TYPE, false);

		private static final DataField<PostingPeriod> periodFrom = DataField.valueOf("periodFrom", PostingPeriod.TYPE, true);

		private static final DataField<PostingPeriod> periodTo = DataField.valueOf("periodTo", PostingPeriod.TYPE, true);

		private final RequestReader requestReader;

		/**
		 * Column and single-row checks run in the constructor, so an unusable request fails before
		 * any getter is called.
		 */
		public Create(RequestReader requestReader) throws calnolio.api.rest.exceptions.ResourceException {
			this.requestReader = requestReader;
			List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			this.requestReader.checkColumns(columns.toArray(new Field[columns.size()]));
			this.requestReader.checkSingleRow();
		}


		// >>>>>>>>> Retrieve column construction <<<<<<<<<
		public NameAndAttributes getNameAndAttributes() throws ResourceException {
			try {
				// A null default lets absence be detected; the missing field is reported through
				// mandatoryDataMissing, and the exception passes through wrapException unchanged.
				NameAndAttributes value = this.requestReader.getData(nameAndAttributes, null);
				if (value == null) {
					throw ContractViolationException.mandatoryDataMissing(nameAndAttributes);
				}
				return value;
			}

			catch (ResourceException resourceException) {
				throw wrapException(resourceException);
			}
		}

		public RQLHierarchyElement getParent() throws ResourceException {
			URIPath resourcePath = this.requestReader.getData(parent, null);
			// Loads whatever path the reader returned and casts the result to RQLHierarchyElement.
			return (RQLHierarchyElement) ResourceUtil.loadResource(RQLHierarchyElement.class, resourcePath);
		}

		public PlanningTimeLevelRQLCapable getTemplate(PlanningTimeLevelRQLCapable defaultValue) throws ResourceException {
			// Template is optional: without a path the caller's default is returned, otherwise the
			// path is loaded and cast to PlanningTimeLevelRQLCapable.
			URIPath resourcePath = this.requestReader.getData(template, null);
			try {
				if (resourcePath == null) {
					return defaultValue;
				}
			}

			catch (ResourceException resourceException) {
				throw wrapException(resourceException);
			}
			return (PlanningTimeLevelRQLCapable) ResourceUtil.loadResource(PlanningTimeLevelRQLCapable.class, resourcePath);
		}

		public PostingPeriod getPeriodFrom() throws ResourceException {
			try {
				// Same mandatory pattern as getNameAndAttributes; getPeriodTo below repeats it for
				// the end of the range.
				PostingPeriod value = this.requestReader.getData(periodFrom, null);
				if (value == null) {
					throw ContractViolationException.mandatoryDataMissing(periodFrom);
				}
				return value;
			}

			catch (ResourceException resourceException) {
				throw wrapException(resourceException);
			}
		}

		public PostingPeriod getPeriodTo() throws ResourceException {
			try {
				PostingPeriod value = this.requestReader.getData(periodTo, null);
				if (value == null) {
					throw ContractViolationException.mandatoryDataMissing(periodTo);
				}
				return value;
			}

			catch (ResourceException resourceException) {
				throw wrapException(resourceException);
			}
		}

		public boolean isReaderContentEmpty() {
			return this.requestReader.isReaderContentEmpty();
		}

		private static void addColumns(final List<Field> columns) {
			columns.add(nameAndAttributes);
			columns.add(parent);
			columns.add(template);
			columns.add(periodFrom);
			columns.add(periodTo);
		}
	}

	public static class Read implements Response {

		// >>>>>>>>> Fields <<<<<<<<<
		private static final DataField<URIPath> uriColumn = Read.URI_COLUMN;

		private final ResponseWriter writer;


		public Read(ResponseWriter writer) {
			this.writer = writer;
			// One column only: the response carries just the level's path.
			this.writer.setColumns(new Field[]{uriColumn});
		}

		public void setPlanningTimeLevelRQLCapable(@Nullable PlanningTimeLevelRQLCapable planningTimeLevelRQLCapable) {
			// A null level is written as URIPath.NIL.
			this.writer.setData(uriColumn, planningTimeLevelRQLCapable == null ? URIPath.NIL : planningTimeLevelRQLCapable.getPath());
		}

		public void write() {
			// Passes true to writer.write on every call, whatever row is current.
			writer.write(true);
		}

		public void fillRowData() {
		}

	}

	/**
	 * Returns its argument unchanged.
	 */
	private static ResourceException wrapException(ResourceException resourceException) {

		return resourceException;

	}
}
