/*
 * Builds icons and finds them by integer id through one shared registry, BY_ID. Named image icons
 * are registered with fixed positive ids while the class initialises. Stacked, side-by-side,
 * disabled and file-type icons are built on demand and given a negative id derived from a kind
 * number and a hash of their parts. They are registered so that building the same thing again
 * returns the instance already stored. Lookup by id, text decoding and deserialisation all resolve
 * through the registry, so a negative id is found only once its composite has been built or
 * deserialised in the running program. Equality, hash, text form and stored form all rest on the
 * id alone.
 */
package ln.base_data.other;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractUnsortableData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.other.symbol.CascadingSymbolInformation;
import ln.base_data.other.symbol.DisabledSymbolInformation;
import ln.base_data.other.symbol.FileSymbolInformation;
import ln.base_data.other.symbol.MultiSymbolInformation;
import ln.base_data.other.symbol.SimpleSymbolInformation;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An icon, known by its id. The named symbols are image files (id above 0); symbols put
 * together at run time (stacked, side by side, disabled, for a file type) get a negative id derived
 * from what they are made of and are found by that id for as long as the program runs.
 */
public final class Symbol extends AbstractUnsortableData<Symbol> {

	private static final long serialVersionUID = 1L;
	/**
	 * Holds every symbol by id and is filled only through register. It must be declared above the
	 * constants, because each simple(...) call below writes to it while the class initialises;
	 * declared later, it would still be null at that point. As a concurrent map, it handles
	 * lookups and putIfAbsent calls from several threads without extra locking.
	 */
	private static final Map<Integer, Symbol> BY_ID = new ConcurrentHashMap<>();

	/**
	 * What a symbol shows.
	 */
	public interface SymbolInformation extends java.io.Serializable {
		/**
		 * simple(...) and the cascading, multi and file factories build the information with the
		 * same id they give the Symbol that holds it.
		 */
		int getIconID();

		int getWidth();

		int getHeight();
	}

	/**
	 * NIL is created before TYPE because the Type constructor passes NIL to its super constructor;
	 * in the other order TYPE would receive null. NIL is never put into BY_ID, so valueOf(0) falls
	 * back to NIL.
	 */
	public static final Symbol NIL = new Symbol(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	/**
	 * Named symbols take fixed ids counting up from 1, each square with the size given last. Ids
	 * must stay unique, because register keeps the first symbol for an id: a repeated id would
	 * make the later constant the same object as the earlier one and drop its file name. Stored
	 * values hold the id, so renumbering changes what they decode to.
	 */
	public static final Symbol ABORT_16 = simple(1, "abort_16", 16);
	public static final Symbol ACCOUNT_ACCRUAL_16 = simple(2, "account_accrual_16", 16);
	public static final Symbol ACCOUNT_ACCRUAL_YELLOW_16 = simple(3, "account_accrual_yellow_16", 16);
	public static final Symbol ACCOUNT_ASSET_16 = simple(4, "account_asset_16", 16);
	public static final Symbol ACCOUNT_CREDIT_16 = simple(5, "account_credit_16", 16);
	public static final Symbol ACCOUNT_DIFF_16 = simple(6, "account_diff_16", 16);
	public static final Symbol ACCOUNT_EQUITY_16 = simple(7, "account_equity_16", 16);
	public static final Symbol ACCOUNT_FRAMEWORK_16 = simple(8, "account_framework_16", 16);
	public static final Symbol ACCOUNT_RANGE_16 = simple(9, "account_range_16", 16);
	public static final Symbol ACCOUNT_SALDO_END_16 = simple(10, "account_saldo_end_16", 16);
	public static final Symbol ACCOUNT_TECHNICAL_16 = simple(11, "account_technical_16", 16);
	public static final Symbol ADD_16 = simple(12, "add_16", 16);
	public static final Symbol ANONYMOUS = simple(13, "anonymous", 16);
	public static final Symbol APPS = simple(14, "apps", 16);
	public static final Symbol ARROW_DOWN_16 = simple(15, "arrow_down_16", 16);
	public static final Symbol ARROW_LEFT_16 = simple(16, "arrow_left_16", 16);
	public static final Symbol ARROW_RIGHT_16 = simple(17, "arrow_right_16", 16);
	public static final Symbol ARROW_UP_16 = simple(18, "arrow_up_16", 16);
	public static final Symbol ASSIGNMENTTABLE_16 = simple(19, "assignmenttable_16", 16);
	public static final Symbol ASSIGN_SELECTION_RIGHT_16 = simple(20, "assign_selection_right_16", 16);
	public static final Symbol ASSISTANT_16 = simple(21, "assistant_16", 16);
	public static final Symbol AUDIT_TRAIL_16 = simple(22, "audit_trail_16", 16);
	public static final Symbol BALL_PEN_BLUE = simple(23, "ball_pen_blue", 16);
	public static final Symbol BII_APPLICATION = simple(24, "bii_application", 16);
	public static final Symbol BII_CUBES = simple(25, "bii_cubes", 16);
	public static final Symbol BII_CUBES_BLUE = simple(26, "bii_cubes_blue", 16);
	public static final Symbol BII_NODE = simple(27, "bii_node", 16);
	public static final Symbol BII_SERVER = simple(28, "bii_server", 16);
	public static final Symbol BII_SERVER_LOCK = simple(29, "bii_server_lock", 16);
	public static final Symbol BLOCK_ADD_16 = simple(30, "block_add_16", 16);
	public static final Symbol BLOCK_DELETE_16 = simple(31, "block_delete_16", 16);
	public static final Symbol BOOK_16 = simple(32, "book_16", 16);
	public static final Symbol BULLET_BLUE_16 = simple(33, "bullet_blue_16", 16);
	public static final Symbol BULLET_GREEN_16 = simple(34, "bullet_green_16", 16);
	public static final Symbol BULLET_GREY_16 = simple(35, "bullet_grey_16", 16);
	public static final Symbol BULLET_RED_16 = simple(36, "bullet_red_16", 16);
	public static final Symbol BULLET_YELLOW_16 = simple(37, "bullet_yellow_16", 16);
	public static final Symbol BUSINESSEVENT_BALANCELEADOVERBE = simple(38, "businessevent_balanceleadoverbe", 16);
	public static final Symbol BUSINESSEVENT_CREDITBE = simple(39, "businessevent_creditbe", 16);
	public static final Symbol BUSINESSEVENT_CREDITLINEINTERESTBE = simple(40, "businessevent_creditlineinterestbe", 16);
	public static final Symbol BUSINESSEVENT_EXCEL = simple(41, "businessevent_excel", 16);
	public static final Symbol BUSINESSEVENT_FORM = simple(42, "businessevent_form", 16);
	public static final Symbol BUSINESSEVENT_IMPORT = simple(43, "businessevent_import", 16);
	public static final Symbol BUSINESSEVENT_MANUAL = simple(44, "businessevent_manual", 16);
	public static final Symbol BUSINESSEVENT_SLAVE = simple(45, "businessevent_slave", 16);
	public static final Symbol BUSINESSEVENT_WIZARD = simple(46, "businessevent_wizard", 16);
	public static final Symbol BUSINESS_UNIT_16 = simple(47, "business_unit_16", 16);
	public static final Symbol BUSINESS_UNIT_GROUP_16 = simple(48, "business_unit_group_16", 16);
	public static final Symbol CHART_AREA_16 = simple(49, "chart_area_16", 16);
	public static final Symbol CHART_BAR_16 = simple(50, "chart_bar_16", 16);
	public static final Symbol CHART_BAR_STACKED_16 = simple(51, "chart_bar_stacked_16", 16);
	public static final Symbol CHART_LINE_16 = simple(52, "chart_line_16", 16);
	public static final Symbol CHART_PIE_16 = simple(53, "chart_pie_16", 16);
	public static final Symbol CHESS_PIECE_16 = simple(54, "chess_piece_16", 16);
	public static final Symbol CLOSE_BUTTON_BLUE_16 = simple(55, "close_button_blue_16", 16);
	public static final Symbol COLUMN_ADD_16 = simple(56, "column_add_16", 16);
	public static final Symbol COLUMN_ADD_AFTER_16 = simple(57, "column_add_after_16", 16);
	public static final Symbol COLUMN_DELETE_16 = simple(58, "column_delete_16", 16);
	public static final Symbol COMMIT_16 = simple(59, "commit_16", 16);
	public static final Symbol COMPANY_16 = simple(60, "company_16", 16);
	public static final Symbol CONFIG_16 = simple(61, "config_16", 16);
	public static final Symbol CONFIG_24 = simple(62, "config_24", 24);
	public static final Symbol CONSOLIDATIONCIRCLE_16 = simple(63, "consolidationcircle_16", 16);
	public static final Symbol COPY_16 = simple(64, "copy_16", 16);
	public static final Symbol COUNTERBOOKINGRULES_16 = simple(65, "counterbookingrules_16", 16);
	public static final Symbol CREATED_BY_SYSTEM = simple(66, "created_by_system", 16);
	public static final Symbol CURRENCY_16 = simple(67, "currency_16", 16);
	public static final Symbol CUT_16 = simple(68, "cut_16", 16);
	public static final Symbol DAILYTASKS_16 = simple(69, "dailytasks_16", 16);
	public static final Symbol DATABASE_16 = simple(70, "database_16", 16);
	public static final Symbol DATABASE_YELLOW = simple(71, "database_yellow", 16);
	public static final Symbol DATATRANSFORMATION_16 = simple(72, "datatransformation_16", 16);
	public static final Symbol DEFAULT_16 = simple(73, "default_16", 16);
	public static final Symbol DEFAULT_TRANSACTION_CATEGORY_16 = simple(74, "default_transaction_category_16", 16);
	public static final Symbol DELETE_16 = simple(75, "delete_16", 16);
	public static final Symbol DESCRIPTION_16 = simple(76, "description_16", 16);
	public static final Symbol DESIGNMODE_16 = simple(77, "designmode_16", 16);
	public static final Symbol DEVIANTYEAR_16 = simple(78, "deviantyear_16", 16);
	public static final Symbol DIFFERENCE_ELIMINATION_16 = simple(79, "difference_elimination_16", 16);
	public static final Symbol DOCUMENT_16 = simple(80, "document_16", 16);
	public static final Symbol DOWNLOADFILE_16 = simple(81, "downloadfile_16", 16);
	public static final Symbol DRILLDOWN_16 = simple(82, "drilldown_16", 16);
	public static final Symbol EARTH_16 = simple(83, "earth_16", 16);
	public static final Symbol EDIT_16 = simple(84, "edit_16", 16);
	public static final Symbol EMPLOYEE = simple(85, "employee", 16);
	public static final Symbol EMPTY_16 = simple(86, "empty_16", 16);
	public static final Symbol ERROR_16 = simple(87, "error_16", 16);
	public static final Symbol EXCEL_16 = simple(88, "excel_16", 16);
	public static final Symbol EXECUTIONCONFIGURATION_16 = simple(89, "executionconfiguration_16", 16);
	public static final Symbol EYEGLASSES_16 = simple(90, "eyeglasses_16", 16);
	public static final Symbol FILTER_16 = simple(91, "filter_16", 16);
	public static final Symbol FILTER_24 = simple(92, "filter_24", 24);
	public static final Symbol FIND_16 = simple(93, "find_16", 16);
	public static final Symbol FLAG_BLUE_16 = simple(94, "flag_blue_16", 16);
	public static final Symbol FLAG_CHECKERED_16 = simple(95, "flag_checkered_16", 16);
	public static final Symbol FLAG_EU = simple(96, "flag_eu", 16);
	public static final Symbol FLAG_RED_16 = simple(97, "flag_red_16", 16);
	public static final Symbol FLAG_YELLOW_16 = simple(98, "flag_yellow_16", 16);
	public static final Symbol FOLDER_16 = simple(99, "folder_16", 16);
	public static final Symbol FOLDER_2_16 = simple(100, "folder_2_16", 16);
	public static final Symbol FOLDER_AS_ROOT_16 = simple(101, "folder_as_root_16", 16);
	public static final Symbol FOLDER_BLUE_16 = simple(102, "folder_blue_16", 16);
	public static final Symbol FOLDER_EXPANSION_CONTROL_16 = simple(103, "folder_expansion_control_16", 16);
	public static final Symbol FOLDER_GREEN_16 = simple(104, "folder_green_16", 16);
	public static final Symbol FOLDER_ROOT_16 = simple(105, "folder_root_16", 16);
	public static final Symbol GROUP_16 = simple(106, "group_16", 16);
	public static final Symbol HELPTOPIC_16 = simple(107, "helptopic_16", 16);
	public static final Symbol HELP_16 = simple(108, "help_16", 16);
	public static final Symbol IMAGE_16 = simple(109, "image_16", 16);
	public static final Symbol IMAGE_TIP_16 = simple(110, "image_tip_16", 16);
	public static final Symbol IMPORT_16 = simple(111, "import_16", 16);
	public static final Symbol INFORMATION_16 = simple(112, "information_16", 16);
	public static final Symbol INIT_FORM = simple(113, "init_form", 16);
	public static final Symbol LANGUAGE_DE = simple(114, "language_de", 16);
	public static final Symbol LANGUAGE_EN = simple(115, "language_en", 16);
	public static final Symbol LEGALENTITYPARTNER_16 = simple(116, "legalentitypartner_16", 16);
	public static final Symbol LIBRARY_16 = simple(117, "library_16", 16);
	public static final Symbol LICENSABLE_NODE_16 = simple(118, "licensable_node_16", 16);
	public static final Symbol LOCKED_16 = simple(119, "locked_16", 16);
	public static final Symbol LOGO_CALNOLIO_16 = simple(120, "logo_calnolio_16", 16);
	public static final Symbol MAIL_16 = simple(121, "mail_16", 16);
	public static final Symbol MAIL_OK_16 = simple(122, "mail_ok_16", 16);
	public static final Symbol MEETING_16 = simple(123, "meeting_16", 16);
	public static final Symbol NEWSLETTER_16 = simple(124, "newsletter_16", 16);
	public static final Symbol NEWWINDOW_16 = simple(125, "newwindow_16", 16);
	public static final Symbol OK_16 = simple(126, "ok_16", 16);
	public static final Symbol OPEN_16 = simple(127, "open_16", 16);
	public static final Symbol PASTE_16 = simple(128, "paste_16", 16);
	public static final Symbol PAWN_RED_16 = simple(129, "pawn_red_16", 16);
	public static final Symbol PAWN_YELLOW_16 = simple(130, "pawn_yellow_16", 16);
	public static final Symbol PERIOD_RANGE = simple(131, "period_range", 16);
	public static final Symbol PERSON_16 = simple(132, "person_16", 16);
	public static final Symbol PREVIEW_16 = simple(133, "preview_16", 16);
	public static final Symbol PRINT_16 = simple(134, "print_16", 16);
	public static final Symbol PROJECT_16 = simple(135, "project_16", 16);
	public static final Symbol PROPERTIES_16 = simple(136, "properties_16", 16);
	public static final Symbol QUESTION_ANSWER_16 = simple(137, "question_answer_16", 16);
	public static final Symbol REFERENCE_16 = simple(138, "reference_16", 16);
	public static final Symbol REFRESH_16 = simple(139, "refresh_16", 16);
	public static final Symbol REPORT_16 = simple(140, "report_16", 16);
	public static final Symbol RESIDUAL_VALUE_DOUBLE_BLUE_RING_RED_ARROW = simple(141, "residual_value_double_blue_ring_red_arrow", 16);
	public static final Symbol RFC = simple(142, "rfc", 16);
	public static final Symbol RFC_REVISION = simple(143, "rfc_revision", 16);
	public static final Symbol RFC_TRANSLATION = simple(144, "rfc_translation", 16);
	public static final Symbol RING_BLUE_16 = simple(145, "ring_blue_16", 16);
	public static final Symbol RING_BLUE_INNER_BLUE_16 = simple(146, "ring_blue_inner_blue_16", 16);
	public static final Symbol RING_RED_16 = simple(147, "ring_red_16", 16);
	public static final Symbol ROW_ADD_16 = simple(148, "row_add_16", 16);
	public static final Symbol ROW_DELETE_16 = simple(149, "row_delete_16", 16);
	public static final Symbol SALDOSWITCH_16 = simple(150, "saldoswitch_16", 16);
	public static final Symbol SALESTAX_16 = simple(151, "salestax_16", 16);
	public static final Symbol SAVE_24 = simple(152, "save_24", 24);
	public static final Symbol SAVE_AS_16 = simple(153, "save_as_16", 16);
	public static final Symbol SEPARATOR_16 = simple(154, "separator_16", 16);
	public static final Symbol SIGN_DIVISION_16 = simple(155, "sign_division_16", 16);
	public static final Symbol SIGN_DOCUMENT = simple(156, "sign_document", 16);
	public static final Symbol SIGN_EQUAL_16 = simple(157, "sign_equal_16", 16);
	public static final Symbol SIGN_PERCENTAGE_16 = simple(158, "sign_percentage_16", 16);
	public static final Symbol SMALL_ADD_16 = simple(159, "small_add_16", 16);
	public static final Symbol SMALL_BULLET_BLUE_16 = simple(160, "small_bullet_blue_16", 16);
	public static final Symbol SMALL_BULLET_RED_16 = simple(161, "small_bullet_red_16", 16);
	public static final Symbol SMALL_CLOCK = simple(162, "small_clock", 16);
	public static final Symbol SMALL_DELETE_16 = simple(163, "small_delete_16", 16);
	public static final Symbol SMALL_DOCUMENT_16 = simple(164, "small_document_16", 16);
	public static final Symbol SMALL_EDIT_16 = simple(165, "small_edit_16", 16);
	public static final Symbol SMALL_ERROR_16 = simple(166, "small_error_16", 16);
	public static final Symbol SMALL_FLASH_16 = simple(167, "small_flash_16", 16);
	public static final Symbol SMALL_GEAR_16 = simple(168, "small_gear_16", 16);
	public static final Symbol SMALL_IMPORT = simple(169, "small_import", 16);
	public static final Symbol SMALL_INFORMATION_16 = simple(170, "small_information_16", 16);
	public static final Symbol SMALL_LEGAL_ENTITY_PARTNER_16 = simple(171, "small_legal_entity_partner_16", 16);
	public static final Symbol SMALL_LOCK_16 = simple(172, "small_lock_16", 16);
	public static final Symbol SMALL_OK_16 = simple(173, "small_ok_16", 16);
	public static final Symbol SMALL_PLAY = simple(174, "small_play", 16);
	public static final Symbol SMALL_STOP_16 = simple(175, "small_stop_16", 16);
	public static final Symbol SMALL_VIEW_16 = simple(176, "small_view_16", 16);
	public static final Symbol SMALL_WARNING_16 = simple(177, "small_warning_16", 16);
	public static final Symbol SORT_16 = simple(178, "sort_16", 16);
	public static final Symbol SORT_A_TO_Z_16 = simple(179, "sort_a_to_z_16", 16);
	public static final Symbol SORT_Z_TO_A_16 = simple(180, "sort_z_to_a_16", 16);
	public static final Symbol SQLQUERY_16 = simple(181, "sqlquery_16", 16);
	public static final Symbol SQUARE_BLUE_16 = simple(182, "square_blue_16", 16);
	public static final Symbol SQUARE_YELLOW_16 = simple(183, "square_yellow_16", 16);
	public static final Symbol STAR_GREY_16 = simple(184, "star_grey_16", 16);
	public static final Symbol STAR_GREY_24 = simple(185, "star_grey_24", 24);
	public static final Symbol STAR_LIGHT_GRAY_16 = simple(186, "star_light_gray_16", 16);
	public static final Symbol STAR_ORANGE_16 = simple(187, "star_orange_16", 16);
	public static final Symbol STAR_RED_16 = simple(188, "star_red_16", 16);
	public static final Symbol STAR_YELLOW_16 = simple(189, "star_yellow_16", 16);
	public static final Symbol STAR_YELLOW_24 = simple(190, "star_yellow_24", 24);
	public static final Symbol STOPWATCH_16 = simple(191, "stopwatch_16", 16);
	public static final Symbol STOP_16 = simple(192, "stop_16", 16);
	public static final Symbol STYLE_SHEET_16 = simple(193, "style_sheet_16", 16);
	public static final Symbol SUSAIMPORT_16 = simple(194, "susaimport_16", 16);
	public static final Symbol SUSAPARSER_16 = simple(195, "susaparser_16", 16);
	public static final Symbol SYNCHRONIZE_24 = simple(196, "synchronize_24", 24);
	public static final Symbol TALK = simple(197, "talk", 16);
	public static final Symbol TASKABLE_FOLDER_16 = simple(198, "taskable_folder_16", 16);
	public static final Symbol TASKPROJECT_16 = simple(199, "taskproject_16", 16);
	public static final Symbol TASK_CLOSED_16 = simple(200, "task_closed_16", 16);
	public static final Symbol TASK_IN_PROGRESS_16 = simple(201, "task_in_progress_16", 16);
	public static final Symbol TASK_MYTASKS_16 = simple(202, "task_mytasks_16", 16);
	public static final Symbol TASK_OPEN_16 = simple(203, "task_open_16", 16);
	public static final Symbol TEAM_LEADER = simple(204, "team_leader", 16);
	public static final Symbol TIMELEVEL_16 = simple(205, "timelevel_16", 16);
	public static final Symbol TODO_OPEN_16 = simple(206, "todo_open_16", 16);
	public static final Symbol TRANSACTIONTYPE_16 = simple(207, "transactiontype_16", 16);
	public static final Symbol TRIANGLE_GREEN_16 = simple(208, "triangle_green_16", 16);
	public static final Symbol TRIANGLE_RED_16 = simple(209, "triangle_red_16", 16);
	public static final Symbol TRIANGLE_YELLOW_16 = simple(210, "triangle_yellow_16", 16);
	public static final Symbol USER_ADMINISTRATOR = simple(211, "user_administrator", 16);
	public static final Symbol USER_ATTRIBUTES_16 = simple(212, "user_attributes_16", 16);
	public static final Symbol USER_GROUP = simple(213, "user_group", 16);
	public static final Symbol VALUATIONLEVELGROUP_16 = simple(214, "valuationlevelgroup_16", 16);
	public static final Symbol VALUATIONLEVEL_16 = simple(215, "valuationlevel_16", 16);
	public static final Symbol VIEW_ALL_ACCOUNTS_16 = simple(216, "view_all_accounts_16", 16);
	public static final Symbol VIEW_ALL_ACCOUNTS_24 = simple(217, "view_all_accounts_24", 24);
	public static final Symbol VIEW_BALANCE_DIFF_24 = simple(218, "view_balance_diff_24", 24);
	public static final Symbol VIEW_CHART_16 = simple(219, "view_chart_16", 16);
	public static final Symbol VIEW_CHART_OVERLAY_24 = simple(220, "view_chart_overlay_24", 24);
	public static final Symbol VIEW_CONSOLIDATION_24 = simple(221, "view_consolidation_24", 24);
	public static final Symbol VIEW_CONSOLIDATION_SUMMARY_24 = simple(222, "view_consolidation_summary_24", 24);
	public static final Symbol VIEW_LEGALENTITYPARTNER_24 = simple(223, "view_legalentitypartner_24", 24);
	public static final Symbol VIEW_OVERLAY = simple(224, "view_overlay", 16);
	public static final Symbol VIEW_PERIOD_24 = simple(225, "view_period_24", 24);
	public static final Symbol VIEW_SINGLE_COLUMN_24 = simple(226, "view_single_column_24", 24);
	public static final Symbol VIEW_VALUATIONLEVEL_24 = simple(227, "view_valuationlevel_24", 24);
	public static final Symbol WARNING_16 = simple(228, "warning_16", 16);
	public static final Symbol WORKSPACECONFIG_16 = simple(229, "workspaceconfig_16", 16);

	/**
	 * Is 0 for NIL, positive for named symbols and negative for composites; equality, hash, text
	 * and encoding use only this.
	 */
	private final int iconID;
	/**
	 * Is null only for NIL; the size getters treat that as 0 by 0.
	 */
	private final SymbolInformation information;

	/**
	 * Used only to build NIL.
	 */
	private Symbol(ValueType valueType) {
		super(valueType);
		iconID = 0;
		information = null;
	}

	private Symbol(int iconID, @NotNull SymbolInformation information) {
		this.iconID = iconID;
		this.information = information;
	}

	/**
	 * Width and height are both size, so CONFIG_24 is 24 by 24.
	 */
	private static Symbol simple(int id, String fileName, int size) {
		return register(new Symbol(id, new SimpleSymbolInformation(id, Name.valueOf(fileName), size, size)));
	}

	/**
	 * Returns the symbol already stored under the id if there is one; otherwise it stores and
	 * returns the argument. Callers must use the returned value so that one id keeps one instance.
	 */
	private static Symbol register(Symbol symbol) {
		Symbol old = BY_ID.putIfAbsent(symbol.iconID, symbol);
		return old != null ? old : symbol;
	}

	/**
	 * The symbol with the given id; NIL for 0 or an id that is unknown.
	 */
	@NotNull
	public static Symbol valueOf(int iconID) {
		// Finds named ids, and negative ids only after that composite was built or deserialised in
		// this run. For example, valueOf(12) gives ADD_16, while 0 or an unregistered negative id
		// gives NIL.
		return BY_ID.getOrDefault(iconID, NIL);
	}

	@NotNull
	public static Symbol valueOf(@Nullable Integer iconID) {
		// A null boxed id is treated like an unknown id.
		return iconID == null ? NIL : valueOf(iconID.intValue());
	}

	/**
	 * The symbols drawn over each other, the first at the bottom.
	 */
	@NotNull
	public static Symbol createCascadingSymbol(@NotNull Symbol... symbols) {
		// The varargs array is copied before wrapping, so later writes to the caller's array
		// change neither this list nor its hash. The list's equality follows element order, so A
		// over B is a different composite from B over A.
		List<Symbol> list = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(symbols)));
		// Kind 1 marks stacking; the same list passed to createMultiSymbol uses kind 2 and so
		// starts from a different id.
		int id = compositeID(1, list.hashCode(), list);
		return register(new Symbol(id, new CascadingSymbolInformation(id, list)));
	}

	/**
	 * The symbols side by side.
	 */
	@NotNull
	public static Symbol createMultiSymbol(@NotNull Symbol... symbols) {
		List<Symbol> list = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(symbols)));
		int id = compositeID(2, list.hashCode(), list);
		// Building the same list twice returns the first instance: compositeID stops at the id
		// whose content matches, and register then hands back the stored symbol.
		return register(new Symbol(id, new MultiSymbolInformation(id, list)));
	}

	@NotNull
	public static Symbol createDisabledSymbol(@NotNull Symbol symbol) {
		// NIL and already-disabled symbols come back unchanged, so disabling twice does not wrap a
		// disabled symbol again.
		if (symbol.isNIL() || symbol.information instanceof DisabledSymbolInformation) {
			return symbol;
		}
		// The original's id serves as the hash. For ADD_16 (id 12) this gives 12*31+3 = 375 and
		// then id -376, unless that id already holds other content.
		int id = compositeID(3, symbol.iconID, symbol);
		return register(new Symbol(id, new DisabledSymbolInformation(symbol)));
	}

	/**
	 * The symbol of a file type.
	 *
	 * @param fileName a file name or extension such as ".pdf"
	 */
	@NotNull
	public static Symbol createFileSymbol(@NotNull String fileName, boolean fileLock) {
		// Only the part after the last dot counts, lower-cased: "Report.PDF", ".pdf" and "pdf" all
		// give "pdf", and "archive.tar.gz" gives "gz". A name without a dot is taken whole as the
		// extension.
		int dot = fileName.lastIndexOf('.');
		String extension = (dot >= 0 ? fileName.substring(dot + 1) : fileName).toLowerCase();
		// Doubling the extension hash and adding the lock flag puts the locked and unlocked forms
		// of one extension on different starting ids. The content compared is the pair of
		// extension and flag.
		int id = compositeID(4, extension.hashCode() * 2 + (fileLock ? 1 : 0), Arrays.asList(extension, fileLock));
		return register(new Symbol(id, new FileSymbolInformation(id, extension, fileLock)));
	}

	/**
	 * Derives a negative id from kind and hash, then walks down from it to the first id that is
	 * either free or held by a composite with equal content. Equal content thus comes back to the
	 * same id within a run, while a clash with other content moves to a lower id.
	 */
	private static int compositeID(int kind, int hash, Object content) {
		// The mask keeps bits 0 to 29 of hash*31+kind, so the value lies between 0 and 0x3fffffff
		// even when the product overflows or is negative. Negating and subtracting 1 puts the
		// start between -1 and -0x40000000: never 0 and never a named id.
		int id = -((hash * 31 + kind) & 0x3fffffff) - 1;
		// Keep apart from composites of another kind or content that hash alike.
		while (BY_ID.containsKey(id) && !content.equals(contentOf(BY_ID.get(id), kind))) {
			// contentOf gives null for a symbol of another kind, and content is not null here, so
			// such ids are skipped as well.
			id--;
		}
		return id;
	}

	/** What a composite of the kind is made of; null for a symbol of another kind. */
	private static Object contentOf(Symbol symbol, int kind) {
		SymbolInformation info = symbol.information;
		// The kinds match the create methods: 1 cascading, 2 multi, 3 disabled, and any other
		// value file. Each branch must return what its create method passes to compositeID as
		// content; otherwise an equal composite would not be recognised and would get a new id.
		switch (kind) {
			case 1:
				return info instanceof CascadingSymbolInformation ? ((CascadingSymbolInformation) info).getSymbolList() : null;
			case 2:
				return info instanceof MultiSymbolInformation ? ((MultiSymbolInformation) info).getSymbolList() : null;
			case 3:
				return info instanceof DisabledSymbolInformation ? ((DisabledSymbolInformation) info).getOriginalSymbol() : null;
			default:
				// Rebuilds the same two-element list that createFileSymbol passes, so equals
				// compares extension and lock flag.
				return info instanceof FileSymbolInformation
						? Arrays.asList(((FileSymbolInformation) info).getFileExtension(), ((FileSymbolInformation) info).isFileLock()) : null;
		}
	}

	public int getIconID() {
		return iconID;
	}

	@Nullable
	public SymbolInformation getSymbolInformation() {
		return information;
	}

	public int getWidth() {
		// NIL reports 0; other symbols take their size from their information.
		return information == null ? 0 : information.getWidth();
	}

	public int getHeight() {
		return information == null ? 0 : information.getHeight();
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(Symbol that) {
		// Two symbols with the same id count as equal whatever their information holds.
		return iconID == that.iconID;
	}

	@Override
	protected int hashCodeNotNIL() {
		return iconID;
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		// The text is the id, such as "12" for ADD_16 or "-376" for the disabled ADD_16 traced
		// above.
		return Text.safeValueOf(Integer.toString(iconID));
	}

	/**
	 * A deserialised NIL becomes the NIL constant. Any other copy becomes the instance already
	 * registered under its id, or the copy itself once registered, so one id keeps one live
	 * object.
	 */
	private Object readResolve() {
		if (isNIL()) {
			return NIL;
		}
		return register(this);
	}

	public static final class Type extends AbstractDataType<Symbol> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(60, NIL, ParameterCategory.NONE);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Symbol");
		}

		@Override
		protected String encodeNotNIL(Symbol data) {
			// Stores the id in decimal. decodeNotNIL reverses this through valueOf, so a
			// composite's text decodes to that composite only while it is registered in the
			// running program, and to NIL otherwise.
			return Integer.toString(data.iconID);
		}

		@Override
		protected Symbol decodeNotNIL(String data) {
			// Integer.parseInt throws NumberFormatException for text that is not a decimal int.
			return valueOf(Integer.parseInt(data));
		}

		private Object readResolve() {
			// Keeps the single TYPE instance after deserialisation.
			return TYPE;
		}
	}
}
