/*
 * Immutable assistant configuration context that carries a data level, a group and a period and
 * can be serialized through the Scotty beaming framework. Only these three fields travel in the
 * beamed form. The remote stage alias is a fixed constant, and the number format is looked up from
 * ProgramUtil on every call. The reading constructor and $write handle the fields in the same
 * order: dataLevelRef, groupRef, periodInterval. The definition registered in _ScottysAgent lists
 * them in that order too, so adding or reordering a field means changing all three together.
 */
package com.calnolio.summa.client.program.model;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.fi_api.group.GroupRef;
import com.calnolio.fi_app_integration.AssistantConfigurationContext;
import com.calnolio.fi_app_ui.format.NumberFormatSetting;
import com.calnolio.summa.client.program.ProgramUtil;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** The youniversal app specific implementation of the AssistantConfigurationContext */
@EnhancedBySuperJava
public final class YouniversalAppAssistantConfigurationContext extends BeamableObject implements AssistantConfigurationContext {
    /**
     * These two ids are the package and type ids that _ScottysAgent switches on to build this
     * class's definition, so they must stay equal to the cases there.
     */
    public static final BeamInfo<YouniversalAppAssistantConfigurationContext> BEAM_INFO = BeamInfo.of(YouniversalAppAssistantConfigurationContext.class,
            779, 5370);
    
    /** data level the assistant works on */
    private final DataLevelRef dataLevelRef;
    /** group the assistant works on */
    private final GroupRef groupRef;
    /** the period the assistant works on */
    private final MonthOfYearInterval periodInterval;

    @EnhancedBySuperJava
    public YouniversalAppAssistantConfigurationContext(@NotNull DataLevelRef dataLevelRef, @NotNull GroupRef groupRef, @NotNull MonthOfYearInterval periodInterval) {
        this.dataLevelRef = dataLevelRef;
        this.groupRef = groupRef;
        this.periodInterval = periodInterval;
        // Checks the finished instance against its beam description before it can be used.
        BEAM_INFO.validate(this);
    }

    @Override
    @NotNull
    public DataLevelRef getDataLevelRef() {
        return dataLevelRef;
    }

    @Override
    @NotNull
    public GroupRef getGroupRef() {
        return groupRef;
    }

    @Override
    @NotNull
    public MonthOfYearInterval getPeriodInterval() {
        return periodInterval;
    }

    @Override
    @NotNull
    public String getRemoteStageAlias() {
        // Returns the same constant for every instance; it is not part of the beamed data.
        return "LNFOS";
    }
    
    @Override
    @NotNull
    public NumberFormatSetting getNumberFormatSetting() {
        // Not stored, so the result is whatever ProgramUtil reports at the time of the call, also
        // on materialized instances.
        return ProgramUtil.numberFormatSettingsByLocaleManager();
    }

    @GeneratedBySuperJava
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @GeneratedBySuperJava
    protected YouniversalAppAssistantConfigurationContext(BeamableObjectReader reader) throws IOException {
        super(reader);
        // Positions the reader at the first field; the next reads then take groupRef and
        // periodInterval in sequence, which is why their order must match $write.
        ValueReader valueReader = reader.position("dataLevelRef");
        dataLevelRef = (DataLevelRef) valueReader.readBeamable(DataLevelRef.class);
        groupRef = (GroupRef) valueReader.readBeamable(GroupRef.class);
        periodInterval = (MonthOfYearInterval) valueReader.readBeamable(MonthOfYearInterval.class);
        // Validation runs last, after every final field has been assigned.
        reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(YouniversalAppAssistantConfigurationContext context, ValueWriter writer)
            throws IOException {
        // Writes the fields in exactly the order the reading constructor reads them back.
        writer.writeBeamable(context.dataLevelRef).writeBeamable(context.groupRef).writeBeamable(context.periodInterval);
    }
}
