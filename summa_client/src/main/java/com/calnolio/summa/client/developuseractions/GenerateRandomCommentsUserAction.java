/*
 * Asks the user how many comments to create, sends that number to the develop-actions servlet, and
 * shows a status display while the request runs. The reply maps each comment receiver to counts
 * per second-level view, and it is rendered as indented text in a message dialog. The dialog's
 * validator rejects input that does not decode as a 32-bit integer. Any runtime exception from the
 * dialog, the server call or the report ends in an exception dialog.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.dialogs.LNMessageWithDetailDialogCreator;
import com.calnolio.lisa.widgets.dialogs.LNOneInputDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.stream.Collectors;

import ln.base_data.num.Int32;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_encode.DecodingException;

import org.jetbrains.annotations.NotNull;

/**
 * Action to generate random comments.
 */
final class GenerateRandomCommentsUserAction extends AbstractUserAction
{
	/**
	 * Shared title for the action, the input dialog, the result dialog and the validator.
	 */
	private static final Text actionTitle = Text.valueOf("Generate random comments");

	/**
	 * Create the action object.
	 */
	GenerateRandomCommentsUserAction(UIContext uiContext)
	{
		super(uiContext, actionTitle);
		setTooltip(Text.valueOf("Create random comments for existing persistent values"));
	}

	@Override
	protected void execute(ActionEvent e)
	{
		try
		{
			// The same controller is given to the servlet access and to the status display call,
			// so both refer to one request.
			ServletRequestAbortController abortController = new ServletRequestAbortController(getUIContext());
			LNOneInputDialogCreator.Result dialogResult = LNOneInputDialogCreator.showDialog(getUIContext(),
					createInputValidator(),
					actionTitle, // title
					Text.valueOf("How many comments shall be created?"), // message
					Text.valueOf("1000"), // initial value
					200,
					100);
			// A cancelled dialog returns before any server call is made.
			if (dialogResult.wasDialogCanceled())
				return;

			// The lambda parses the validated input and runs the servlet call; the outer map is
			// keyed by receiver, the inner map holds a count per view.
			Map<IdentifiableView, Map<IdentifiableView, Integer>> result = ServerAccessUIUtil.executeServerAccessLambdaDisplayingStatusUpdates(getUIContext(),

					() -> ServletAccess.get(DevelopActionsServlet.class, abortController).executeWritingCreateComments(Integer.parseInt(dialogResult.getString())),

					Text.valueOf("Creating comments..."),

					"commentReceiverId",
					abortController);

			LNMessageWithDetailDialogCreator.showDialog(getUIContext().getUiContainer().getXWindow(), // associated window
					getUIContext(),
					actionTitle,
					TextBlock.valueOf("Successfully created comments:\n\n" + describeCreatedComments(result)),
					Text.NIL);
		}
		catch (RuntimeException ex)
		{
			LNExceptionDialogCreator.newDialog(getUIContext()).withThrowable(ex).show();
		}
	}

	/**
	 * Builds one block per receiver: "A = " followed by each inner entry on its own line, indented
	 * two spaces. For example, A with two inner entries gives three lines. An empty result yields
	 * an empty string, so the message ends after the header.
	 */
	private String describeCreatedComments(Map<IdentifiableView, Map<IdentifiableView, Integer>> result)
	{
		return result.entrySet().stream().map(e ->
		{
			String commentsPerType = "\n" + e.getValue().entrySet().stream().map(eMap -> "  " + eMap).collect(Collectors.joining("\n"));
			return e.getKey() + " = " + commentsPerType;
		}).collect(Collectors.joining("\n"));
	}

	/**
	 * Create result validator for LNOneInputDialogCreator.
	 */
	@NotNull
	private LNOneInputDialogCreator.InputValidator createInputValidator()
	{
		// The validator returns TextBlock.NIL when the text decodes and otherwise returns the
		// decoder's message.
		return new LNOneInputDialogCreator.InputValidator()
		{
			@Override
			public TextBlock validate(String s)
			{
				try
				{
					// The decoded value is discarded; decoding only checks the input.
					Int32.TYPE.decode(s);
					return TextBlock.NIL;
				}
				catch (DecodingException e)
				{
					return TextBlock.valueOf(e.getMessage());
				}
			}

			@Override
			public Text getTitle()
			{
				return actionTitle;
			}
		};
	}
}
