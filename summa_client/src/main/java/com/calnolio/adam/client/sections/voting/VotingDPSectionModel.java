/*
 * Adds voting behaviour to the default detail-panel model and reads the voting's values from the
 * generic properties "VotingState", "VotingOption", "VotingCount" and "VotingUsers". The section
 * becomes read-only once the voting is closed, and committing configuration edits asks for
 * confirmation before existing results are overwritten. sendVotes and closeVoting each confirm
 * with the user and then call AdamMiscServlet for the voting node currently selected in the
 * explorer; server failures are shown as error messages. The remaining helpers derive counts from
 * the option containers for the section's UI.
 */
package com.calnolio.adam.client.sections.voting;

import com.calnolio.adam.shared.VotingOptionContainer;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

public class VotingDPSectionModel extends DefaultDPSectionModel
{
    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode()
    {
        // A closed voting forces read access; an open one keeps whatever mode the default model
        // decides.
        boolean state = (boolean)get("VotingState");
        if (state)
        {
            return DPSectionModel.DPSectionMode.READ_ACCESS;
        }
        return super.getDPSectionMode();
    }

    @Override
    protected boolean doCommitChanges()
    {
        // Short-circuits: with no votes nothing is asked, and with votes the user must confirm
        // before the default commit runs; declining returns false without committing.
        return (!hasVotes() || confirmOverwrite()) && super.doCommitChanges();
    }

    boolean sendVotes()
    {
        final UIText warning;
        // The message is built first because the dialog below needs it; with one vote left the
        // singular text is used, otherwise the count, such as 3, is inserted.
        if (getRemainingVotes() == 1)
        {
            warning = UIText.DE("Sie können noch eine Stimme verteilen. Diese verfällt, sobald Sie Ihr Abstimmungsergebnis speichern. Möchten Sie Ihr Abstimmungsergebnis trotzdem speichern?");
        }
        else
        {
            warning = UIText.textDE("Sie können noch '%1' Stimmen verteilen. Diese verfallen, sobald Sie Ihr Abstimmungsergebnis speichern. Möchten Sie Ihr Abstimmungsergebnis trotzdem speichern?").param("%1",getRemainingVotes()).build();
        }
        boolean confirmOverwrite;
        try
        {
            // With no votes left, no dialog is shown and sending goes ahead; otherwise the user's
            // yes or no decides.
            confirmOverwrite = !hasRemainingVotes()
                || LNOptionPane.showYesNoDialog(getContext().getUiContainer(), UIName.DE("Warnhinweis"), warning);
        }
        catch (ServerAccessException e)
        {
            // toAccessException returns the same exception, so it is rethrown unchanged.
            throw toAccessException(e);
        }

        if (confirmOverwrite)
        {
            try
            {
                AdamMiscServlet edaMiscServlet = ServletAccess.get(AdamMiscServlet.class, getLock(), true);

                // Passes the complete option list together with the object ID of the current
                // voting.
                edaMiscServlet.executeWritingSendVotings(getCurrentVoting().getObjectID(), getVotingOptions());
            }
            catch (ServerAccessException e)
            {
                ServerAccessUIUtil.showErrorMessage(context, e);
            }
        }

        // Returns the confirmation decision; the outcome of the server call does not change it.
        return confirmOverwrite;
    }

    void closeVoting()
    {
        // Nothing is sent to the server unless the user answers yes.
        if (LNOptionPane.showYesNoDialog(getContext().getUiContainer(), UIName.DE("Speichern"), UIText.DE("Soll die Abstimmung beendet werden?")))
        {
            try
            {
                AdamMiscServlet voteServlet = ServletAccess.get(AdamMiscServlet.class, getLock(), true);
                voteServlet.executeWritingCloseVoting(getCurrentVoting().getObjectID());
            }
            catch (ServerAccessException e)
            {
                ServerAccessUIUtil.showErrorMessage(context, e);
            }
        }
    }

    boolean hasVoted()
    {
        // The current user counts as having voted when their object ID is in the "VotingUsers"
        // set.
        return getVotingUsers().contains(getSarahAccessBridge().getUser().getObjectID());
    }

    boolean isVotingClosed()
    {
        return (Boolean)get("VotingState");
    }

    @SuppressWarnings("unchecked")
    List<VotingOptionContainer> getVotingOptions()
    {
        return (List<VotingOptionContainer>) get("VotingOption");
    }

    int getRemainingVotes()
    {
        // Starts from the votes allowed per user and subtracts one for each option whose voted
        // flag is set, so 3 allowed with 2 options marked leaves 1.
        int votes = ((FormattedNumber) get("VotingCount")).intValue();
        for (VotingOptionContainer model : getVotingOptions())
        {
            if (model.isVoted())
            {
                votes--;
            }
        }
        return votes;
    }

    boolean hasRemainingVotes()
    {
        return getRemainingVotes() > 0;
    }

    int getTotalVoteCount()
    {
        int count = 0;

        for (VotingOptionContainer container : getVotingOptions())
        {
            count += container.getVotingOptionCount();
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    Set<Long> getVotingUsers()
    {
        return (Set<Long>) get("VotingUsers");
    }

    private boolean hasVotes()
    {
        for (VotingOptionContainer container : getVotingOptions())
        {
            // An option counts if it is marked now or already holds votes, so any earlier result
            // triggers the overwrite question.
            if (container.isVoted() || container.getVotingOptionCount() > 0)
            {
                return true;
            }
        }
        return false;
    }

    private boolean confirmOverwrite()
    {
        return LNOptionPane.showYesNoDialog(context.getUiContainer(), UIName.DE("Speichern"),
                UIText.DE("Durch diese Änderungen werden die bisherigen Abstimmungsergebnisse gelöscht. Wollen Sie die Änderungen speichern?"));
    }

    private IdentifiableView getCurrentVoting()
    {
        // The cast requires the explorer's current node to be the voting this section shows; its
        // object ID identifies that voting to the servlet.
        return (IdentifiableView) getContext().getCurrentExplorerNode();
    }

    private static ServerAccessException toAccessException(ServerAccessException exception)
    {
        return exception;
    }

}
