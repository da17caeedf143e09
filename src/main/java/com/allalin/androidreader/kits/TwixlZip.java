package com.allalin.androidreader.kits;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Unzips an archive, optionally password protected, with progress callbacks.
 * Usage: OpenZip, then put_DecryptPassword / VerifyPassword, put_EventCallbackObject, Unzip, CloseZip.
 */
public class TwixlZip {
	private ZipFile zipFile;
	private TwixlZipProgress progress;
	private String lastError = "";

	/**
	 * Opens the archive at the path. False, with lastErrorText, when it is missing or not a zip.
	 */
	public boolean OpenZip(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			lastError = "Zip file not found: " + path;
			return false;
		}
		// On failure zipFile is left as it was, so any archive opened before stays in use.
		ZipFile candidate = new ZipFile(file);
		if (!candidate.isValidZipFile()) {
			lastError = "Not a valid zip file: " + path;
			return false;
		}
		zipFile = candidate;
		return true;
	}

	public void put_DecryptPassword(String password) {
		// A null password clears it.
		zipFile.setPassword(password == null ? null : password.toCharArray());
	}

	/**
	 * Whether the password opens the archive's first encrypted entry (true when nothing is encrypted).
	 */
	public boolean VerifyPassword() {
		try {
			// The entry is read to the end because a wrong password surfaces as an IOException
			// while reading. Only the first encrypted file entry is checked.
			for (FileHeader header : zipFile.getFileHeaders()) {
				if (header.isEncrypted() && !header.isDirectory()) {
					try (ZipInputStream in = zipFile.getInputStream(header)) {
						byte[] buffer = new byte[8192];
						while (in.read(buffer) != -1) {
						}
					}
					return true;
				}
			}
			return true;
		} catch (IOException e) {
			lastError = "Wrong password: " + e.getMessage();
			return false;
		}
	}

	public void put_EventCallbackObject(TwixlZipProgress progress) {
		this.progress = progress;
	}

	/**
	 * Extracts every entry into the folder.
	 *
	 * @return the number of entries extracted, or -1 on failure or abort (see lastErrorText)
	 */
	public int Unzip(String folder) {
		try {
			List<FileHeader> headers = zipFile.getFileHeaders();
			// The sum of the uncompressed sizes is the base of the percentage.
			long total = 0, done = 0;
			for (FileHeader header : headers)
				total += header.getUncompressedSize();
			int count = 0;
			for (FileHeader header : headers) {
				zipFile.extractFile(header, folder);
				count++;
				done += header.getUncompressedSize();
				// Example: 30 MB done of 120 MB gives 25. An archive whose total is 0 reports 100.
				// done * 100 is computed in long.
				int percent = (total == 0) ? 100 : (int) (done * 100 / total);
				// Called once per entry, so the percentage moves in steps. On abort, the entries
				// extracted so far stay on disk.
				if (progress != null && progress.PercentDone(percent)) {
					lastError = "Unzip aborted";
					return -1;
				}
			}
			return count;
		} catch (IOException e) {
			lastError = "Unzip failed: " + e.getMessage();
			return -1;
		}
	}

	public void CloseZip() {
		try {
			if (zipFile != null)
				zipFile.close();
		} catch (IOException e) {
			lastError = e.getMessage();
		}
		// Cleared even when close fails.
		zipFile = null;
	}

	public String lastErrorText() {
		return lastError;
	}
}
