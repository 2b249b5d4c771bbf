package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.servlet.imdb.ViewObjectEnhancerHelper;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * The values of the detail panels, read from and written to the model objects that give and take
 * them ({@link PanelDataProvider}, {@link PanelDataCapable}); the views and containers the client
 * writes reach the object as the model objects they stand for ({@link ViewObjectEnhancerHelper}).
 */
public class PanelDataServletImpl extends AbstractIMDBServlet implements PanelDataServlet {

	/** Keys a replacing update never resets: the object's identity and its name. */
	private static final Set<String> KEPT_KEYS = Set.of("oid", "name");

	@NotNull
	@Override
	public Map<String, Object> readPanelData(long objectID) throws ServerAccessException {
		Identifiable identifiable = ServletObjects.findReadable(objectID);
		if (!(identifiable instanceof PanelDataProvider)) {
			throw new ServerAccessException(UIText.DE("Das Element '" + identifiable.getNameAsString() + "' hat keine Detailansicht."));
		}
		return new HashMap<>(((PanelDataProvider) identifiable).getPanelData());
	}

	@Override
	public void updateByPanelData(long objectID, @NotNull Map<String, Object> panelData) throws ServerAccessException {
		Identifiable identifiable = ServletObjects.findWritable(objectID);
		try {
			capable(identifiable).setPanelData(ViewObjectEnhancerHelper.enhanceMap(panelData));
		} catch (IllegalUserActionException e) {
			throw ServletObjects.refusal(e);
		}
	}

	/**
	 * Sets the name first, then the values. With replace the values the object gives but the map
	 * lacks are handed over as null (which resets them), and the name is set even where the
	 * object's own name check refused it before (the user confirmed it after a "NameAlreadyInUse"
	 * answer).
	 */
	@Override
	public void updateByPanelDataIncludingIdentifiableName(long objectID, @NotNull Map<String, Object> panelData, boolean replace)
			throws ServerAccessException {
		Identifiable identifiable = ServletObjects.findWritable(objectID);
		PanelDataCapable capable = capable(identifiable);
		Map<String, Object> data = ViewObjectEnhancerHelper.enhanceMap(panelData);
		if (replace && identifiable instanceof PanelDataProvider) {
			for (String key : ((PanelDataProvider) identifiable).getPanelData().keySet()) {
				if (!KEPT_KEYS.contains(key) && !data.containsKey(key)) {
					data.put(key, null);
				}
			}
		}
		try {
			Object name = data.get("name");
			if (name instanceof NameData && !name.equals(identifiable.getNameData())) {
				if (((NameData<?>) name).isNIL()) {
					throw new ServerAccessException(ServletObjects.NO_NAME);
				}
				if (!(identifiable instanceof DefaultIdentifiable)) {
					throw new ServerAccessException(UIText.DE("Der Name dieses Elements kann nicht geändert werden."));
				}
				if (replace) {
					((DefaultIdentifiable) identifiable).forceName((NameData) name);
				} else {
					((DefaultIdentifiable) identifiable).setName((NameData<?>) name);
				}
			}
			capable.setPanelData(data);
		} catch (IllegalUserActionException e) {
			throw ServletObjects.refusal(e);
		}
	}

	@NotNull
	private static PanelDataCapable capable(@NotNull Identifiable identifiable) throws ServerAccessException {
		if (!(identifiable instanceof PanelDataCapable)) {
			throw new ServerAccessException(UIText.DE("Die Detailansicht von '" + identifiable.getNameAsString() + "' kann nicht gespeichert werden."));
		}
		return (PanelDataCapable) identifiable;
	}
}
