/*
 * Stand-in for edtFTPj's FileTransferClient (2.x), which no registry here serves: just the members
 * BackupUtil calls, handing the work on to the FTP client of Apache Commons Net.
 */
package com.enterprisedt.net.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FileTransferClient {

	private final FTPClient client = new FTPClient();
	private String remoteHost;
	private int remotePort = FTP.DEFAULT_PORT;
	private String userName = "anonymous";
	private String password = "";

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void connect() throws IOException {
		client.connect(remoteHost, remotePort);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(userName, password)) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new IOException("FTP login to " + remoteHost + " failed: " + reply);
		}
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
	}

	public void uploadFile(String localPath, String remoteFile) throws IOException {
		try (InputStream in = Files.newInputStream(Paths.get(localPath))) {
			if (!client.storeFile(remoteFile, in))
				throw new IOException("FTP upload of " + remoteFile + " failed: " + client.getReplyString());
		}
	}

	/**
	 * Lists with MLSD where the server has it, since its times carry seconds.
	 */
	public FTPFile[] directoryList(String directory) throws IOException {
		org.apache.commons.net.ftp.FTPFile[] files = client.hasFeature("MLSD") ? client.mlistDir(directory) : client.listFiles(directory);
		FTPFile[] result = new FTPFile[files.length];
		for (int i = 0; i < files.length; i++)
			result[i] = new FTPFile(directory, files[i].getName(), files[i].isFile(), files[i].getTimestamp().getTime());
		return result;
	}

	public void deleteFile(String remoteFile) throws IOException {
		if (!client.deleteFile(remoteFile))
			throw new IOException("FTP delete of " + remoteFile + " failed: " + client.getReplyString());
	}

	public void disconnect() throws IOException {
		try {
			client.logout();
		} finally {
			client.disconnect();
		}
	}
}
