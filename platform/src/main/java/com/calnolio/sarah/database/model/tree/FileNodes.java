package com.calnolio.sarah.database.model.tree;

import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;

import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * The REST resource of the file nodes of the model; a file node is found by its domain ID.
 */
public class FileNodes extends AbstractDynamicRQLResourceManager<FileNode2> implements DefaultObjectGraphMember {

	public FileNodes() {
		super("FN");
	}

	public FileNodes(LogConstructorElement element) {
		super(element);
	}

	public FileNodes(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public String getIdentificationName() {
		return "FileNodes";
	}

	public FileNode2 getChild(URIPathSegment segment) throws OperationException {
		return readResource(segment, this);
	}
}
