/*
 * Configures inter-company consolidation for a consolidation circle: a list of base accounts and a
 * list of targets, each target holding an account and a quote. The client edits it through panel
 * data maps that getPanelData fills and setPanelData reads back under the same keys. For a
 * business event it builds one holder container per base account, with one entry per circle
 * member, and one quote entry per target. Both lists sit in two persistent slots after the
 * superclass's ten and are written to and read from XML. isValid requires the target quotes to add
 * up to 1.
 */
package com.calnolio.summa.database.model.legalconsolidation.intercompanyconsolidation;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.WantedPlacementType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircleMember;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationConfig;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationConfigFolder;
import com.calnolio.summa.database.model.legalconsolidation.TransactionTypeChangeHelper;
import com.calnolio.summa.database.model.legalconsolidation.ValidateConsolidationAccountPlacementHelper;
import com.calnolio.summa.database.model.legalconsolidation.ValidateConsolidationPositionPlacementHelper;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.ConsolidationSubType;
import com.calnolio.summa.shared.container.InterCompanyConsolidationTargetContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ConsolidationUnitValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ProfitCenterHolderEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.QuoteConsolidationValueEntryContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialConsolidation_1_0_UnitElementTreeDataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

import static com.calnolio.sarah.database.model.xml.XMLRestoreContext.getIdentifiableLegacyImportObjectMapping;

/**
 * Inter-company consolidation: the values of the base accounts of all units of the circle are
 * moved to the target accounts, each target taking its quote of the total. Only defined for
 * profit/loss consolidation.
 */
public class InterCompanyConsolidationConfig extends LegalConsolidationConfig implements DefaultObjectGraphMember {

	/**
	 * Every instance answers getNotificationKey with this one key.
	 */
	public static NotificationKey PROFIT_LOSS_CONSOLIDATION_NOTIFICATION_KEY =
			new ClassNotificationKey(InterCompanyConsolidationConfig.class.getName() + "|ProfitLoss");

	/**
	 * Keys shared by getPanelData and setPanelData; the client must use the same keys.
	 */
	private static final String BASE_LIST_KEY = "baseList";
	private static final String TARGET_LIST_KEY = "targetList";

	public InterCompanyConsolidationConfig(LogConstructorElement element) {
		super(element);
	}

	public InterCompanyConsolidationConfig(InstanceConstructorElement element) {
		super(element);
	}

	/** The OID must resolve to the LegalConsolidationConfigFolder the config is created in. */
	public InterCompanyConsolidationConfig(ConsolidationMainType type, final Name name, final long consolidationCategoryOID) {
		// The cast fails with a ClassCastException if the OID resolves to any other kind of
		// object.
		super(type, (LegalConsolidationConfigFolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
				consolidationCategoryOID));
		// New, empty lists; the XML and copy constructors also create fresh lists before filling
		// them.
		baseList = new PersistentArrayList<>();
		targetList = new PersistentArrayList<>();
		setName((NameData) name);
	}

	public InterCompanyConsolidationConfig(final LNElement configElement, final ConsolidationCircle consolidationCircle) {
		super(configElement, consolidationCircle);
		baseList = new PersistentArrayList<>();
		targetList = new PersistentArrayList<>();
		loadFromXML(configElement);
	}

	/** The copy refers to the same base accounts and gets copies of the targets. */
	private InterCompanyConsolidationConfig(InterCompanyConsolidationConfig original) {
		super(original);
		baseList = new PersistentArrayList<>();
		targetList = new PersistentArrayList<>();
		// The copy shares the base account objects but gets new target objects, so changing a
		// target in one config leaves the other alone.
		baseList.addAll(original.baseList);
		for (InterCompanyConsolidationTarget target : original.targetList) {
			targetList.add(new InterCompanyConsolidationTarget(target));
		}
	}

	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		final Map<String, Object> panelData = super.getPanelData();
		// The client gets the OID of the circle's general ledger.
		panelData.put("financialPositionModelOID", getConsolidationCircle().getGeneralLedger().getObjectID());
		final List<IdentifiableView> baseViews = new ArrayList<>();
		for (BookableAccount account : baseList) {
			baseViews.add(account.createIdentifiableView());
		}
		panelData.put(BASE_LIST_KEY, baseViews);
		final List<InterCompanyConsolidationTargetContainer> targets = new ArrayList<>();
		for (InterCompanyConsolidationTarget target : targetList) {
			targets.add(new InterCompanyConsolidationTargetContainer(
					target.getAccount() == null ? null : target.getAccount().createIdentifiableView(), target.getQuote()));
		}
		panelData.put(TARGET_LIST_KEY, targets);
		// The client's config model and account tab read these as for the other account configs.
		panelData.put("accountConsolidationUnitMap", new HashMap<>());
		panelData.put("directConsolidationUnitList", getConsolidationCircle().getConsolidationUnitContainerList(false));
		panelData.put("directAndIndirectConsolidationUnitList", getConsolidationCircle().getConsolidationUnitContainerList(true));
		return panelData;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setPanelData(Map panelData) {
		super.setPanelData(panelData);
		// Both lists are replaced wholesale by what the panel data holds.
		baseList.clear();
		baseList.addAll((List<BookableAccount>) panelData.get(BASE_LIST_KEY));
		targetList.clear();
		for (InterCompanyConsolidationTargetContainer container : (List<InterCompanyConsolidationTargetContainer>) panelData.get(TARGET_LIST_KEY)) {
			targetList.add(new InterCompanyConsolidationTarget(container));
		}
		// After the lists change, vetoers are notified and a model edit event is scheduled.
		fireVetoerModified();
		scheduleModelEditEvent();
	}

	@Override
	public void fillKillingVetos(KillingVetoableSet vetos) {
		super.fillKillingVetos(vetos);
		// Every base account and each target account that is not null goes into the veto set, so
		// the objects this config refers to are listed there.
		vetos.addAll(baseList);
		for (InterCompanyConsolidationTarget target : targetList) {
			if (target.getAccount() != null) {
				vetos.add(target.getAccount());
			}
		}
	}

	/**
	 * One entry container per base account, each with a value entry for every unit of the circle
	 * (direct and indirect) and its quote.
	 */
	public List<ProfitCenterHolderEntryContainer> createBaseAccountViewListForBE(final ConsolidationCircle consolidationCircle) {
		final List<ProfitCenterHolderEntryContainer> result = new ArrayList<>();
		for (BookableAccount account : baseList) {
			final ProfitCenterHolderEntryContainer holder = new ProfitCenterHolderEntryContainer();
			final List<ConsolidationUnitValueEntryContainer> entries = new ArrayList<>();
			// Iterates the circle members; each one becomes one value entry carrying the member's
			// quote.
			for (Iterator<ConsolidationCircleMember> it = consolidationCircle.getConsolidationSubCircleMemberIterator(); it.hasNext();) {
				final ConsolidationCircleMember member = it.next();
				final double quote = member.getQuote();
				final IdentifiableView unit = member.getFinancialConsolidatable().createIdentifiableView();
				// A quote below 1.0 is shown after the unit name, e.g. 0.75 as "(75 %)".
				if (quote < 1.0) {
					// A quote of 1.0 or more leaves the unit name unchanged.
					unit.setNameData((NameData) UIName.nameGlobal("%1 (" + new FormattedNumber(quote * 100, 5, false) + " %)")
							.param("%1", unit.getNameData())
							.build());
				}
				// The unit view is cast to the tree node type the entry container needs.
				entries.add(new ConsolidationUnitValueEntryContainer(holder, (FinancialConsolidation_1_0_UnitElementTreeDataNode) unit, quote));
			}
			holder.setAccount(account.createIdentifiableView());
			// Every holder gets the default partner from the partner facade.
			holder.setLegalEntityPartnerItem(
					SummaRoot.current().getLegalEntityPartnerFacade().getDefaultLegalEntityPartner().createIdentifiableView());
			holder.setConsolidationUnitEntries(entries);
			result.add(holder);
		}
		return result;
	}

	/** One entry per target, with its account and quote. */
	public List<QuoteConsolidationValueEntryContainer> createTargetViewListForBE() {
		final List<QuoteConsolidationValueEntryContainer> result = new ArrayList<>();
		for (InterCompanyConsolidationTarget target : targetList) {
			final QuoteConsolidationValueEntryContainer entry = new QuoteConsolidationValueEntryContainer();
			// A target without an account still yields an entry with its quote.
			if (target.getAccount() != null) {
				entry.setAccount(target.getAccount().createIdentifiableView());
			}
			entry.setQuote(target.getQuote());
			result.add(entry);
		}
		return result;
	}

	@Override
	public final NotificationKey getNotificationKey() {
		return PROFIT_LOSS_CONSOLIDATION_NOTIFICATION_KEY;
	}

	@Override
	public InterCompanyConsolidationConfig createCopy() {
		return new InterCompanyConsolidationConfig(this);
	}

	/** Needs a base account and targets with accounts whose quotes add up to 100 %. */
	@Override
	public boolean isValid() {
		// An empty base list or target list makes the config invalid.
		if (!super.isValid() || baseList.isEmpty() || targetList.isEmpty()) {
			return false;
		}
		double sum = 0;
		for (InterCompanyConsolidationTarget target : targetList) {
			if (target.getAccount() == null) {
				return false;
			}
			sum += target.getQuote();
		}
		// Example: quotes 0.6 and 0.4 add to 1.0 and pass, while 0.6 and 0.3 fail. The tolerance
		// absorbs rounding, such as 0.1 + 0.2 + 0.7 not giving exactly 1.0.
		return Math.abs(sum - 1.0) < 1e-9;
	}

	@Override
	protected void fillWithKillRejectingReasons(@NotNull final List<MediaBlock> killRejectingReasons) {
	}

	@Override
	protected int getListIndex() {
		// The position of this config among its parent's children.
		return getParent().getChildren().indexOf(this);
	}

	@NotNull
	@Override
	protected UIText getTypeDescription() {
		return UIText.DE("Aufwands- und Ertragskonsolidierung mit Zielkonten");
	}

	@Override
	protected void consolidationUnitAdded(final boolean isDirect) {
	}

	/** The config names no single units, so removing one never conflicts with it. */
	@Override
	protected void consolidationUnitRemoved(final boolean isDirect, FinancialConsolidatable consolidationUnit) {
	}

	/** The accounts belong to the ledger, not to the circle; nothing is bound to the old circle. */
	@Override
	protected void clearForDifferentConsolidationCircle() {
	}

	@Override
	protected void transactionCategoryChange(TransactionTypeChangeHelper helper) {
	}

	/** Base and target accounts must stay in sub ledgers; targets losing their account keep their quote. */
	@Override
	protected void accountPlacementChanged(ValidateConsolidationAccountPlacementHelper helper) {
		// The base list is handed over whole. For each target, the account the helper returns
		// replaces the old one, which the javadoc notes may leave a target without an account.
		helper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER, baseList);
		for (InterCompanyConsolidationTarget target : targetList) {
			if (target.getAccount() != null) {
				target.setAccount(helper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER, target.getAccount()));
			}
		}
		// Events are fired only when the helper reports a change.
		if (helper.hasChanged()) {
			scheduleModelEditEvent();
			fireVetoerModified();
		}
	}

	@Override
	protected void positionPlacementChanged(ValidateConsolidationPositionPlacementHelper helper) {
	}

	private void loadFromXML(final LNElement rootElement) {
		for (LNElement element : rootElement.getChildren("BaseAccount")) {
			// Base accounts are resolved through the legacy import mapping of their stored OID.
			baseList.add((BookableAccount) getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(element, "oid")));
		}
		for (LNElement element : rootElement.getChildren("Target")) {
			targetList.add(new InterCompanyConsolidationTarget(element));
		}
	}

	@Override
	protected void fillXMLElement(LNElement rootElement) {
		// The subtype attribute marks the element as this kind of config.
		rootElement.setAttribute("newConsolidationSubType", ConsolidationSubType.INTER_COMPANY_CONSOLIDATION.name());
		for (BookableAccount account : baseList) {
			final LNElement element = new LNElement("BaseAccount");
			element.setAttribute("oid", XMLUtil.toString(account.getObjectID()));
			rootElement.addChild(element);
		}
		for (InterCompanyConsolidationTarget target : targetList) {
			rootElement.addChild(target.getXMLElement("Target"));
		}
	}

	// the fields of this class follow the 10 fields of the superclass
	private PersistentList<BookableAccount> baseList;
	private PersistentList<InterCompanyConsolidationTarget> targetList;

	@Override
	public Object _ln_getFieldValue(int i) {
		// Indexes below 10 go to the superclass; 10 is baseList and 11 is targetList.
		if (i < 10) {
			return super._ln_getFieldValue(i);
		}
		switch (i - 10) {
			case 0:
				return baseList;
			case 1:
				return targetList;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int i, Object val) {
		if (i < 10) {
			super._ln_setFieldValue(i, val);
			return;
		}
		switch (i - 10) {
			case 0:
				baseList = (PersistentList<BookableAccount>) val;
				return;
			case 1:
				targetList = (PersistentList<InterCompanyConsolidationTarget>) val;
				return;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Ten superclass slots plus the two lists; the 10 used in the switches must match the
		// superclass's count.
		return 12;
	}

	@Override
	public String _ln_getFieldName(int i) {
		if (i < 10) {
			return super._ln_getFieldName(i);
		}
		switch (i - 10) {
			case 0:
				return "baseList";
			case 1:
				return "targetList";
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		if (i < 10) {
			return super._ln_isSwappedField(i);
		}
		// Indexes 10 and 11 are never swapped; higher indexes throw, and lower ones are answered
		// by the superclass.
		if (i - 10 < 2) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + i);
	}
}
