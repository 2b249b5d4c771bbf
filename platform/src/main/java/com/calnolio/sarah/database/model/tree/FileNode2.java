package com.calnolio.sarah.database.model.tree;

public enum FileNode2 {
	SKIP_COPY_FILENODE2
}
