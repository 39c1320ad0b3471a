/*
 * Builds timestamped zip archives of directories into a local archive folder, sends them to a
 * backup target and prunes older copies there. Callers first register archives with buildArchive
 * or addArchive, which fill the shared archives list. uploadArchives then dispatches on the
 * target's protocol to a transport method that reads each listed file from archivePath, and
 * cleanArchiveSources removes the local copies. cleanArchives dispatches the same way and, for
 * each name, keeps the newest backupsToKeep matching files at the target and deletes the rest,
 * oldest first. Both SFTP methods share one lazily created JSch instance.
 */
package components.common.backup;

import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupUtil {
	
	private String archivePath;
	/**
	 * Holds file names relative to archivePath, not full paths. Every upload method and
	 * cleanArchiveSources walk this list, and no method here removes entries from it.
	 */
	private List<String> archives = new ArrayList<String>();
	private BackupTargetConfig targetConfig;

	/**
	 * Created on first SFTP use and then reused by both uploadSFTP and cleanSFTP, so the
	 * known-hosts file is set once per instance.
	 */
	private com.jcraft.jsch.JSch jsch = null;
	
	public BackupUtil(BackupTargetConfig targetConfig, String archivePath) {
		
		this.archivePath = archivePath;
		this.targetConfig = targetConfig;
	}
	
	public void uploadArchives() throws Exception {
		
		String protocol = targetConfig.getUncProtocol();
		String path = targetConfig.getUNCPath();
		
		// A null protocol throws here. A value that matches no case falls through and uploads
		// nothing. FTP with the SSH flag set is sent over SFTP rather than plain FTP.
		switch (protocol.toUpperCase()) {
		
			case "FTP":
				
				if (targetConfig.isSSH() == true) {
					uploadSFTP(path, targetConfig.getUncHost(), targetConfig.getUncPort(), targetConfig.getBackupLogin(), targetConfig.getBackupPassword());
				}
				else {
					uploadFTP(path, targetConfig.getUncHost(), targetConfig.getUncPort(), targetConfig.getBackupLogin(), targetConfig.getBackupPassword());
				}
				
				break;
			case "SFTP":
				uploadSFTP(path, targetConfig.getUncHost(), targetConfig.getUncPort(), targetConfig.getBackupLogin(), targetConfig.getBackupPassword());
				break;
			case "HTTP":
				uploadHTTP(path, targetConfig.getUncHost(), targetConfig.getUncPort(), targetConfig.getBackupLogin(), targetConfig.getBackupPassword());
				break;
			case "HTTPS":
				uploadHTTPS(path, targetConfig.getUncHost(), targetConfig.getUncPort(), targetConfig.getBackupLogin(), targetConfig.getBackupPassword());
				break;
			case "FILE":
				
				// FILE with no host means a local or mounted path that is copied directly. FILE
				// with a host selects CIFS, which throws.
				if (StringUtils.isNullOrEmpty(targetConfig.getUncHost()) == true) {
					uploadFILE(path);
				}
				else {
					uploadCIFS(path, targetConfig.getUncHost(), targetConfig.getBackupLogin(), targetConfig.getBackupPassword());
				}
				
				break;
		}
	}
	
	/**
	 * Deletes the local zip for each listed archive. A failed delete is ignored, and the list
	 * keeps its entries. Running this before uploadArchives would leave the transports nothing to
	 * read.
	 */
	public void cleanArchiveSources() throws Exception {
		
		for (String archive : archives) {
			
			File f = new File(this.archivePath + "/" + archive);
			if (f.exists() == true) {
				f.delete();
			}
		}
	}
	
	public void cleanArchives(List<String> names) throws Exception {
		
		String protocol = targetConfig.getUncProtocol();
		String path = targetConfig.getUNCPath();
		
		// There is no HTTP or HTTPS case, so for those targets nothing is pruned and no exception
		// is raised.
		switch (protocol.toUpperCase()) {
		
			case "FTP":
				
				if (targetConfig.isSSH() == true) {
					cleanSFTP(names, path, targetConfig.getUncHost(), targetConfig.getUncPort(), targetConfig.getBackupLogin(), targetConfig.getBackupPassword());
				}
				else {
					cleanFTP(names, path, targetConfig.getUncHost(), targetConfig.getUncPort(), targetConfig.getBackupLogin(), targetConfig.getBackupPassword());
				}
				
				break;
			case "SFTP":
				cleanSFTP(names, path, targetConfig.getUncHost(), targetConfig.getUncPort(), targetConfig.getBackupLogin(), targetConfig.getBackupPassword());
				break;
			case "FILE":
				
				if (StringUtils.isNullOrEmpty(targetConfig.getUncHost()) == true) {
					cleanFILE(names, path);
				}
				else {
					cleanCIFS(names, path, targetConfig.getUncHost(), targetConfig.getBackupLogin(), targetConfig.getBackupPassword());
				}
				
				break;
		}
	}
	
	/**
	 * Opens one FTP connection, uploads every listed archive to path under its own name, then
	 * disconnects.
	 */
	public void uploadFTP(String path, String ip, int port, String username, String password) throws Exception {
		
	    com.enterprisedt.net.ftp.FileTransferClient clientFTP = new com.enterprisedt.net.ftp.FileTransferClient();
	    
	    clientFTP.setRemoteHost(ip);
	    // Null or empty credentials are never passed to the client.
	    if (StringUtils.isNullOrEmpty(username) == false) {
	    	clientFTP.setUserName(username);
	    }
	    if (StringUtils.isNullOrEmpty(password) == false) {
	    	clientFTP.setPassword(password);
	    }
	    // A port of -1 marks no configured port, and the client's port is then left untouched.
	    if (port != -1 ) {
	    	clientFTP.setRemotePort(port);
	    }
	    
	    clientFTP.connect();
	    for (String arch : archives) {
	    	clientFTP.uploadFile(this.archivePath + "/" + arch, path + "/" + arch);
	    }
	    
	    clientFTP.disconnect();
	}
	
	public void uploadSFTP(String path, String ip, int port, String username, String password) throws Exception {
		
		if(jsch == null) {
			jsch = new com.jcraft.jsch.JSch();
			// the server's key is checked against the known hosts of the user running the backup
			jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
		}
		
		com.jcraft.jsch.Session jschSession = null;
		com.jcraft.jsch.ChannelSftp sftpChannel = null;

	    try {

			jschSession = jsch.getSession(username, ip, port);
			jschSession.setPassword(password);

			java.util.Properties config = new java.util.Properties();
			// With strict checking, a host that is missing from known_hosts or presents a
			// different key makes connect fail instead of being added.
			config.put("StrictHostKeyChecking", "yes");
			config.put("PreferredAuthentications", "password");
			
			jschSession.setConfig(config);
			// Zero disables JSch's periodic keepalives. Keepalive messages are instead sent by
			// hand after each transfer.
			jschSession.setServerAliveInterval(0);
			// The 5000 ms limit covers the connect handshake. setTimeout then applies the same 5
			// seconds to socket reads on the open session.
			jschSession.connect(5000); 
			jschSession.setTimeout(5000);

			com.jcraft.jsch.Channel channel = jschSession.openChannel("sftp");
			channel.connect();
			sftpChannel = (com.jcraft.jsch.ChannelSftp) channel;
			
			boolean overwrite = true;
			
			// A missing target directory is created once. mkdir creates only the last level, so
			// its parent must already exist. Any other SFTP error aborts the upload.
			try {
		        sftpChannel.cd(path);
		    }
		    catch(com.jcraft.jsch.SftpException e) {
		    	
		        if (e.id == com.jcraft.jsch.ChannelSftp.SSH_FX_NO_SUCH_FILE) {
		            sftpChannel.mkdir(path);
		        }
		        else {
		        	throw e;
		        }
		    }
		    
		    for (String arch : archives) {
		    	
		    	LogManager.logger.getLog().info("---> Uploading Archive: " + arch);
		    	
		    	try {
		    		
		    		// The remote name equals the local name. Because overwrite is true, OVERWRITE
		    		// mode replaces an existing remote file of that name.
		    		sftpChannel.put(this.archivePath + "/" + arch, path + "/" + arch, overwrite ? com.jcraft.jsch.ChannelSftp.OVERWRITE : com.jcraft.jsch.ChannelSftp.APPEND);
		    		jschSession.sendKeepAliveMsg();
		    	}
		    	catch (Exception e0) {
		    		
		    		// reconnect once and retry the upload
		    		if (sftpChannel != null) {
		    			
		    			// Each archive gets one retry. The broken channel and session are closed,
		    			// a new session is opened with the same config, and the put is repeated. A
		    			// second failure propagates, and the finally block closes the new session.
		    			sftpChannel.exit();
		    			sftpChannel.disconnect();
					}
		    		
		    		if (jschSession != null) {
		    			jschSession.disconnect();
					}
		    		
		    		LogManager.logger.getLog().warning("---> Error during uploading of Archive: " + arch + ". Trying to reconnect to backup target.");
		    		
		    		jschSession = jsch.getSession(username, ip, port);
					jschSession.setPassword(password);
					jschSession.setConfig(config);
					jschSession.setServerAliveInterval(0);
					jschSession.connect(5000); 
					jschSession.setTimeout(5000);
					
					channel = jschSession.openChannel("sftp");
					channel.connect();
					sftpChannel = (com.jcraft.jsch.ChannelSftp) channel;
					
					sftpChannel.put(this.archivePath + "/" + arch, path + "/" + arch, overwrite ? com.jcraft.jsch.ChannelSftp.OVERWRITE : com.jcraft.jsch.ChannelSftp.APPEND);
		    		jschSession.sendKeepAliveMsg();
		    	}
		    }
	    }
	    finally {
	    	
	    	// Runs on both success and error and closes whichever channel and session are current,
	    	// including ones opened by a retry.
	    	if (sftpChannel != null) {
    			
    			sftpChannel.exit();
    			sftpChannel.disconnect();
			}
    		
    		if (jschSession != null) {
    			jschSession.disconnect();
			}
	    }
	}
	
	/**
	 * Lists path once, groups regular files by the configured name they contain, and for each name
	 * deletes the oldest files beyond backupsToKeep. Matching is by substring, so a file whose
	 * name contains two configured names lands in both groups.
	 */
	public void cleanFTP(List<String> names, String path, String ip, int port, String username, String password) throws Exception {
		
		com.enterprisedt.net.ftp.FTPFile[] ftpFiles = null;
	    com.enterprisedt.net.ftp.FileTransferClient clientFTP = new com.enterprisedt.net.ftp.FileTransferClient();
	    
	    clientFTP.setRemoteHost(ip);
	    if (StringUtils.isNullOrEmpty(username) == false) {
	    	clientFTP.setUserName(username);
	    }
	    if (StringUtils.isNullOrEmpty(password) == false) {
	    	clientFTP.setPassword(password);
	    }
	    if (port != -1 ) {
	    	clientFTP.setRemotePort(port);
	    }
	    
	    clientFTP.connect();
	    ftpFiles = clientFTP.directoryList(path);
	    
	    // A list is created for every name as soon as the listing has an entry. An empty directory
	    // therefore leaves the map empty, which the null check below handles.
	    Map<String, List<com.enterprisedt.net.ftp.FTPFile>> mapFiles = new HashMap<String, List<com.enterprisedt.net.ftp.FTPFile>>();
	    
	    for (com.enterprisedt.net.ftp.FTPFile ftpFile : ftpFiles) {
	    	
	    	for (String ftpName : names) {
	    		
	    		List<com.enterprisedt.net.ftp.FTPFile> fileList = mapFiles.get(ftpName);
	    		if(fileList == null) {
	    			
	    			fileList = new ArrayList<com.enterprisedt.net.ftp.FTPFile>();
	    			mapFiles.put(ftpName, fileList);
	    		}
	    		
	    		if (ftpFile.isFile() == true) {
	    			
	    			if (ftpFile.getName().contains(ftpName) == true) {
	    				fileList.add(ftpFile);
	    			}
	    		}
	    	}
	    }
	    
	    for (String ftpName : names) {
	    	
    		List<com.enterprisedt.net.ftp.FTPFile> fileList = mapFiles.get(ftpName);
    		if (fileList != null && fileList.size() > this.targetConfig.getBackupsToKeep()) {
    			
    			// oldest first, so the surplus at the front gets deleted
    			Collections.sort(fileList, new Comparator<com.enterprisedt.net.ftp.FTPFile>() {
    				@Override
    				public int compare(com.enterprisedt.net.ftp.FTPFile ftpFile0, com.enterprisedt.net.ftp.FTPFile ftpFile1) {
    					
    					// Equal modification times compare as 0, so ties keep no defined order
    					// relative to each other.
    					if (ftpFile0.lastModified().getTime() == ftpFile1.lastModified().getTime()) {
    						return 0;
    					}
    					else {
    						return ftpFile0.lastModified().getTime() < ftpFile1.lastModified().getTime() ? -1 : 1;
    					}
    				}
	    		});
    			
    			// For example, with backupsToKeep 3 and 5 matches, sorting puts the two oldest at
    			// indices 0 and 1. The loop runs while i < 2 and deletes exactly those two.
    			for (int i = 0; i < fileList.size() - this.targetConfig.getBackupsToKeep(); i++) {
    				
    				com.enterprisedt.net.ftp.FTPFile ftpFile = fileList.get(i);
    				if (ftpFile.isFile() == true) {
    					// The full remote path is rebuilt from the listed entry's own path and
    					// name.
    					clientFTP.deleteFile(ftpFile.getPath() + "/" + ftpFile.getName());
    				}
    			}
    		}
    	}
	    
	    clientFTP.disconnect();
	}
	
	/**
	 * Applies the same pruning as cleanFTP over SFTP, with one reconnect and retry around the
	 * listing and another around each delete.
	 */
	public void cleanSFTP(List<String> names, String path, String ip, int port, String username, String password) throws Exception {
		
		if(jsch == null) {
			jsch = new com.jcraft.jsch.JSch();
			// the server's key is checked against the known hosts of the user running the backup
			jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
		}
		
		com.jcraft.jsch.Session jschSession = null;
	    com.jcraft.jsch.ChannelSftp sftpChannel = null;
	    
	    try {
	    	
	    	jschSession = jsch.getSession(username, ip, port);
			jschSession.setPassword(password);

			java.util.Properties config = new java.util.Properties();
			config.put("StrictHostKeyChecking", "yes");
			config.put("PreferredAuthentications", "password");
			
			jschSession.setConfig(config);
			jschSession.setServerAliveInterval(0);
			jschSession.connect(5000); 
			jschSession.setTimeout(5000);

			com.jcraft.jsch.Channel channel = jschSession.openChannel("sftp");
			channel.connect();
			sftpChannel = (com.jcraft.jsch.ChannelSftp) channel;
			
			// The cd is needed because rm below takes bare file names relative to this directory,
			// and it is repeated after every reconnect for the same reason. Unlike uploadSFTP, a
			// missing directory is not created, and the error propagates.
			sftpChannel.cd(path);
			
			java.util.Vector<com.jcraft.jsch.ChannelSftp.LsEntry> sftpFiles = null;
			try {
				sftpFiles = sftpChannel.ls(path);
			}
			catch(Exception e0) {
				
				if (sftpChannel != null) {
		    			
		    			sftpChannel.exit();
		    			sftpChannel.disconnect();
				}
	    		
	    		if (jschSession != null) {
	    			jschSession.disconnect();
				}
	    		
	    		LogManager.logger.getLog().warning("---> Error during cleaning old backup archives. Trying to reconnect to backup target.");
	    		
	    		// The new session reuses the same config, so strict host checking and
	    		// password-only authentication still apply.
	    		jschSession = jsch.getSession(username, ip, port);
				jschSession.setPassword(password);
				jschSession.setConfig(config);
				jschSession.setServerAliveInterval(0);
				jschSession.connect(5000); 
				jschSession.setTimeout(5000);
				
				channel = jschSession.openChannel("sftp");
				channel.connect();
				sftpChannel = (com.jcraft.jsch.ChannelSftp) channel;
				sftpChannel.cd(path);
				
				sftpFiles = sftpChannel.ls(path);
			}
		    
		    Map<String, List<com.jcraft.jsch.ChannelSftp.LsEntry>> mapFiles = new HashMap<String, List<com.jcraft.jsch.ChannelSftp.LsEntry>>();
	    	
		    for (com.jcraft.jsch.ChannelSftp.LsEntry sftpFile : sftpFiles) {
		    	
		    	com.jcraft.jsch.SftpATTRS attrs = sftpFile.getAttrs();
		    	
		    	// Directories are skipped, and the isReg check below keeps only regular files, so
		    	// links and other entry types are never pruned.
		    	if (attrs.isDir() == false) {
		    		
		    		for (String name : names) {
		    			
		    			List<com.jcraft.jsch.ChannelSftp.LsEntry> fileList = mapFiles.get(name);
			    		if(fileList == null) {
			    			
			    			fileList = new ArrayList<com.jcraft.jsch.ChannelSftp.LsEntry>();
			    			mapFiles.put(name, fileList);
			    		}
			    		
			    		if (attrs.isReg() == true) {
			    			
			    			if (sftpFile.getFilename().contains(name) == true) {
			    				fileList.add(sftpFile);
			    			}
			    		}	
					}
		    	}
		    	
		    	// A keepalive is sent for every listing entry to keep a long scan from idling the
		    	// session.
		    	jschSession.sendKeepAliveMsg();
		    }
		    
		    for (String name : names) {
		    	
	    		List<com.jcraft.jsch.ChannelSftp.LsEntry> fileList = mapFiles.get(name);
	    		
	    		if (fileList != null && fileList.size() > this.targetConfig.getBackupsToKeep()) {
	    			
	    			// oldest first, so the surplus at the front gets deleted
	    			Collections.sort(fileList, new Comparator<com.jcraft.jsch.ChannelSftp.LsEntry>() {
	    				@Override
	    				public int compare(com.jcraft.jsch.ChannelSftp.LsEntry entry0, com.jcraft.jsch.ChannelSftp.LsEntry entry1) {
	    					
	    					com.jcraft.jsch.SftpATTRS attrs0 = entry0.getAttrs();
	    			    	com.jcraft.jsch.SftpATTRS attrs1 = entry1.getAttrs();
	    			    	
	    			    	// SFTP modification times are in whole seconds.
	    			    	int time0 = attrs0.getMTime();
	    			    	int time1 = attrs1.getMTime();
	    					
	    					// Multiplying by 1000L in long arithmetic avoids int overflow. Any
	    					// mtime above about 2,147,483 seconds would overflow if multiplied as
	    					// an int.
	    					Date date0 = new Date(time0 * 1000L);
	    					Date date1 = new Date(time1 * 1000L);
	    					
	    					if (date0.getTime() == date1.getTime()) {
	    						return 0;
	    					}
	    					else {
	    						return date0.getTime() < date1.getTime() ? -1 : 1;
	    					}
	    				}
		    		});
	    			
	    			for (int i = 0; i < fileList.size() - this.targetConfig.getBackupsToKeep(); i++) {
	    				
	    				com.jcraft.jsch.ChannelSftp.LsEntry sftpEntry = fileList.get(i);
	    				if (sftpEntry.getAttrs().isReg() == true) {
	    					
	    					try {
	    						
	    		    			// The entry name is relative and resolves against the directory
	    		    			// set by the last cd.
	    		    			sftpChannel.rm(sftpEntry.getFilename());
	    					}
	    		    		catch (Exception e0) {
	    		    			
	    		    			if (sftpChannel != null) {
	    		    				
	    		    			sftpChannel.exit();
	    		    			sftpChannel.disconnect();
	    					}
	    		    		
	    		    		if (jschSession != null) {
	    		    			jschSession.disconnect();
	    					}
	    		    		
	    		    		LogManager.logger.getLog().warning("---> Error during deleting old backup archive: " + sftpEntry.getFilename() + ". Trying to reconnect to backup target.");
	    		    		
	    		    		jschSession = jsch.getSession(username, ip, port);
	    					jschSession.setPassword(password);
	    					jschSession.setConfig(config);
	    					jschSession.setServerAliveInterval(0);
	    					jschSession.connect(5000); 
	    					jschSession.setTimeout(5000);
	    					
	    					channel = jschSession.openChannel("sftp");
	    					channel.connect();
	    					sftpChannel = (com.jcraft.jsch.ChannelSftp) channel;
	    					sftpChannel.cd(path);
	    					
	    					// If this second attempt also fails, the exception leaves the method,
	    					// and entries not yet reached are not deleted.
	    					sftpChannel.rm(sftpEntry.getFilename());
		    		    	}
				}
			    	
			    	jschSession.sendKeepAliveMsg();
			    	}
	    		}
		    }
	    }
	    finally {
	    	
	    	if (sftpChannel != null) {
    			
    			sftpChannel.exit();
    			sftpChannel.disconnect();
			}
    		
    		if (jschSession != null) {
    			jschSession.disconnect();
			}
	    }
	}
	
	/**
	 * HTTP, HTTPS and CIFS targets always throw, so uploadArchives and cleanArchives fail for them
	 * before any file is touched.
	 */
	public void uploadHTTP(String path, String ip, int port, String username, String password) throws Exception {
		throw new Exception("HTTP Upload currently not supported");
	}
	
	public void uploadHTTPS(String path, String ip, int port, String username, String password) throws Exception {
		throw new Exception("HTTPS Upload currently not supported");
	}
	
	public void uploadCIFS(String path, String ip, String username, String password) throws Exception {
		throw new Exception("CIFS Upload currently not supported");
	}
	
	public void cleanCIFS(List<String> names, String path, String ip, String username, String password) throws Exception {
		throw new Exception("CIFS Upload currently not supported");
	}
	
	/**
	 * Copies every listed archive from archivePath into path under the same name. No pruning
	 * happens here.
	 */
	public void uploadFILE(String path) throws Exception {
		
		for (String arch : archives) {
			FileUtils.copy(this.archivePath + "/" + arch, path + "/" + arch, true);
	    }
	}
	
	/**
	 * Applies the same pruning as the remote variants to a local or mounted directory, ordered by
	 * File.lastModified.
	 */
	public void cleanFILE(List<String> names, String path) throws Exception {
		
		Map<String, List<File>> mapFiles = new HashMap<String, List<File>>();
		
	    File dir = new File(path);
	    // Pre-filters the listing to regular files whose name contains at least one configured
	    // name, so the grouping loop below sees only candidates.
	    FileFilter fileFilter = new FileFilter() {
	    	public boolean accept(File file) {
	    		
	    		if (file.isDirectory() == true) { return false; }
	    		
	    		if (file.isFile() == true) {
	    		
	    			for (String name : names) {
		    			if (file.getName().contains(name) == true) {
		    				return true;
		    			}
	    			}
	    		}
	    		
	    		return false;
	    	}
	    };
	    
	    // A missing directory, or listFiles returning null on an I/O error, leaves files null, so
	    // every list stays absent and nothing is deleted.
	    File[] files = null;
	    if (dir.exists() == true) {
	    	files = dir.listFiles(fileFilter);
	    }
		
	    if (files != null) {
	    	
	    	for (File f : files) {
		    	
		    	for (String name : names) {
			    	    	
			    	List<File> fileList = mapFiles.get(name);
		    		if(fileList == null) {
		    			
		    			fileList = new ArrayList<File>();
		    			mapFiles.put(name, fileList);
		    		}
		    		
		    		if (f.getName().contains(name) == true) {
		    				fileList.add(f);
		    		}	    		
		    	}
		    }
	    }
	    
	    for (String name : names) {
	    	
	    	List<File> fileList = mapFiles.get(name);
	    	if (fileList != null) {
	    		
	    		if (fileList.size() > this.targetConfig.getBackupsToKeep()) {
	    			
	    			// oldest first, so the surplus at the front gets deleted
	    			Collections.sort(fileList, new Comparator<File>() {
	    				@Override
	    				public int compare(File f0, File f1) {
	    					
	    					if (f0.lastModified() == f1.lastModified()) { 
	    						return 0;
	    					}
	    					
	    					return f0.lastModified() < f1.lastModified() ? -1 : 1;
		    			}
			    	});
	    			
	    			// For example, with backupsToKeep 2 and 4 matches, the loop runs while i < 2
	    			// and removes the two oldest.
	    			for (int i = 0; i < fileList.size() - this.targetConfig.getBackupsToKeep(); i++) {
	    				
	    				File f = fileList.get(i);
	    				if (f.isFile()) {
	    					// The result of delete is ignored, so a file that cannot be removed
	    					// stays in place without an error.
	    					f.delete();
	    				}
	    				
	    			}
	    		}
	    	}
	    }
	}
	
	/**
	 * Registers a file already in archivePath by its plain name, without a timestamp, for upload
	 * and for local source cleanup.
	 */
	public void addArchive(String archiveName) {
		this.archives.add(archiveName);
	}
	
	/**
	 * Zips directory into archivePath under the prefix followed by a yyyyMMdd_HHmmss stamp and
	 * .zip. For example, prefix db_ gives db_, then the 15-character stamp, then .zip. The name is
	 * then registered for upload. Two builds with the same prefix within one second produce the
	 * same name, and the substring match in the clean methods finds these files by their prefix.
	 */
	public void buildArchive(String archiveName, String directory) throws Exception {
		
		DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String dateString = df.format(new Date());
		
		archiveName = archiveName + dateString + ".zip";
		
		ZipUtils.zipDir(this.archivePath + "/" + archiveName, directory);
		this.archives.add(archiveName);
	}
	
	/**
	 * Uses the same naming and registration as above. parentDirectory and exclude are passed to
	 * ZipUtils.zipDir unchanged.
	 */
	public void buildArchive(String archiveName, String directory, String parentDirectory, String[] exclude) throws Exception {
		
		DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String dateString = df.format(new Date());
		
		archiveName = archiveName + dateString + ".zip";
		
		ZipUtils.zipDir(this.archivePath + "/" + archiveName, directory, parentDirectory, exclude);
		this.archives.add(archiveName);
	}
	
	public synchronized String getArchivePath() {
		return archivePath;
	}

	public synchronized void setArchivePath(String archivePath) {
		this.archivePath = archivePath;
	}

	/**
	 * Returns the live list, so changes a caller makes affect later uploads and source cleanup.
	 */
	public synchronized List<String> getArchives() {
		return archives;
	}

	public synchronized void setArchives(List<String> archives) {
		this.archives = archives;
	}

	public synchronized BackupTargetConfig getTargetConfig() {
		return targetConfig;
	}

	public synchronized void setTargetConfig(BackupTargetConfig targetConfig) {
		this.targetConfig = targetConfig;
	}
}
