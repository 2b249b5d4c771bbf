/*
 * Implements MasterDataActorApi as a proxy bound to one actor address. Each interface method
 * serializes its arguments through an ArgsWriter lambda and hands them, together with a fixed
 * method identifier, to the inherited call. It then returns the Promise that call yields, whose
 * value a ReturnValueReader lambda builds from the returned data.
 */
package syderex.com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.underthehood.AbstractActorApiProxy;
import com.calnolio.actor.underthehood.reader.ReturnValueReader;
import com.calnolio.actor.underthehood.writer.ArgsWriter;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.base.time.MonthOfYear;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_api.currency.HistoricalExchangeRates;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.fi_api.group.ConsolidationUnitRef;
import com.calnolio.fi_api.group.DirectConsolidationScopeHistory;
import com.calnolio.fi_api.group.GroupHistory;
import com.calnolio.fi_api.group.GroupRef;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.MasterDataActorApi;

/** THIS CODE IS GENERATED. */
@GeneratedBySuperJava
public final class _MasterDataActorApiProxy extends AbstractActorApiProxy implements MasterDataActorApi {
	/**
	 * The address is passed to the base class, and this class keeps no other state, so one
	 * instance serves all four methods.
	 */
	public _MasterDataActorApiProxy(ActorAddress address) {
		super(address);
	}

	@Override
	public Promise<GroupHistory> fetchGroupHistory(final GroupRef groupRef, final DataLevelRef dataLevel) {
		// Each method passes its own literal identifier. Arguments are written in parameter order,
		// and the reader lambda produces the result type the interface declares.
		return call("779,5047/1",
				(final ArgsWriter writer) -> {
					writer.writeBeamable(groupRef);
					writer.writeBeamable(dataLevel);
				},
				(final ReturnValueReader reader) -> {
					return reader.readBeamable(GroupHistory.class);
				});
	}

	@Override
	public Promise<DirectConsolidationScopeHistory> fetchDirectConsolidationScopeHistory(final GroupRef groupRef, final DataLevelRef dataLevel) {
		return call("779,5047/2",
				(final ArgsWriter writer) -> {
					writer.writeBeamable(groupRef);
					writer.writeBeamable(dataLevel);
				},
				(final ReturnValueReader reader) -> {
					return reader.readBeamable(DirectConsolidationScopeHistory.class);
				});
	}

	@Override
	public Promise<HistoricalExchangeRates> fetchHistoricalExchangeRates(final GroupRef groupRef, final DataLevelRef dataLevel, final MonthOfYearInterval interval) {
		return call("779,5047/3",
				(final ArgsWriter writer) -> {
					writer.writeBeamable(groupRef);
					writer.writeBeamable(dataLevel);
					// The interval is written third, after the same group and data level pair that
					// the other fetch methods write.
					writer.writeBeamable(interval);
				},
				(final ReturnValueReader reader) -> {
					return reader.readBeamable(HistoricalExchangeRates.class);
				});
	}

	@Override
	public Promise<IMap<ConsolidationUnitRef, MonthOfYear>> firstPeriodsOfInclusion(final GroupRef groupRef, final DataLevelRef dataLevel, final IList<ConsolidationUnitRef> consolidationUnits) {
		return call("779,5047/4",
				(final ArgsWriter writer) -> {
					writer.writeBeamable(groupRef);
					writer.writeBeamable(dataLevel);
					// Lists also take an element writer, which here writes each
					// ConsolidationUnitRef as a beamable.
					writer.writeBeamable(consolidationUnits, (final ValueWriter out, final ConsolidationUnitRef e) -> out.writeBeamable(e));
				},
				(final ReturnValueReader reader) -> {
					// The map is read with separate key and value readers. Keys are read as
					// beamable ConsolidationUnitRef objects, while values go through
					// readBeamableParticle with MonthOfYear.BEAM_INFO rather than through
					// readBeamable.
					return reader.readBeamable(IMap.class, (final ValueReader in) -> in.readBeamable(ConsolidationUnitRef.class), (final ValueReader in) -> in.readBeamableParticle(MonthOfYear.BEAM_INFO));
				});
	}
}
