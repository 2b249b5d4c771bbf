package com.calnolio.common.ide.nodes.documentation;

public class HelpTopicDescriptionNodeWrapper {
}
