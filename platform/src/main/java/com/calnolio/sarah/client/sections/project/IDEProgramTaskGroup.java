package com.calnolio.sarah.client.sections.project;

import java.util.List;
import java.util.function.Consumer;

import com.calnolio.common.ide.io.IDEProgramExecutionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.ProgramNodeExecutionContainer;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the initial task of programs after their nodes were created or copied, and their deleting
 * task before their nodes are deleted. Each node whose task fails is handed to the given consumer.
 * Running a task itself is a stand-in: the program runtime is not part of this build (see runTask).
 */
public final class IDEProgramTaskGroup {

	private IDEProgramTaskGroup() {
	}

	/** Only consolidation programs (standing in a consolidated financial statement tree) have these tasks. */
	public static boolean canExecuteInitialAndDeletingTask(@NotNull TreeDataNode programNode,
			@Nullable NodeInfoContainer.TreeInfo.TreeType treeType) {
		return treeType == NodeInfoContainer.TreeInfo.TreeType.CONSOLIDATED_FINANCIAL_STATEMENT;
	}

	/** @param containers null or empty where there is nothing to run */
	public static void executeInitialTask(@NotNull UIContext context, @Nullable List<ProgramNodeExecutionContainer> containers,
			@NotNull Consumer<IdentifiableView> failedNodes) throws ServerAccessException {
		execute(context, containers, failedNodes, UIText.DE("Initialisierung ausführen"));
	}

	public static void executeDeleteTask(@NotNull UIContext context, @Nullable List<ProgramNodeExecutionContainer> containers,
			@NotNull Consumer<IdentifiableView> failedNodes) throws ServerAccessException {
		execute(context, containers, failedNodes, UIText.DE("Löschen ausführen"));
	}

	private static void execute(UIContext context, @Nullable List<ProgramNodeExecutionContainer> containers,
			Consumer<IdentifiableView> failedNodes, UIText title) {
		if (containers == null) {
			return;
		}
		for (ProgramNodeExecutionContainer container : containers) {
			if (!container.isTaskExecutable()) {
				continue;
			}
			try {
				runTask(container);
			} catch (IDEProgramExecutionException e) {
				failedNodes.accept(container.getProgramNode());
				LNOptionPane.showErrorMessage(context.getXWindow(), title, UIText.GLOBAL(String.valueOf(e.getMessage())));
			}
		}
	}

	/** Stand-in: a program's task is program code, and the program runtime is not part of this build. */
	private static void runTask(ProgramNodeExecutionContainer container) throws IDEProgramExecutionException {
		throw new IDEProgramExecutionException("The program runtime is not part of this build (task of "
				+ container.getProgramNode() + ").");
	}
}
