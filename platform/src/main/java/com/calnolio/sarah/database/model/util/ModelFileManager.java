package com.calnolio.sarah.database.model.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import com.calnolio.base.io.JdkIoBridge;
import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.identifiable.database.model.util.modelfile.ModelFile;
import com.calnolio.sarah.server.file.io.UploadFile;
import com.calnolio.sarah.server.misc.SarahPathes;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.SessionManager;

import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the files stored with the model in one directory. Each file gets a name of its own
 * ("random ID_owner OID.extension", ".bin" for a file without one); the {@link ModelFile} in the model refers to it by that name.
 * Creating and deleting files is undone when the transaction is rolled back: deleted files are
 * first moved to a trash directory, which is emptied when the manager is created.
 */
public class ModelFileManager {

	private static final String TRASH_DIR = ".deleted";

	private final File directory;
	private final File trash;

	public ModelFileManager() {
		this(SarahPathes.getInstance().getModelFileDir());
	}

	public ModelFileManager(@NotNull File directory) {
		this.directory = directory;
		this.trash = new File(directory, TRASH_DIR);
		emptyTrash();
	}

	/** Stores a copy of the file, which had the given name on the client, for the owner. */
	@NotNull
	public ModelFile createModelFile(@NotNull File file, @NotNull String originalName, long ownerOID) {
		String name = newName(ownerOID, originalName);
		File target = file(name);
		try {
			Files.createDirectories(directory.toPath());
			Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException("can't store model file " + originalName, e);
		}
		undoByDeleting(target);
		return new ModelFile(name, originalName, target.length());
	}

	/**
	 * Stores the file the current session's client uploaded under the key; the uploaded file
	 * itself is removed.
	 *
	 * @throws IllegalArgumentException if nothing was uploaded under the key
	 */
	@NotNull
	public ModelFile createModelFile(@NotNull String uploadKey, long ownerOID) {
		LNFCSession session = SessionManager.currentSession();
		UploadFile upload = session.getUploadManager().getAndRemoveFile(uploadKey);
		if (upload == null) {
			throw new IllegalArgumentException("no upload with key " + uploadKey);
		}
		try {
			return createModelFile(upload.getFile(), upload.getFileName(), ownerOID);
		} finally {
			upload.getFile().delete();
		}
	}

	/** A copy of the stored file, for another owner. */
	@NotNull
	public ModelFile createCopy(@NotNull ModelFile modelFile, long ownerOID) {
		return createModelFile(existingFile(modelFile.getModelFileName()), modelFile.getOriginalName(), ownerOID);
	}

	@NotNull
	public RByteTunnel readModelFile(@NotNull ModelFile modelFile) {
		return readModelFile(modelFile.getModelFileName());
	}

	/** The content of the file stored under the name; the caller closes it. */
	@NotNull
	public RByteTunnel readModelFile(@NotNull String modelFileName) {
		File file = existingFile(modelFileName);
		try {
			return JdkIoBridge.asYdkRByteTunnel(new FileInputStream(file), modelFileName);
		} catch (IOException e) {
			throw new UncheckedIOException("can't read model file " + modelFileName, e);
		}
	}

	/**
	 * The files stored in the directory, ordered by name. The directory doesn't keep the names the files
	 * had on the client, so each stands under its stored name.
	 */
	@NotNull
	public Iterator<ModelFile> getModelFileIterator() throws IOException {
		File[] files = directory.listFiles(File::isFile);
		if (files == null && directory.exists()) {
			throw new IOException("can't list the model files in " + directory);
		}
		List<ModelFile> result = new ArrayList<>();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				result.add(new ModelFile(file.getName(), file.getName(), file.length()));
			}
		}
		return result.iterator();
	}

	/** Removes the stored file; a missing file, or none given, is ignored. */
	public void deleteModelFile(@Nullable ModelFile modelFile) {
		if (modelFile == null) {
			return;
		}
		File file = file(modelFile.getModelFileName());
		if (!file.exists()) {
			return;
		}
		File trashed = new File(trash, file.getName());
		try {
			Files.createDirectories(trash.toPath());
			Files.move(file.toPath(), trashed.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException("can't delete model file " + modelFile, e);
		}
		if (Transaction.containsTransaction() && Transaction.current().isWriteTransaction()) {
			Transaction.current().addUndo(() -> {
				try {
					Files.move(trashed.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					throw new UncheckedIOException("can't restore model file " + modelFile, e);
				}
			});
		}
	}

	/** Offers the stored file to the current session's client for download; returns the key. */
	@NotNull
	public String createDownloadKey(@NotNull ModelFile modelFile) {
		return createDownloadKey(modelFile.getModelFileName(), modelFile.getOriginalName(), modelFile.getOriginalFileSize());
	}

	/**
	 * Offers the file stored under the name to the current session's client, to be saved under
	 * the original name; returns the key, which ends with that name, so the client saves it under the name.
	 */
	@NotNull
	public String createDownloadKey(@NotNull String modelFileName, @NotNull String originalName, long originalFileSize) {
		File file = existingFile(modelFileName);
		if (originalFileSize >= 0 && file.length() != originalFileSize) {
			throw new IllegalStateException("model file " + modelFileName + " has " + file.length() + " bytes, expected "
					+ originalFileSize);
		}
		String key = UUID.randomUUID() + "/" + originalName;
		LNFCSession session = SessionManager.currentSession();
		session.getDownloadManager().createDownload(key, file, originalName, false);
		return key;
	}

	private static String newName(long ownerOID, String originalName) {
		int dot = originalName.lastIndexOf('.');
		String extension = dot < 0 ? ".bin" : originalName.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
		return UUID.randomUUID() + "_" + ownerOID + extension;
	}

	/** The file for the name; names reaching outside the directory are refused. */
	private File file(String modelFileName) {
		File file = new File(directory, modelFileName);
		if (modelFileName.isEmpty() || !directory.equals(file.getParentFile())) {
			throw new IllegalArgumentException("not a model file name: " + modelFileName);
		}
		return file;
	}

	private File existingFile(String modelFileName) {
		File file = file(modelFileName);
		if (!file.isFile()) {
			throw new IllegalStateException("model file not found: " + modelFileName);
		}
		return file;
	}

	private static void undoByDeleting(File file) {
		if (Transaction.containsTransaction() && Transaction.current().isWriteTransaction()) {
			Transaction.current().addUndo(file::delete);
		}
	}

	private void emptyTrash() {
		File[] files = trash.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
