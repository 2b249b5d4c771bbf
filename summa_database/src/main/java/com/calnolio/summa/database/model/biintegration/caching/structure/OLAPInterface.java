/*
 * Lists the supported OLAP access interfaces; each constant creates its own interface cache, and
 * LNOLAPCache keeps one cache per constant.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure;

public enum OLAPInterface {

	XMLA {
		@Override
		public OLAPInterfaceCache createInterfaceCache() {
			return new XMLALNCache();
		}
	};
	
	public abstract OLAPInterfaceCache createInterfaceCache();
}
