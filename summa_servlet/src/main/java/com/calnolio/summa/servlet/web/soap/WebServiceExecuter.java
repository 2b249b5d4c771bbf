/*
 * Sends each web-service request to the service registered for its realm and collects one response
 * per request. The registry is built once in a static initializer from ServiceLoader and is shared
 * by every instance. execute runs the requests in order, optionally inside a locale context built
 * from the request's languageTag element. isApplicationRunning asks the same services whether
 * their application is running.
 */
package com.calnolio.summa.servlet.web.soap;

import com.calnolio.lisa.locale.LanguageAndFormattingContext;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.lisa.util.development.DevelopmentServiceUtil;
import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.lisa.web.soap.WebServiceRequest;
import com.calnolio.lisa.web.soap.WebServiceResponse;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.webservice.WebService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Supplier;

import ln.base_concurrency.ThreadPool;
import ln.base_data.locale.LanguageTag;
import ln.base_encode.Encodings;
import ln.base_lang.ServiceProvider;
import ln.base_util.StringUtil;
import ln.imdb.string.ModelKey;
import ln.xml.XMLUtil;

public class WebServiceExecuter {

	/*Registry*/
	private static final Map<String, WebService> servicesByRealm = new HashMap<>();

	static {
		Supplier<ServiceLoader<WebService>> supplier = () -> ServiceLoader.load(WebService.class, WebServiceExecuter.class.getClassLoader());
		Iterator<WebService> servicesIt = ServiceProvider.getServiceIterator(WebService.class, supplier);

		while (servicesIt.hasNext()) {
			WebService service = servicesIt.next();
			// The duplicate check runs before isUseAllowed and sees only stored services. An
			// allowed service followed by a second one for the same realm throws. If the first one
			// was not allowed, a later one for that realm is accepted.
			if(servicesByRealm.get(service.getRealm().getName()) != null) {
				throw new IllegalStateException("WebService-Realm '" + service.getRealm().getName()+"' is added twice!");
			}

			if(service.isUseAllowed()) {
				servicesByRealm.put(service.getRealm().getName(), service);
			}
		}

		//(Re-)initialize the ThreadPool if necessary
		final boolean testSystem = LicenseController.getInstance().getLicense().isTestSystem();
		// On test-licensed or development systems, parallel model actions are enabled and the
		// shared pool is set to 100 core threads and at most 1000.
		if (testSystem || DevelopmentServiceUtil.isDevelopmentEnvironment()) {
			IMDBManager.instance().allowParallelActions(true);
			ThreadPool.getInstance().setMaxThreads(1000);
			ThreadPool.getInstance().setCorePoolSize(100);
		}

	}


	public WebServiceExecuter() {
	}

	public WebServiceResponse[] execute(ModelKey modelKey, WebServiceRequest[] webServiceRequests, HTTPExecutionContext context)
	{
		// Response ii always answers request ii. An empty request array gives an empty response
		// array.
		WebServiceResponse[] webServiceResponses = new WebServiceResponse[webServiceRequests.length];
		for (int ii = 0; ii < webServiceRequests.length; ii++) {
			WebServiceRequest webServiceRequest = webServiceRequests[ii];
			WebService service = servicesByRealm.get(webServiceRequest.getRealm());
			if(service == null) {
				// Unknown realm: a response with code 2 is stored and the loop continues, so the
				// other requests still run.
				webServiceResponses[ii] = new WebServiceResponse(webServiceRequest.getRealm(), webServiceRequest.getFunction(), (byte) 2);
				continue;
			}
			// read and set the language and format contexts if available
			final String languageTagStr = XMLUtil.getString(webServiceRequest.getXMLElement(), "languageTag");
			// If the locale context cannot be built, the service runs once without it. A failure
			// of the service inside the locale context is passed on and the service is not run again.
			if (!StringUtil.isEmpty(languageTagStr)) {
				LanguageAndFormattingContext localeContext = null;
				try {
					LanguageTag lang = (LanguageTag) Encodings.decodeFromXML(languageTagStr);
					UITranslationService uiService = UILocaleManager.getTranslationService(lang);
					// A null translation service for the tag also leaves the context null.
					if (uiService != null) {
						localeContext = new LanguageAndFormattingContext(uiService.getUILanguageTag(), uiService.getUINumberFormat(),
								uiService.getUINegativeNumberFormat(), uiService.getUIDateFormat());
					}
				} catch (Exception e) {
					localeContext = null;
				}
				if (localeContext != null) {
					try {
						// Checked exceptions from the call are wrapped in IllegalStateException.
						// Runtime exceptions are rethrown unchanged, so the caller sees the
						// service's own type.
						webServiceResponses[ii] = localeContext.callInLocaleContext(
								() -> service.execute(modelKey, webServiceRequest, context));
					} catch (RuntimeException e) {
						throw e;
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				} else {
					webServiceResponses[ii] = service.execute(modelKey, webServiceRequest, context);
				}

			} else {
				webServiceResponses[ii] = service.execute(modelKey, webServiceRequest, context);
			}
		}
		return webServiceResponses;
	}

	/**
	 * Returns true at the first unknown realm or the first service that reports its application
	 * running. It returns false only if every request's service answers false, and an empty array
	 * gives false.
	 */
	boolean isApplicationRunning(final WebServiceRequest[] requests) {
		for (final WebServiceRequest request : requests) {
			WebService service = servicesByRealm.get(request.getRealm());
			if(service == null) {
				/* no service implemented for request -> error is handled in "execute" so
				 * we shouldn't block the complete request ! */
				return true;
			}
			if (service.checkApplicationIsRunning(request)) {
				return true;
			}
		}
		return false;
	}

}
