package com.calnolio.sarah.database.model;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationPointFactory;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.spi.UITranslationService;

import org.jetbrains.annotations.NotNull;

/**
 * Resolves an internal URL to the object it names: the URL's name is the section key (or, without one, the
 * object names its own section) and its object ID the object. Models extend it for their own URL types.
 */
public abstract class DefaultNavigationPointFactory implements NavigationPointFactory {

	/**
	 * A URL without a section key points to the section the object names itself (a {@link Navigatable}).
	 *
	 * @throws NavigationException (invalid) if the URL names no existing object, (denied) if the user may not see
	 *         the object's section
	 */
	@NotNull
	@Override
	public InternalNavigationPoint toInternalNavigationPoint(@NotNull InternalURL url) throws NavigationException {
		try {
			Identifiable identifiable = IdentifiableManager.current().getIdentifiable(url.getObjectID());
			// the object's own point also where the URL names its section (e.g. a Beleg's link in an import's report)
			if (identifiable instanceof Navigatable) {
				InternalNavigationPoint own = ((Navigatable) identifiable).createNavigationPoint();
				if (url.getName().isEmpty() || url.getName().equals(own.getInternalURL().getName())) {
					return own;
				}
			}
			return new ObjectIDNavigationPoint(url.getName(), identifiable.getNameData(), identifiable.getObjectID());
		} catch (IdentifiableNotFoundException e) {
			throw NavigationException.invalidNotFound(url.toString());
		}
	}

	/** A document describing the point: its name. */
	public MediaDocument getDescription(NavigationPoint navigationPoint) {
		return MediaDocument.fromData(navigationPoint.getName(), false);
	}

	/** The name of the object in the language of the translation service. */
	protected String getName(@NotNull Identifiable identifiable, @NotNull UITranslationService translationService) {
		return identifiable.getNameData().format(translationService.getDataFormatContext()).toString();
	}

	protected String getOID(@NotNull Identifiable identifiable) {
		return String.valueOf(identifiable.getObjectID());
	}

	protected String getClassName(@NotNull Identifiable identifiable) {
		return identifiable.getClass().getSimpleName();
	}
}
