/*
 * Registry hook for the Scotty beaming framework that reports which beam id this package handles
 * and builds the serialization definition on demand. load splits an incoming id into a package id
 * and a type id. For the one combination it knows, it registers
 * YouniversalAppAssistantConfigurationContext with its superclass, its three fields in write
 * order, its reading constructor and its $write method. Every other id yields null.
 */
package com.calnolio.summa.client.program.model;

import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.fi_api.group.GroupRef;

@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {
    @Override
    public long[] getManagedBeamIds() {
        return new long[] {3345779528954L};
    }

    @Override
    public BeamableDef<?> load(long __beamId) {
        // The result is used with the package id at index 0 and the type id at index 1.
        final int[] __ids = ScottysAgent.splitBeamId(__beamId);
        final int packageId = __ids[0];
        final int typeId = __ids[1];

        switch (packageId)
        {
            case 779:
                switch (typeId)
                {
                    case /* [779] com.calnolio.summa.client.program.model.YouniversalAppAssistantConfigurationContext */5370:
                        return ScottysAgent.register(YouniversalAppAssistantConfigurationContext.BEAM_INFO, "YouniversalAppAssistantConfigurationContext")
                                .superClass(/* [1] com.calnolio.base.scotty.BeamableObject#0 */BeamableObject.BEAM_INFO.beamId())
                                .field(0, "dataLevelRef", /* [1] DataLevelRef */DataLevelRef.BEAM_INFO.type)
                                .field(0, "groupRef", /* [1] GroupRef */GroupRef.BEAM_INFO.type)
                                .field(0, "periodInterval", /* [1] MonthOfYearInterval */MonthOfYearInterval.BEAM_INFO.type)
                                .read(YouniversalAppAssistantConfigurationContext::new)
                                .write((beamable, writer) -> YouniversalAppAssistantConfigurationContext.$write(
                                        (YouniversalAppAssistantConfigurationContext) beamable, writer));

                }
                // A known package with an unknown type id falls through to here and then returns
                // null, the same as an unknown package.
                break;
        }
        return null;
    }
}
