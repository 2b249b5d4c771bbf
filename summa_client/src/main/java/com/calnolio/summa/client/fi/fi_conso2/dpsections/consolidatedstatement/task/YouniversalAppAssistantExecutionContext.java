/*
 * Holds the fixed inputs of one assistant run: a logger actor address, refs to the assistant,
 * group and data level, a month interval and the assistant's name. The public constructor derives
 * these from an assistant node and a context container. The reader constructor and $write carry
 * the six fields in one fixed order, so the object can be rebuilt after transfer. The remote stage
 * alias and number format are not stored and are produced on each call.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.task;

import com.calnolio.actor.ActorAddress;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.string.Name;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.base.time.MonthOfYear;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_api.common.MasterCapableRef;
import com.calnolio.fi_api.datalevel.ActualDataLevelRef;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.fi_api.datalevel.PlanningDataLevelRef;
import com.calnolio.fi_api.group.GroupRef;
import com.calnolio.fi_app_integration.AssistantExecutionContext;
import com.calnolio.fi_app_ui.format.NumberFormatSetting;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.shared.container.AssistantContextContainer;
import com.calnolio.summa.client.program.ProgramUtil;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class YouniversalAppAssistantExecutionContext
        extends BeamableObject
        implements AssistantExecutionContext
{
    @NotNull
    private final ActorAddress processLoggerActorAddress;
    @NotNull
    private final MasterCapableRef masterCapableRef;
    @NotNull
    private final GroupRef groupRef;
    @NotNull
    private final DataLevelRef dataLevelRef;
    @NotNull
    private final MonthOfYearInterval periodInterval;
    @NotNull
    private final Name assistantNodeName;

    @EnhancedBySuperJava
    public YouniversalAppAssistantExecutionContext(@NotNull IdentifiableView assistantNode,
                                                   @NotNull AssistantContextContainer assistantContextContainer,
                                                   @NotNull ActorAddress processLoggerActorAddress)
    {
        this.processLoggerActorAddress = processLoggerActorAddress;
        // The assistant's own object ID becomes its master-capable ref.
        this.masterCapableRef = MasterCapableRef.of(assistantNode.getObjectID());

        this.groupRef = GroupRef.of(assistantContextContainer.getGroup().getObjectID());

        // Only data level object ID 1201 yields an ActualDataLevelRef; every other ID yields a
        // PlanningDataLevelRef with the same ID.
        if (assistantContextContainer.getDataLevel().getObjectID() == 1201L)
        {
            this.dataLevelRef = ActualDataLevelRef.of(assistantContextContainer.getDataLevel().getObjectID());
        }
        else
        {
            this.dataLevelRef = PlanningDataLevelRef.of(assistantContextContainer.getDataLevel().getObjectID());
        }

        this.periodInterval = createPeriodInterval(assistantContextContainer.getMonthRange());
        this.assistantNodeName = Name.of(assistantNode.getName());
        // Validation runs last, once every final field has been assigned.
        BEAM_INFO.validate(this);
    }

    @NotNull
    public MasterCapableRef getMasterCapableRef()
    {
        return masterCapableRef;
    }

    @NotNull
    public ActorAddress getProcessLoggerActorAddress()
    {
        return processLoggerActorAddress;
    }

    @NotNull
    public GroupRef getGroupRef()
    {
        return groupRef;
    }

    @NotNull
    public DataLevelRef getDataLevelRef()
    {
        return dataLevelRef;
    }

    @NotNull
    public MonthOfYearInterval getPeriodInterval()
    {
        return periodInterval;
    }

    @NotNull
    public String getRemoteStageAlias()
    {
        // Constant and not among the written fields, so both sides always report the same alias.
        return "LNFOS";
    }

    @NotNull
    public Name getAssistantNodeName()
    {
        return assistantNodeName;
    }

    @NotNull
    public NumberFormatSetting getNumberFormatSetting()
    {
        // Computed on each call from the locale manager of the running side rather than carried
        // with the object.
        return ProgramUtil.numberFormatSettingsByLocaleManager();
    }

    /**
     * Copies year and month-of-year of the range's first and last months into the two ends of the
     * interval. A single-month range gives an interval whose ends are equal.
     */
    public static MonthOfYearInterval createPeriodInterval(MonthRange range)
    {
        Month from = range.getFirstMonth();
        Month to = range.getLastMonth();

        return MonthOfYearInterval.of(
                MonthOfYear.of(from.getYear(), from.getMonthOfYear()),
                MonthOfYear.of(to.getYear(), to.getMonthOfYear()));
    }

// @GENERATED_CODE START
    public static final BeamInfo<YouniversalAppAssistantExecutionContext> BEAM_INFO =
            BeamInfo.of(YouniversalAppAssistantExecutionContext.class, 779, 5371);

    /**
     * Rebuilds an instance by reading the fields from the position of processLoggerActorAddress
     * onward, in the order $write writes them.
     */
    @GeneratedBySuperJava
    @SuppressWarnings("unused")
    protected YouniversalAppAssistantExecutionContext(BeamableObjectReader $in) throws IOException
    {
        super($in);
        ValueReader $in$ = $in.position("processLoggerActorAddress");
        this.processLoggerActorAddress = $in$.readBeamable(ActorAddress.class);
        this.masterCapableRef = $in$.readBeamable(MasterCapableRef.class);
        this.groupRef = $in$.readBeamable(GroupRef.class);
        this.dataLevelRef = $in$.readBeamable(DataLevelRef.class);
        this.periodInterval = $in$.readBeamable(MonthOfYearInterval.class);
        // The name is read as a particle through Name.BEAM_INFO, matching writeBeamableParticle in
        // $write.
        this.assistantNodeName = $in$.readBeamableParticle(Name.BEAM_INFO);
        // Applies the same validation as the public constructor to the rebuilt object.
        $in.validate(this, BEAM_INFO);
    }

    /**
     * The order of the writes must stay aligned with the reads in the reader constructor; changing
     * one without the other shifts every field after the change.
     */
    @GeneratedBySuperJava
    protected static void $write(YouniversalAppAssistantExecutionContext $_this, ValueWriter $out) throws IOException
    {
        $out.writeBeamable($_this.processLoggerActorAddress)
            .writeBeamable($_this.masterCapableRef)
            .writeBeamable($_this.groupRef)
            .writeBeamable($_this.dataLevelRef)
            .writeBeamable($_this.periodInterval)
            .writeBeamableParticle($_this.assistantNodeName);
    }

    @GeneratedBySuperJava
    @Override
    public BeamId beamId()
    {
        // Identifies this type through BEAM_INFO, the same object used to validate instances.
        return BEAM_INFO.beamId();
    }
// @GENERATED_CODE END
}
