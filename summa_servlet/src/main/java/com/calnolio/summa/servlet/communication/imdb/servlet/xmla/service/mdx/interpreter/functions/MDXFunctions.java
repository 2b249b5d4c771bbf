/*
 * Keeps a process-wide table from lowercase MDX function names to the single MDXFunction instance
 * that handles each name. The static initializer fills the table once, when the class is first
 * loaded. After that, callers ask getMDXFunction for the handler of a call by its name. The same
 * instance serves every call with that name.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MethodNotFoundException;

import java.util.HashMap;
import java.util.Map;

public class MDXFunctions {

    /**
     * Keyed by getLowerCaseName(). It is written only by register, which is called only from the
     * static initializer, and is just read afterwards.
     */
    private final static Map<String, MDXFunction> functions = new HashMap<String, MDXFunction>();

    /**
     * The lookup is an exact, case-sensitive map get, so the caller must pass the name already
     * lowercased: "sum" finds Sum but "Sum" finds nothing. An unknown name throws
     * MethodNotFoundException instead of returning null.
     */
    public static MDXFunction getMDXFunction(String name) throws MethodNotFoundException {
        MDXFunction result = functions.get(name);
        if (result == null) {
            throw new MethodNotFoundException();
        }
        return result;
    }

    /**
     * If two handlers report the same lowercase name, the one registered later replaces the
     * earlier one, because HashMap.put overwrites the key.
     */
    private static void register(MDXFunction fkt) {
        functions.put(fkt.getLowerCaseName(), fkt);
    }

    static {
        // Each handler listed here is built once with its no-argument constructor and then shared.
        // Adding a function means adding one register line that reports a name not used by any
        // other entry.
        register(new AddCalculatedMembersFunction());
        register(new AggregateFunction());
        register(new Ancestor());
        register(new Ancestors());
        register(new Ascendants());
        register(new AvgFunction());
        register(new BottomCountFunction());
        register(new BottomPercentFunction());
        register(new BottomSumFunction());
        register(new ClosingPeriod());
        register(new CountFunction());
        register(new CrossJoinFunction());
        register(new ConvertToStringFunction());
        register(new Descendants());
        register(new Dimensions());
        register(new Distinct());
        register(new DrillDownLevel());
        register(new DrillDownLevelBottom());
        register(new DrillDownLevelTop());
        register(new DrillDownMember());
        register(new DrillUpLevel());
        register(new DrillUpMember());
        register(new Except());
        register(new Filter());
        register(new Generate());
        register(new Head());
        register(new Hierarchize());
        register(new Iif());
        register(new IntersectFunction());
        register(new LinkMemberFunction());
        register(new MaxFunction());
        register(new MeasureGroupMeasuresFunction());
        register(new MedianFunction());
        register(new MembersFunction());
        register(new MemberToStr());
        register(new MinFunction());
        register(new NameToSet());
        register(new NonEmptyFunction());
        register(new OpeningPeriod());
        register(new OrderFunction());
        register(new RankFunction());
        register(new StripCalculatedMembers());
        register(new StrToMemberFunction());
        register(new StrToSetFunction());
        register(new StrToTupleFunction());
        register(new Subset());
        register(new Sum());
        register(new TailFunction());
        register(new ToggleDrillStateFunction());
        register(new TopCountFunction());
        register(new TopPercentFunction());
        register(new TopSumFunction());
        register(new TupleToStr());
        register(new UnionFunction());
        register(new UnorderFunction());
        register(new VisualTotalsFunction());
    }

}
