/*
 * Shared registry of constants that client and server code both read: fully qualified class names
 * held as strings, string keys that name stored attributes, generator numbers, model OIDs and a
 * few byte codes. Nested static classes group these by domain and hold no instance state. The
 * Salut enum is the only type with methods; it turns a gender constant plus an optional title and
 * a last name into German salutation text, either as a UIText or rendered to a String through
 * DisplayDataFormatContextManager. Java copies the value of each String or primitive constant with
 * a literal initializer into every class that reads it at compile time. Changing such a value
 * therefore requires recompiling every caller on both sides.
 */
package com.calnolio.adam.shared;

import java.util.Arrays;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * This class holds all the keys that are used to identify fields etc. both on
 * the client and the server.
 */
public final class AdamKeys {

    // This class is not meant to be instantiated
    private AdamKeys() {
        // Throwing here, rather than only hiding the constructor, means that even a reflective
        // call that bypasses private access fails, so no AdamKeys object can exist.
        throw new UnsupportedOperationException("No instance allowed!");
    }

    // ================================
    // Java class names
    // ================================

    /**
     * Java class names are used to identify the known Java classes on the
     * client and on the server.
     */
    public static final class JavaClassNames {
        /**
         * Each value is a class name held as a plain string. The compiler does not check it
         * against the class, so moving or renaming the class leaves the value stale without any
         * build error.
         */
        public static final String MEMO = "com.calnolio.adam.database.model.sales.Memo";
        public static final String COMPANY = "com.calnolio.adam.database.model.sales.Company";
        public static final String PERSON = "com.calnolio.adam.database.model.sales.Person";
        /**
         * Unlike the three sales model names above, this one names a class under a different
         * top-level package, so it follows a separate path when that code is moved.
         */
        public static final String SCRIPT = "com.calnolio.summa.database.model.script.ScriptHierarchyElement";

    }

    // ================================
    // Model
    // ================================
    public static final class GeneratorNames {
        /**
         * Generator numbers here run from 1014 to 1020 but skip 1019, which is taken by
         * Sales.SALES_FOLDER_PROPERTIES_DIALOG_GENERATOR. No number repeats across the two
         * classes, so a new generator number must be checked against both places.
         */
        public static final int ASSIGNMENT_NODE_DATA_MODEL_GENERATOR = 1014;
        public static final int EMPLOYEE_FORM_ENTRY_CATEGORY_GENERATOR = 1015;
        public static final int EMPLOYEE_FORM_ENTRY_GENERATOR = 1016;
        public static final int EMPLOYEE_POSITION_GENERATOR = 1017;
        public static final int EMPLOYEE_FORM_GENERATOR = 1018;
        public static final int CALNOLIO_ENGAGE_FORM_GENERATOR = 1020;
    }

    /**
     * The five XML names do not share one casing style: the first three start lowercase, while
     * ExpenseCategoryModel and RFCModel start uppercase. Each value must therefore be copied
     * exactly rather than derived from the constant name.
     */
    public static final String XML_FLAG_MODEL = "flagModel";
    public static final String XML_SOURCE_CODE_MANAGER = "sourceCodeManager";
    public static final String XML_SIMPLE_CATEGORY_MODEL = "simpleCategoryModel";
	public static final String XML_EXPENSE_CATEGORY_MODEL = "ExpenseCategoryModel";
    public static final String XML_RFC_MODEL = "RFCModel";


    /**
     * Model Object possible OIDs.
     */
    public static final class ModelOIDs {

        /**
         * Model OIDs are spread over three classes: 5200, 5800 and 5500 here, 5600 in Category and
         * 5400 in Project. All five differ, so a new model OID has to be checked against every one
         * of these groups.
         */
        public static final long SOURCE_CODE_STRING_MANAGER_OID = 5200;
        public static final long NUMBERED_ELEMENT_MODEL_OID = 5800;
        public static final long FLAG_MODEL_OID = 5500;
    }

    // ================================
    // Global Settigs
    // ================================

    /**
     * Keys used for settings with project database-object
     */
    public static final class DefaultProject {
        public static final String CLOSED = "closed";
        public static final String TRANSACTION_CURRENCY = "transactionCurrency";
    }

    // ================================
    // Default Settigs
    // ================================

    /**
     * OIDs used for Category
     */
    public static final class Category {
        /**
         * Held apart from ModelOIDs but in the same numeric range; 5600 must not collide with the
         * OIDs listed there or with Project.EXPENSE_CATEGORY_MODEL_OID.
         */
        public static final long SIMPLE_CATEGORY_MODEL_OID = 5600;
    }

    // ================================
    // Project
    // ================================

    /**
     * Project related OIDs
     */
    public static final class Project {
        /**
         * Class-name strings for the project's data-pool sections and its expense report model.
         * Like the other class names in this file, they are not tied to the classes by the
         * compiler.
         */
        public static final String PROJECT_DP_SECTION = "com.calnolio.adam.client.sections.project.ProjectDPSection";
        public static final String EXPENSE_REPORT_DP_SECTION = "com.calnolio.adam.client.sections.project.ExpenseReportDPSection";
        public static final String EXPENSE_REPORT_JAVA_CLASS_NAME = "com.calnolio.adam.database.model.project.ExpenseReport";
        /**
         * A long OID placed among the string keys of this group. Its value 5400 belongs to the
         * same numeric space as ModelOIDs and Category.SIMPLE_CATEGORY_MODEL_OID.
         */
        public static final long EXPENSE_CATEGORY_MODEL_OID = 5400;
		public static final String BILLED = "billed";
        public static final String ASSIGNED_USERS = "assignedUsers";
        /**
         * TIME_REPORT and LIMITED_TIME_REPORT are separate keys with different strings, so a
         * limited report is stored under its own attribute and not under timeReport.
         */
        public static final String TIME_REPORT = "timeReport";
    	public static final String LIMITED_TIME_REPORT = "limitedTimeReport";
        public static final String EXPENSE_REPORT = "expenseReport";
        public static final String PAUSCH_REPORT = "pauschReport";
        public static final String OPEN_PROJECTS = "openProjects";
        public static final String USER = "user";
        public static final String PROJECT_LEAD = "projectLead";
        /**
         * The project keys carry no prefix. Calendar and TimeReport prefix their month keys
         * (calendar_month, time_month), and TimeReport also prefixes its user key (time_user), so
         * those values never equal Project.MONTH or Project.USER.
         */
        public static final String MONTH = "month";
        public static final String CREDIT_CARD_ROWS = "creditCardRows";
        public static final String PRIVATE_ROWS = "privateRows";
        public static final String CREDIT_CARD_EXPENSE_CATEGORIES = "creditCardExpenseCategories";
        public static final String PRIVATE_EXPENSE_CATEGORIES = "privateExpenseCategories";
        /**
         * The EXPENSE_CATEGORY_ keys all begin with expenseCategory, so none of them can equal the
         * bare category key that closes this group.
         */
        public static final String EXPENSE_CATEGORY_NAME = "expenseCategoryName";
        public static final String EXPENSE_CATEGORY_PERCENTAGE = "expenseCategoryPercentage";
        public static final String EXPENSE_CATEGORY_DESCRIPTION = "expenseCategoryDescription";
        public static final String EXPENSE_CATEGORY_ACTIVATED = "expenseCategoryActivated";
        public static final String EXPENSE_CATEGORY_DEFAULT_CAT = "expenseCategoryDefaultCat";
        public static final String CATEGORY = "category";
    }

    public static final class FeatureProject {
        public static final String IST = "ist";
        public static final String STATUS = "status";
    }

    public static final class ExternalExpensesProject {
        /**
         * Shares its simple constant name with Project.PROJECT_DP_SECTION but names a different
         * section class. Qualify it with its class whenever both groups are in scope.
         */
        public static final String PROJECT_DP_SECTION = "com.calnolio.adam.client.sections.externalexpensesproject.ExternalExpensesProjectDPSection";
        public static final String EXPENSE_LIST = "expenseList";
    }

    /**
     * Keys and OIDs used for Calendar
     */
    public static final class Calendar {

        /**
         * DP section of the calendar
         */
        public static final String DP_SECTION = "com.calnolio.adam.client.sections.project.CalendarDPSection";

        /**
         * Java class name of the calendar
         */
        public static final String JAVA_CLASS_NAME = "com.calnolio.adam.database.model.project.Calendar";

        /**
         * OID for the selected month (and year) for a user
         */
        public static final String MONTH = "calendar_month";

        /**
         * Target for the row list (= 0..N rows) for a calendar entity.
         */
        public static final String ROW_LIST = "calendar_rowList";

        /**
         * Target for the one and only column list for a calendar entity.
         */
        public static final String COLUMN_LIST = "calendar_columnList";
    }

    // ================================
    // Time Report
    // ================================

    /**
     * Keys and OIDs used for Time Report
     */
    public static final class TimeReport {

        /**
         * Legacy DP section of the time report
         */
        public static final String LEGACY_DP_SECTION = "com.calnolio.adam.client.sections.project.LegacyTimeReportDPSection";

        /**
         * Default DP section of the time report
         */
        public static final String DEFAULT_DP_SECTION = "com.calnolio.adam.client.sections.project.DefaultTimeReportDPSection";

        /**
         * Java class name of the time report
         */
        public static final String JAVA_CLASS_NAME = "com.calnolio.adam.database.model.project.TimeReport";

        /**
         * OID for the time report user
         */
        public static final String USER = "time_user";

        /**
         * OID for the selected month (and year)
         */
        public static final String MONTH = "time_month";

        /**
         * OID for the time report entry list
         */
        public static final String ROW_LIST = "time_rowList";

    }

    // ================================
    // Newsletter
    // ================================

    /**
     * Newsletter keys and OIDs See NewsletterType and NewsletterStatus for
     * values of newsletterType and newsletterStatus
     */
    public static final class Newsletter {
        /**
         * The from email address of the email sender.
         */
        public static final String FROM_EMAIL = "fromEMail";
        /**
         * The subject of the email.
         */
        public static final String SUBJECT = "subject";
        /**
         * The folder within the newsletter project containing the html file of the newsletter.
         */
        public static final String NEWSLETTER_FOLDER = "newNewsletterFolder";

        /**
         * The attribute under this key holds a byte, either EMAIL_FORMAT_TYPE_HTML (1) or
         * EMAIL_FORMAT_TYPE_TEXT (2), as defined further down in this class.
         */
        public static final String EMAIL_FORMAT_TYPE = "emailFormatType";
        /**
         * The HTML file, text file and attachment each have a file key and a matching upload key.
         * The strings of each pair differ, so the file and its upload are kept under separate
         * attributes.
         */
        public static final String HTML_NEWSLETTER_FILE = "htmlNewsletterFile";
        public static final String TEXT_NEWSLETTER_FILE = "textNewsletterFile";
        public static final String ATTACHMENT = "attachement";
        public static final String HTML_NEWSLETTER_UPLOAD_KEY = "htmlNewsletterUploadKey";
        public static final String TEXT_NEWSLETTER_UPLOAD_KEY = "textNewsletterUploadKey";
        public static final String ATTACHMENT_UPLOAD_KEY = "attachementUploadKey";
        public static final String NEWSLETTER_STATUS = "newsletterStatus";
        /**
         * Carries the newsletter prefix so that it differs from SerialLetter.CONTACT_FILTER
         * (serialLetterContactFilter), even though both constants have the same simple name.
         */
        public static final String CONTACT_FILTER = "newsletterContactFilter";
        public static final String NEWSLETTER_TYPE = "newsletterType";

        // for emailFormatType
        public static final byte EMAIL_FORMAT_TYPE_HTML = 1;
        /**
         * These codes start at 1 and no constant here uses 0, so a zero byte matches neither
         * format.
         */
        public static final byte EMAIL_FORMAT_TYPE_TEXT = 2;

        // for newsletterType
        public static final byte NEWSLETTER_TYPE_CUSTOMER = 1;
        /**
         * The newsletter type codes reuse the values 1 and 2 that the format codes also use, so
         * the same byte means HTML for the format and customer for the type. Only the attribute
         * key tells which table applies.
         */
        public static final byte NEWSLETTER_TYPE_OTHER = 2;

        /**
         * Named DPSECTION here and in Employee, but DP_SECTION or *_DP_SECTION in most other
         * groups. Search for both spellings when looking for every section name.
         */
        public static final String DPSECTION = "com.calnolio.adam.client.sections.newsletter.NewsletterDPSection";

        /**
         * A literal token wrapped in hash signs. Any code that substitutes it must match the whole
         * string, both hash signs and the uppercase word included.
         */
        public static final String PLACEHOLDER_SALUTATION = "#SALUTATION#";
    }

    // ================================
    // Serial Letter
    // ================================

    /**
     * Serial letter keys and OIDs See SerialLetterStatus for values of
     * SerialLetterStatus
     */
    public static final class SerialLetter {
        public static final String SERIAL_LETTER = "serialLetter";
        /**
         * The template file and its upload key follow the same file/upload pair pattern as the
         * Newsletter keys, with distinct strings for each.
         */
        public static final String LETTER_TEMPLATE_FILE = "letterTemplateFile";
        public static final String LETTER_TEMPLATE_UPLOAD_KEY = "letterTemplateUploadKey";

        /**
         * Both keys carry the serialLetter prefix, so they never equal the Newsletter status or
         * contact filter keys.
         */
        public static final String SERIAL_LETTER_STATUS = "serialLetterStatus";
        public static final String CONTACT_FILTER = "serialLetterContactFilter";

        public static final String DP_SECTION = "com.calnolio.adam.client.sections.serialletter.SerialLetterDPSection";
    }

    // ================================
    // Sales
    // ================================

    /**
     * Sales related keys and OIDs
     */
    public static final class Sales {

        /**
         * The {@link UIText} salutation in a natural language style. It will
         * be a real gender specific salutation.
         */
        public static enum Salut {
            /**
             * Null object pattern.
             */
            UNKNOWN(UIText.NIL) {
                // Returns UIText.NIL whatever data is passed. getContactSalut tests for exactly
                // this NIL result and then falls back to the plain last name.
                @Override
                @NotNull
                public UIText createContactSalut(@NotNull Data unUnused) {
                    return UIText.NIL;
                }

                // Ignores the passed data, so for this constant the title and last name assembled
                // by getLetterSalut and getLetterSalutData have no effect on the result.
                @Override
                @NotNull
                public UIText createLetterSalut(@NotNull Data unUnused) {
                    return UIText.DE("Sehr geehrte Damen und Herren");
                }
            },

            /**
             * The label is the nominative Herr shown as the choice's name. The contact text below
             * uses the inflected Herrn, so for this constant the label and the contact salutation
             * differ.
             */
            MALE(UIText.DE("Herr")) {
                @Override
                @NotNull
                public UIText createContactSalut(@NotNull Data aUIText) {
                    // Replaces %1 with the passed data. For example, data holding Dr. Muster gives
                    // Herrn Dr. Muster.
                    return (UIText) UIText.textDE("Herrn %1").param("%1", aUIText).build();
                }

                @Override
                @NotNull
                public UIText createLetterSalut(@NotNull Data aUIText) {
                    // Same placeholder pattern with the masculine letter opening. For example,
                    // data holding Muster gives Sehr geehrter Herr Muster.
                    return (UIText) UIText.textDE("Sehr geehrter Herr %1").param("%1", aUIText).build();
                }
            },

            /**
             * Both the label and the contact text start with Frau, so unlike MALE the contact
             * salutation begins with the same word as the label.
             */
            FEMALE(UIText.DE("Frau")) {
                @Override
                @NotNull
                public UIText createContactSalut(@NotNull Data aUIText) {
                    return (UIText) UIText.textDE("Frau %1").param("%1", aUIText).build();
                }

                @Override
                @NotNull
                public UIText createLetterSalut(@NotNull Data aUIText) {
                    // Uses the feminine form Sehr geehrte, without the final r of the masculine
                    // form. For example, data holding Dr. Muster gives Sehr geehrte Frau Dr.
                    // Muster.
                    return (UIText) UIText.textDE("Sehr geehrte Frau %1").param("%1", aUIText).build();
                }
            };

            /**
             * Display name for the constant. getTranslatedName renders it, and toString goes
             * through getTranslatedName. For UNKNOWN it is UIText.NIL.
             */
            private final UIText label;

            /**
             * Each constant passes its label here, while its own body supplies the two abstract
             * salutation builders. Adding a constant therefore requires a label and both
             * overrides.
             */
            Salut(@NotNull UIText aLabel) {
                label = aLabel;
            }

            /**
             * In a natural style this salutation is only used for explicit
             * gender situation and not necessarily in letters.
             */
            @NotNull
            public abstract UIText createContactSalut(@NotNull Data aUIText);

            /**
             * Every letter must have a salutation. If the gender is unknown, a
             * neutral salutation is used.
             */
            @NotNull
            public abstract UIText createLetterSalut(@NotNull Data aUIText);

            /**
             * Because of this override, string concatenation and any component that displays
             * toString show the rendered label, such as Herr, rather than MALE. Only name()
             * round-trips through Enum.valueOf.
             */
            @Override
            public String toString() {
                return getTranslatedName();
            }

            /**
             * This method works without context.
             * 
             * @return the natural language name in the UI language e.g. Herr
             */
            public String getTranslatedName() {
                // Renders through the static toDisplayString, so no context object is needed. The
                // result depends on whatever display settings that manager applies when it is
                // called.
                return DisplayDataFormatContextManager.toDisplayString(label);
            }

            /**
             * First calls createContactSalut with the bare last name, only to learn whether this
             * constant yields NIL. For UNKNOWN it does, and the last name is returned as given,
             * with no title and no rendering. Otherwise the title is joined in front and the
             * salutation is built again and rendered. Example: MALE with Dr. and Muster gives
             * Herrn Dr. Muster, while UNKNOWN with the same input gives Muster.
             */
            public String getContactSalut(String aTitle, String aLastName) {
                // createContactSalut runs twice on the non-UNKNOWN path, once for this test and
                // once for the result, so it must stay free of side effects.
                if (createContactSalut(Text.safeValueOf(aLastName)).isNIL()) {
                    return aLastName;
                }

                // The title is joined only when StringUtil.isEmpty reports it as non-empty, with a
                // single space between title and name. Otherwise the last name is used alone and
                // no leading space appears.
                String lastName = aLastName;
                if (!StringUtil.isEmpty(aTitle)) {
                    lastName = aTitle + " " + lastName;
                }
                return DisplayDataFormatContextManager
                        .toDisplayString(createContactSalut(Text.safeValueOf(lastName)));
            }

            /**
             * Assembles the same title-plus-name string as getContactSalut but has no NIL
             * shortcut. Example: FEMALE with Prof. and Muster gives Sehr geehrte Frau Prof.
             * Muster, while UNKNOWN returns its neutral opening whatever the name.
             */
            public String getLetterSalut(String aTitle, String aLastName) {
                String lastName = aLastName;
                if (!StringUtil.isEmpty(aTitle)) {
                    lastName = aTitle + " " + lastName;
                }
                return DisplayDataFormatContextManager
                        .toDisplayString(createLetterSalut(Text.safeValueOf(lastName)));
            }

            /**
             * Does the same name assembly as getLetterSalut but returns the unrendered UIText, so
             * the caller can render it later or embed it in other text. The two methods differ
             * only in the final rendering step.
             */
            @NotNull
            public UIText getLetterSalutData(String aTitle, String aLastName) {
                // This title-joining step appears in each of the three getters, so any change to
                // how the title and name are combined has to be made in all of them.
                String lastName = aLastName;
                if (!StringUtil.isEmpty(aTitle)) {
                    lastName = aTitle + " " + lastName;
                }

                return createLetterSalut(Text.safeValueOf(lastName));
            }
        }

        /**
         * These two values equal JavaClassNames.PERSON and JavaClassNames.COMPANY. If either class
         * moves, both copies must be updated together, or lookups through one constant will stop
         * matching the other.
         */
        public static final String PERSON_JAVA_CLASS_NAME = "com.calnolio.adam.database.model.sales.Person";
        public static final String COMPANY_JAVA_CLASS_NAME = "com.calnolio.adam.database.model.sales.Company";
        public static final String CONTACT_ADDITIONAL_USER_ACTION_LIST_CONTROLLER_JCN = "com.calnolio.adam.client.sections.sales.ContactAdditionalUserActionListController";

        public static final String COMPANY_DP_SECTION = "com.calnolio.adam.client.sections.sales.CompanyDPSection";
        public static final String PERSON_DP_SECTION = "com.calnolio.adam.client.sections.sales.PersonDPSection";
        public static final String MEMO_DP_SECTION = "com.calnolio.adam.client.sections.sales.MemoDPSection";

        /**
         * Takes the 1019 that GeneratorNames leaves out. It must stay unique across both classes,
         * since the two sets share one number range.
         */
        public static final int SALES_FOLDER_PROPERTIES_DIALOG_GENERATOR = 1019;

        /**
         * The ID of the data receiver for Excel address data.
         */
        public static final String EXCEL_ADDRESS_DATA_RECEIVER_ID = "ExcelAddressDataReceiverID";

        public static final String SALUT = "salut";

        public static final String TITLE = "title";

        public static final String LAST_NAME = "lastName";

        public static final String FIRST_NAME = "firstName";

        public static final String ORGANISATION = "organisation";

        public static final String DEPARTMENT = "department";

        /**
         * The automaticAddress keys form a separate set from STREET_NAME, ZIP_CODE, CITY and
         * COUNTRY further down. The strings differ, so each address part exists under two distinct
         * keys.
         */
        public static final String ADDRESS_TYPE_AUTOMATIC = "addressTypeAutomatic";

        public static final String AUTOMATIC_ADDRESS_STREET = "automaticAddressStreet";

        public static final String AUTOMATIC_ADDRESS_ZIP = "automaticAddressZip";

        public static final String AUTOMATIC_ADDRESS_CITY = "automaticAddressCity";

        public static final String AUTOMATIC_ADDRESS_COUNTRY = "automaticAddressCountry";

        public static final String PRINT_ADDRESS = "printAddress";

        public static final String WEB_SITE = "webSite";

        public static final String POSITION = "position";

        /**
         * The stored key is birthDayDate, which is longer than the constant name suggests. Search
         * by value when tracing this attribute in stored data.
         */
        public static final String BIRTH_DAY = "birthDayDate";

        public static final String CONSULTANT = "consultant";

        public static final String PHONE = "phone";

        public static final String EMAIL = "email";

        public static final String MEMO_LIST = "memoList";

        public static final String PURPOSE = "purpose";

        public static final String SUBSIDIARIES = "subsidiaries";

        public static final String EMPLOYEES = "employees";

        public static final String CONTACT_VIA = "contactVia";

        public static final String FLAG_LIST = "flagList";

        public static final String STREET_NAME = "streetName";

        public static final String ZIP_CODE = "zipCode";

        public static final String CITY = "city";

        public static final String COUNTRY = "country";

        public static final String SALES = "sales";

        /**
         * The stored key ends in UTC, a suffix that the constant name omits.
         */
        public static final String LAST_CHECKED = "lastCheckedUTC";

        public static final String CHECKED_BY = "checkedBy";

        public static final String SARAH_VERSION = "sarahVersion";

        public static final String CONTACT = "contact";
        public static final String LAST_UPDATE = "lastUpdate";

        /**
         * Although set apart by a blank line, these server and update keys live in Sales and share
         * its plain, unprefixed key space with the contact attributes above.
         */
        public static final String MASTER_SERVER = "masterServer";
        public static final String SERVER_ID = "serverID";
        public static final String MASTER_SERVER_ENABLED = "masterServerEnabled";
        public static final String LOGGING_ACTIVATED = "loggingActivated";
        public static final String DAILY_UPDATES_ACTIVATED = "dailyUpdatesActivated";

    }

    // ================================
    // Help
    // ================================
    public static final class Help {
        /**
         * The first three values name sections, while HELP_TOPIC_NODE and HELP_TOPIC_ROOT_NODE
         * name model classes even though they lack the JAVA_CLASS_NAME suffix that other groups
         * use for model class names.
         */
        public static final String HELP_PROJECT_NODE_DP_SECTION = "com.calnolio.adam.client.sections.help.HelpProjectNodeDPSection";
        public static final String HELP_TOPIC_ROOT_NODE_DP_SECTION = "com.calnolio.adam.client.sections.help.HelpTopicRootNodeDPSection";
        public static final String HELP_TOPIC_NODE_DP_SECTION = "com.calnolio.adam.client.sections.help.HelpTopicNodeDPSection";
        public static final String HELP_TOPIC_NODE = "com.calnolio.adam.database.model.help.HelpTopicNode";
        public static final String HELP_TOPIC_ROOT_NODE = "com.calnolio.adam.database.model.help.HelpTopicRootNode";

        public static final String HELP_ID = "helpID";
        /**
         * Prefixed as helpState, so it differs from FeatureNode.STATE, which is the plain state.
         */
        public static final String STATE = "helpState";
        public static final String HELP_SHOW_TYPE = "helpShowType";
        public static final String HELP_FILE_NAME = "helpFileName";

        /**
         * A flag key plus the topic keys it relates to. The summary topic key is separate from the
         * main licences topic key, and the comment below marks it as optional.
         */
        public static final String GENERATE_THIRD_PARTY_LICENCES = "generateThirdPartyLicences";
        public static final String THIRD_PARTY_LICENCES_TOPIC = "thirdPartyLicencesTopic";
        /**
         * An optional topic with a summary about the licenses
         */
        public static final String THIRD_PARTY_LICENCES_SUMMARY_TOPIC = "thirdPartyLicencesSummaryTopic";

        public static final String THIRD_PARTY_LICENCES_VERSION = "thirdPartyLicencesVersion";

        public static final String IS_I18N_ENABLED = "isI18NEnabled";
        /**
         * The stored key is languageContainerList, which does not repeat the constant name. Look
         * up this value, not the name, in stored data.
         */
        public static final String SECONDARY_LANGUAGE_CONTAINERS = "languageContainerList";
        public static final String PROJECT_OID = "projectOID";

        public static final String CSS_LIST_FILE = "cssListFile";
        /**
         * These values start with an uppercase letter, unlike cssListFile above, so each must be
         * copied with its exact casing.
         */
        public static final String HTML_TEMPLATE_FILE = "HTMLTemplateFile";
        public static final String INDEX_TEMPLATE_FILE = "IndexTemplateFile";
        public static final String HELP_PROJECT_PDF_TEMPLATE_CONFIG = "HelpProjectPDFTemplateConfig";

        /**
         * Two distinct action-list controller class names. The chapter variant is a separate class
         * and not a subclass name derived from the first.
         */
        public static final String HELP_ADDITIONAL_USER_ACTION_LIST_CONTROLLER = "com.calnolio.adam.client.tree.HelpAdditionalUserActionListController";
        public static final String CHAPTER_HELP_ADDITIONAL_USER_ACTION_LIST_CONTROLLER = "com.calnolio.adam.client.tree.ChapterHelpAdditionalUserActionListController";

        /**
         * The standard empty definition string.
         */
        public static final String EMPTY_TITLE = "?";

        public static final String IS_READ_ONLY_AUTO_GENERATED = "isReadOnlyAutoGenerated";
    }

    // ================================
    // FeatureNode
    // ================================
    public static final class FeatureNode {

        /**
         * FDP_SECTION names the feature project section, while DP_SECTION names the node's own
         * section, so the two are not interchangeable.
         */
        public static final String DP_SECTION = "com.calnolio.adam.client.sections.develop.FeatureNodeDPSection";
        public static final String FDP_SECTION = "com.calnolio.adam.client.sections.develop.FeatureProjectDPSection";
        public static final String JAVA_CLASS_NAME = "com.calnolio.adam.database.model.develop.FeatureNode";

        /**
         * These keys have no prefix. RELEASE has the same value as Feature.RELEASE, so both groups
         * use one attribute name for a release.
         */
        public static final String FOLDER = "folder";
        public static final String TIME = "time";
        public static final String STATE = "state";
        public static final String RELEASE = "release";
        public static final String JIRA_ISSUE = "jiraIssue";
        public static final String QMETRY_ISSUE = "qmetryIssue";
        public static final String CUSTOMER_REQUEST = "customerRequest";
        public static final String CUSTOMER_REQUEST_DESCRIPTION = "customerRequestDescritpion";
        public static final String RESPONSIBLE_EXECUTIVE_DEVELOPER = "responsibleExecutiveDeveloper";
        public static final String RESPONSIBLE_PRODUCT_DESIGNER = "responsibleProductDesigner";
        public static final String QUALITY_ASSURANCE = "qualityAssurance";
        public static final String RELEVANCE = "relevance";
        /**
         * The stored key ends in Created, a suffix that the constant name leaves out.
         */
        public static final String WHATS_NEW_DOCUMENT = "whatsNewDocumentCreated";

    }

    /**
     * Keys for the feature filter node.
     */
    public static final class FeatureFilterNode {
        public static final String DP_SECTION = "com.calnolio.adam.client.sections.develop.FeatureFilterNodeDPSection";
        public static final String JAVA_CLASS_NAME = "com.calnolio.adam.database.model.develop.FeatureFilterNode";
        public static final String FILTERS = "filters";
        /**
         * Same value, table, as ProjectQueryNode.TABLE, so both node types store their table under
         * one attribute name.
         */
        public static final String TABLE = "table";

    }

    // ================================
    // DevFeatureNode
    // ================================
    public static final class DevFeatureNode {

        public static final String DP_SECTION = "com.calnolio.adam.client.sections.develop.DevFeatureDPSection";

        /**
         * The attribute keys here all begin with devFeature except OWNER, which is the plain
         * owner, so a new key should follow the prefix to avoid clashing with other groups.
         */
        public static final String DEV_FEATURE_OVERVIEW = "devFeatureOverview";
        public static final String ASSIGNMENT = "devFeatureAssignment";
        public static final String SD_TEAM = "devFeatureSDTeam";
        public static final String RELEVANCE = "devFeatureRelevance";
        public static final String CUSTOMER_REQUEST = "devFeatureCustomerRequest";
        public static final String CUSTOMER_REQUEST_DESCRIPTION = "devFeatureCustomerRequestDescritpion";
        public static final String DEV_FEATURE_STATE = "devFeatureState";
        public static final String DEV_FEATURE_RELEASE = "devFeatureRelease";
        public static final String DEV_FEATURE_CATEGORY = "devFeatureCategory";

        public static final String DEV_PROTOTYPE_LIST = "devFeaturePrototypeList";
        public static final String DEV_ORDER_LIST = "devFeatureOrderList";

        public static final String OWNER = "owner";

        /**
         * Differs from DevBackLogNode.COLUMN_IDENTIFIERS (devBackLogColumnIdentifiers), so the
         * feature view and the backlog view keep separate column settings.
         */
        public static final String COLUMN_IDENTIFIERS = "devFeatureColumnIdentifiers";

        public static final String PRODUCTION_DESIGN_PROJECT_DP_SECTION = "com.calnolio.adam.client.sections.develop.ProductDesignProjectDPSection";
        public static final String SOFTWARE_DEVELOPMENT_PROJECT_DP_SECTION = "com.calnolio.adam.client.sections.develop.SoftwareDevelopmentProjectDPSection";
        public static final String DOCUMENTATION_PROJECT_DPSECTION = "com.calnolio.adam.client.sections.develop.DocumentationProjectDPSection";
        public static final String QUALITY_ASSURANCE_PROJECT_DPSECTION = "com.calnolio.adam.client.sections.develop.QualityAssuranceProjectDPSection";

    }

    // ================================
    // DevOrderNode
    // ================================
    public static final class DevOrderNode {

        public static final String DP_SECTION = "com.calnolio.adam.client.sections.develop.DevOrderDPSection";

        /**
         * The prefix is devFeatureOrder, so these values stay distinct from the matching
         * DevFeatureNode keys, such as devFeatureAssignment versus devFeatureOrderAssignment.
         */
        public static final String ASSIGNMENT = "devFeatureOrderAssignment";
        public static final String SD_TEAM = "devFeatureOrderSDTeam";
        public static final String DEV_FEATURE = "devFeature";
        public static final String DEV_RELEASE = "devRelease";
        public static final String DEV_FEATURE_NAME = "devFeatureName";
        public static final String DEV_ORDER_TYPE = "devOrderType";
        public static final String HAS_IMPORTANT_INFORMATION = "hasImportantInformation";
        public static final String SPRINT = "devSprint";
        public static final String JIRA_ISSUE = "devJIRAIssue";
        public static final String TEST_ISSUE = "devTestIssue";
        public static final String DEV_ORDER_STATE = "devOrderState";
        public static final String DEV_ORDER_OVERVIEW = "devOrderOverview";

        /**
         * Each neighbour has two keys, one for its OID and one for its name. The name is a
         * separate attribute and is not derived from the OID here.
         */
        public static final String PREDECESSOR_OID = "devOrderPredecessor";
        public static final String SUCCESSOR_OID = "devOrderSuccessor";
        public static final String PREDECESSOR_NAME = "devOrderPredecessorName";
        public static final String SUCCESSOR_NAME = "devOrderSuccessorName";

        public static final String SD_TEAM_STATE_IS_INCOMPLETE = "devOrderSDTeamStateIsIncomplete";

    }

    // ================================
    // DevBackLogNode
    // ================================
    public static final class DevBackLogNode {

        public static final String DP_SECTION = "com.calnolio.adam.client.sections.develop.DevBackLogDPSection";

        public static final String SORTED_DEV_CONTAINER_LIST = "sortedDevContainerList";
        public static final String CONDITION = "devCondition";
        public static final String VARIABLE_DELEGATE_LIST = "devVariableDelegatesList";

        /**
         * The backlog filter and the view filter are stored under different keys, so one can
         * change without affecting the other.
         */
        public static final String DEV_BACKLOG_FILTER = "devBackLogFilter";
        public static final String DEV_BACKLOG_VIEW_FILTER = "devBackLogViewFilter";

        public static final String COLUMN_IDENTIFIERS = "devBackLogColumnIdentifiers";

    }

    // ================================
    // DevProject
    // ================================
    public static final class DevProject {
        public static final String IS_DEV_PROJECT = "isDevProject";
    }

    // ================================
    // ProjectQueryNode
    // ================================
    public static final class ProjectQueryNode {

        public static final String DP_SECTION = "com.calnolio.adam.client.sections.project.ProjectQueryNodeDPSection";
        public static final String JAVA_CLASS_NAME = "com.calnolio.adam.database.model.project.ProjectQueryNode";
        /**
         * Same value as FeatureFilterNode.TABLE, so the two node types share the attribute name
         * table.
         */
        public static final String TABLE = "table";

    }

    // ================================
    // AssignmentNode
    // ================================
    public static final class AssignmentNode {

        /**
         * The only constant in this group is the section class name.
         */
        public static final String DP_SECTION = "com.calnolio.adam.client.sections.assignment.AssignmentNodeDPSection";

    }

    // ================================
    // EmployeeForm
    // ================================
    /**
     * OIDs used for EmployeeForm
     */
    public static final class Employee {

        /**
         * The ratings and comments come in employee/team-leader pairs, each with its own key.
         */
        public static final String EMPLOYEE_RATING = "employeeRating";

        public static final String TEAMLEADER_RATING = "teamLeaderRating";

        public static final String EMPLOYEE_COMMENT = "employeeComment";

        public static final String TEAMLEADER_COMMENT = "teamLeaderComment";

        public static final String FORM_ENTRY_TITLE = "formEntryTitle";

        public static final String FORM_ENTRY_DESCRIPTION = "formEntryDescription";

        public static final String FORM_ENTRY_CATEGORIES = "formEntryCategories";

        /**
         * The value has a lowercase f after teamLeader, so it must be copied exactly rather than
         * rebuilt from the constant name.
         */
        public static final String TEAM_LEADER_FORM_ENTRY_CATEGORIES = "teamLeaderformEntryCategories";

        /**
         * OIDs used in EmployeePositionNode
         */
        public static final String FORM_ENTRIES = "formEntries";
        /**
         * These are plain, unprefixed role keys. EMPLOYEE (employee) differs from
         * EMPLOYEE_FORM_ENTRY_PREFIX (employee_) only by the underscore.
         */
        public static final String EMPLOYEE = "employee";
        public static final String TEAM_LEADER = "teamLeader";
        public static final String ADDITIONAL_TEAM_LEADER = "additionalTeamLeader";
        public static final String EMPLOYEE_POSITION = "employeePosition";
        public static final String ROLE = "role";

        /**
         * Prefixes used for the OIDs of the Ratings
         */
        public static final String FORM_ENTRY_CLASS_INSTANCE = "formEntryClass_";
        /**
         * Each prefix already ends with an underscore, so callers append the rest of the key
         * directly without adding a separator. A built key is always longer than its prefix, so it
         * never equals the plain EMPLOYEE or TEAM_LEADER keys.
         */
        public static final String EMPLOYEE_FORM_ENTRY_PREFIX = "employee_";
        public static final String CATEGORY_RATING_STATISTICS = "category_rating_statistics_";
        /**
         * The category and form rating statistics prefixes are separate strings, so statistics at
         * the two levels never share a key.
         */
        public static final String FORMULAR_RATING_STATISTICS = "formular_rating_statistics_";
        public static final String TEAM_LEADER_FORM_ENTRY_PREFIX = "teamLeader_";

        public static final String TEAM_LEADER_FORM = "teamLeaderEmployeeForm";

        /**
         * OIDs used in EmployeeForm
         */
        public static final String PHASE = "phase";
        /**
         * PHASE and PHASE_STATE are separate keys, so the phase and its state are stored
         * independently.
         */
        public static final String PHASE_STATE = "phaseState";
        public static final String TALK_TYPE = "talkType";
        public static final String PREVIOUS_FORM = "previousForm";

        /**
         * The _KEY suffix appears only in the constant names; the stored values are plain words
         * such as goals and salary.
         */
        public static final String GOALS_KEY = "goals";

        public static final String TRAINING_GOALS_KEY = "trainingGoals";

        public static final String ACHIEVEMENTS_KEY = "achievements";

        public static final String FAILURES_KEY = "failures";

        public static final String DEVELOPMENT_KEY = "development";

        public static final String TRAINING_KEY = "training";

        public static final String SALARY_KEY = "salary";

        public static final String PERFORMANCE_KEY = "performance";

        public static final String SIGNATURE_KEY = "signature";

        public static final String PARTICIPANTS_KEY = "participants";

        public static final String RATING_FINISHED = "ratingFinished";

        public static final String TASKS_DESCRIPTION = "tasksDescription";

        public static final String IS_HR_EMPLOYEE = "isHREmployee";

        public static final String IS_FORM_BLOCKED = "isFormBlocked";

        public static final String IS_UNBLOCKING_ALLOWED = "isUnblockingAllowed";

        public static final String PREVIOUS_TEAM_LEAD = "previousTeamLead";

        public static final String EMPLOYEE_SIGNED = "employeeSigned";

        public static final String TEAMLEADER_SIGNED = "teamLSigned";

        /**
         * The signer and the justification for signing on behalf of the team leader are stored
         * under two separate keys.
         */
        public static final String ON_BEHALF_OF_TEAMLEADER_SIGNER = "onBehalfOfTeamleaderSigner";

        public static final String ON_BEHALF_OF_TEAMLEADER_SIGNING_JUSTIFICATION = "onBehalfOfTeamleaderSigningJustification";

        public static final String SATISFACTION_RATINGS = "satisfactionRatings";

        /**
         * Six section class names for the employee forms. Like the others, the compiler does not
         * check them against the classes they name.
         */
        public static final String FORM_ENTRY_DPSECTION = "com.calnolio.adam.client.sections.employee.EmployeeFormEntryDPSection";

        public static final String FORM_ENTRY_CATEGORY_DPSECTION = "com.calnolio.adam.client.sections.employee.EmployeeFormEntryCategoryDPSection";

        public static final String EMPLOYEE_POSITION_DPSECTION = "com.calnolio.adam.client.sections.employee.EmployeePositionDPSection";

        public static final String EMPLOYEE_FORM_DPSECTION = "com.calnolio.adam.client.sections.employee.EmployeeFormDPSection";

        public static final String ROOT_EMPLOYEE_FORM_DPSECTION = "com.calnolio.adam.client.sections.employee.RootEmployeeFormDPSection";

        public static final String ANONYMOUS_RATING_FORM_DPSECTION = "com.calnolio.adam.client.sections.employee.AnonymousRatingFormDPSection";
    }

    // ================================
    // Engage Form
    // ================================
    /**
     * OIDs used for the Engage form
     */
    public static final class CalnoLioEngage {
        /**
         * Every attribute key here starts with lnEngage, so none can equal an Employee key of the
         * same meaning, for example talkType versus lnEngageTalkType.
         */
        public static final String LN_ENGAGE_EMPLOYEE = "lnEngageEmployee";

        public static final String LN_ENGAGE_TEAM_LEADER = "lnEngageTeamLeader";

        public static final String LN_ENGAGE_DEPT_HEAD = "lnEngageDeptHead";

        public static final String LN_ENGAGE_TALK_TYPE = "lnEngageTalkType";

        public static final String LN_ENGAGE_IS_HR_EMPLOYEE = "lnEngageIsHREmployee";

        public static final String LN_ENGAGE_PREVIOUS_FORM = "lnEngagePreviousForm";

        public static final String LN_ENGAGE_ROLE = "lnEngageRole";

        public static final String LN_ENGAGE_IS_FINISHED = "lnEngageIsFinished";

        public static final String LN_ENGAGE_EXPECTATIONS = "lnEngageExpectations";

        public static final String LN_ENGAGE_FEEDBACK_EMPLOYEE = "lnEngageFeedbackEmployee";

        public static final String LN_ENGAGE_FEEDBACK_TEAM_LEADER = "lnEngageFeedbackTeamLeader";

        public static final String LN_ENGAGE_DEVELOPMENT_MEASURES = "lnEngageDevelopmentMeasures";

        public static final String LN_ENGAGE_TALK_DATE = "lnEngageTalkDate";

        public static final String LN_ENGAGE_EMPLOYEE_SIGNED = "lnEngageEmployeeSigned";

        /**
         * Each signed flag has a matching timestamp key with the same prefix, for both the
         * employee and the team leader.
         */
        public static final String LN_ENGAGE_EMPLOYEE_TIMESTAMP = "lnEngageEmployeeSignedTimeStamp";

        public static final String LN_ENGAGE_TEAM_LEADER_SIGNED = "lnEngageTeamLeaderSigned";

        public static final String LN_ENGAGE_TEAM_LEADER_TIMESTAMP = "lnEngageTeamLeaderSignedTimeStamp";

        public static final String LN_ENGAGE_PARTICIPANTS = "lnEngageParticipants";

        public static final String LN_ENGAGE_IS_FORM_BLOCKED = "lnEngageisFormBlocked";

        public static final String LN_ENGAGE_IS_UNBLOCKING_ALLOWED = "lnEngageisUnblockingAllowed";

        public static final String LN_ENGAGE_PREVIOUS_TEAM_LEAD = "lnEngagePreviousTeamLead";

        public static final String CALNOLIO_ENGAGE_FORM_DPSECTION = "com.calnolio.adam.client.sections.lucanetengage.CalnoLioEngageFormDPSection";
    }

    // ================================
    // ScriptHierarchyElementNode (OID in Summa)
    // ================================
    public static final class ScriptHierarchyElementNode {
        /**
         * Uses the same other top-level package as JavaClassNames.SCRIPT rather than the package
         * root of the other section names.
         */
        public static final String SCRIPT_HIERARCHY_ELEMENT_NODE_DP_SECTION = "com.calnolio.summa.client.sections.script.dpsections.ScriptHierarchyElementNodeDPSection";
    }

    // ================================
    // voting stuff
    // ================================
    public static final class Voting {
        public static final String DP_SECTION = "com.calnolio.adam.client.sections.voting.VotingDPSection";
        /**
         * The voting keys start with an uppercase letter, unlike most other attribute keys in this
         * file, so their casing must be kept exactly.
         */
        public static final String VOTING_COUNT = "VotingCount";
        public static final String VOTING_STATE_CLOSED = "VotingState";
        public static final String VOTING_TEXT = "VotingInitialText";
        public static final String VOTING_OPTION = "VotingOption";
        public static final String VOTING_USERS = "VotingUsers";
        /**
         * Unlike the strings above, this is an object created when Voting is first initialized, so
         * it is not copied into callers at compile time. The German word means vote.
         */
        public static final UIText TITLE = UIText.DE("Abstimmung");
    }

    // ================================
    // Translation related Keys
    // ================================
    public static final class Translation {
        /**
         * The bundle type codes start at 1 like the other byte codes in this file, so 0 matches
         * neither type.
         */
        public static final byte RESOURCE_BUNDLE_TYPE_SUMMA = 1;
        /**
         * KNOWN_RELATIVE_COLUMN_INDEXES below comes from Arrays.asList, so it has a fixed size:
         * add or remove throws UnsupportedOperationException. Its order, 0 then 1, follows the
         * text and modification columns from left to right.
         */
        public static final byte RESOURCE_BUNDLE_TYPE_MINICONTROL = 2;

        // Column heading text for source code string
        public static final String SOURCE_CODE_EXCEL_COLUMN_LABEL = "Originaltext";
        // Column heading text for description
        public static final String DESCRIPTION_EXCEL_COLUMN_LABEL = "Beschreibung";

        // The position of the text column in the excel import file
        public static final int RELATIVE_COLUMN_INDEX_TEXT = 0;
        // The position of the last modification column in the excel import file
        public static final int RELATIVE_COLUMN_INDEX_MODIFICATION = 1;

        /**
         * The list of all known relative column indexes from the left to the
         * right
         */
        public static final List<Integer> KNOWN_RELATIVE_COLUMN_INDEXES = Arrays.asList(Integer
                .valueOf(RELATIVE_COLUMN_INDEX_TEXT), Integer.valueOf(RELATIVE_COLUMN_INDEX_MODIFICATION));

        // The key for the section entry
        public static final String SECTION_KEY = "sourceCodeStringManager_";
    }

    // ================================
    // RFC
    // ================================
    public static final class RFC {
        // DataPool sections
        public static final String RFC_NODE_DP_SECTION = "com.calnolio.adam.client.sections.rfc.RFCNodeDPSection";
        /**
         * The revision and revision-translation sections are separate classes alongside the node
         * section declared above.
         */
        public static final String RFC_REVISION_NODE_DP_SECTION = "com.calnolio.adam.client.sections.rfc.RFCRevisionNodeDPSection";
        public static final String RFC_REVISION_TRANSLATION_NODE_DP_SECTION = "com.calnolio.adam.client.sections.rfc.RFCRevisionTranslationNodeDPSection";

        // AdditionalUserActionListController
        public static final String ADDITIONAL_USER_ACTION_LIST_CLASS = "com.calnolio.adam.client.tree.RFCAdditionalUserActionListController";

        // RFCNode & RFCRevisionNode attributes
        public static final String URI = "rfcUri";
        /**
         * The RFC attribute keys all carry the rfc prefix, so none equals a Feature or Ticket key
         * of the same constant name. For example, RFC.TITLE is rfcTitle while Feature.TITLE is
         * featureTitle.
         */
        public static final String LANGUAGE_TAG = "rfcLanguageTag";
        public static final String TITLE = "rfcTitle";
        public static final String DATE_FROM = "rfcDateFrom";
        public static final String STATE = "rfcState";
        public static final String STATE_SUPPLEMENT = "rfcStateSupplement";
        public static final String REMARK = "rfcRemark";
        public static final String TAGS = "rfcTags";
        /**
         * Three additional-field keys and a meta-info key, each stored under its own rfcAdditional
         * string.
         */
        public static final String ADDITIONAL_FIELD_REFERENCES = "rfcAdditionalFieldReferences";
        public static final String ADDITIONAL_FIELD_DURATION = "rfcAdditionalFieldDuration";
        public static final String ADDITIONAL_FIELD_RELEASE = "rfcAdditionalFieldRelease";
        public static final String ADDITIONAL_META_INFO_FIELDS = "rfcAdditionalMetaInfoFields";
        public static final String FACET_TYPE = "rfcFacetType";
        public static final String NORMATIVE_REFERENCES = "rfcNormativeReferences";
        public static final String INFORMATIVE_REFERENCES = "rfcInformativeReferences";
        public static final String AUTHOR = "rfcAuthor";
        public static final String AUDITOR = "rfcAuditor";
        public static final String DECISION_MAKER = "rfcDecisionMaker";
        public static final String CO_AUTHORS = "rfcCoAuthors";
        public static final String TARGET_GROUP = "rfcTargetGroup";
        public static final String AUDIENCE = "rfcAudience";
        public static final String CATEGORY = "rfcCategory";
        /**
         * CATEGORY, CATEGORY_CATEGORY and CATEGORY_ENGLISH are three distinct keys.
         */
        public static final String CATEGORY_CATEGORY = "rfcCategoryCategory";
        public static final String CATEGORY_ENGLISH = "rfcCategoryEnglish";
        public static final String VIEW_CONTENT = "rfcViewContent";
        public static final String EDIT_CONTENT = "rfcEditContent";
        /**
         * REVISION and REVISION_NUMBER are different keys, so the revision and its number are
         * stored apart.
         */
        public static final String REVISION = "rfcRevision";
        public static final String REVISION_NUMBER = "rfcRevisionNumber";
        /**
         * The replace keys share the rfcReplace stem but each has its own full string.
         */
        public static final String REPLACE = "rfcReplace";
        public static final String REPLACE_TYPE_FACETS = "rfcReplaceTypes";
        public static final String REPLACE_NAVIGATION = "rfcReplaceNavigation";

        // Overview Table rows
        public static final String OVERVIEW_ROWS = "rfcOverviewRows";

    }

    // ================================
    // Feature (OIDs in Summa)
    // ================================
    public static final class Feature {

        /**
         * The feature section name sits in the same client package as the Spec and Ticket section
         * names below.
         */
        public static final String FEATURE_DP_SECTION = "com.calnolio.adam.client.sections.feature.FeatureNodeDPSection";
        public static final String TITLE = "featureTitle";
        public static final String URI = "featureURI";
        /**
         * Unprefixed and equal to FeatureNode.RELEASE, so both groups read and write the same
         * release attribute.
         */
        public static final String RELEASE = "release";
        public static final String TEAM = "featureTeam";

        /**
         * The role keys here are unprefixed, while Ticket uses ticketCaptain and ticketCrew, so
         * feature roles and ticket roles never share a key.
         */
        public static final String STAKEHOLDER = "stakeholder";
        public static final String CAPTAIN = "captain";
        public static final String FLIGHT_MANAGER = "flightManager";
        public static final String SOL_ARC = "solArc";
        public static final String SW_DEVELOPER = "swDeveloper";
        public static final String QA_ENGINEER = "qaEngineer";
        public static final String DOC_WRITER = "docWriter";

        public static final String TAGS = "featureTags";
        public static final String STATE = "featureState";
        /**
         * Separate from STATE, so the current state and the list of allowed states are stored
         * under different keys.
         */
        public static final String AVAILABLE_STATES = "availableFeatureStates";
    }

    // ================================
    // Spec (OIDs in Summa)
    // ================================
    public static final class Spec {

        /**
         * Two section names, one for the spec node and one for its revision node.
         */
        public static final String SPEC_DP_SECTION = "com.calnolio.adam.client.sections.feature.SpecNodeDPSection";
        public static final String SPEC_REVISION_DP_SECTION = "com.calnolio.adam.client.sections.feature.SpecRevisionNodeDPSection";

    }

    // ================================
    // Ticket (OIDs in Summa)
    // ================================
    public static final class Ticket {

        // Data Pool Sections
        public static final String TICKET_DP_SECTION = "com.calnolio.adam.client.sections.feature.TicketNodeDPSection";
        /**
         * The project section name sits next to the ticket node section name, and the two are
         * distinct classes.
         */
        public static final String TICKET_PROJECT_DP_SECTION = "com.calnolio.adam.client.sections.feature.TicketProjectDPSection";

        // Ticket project attributes
        public static final String URI = "ticketURI";
        /**
         * Each ticket attribute key starts with ticket, which keeps it apart from the Feature and
         * RFC keys that have the same constant names.
         */
        public static final String TITLE = "ticketTitle";
        public static final String CATEGORY = "ticketCategory";
        public static final String TEAM = "ticketSDTeam";
        public static final String SPRINT = "ticketSprint";
        public static final String TAGS = "ticketTags";
        public static final String STATE = "ticketState";

        // Ticket attributes

        public static final String CAPTAIN = "ticketCaptain";
        /**
         * The crew, roles and integration keys follow the same ticket prefix as the captain key
         * above.
         */
        public static final String CREW = "ticketCrew";
        public static final String ROLES = "ticketRoles";
        public static final String INTEGRATES = "ticketIntegrates";
    }

    // ================================
    // TicketProject (OIDs in Summa)
    // ================================
    public static final class TicketProject {
        /**
         * Although they live in their own class, these keys use the ticket prefix like Ticket's
         * keys, so check Ticket before adding another ticket-prefixed key to avoid reusing a
         * string.
         */
        public static final String ACTUAL_TIME = "ticketActualTime";
        public static final String PLAN_TIME = "ticketPlanTime";

    }

}
