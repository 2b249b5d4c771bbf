/*
 * Property section for new accounts that adds nothing to AbstractAccountPropertiesDPSection.
 */
package com.calnolio.summa.client.sections.position.properties;

public class NewAccountPropertiesDPSection extends AbstractAccountPropertiesDPSection {

}
