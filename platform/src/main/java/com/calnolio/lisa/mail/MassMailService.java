package com.calnolio.lisa.mail;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ln.mail.MailAccountConfig;
import ln.mail.MailMessage;
import ln.mail.MailMessageService;

import org.jetbrains.annotations.NotNull;

/**
 * Sends many mails through one mail account in background threads. Closing it cancels the mails not sent
 * yet.
 */
public class MassMailService implements Closeable {

	private static final int PARALLEL_SENDERS = 4;

	private final MailAccountConfig config;
	private final ExecutorService executor;

	/**
	 * @param parallel whether several mails are sent at once (else one after the other)
	 */
	public MassMailService(@NotNull MailAccountConfig config, boolean parallel) {
		this.config = config;
		this.executor = Executors.newFixedThreadPool(parallel ? PARALLEL_SENDERS : 1, r -> {
			Thread thread = new Thread(r, "mass mail sender");
			thread.setDaemon(true);
			return thread;
		});
	}

	/**
	 * Starts sending the messages from the address; the service hands out one future per message as it
	 * is done (failing with the MessagingException where the mail couldn't be sent).
	 */
	@NotNull
	public CompletionService<Void> createMassMailCompletionService(@NotNull List<MailMessage> messages, @NotNull String fromEMail) {
		CompletionService<Void> service = new ExecutorCompletionService<>(executor);
		for (MailMessage message : messages) {
			service.submit(() -> {
				MailMessageService.sendMail(message, config, fromEMail);
				return null;
			});
		}
		return service;
	}

	/** Lets the mails already started be sent and takes no further ones. */
	public void finishMassMailSending() {
		executor.shutdown();
	}

	/** Cancels the mails not sent yet and waits briefly for those being sent. */
	@Override
	public void close() {
		executor.shutdownNow();
		try {
			executor.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
