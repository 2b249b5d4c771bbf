package com.calnolio.sarah.shared.datamodel.app;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

/**
 * The tree node of an app, an owner of IMDB modules: its user objects carry the blueprint view and
 * the map from module alias to module ID, and its children (if asked for) stand for the modules.
 */
public class IMDBModuleTreeDataNode extends TreeDataNode {

	private static final long serialVersionUID = 1L;

	public IMDBModuleTreeDataNode(long objectID, NameData nameData, String delegateClass, URIPath uriPath) {
		super(objectID, nameData, delegateClass, uriPath);
	}
}
