package com.calnolio.summa.client.etl.fsa;

/**
 * The information about a graph file: its file name, description and help id.
 */
public class GraphFileInfo {

    private final String fileName;
    private final String description;
    private final String helpId;

    public GraphFileInfo(String fileName, String description, String helpId) {
      this.fileName = fileName;
      // A null description becomes an empty string, so getDescription never returns null. fileName
      // and helpId may still be null.
      this.description = description == null ? "" : description;
      this.helpId = helpId;
    }

    public String getFileName() {
      return fileName;
    }

    public String getDescription() {
      return description;
    }

    public String getHelpID() {
      return helpId;
    }
}
