/*
 * Reads a request that creates a consolidation dimension element. The constructor checks the
 * column set and that the request has a single row. The getters then return each plain value, or
 * resolve each URIPath to the resource it names. The optional references fall back to a
 * caller-supplied default, while the parent has no default and its path always goes to
 * ResourceUtil.loadResource.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_conso2.api.ConsolidationDimensionElementCreationInfoProvider;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Bool;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;

public abstract class _ConsolidationDimensionElementRQLManager {

	@SuppressWarnings("unused")
	public static class Create implements Request {
		private final RequestReader reader;

		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.<NameAndAttributes>valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
		/**
		 * The only field here declared with true as its last argument, in line with getParent
		 * taking no defaultValue.
		 */
		private static final DataField<URIPath> parentField = DataField.<URIPath>valueOf("parent", URIPath.TYPE, true);
		private static final DataField<Bool> createAndAssignPartnerField = DataField.<Bool>valueOf("createAndAssignPartner", Bool.TYPE, false);
		private static final DataField<URIPath> partnerField = DataField.<URIPath>valueOf("partner", URIPath.TYPE, false);
		private static final DataField<URIPath> transactionCurrencyField = DataField.<URIPath>valueOf("transactionCurrency", URIPath.TYPE, false);
		private static final DataField<URIPath> creationInfoProviderField = DataField.<URIPath>valueOf("creationInfoProvider", URIPath.TYPE, false);

		public Create(RequestReader reader) throws ResourceException {
			this.reader = reader;
			final List<Field> columns = new LinkedList<Field>();

			addFields(columns);

			this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
			this.reader.checkSingleRow();
		}

		public NameAndAttributes getNameAndAttributes(NameAndAttributes defaultValue) throws ResourceException {
			return reader.getData(nameAndAttributesField, defaultValue);
		}


		/**
		 * Unlike the other reference getters, this one has no null check. The path from getData,
		 * which is null when the column is absent, goes straight to loadResource.
		 */
		public RQLHierarchyElement getParent() throws ResourceException {
			final URIPath uriPath = reader.getData(parentField, null);
			return ResourceUtil.loadResource(RQLHierarchyElement.class, uriPath);
		}


		public Bool getCreateAndAssignPartner(Bool defaultValue) throws ResourceException {
			return reader.getData(createAndAssignPartnerField, defaultValue);
		}

		/**
		 * Wraps defaultValue in a Bool so getData can fall back to it, then unwraps the result.
		 * With the column absent and defaultValue false, the result is false.
		 */
		public boolean isCreateAndAssignPartner(boolean defaultValue) throws ResourceException {
			return reader.getData(createAndAssignPartnerField, Bool.valueOf(defaultValue)).booleanValue();
		}

		/**
		 * An absent column returns defaultValue without loading anything; a present path is loaded
		 * as a LegalEntityPartnerRQLCapable. getTransactionCurrency and getCreationInfoProvider
		 * follow the same pattern for their own types.
		 */
		public LegalEntityPartnerRQLCapable getPartner(LegalEntityPartnerRQLCapable defaultValue) throws ResourceException {
			final URIPath uriPath = reader.<URIPath>getData(partnerField, null);
			try {
				return (uriPath == null) ? defaultValue : ResourceUtil.<LegalEntityPartnerRQLCapable>loadResource(LegalEntityPartnerRQLCapable.class, uriPath);
			} catch (ResourceException e) {
				throw passThrough(e);
			}
		}


		public TransactionCurrencyRQLCapable getTransactionCurrency(TransactionCurrencyRQLCapable defaultValue) throws ResourceException {
			final URIPath uriPath = reader.<URIPath>getData(transactionCurrencyField, null);
			try {
				return (uriPath == null) ? defaultValue : ResourceUtil.<TransactionCurrencyRQLCapable>loadResource(TransactionCurrencyRQLCapable.class, uriPath);
			} catch (ResourceException e) {
				throw passThrough(e);
			}
		}


		public ConsolidationDimensionElementCreationInfoProvider getCreationInfoProvider(ConsolidationDimensionElementCreationInfoProvider defaultValue) throws ResourceException {
			final URIPath uriPath = reader.<URIPath>getData(creationInfoProviderField, null);
			try {
				return (uriPath == null) ? defaultValue : ResourceUtil.<ConsolidationDimensionElementCreationInfoProvider>loadResource(ConsolidationDimensionElementCreationInfoProvider.class, uriPath);
			} catch (ResourceException e) {
				throw passThrough(e);
			}
		}

		public boolean isReaderContentEmpty() {
			return reader.isReaderContentEmpty();
		}

		/**
		 * This order fixes the columns that checkColumns compares against in the constructor.
		 */
		private static void addFields(List<Field> fields)
		{
			fields.add(nameAndAttributesField);
			fields.add(parentField);
			fields.add(createAndAssignPartnerField);
			fields.add(partnerField);
			fields.add(transactionCurrencyField);
			fields.add(creationInfoProviderField);
		}

		/**
		 * Returns the same exception object, so the catch blocks rethrow the original
		 * ResourceException unchanged.
		 */
		private static ResourceException passThrough(final ResourceException e)
		{
			return e;
		}

	}

}
