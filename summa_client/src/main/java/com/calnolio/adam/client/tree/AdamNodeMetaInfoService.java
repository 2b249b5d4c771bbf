/*
 * Builds and serves a fixed lookup table that maps node type IDs to their display metadata for the
 * "adam" namespace, through the NodeMetaInfoService interface. Each table entry comes from one
 * NodeMetaInfo builder chain that sets a German UI name, a symbol, either the default user action
 * or a constructor reference for a specific creation action, a license module, and optionally
 * editability, parent-independence and paste restrictions. toEntry keys every built info by its
 * own node ID, and Map.ofEntries gathers the entries into one unmodifiable map in the constructor.
 * That single map is the only state, created once per instance and handed out unchanged by
 * getNodeMetaInfos alongside the constant namespace from getNameSpace.
 */
package com.calnolio.adam.client.tree;

import com.calnolio.adam.client.sections.develop.CreateDevOrderNodeUserAction;
import com.calnolio.adam.client.sections.employee.CreateAnonymousRatingFormsUserAction;
import com.calnolio.adam.client.sections.employee.CreateEmployeeFormUserAction;
import com.calnolio.adam.client.sections.employee.CreateRootEmployeeFormUserAction;
import com.calnolio.adam.client.sections.feature.CreateFeatureNodeUserAction;
import com.calnolio.adam.client.sections.feature.CreateSpecNodeUserAction;
import com.calnolio.adam.client.sections.feature.CreateSpecRevisionNodeUserAction;
import com.calnolio.adam.client.sections.feature.CreateTicketNodeUserAction;
import com.calnolio.adam.client.sections.license.CreateLicensableDOMFileNodeUserAction;
import com.calnolio.adam.client.sections.lucanetengage.CreateCalnoLioEngageFormUserAction;
import com.calnolio.adam.client.sections.project.CreateCalendarUserAction;
import com.calnolio.adam.client.sections.project.CreateExpenseReportUserAction;
import com.calnolio.adam.client.sections.project.CreateTimeReportUserAction;
import com.calnolio.adam.client.sections.rfc.CreateRFCNodeUserAction;
import com.calnolio.adam.client.sections.rfc.CreateRFCRevisionNodeUserAction;
import com.calnolio.adam.client.sections.training.CreateTrainingNodeUserAction;
import com.calnolio.adam.client.sections.video.CreateVideoNodeUserAction;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.sarah.client.tree.nodetype.NodeMetaInfo;
import com.calnolio.sarah.client.tree.nodetype.NodeMetaInfoService;

import java.util.Map;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.modeling.node.NodeID;

import org.jetbrains.annotations.NotNull;

/**
 * Implements the metadata service as a pure data holder: nothing is computed after construction,
 * so any change to node types, names, symbols or actions is made by editing the entry list in the
 * constructor.
 */
public class AdamNodeMetaInfoService implements NodeMetaInfoService {
    /**
     * Unmodifiable map created once in the constructor and shared by every caller of
     * getNodeMetaInfos. Each key is taken from its own value's getNodeId, so a key and the ID
     * stored inside its NodeMetaInfo always agree.
     */
    private final Map<NodeID, NodeMetaInfo> nodeMetaInfos;

    /**
     * Builds every entry eagerly whenever an instance is created. Entries that call userAction
     * pass a constructor reference such as CreateTimeReportUserAction::new, so no action object is
     * created here, only a way to create one later. Entries that call defaultUserAction name no
     * specific action class. Any flag an entry does not set, for example nameEditable or
     * isParentIndependent, is left at whatever the builder uses by default, so omitting a call is
     * not the same as passing true.
     */
    public AdamNodeMetaInfoService() {
        // Map.ofEntries throws IllegalArgumentException on duplicate keys. Adding a second entry
        // for a NodeID already present therefore makes the constructor fail, even if the two infos
        // differ. A null entry, key or value throws NullPointerException. Reusing a display name
        // is allowed because names are values, not keys: "Ordner" appears for several folder IDs
        // and "Revision" for several revision IDs. The resulting map has no defined iteration
        // order, so the order of entries in this list carries no meaning for callers that iterate
        // the map. Each new byte[]{1} passed to unsupportedPasteType is a separate array instance
        // per entry. The video and training revision and translation entries reuse
        // CreateRFCRevisionNodeUserAction, so changing that action class changes all of them.
        nodeMetaInfos = Map.ofEntries(
            toEntry(NodeMetaInfo.builder(NodeIDs.NEWSLETTER)
                .name(UIName.DE("Newsletter"))
                .symbol(Symbol.NEWSLETTER_16)
                .defaultUserAction()
                .licenseModule(LicenseModule.CRM)
                .build()),
            toEntry(NodeMetaInfo.builder(NodeIDs.PERSON)
                .name(UIName.DE("Person"))
                .symbol(Symbol.PERSON_16)
                .defaultUserAction()
                .licenseModule(LicenseModule.CRM)
                .build()),
            toEntry(NodeMetaInfo.builder(NodeIDs.SERIAL_LETTER)
                .name(UIName.DE("Serienbrief"))
                .symbol(Symbol.MAIL_16)
                .defaultUserAction()
                .licenseModule(LicenseModule.CRM)
                .build()),
            toEntry(NodeMetaInfo.builder(NodeIDs.COMPANY)
                .name(UIName.DE("Unternehmen"))
                .symbol(Symbol.COMPANY_16)
                .defaultUserAction()
                .licenseModule(LicenseModule.CRM)
                .build()),

            // Project nodes
            toEntry(NodeMetaInfo.builder(NodeIDs.PROJECT)
                .name(UIName.DE("Project NWSub"))
                .symbol(Symbol.PROJECT_16)
                .userAction(CreateProjectNodeUserAction::new)
                .licenseModule(LicenseModule.CRM)
                .build()),

            toEntry(NodeMetaInfo.builder(NodeIDs.EXTERNAL_EXPENSES_PROJECT_NODE)
                .name(UIName.DE("Project NWAG"))
                .symbol(Symbol.PROJECT_16)
                .userAction(CreateExternalExpensesNodeUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .build()),


        
            toEntry(NodeMetaInfo.builder(NodeIDs.TIMEREPORT)
                .name(UIName.DE("Zeiterfassung"))
                .symbol(Symbol.EDIT_16)
                .userAction(CreateTimeReportUserAction::new)
                .licenseModule(LicenseModule.CRM)
                .nameEditable(false)
                .build()),

            toEntry(NodeMetaInfo.builder(NodeIDs.EXPENSE_REPORT)
                .name(UIName.DE("Spesenabrechnung"))
                .symbol(Symbol.DOCUMENT_16)
                .userAction(CreateExpenseReportUserAction::new)
                .licenseModule(LicenseModule.CRM)
                .nameEditable(false)
                .build()),
            toEntry(NodeMetaInfo.builder(NodeIDs.PROJECT_QUERY)
                .name(UIName.DE("Projektübersicht"))
                .symbol(Symbol.FILTER_16)
                .defaultUserAction()
                .licenseModule(LicenseModule.CRM)
                .build()),

            // Calendar node
            toEntry(NodeMetaInfo.builder(NodeIDs.CALENDAR)
                .name(UIName.DE("Kalender"))
                .symbol(Symbol.DEVIANTYEAR_16)
                .userAction(CreateCalendarUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .nameEditable(false)
                .build()),

            // help nodes
            toEntry(NodeMetaInfo.builder(NodeIDs.HELP_TOPIC)
                .name(UIName.DE("Hilfekapitel"))
                .symbol(Symbol.HELPTOPIC_16)
                .userAction(CreateHelpTopicNodeUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .isParentIndependent(false)
                .build()),
            toEntry(NodeMetaInfo.builder(NodeIDs.HELP_TOPIC_ROOT)
                .name(UIName.DE("Hilfebereich"))
                .symbol(Symbol.HELP_16)
                .userAction(CreateHelpTopicNodeUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .isParentIndependent(false)
                .build()),
            toEntry(NodeMetaInfo.builder(NodeIDs.HELP_PROJECT)
                .name(UIName.DE("Hilfeprojekt"))
                .symbol(Symbol.HELP_16)
                .userAction(CreateHelpProjectNodeUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .build()),

            toEntry(NodeMetaInfo.builder(NodeIDs.DEV_BACK_LOG_NODE)
                .name(UIName.DE("Filter"))
                .symbol(Symbol.FILTER_16)
                .defaultUserAction()
                .licenseModule(LicenseModule.ADAM)
                .build()),
            toEntry(NodeMetaInfo.builder(NodeIDs.DEVELOP_FEATURE)
                .name(UIName.DE("Feature (bis 9.2)"))
                .symbol(Symbol.STAR_GREY_16)
                .defaultUserAction()
                .licenseModule(LicenseModule.ADAM)
                .symbolEditable(false)
                .rowFormatEditable(false)
                .build()),
            toEntry(NodeMetaInfo.builder(NodeIDs.FEATURE_FILTER)
                .name(UIName.DE("Filter (bis 9.2)"))
                .symbol(Symbol.FILTER_16)
                .defaultUserAction()
                .licenseModule(LicenseModule.ADAM)
                .build()),
            toEntry(NodeMetaInfo.builder(NodeIDs.DEV_FEATURE)
                .name(UIName.DE("Feature (bis 11 Preview 1)"))
                .symbol(Symbol.STAR_GREY_16)
                .defaultUserAction()
                .licenseModule(LicenseModule.ADAM)
                .symbolEditable(false)
                .rowFormatEditable(false)
                .build()),
            toEntry(NodeMetaInfo.builder(NodeIDs.DEV_ORDER)
                .name(UIName.DE("Entwicklungsauftrag"))
                .symbol(Symbol.BULLET_RED_16)
                .userAction(CreateDevOrderNodeUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .symbolEditable(false)
                .rowFormatEditable(false)
                .isParentIndependent(false)
                .build()),

            toEntry(NodeMetaInfo.builder(NodeIDs.SD_TEAM)
                .name(UIName.DE("SD Team"))
                .symbol(Symbol.USER_GROUP)
                .defaultUserAction()
                .licenseModule(LicenseModule.ADAM)
                .build()),
            toEntry(NodeMetaInfo.builder(NodeIDs.ASSIGNMENT)
                .name(UIName.DE("Aufgabengebiet"))
                .symbol(Symbol.SQUARE_BLUE_16)
                .defaultUserAction()
                .licenseModule(LicenseModule.ADAM)
                .build()),
            toEntry(NodeMetaInfo.builder(NodeIDs.DEV_FEATURE_FOLDER)
                .name(UIName.DE("Ordner"))
                .symbol(Symbol.FOLDER_16)
                .defaultUserAction()
                .licenseModule(LicenseModule.ADAM)
                .isParentIndependent(false)
                .build()),
            // Employee node
            toEntry(NodeMetaInfo.builder(NodeIDs.EMPLOYEE_POSITION)
                .name(UIName.DE("Bewertungsprofil"))
                .symbol(Symbol.BII_CUBES)
                .defaultUserAction()
                .licenseModule(LicenseModule.CRM)
                .build()),

            toEntry(NodeMetaInfo.builder(NodeIDs.EMPLOYEE_FORM_ENTRY_CATEGORY)
                .name(UIName.DE("Bewertungskategorie"))
                .symbol(Symbol.BII_CUBES_BLUE)
                .defaultUserAction()
                .licenseModule(LicenseModule.CRM)
                .build()),

            toEntry(NodeMetaInfo.builder(NodeIDs.EMPLOYEE_FORM_ENTRY)
                .name(UIName.DE("Bewertungskriterium"))
                .symbol(Symbol.TRIANGLE_YELLOW_16)
                .defaultUserAction()
                .licenseModule(LicenseModule.CRM)
                .build()),

            toEntry(NodeMetaInfo.builder(NodeIDs.EMPLOYEE_FORM)
                .name(UIName.DE("Gesprächsformular"))
                .symbol(Symbol.LOGO_CALNOLIO_16)
                .userAction(CreateEmployeeFormUserAction::new)
                .licenseModule(LicenseModule.CRM)
                .build()),

            toEntry(NodeMetaInfo.builder(NodeIDs.ROOT_EMPLOYEE_FORM)
                .name(UIName.DE("Vorstandsformular"))
                .symbol(Symbol.LOGO_CALNOLIO_16)
                .userAction(CreateRootEmployeeFormUserAction::new)
                .licenseModule(LicenseModule.CRM)
                .build()),

            toEntry(NodeMetaInfo.builder(NodeIDs.ANONYMOUS_RATING_FORM)
                .name(UIName.DE("Anonyme Bewertung"))
                .symbol(Symbol.ANONYMOUS)
                .userAction(CreateAnonymousRatingFormsUserAction::new)
                .licenseModule(LicenseModule.CRM)
                .build()),

            // Engage
            toEntry(NodeMetaInfo.builder(NodeIDs.CALNOLIO_ENGAGE_NODE)
                .name(UIName.DE("Northwind.Engage"))
                .symbol(Symbol.LOGO_CALNOLIO_16)
                .userAction(CreateCalnoLioEngageFormUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .build()),

            // RFC Node
            toEntry(NodeMetaInfo.builder(NodeIDs.RFC_NODE)
                .name(UIName.DE("RFC"))
                .symbol(Symbol.RFC)
                .userAction(CreateRFCNodeUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .unsupportedPasteType(new byte[]{1})
                .symbolEditable(false)
                .rowFormatEditable(false)
                .build()),

            // RFC Revision Node
            toEntry(NodeMetaInfo.builder(NodeIDs.RFC_REVISION_NODE)
                .name(UIName.DE("Revision"))
                .symbol(Symbol.RFC_REVISION)
                .userAction(CreateRFCRevisionNodeUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .unsupportedPasteType(new byte[]{1})
                .symbolEditable(false)
                .rowFormatEditable(false)
                .isParentIndependent(false)
                .build()),

            // RFC Revision Translation Node
            toEntry(NodeMetaInfo.builder(NodeIDs.RFC_REVISION_TRANSLATION_NODE)
                .name(UIName.DE("Übersetzung"))
                .symbol(Symbol.RFC_TRANSLATION)
                .userAction(CreateRFCRevisionNodeUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .unsupportedPasteType(new byte[]{1})
                .symbolEditable(false)
                .rowFormatEditable(false)
                .isParentIndependent(false)
                .build()),

            // RFC Folder Node
            toEntry(NodeMetaInfo.builder(NodeIDs.RFC_NODE_FOLDER)
                .name(UIName.DE("Ordner"))
                .symbol(Symbol.FOLDER_16)
                .defaultUserAction()
                .licenseModule(LicenseModule.ADAM)
                .unsupportedPasteType(new byte[]{1})
                .isParentIndependent(false)
                .build()),

            // Revision Chapter Node
            toEntry(NodeMetaInfo.builder(NodeIDs.REVISION_CHAPTER)
                .name(UIName.DE("Revisionskapitel"))
                .symbol(Symbol.RFC_REVISION)
                .defaultUserAction()
                .licenseModule(LicenseModule.ADAM)
                .symbolEditable(false)
                .rowFormatEditable(false)
                .isParentIndependent(false)
                .build()),
                
            //Video
            toEntry(NodeMetaInfo.builder(NodeIDs.VIDEO_NODE)
                .name(UIName.DE("Video"))
                .symbol(Symbol.RFC)
                .userAction(CreateVideoNodeUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .unsupportedPasteType(new byte[]{1})
                .symbolEditable(false)
                .rowFormatEditable(false)
                .build()),

            //Video Revision Node
            toEntry(NodeMetaInfo.builder(NodeIDs.VIDEO_REVISION_NODE)
                .name(UIName.DE("Revision"))
                .symbol(Symbol.RFC_REVISION)
                .userAction(CreateRFCRevisionNodeUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .unsupportedPasteType(new byte[]{1})
                .symbolEditable(false)
                .rowFormatEditable(false)
                .isParentIndependent(false)
                .build()),

            //Video Revision Translation Node
            toEntry(NodeMetaInfo.builder(NodeIDs.VIDEO_REVISION_TRANSLATION_NODE)
                .name(UIName.DE("Übersetzung"))
                .symbol(Symbol.RFC_TRANSLATION)
                .userAction(CreateRFCRevisionNodeUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .unsupportedPasteType(new byte[]{1})
                .symbolEditable(false)
                .rowFormatEditable(false)
                .isParentIndependent(false)
                .build()),

            //Video Folder Node
            toEntry(NodeMetaInfo.builder(NodeIDs.VIDEO_NODE_FOLDER)
                .name(UIName.DE("Ordner"))
                .symbol(Symbol.FOLDER_16)
                .defaultUserAction()
                .licenseModule(LicenseModule.ADAM)
                .unsupportedPasteType(new byte[]{1})
                .isParentIndependent(false)
                .build()),

            //Training Node
            toEntry(NodeMetaInfo.builder(NodeIDs.TRAINING_NODE)
                .name(UIName.DE("Training"))
                .symbol(Symbol.RFC)
                .userAction(CreateTrainingNodeUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .unsupportedPasteType(new byte[]{1})
                .symbolEditable(false)
                .rowFormatEditable(false)
                .build()),

            // TrainingRevision Node
            toEntry(NodeMetaInfo.builder(NodeIDs.TRAINING_REVISION_NODE)
                .name(UIName.DE("Revision"))
                .symbol(Symbol.RFC_REVISION)
                .userAction(CreateRFCRevisionNodeUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .unsupportedPasteType(new byte[]{1})
                .symbolEditable(false)
                .rowFormatEditable(false)
                .isParentIndependent(false)
                .build()),

            // TrainingRevision Translation Node
            toEntry(NodeMetaInfo.builder(NodeIDs.TRAINING_REVISION_TRANSLATION_NODE)
                .name(UIName.DE("Übersetzung"))
                .symbol(Symbol.RFC_TRANSLATION)
                .userAction(CreateRFCRevisionNodeUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .unsupportedPasteType(new byte[]{1})
                .symbolEditable(false)
                .rowFormatEditable(false)
                .isParentIndependent(false)
                .build()),

            // TrainingFolder Node
            toEntry(NodeMetaInfo.builder(NodeIDs.TRAINING_NODE_FOLDER)
                .name(UIName.DE("Ordner"))
                .symbol(Symbol.FOLDER_16)
                .defaultUserAction()
                .licenseModule(LicenseModule.ADAM)
                .unsupportedPasteType(new byte[]{1})
                .isParentIndependent(false)
                .build()),
                      
            // Voting
            toEntry(NodeMetaInfo.builder(NodeIDs.VOTING)
                .name(UIName.DE("Abstimmung"))
                .symbol(Symbol.QUESTION_ANSWER_16)
                .defaultUserAction()
                .licenseModule(LicenseModule.ADAM)
                .build()),
            
            toEntry(NodeMetaInfo.builder(NodeIDs.FEATURE_NODE)
                .name(UIName.DE("Feature"))
                .symbol(Symbol.PAWN_RED_16)
                .userAction(CreateFeatureNodeUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .unsupportedPasteType(new byte[]{1})
                .symbolEditable(false)
                .build()),

            //Spec Node
            toEntry(NodeMetaInfo.builder(NodeIDs.SPEC_NODE)
                .name(UIName.DE("Spec"))
                .symbol(Symbol.RFC)
                .userAction(CreateSpecNodeUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .unsupportedPasteType(new byte[]{1})
                .symbolEditable(false)
                .isParentIndependent(false)
                .build()),

            //SpecRevision Node
            toEntry(NodeMetaInfo.builder(NodeIDs.SPEC_REVISION_NODE)
                .name(UIName.DE("SpecRevision"))
                .symbol(Symbol.RFC_REVISION)
                .userAction(CreateSpecRevisionNodeUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .unsupportedPasteType(new byte[]{1})
                .symbolEditable(false)
                .isParentIndependent(false)
                .build()),

            //Ticket Node
            toEntry(NodeMetaInfo.builder(NodeIDs.TICKET_NODE)
                .name(UIName.DE("Ticket"))
                .symbol(Symbol.BULLET_RED_16)
                .userAction(CreateTicketNodeUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .isParentIndependent(false)
                .build()),

            // FeatureFolder Node
            toEntry(NodeMetaInfo.builder(NodeIDs.FEATURE_FOLDER_NODE)
                .name(UIName.DE("Ordner"))
                .symbol(Symbol.FOLDER_16)
                .defaultUserAction()
                .licenseModule(LicenseModule.ADAM)
                .isParentIndependent(false)
                .build()),

            // Lizenzierbare Datei
            toEntry(NodeMetaInfo.builder(NodeIDs.LICENSABLE_DOM_FILE_NODE)
                .name(UIName.DE("Lizenzierbare Datei"))
                .symbol(Symbol.LICENSABLE_NODE_16)
                .userAction(CreateLicensableDOMFileNodeUserAction::new)
                .licenseModule(LicenseModule.ADAM)
                .symbolEditable(false)
                .build())
        );
    }


    /**
     * Returns a constant literal that does not depend on the table. Every instance reports the
     * same namespace string for the whole set of entries it returns.
     */
    @Override
    public String getNameSpace() {
        // The returned string is the same literal on every call, so identity comparison with
        // earlier results also holds. Callers should still compare with equals.
        return "adam";
    }

    /**
     * Returns the same map instance on every call without copying. The map comes from
     * Map.ofEntries, so it is unmodifiable: put, remove or clear on it throws
     * UnsupportedOperationException, and callers cannot alter the table for other users. Lookups
     * depend on NodeID's equals and hashCode. Map.ofEntries maps reject null, so get or
     * containsKey with a null key throws NullPointerException rather than returning null or false.
     * A non-null ID with no entry simply yields null from get.
     */
    @Override
    public Map<NodeID, NodeMetaInfo> getNodeMetaInfos() {
        // No defensive copy is needed here because the map cannot be changed after construction.
        // Callers that want a map they can modify must copy it themselves, for example with new
        // HashMap<>(getNodeMetaInfos()).
        return nodeMetaInfos;
    }

    private @NotNull Map.Entry<NodeID, NodeMetaInfo> toEntry(final @NotNull NodeMetaInfo info) {
        // Map.entry returns an unmodifiable entry: calling setValue on it throws
        // UnsupportedOperationException. Map.ofEntries reads only its key and value, so the entry
        // object itself is not kept after construction.
        return Map.entry(info.getNodeId(), info);
    }
}
