/*
 * Keeps, for each OLAP level, the caption and unique-name column values that the tabular select
 * writes for one output row. Column keys are the level's unique name plus ".[PROPERTY]", so level
 * [Time].[Year] yields [Time].[Year].[MEMBER_CAPTION] and [Time].[Year].[MEMBER_UNIQUE_NAME].
 * addLevels first registers levels with empty placeholders, which fixes the column order. Each row
 * then starts with clearValues and is filled through putMember.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube;

import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

class LevelProperties {

    /**
     * Insertion order puts each level's caption column before its unique-name column.
     */
    private static final Map<String, Function<XMLAMember, String>> memberProperties = new LinkedHashMap<>();
    static {
        memberProperties.put("MEMBER_CAPTION", XMLAMember::getName);
        memberProperties.put("MEMBER_UNIQUE_NAME", XMLAMember::getUniqueName);
    }

    private static final BiFunction<XMLALevel, String, String> uniqueNameFormatter
        = (level, property) -> level.getUniqueName() + ".[" + property + "]";

    private final LinkedHashMap<XMLALevel, Map<String, String>> levelValues = new LinkedHashMap<>();

    void clear() {
        levelValues.clear();
    }

    void clearValues() {
        levelValues.values().forEach(Map::clear);
    }

    /**
     * Registers the hierarchy's levels in getAllLevels order, up to and including the one at the
     * given level's depth, each with empty-string values. Registering an existing level again
     * replaces its map but keeps its place in the insertion order.
     */
    void addLevels(final XMLALevel level) {
        List<XMLALevel> levels = level.getHierarchy().getAllLevels();
        for (XMLALevel currentLevel : levels) {

            LinkedHashMap<String, String> desiredValues = new LinkedHashMap<>();
            for (Map.Entry<String, ?> property : memberProperties.entrySet()) {
                desiredValues.put(uniqueNameFormatter.apply(currentLevel, property.getKey()), "");
            }

            levelValues.put(currentLevel, desiredValues);

            if (currentLevel.getDepth() == level.getDepth()) {
                break;
            }
        }
    }

    Map<XMLALevel, Map<String, String>> getLevelValues() {
        return levelValues;
    }

    /**
     * True only if the level is present and has at least one non-empty value. Placeholders and
     * maps emptied by clearValues both count as unfilled.
     */
    boolean hasValues(XMLALevel level) {
        Map<String, String> map = levelValues.get(level);
        Predicate<String> isEmpty = String::isEmpty;
        return map != null && map.values().stream().filter(isEmpty.negate()).count() != 0;
    }

    /**
     * Replaces the level's map with a fresh one. A level not registered before is appended after
     * all existing levels.
     */
    void putMember(XMLALevel level, XMLAMember member) {
        Map<String, String> levelMap = new LinkedHashMap<>();

        for (Map.Entry<String, ?> property : memberProperties.entrySet()) {
            Function<XMLAMember, String> provider = memberProperties.get(property.getKey());
            String value = provider.apply(member);
            levelMap.put(uniqueNameFormatter.apply(level, property.getKey()), value);
        }

        levelValues.put(level, levelMap);
    }
}
