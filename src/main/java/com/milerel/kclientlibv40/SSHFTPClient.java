package com.milerel.kclientlibv40;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The SFTP connection of the FTP actions (sslMode 4, 5 and 6), on JSch. There is one connection
 * at a time, in static fields: Init, Connect, the file calls, then Disconnect and Free. Each call
 * returns false on failure and GetLastErrorMsg tells why.
 */
public class SSHFTPClient {
	// Connect and channel timeout, as the FTP connection's
	private static final int TIMEOUT = 20000;

	private static JSch jsch;
	private static Session session;
	private static ChannelSftp channel;
	private static String lastErrorMsg = "";

	public static void Init() {
		jsch = new JSch();
		lastErrorMsg = "";
	}

	/**
	 * Logs in with the password, and with the private key in keyFile or the private key text in
	 * key when given. hostKey[0] receives the fingerprint of the server's host key. With
	 * hostKeyCheck 1 that fingerprint must equal expectedHostKey, or the connection is refused
	 * before logging in; with 2 any host key is accepted.
	 */
	public static boolean Connect(String host, int port, String user, String password, String keyFile,
			String key, final int hostKeyCheck, final String[] hostKey, final String expectedHostKey) {
		try {
			if (!keyFile.equals("")) {
				jsch.addIdentity(keyFile);
			}
			if (!key.equals("")) {
				jsch.addIdentity("key", key.getBytes(StandardCharsets.UTF_8), null, null);
			}
			session = jsch.getSession(user, host, port);
			session.setPassword(password);
			session.setConfig("StrictHostKeyChecking", "yes");
			session.setHostKeyRepository(new HostKeyRepository() {
				@Override
				public int check(String keyHost, byte[] keyBytes) {
					try {
						hostKey[0] = new HostKey(keyHost, keyBytes).getFingerPrint(jsch);
					} catch (JSchException e) {
						return NOT_INCLUDED;
					}
					return (hostKeyCheck != 1 || hostKey[0].equals(expectedHostKey)) ? OK : CHANGED;
				}

				@Override
				public void add(HostKey hostkey, UserInfo ui) {
				}

				@Override
				public void remove(String keyHost, String type) {
				}

				@Override
				public void remove(String keyHost, String type, byte[] keyBytes) {
				}

				@Override
				public String getKnownHostsRepositoryID() {
					return "";
				}

				@Override
				public HostKey[] getHostKey() {
					return new HostKey[0];
				}

				@Override
				public HostKey[] getHostKey(String keyHost, String type) {
					return new HostKey[0];
				}
			});
			session.connect(TIMEOUT);
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect(TIMEOUT);
		} catch (JSchException e) {
			lastErrorMsg = "Error connecting to SFTP server!\r\n" + e.getMessage();
			Disconnect();
			return false;
		}
		return true;
	}

	public static void Disconnect() {
		if (channel != null) {
			channel.disconnect();
			channel = null;
		}
		if (session != null) {
			session.disconnect();
			session = null;
		}
	}

	public static void Free() {
		Disconnect();
		jsch = null;
	}

	public static String GetLastErrorMsg() {
		return lastErrorMsg;
	}

	public static boolean ChangeDirectory(String path) {
		try {
			channel.cd(path);
		} catch (SftpException e) {
			lastErrorMsg = "Error defining current working directory!\r\n" + e.getMessage();
			return false;
		}
		return true;
	}

	// Downloads remoteFile to localFile
	public static boolean GetFile(String remoteFile, String localFile, boolean overwrite) {
		if (!overwrite && new File(localFile).exists()) {
			lastErrorMsg = "Destination file already exists!";
			return false;
		}
		try {
			channel.get(remoteFile, localFile);
		} catch (SftpException e) {
			lastErrorMsg = "Error receiving file from server!\r\n" + e.getMessage();
			return false;
		}
		return true;
	}

	// Uploads localFile to remoteFile
	public static boolean PutFile(String localFile, String remoteFile, boolean overwrite) {
		if (!overwrite) {
			boolean[] exists = new boolean[1];
			if (!FileExists(remoteFile, exists)) {
				return false;
			}
			if (exists[0]) {
				lastErrorMsg = "File already exists!";
				return false;
			}
		}
		try {
			channel.put(localFile, remoteFile);
		} catch (SftpException e) {
			lastErrorMsg = "Error sending file to server!\r\n" + e.getMessage();
			return false;
		}
		return true;
	}

	// exists[0] tells whether path exists; false means the check failed
	public static boolean FileExists(String path, boolean[] exists) {
		try {
			channel.stat(path);
			exists[0] = true;
		} catch (SftpException e) {
			if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) {
				lastErrorMsg = "Error checking if file exists!\r\n" + e.getMessage();
				return false;
			}
			exists[0] = false;
		}
		return true;
	}

	public static boolean MyCreateDirectory(String path) {
		try {
			channel.mkdir(path);
		} catch (SftpException e) {
			lastErrorMsg = "Error creating directory in SFTP server!\r\n" + e.getMessage();
			return false;
		}
		return true;
	}

	// Removes a file, or an empty directory
	public static boolean DeleteFileDirectory(String path) {
		try {
			if (channel.lstat(path).isDir()) {
				channel.rmdir(path);
			} else {
				channel.rm(path);
			}
		} catch (SftpException e) {
			lastErrorMsg = "Error removing file in SFTP server!\r\n" + e.getMessage();
			return false;
		}
		return true;
	}

	public static boolean RenameFile(String from, String to) {
		try {
			channel.rename(from, to);
		} catch (SftpException e) {
			lastErrorMsg = "Error renaming file in SFTP server!\r\n" + e.getMessage();
			return false;
		}
		return true;
	}

	/**
	 * Lists mask, a directory or a path whose last part may hold the wildcards * and ?: the
	 * names of its files go to files[0] and of its subdirectories to subdirs[0], each joined with
	 * separator, and their counts to fileCount[0] and subdirCount[0].
	 */
	public static boolean ListFiles(String mask, String[] files, int[] fileCount, String[] subdirs,
			int[] subdirCount, String separator) {
		Vector<ChannelSftp.LsEntry> entries;
		try {
			entries = channel.ls(mask.equals("") ? "." : mask);
		} catch (SftpException e) {
			lastErrorMsg = e.getMessage();
			return false;
		}
		files[0] = "";
		fileCount[0] = 0;
		subdirs[0] = "";
		subdirCount[0] = 0;
		for (ChannelSftp.LsEntry entry : entries) {
			String name = entry.getFilename();
			if (name.equals(".") || name.equals("..")) {
				continue;
			}
			if (entry.getAttrs().isDir()) {
				subdirs[0] = (subdirCount[0] == 0) ? name : subdirs[0] + separator + name;
				subdirCount[0]++;
			} else {
				files[0] = (fileCount[0] == 0) ? name : files[0] + separator + name;
				fileCount[0]++;
			}
		}
		return true;
	}
}
