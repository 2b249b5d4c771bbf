/*
 * Declares a remote contract, tagged @Servlet(1584) and built on PackagedResponseServlet, covering
 * employee and engagement forms, votings, rating forms, address checks, development orders,
 * reports, calendars, projects, features and licensable files. Each method is marked @Create,
 * @Update or @ExecuteWriting and carries its own @MethodKey. Every method returns void and can
 * fail with ServerAccessException.
 */
package com.calnolio.adam.shared.communication.servlet.imdb;

import com.calnolio.adam.shared.VotingOptionContainer;
import com.calnolio.adam.shared.develop.DevOrderType;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.adam.shared.employee.TalkType;
import com.calnolio.adam.shared.lucanetengage.CalnoLioEngageTalkType;
import com.calnolio.lisa.security.Signature;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.util.List;

import ln.base_data.text.Name;
import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Servlet(1584)
public interface AdamMiscServlet extends PackagedResponseServlet {

    @Create
    @MethodKey(1585)
    void createEmployeeForm(@NotNull Name employeeName, TalkType talkType,
                            long toParentID, long formCategoryID, long employeePositionID, long employeeID, @Nullable Long consultantID,
                            @Nullable Long lastMeetingDate, @Nullable Long additionalFormID, boolean isAddedToEmployee) throws ServerAccessException;

    /**
     * Unlike createEmployeeForm, this method takes no position or additional-form ID and requires
     * a non-null CalnoLioEngageTalkType.
     */
    @Create
    @MethodKey(3775)
    void createCalnoLioEngageForm(@NotNull Name employeeName, @NotNull CalnoLioEngageTalkType talkType,
                                 long toParentID, long formCategoryID, long employeeID, @Nullable Long consultantID,
                                 @Nullable Long lastMeetingDate, boolean isAddedToEmployee) throws ServerAccessException;

    @Update
    @MethodKey(3782)
    void updateResetCalnoLioEngageFormSignatures(long engageFormRootID) throws ServerAccessException;

    /**
     * Options and recipients travel together as one non-null list of VotingOptionContainer. The
     * voting master ID is the same kind of argument that executeWritingCloseVoting takes.
     */
    @ExecuteWriting
    @MethodKey(1679)
    void executeWritingSendVotings(long votingMasterId, @NotNull List<VotingOptionContainer> optionsAndRecipients) throws ServerAccessException;

    @ExecuteWriting
    @MethodKey(1680)
    void executeWritingCloseVoting(long votingMasterID) throws ServerAccessException;

    /**
     * Proposed raters are sent as full UserTreeDataNode entries rather than IDs, together with the
     * parent ID and name for the new node.
     */
    @Create
    @MethodKey(2052)
    void createAnonymousRatingForms(long targetPositionId, @NotNull List<UserTreeDataNode> proposedRaters,
                                    long newNodeParentId, @NotNull Name newNodeName) throws ServerAccessException;

    /**
     * addressID is a String, not a long like the user node ID, and the date must be a non-null UTC
     * point.
     */
    @Update
    @MethodKey(1735)
    void updateCompanyAddressChecked(long userNodeID, String addressID, @NotNull UTC date) throws ServerAccessException;

    /**
     * type must be non-null, while name has no nullability annotation.
     */
    @Create
    @MethodKey(1741)
    void createDevOrderNode(@NotNull DevOrderType type, long toParentID, Name name) throws ServerAccessException;

    @Create
    @MethodKey(1764)
    void createTimeReport(long toParentID, Month month) throws ServerAccessException;

    /**
     * The argument order is reversed compared with createTimeReport, which takes parent then
     * month; this method takes month then parent. Positional calls must follow each signature.
     */
    @Create
    @MethodKey(1768)
    void createCalendar(@NotNull Month month, long toParentID) throws ServerAccessException;

    @Create
    @MethodKey(1769)
    void createProjectNode(long toParentID, Name name, long abstractCustomerID, long defaultRateID) throws ServerAccessException;

    /**
     * The parameter list is identical to createProjectNode above, so only the method key tells the
     * two calls apart.
     */
    @Create
    @MethodKey(4026)
    void createExternalExpensesProjectNode(long toParentID, Name name, long abstractCustomerID, long defaultRateID) throws ServerAccessException;

    /**
     * The start and end phases and the effort units are passed as non-null Strings, and the phase
     * mode as a long. None of them is constrained by its type.
     */
    @Create
    @MethodKey(1770)
    void createFeatureNode(long toParentID, Name name, long startPhaseDeterminationMode, @NotNull String startPhase, @NotNull String plannedEndPhase,
                           @NotNull String plannedEffortUnits, boolean isPlanningWithEpics, boolean hasPlanningPoker) throws ServerAccessException;

    @Create @MethodKey(1771)
    void createExpenseReport(long toParentID, @NotNull Month selectedMonth) throws ServerAccessException;

    @Create @MethodKey(1774)
    void createLicensableDOMFileNode(@NotNull String key, long filesFolderID) throws ServerAccessException;

    /**
     * This method takes the same IDs as createEmployeeForm, minus the talk type, parent, meeting
     * date, additional form and added-to-employee flag.
     */
    @Create @MethodKey(1777)
    void createRootEmployeeForm(@NotNull Name employeeName, long formCategoryID, long employeePositionID, long employeeID, @Nullable Long consultantID) throws ServerAccessException;

    @ExecuteWriting
    @MethodKey(1869)
    void executeWritingSignEmployee(long employeeFormID, Signature signature) throws ServerAccessException;

    @ExecuteWriting
    @MethodKey(1874)
    void executeWritingNextStep(long employeeFormID, Phase nextPhase, PhaseState state) throws ServerAccessException;

    @ExecuteWriting
    @MethodKey(1875)
    void executeWritingSetPhase(long employeeFormID, @NotNull Phase nextPhase, @NotNull PhaseState state) throws ServerAccessException;

    /**
     * The boolean selects whether the form finishes immediately.
     */
    @ExecuteWriting
    @MethodKey(1876)
    void executeWritingSetFinished(long employeeFormID, boolean finishImmediately) throws ServerAccessException;

    /**
     * Unblocking takes a root ID; engagement forms use the separate key 3783 below.
     */
    @ExecuteWriting @MethodKey(3773)
    void executeWritingUnblockEmployeeForm(long employeeFormRootID) throws ServerAccessException;

    @ExecuteWriting @MethodKey(3783)
    void executeWritingUnblockEngageForm(long engageFormRootID) throws ServerAccessException;
}
