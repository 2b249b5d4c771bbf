/*
 * Holds the request and response messages for creating and listing posting transaction types.
 * Create checks one incoming row against three fields in its constructor and then hands out its
 * values. Name and attributes must be present, the parent is loaded from the URI path sent, and
 * hideZeroValues falls back to a value the caller supplies. Read writes a one-column response that
 * holds the path of a posting transaction type.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype.rql.types._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Bool;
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

/**
 * {@link PostingTransactionTypeRQLCapable}
 * 
 */
@SuppressWarnings("unused")
public abstract class _PostingTransactionTypeRQLManager {
	
	
	public static class Create implements Request {
		private static final DataField<NameAndAttributes> nameAndAttributesColumn =
			DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		private static final DataField<URIPath> parentColumn = DataField.valueOf("parent", URIPath.TYPE, true);
		/**
		 * The third argument to valueOf is true for name and attributes and for parent, but false
		 * for hideZeroValues, which is the one field here read through a caller-supplied fallback.
		 */
		private static final DataField<Bool> hideZeroValuesColumn = DataField.valueOf("hideZeroValues", Bool.TYPE, false);
		private final RequestReader reader; 
	
		/**
		 * Both the column check and the single-row check run before any getter can be reached, so
		 * a request that fails them surfaces as a ResourceException from construction.
		 */
		public Create(RequestReader reader) throws ResourceException {
			this.reader = reader;
			
			final List<Field> cols = new LinkedList<>();
			addColumns(cols);
			this.reader.checkColumns(cols.toArray(new Field[cols.size()]));
			this.reader.checkSingleRow();
		}

		/** @see NameAndAttributes */
		public NameAndAttributes getNameAndAttributes() throws ResourceException {
			// A null default lets a missing value be told apart from a present one, so the next
			// step can raise a mandatory-data contract violation instead of handing null to the
			// caller.
			final NameAndAttributes nameAndAttributes = this.reader.<NameAndAttributes>getData(nameAndAttributesColumn, null);
			
			try {
				if (nameAndAttributes == null) throw ContractViolationException.mandatoryDataMissing(nameAndAttributesColumn);
				return nameAndAttributes;
			} catch (ResourceException e) {
				throw rethrow(e);
			}
		}
		/** @see RQLHierarchyElement */
		public RQLHierarchyElement getParent() throws ResourceException {
			// The parent arrives as a URI path and is turned into an RQLHierarchyElement by
			// loading the resource stored at that path.
			final URIPath uri = this.reader.getData(parentColumn, null);
			
			return ResourceUtil.loadResource(RQLHierarchyElement.class, uri);
		}
		/** @see #hideZeroValuesColumn */
		public Bool getHideZeroValues(Bool fallback) throws ResourceException {
			return this.reader.<Bool>getData(hideZeroValuesColumn, fallback);
		}
		/** @see #hideZeroValuesColumn */
		public boolean ishideZeroValues(boolean fallback) throws ResourceException {
			// The boolean fallback is boxed into a Bool so the reader can return it when the field
			// is absent; for example, ishideZeroValues(false) on a row without the field yields
			// false.
			return this.reader.getData(hideZeroValuesColumn, Bool.valueOf(fallback)).booleanValue();
		}
		
		public boolean isReaderContentEmpty() {
			return this.reader.isReaderContentEmpty();
		}
		
		private static void addColumns(List<Field> cols) {
			cols.add(nameAndAttributesColumn);
			cols.add(parentColumn);
			cols.add(hideZeroValuesColumn);
		}

		private static ResourceException rethrow(ResourceException e) {
			return e;
		}
	}

	public static class Read implements Response {
		/**
		 * Read declares no URI_COLUMN of its own, so this is the constant inherited through
		 * Response; it is the only column registered below.
		 */
		private static final DataField<URIPath> uriColumn = Read.URI_COLUMN;
		
		private final ResponseWriter writer;
	
		public Read(ResponseWriter writer) {
			this.writer = writer;
			this.writer.setColumns(new Field[] { uriColumn });
		}

		/** @see PostingTransactionTypeRQLCapable */
		public void setPostingTransactionTypeRQLCapable(@Nullable PostingTransactionTypeRQLCapable postingTransactionTypeRQLCapable) {
			// A null item is written as URIPath.NIL, so the uri column always receives a value.
			this.writer.setData(uriColumn, postingTransactionTypeRQLCapable == null ? URIPath.NIL : postingTransactionTypeRQLCapable.getPath());
		}
		
		public void write() {
			this.writer.write(true);
		}
		
		@Override
		public void fillRowData() {}
	}
}
