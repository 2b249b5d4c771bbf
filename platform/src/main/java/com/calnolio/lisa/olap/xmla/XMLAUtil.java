package com.calnolio.lisa.olap.xmla;

public class XMLAUtil {
}
