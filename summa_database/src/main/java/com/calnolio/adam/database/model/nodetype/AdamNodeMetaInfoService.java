/*
 * Builds, once per instance, a lookup table of node-type descriptions keyed by node id. Each entry
 * ties an id to a German display name, an icon symbol, a creator, an XML factory and a licence
 * module. The constructor fills the table through register, which asserts that no id is registered
 * twice. getNameSpace and getNodeMetaInfos then hand out the namespace and a read-only view of the
 * table. The decoding helper adapts XML constructors that declare a checked DecodingException so
 * they fit the Function slot an entry expects.
 */
package com.calnolio.adam.database.model.nodetype;

import com.calnolio.adam.database.model.assignment.AssignmentNode;
import com.calnolio.adam.database.model.develop.DevBackLogNode;
import com.calnolio.adam.database.model.develop.DevFeatureFolderNode;
import com.calnolio.adam.database.model.develop.DevFeatureNode;
import com.calnolio.adam.database.model.develop.DevOrderNode;
import com.calnolio.adam.database.model.develop.SDTeamNode;
import com.calnolio.adam.database.model.employee.AnonymousRatingForm;
import com.calnolio.adam.database.model.employee.EmployeeForm;
import com.calnolio.adam.database.model.employee.EmployeeFormEntry;
import com.calnolio.adam.database.model.employee.EmployeeFormEntryCategory;
import com.calnolio.adam.database.model.employee.EmployeePosition;
import com.calnolio.adam.database.model.employee.RootEmployeeForm;
import com.calnolio.adam.database.model.externalexpensesproject.ExternalExpensesProjectNode;
import com.calnolio.adam.database.model.feature.FeatureDependentFolderNode;
import com.calnolio.adam.database.model.feature.FeatureNode;
import com.calnolio.adam.database.model.feature.SpecNode;
import com.calnolio.adam.database.model.feature.SpecRevisionNode;
import com.calnolio.adam.database.model.feature.TicketNode;
import com.calnolio.adam.database.model.help.HelpProjectNode;
import com.calnolio.adam.database.model.help.HelpTopicNode;
import com.calnolio.adam.database.model.help.HelpTopicRootNode;
import com.calnolio.adam.database.model.lucanetengage.CalnoLioEngageForm;
import com.calnolio.adam.database.model.newsletter.Newsletter;
import com.calnolio.adam.database.model.numberedelement.RevisionChapterNode;
import com.calnolio.adam.database.model.project.Calendar;
import com.calnolio.adam.database.model.project.ExpenseReport;
import com.calnolio.adam.database.model.project.ProjectNode;
import com.calnolio.adam.database.model.project.ProjectQueryNode;
import com.calnolio.adam.database.model.project.TimeReport;
import com.calnolio.adam.database.model.rfc.RFCNode;
import com.calnolio.adam.database.model.rfc.RFCRevisionNode;
import com.calnolio.adam.database.model.rfc.RFCRevisionTranslationNode;
import com.calnolio.adam.database.model.rfc.RFCTaskableFolderNode;
import com.calnolio.adam.database.model.sales.Company;
import com.calnolio.adam.database.model.sales.Person;
import com.calnolio.adam.database.model.serialletter.SerialLetter;
import com.calnolio.adam.database.model.training.TrainingNode;
import com.calnolio.adam.database.model.training.TrainingRevisionNode;
import com.calnolio.adam.database.model.training.TrainingTaskableFolderNode;
import com.calnolio.adam.database.model.training.TrainingTranslationNode;
import com.calnolio.adam.database.model.video.VideoNode;
import com.calnolio.adam.database.model.video.VideoRevisionNode;
import com.calnolio.adam.database.model.video.VideoTaskableFolderNode;
import com.calnolio.adam.database.model.video.VideoTranslationNode;
import com.calnolio.adam.database.model.voting.VotingNode;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.sarah.database.model.nodetype.DefaultNodeMetaInfo;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfoService;
import com.calnolio.sarah.database.model.tree.Node;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_encode.DecodingException;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

/**
 * The node types of the "adam" namespace on the server, with the names, symbols and licence
 * modules the client's AdamNodeMetaInfoService gives them. A type the client makes with the
 * default user action (NodeServlet.createNode) is made here by its node's constructor; the others
 * are made by their own servlet calls. The client's old feature filter and licensable file have no
 * node class in the model and are left out.
 */
public class AdamNodeMetaInfoService implements NodeMetaInfoService {

	/**
	 * Filled only by register during construction and never changed afterwards, so the read-only
	 * view from getNodeMetaInfos shows a fixed set of entries.
	 */
	private final Map<NodeID, NodeMetaInfo> metaInfos = new HashMap<>();

	/**
	 * Registers one entry per node type. The fourth argument is a no-argument creator or null, and
	 * the fifth builds the node from an LNElement, as the decoding wrapper's type shows. Each id
	 * must appear only once, which register checks.
	 */
	public AdamNodeMetaInfoService() {
		register(new DefaultNodeMetaInfo(
				NodeIDs.NEWSLETTER,
				UIName.DE("Newsletter"),
				Symbol.NEWSLETTER_16,
				Newsletter::new,
				Newsletter::new,
				LicenseModule.CRM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.PERSON,
				UIName.DE("Person"),
				Symbol.PERSON_16,
				Person::new,
				Person::new,
				LicenseModule.CRM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.SERIAL_LETTER,
				UIName.DE("Serienbrief"),
				Symbol.MAIL_16,
				SerialLetter::new,
				SerialLetter::new,
				LicenseModule.CRM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.COMPANY,
				UIName.DE("Unternehmen"),
				Symbol.COMPANY_16,
				Company::new,
				Company::new,
				LicenseModule.CRM
		));
		// A null creator here (and in every later entry with null in that slot) gives the type no
		// default creator in its entry. The node can still be rebuilt from XML through the fifth
		// argument.
		register(new DefaultNodeMetaInfo(
				NodeIDs.PROJECT,
				UIName.DE("Project NWSub"),
				Symbol.PROJECT_16,
				null,
				ProjectNode::new,
				LicenseModule.CRM
		));
		// The XML constructor goes through decoding, so a DecodingException it throws surfaces as
		// IllegalArgumentException naming the element, instead of needing a
		// checked-exception-aware factory.
		register(new DefaultNodeMetaInfo(
				NodeIDs.EXTERNAL_EXPENSES_PROJECT_NODE,
				UIName.DE("Project NWAG"),
				Symbol.PROJECT_16,
				null,
				decoding(ExternalExpensesProjectNode::new),
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.TIMEREPORT,
				UIName.DE("Zeiterfassung"),
				Symbol.EDIT_16,
				null,
				TimeReport::new,
				LicenseModule.CRM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.EXPENSE_REPORT,
				UIName.DE("Spesenabrechnung"),
				Symbol.DOCUMENT_16,
				null,
				ExpenseReport::new,
				LicenseModule.CRM
		));
		// Display names and icons are not unique across entries: this entry and the one for
		// DEV_BACK_LOG_NODE both use FILTER_16, and several folder types below share "Ordner".
		// Only the node id tells the entries apart.
		register(new DefaultNodeMetaInfo(
				NodeIDs.PROJECT_QUERY,
				UIName.DE("Projektübersicht"),
				Symbol.FILTER_16,
				ProjectQueryNode::new,
				ProjectQueryNode::new,
				LicenseModule.CRM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.CALENDAR,
				UIName.DE("Kalender"),
				Symbol.DEVIANTYEAR_16,
				null,
				Calendar::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.HELP_TOPIC,
				UIName.DE("Hilfekapitel"),
				Symbol.HELPTOPIC_16,
				null,
				HelpTopicNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.HELP_TOPIC_ROOT,
				UIName.DE("Hilfebereich"),
				Symbol.HELP_16,
				null,
				HelpTopicRootNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.HELP_PROJECT,
				UIName.DE("Hilfeprojekt"),
				Symbol.HELP_16,
				null,
				HelpProjectNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.DEV_BACK_LOG_NODE,
				UIName.DE("Filter"),
				Symbol.FILTER_16,
				DevBackLogNode::new,
				DevBackLogNode::new,
				LicenseModule.ADAM
		));
		// The class is written fully qualified because a different FeatureNode, from the feature
		// package, is imported and used for FEATURE_NODE below. This entry, DEV_FEATURE and
		// FEATURE_NODE are three separate ids with separate node classes.
		register(new DefaultNodeMetaInfo(
				NodeIDs.DEVELOP_FEATURE,
				UIName.DE("Feature (bis 9.2)"),
				Symbol.STAR_GREY_16,
				com.calnolio.adam.database.model.develop.FeatureNode::new,
				com.calnolio.adam.database.model.develop.FeatureNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.DEV_FEATURE,
				UIName.DE("Feature (bis 11 Preview 1)"),
				Symbol.STAR_GREY_16,
				DevFeatureNode::new,
				DevFeatureNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.DEV_ORDER,
				UIName.DE("Entwicklungsauftrag"),
				Symbol.BULLET_RED_16,
				null,
				DevOrderNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.SD_TEAM,
				UIName.DE("SD Team"),
				Symbol.USER_GROUP,
				SDTeamNode::new,
				SDTeamNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.ASSIGNMENT,
				UIName.DE("Aufgabengebiet"),
				Symbol.SQUARE_BLUE_16,
				AssignmentNode::new,
				AssignmentNode::new,
				LicenseModule.ADAM
		));
		// This is the first of five folder entries, each with its own id and class but the same
		// "Ordner" name and FOLDER_16 icon.
		register(new DefaultNodeMetaInfo(
				NodeIDs.DEV_FEATURE_FOLDER,
				UIName.DE("Ordner"),
				Symbol.FOLDER_16,
				DevFeatureFolderNode::new,
				DevFeatureFolderNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.EMPLOYEE_POSITION,
				UIName.DE("Bewertungsprofil"),
				Symbol.BII_CUBES,
				EmployeePosition::new,
				EmployeePosition::new,
				LicenseModule.CRM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.EMPLOYEE_FORM_ENTRY_CATEGORY,
				UIName.DE("Bewertungskategorie"),
				Symbol.BII_CUBES_BLUE,
				EmployeeFormEntryCategory::new,
				EmployeeFormEntryCategory::new,
				LicenseModule.CRM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.EMPLOYEE_FORM_ENTRY,
				UIName.DE("Bewertungskriterium"),
				Symbol.TRIANGLE_YELLOW_16,
				EmployeeFormEntry::new,
				EmployeeFormEntry::new,
				LicenseModule.CRM
		));
		// The same decoding wrapper as for the external expenses project: a failure while reading
		// the form's XML becomes an unchecked IllegalArgumentException.
		register(new DefaultNodeMetaInfo(
				NodeIDs.EMPLOYEE_FORM,
				UIName.DE("Gesprächsformular"),
				Symbol.LOGO_CALNOLIO_16,
				null,
				decoding(EmployeeForm::new),
				LicenseModule.CRM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.ROOT_EMPLOYEE_FORM,
				UIName.DE("Vorstandsformular"),
				Symbol.LOGO_CALNOLIO_16,
				null,
				RootEmployeeForm::new,
				LicenseModule.CRM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.ANONYMOUS_RATING_FORM,
				UIName.DE("Anonyme Bewertung"),
				Symbol.ANONYMOUS,
				null,
				AnonymousRatingForm::new,
				LicenseModule.CRM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.CALNOLIO_ENGAGE_NODE,
				UIName.DE("Northwind.Engage"),
				Symbol.LOGO_CALNOLIO_16,
				null,
				CalnoLioEngageForm::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.RFC_NODE,
				UIName.DE("RFC"),
				Symbol.RFC,
				null,
				RFCNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.RFC_REVISION_NODE,
				UIName.DE("Revision"),
				Symbol.RFC_REVISION,
				null,
				RFCRevisionNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.RFC_REVISION_TRANSLATION_NODE,
				UIName.DE("Übersetzung"),
				Symbol.RFC_TRANSLATION,
				null,
				RFCRevisionTranslationNode::new,
				LicenseModule.ADAM
		));
		// Folder types under the RFC, video, training and feature trees each have both a creator
		// and an XML factory, unlike the revision and translation nodes around them, whose creator
		// slot is null.
		register(new DefaultNodeMetaInfo(
				NodeIDs.RFC_NODE_FOLDER,
				UIName.DE("Ordner"),
				Symbol.FOLDER_16,
				RFCTaskableFolderNode::new,
				RFCTaskableFolderNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.REVISION_CHAPTER,
				UIName.DE("Revisionskapitel"),
				Symbol.RFC_REVISION,
				RevisionChapterNode::new,
				RevisionChapterNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.VIDEO_NODE,
				UIName.DE("Video"),
				Symbol.RFC,
				null,
				VideoNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.VIDEO_REVISION_NODE,
				UIName.DE("Revision"),
				Symbol.RFC_REVISION,
				null,
				VideoRevisionNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.VIDEO_REVISION_TRANSLATION_NODE,
				UIName.DE("Übersetzung"),
				Symbol.RFC_TRANSLATION,
				null,
				VideoTranslationNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.VIDEO_NODE_FOLDER,
				UIName.DE("Ordner"),
				Symbol.FOLDER_16,
				VideoTaskableFolderNode::new,
				VideoTaskableFolderNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.TRAINING_NODE,
				UIName.DE("Training"),
				Symbol.RFC,
				null,
				TrainingNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.TRAINING_REVISION_NODE,
				UIName.DE("Revision"),
				Symbol.RFC_REVISION,
				null,
				TrainingRevisionNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.TRAINING_REVISION_TRANSLATION_NODE,
				UIName.DE("Übersetzung"),
				Symbol.RFC_TRANSLATION,
				null,
				TrainingTranslationNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.TRAINING_NODE_FOLDER,
				UIName.DE("Ordner"),
				Symbol.FOLDER_16,
				TrainingTaskableFolderNode::new,
				TrainingTaskableFolderNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.VOTING,
				UIName.DE("Abstimmung"),
				Symbol.QUESTION_ANSWER_16,
				VotingNode::new,
				VotingNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.FEATURE_NODE,
				UIName.DE("Feature"),
				Symbol.PAWN_RED_16,
				null,
				FeatureNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.SPEC_NODE,
				UIName.DE("Spec"),
				Symbol.RFC,
				null,
				SpecNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.SPEC_REVISION_NODE,
				UIName.DE("SpecRevision"),
				Symbol.RFC_REVISION,
				null,
				SpecRevisionNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.TICKET_NODE,
				UIName.DE("Ticket"),
				Symbol.BULLET_RED_16,
				null,
				TicketNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.FEATURE_FOLDER_NODE,
				UIName.DE("Ordner"),
				Symbol.FOLDER_16,
				FeatureDependentFolderNode::new,
				FeatureDependentFolderNode::new,
				LicenseModule.ADAM
		));
	}

	/**
	 * The namespace the registered node ids belong to.
	 */
	@Override
	public String getNameSpace() {
		return NodeIDs.ADAM_NAMESPACE;
	}

	/**
	 * The view is read-only, so callers cannot add or remove types; it reflects the backing map,
	 * which no method changes after construction.
	 */
	@Override
	public Map<NodeID, NodeMetaInfo> getNodeMetaInfos() {
		return Collections.unmodifiableMap(metaInfos);
	}

	/** A node made from XML by a constructor that may find the element undecodable. */
	private interface DecodingConstructor {
		/**
		 * The single abstract method lets a constructor reference such as EmployeeForm::new be
		 * passed where its checked exception would not fit java.util.function.Function.
		 */
		Node create(LNElement element) throws DecodingException;
	}

	/**
	 * Returns a Function that calls the constructor for each element. A DecodingException is
	 * wrapped in an IllegalArgumentException carrying the element's string form and the original
	 * cause, so callers see only unchecked failures.
	 */
	private static Function<LNElement, Node> decoding(DecodingConstructor constructor) {
		return element -> {
			try {
				return constructor.create(element);
			} catch (DecodingException e) {
				throw new IllegalArgumentException("invalid element " + element, e);
			}
		};
	}

	/**
	 * Map.put returns the previous value for the id, which lets a duplicate registration be
	 * detected.
	 */
	private void register(NodeMetaInfo metaInfo) {
		NodeMetaInfo old = metaInfos.put(metaInfo.getNodeId(), metaInfo);
		// The check runs only when assertions are enabled. Without them a duplicate id silently
		// replaces the earlier entry, because put has already overwritten it.
		assert old == null : "Pre-Existing type info for " + metaInfo.getNodeId();
	}
}
