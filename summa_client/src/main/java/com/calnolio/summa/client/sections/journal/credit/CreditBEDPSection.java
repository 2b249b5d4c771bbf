/*
 * Drives the detail panel for a credit business event: it builds the tab set, keeps tab
 * visibility, titles and usability in step with the model, and keeps a computed credit result in
 * the model. Changes to the option flags, credit type or name re-run refreshTabs, and changes to
 * calculation inputs queue a recalculation whose result is stored under calculationResult. When
 * the model holds a linked inter-company credit, a read-only HTML notice with links is shown, and
 * a received credit of that kind locks every tab except booking and summary. The tab fields are
 * assigned in createDPSectionTabManager, so the methods that use them rely on it having run first.
 */
package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.HTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.locale.Localizable;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.AbstractBEDPSection;
import com.calnolio.summa.client.sections.BEInfoTableConfig;
import com.calnolio.summa.shared.JournalNavigationPoint;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBECalculator;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.beans.PropertyChangeListener;
import java.util.Arrays;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreditBEDPSection extends AbstractBEDPSection implements Localizable {
	/**
	 * Package-visible cell type shared as a static constant across the credit panel classes.
	 */
	static final LNTableCellType amountCellType = new LNTableCellType("amountCell");
	
	/**
	 * Model property names read and written by this section; creditType holds a Byte where 0 is
	 * treated throughout as a received credit.
	 */
	private static final String calculationResultKey = "calculationResult";
	private static final String creditTypeKey = "creditType";
	private static final String commitmentInterestEnabledKey = "commitmentInterestEnabled";
	private static final String feesEnabledKey = "feesEnabled";
	private static final String interCompanyCreditBEKey = "interCompanyCreditBE";
	private static final String subsequentBorrowingEnabledKey = "subsequentBorrowingEnabled";
	private static final String timeLevelKey = "timeLevel";
	private static final String unscheduledRepaymentEnabledKey = "unscheduledRepaymentEnabled";
	
	/**
	 * Href values given to the notice links and matched in
	 * DocumentHyperlinkHandler.handleHyperlink.
	 */
	private static final String bookingPanelHrefKey = "bookingPanelhref";
	private static final String creditHrefKey = "credithref";
	
	/**
	 * Placeholder values put into the notice text; createNoticeBlock finds them with indexOf, so
	 * each must appear exactly once, in order, in the translated text.
	 */
	private static final String accountingAreaMarker = "$$*AccountingArea*$$";
	private static final String creditMarker = "$$*Credit*$$";
	private static final String bookingMarker = "$$*Booking*$$";
	
	private CreditMasterDataSection generalTab;
	private DescriptionDPSectionTab descriptionTab;
	private BookingTab bookingTab;
	private CommitmentInterestDPSectionTab commitmentInterestTab;
	private CreditFeesPanel feesTab;
	private AccountingAreaDPSectionTab accountingAreaTab;
	private CreditBESubsequentBorrowingDPSectionTab subsequentBorrowingTab;
	private CreditBESummaryDPSectionTab summaryTab;
	private UnscheduledRepaymentTab unscheduledRepaymentTab;

	private final UIText feesTitle = UIText.DE("Gebühren");
	private final UIText repaymentTitle = UIText.DE("Sondertilgung");

	/**
	 * Holds the notice document shown by descriptionEditor; refreshTabs replaces its document on
	 * each inter-company refresh.
	 */
	private SimpleMediaDocumentSource documentSource = new SimpleMediaDocumentSource();
	private HTMLEditor descriptionEditor;
	
	private final CreditBECalculator calculator = new CreditBECalculator();
	/**
	 * Input object bound to the model by addListeners in initDPSection and read by calculator on
	 * every recalculation.
	 */
	private final PanelModelCalculationData calculationInput = new PanelModelCalculationData();
	
	private BEInfoTableConfig editableInfoConfig;
	private BEInfoTableConfig readOnlyInfoConfig;
	
	/**
	 * Last value passed to setUsableComponents, combined in refreshTabs with the inter-company
	 * rule.
	 */
	private boolean usable = false;
	/**
	 * True only between activate and deactivate; inputChangeListener ignores events while it is
	 * false.
	 */
	private boolean active = false;
	
	/**
	 * The editor is created before any other setup so it exists when
	 * fillGeneralPanelSouthFormLayout places it in the layout.
	 */
	public void initDPSection() {
		descriptionEditor = new EmbeddedHTMLEditor(context, documentSource, new ReadOnlyHTMLEditorConfig());
		
		initUI();
		
		super.initDPSection();

		// The editable config allows selecting a unit or none, and its supplier reads the
		// financial area's default profit center only when it is called, not when the config is
		// built.
		editableInfoConfig = new BEInfoTableConfig(
				BEInfoTableConfig.ConsolidatableSelectionType.UNIT_AND_NULL,
				BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE, 
				null,
				() -> ConsolidatableElementClientUtil.getConsolidatableElement(
						((FinancialAreaTreeDataNode) model.get("financialArea")).getDefaultProfitCenterOID()))
			.setTransactionCurrencyEditableController(currencyEditableController);
		readOnlyInfoConfig = new BEInfoTableConfig(
				null,
				BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE, 
				null)
			.setTransactionCurrencyEditableController(currencyEditableController);
		
		// The general panel starts with the read-only config; refreshTabs switches it to the
		// editable one when the financial area has profit centers.
		getGeneralPanel().initValues(model, readOnlyInfoConfig);
		
		// These six properties are the same ones listed in inputChangeListener, so each
		// registration leads to refreshTabs while active.
		model.getPropertyChangeFacade().addPropertyChangeListener(feesEnabledKey, inputChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener(subsequentBorrowingEnabledKey, inputChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener(unscheduledRepaymentEnabledKey, inputChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener(commitmentInterestEnabledKey, inputChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener(creditTypeKey, inputChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("name", inputChangeListener);
		
		calculationInput.addListeners(model, calculationInputListener);
		
		documentSource.setHyperlinkHandler(new DocumentHyperlinkHandler());
		
		// The first calculation runs here so calculationResult is filled before any input changes.
		recalculate();
		refreshTabs();
	}
	
	@Override
	public void activate() {
		super.activate();
		active = true;

		// The currency listener is attached only while active, so currency changes made while
		// inactive do not reach the tabs.
		model.getPropertyChangeFacade().addPropertyChangeListener("transactionCurrency", currencyChangeListener);
		
		// Refreshing on activation picks up any flag changes that inputChangeListener skipped
		// while inactive.
		refreshTabs();
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		
		model.getPropertyChangeFacade().removePropertyChangeListener("transactionCurrency", currencyChangeListener);
		
		active = false;
	}
	
	@Override
	public void localeChanged() {
		refreshTabs();
	}

	@Override
	public void setUsableComponents(boolean b) {
		super.setUsableComponents(b);
		
		usable = b;
		
		// Inter-company here means a received credit (type 0) with a linked credit; the same rule
		// gives tabsUsable in refreshTabs.
		boolean isInterCompany = ((Byte) model.get(creditTypeKey)) == 0 && model.get(interCompanyCreditBEKey) != null;
		
		generalTab.setUsable(b && !isInterCompany);
		descriptionTab.setUsable(b && !isInterCompany);
		accountingAreaTab.setUsable(b && !isInterCompany);
		commitmentInterestTab.setUsable(b && !isInterCompany);
		feesTab.setUsable(b && !isInterCompany);
		subsequentBorrowingTab.setUsable(b && !isInterCompany);
		unscheduledRepaymentTab.setUsable(b && !isInterCompany);
		// Booking and summary stay usable even for an inter-company received credit; the notice
		// text points the user to the booking tab.
		bookingTab.setUsable(b);
		summaryTab.setUsable(b);
	}

	@Override
	@NotNull
	public Data getTitle() {
		// Type 0 selects the received-credit title; every other value selects the granted-credit
		// title.
		if (((Byte) model.get(creditTypeKey)) == 0) {
			return UIText.DE("Erhaltener Kredit");
		}
		
		return UIText.DE("Gewährter Kredit");
	}

	@Nullable
	public HelpID getHelpID() {
		FinancialAreaTreeDataNode financialArea = (FinancialAreaTreeDataNode) model.get("financialArea");

		// Only accounting areas have a help entry; any other financial area gives null.
		if (financialArea instanceof AccountingAreaTreeDataNode) {
			return HelpID.create("NewCreditAccountingArea");
		}

		return null;
	}

	public Class getDPSectionModelClass(){
		return CreditBEDPSectionModel.class;
	}

	@Override
	public DPSectionTabManager createDPSectionTabManager() {
		// Each tab is stored in its field as the manager is built, which is what makes the fields
		// non-null for the other methods.
		return new DPSectionTabManager(
				generalTab = new CreditMasterDataSection(),
				new DPSectionTab[]{
				accountingAreaTab = new AccountingAreaDPSectionTab(),
				commitmentInterestTab = new CommitmentInterestDPSectionTab(),
				feesTab = new CreditFeesPanel(),
				unscheduledRepaymentTab = new UnscheduledRepaymentTab(),
				subsequentBorrowingTab = new CreditBESubsequentBorrowingDPSectionTab(),
				bookingTab = new BookingTab(),
				summaryTab = new CreditBESummaryDPSectionTab(),
				descriptionTab = new DescriptionDPSectionTab("descriptionMediaDocument", "name")});
	}
	
	@Override
	protected void fillGeneralPanelSouthFormLayout(FormLayout formLayout) {
		formLayout.add(0, 0, descriptionEditor);
	}
	
	/**
	 * Derives all tab state from the model: info config, notice visibility, and show, title and
	 * usability for the optional tabs.
	 */
	private void refreshTabs() {
		// Throws IllegalStateException through hasProfitCentersFor when the model's financial area
		// cannot be found.
		boolean hasProfitCenter = hasProfitCentersFor(((FinancialAreaTreeDataNode) model.get("financialArea")).getObjectID());
		getGeneralPanel().setConfig(hasProfitCenter ? editableInfoConfig : readOnlyInfoConfig);
		
		boolean creditReceived = ((Byte) model.get(creditTypeKey)) == 0;

		boolean isInterCompany = model.get(interCompanyCreditBEKey) != null;
		
		UIText subsequentBorrowingTitle = creditReceived ?
				UIText.DE("Nachträgliche Kreditaufnahme") :
				UIText.DE("Nachträgliche Kreditgewährung");
		
		// Only an inter-company credit gets a notice; the document is rebuilt each time so the
		// names follow the current locale and model.
		if (isInterCompany) {
			MediaDocument document = new MediaDocument();
			
			document.addBlock(createNoticeBlock(creditReceived));
			
			documentSource.setMediaDocument(document);
			
			descriptionEditor.setVisible(true);
		} else {
			descriptionEditor.setVisible(false);
		}
		
		// False only for an inter-company received credit, the same case in which
		// setUsableComponents locks these tabs.
		boolean tabsUsable = !creditReceived || !isInterCompany;

		boolean commitmentInterestEnabled = (boolean) model.get(commitmentInterestEnabledKey);
		// The commitment interest tab only changes visibility here; its usability is set only in
		// setUsableComponents.
		commitmentInterestTab.setShow(commitmentInterestEnabled);

		boolean feesEnabled = (boolean) model.get(feesEnabledKey);
		feesTab.setShow(feesEnabled);
		// Title and usability are applied only to a shown tab; a hidden tab keeps its previous
		// values.
		if (feesEnabled) {
			feesTab.setTitle(feesTitle);
			feesTab.setUsable(usable && tabsUsable);
		}

		boolean unscheduledRepaymentEnabled = (boolean) model.get(unscheduledRepaymentEnabledKey);
		unscheduledRepaymentTab.setShow(unscheduledRepaymentEnabled);
		if (unscheduledRepaymentEnabled) {
			unscheduledRepaymentTab.setTitle(repaymentTitle);
			unscheduledRepaymentTab.setUsable(usable && tabsUsable);
		}

		boolean subsequentBorrowingEnabled = (boolean) model.get(subsequentBorrowingEnabledKey);
		subsequentBorrowingTab.setShow(subsequentBorrowingEnabled);
		if (subsequentBorrowingEnabled) {
			// The title follows credit type: borrowing wording for received credits, granting
			// wording for granted ones.
			subsequentBorrowingTab.setTitle(subsequentBorrowingTitle);
			subsequentBorrowingTab.setUsable(usable && tabsUsable);
		}
	}

	/**
	 * Throws IllegalStateException when no financial area has the OID instead of returning false.
	 */
	private boolean hasProfitCentersFor(long financialAreaOID) {
		FinancialAreaTreeDataNode financialArea = findFinancialArea(financialAreaOID);
		if (financialArea != null) {
			return financialArea.hasProfitCenters();
		} else {
			throw new IllegalStateException("snh: No FinancialArea with OID '" + financialAreaOID + "' was found!");
		}
	}

	private FinancialAreaTreeDataNode findFinancialArea(long financialAreaOID) {
		return ConsolidatableElementClientUtil.getFinancialArea(financialAreaOID);
	}

	/**
	 * Reads interCompanyCreditBE and interCompanyFinancialArea from the model without null checks,
	 * so both must be set; refreshTabs calls it only when the first is non-null.
	 */
	private ParagraphBlock createNoticeBlock(boolean creditReceived) {
		IdentifiableView interCompanyCreditBE = (IdentifiableView) model.get(interCompanyCreditBEKey);
		NameData interCompanyCreditBEName = ModelLocaleManager.getInstance().translate(interCompanyCreditBE.getObjectID(), 
				interCompanyCreditBE.getNameData(), UILocaleManager.getTranslationService());
		
		IdentifiableView interCompanyFinancialArea = (IdentifiableView) model.get("interCompanyFinancialArea");
		NameData interCompanyFinancialAreaName = ModelLocaleManager.getInstance().translate(interCompanyFinancialArea.getObjectID(), 
				interCompanyFinancialArea.getNameData(), UILocaleManager.getTranslationService());
		
		ParagraphBlock block = new ParagraphBlock();
		
		// The placeholders are filled with markers so the text can be split around them
		// and the styled name and the links can be inserted in their place.
		String text;
		if (creditReceived) {
			text = DisplayDataFormatContextManager.toDisplayString(
					UIText.textDE("Dieser Kredit wurde von %1 gewährt und basiert auf dem Kredit %2. Sämtliche Werte (mit Ausnahme des Reiters %3) werden daher automatisch übernommen und können hier nicht editiert werden.")
						.param("%1", Text.valueOf(accountingAreaMarker))
						.param("%2", Text.valueOf(creditMarker))
						.param("%3", Text.valueOf(bookingMarker))
						.build());
			
			// Splitting around the markers: for a text "A %1 B %2 C", with markers substituted,
			// this yields "A ", the bold area name, " B ", the credit link, then " C". A missing
			// or reordered marker makes substring throw StringIndexOutOfBoundsException.
			block.addContent(new TextContent(text.substring(0, text.indexOf(accountingAreaMarker))));
			block.addContent(new TextContent(interCompanyFinancialAreaName, "c_strong"));
			block.addContent(new TextContent(text.substring(text.indexOf(accountingAreaMarker) + accountingAreaMarker.length(), text.indexOf(creditMarker))));
			block.addContent(new HyperlinkContent(interCompanyCreditBEName, creditHrefKey));
			block.addContent(new TextContent(text.substring(text.indexOf(creditMarker) + creditMarker.length(), text.indexOf(bookingMarker))));
			// This link's href selects the booking tab rather than navigating elsewhere.
			block.addContent(new HyperlinkContent(UIText.DE("Buchen"), bookingPanelHrefKey));
			block.addContent(new TextContent(text.substring(text.indexOf(bookingMarker) + bookingMarker.length())));
		} else {
			// A granted credit has no booking exception, so only two markers are split out and no
			// booking link is added.
			text = DisplayDataFormatContextManager.toDisplayString(
					UIText.textDE("Dieser Kredit wurde gegenüber %1 gewährt und wird dort unter dem Namen %2 geplant. Sämtliche Werte, die Sie hier planen, werden automatisch übernommen.")
						.param("%1", Text.valueOf(accountingAreaMarker))
						.param("%2", Text.valueOf(creditMarker))
						.build());

			block.addContent(new TextContent(text.substring(0, text.indexOf(accountingAreaMarker))));
			block.addContent(new TextContent(interCompanyFinancialAreaName, "c_strong"));
			block.addContent(new TextContent(text.substring(text.indexOf(accountingAreaMarker) + accountingAreaMarker.length(), text.indexOf(creditMarker))));
			block.addContent(new HyperlinkContent(interCompanyCreditBEName, creditHrefKey));
			block.addContent(new TextContent(text.substring(text.indexOf(creditMarker) + creditMarker.length())));
		}
		
		return block;
	}
	
	private PropertyChangeListener inputChangeListener = e -> {
		if (!active) return;
		
		// The facade already filters by property name; this list repeats the six names registered
		// in initDPSection.
		if (Arrays.asList(
				"name",
				feesEnabledKey, 
				commitmentInterestEnabledKey, 
				unscheduledRepaymentEnabledKey, 
				subsequentBorrowingEnabledKey, 
				creditTypeKey
				).contains(e.getPropertyName())) {
			refreshTabs();
		}
	};
	
	private final PropertyChangeListener currencyChangeListener = e -> {
		// Casts both values to TransactionCurrencyTreeDataNode, so the old and new values must be
		// of that type or null.
		if (Util.equals(e.getPropertyName(), "transactionCurrency"))
			onTransactionCurrencyChanged(
					(TransactionCurrencyTreeDataNode)e.getOldValue(), 
					(TransactionCurrencyTreeDataNode)e.getNewValue());
	};
	
	private void recalculate() {
		model.set(calculationResultKey, calculator.calculate(calculationInput));
	}
	
	/**
	 * Each input change queues recalculate through invokeLater rather than running it inside the
	 * change notification, so several changes queue several runs.
	 */
	private final PropertyChangeListener calculationInputListener = e -> LNSwingUtilities.invokeLater(this::recalculate);
	
	/**
	 * Every tab holding amounts is told of the old and new currency; the summary tab is only
	 * refreshed, and description and booking are not called.
	 */
	private void onTransactionCurrencyChanged(TransactionCurrencyTreeDataNode old, TransactionCurrencyTreeDataNode new_) {
		generalTab.transactionCurrencyChanged(old, new_);
		accountingAreaTab.transactionCurrencyChanged(old, new_);
		commitmentInterestTab.transactionCurrencyChanged(old, new_);
		feesTab.transactionCurrencyChanged(old, new_);
		unscheduledRepaymentTab.transactionCurrencyChanged(old, new_);
		subsequentBorrowingTab.transactionCurrencyChanged(old, new_);
		
		summaryTab.refresh();
	}
	
	/**
	 * Reports the transaction currency as not editable only for an inter-company received credit.
	 */
	private final BEInfoTableConfig.TransactionCurrencyEditableController currencyEditableController = () -> {
		boolean isInterCompany = model.get(interCompanyCreditBEKey) != null;
		
		return !(isInterCompany && ((Byte) model.get(creditTypeKey)) == 0);
	};
	
	private final class DocumentHyperlinkHandler implements MediaDocumentSourceHyperlinkHandler {

		@Override
		public boolean isHyperlinkNavigationAvailable() {
			return true;
		}

		@Override
		public void handleHyperlink(UIContext context, String href) {
			// Unknown hrefs fall through both branches and are ignored.
			if (href.equals(bookingPanelHrefKey)) {
				CreditBEDPSection.this.getDPSectionTabManager().setSelectedTab(bookingTab);
			} else if (href.equals(creditHrefKey)) {
				// Navigation goes to the partner's journal: the inter-company financial area, the
				// current time level and the linked credit event, all of which must be set in the
				// model.
				IdentifiableView timeLevel = (IdentifiableView) model.get(timeLevelKey);
				IdentifiableView interCompanyCreditBE = (IdentifiableView) model.get(interCompanyCreditBEKey);
				IdentifiableView interCompanyFinancialArea = (IdentifiableView) model.get("interCompanyFinancialArea");
				
				context.navigateTo(new JournalNavigationPoint(
						interCompanyFinancialArea.getObjectID(),
						timeLevel.getObjectID(),
						interCompanyCreditBE));
			}
		}
	}
}
