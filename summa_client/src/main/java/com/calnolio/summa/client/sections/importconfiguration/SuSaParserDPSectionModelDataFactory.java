/*
 * Copies configuration values between a parser section model and a config node data map, choosing
 * a handler by the parser meta info ID. Each handler subclass first runs the default handler's
 * copy of the shared keys and then adds the keys its parser type needs. On import, the script,
 * program and ETL handlers also derive "internalParameters" from the imported data.
 * initWithNewNodeData seeds a new node's map with fresh empty containers. Unknown IDs fall back to
 * a new plain DefaultSectionDataHandler.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.etl.fsa.ScriptParameterContainer;
import com.calnolio.summa.shared.parsers.lnscript.SplitImportOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_util.EqualsAndHashCodeUtil;

import org.jetbrains.annotations.NotNull;

/**
 * This is a helper class, that holds methods to transfer data from/to a
 * config node data map and the {@link SuSaParserDPSectionModel}.
 */
public class SuSaParserDPSectionModelDataFactory {
    /**
     * Handlers hold no fields, so the single instances stored in factories are reused by all
     * calls.
     */
    static class DefaultSectionDataHandler {
        /**
         * Export writes only these four keys; name, oid and key_type are read on import but not
         * written here.
         */
        void exportToMap(SuSaParserDPSectionModel sectionModel, Map<String, Object> configNodeData) {
            configNodeData.put("parserContext", sectionModel.get("parserContext"));
            configNodeData.put("dmsDrilldown", sectionModel.get("dmsDrilldown"));
            configNodeData.put("descriptionMediaDocument", sectionModel.get("descriptionMediaDocument"));
            configNodeData.put("splitImportOptions", sectionModel.get("splitImportOptions"));
        }

        void importFromMap(SuSaParserDPSectionModel sectionModel, Map<String, Object> map) {
            sectionModel.set("name", map.get("name"));
            sectionModel.set("oid", map.get("oid"));
            sectionModel.set("key_type", map.get("key_type"));
            sectionModel.set("parserContext", map.get("parserContext"));
            sectionModel.set("dmsDrilldown", map.get("dmsDrilldown"));
            sectionModel.set("descriptionMediaDocument", map.get("descriptionMediaDocument"));
            sectionModel.set("splitImportOptions", map.get("splitImportOptions"));
        }

        /**
         * Each call creates a new SplitImportOptions, so separately initialized nodes do not share
         * one options object.
         */
        public void initWithNewNodeData(Map<String, Object> data) {
            data.put("splitImportOptions", new SplitImportOptions());
        }
    }
    static class EtlSectionDataHandler extends DefaultSectionDataHandler {
        @Override
        void exportToMap(SuSaParserDPSectionModel sectionModel, Map<String, Object> configNodeData) {
            super.exportToMap(sectionModel, configNodeData);
            configNodeData.put("etlProcessNodes", sectionModel.get("etlProcessNodes"));
        }

        @Override
        void importFromMap(SuSaParserDPSectionModel sectionModel, Map<String, Object> map) {
            super.importFromMap(sectionModel, map);
            sectionModel.set("etlProcessNodes", map.get("etlProcessNodes"));
            // For ETL sections the internal parameters are built from the fixed names
            // LN_LegalEntity, LN_DataLevel and LN_AdjustmentLevel, whatever the map contains.
            sectionModel.set("internalParameters", ScriptInternalParameters.getInternalParameters(
                    "LN_LegalEntity", "LN_DataLevel", "LN_AdjustmentLevel"));
        }

        @Override
        public void initWithNewNodeData(Map<String, Object> data) {
            super.initWithNewNodeData(data);
            data.put("etlProcessNodes", new ArrayList<TreeDataNode>());
        }
    }
    static class ProgramSectionDataHandler extends DefaultSectionDataHandler {
        @Override
        void exportToMap(SuSaParserDPSectionModel sectionModel, Map<String, Object> configNodeData) {
            super.exportToMap(sectionModel, configNodeData);
            configNodeData.put("blueprintContainers", sectionModel.get("blueprintContainers"));
            configNodeData.put("drillDown", sectionModel.get("drillDown"));
        }


        @Override
        void importFromMap(SuSaParserDPSectionModel sectionModel, Map<String, Object> map) {
            super.importFromMap(sectionModel, map);

            // The same list is stored in the model and used to derive internalParameters, so both
            // reflect the imported blueprint containers.
            List blueprintList = (List)map.get("blueprintContainers");
            sectionModel.set("blueprintContainers", blueprintList);
            sectionModel.set("drillDown", map.get("drillDown"));

            sectionModel.set("internalParameters", ProgramInternalParameters
                    .getInternalParametersFromBlueprintContainers(blueprintList));
        }

        @Override
        public void initWithNewNodeData(Map<String, Object> data) {
            super.initWithNewNodeData(data);
            data.put("blueprintContainers", new ArrayList<>());
        }
    }
    static class ScriptSectionDataHandler extends DefaultSectionDataHandler {
        @Override
        void exportToMap(SuSaParserDPSectionModel sectionModel, Map<String, Object> configNodeData) {
            super.exportToMap(sectionModel, configNodeData);
            configNodeData.put("scriptNodes", sectionModel.get("scriptNodes"));
            configNodeData.put("userDefinedParameterList", sectionModel.get("userDefinedParameterList"));

        }

        @Override
        void importFromMap(SuSaParserDPSectionModel sectionModel, Map<String, Object> map) {
            super.importFromMap(sectionModel, map);


            // The list is replaced when the model lacks the property or the lists differ. When
            // they are equal, the model keeps its existing node objects and calls updateBy on each
            // with the map's node at the same index, so references held elsewhere stay valid; for
            // example, three equal nodes get three updateBy calls, at indexes 0 to 2. The loop
            // runs to the model list's size, so it relies on equal lists having matching length.
            if(!sectionModel.hasProperty("scriptNodes") ||
                    !EqualsAndHashCodeUtil.equals(sectionModel.get("scriptNodes"), map.get("scriptNodes"))) {
                sectionModel.set("scriptNodes", map.get("scriptNodes"));
            } else {

                List<TreeDataNode> scriptNodes = (List<TreeDataNode>)sectionModel.getValue("scriptNodes");
                List<Updatable> newScriptNodes = (List<Updatable>)map.get("scriptNodes");
                for(int i = 0; i < scriptNodes.size(); i++) {
                    scriptNodes.get(i).updateBy(newScriptNodes.get(i));
                }
            }

            // Same keep-or-replace rule for user parameters, except that each container's script
            // node is updated in place rather than the container.
            if(!sectionModel.hasProperty("userDefinedParameterList") || !EqualsAndHashCodeUtil.equals(sectionModel.get("userDefinedParameterList"),
                    map.get("userDefinedParameterList"))) {
                sectionModel.set("userDefinedParameterList", map.get("userDefinedParameterList"));
            } else {

                List<ScriptParameterContainer> userParameterList = (List<ScriptParameterContainer>)sectionModel.getValue("userDefinedParameterList");
                List<ScriptParameterContainer> newUserParameterList = (List<ScriptParameterContainer>)map.get("userDefinedParameterList");
                for(int i = 0; i < userParameterList.size(); i++) {
                    userParameterList.get(i).getScriptNode().updateBy(newUserParameterList.get(i).getScriptNode());
                }
            }
            // Derived after both branches from whichever scriptNodes list the model now holds,
            // replaced or updated.
            sectionModel.set("internalParameters", ScriptInternalParameters
                    .getInternalParameters((Collection<TreeDataNode>)sectionModel.get("scriptNodes")));
       }


        @Override
        public void initWithNewNodeData(Map<String, Object> data) {
            super.initWithNewNodeData(data);
            data.put("scriptNodes", new ArrayList<TreeDataNode>());
            data.put("userDefinedParameterList", new ArrayList<ScriptParameterContainer>());
        }

    }

    /**
     * Keyed by SuSaParserMetaInfo ID; filled once in the static block and only read afterwards, in
     * forMetaInfo.
     */
    private static Map<Integer, DefaultSectionDataHandler> factories = new HashMap<>();


    static {
        factories.put(SuSaParserMetaInfo.LN_SCRIPT_PARSER_META_INFO.getID(), new ScriptSectionDataHandler());
        factories.put(SuSaParserMetaInfo.LN_PROGRAM_PARSER_META_INFO.getID(), new ProgramSectionDataHandler());
        factories.put(SuSaParserMetaInfo.LNFWH_JDBC_PARSER_META_INFO.getID(), new EtlSectionDataHandler());
    }

    /**
     * Returns the shared handler registered for the ID; any other ID, such as a parser outside the
     * three registered ones, gets a new DefaultSectionDataHandler on every call.
     */
    static DefaultSectionDataHandler forMetaInfo(@NotNull SuSaParserMetaInfo metaInfo) {

        DefaultSectionDataHandler sectionDataHandler = factories.get(metaInfo.getID());
        if(sectionDataHandler != null) {
            return sectionDataHandler;
        }

        return new DefaultSectionDataHandler();

    }

}
