package com.calnolio.common.ide.execution;

import com.calnolio.common.ide.nodes.NodeResolver;

/**
 * The node resolver of the client that keeps the nodes it found.
 */
public class DefaultCachedNodeResolver extends NodeResolver {
}
