package com.calnolio.summa.database.model.financial.rql.financialpositionmodel._message;

import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelGroupRQLCapable;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * Request RequestResponseSOM type group.
 * </p>
 */
public abstract class _FinancialPositionModelGroupRQLManager {

	/**
	 * <p>
	 * RequestResponseSOM group read message.
	 * </p>
	 */
	public static class Read implements Response {

		/**
		 * URI.
		 */
		private static final DataField<URIPath> uriField = Read.URI_COLUMN;
		private final ResponseWriter writer;

		public Read(final ResponseWriter writer) {
			this.writer = writer;
			// The message has exactly one column, the URI of the group.
			writer.setColumns(new Field[] { uriField });
		}

		/**
		 * Set method for URI.
		 */
		public void setFinancialPositionModelGroupRQLCapable(@Nullable final FinancialPositionModelGroupRQLCapable financialPositionModelGroupRQLCapable) {
			// A null group is written as URIPath.NIL.
			writer.setData(uriField, financialPositionModelGroupRQLCapable == null ? URIPath.NIL : financialPositionModelGroupRQLCapable.getPath());
		}

		/**
		 * <p>
		 * Write the message into the response.
		 * </p>
		 */
		public void write() {
			// Passes true, the value the table loops in this package pass while more rows follow.
			writer.write(true);
		}

		/**
		 * <p>
		 * ResponseWriter interface, presently we have no field to write.
		 * </p>
		 */
		@Override
		public void fillRowData() {
			// no field to write
		}

	}
}
