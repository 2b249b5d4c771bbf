package com.calnolio.common.dom.base.section;

public class DOMExplorerDetailSection {
}
