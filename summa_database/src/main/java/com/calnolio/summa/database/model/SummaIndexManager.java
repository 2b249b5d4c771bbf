/*
 * Holds the indexes of the summa model for one SummaRoot, reached through current(). Each index is
 * made once with the manager, and each getter returns that same object. The ClassIndex fields are
 * built with only a class. The SummaFieldKeyIndex fields order objects by named stored fields: a
 * unique one keeps one object per full key, a non-unique one keeps objects with equal keys side by
 * side in LNID order. A lookup with fewer keys than the index has matches by prefix.
 */
package com.calnolio.summa.database.model;

import com.calnolio.adam.database.model.assignment.AssignmentNode;
import com.calnolio.adam.database.model.develop.DevBackLogNode;
import com.calnolio.adam.database.model.develop.DevFeatureNode;
import com.calnolio.adam.database.model.develop.DevOrderNode;
import com.calnolio.adam.database.model.develop.FeatureNode;
import com.calnolio.adam.database.model.employee.AbstractEmployeeForm;
import com.calnolio.adam.database.model.employee.EmployeeFormEntry;
import com.calnolio.adam.database.model.employee.EmployeeFormEntryCategory;
import com.calnolio.adam.database.model.employee.EmployeePosition;
import com.calnolio.adam.database.model.feature.SpecNode;
import com.calnolio.adam.database.model.feature.TicketNode;
import com.calnolio.adam.database.model.help.HelpProjectNode;
import com.calnolio.adam.database.model.help.HelpTopicRootNode;
import com.calnolio.adam.database.model.lucanetengage.CalnoLioEngageForm;
import com.calnolio.adam.database.model.project.ExpenseReport;
import com.calnolio.adam.database.model.project.Project;
import com.calnolio.adam.database.model.project.ProjectNode;
import com.calnolio.adam.database.model.rfc.RFC;
import com.calnolio.adam.database.model.sales.Contact;
import com.calnolio.adam.database.model.sales.ContactAction;
import com.calnolio.adam.database.model.sales.Memo;
import com.calnolio.adam.database.model.sales.Person;
import com.calnolio.adam.database.model.training.Training;
import com.calnolio.adam.database.model.video.Video;
import com.calnolio.sarah.database.apps.ExecutableSource;
import com.calnolio.sarah.database.apps.PersistentApp;
import com.calnolio.summa.database.apps.ProgramNode;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.PersistentAccountType;
import com.calnolio.summa.database.model.businessevent.AccountBusinessEventManager;
import com.calnolio.summa.database.model.businessevent.BusinessEventEntryManager;
import com.calnolio.summa.database.model.businessevent.JournalIdentifiableKey;
import com.calnolio.summa.database.model.businessevent.LegalEntityPartnerBusinessEventManager;
import com.calnolio.summa.database.model.businessevent.TransactionCurrencyBusinessEventManager;
import com.calnolio.summa.database.model.businessevent.TransactionCurrencyEntryManager;
import com.calnolio.summa.database.model.businessevent.TransactionTypeBusinessEventManager;
import com.calnolio.summa.database.model.businessevent.ValuationLevelBusinessEventManager;
import com.calnolio.summa.database.model.businessevent.cancellation.CancellationBEExtentHandler;
import com.calnolio.summa.database.model.businessevent.listener.SourceJournalExtent;
import com.calnolio.summa.database.model.businessevent.listener.ValueDependentBEExtent;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.excel.reporting.AutomaticTestsExcelReportNode;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerItem;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.calculated.specialcalculation.PersistentUserDefinedCalculationType;
import com.calnolio.summa.database.model.financial.comment.Comment;
import com.calnolio.summa.database.model.financial.comment.ComparativeComment;
import com.calnolio.summa.database.model.financial.reference.ReferencePositionKey;
import com.calnolio.summa.database.model.publishing.BookNode;
import com.calnolio.summa.database.model.publishing.LibraryNode;
import com.calnolio.summa.database.model.publishing.TopicNode;
import com.calnolio.summa.database.model.stylesheet.StyleSheetHolder;
import com.calnolio.summa.database.model.susaimport.PersistentAssignment;
import ln.imdb.persistent.indices.ClassIndex;

import org.jetbrains.annotations.NotNull;

/**
 * The indexes of the summa model: class indexes of all objects of a kind, and indexes that find
 * objects by some of their stored fields (unique ones hold one object per key).
 */
public class SummaIndexManager {

	// comments are found by their dimension elements, in this order
	private static final String[] COMMENT_KEYS = { "timeLevelByteID", "consolidable", "valueHolder", "valuationLevelByteID",
			"transactionCurrencyByteID", "partnerShortID", "transactionTypeShortID", "displayCurrencyByteID" };

	// comparative comments are also found by the dimensions they compare with, in the same order
	private static final String[] DIFFERENCE_COMMENT_KEYS = { "comparativeTimeLevelByteID", "comparativeConsolidable",
			"comparativeValueHolder", "comparativeValuationLevelByteID", "comparativeTransactionCurrencyByteID",
			"comparativePartnerShortID", "comparativeTransactionTypeShortID", "comparativeDisplayCurrencyByteID" };

	/**
	 * Built with only the class it covers; unlike the field key indexes further down, a ClassIndex
	 * takes no keys.
	 */
	private final ClassIndex<Account> accountClassIndex = new ClassIndex<>(Account.class);
	private final ClassIndex<PersistentApp> appIndex = new ClassIndex<>(PersistentApp.class);
	private final ClassIndex<AssignmentNode> assignmentNodeClassIndex = new ClassIndex<>(AssignmentNode.class);
	private final ClassIndex<AutomaticTestsExcelReportNode> automaticTestsExcelReportNodeClassIndex = new ClassIndex<>(AutomaticTestsExcelReportNode.class);
	private final ClassIndex<BookNode> bookNodeClassIndex = new ClassIndex<>(BookNode.class);
	private final ClassIndex<BookableAccount> bookableAccountClassIndex = new ClassIndex<>(BookableAccount.class);
	private final ClassIndex<CalnoLioEngageForm> calnoLioEngageFormClassIndex = new ClassIndex<>(CalnoLioEngageForm.class);
	private final ClassIndex<Contact> contactClassIndex = new ClassIndex<>(Contact.class);
	private final ClassIndex<DevBackLogNode> devBackLogNodeClassIndex = new ClassIndex<>(DevBackLogNode.class);
	private final ClassIndex<DevFeatureNode> devFeatureNodeClassIndex = new ClassIndex<>(DevFeatureNode.class);
	private final ClassIndex<DevOrderNode> devOrderNodeClassIndex = new ClassIndex<>(DevOrderNode.class);
	private final ClassIndex<AbstractEmployeeForm> employeeFormClassIndex = new ClassIndex<>(AbstractEmployeeForm.class);
	private final ClassIndex<EmployeeFormEntryCategory> employeeFormEntryCategoryClassIndex = new ClassIndex<>(EmployeeFormEntryCategory.class);
	private final ClassIndex<EmployeeFormEntry> employeeFormEntryClassIndex = new ClassIndex<>(EmployeeFormEntry.class);
	private final ClassIndex<EmployeePosition> employeePositionClassIndex = new ClassIndex<>(EmployeePosition.class);
	private final ClassIndex<ExecutableSource> executableSourceClassIndex = new ClassIndex<>(ExecutableSource.class);
	private final ClassIndex<ExpenseReport> expenseReportClassIndex = new ClassIndex<>(ExpenseReport.class);
	/**
	 * Covers the FeatureNode of the feature package, named in full because the FeatureNode
	 * imported above, used by featureNodeClassIndex, is the one of the develop package.
	 */
	private final ClassIndex<com.calnolio.adam.database.model.feature.FeatureNode> featureIndex = new ClassIndex<>(com.calnolio.adam.database.model.feature.FeatureNode.class);
	private final ClassIndex<FeatureNode> featureNodeClassIndex = new ClassIndex<>(FeatureNode.class);
	private final ClassIndex<FinancialPositionModel> financialPositionModelClassIndex = new ClassIndex<>(FinancialPositionModel.class);
	private final ClassIndex<HelpProjectNode> helpProjectNodeClassIndex = new ClassIndex<>(HelpProjectNode.class);
	private final ClassIndex<HelpTopicRootNode> helpTopicRootNodeClassIndex = new ClassIndex<>(HelpTopicRootNode.class);
	/**
	 * Typed on the LegalEntityPartnerItem interface rather than on a persistent class.
	 */
	private final ClassIndex<LegalEntityPartnerItem> legalEntityPartnerClassIndex = new ClassIndex<>(LegalEntityPartnerItem.class);
	private final ClassIndex<LibraryNode> libraryNodeClassIndex = new ClassIndex<>(LibraryNode.class);
	private final ClassIndex<Memo> memoClassIndex = new ClassIndex<>(Memo.class);
	/**
	 * Covers ContactAction, the same class as serialLetterClassIndex; the two are separate index
	 * objects with their own getters.
	 */
	private final ClassIndex<ContactAction> newsletterClassIndex = new ClassIndex<>(ContactAction.class);
	private final ClassIndex<Person> personClassIndex = new ClassIndex<>(Person.class);
	private final ClassIndex<ProgramNode> programNodeClassIndex = new ClassIndex<>(ProgramNode.class);
	private final ClassIndex<Project> projectClassIndex = new ClassIndex<>(Project.class);
	private final ClassIndex<ProjectNode> projectNodeClassIndex = new ClassIndex<>(ProjectNode.class);
	private final ClassIndex<RFC> rfcClassIndex = new ClassIndex<>(RFC.class);
	private final ClassIndex<ContactAction> serialLetterClassIndex = new ClassIndex<>(ContactAction.class);
	private final ClassIndex<SpecNode> specClassIndex = new ClassIndex<>(SpecNode.class);
	private final ClassIndex<StyleSheetHolder> styleSheetHolderClassIndex = new ClassIndex<>(StyleSheetHolder.class);
	private final ClassIndex<TicketNode> ticketClassIndex = new ClassIndex<>(TicketNode.class);
	private final ClassIndex<TopicNode> topicNodeClassIndex = new ClassIndex<>(TopicNode.class);
	private final ClassIndex<Training> trainingClassIndex = new ClassIndex<>(Training.class);
	/**
	 * Covers PersistentUserDefinedCalculationType, which the field and getter names do not name.
	 */
	private final ClassIndex<PersistentUserDefinedCalculationType> userDefinedTimeRowIndex = new ClassIndex<>(PersistentUserDefinedCalculationType.class);
	private final ClassIndex<ValuationLevel> valuationLevelClassIndex = new ClassIndex<>(ValuationLevel.class);
	private final ClassIndex<Video> videoClassIndex = new ClassIndex<>(Video.class);
	/**
	 * Unique on the account field: at most one AccountBusinessEventManager per account, found with
	 * getElement(account), where the account is compared by its LNID as compareKeys does for
	 * persistent objects.
	 */
	private final SummaFieldKeyIndex<AccountBusinessEventManager> accountManagerIndex =
			new SummaFieldKeyIndex<>(AccountBusinessEventManager.class, true, "account");
	/**
	 * Unique on businessEvent, giving one entry manager per business event object.
	 */
	private final SummaFieldKeyIndex<BusinessEventEntryManager> businessEventEntryManagerIndex =
			new SummaFieldKeyIndex<>(BusinessEventEntryManager.class, true, "businessEvent");
	/**
	 * Unique on financialArea alone, so one TransactionCurrencyEntryManager per financial area.
	 */
	private final SummaFieldKeyIndex<TransactionCurrencyEntryManager> transactionCurrencyEntryManagerIndex =
			new SummaFieldKeyIndex<>(TransactionCurrencyEntryManager.class, true, "financialArea");
	/**
	 * This and the next three indexes follow the same pattern: each keys a business event manager
	 * uniquely on the single field its name carries.
	 */
	private final SummaFieldKeyIndex<LegalEntityPartnerBusinessEventManager> legalEntityPartnerBusinessEventManagerIndex =
			new SummaFieldKeyIndex<>(LegalEntityPartnerBusinessEventManager.class, true, "legalEntityPartnerItem");
	private final SummaFieldKeyIndex<TransactionCurrencyBusinessEventManager> transactionCurrencyBusinessEventManagerIndex =
			new SummaFieldKeyIndex<>(TransactionCurrencyBusinessEventManager.class, true, "transactionCurrency");
	private final SummaFieldKeyIndex<TransactionTypeBusinessEventManager> transactionTypeBusinessEventManagerIndex =
			new SummaFieldKeyIndex<>(TransactionTypeBusinessEventManager.class, true, "transactionType");
	private final SummaFieldKeyIndex<ValuationLevelBusinessEventManager> valuationLevelBusinessEventManagerIndex =
			new SummaFieldKeyIndex<>(ValuationLevelBusinessEventManager.class, true, "valuationLevel");
	/**
	 * Unique on three keys in this order; getElement(timeLevel, financialArea) matches by prefix
	 * and gives the first key for that pair in businessEvent order, while all three keys find the
	 * single one.
	 */
	private final SummaFieldKeyIndex<JournalIdentifiableKey> journalIdentifiableKeyIndex =
			new SummaFieldKeyIndex<>(JournalIdentifiableKey.class, true, "timeLevel", "financialArea", "businessEvent");
	/**
	 * Two indexes over the same key class: this one unique on cancellationBE, the next non-unique
	 * on stornoMonth and financialArea, so one finds the key of a cancellation and the other lists
	 * the keys of a month.
	 */
	private final SummaFieldKeyIndex<CancellationBEExtentHandler.Key> cancellationBEKeyByCancellationBEIndex =
			new SummaFieldKeyIndex<>(CancellationBEExtentHandler.Key.class, true, "cancellationBE");
	/**
	 * Non-unique, so several keys with the same month and financial area are kept, ordered by
	 * LNID; a lookup by stornoMonth alone gives those of every financial area, ordered by
	 * financialArea first.
	 */
	private final SummaFieldKeyIndex<CancellationBEExtentHandler.Key> cancellationBEKeyByMonthAndFinancialAreaIndex =
			new SummaFieldKeyIndex<>(CancellationBEExtentHandler.Key.class, false, "stornoMonth", "financialArea");
	/**
	 * Non-unique on the eight COMMENT_KEYS in order, so comments with equal dimensions are kept
	 * side by side; a lookup with only timeLevelByteID and consolidable gives every comment with
	 * those two values.
	 */
	private final SummaFieldKeyIndex<Comment> masterCommentMultiKeyIndex =
			new SummaFieldKeyIndex<>(Comment.class, false, COMMENT_KEYS);
	/**
	 * ComparativeComment is indexed twice: here by its own dimensions, with the same keys as
	 * master comments.
	 */
	private final SummaFieldKeyIndex<ComparativeComment> comparativeCommentMultiKeyIndex =
			new SummaFieldKeyIndex<>(ComparativeComment.class, false, COMMENT_KEYS);
	/**
	 * And here by the dimensions it compares with, the comparative fields in the same order, so a
	 * comparative comment can be found from either side.
	 */
	private final SummaFieldKeyIndex<ComparativeComment> differenceCommentMultiKeyIndex =
			new SummaFieldKeyIndex<>(ComparativeComment.class, false, DIFFERENCE_COMMENT_KEYS);
	/**
	 * A field key index despite its name: unique on valueType, unitType and decimals, so each
	 * combination maps to one PersistentAccountType.
	 */
	private final SummaFieldKeyIndex<PersistentAccountType> persistentAccountTypeClassIndex =
			new SummaFieldKeyIndex<>(PersistentAccountType.class, true, "valueType", "unitType", "decimals");
	/**
	 * Unique on four keys starting with assignmentTableOID; a lookup with that first key alone
	 * gives the assignments of one table, ordered by the remaining keys.
	 */
	private final SummaFieldKeyIndex<PersistentAssignment> persistentAssignmentIndex =
			new SummaFieldKeyIndex<>(PersistentAssignment.class, true, "assignmentTableOID", "persistentType", "sourceName", "sourceType");
	/**
	 * ReferencePositionKey is indexed twice: unique on valueHolder and referencePosition here.
	 */
	private final SummaFieldKeyIndex<ReferencePositionKey> referencePositionKeyIndex =
			new SummaFieldKeyIndex<>(ReferencePositionKey.class, true, "valueHolder", "referencePosition");
	/**
	 * And non-unique on referencePositionModelOID, which lists all keys with one model OID in LNID
	 * order.
	 */
	private final SummaFieldKeyIndex<ReferencePositionKey> referencePositionKeyByModelOIDIndex =
			new SummaFieldKeyIndex<>(ReferencePositionKey.class, false, "referencePositionModelOID");
	/**
	 * Unique on sourceJournal then valueDependentBE; since valueDependentBE comes second, finding
	 * by it alone needs the next index.
	 */
	private final SummaFieldKeyIndex<SourceJournalExtent> sourceJournalExtentBySourceJournalIndex =
			new SummaFieldKeyIndex<>(SourceJournalExtent.class, true, "sourceJournal", "valueDependentBE");
	/**
	 * Non-unique on valueDependentBE, listing every SourceJournalExtent with one such value in
	 * LNID order.
	 */
	private final SummaFieldKeyIndex<SourceJournalExtent> sourceJournalExtentByValueDependentBEIndex =
			new SummaFieldKeyIndex<>(SourceJournalExtent.class, false, "valueDependentBE");
	/**
	 * Non-unique on persistentState then timeLevel, so a lookup by persistentState alone lists all
	 * extents in that state, ordered by timeLevel.
	 */
	private final SummaFieldKeyIndex<ValueDependentBEExtent> valueDependentBEExtentByStateAndTimLevelIndex =
			new SummaFieldKeyIndex<>(ValueDependentBEExtent.class, false, "persistentState", "timeLevel");
	/**
	 * Unique on valueDependentBE, so at most one ValueDependentBEExtent per valueDependentBE
	 * value.
	 */
	private final SummaFieldKeyIndex<ValueDependentBEExtent> valueDependentBEExtentByValueDependentBEIndex =
			new SummaFieldKeyIndex<>(ValueDependentBEExtent.class, true, "valueDependentBE");

	/**
	 * Goes through SummaRoot.current(), so it needs a current root and gives that root's manager.
	 */
	@NotNull
	public static SummaIndexManager current() {
		return SummaRoot.current().getIndexManager();
	}

	/**
	 * This and every getter below return the field itself, the same index object on each call, not
	 * a copy.
	 */
	public ClassIndex<Account> getAccountClassIndex() {
		return accountClassIndex;
	}

	public ClassIndex<PersistentApp> getAppIndex() {
		return appIndex;
	}

	public ClassIndex<AssignmentNode> getAssignmentNodeClassIndex() {
		return assignmentNodeClassIndex;
	}

	public ClassIndex<AutomaticTestsExcelReportNode> getAutomaticTestsExcelReportNodeClassIndex() {
		return automaticTestsExcelReportNodeClassIndex;
	}

	public ClassIndex<BookNode> getBookNodeClassIndex() {
		return bookNodeClassIndex;
	}

	public ClassIndex<BookableAccount> getBookableAccountClassIndex() {
		return bookableAccountClassIndex;
	}

	public ClassIndex<CalnoLioEngageForm> getCalnoLioEngageFormClassIndex() {
		return calnoLioEngageFormClassIndex;
	}

	public ClassIndex<Contact> getContactClassIndex() {
		return contactClassIndex;
	}

	public ClassIndex<DevBackLogNode> getDevBackLogNodeClassIndex() {
		return devBackLogNodeClassIndex;
	}

	public ClassIndex<DevFeatureNode> getDevFeatureNodeClassIndex() {
		return devFeatureNodeClassIndex;
	}

	public ClassIndex<DevOrderNode> getDevOrderNodeClassIndex() {
		return devOrderNodeClassIndex;
	}

	public ClassIndex<AbstractEmployeeForm> getEmployeeFormClassIndex() {
		return employeeFormClassIndex;
	}

	public ClassIndex<EmployeeFormEntryCategory> getEmployeeFormEntryCategoryClassIndex() {
		return employeeFormEntryCategoryClassIndex;
	}

	public ClassIndex<EmployeeFormEntry> getEmployeeFormEntryClassIndex() {
		return employeeFormEntryClassIndex;
	}

	public ClassIndex<EmployeePosition> getEmployeePositionClassIndex() {
		return employeePositionClassIndex;
	}

	public ClassIndex<ExecutableSource> getExecutableSourceClassIndex() {
		return executableSourceClassIndex;
	}

	public ClassIndex<ExpenseReport> getExpenseReportClassIndex() {
		return expenseReportClassIndex;
	}

	public ClassIndex<com.calnolio.adam.database.model.feature.FeatureNode> getFeatureIndex() {
		return featureIndex;
	}

	public ClassIndex<FeatureNode> getFeatureNodeClassIndex() {
		return featureNodeClassIndex;
	}

	public ClassIndex<FinancialPositionModel> getFinancialPositionModelClassIndex() {
		return financialPositionModelClassIndex;
	}

	public ClassIndex<HelpProjectNode> getHelpProjectNodeClassIndex() {
		return helpProjectNodeClassIndex;
	}

	public ClassIndex<HelpTopicRootNode> getHelpTopicRootNodeClassIndex() {
		return helpTopicRootNodeClassIndex;
	}

	public ClassIndex<LegalEntityPartnerItem> getLegalEntityPartnerClassIndex() {
		return legalEntityPartnerClassIndex;
	}

	public ClassIndex<LibraryNode> getLibraryNodeClassIndex() {
		return libraryNodeClassIndex;
	}

	public ClassIndex<Memo> getMemoClassIndex() {
		return memoClassIndex;
	}

	public ClassIndex<ContactAction> getNewsletterClassIndex() {
		return newsletterClassIndex;
	}

	public ClassIndex<Person> getPersonClassIndex() {
		return personClassIndex;
	}

	public ClassIndex<ProgramNode> getProgramNodeClassIndex() {
		return programNodeClassIndex;
	}

	public ClassIndex<Project> getProjectClassIndex() {
		return projectClassIndex;
	}

	public ClassIndex<ProjectNode> getProjectNodeClassIndex() {
		return projectNodeClassIndex;
	}

	public ClassIndex<RFC> getRfcClassIndex() {
		return rfcClassIndex;
	}

	public ClassIndex<ContactAction> getSerialLetterClassIndex() {
		return serialLetterClassIndex;
	}

	public ClassIndex<SpecNode> getSpecClassIndex() {
		return specClassIndex;
	}

	public ClassIndex<StyleSheetHolder> getStyleSheetHolderClassIndex() {
		return styleSheetHolderClassIndex;
	}

	public ClassIndex<TicketNode> getTicketClassIndex() {
		return ticketClassIndex;
	}

	public ClassIndex<TopicNode> getTopicNodeClassIndex() {
		return topicNodeClassIndex;
	}

	public ClassIndex<Training> getTrainingClassIndex() {
		return trainingClassIndex;
	}

	public ClassIndex<PersistentUserDefinedCalculationType> getUserDefinedTimeRowIndex() {
		return userDefinedTimeRowIndex;
	}

	public ClassIndex<ValuationLevel> getValuationLevelClassIndex() {
		return valuationLevelClassIndex;
	}

	public ClassIndex<Video> getVideoClassIndex() {
		return videoClassIndex;
	}

	/**
	 * For a unique index like this one, getElement(key) gives the one match or null.
	 */
	public SummaFieldKeyIndex<AccountBusinessEventManager> getAccountManagerIndex() {
		return accountManagerIndex;
	}

	public SummaFieldKeyIndex<BusinessEventEntryManager> getBusinessEventEntryManagerIndex() {
		return businessEventEntryManagerIndex;
	}

	public SummaFieldKeyIndex<TransactionCurrencyEntryManager> getTransactionCurrencyEntryManagerIndex() {
		return transactionCurrencyEntryManagerIndex;
	}

	public SummaFieldKeyIndex<LegalEntityPartnerBusinessEventManager> getLegalEntityPartnerBusinessEventManagerIndex() {
		return legalEntityPartnerBusinessEventManagerIndex;
	}

	public SummaFieldKeyIndex<TransactionCurrencyBusinessEventManager> getTransactionCurrencyBusinessEventManagerIndex() {
		return transactionCurrencyBusinessEventManagerIndex;
	}

	public SummaFieldKeyIndex<TransactionTypeBusinessEventManager> getTransactionTypeBusinessEventManagerIndex() {
		return transactionTypeBusinessEventManagerIndex;
	}

	public SummaFieldKeyIndex<ValuationLevelBusinessEventManager> getValuationLevelBusinessEventManagerIndex() {
		return valuationLevelBusinessEventManagerIndex;
	}

	public SummaFieldKeyIndex<JournalIdentifiableKey> getJournalIdentifiableKeyIndex() {
		return journalIdentifiableKeyIndex;
	}

	/**
	 * Both cancellation key indexes cover CancellationBEExtentHandler.Key; choose by the field you
	 * search on, cancellationBE here.
	 */
	public SummaFieldKeyIndex<CancellationBEExtentHandler.Key> getCancellationBEKeyByCancellationBEIndex() {
		return cancellationBEKeyByCancellationBEIndex;
	}

	/**
	 * Search here by stornoMonth, optionally followed by financialArea; a financialArea on its own
	 * would be compared with stornoMonth.
	 */
	public SummaFieldKeyIndex<CancellationBEExtentHandler.Key> getCancellationBEKeyByMonthAndFinancialAreaIndex() {
		return cancellationBEKeyByMonthAndFinancialAreaIndex;
	}

	/**
	 * Query with getElements and up to eight keys in COMMENT_KEYS order; keys past the eighth are
	 * ignored by the comparator.
	 */
	public SummaFieldKeyIndex<Comment> getMasterCommentMultiKeyIndex() {
		return masterCommentMultiKeyIndex;
	}

	public SummaFieldKeyIndex<ComparativeComment> getComparativeCommentMultiKeyIndex() {
		return comparativeCommentMultiKeyIndex;
	}

	/**
	 * Keys here go in DIFFERENCE_COMMENT_KEYS order, not in COMMENT_KEYS order as for
	 * getComparativeCommentMultiKeyIndex.
	 */
	public SummaFieldKeyIndex<ComparativeComment> getDifferenceCommentMultiKeyIndex() {
		return differenceCommentMultiKeyIndex;
	}

	/**
	 * Returns a SummaFieldKeyIndex, not a ClassIndex, despite the getter's name.
	 */
	public SummaFieldKeyIndex<PersistentAccountType> getPersistentAccountTypeClassIndex() {
		return persistentAccountTypeClassIndex;
	}

	public SummaFieldKeyIndex<PersistentAssignment> getPersistentAssignmentIndex() {
		return persistentAssignmentIndex;
	}

	public SummaFieldKeyIndex<ReferencePositionKey> getReferencePositionKeyIndex() {
		return referencePositionKeyIndex;
	}

	/**
	 * Non-unique: getElements gives all matches, while getElement gives only the first in index
	 * order.
	 */
	public SummaFieldKeyIndex<ReferencePositionKey> getReferencePositionKeyByModelOIDIndex() {
		return referencePositionKeyByModelOIDIndex;
	}

	public SummaFieldKeyIndex<SourceJournalExtent> getSourceJournalExtentBySourceJournalIndex() {
		return sourceJournalExtentBySourceJournalIndex;
	}

	/**
	 * The index to use for a lookup by valueDependentBE alone, since the index by source journal
	 * has that field second.
	 */
	public SummaFieldKeyIndex<SourceJournalExtent> getSourceJournalExtentByValueDependentBEIndex() {
		return sourceJournalExtentByValueDependentBEIndex;
	}

	/**
	 * Keys go in persistentState, timeLevel order; a timeLevel given on its own would be compared
	 * with persistentState.
	 */
	public SummaFieldKeyIndex<ValueDependentBEExtent> getValueDependentBEExtentByStateAndTimLevelIndex() {
		return valueDependentBEExtentByStateAndTimLevelIndex;
	}

	/**
	 * Unique, so getElement(valueDependentBE) gives the one extent or null.
	 */
	public SummaFieldKeyIndex<ValueDependentBEExtent> getValueDependentBEExtentByValueDependentBEIndex() {
		return valueDependentBEExtentByValueDependentBEIndex;
	}
}
