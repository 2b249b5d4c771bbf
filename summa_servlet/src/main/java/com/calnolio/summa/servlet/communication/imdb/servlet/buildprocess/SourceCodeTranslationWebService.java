/*
 * Serves two build-process SOAP functions over the model's source code string manager. execute
 * reads the Parameter element and hands it to dispatch, which picks a handler by function name.
 * The first function stores the posted source code strings for a branch and build, then builds a
 * resource bundle. The second only builds the bundle. Both answer with a file share key, or with
 * the bundle's error report as a SOAPException. Runtime failures are logged as fatal before being
 * wrapped, while checked exceptions are only wrapped.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.buildprocess;

import com.calnolio.adam.database.model.translation.FeatureNotFoundException;
import com.calnolio.adam.database.model.translation.ReleaseNotFoundException;
import com.calnolio.adam.database.model.translation.SourceCodeStringManager;
import com.calnolio.adam.shared.CreateResourceBundleResult;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.report.SimpleTableReportFormatter;
import com.calnolio.lisa.util.development.DevelopmentServiceUtil;
import com.calnolio.lisa.web.soap.SOAPException;
import com.calnolio.lisa.web.soap.WebServiceRealm;
import com.calnolio.lisa.web.soap.WebServiceRequest;
import com.calnolio.lisa.web.soap.WebServiceResponse;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.server.web.FileShareManager;
import com.calnolio.sarah.server.webservice.AbstractModelAccessWebService;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.translation.ProjectBuild;
import com.calnolio.translation.SourceCodeOccurrence;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_log.Logger;
import ln.base_util.Util;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class SourceCodeTranslationWebService
  extends AbstractModelAccessWebService
{
  /**
   * Returned by getRealm and stamped on every response this service builds, including faults.
   */
  private static final WebServiceRealm REALM = () -> "buildprocess.translation";
  private static final String TRANSLATION_FUNCTION = "sourceCodeTranslation";
  private static final String TRANSLATION_UPDATE_FUNCTION = "sourceCodeTranslationUpdate";
  
  /**
   * No exception escapes this method; each becomes a fault response under the requested function
   * name. The RuntimeException branch comes first so those are logged, while the checked release
   * and feature exceptions fall to the second branch unlogged.
   */
  protected WebServiceResponse execute(WebServiceRequest request)
  {
    LNElement parameterElement = request.getXMLElement().getChild("Parameter");
    try
    {
      return dispatch(request, parameterElement);
    }
    catch (RuntimeException e)
    {
      Logger.fatal(e);
      return new WebServiceResponse(REALM, request.getFunction(), new SOAPException(e));
    }
    catch (Exception e)
    {
      return new WebServiceResponse(REALM, request.getFunction(), new SOAPException(e));
    }
  }
  
  /**
   * An unrecognised function name yields a fault response directly rather than an exception, so it
   * bypasses the logging in execute.
   */
  private WebServiceResponse dispatch(WebServiceRequest request, LNElement parameterElement) throws ReleaseNotFoundException, FeatureNotFoundException
  {
    if (Util.equals(request.getFunction(), "sourceCodeTranslation")) {
      return updateSourceCodeStringsAndRespond(request, parameterElement);
    }
    if (Util.equals(request.getFunction(), "sourceCodeTranslationUpdate")) {
      return buildResourceBundleResponse(parameterElement, "sourceCodeTranslationUpdate");
    }
    return new WebServiceResponse(REALM, request.getFunction(), new SOAPException("Unknown function: " + request.getFunction()));
  }
  

  private WebServiceResponse updateSourceCodeStringsAndRespond(WebServiceRequest request, LNElement parameterElement)
    throws ReleaseNotFoundException, FeatureNotFoundException
  {
    // branchKey and build come from the Parameter element, whereas the strings come from a
    // separate SourceCodeStrings child of the request root.
    String branchIdentifier = XMLUtil.getString(parameterElement, "branchKey");
    ProjectBuild build = ProjectBuild.fromPersistent(XMLUtil.getString(parameterElement, "build"));
    LNElement sourceCodeStringsElement = request.getXMLElement().getChild("SourceCodeStrings");
    // The IllegalArgumentException reaches execute, which logs it as fatal and returns it as a
    // fault.
    if (sourceCodeStringsElement == null) {
      throw new IllegalArgumentException("no source code strings in request found");
    }
    // Collected into a HashSet, so occurrences that are equal under SourceCodeOccurrence's equals
    // are passed on only once.
    Set<SourceCodeOccurrence> sourceCodeOccurrences = parseSourceCodeOccurrences(sourceCodeStringsElement);
    

    SourceCodeStringManager sourceCodeStringManager = SummaRoot.current().getSourceCodeStringManager();
    // The update has to complete before the bundle is read below, so the returned bundle reflects
    // the strings just posted.
    sourceCodeStringManager.updateSourceCodeStrings(branchIdentifier, null, build, sourceCodeOccurrences, true);
    
    return buildResourceBundleResponse(parameterElement, "sourceCodeTranslation");
  }
  
  private WebServiceResponse buildResourceBundleResponse(LNElement parameterElement, String functionName) {
    String branchIdentifier = XMLUtil.getString(parameterElement, "branchKey");
    // A branch key matching FEATURE_PATTERN is treated as a feature id. For example, a matching
    // key gives featureIds holding that key, with empty branch and language filters. A
    // non-matching key gives branchIds holding the key and a single English (GB) language key.
    boolean allFeatures = SourceCodeStringManager.FEATURE_PATTERN.matcher(branchIdentifier).matches();
    

    SourceCodeStringManager sourceCodeStringManager = SummaRoot.current().getSourceCodeStringManager();
    Collection<String> branchIds = allFeatures ? Collections.emptyList() : Collections.singleton(branchIdentifier);
    Collection<String> featureIds = allFeatures ? Collections.singleton(branchIdentifier) : Collections.emptyList();
    // Release and version filters are always empty for both functions.
    List<String> releaseIds = Collections.emptyList();
    List<String> versionIds = Collections.emptyList();
    Collection<String> languageKeys = allFeatures ? Collections.emptyList() : Collections.singleton(UILocale.English_GB.getKey());
    


    CreateResourceBundleResult result = sourceCodeStringManager
      .readResourceBundleResult(branchIds, featureIds, releaseIds, versionIds, languageKeys);
    

    FileShareManager fileShareManager = FileShareManager.getInstance();
    // The share key is created for every result, including one with errors, but it is only sent
    // back on success.
    String fileKey = fileShareManager.createDefaultFileShareURLPart(result.getTargetFile());
    


    if (!result.containsErrors())
    {
      // On success the share key travels as the FILEKEY attribute of the response element.
      WebServiceResponse response = new WebServiceResponse(REALM, functionName, (byte) 1);
      response.getXMLElement().setAttribute("FILEKEY", XMLUtil.toString(fileKey));
      
      return response;
    }
    // On failure the error report table is rendered as plain text and becomes the fault message.
    return new WebServiceResponse(REALM, functionName, new SOAPException(
      SimpleTableReportFormatter.formatSimpleTableReportAsText(result.getErrorReport())));
  }
  

  /**
   * Allowed when the installed license reports isAdam, or when running in a development
   * environment.
   */
  public boolean isUseAllowed()
  {
    return (LicenseController.getInstance().getLicense().isAdam()) || 
      (DevelopmentServiceUtil.isDevelopmentEnvironment());
  }
  
  private Set<SourceCodeOccurrence> parseSourceCodeOccurrences(LNElement sourceCodeStringsElement)
  {
    Set<SourceCodeOccurrence> sourceCodeOccurrences = new HashSet<>();
    // The raw double cast adapts the untyped child list. Each child's "string" value becomes one
    // occurrence, with null as its second argument.
    for (LNElement stringElement : (List<LNElement>) (List) sourceCodeStringsElement.getChildren()) {
      sourceCodeOccurrences.add(new SourceCodeOccurrence(XMLUtil.getString(stringElement, "string"), null));
    }
    return sourceCodeOccurrences;
  }
  
  public WebServiceRealm getRealm()
  {
    return REALM;
  }
}
