/*
 * Carries one of two outcomes, either a produced file with its key or an error report, with one
 * constructor for each.
 */
package com.calnolio.adam.shared;

import com.calnolio.lisa.report.SimpleTableReport;

import java.io.File;
import java.io.Serializable;

public class CreateResourceBundleResult implements Serializable {
    
    private String fileKey;
    private File targetFile;
    private SimpleTableReport errorReport;
    
    public CreateResourceBundleResult(String fileKey, File targetFile) {
        this.fileKey = fileKey;
        this.targetFile = targetFile;
    }
    
    public CreateResourceBundleResult(SimpleTableReport errorReport) {
        this.errorReport = errorReport;
    }
    
    /**
     * True only for instances built with a non-null report. Success instances leave errorReport
     * null, and error instances leave fileKey and targetFile null.
     */
    public boolean containsErrors() {
        return errorReport != null;
    }
    
    public File getTargetFile() {
        return targetFile;
    }
    
    public String getFileKey() {
        return fileKey;
    }
    
    public SimpleTableReport getErrorReport() {
        return errorReport;
    }
    
}
