package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.List;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Servlet for folders: creating them, sorting and pasting their children, and changing their icon, row format
 * and name.
 */
@Servlet(4090)
public interface FolderServlet extends PackagedResponseServlet {

	/**
	 * The kinds of folder {@link #createFolder} can create.
	 */
	enum FolderType {
		AUDIT_TRAIL_FOLDER,
		BLUEPRINT_FOLDER,
		DATA_TRANSFORMATION_FOLDER,
		DEFAULT_WORKSPACE_FOLDER,
		ETL_PROCESS_NODE_FOLDER,
		EXECUTION_CONFIGURATION_FOLDER,
		FAVORITE_FOLDER,
		FINANCIAL_CUBE_FOLDER,
		FINANCIAL_DIMENSION_FOLDER,
		IMPORT_CONFIGURATION_FOLDER,
		IMPORT_FOLDER,
		PERSISTENT_ATTRIBUTE_FOLDER,
		PERSISTENT_CURRENCY_CONVERSION_FOLDER,
		PERSISTENT_DISPLAY_CURRENCY_FOLDER,
		PERSISTENT_FINANCIAL_VIEW_CONFIG_FOLDER,
		PERSISTENT_TEXT_TEMPLATE_FOLDER,
		PERSISTENT_TRANSACTION_CURRENCY_FOLDER,
		SCRIPT_FOLDER,
		TIME_LEVEL_FOLDER,
		USER_FOLDER,
		USER_GROUP_FOLDER,
		VALUATION_LEVEL_DELTA_FOLDER,
		VALUATION_LEVEL_GROUP_FOLDER,
		VIRTUAL_DATABASE_FOLDER
	}

	/** Creates a folder of the type with the name below the folder with the object ID. */
	@Create
	@MethodKey(40901)
	void createFolder(@NotNull FolderType folderType, NameData folderName, long objectID) throws ServerAccessException;

	@ExecuteWriting
	@MethodKey(40902)
	void executeWritingSortChildren(@NotNull AlphabeticallySortType sortType, long objectID, @NotNull List ordererdObjects)
			throws ServerAccessException;

	@Update
	@MethodKey(40903)
	void updateIcon(long objectID, @NotNull Symbol symbol) throws ServerAccessException;

	@Update
	@MethodKey(40904)
	void updateRowFormatID(long objectID, int rowFormatID) throws ServerAccessException;

	@Update
	@MethodKey(40905)
	void updateIdentifiable(long objectID, @NotNull NameData newAlias, boolean useSymbol, boolean isSymbolChanged,
			Symbol newSymbol, boolean isRowFormatIDChanged, int rowFormatID) throws ServerAccessException;

	@ExecuteWriting
	@MethodKey(40906)
	void executeWritingPasteChild(long targetObjectID, long childObjectID, boolean isWorkbook) throws ServerAccessException;

	@ExecuteWriting
	@MethodKey(40907)
	void executeWritingPasteNode(@NotNull TreeDataNode target, @NotNull List<TreeDataNode> childNodes, boolean isMove)
			throws ServerAccessException;

	/**
	 * Whether the children of a folder are kept in alphabetical order: switched on, switched off,
	 * or not possible for that folder.
	 */
	enum AlphabeticallySortType {
		SELECTED,
		DESELECTED,
		NOT_SUPPORTED
	}
}
