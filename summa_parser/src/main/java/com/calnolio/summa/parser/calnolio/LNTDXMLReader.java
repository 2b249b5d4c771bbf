/*
 * Streams an XML document, one element at a time, from a background SAX parse to a consumer
 * thread. The constructor schedules the parse on the thread pool at once. From then on, the parser
 * thread and the callers of getNext, getCurrentElementName and abort take turns on one lock, and
 * the parser waits after each start tag until the consumer acts. Taking yields the bare element,
 * whose children follow later as separate elements, while peeking lets the parser first collect
 * the element's whole subtree. A stored parse failure is thrown as ImportParseRuntimeException,
 * and the end of input shows up as NoSuchElementException.
 */
package com.calnolio.summa.parser.calnolio;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

import javax.xml.parsers.ParserConfigurationException;

import ln.base_concurrency.ThreadPool;
import ln.base_log.Logger;
import ln.xml.ImportParseRuntimeException;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LNTDXMLReader extends DefaultHandler implements Runnable {
	private InputStream inputStream;

	private LNElement currentElement;
	/**
	 * Nesting level: startDocument raises it to 0, so the root element sits at depth 1.
	 */
	private int depth = -1;

	private final Object lock = new Object();
	private boolean elementReady = false;

	/**
	 * Depth of the element being peeked, or -1 outside collection mode; while it is set, start
	 * tags are appended as children instead of being handed over.
	 */
	private int stopDepth = -1;

	private ImportParseRuntimeException parseError;
	
	private boolean aborted = false;

	public LNTDXMLReader(InputStream inputStream){
		this.inputStream = inputStream;
		ThreadPool.getInstance().schedule(this);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ParserThread");
		// The lock is held for the whole parse and released only inside wait, so parser callbacks
		// and consumer calls never run at the same time.
		synchronized (this.lock) {
			try {
				XMLUtil.createSAXParser().parse(this.inputStream, this);
			} catch (AbortParsingException e) {
				// parsing was aborted on request
				this.depth = -1;
			} catch (SAXException e) {
				this.parseError = new ImportParseRuntimeException(e);
				Logger.fatal(e);
			} catch (IOException e) {
				this.parseError = new ImportParseRuntimeException(e);
				Logger.fatal(e);
			} catch (ParserConfigurationException e) {
				this.parseError = new ImportParseRuntimeException(e);
				Logger.fatal(e);
			}catch (Throwable t){
				this.parseError = new ImportParseRuntimeException(t);
				Logger.fatal(t);
			} finally {
				// Setting the ready flag here wakes a waiting consumer after normal end, an error
				// or an abort, so it sees the error or NoSuchElementException instead of waiting
				// forever.
				this.elementReady = true;
				try {
					this.inputStream.close();
				} catch (IOException e) {
					Logger.fatal(e);
				}
				this.lock.notify();
			}
		}
	}

	@Override
	public void startDocument() throws SAXException {
		this.depth++;
	}

	@Override
	public void endDocument() throws SAXException {
		this.depth--;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		this.depth++;

		if (this.stopDepth != -1) {
			LNElement newElement = new LNElement(qName, attributes);
			this.currentElement.addChild(newElement);
			this.currentElement = newElement;
			return;
		}

		if (this.currentElement != null) {
			throw new IllegalArgumentException("Current Attribute not collected! " + this.currentElement);
		}

		this.currentElement = new LNElement(qName, attributes);
		this.elementReady = true;

		try {
			// Hands the element over: the consumer is woken, and the parser sleeps until the
			// element is taken or peeked, or the parse is aborted.
			this.lock.notify();
			this.lock.wait();
		} catch (InterruptedException e) {
			Logger.fatal(e);
		}

		if (this.aborted){
			throw new AbortParsingException();
		}
		
		if (this.stopDepth != -1) {
			return;
		}

		if (this.currentElement == null) {
			return;
		}

		throw new IllegalArgumentException("Current Attribute not collected! " + this.currentElement);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (this.stopDepth != -1) {
			// Closing the peeked element ends collection mode and clears it, because it is already
			// returned; inner closings step back to the parent.
			if (this.depth == this.stopDepth) {
				this.stopDepth = -1;
				this.currentElement = null;
			} else {
				this.currentElement = this.currentElement.getParent();
			}

			this.depth--;
			return;
		}

		if (this.currentElement == null) {
			this.depth--;
			return;
		}

		throw new IllegalArgumentException("Current Attribute not collected! " + this.currentElement);
	}

	public LNElement getNext(boolean peek) throws ImportParseRuntimeException {
		synchronized (this.lock) {
			if (peek) {
				return this.peekElement();
			} else {
				return this.takeElement();
			}
		}
	}

	private LNElement takeElement() throws ImportParseRuntimeException {
		synchronized (this.lock) {
			awaitParser();

			if (this.currentElement == null) {
				throw new NoSuchElementException();
			}

			LNElement result = this.currentElement;
			this.currentElement = null;

			// Clearing the flag makes the next awaitParser wait for the next start tag.
			this.elementReady = false;
			this.lock.notify();

			return result;
		}
	}
	
	public String getCurrentElementName(){
		synchronized (this.lock) {
			awaitParser();

			if (this.currentElement == null) {
				throw new NoSuchElementException();
			}

			return this.currentElement.getName();
		}
	}

	private LNElement peekElement() throws ImportParseRuntimeException {
		synchronized (this.lock) {
			awaitParser();

			if (this.currentElement == null) {
				throw new NoSuchElementException();
			}

			LNElement result = this.currentElement;

			// Collection starts at the current depth. The wait returns once the parser offers the
			// next element or finishes, and by then the subtree is complete.
			this.stopDepth = this.depth;
			this.lock.notify();
			try {
				this.lock.wait();
			} catch (InterruptedException e) {
				Logger.fatal(e);
			}

			if (this.parseError != null) {
				throw this.parseError;
			}

			return result;
		}
	}
	
	public void abort(){
		synchronized (this.lock) {
			awaitParser();
			this.aborted = true;
			this.lock.notify();
		}
	}

	private void awaitParser() throws ImportParseRuntimeException {
		// The loop guards against early wake-ups; an interrupt is logged and the wait resumes.
		while (!this.elementReady) {
			try {
				this.lock.wait();
			} catch (InterruptedException e) {
				// continue waiting
				Logger.fatal(e);
			}
		}

		if (this.parseError != null) {
			throw this.parseError;
		}
	}
	
	private static class AbortParsingException extends SAXException{
		public AbortParsingException(){
			super("AbortParsing");
		}
	}
}
