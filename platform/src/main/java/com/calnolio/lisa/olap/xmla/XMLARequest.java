package com.calnolio.lisa.olap.xmla;

import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.lisa.web.shared.AccessRequest;
import com.calnolio.lisa.web.shared.HTTPKerberosSupport;
import com.calnolio.lisa.web.soap.SOAPBodyElement;
import com.calnolio.lisa.web.soap.SOAPHeaderElement;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An XML for Analysis request (Discover or Execute): its properties, and what the HTTP request
 * carried besides (session, authorization, URL, header elements).
 */
public abstract class XMLARequest extends SOAPBodyElement implements AccessRequest {

	private final Map<String, String> properties = new LinkedHashMap<>();
	@Nullable
	private String sessionID;
	@Nullable
	private String authorization;
	@Nullable
	private String url;
	@Nullable
	private String modelKey;
	@Nullable
	private HTTPKerberosSupport kerberosSupport;
	@NotNull
	private SOAPHeaderElement[] soapHeaderElements = new SOAPHeaderElement[0];

	protected XMLARequest(@NotNull LNElement element) {
		super(element);
		LNElement propertyList = child(child(element, "Properties"), "PropertyList");
		if (propertyList != null) {
			for (LNElement property : propertyList.getChildren()) {
				properties.put(property.getName(), property.getText());
			}
		}
	}

	/** XMLA requests are watched by the HTTP monitoring like every client request. */
	@Override
	public boolean isSuppressHTTPMonitoring() {
		return false;
	}

	@Nullable
	static LNElement child(@Nullable LNElement parent, @NotNull String name) {
		if (parent == null) {
			return null;
		}
		for (LNElement child : parent.getChildren()) {
			if (name.equals(child.getName())) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The properties of the request (Catalog, Format, Content, LocaleIdentifier, ...).
	 */
	@NotNull
	public Map<String, String> getProperties() {
		return Collections.unmodifiableMap(properties);
	}

	/** Sets the property; a value is kept as its text. */
	public void addProperty(@NotNull String name, @Nullable Object value) {
		properties.put(name, value == null ? null : String.valueOf(value));
	}

	/**
	 * Whether the response contains the schema of its rows (Content property Schema or
	 * SchemaData, the default).
	 */
	public boolean showSchema() {
		String content = content();
		return content.equals("schema") || content.equals("schemadata");
	}

	/**
	 * Whether the response contains its rows (Content property Data or SchemaData, the default).
	 */
	public boolean showData() {
		String content = content();
		return content.equals("data") || content.equals("schemadata");
	}

	private String content() {
		Object content = properties.get("Content");
		return content == null || content.toString().isEmpty() ? "schemadata" : content.toString().trim().toLowerCase();
	}

	/**
	 * Whether the request ends its session (an EndSession header element).
	 */
	public boolean isEndSession() {
		for (SOAPHeaderElement element : soapHeaderElements) {
			if ("EndSession".equals(element.getXMLElement().getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The user interface language of the request's locale identifier, or the default language.
	 */
	@NotNull
	public UITranslationService getUITranslationService() {
		Object lcid = properties.get("LocaleIdentifier");
		UILocale locale = null;
		if (lcid != null) {
			try {
				locale = UILocale.getUILocale(languageOfLCID(Integer.parseInt(lcid.toString().trim())));
			} catch (NumberFormatException e) {
				locale = null;
			}
		}
		return locale != null ? locale : UILocaleManager.getTranslationService();
	}

	/**
	 * The language tag of a Windows locale identifier, for the languages of the user interface.
	 */
	@Nullable
	private static String languageOfLCID(int lcid) {
		switch (lcid & 0x3FF) {
			case 0x07:
				return "de";
			case 0x09:
				return "en";
			case 0x13:
				return "nl";
			case 0x0C:
				return "fr";
			case 0x19:
				return "ru";
			case 0x04:
				return "zh";
			case 0x0A:
				return "es";
			default:
				return null;
		}
	}

	@Nullable
	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(@Nullable String sessionID) {
		this.sessionID = sessionID;
	}

	@Nullable
	public String getAuthorization() {
		return authorization;
	}

	public void setAuthorization(@Nullable String authorization) {
		this.authorization = authorization;
	}

	@Nullable
	public String getURL() {
		return url;
	}

	public void setURL(@Nullable String url) {
		this.url = url;
	}

	@Nullable
	public String getModelKey() {
		return modelKey;
	}

	public void setModelKey(@Nullable String modelKey) {
		this.modelKey = modelKey;
	}

	@Nullable
	public HTTPKerberosSupport getKerberosSupport() {
		return kerberosSupport;
	}

	public void setKerberosSupport(@Nullable HTTPKerberosSupport kerberosSupport) {
		this.kerberosSupport = kerberosSupport;
	}

	@NotNull
	public SOAPHeaderElement[] getSOAPHeaderELements() {
		return soapHeaderElements.clone();
	}

	public void setSOAPHeaderElements(@Nullable SOAPHeaderElement[] soapHeaderElements) {
		this.soapHeaderElements = soapHeaderElements == null ? new SOAPHeaderElement[0] : soapHeaderElements.clone();
	}
}
