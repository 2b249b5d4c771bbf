/*
 * Holds per-node user settings for Excel report output, keyed by node id: placeholder values, the
 * output file name, and open and overwrite flags. Every setter goes through getOrCreateNodeConfig,
 * so writing any setting creates that node's entry. Getters use findNodeConfig instead and fall
 * back to defaults without adding an entry. All state lives in one map of private NodeConfig
 * objects, and each outer method wraps one NodeConfig method.
 */
package com.calnolio.summa.shared.container.excel;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ExcelReportNodesUserConfig implements Serializable {

    /**
     * Maps a node id to its settings; this class only ever adds entries and never removes them.
     */
    private Map<Long, NodeConfig> nodeConfigs = new HashMap<Long, NodeConfig>();

    public void putValue(long nodeId, ExcelReportingPlaceholderKey key, Object value) {
        getOrCreateNodeConfig(nodeId).putValue2(key, value);
    }

    public Object getValue(long nodeId, ExcelReportingPlaceholderKey key) {
        NodeConfig config = findNodeConfig(nodeId);
        if (config == null) return null;
        return config.getValue2(key);
    }

    public void setOverwriteFile(long nodeId, boolean overwriteFile) {
        getOrCreateNodeConfig(nodeId).setOverwriteFile2(overwriteFile);
    }

    public boolean isOverwriteFile(long nodeId) {
        NodeConfig config = findNodeConfig(nodeId);
        return config != null && config.isOverwriteFile2();
    }

    public void setOpenFile(long nodeId, boolean openExcel) {
        getOrCreateNodeConfig(nodeId).setOpenFile2(openExcel);
    }

    public boolean isOpenFile(long nodeId) {
        NodeConfig config = findNodeConfig(nodeId);
        // A missing entry yields true, matching NodeConfig's openFile default, so unconfigured
        // nodes still report open; overwrite instead defaults to false.
        return config == null || config.isOpenFile2();
    }

    public void setFileName(long nodeId, String fileName) {
        getOrCreateNodeConfig(nodeId).setFileName2(fileName);
    }

    public String getFileName(long nodeId) {
        NodeConfig config = findNodeConfig(nodeId);
        if (config == null) return null;
        return config.getFileName2();
    }


    // Getter Functions

    public Set<Long> getNodeOIDSet() {
        // Returns a read-only view of the live key set, so ids added by later setter calls also
        // appear in it.
        return Collections.unmodifiableSet(nodeConfigs.keySet());
    }

    public Set<ExcelReportingPlaceholderKey> getPlaceholderKeySet(long nodeId) {
        NodeConfig config = findNodeConfig(nodeId);
        // An unknown node yields an empty set rather than null.
        if (config == null) return Collections.emptySet();

        return Collections.unmodifiableSet(config.placeholderValues.keySet());
    }

    // Internals

    private NodeConfig getOrCreateNodeConfig(long nodeId) {
        NodeConfig found = findNodeConfig(nodeId);
        if (found == null) {
            found = new NodeConfig();
            nodeConfigs.put(nodeId, found);
        }
        return found;
    }

    private NodeConfig findNodeConfig(long nodeId) {
        return nodeConfigs.get(nodeId);
    }

    /**
     * Holds one node's settings; a fresh instance starts with overwriteFile false, openFile true,
     * no file name and no placeholder values.
     */
    private static class NodeConfig implements Serializable {
        private boolean overwriteFile = false;
        private boolean openFile = true;
        private Map<ExcelReportingPlaceholderKey, Object> placeholderValues = new HashMap<ExcelReportingPlaceholderKey, Object>();
        private String fileName;

        private NodeConfig() {
        }

        /**
         * A later put with an equal key replaces the earlier value, and a null value is stored
         * like any other.
         */
        private void putValue2(ExcelReportingPlaceholderKey key, Object value) {
            placeholderValues.put(key, value);
        }

        private Object getValue2(ExcelReportingPlaceholderKey key) {
            return placeholderValues.get(key);
        }

        private void setOverwriteFile2(boolean overwriteFile) {
            this.overwriteFile = overwriteFile;
        }

        private boolean isOverwriteFile2() {
            return overwriteFile;
        }

        private void setOpenFile2(boolean openFile) {
            this.openFile = openFile;
        }

        private boolean isOpenFile2() {
            return openFile;
        }

        private void setFileName2(String fileName) {
            this.fileName = fileName;
        }

        private String getFileName2() {
            return fileName;
        }
    }
}
