package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter;

/**
 * Thrown by the MDX function implementations to signal that the function could
 * not be matched to their underlying set of operations.
 */
public class MethodNotFoundException extends Exception {
}
