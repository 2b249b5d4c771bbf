/*
 * Summa's state model registers seven concrete states under their StateType keys. Each state type
 * is placed by its position in the combined Sarah-and-Summa state list. fillDataModel walks that
 * same list and puts a tree node for every available state into the data model. The two time-level
 * states appear only when the licence enables planning time levels. The model asks for no write
 * permissions and adds no kill-rejecting reasons.
 */
package com.calnolio.summa.database.model.state;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.sarah.database.model.state.StateModel;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.SarahKeys;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.state.StateTypeInterface;
import com.calnolio.summa.database.model.businessevent.listener.BusinessEventStateConfigurationInvalid;
import com.calnolio.summa.database.model.businessevent.listener.JournalStateRecalculationFailed;
import com.calnolio.summa.database.model.businessevent.listener.JournalStateRecalculationNecessary;
import com.calnolio.summa.database.model.datalevel.TimeLevelStateOpenMonths;
import com.calnolio.summa.database.model.datalevel.TimeLevelStateUnsynchronized;
import com.calnolio.summa.database.model.statistic.StatisticModelsState;
import com.calnolio.summa.shared.StateType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.permission.Permission;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;

public class SummaStateModel extends StateModel implements DefaultObjectGraphMember
{

    @NotNull
    @Override
    public UIName getFolderName(StateTypeInterface state)
    {
        // The folder name comes from the state type itself, not from the registered state object.
        return state.getFolderName();
    }

    @Override
    public int getIndexOf(StateTypeInterface stateType)
    {
        // The position in the combined array sets the folder order; List.indexOf returns -1 for a
        // type that is not in the array.
        List<StateTypeInterface> stateTypes = Arrays.asList(StateType.getSarahAndSummaStates());
        return stateTypes.indexOf(stateType);
    }

    @NotNull
    @Override
    public Set<Permission> getWriteAccessPermissions()
    {
        // Returns an empty set, so this model lists no write permissions.
        return Collections.emptySet();
    }

    @Override
    protected void fillWithKillRejectingReasons(@NotNull final List<MediaBlock> killRejectingReasonsAndDetails)
    {
        // nothing to do
    }

    @Override
    protected void initStates()
    {
        // fillDataModel later looks states up by these same keys through getState, so each state
        // type it reaches must be registered here.
        addState(StateType.StatisticModelAssignments, new StatisticModelsState());
        addState(StateType.TimeLevelUnsynchronized, new TimeLevelStateUnsynchronized());
        addState(StateType.TimeLevelOpenMonths, new TimeLevelStateOpenMonths());
        addState(StateType.JournalRecalculationNecessary, new JournalStateRecalculationNecessary());
        addState(StateType.JournalRecalculationFailed, new JournalStateRecalculationFailed());
        addState(StateType.BusinessEventConfigurationInvalid, new BusinessEventStateConfigurationInvalid());
        addState(SarahKeys.Constants.StateType.ScheduledTasks, new TasksPlannedState());
    }

    @Override
    public void fillDataModel(MapDataModel<StateTypeInterface, TreeDataNode> mapDataModel)
    {
        for (final StateTypeInterface state : StateType.getSarahAndSummaStates())
        {
            if (isStateAvailable(state))
            {
                // A fresh tree node is built on every call, using the current SecurityManager.
                mapDataModel.put(state, getState(state).createStateTreeDataNode(com.calnolio.permission.SecurityManager.current()));
            }
        }
    }

    private boolean isStateAvailable(final StateTypeInterface state)
    {
        // The two time-level states are matched by reference and depend on the
        // planning-time-levels licence flag; every other state type is always available.
        if (state == StateType.TimeLevelOpenMonths || state == StateType.TimeLevelUnsynchronized)
        {
            return LicenseController.getInstance().getLicense().isPlanningTimeLevelsEnabled();
        }
        else
        {
            return true;
        }
    }



    public SummaStateModel(long modelID)
    {
        super(modelID);
    }


    public SummaStateModel(LogConstructorElement element)
    {
        super(element);
    }

    public SummaStateModel(InstanceConstructorElement element)
    {
        super(element);
    }

    private static int reserved = 0;

}
