/*
 * Stand-in for edtFTPj's FTPFile (2.x), which no registry here serves: a file of a directory
 * listing of FileTransferClient, with the members BackupUtil calls.
 */
package com.enterprisedt.net.ftp;

import java.util.Date;

public class FTPFile {

	private final String path;
	private final String name;
	private final boolean file;
	private final Date lastModified;

	FTPFile(String path, String name, boolean file, Date lastModified) {
		this.path = path;
		this.name = name;
		this.file = file;
		this.lastModified = lastModified;
	}

	/**
	 * The directory that was listed.
	 */
	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public boolean isFile() {
		return file;
	}

	public Date lastModified() {
		return lastModified;
	}
}
