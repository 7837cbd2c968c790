/*
 * Implements FileUtil over one JSch SFTP channel to a remote host. The constructor opens the
 * session and channel, trying up to four times, and records the outcome in isInitSuccess, which
 * callers should read before using the instance, since the channel stays null when every attempt
 * fails. The other methods all work through that one channel, and several of them cd into a
 * directory and then act on a bare file name, so the channel's current remote directory is state
 * they share and change. clean() closes the channel, then its session, and drops the channel.
 */
package com.pelbevia.dcp.clean.utils.impl;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;
import com.pelbevia.dcp.clean.entity.file.FileInfo;
import com.pelbevia.dcp.clean.entity.file.FileTimeVo;
import com.pelbevia.dcp.clean.utils.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.slf4j.Logger;

public class SFTPFileUtilImpl implements FileUtil {

	protected Logger log;

	/**
	 * The single channel used by every remote operation; set by the constructor and cleared by
	 * clean().
	 */
	private ChannelSftp sftpClient = null;

	private String ip;
	
	private  Integer port;

	/**
	 * True only after a channel connected in the constructor; a failed attempt sets it back to
	 * false.
	 */
	private boolean isInitSuccess = false;

	public SFTPFileUtilImpl(String host, int port, String user, String pwd,String encode,Logger log) {
		this.log  = log;
		// 最多尝试连接4次，每次失败后等待10秒
		for (int i = 0; i < 4; i++) {
			Session session = null;
			try {
				ip = host;
				this.port = port;
				JSch jsch = new JSch();
				// Host keys are checked against the user's known_hosts file; since MyUserInfo
				// answers no to every yes/no prompt, a host not listed there is refused and the
				// attempt fails.
				jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
				session = jsch.getSession(user, host, port);
				// The socket time-out is 20 seconds, while the connect itself may take up to 900
				// seconds.
				session.setTimeout(20000);
				session.setUserInfo(new MyUserInfo(pwd));
				session.connect(900000);
				sftpClient = (ChannelSftp) session.openChannel("sftp");
				sftpClient.connect();
				isInitSuccess = true;
				// The logged count i starts at 0, so a success on the first try logs 0.
				log.info("sftp连接 {} 第 {} 次成功", host, i);
				break;
			} catch (Exception e) {
				log.error("SFTP初始化异常！", e);
				// a session left connected by a failed channel would stay open for good
				if (session != null) {
					session.disconnect();
				}
				try {
					Thread.sleep(10 * 1000);
				} catch (Exception e1) {
					log.error("", e1);
				}
				isInitSuccess = false;
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> listFile(String path) {

		// Moves the channel into path, so the working directory stays there afterwards, and joins
		// each name with '/': /data plus a.log gives /data/a.log. A failure returns null, unlike
		// listFileInfo, which returns an empty list.
		List<String> filePaths = new ArrayList<String>();
		try {
			sftpClient.cd(path);
			Vector<LsEntry> vector = sftpClient.ls("*");
			for (LsEntry lsEntry : vector) {
				String fileName = lsEntry.getFilename();
				filePaths.add(path + "/" + fileName);
			}
			return filePaths;
		} catch (SftpException e) {
			log.error("列示文件异常,文件路径：" + path, e);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<FileInfo> listFileInfo(String path, FileTimeVo fileTimeVo,
			Integer fileType) {
		// Does not cd, so the working directory is left as it was; if ls fails, the still empty
		// list is returned.
		List<FileInfo> fileInfos = new ArrayList<FileInfo>();
		try {
			Vector<LsEntry> vector = sftpClient.ls(path);
			for (Iterator<LsEntry> iterator = vector.iterator(); iterator.hasNext();) {
				LsEntry lsEntry = iterator.next();
				// ls also lists "." and "..", which are not entries of path itself
				if (lsEntry.getFilename().equals(".") || lsEntry.getFilename().equals("..")) {
					continue;
				}
				SftpATTRS sftpATTRS = lsEntry.getAttrs();
				boolean addFlag = isAdd(sftpATTRS, fileType, fileTimeVo);
				if (addFlag) {
					// Passing 0 as lasttime makes toFileInfo use the later of the entry's access
					// and modify times.
					fileInfos.add(toFileInfo(lsEntry, path, 0));
				}
			}
			return fileInfos;
		} catch (SftpException e) {
			log.error("列示文件异常", e);
			e.printStackTrace();
			return fileInfos;
		}
	}

	@Override
	public FileInfo getFileInfoByPath(String path) {
		// If stat fails, this FileInfo is returned with none of its fields set, not null.
		FileInfo filevo = new FileInfo();
		try {
			SftpATTRS stat = sftpClient.stat(path);
			filevo.setFilePath(path);
			filevo.setDir(stat.isDir());
			filevo.setLastChangeTime(getLastTime(stat));
			filevo.setSize(stat.getSize());
		} catch (SftpException e) {
			e.printStackTrace();
		}
		return filevo;
	}

	private FileInfo toFileInfo(LsEntry ls, String path, long lasttime) {
		SftpATTRS attrs = ls.getAttrs();
		String filepath = null;
		FileInfo filevo = new FileInfo();
		Date date = new Date();
		// A nonzero lasttime overrides the time taken from the entry's attributes.
		if (lasttime == 0) {
			date.setTime(getLastTime(ls));
		} else {
			date.setTime(lasttime);
		}
		// Avoids a double slash at the root: / plus a.log gives /a.log, while /data gives
		// /data/a.log.
		if (path.equals("/")) {
			filepath = "/" + ls.getFilename();
		} else {
			filepath = path + "/" + ls.getFilename();
		}
		filevo.setFilePath(filepath);
		filevo.setLastChangeTime(date.getTime());
		filevo.setSize(attrs.getSize());
		filevo.setFileName(ls.getFilename());
		filevo.setDir(attrs.isDir());
		return filevo;

	}

	private long getLastTime(LsEntry ls) {
		// SFTP times are whole seconds, so both are scaled to milliseconds and the later one wins:
		// atime 50 and mtime 100 give 100000.
		long lastTime = 0;
		SftpATTRS sftpATTRS = ls.getAttrs();
		Long atime = sftpATTRS.getATime() * 1000l;
		Long mtime = sftpATTRS.getMTime() * 1000l;
		if (mtime > atime) {
			lastTime = mtime;
		} else {
			lastTime = atime;
		}
		return lastTime;
	}

	/**
	 * Same rule as the LsEntry overload, for attributes fetched by stat.
	 */
	private long getLastTime(SftpATTRS sftpATTRS) {
		long lastTime = 0;
		Long atime = sftpATTRS.getATime() * 1000l;
		Long mtime = sftpATTRS.getMTime() * 1000l;
		if (mtime > atime) {
			lastTime = mtime;
		} else {
			lastTime = atime;
		}
		return lastTime;
	}

	private boolean isAdd(SftpATTRS sftpATTRS, Integer listType, FileTimeVo fileTimeVO) {
		boolean addFlag = false;
		// The kind filter comes first: FILE_ONLY keeps non-directories, DIR_ONLY keeps
		// directories, ALL keeps both, and any other value keeps nothing.
		if (listType.equals(FileUtil.FILE_ONLY) && !sftpATTRS.isDir()) {
			addFlag = true;
		} else if (listType.equals(FileUtil.DIR_ONLY) && sftpATTRS.isDir()) {
			addFlag = true;
		} else if (listType.equals(FileUtil.ALL)) {
			addFlag = true;
		}
		// With a time window given, the entry must also pass isOnTime on the later of its access
		// and modify times; with none, the kind filter alone decides.
		if (fileTimeVO != null) {
			Long lastTime;
			Long atime = sftpATTRS.getATime() * 1000l;
			Long mtime = sftpATTRS.getMTime() * 1000l;
			if (mtime > atime) {
				lastTime = mtime;
			} else {
				lastTime = atime;
			}
			Calendar calendar = Calendar.getInstance();

			calendar.setTimeInMillis(lastTime);
			Date date = calendar.getTime();
			if (isOnTime(fileTimeVO, date) && addFlag) {
				addFlag = true;
			} else {
				addFlag = false;
			}
		}

		return addFlag;
	}

	// timeLine：早于开始时间；timePart：位于开始与结束时间之间
	private boolean isOnTime(FileTimeVo fileTimeVo, Date date) {
		// Both bounds are exclusive, so a date equal to the start or end is rejected, and a
		// timeType other than the two named ones rejects every date.
		if (fileTimeVo == null) {
			return true;
		} else {
			if (fileTimeVo.getTimeType().equalsIgnoreCase("timeLine")) {
				if (fileTimeVo.getStartTime().after(date)) {
					return true;
				}
			} else if (fileTimeVo.getTimeType().equalsIgnoreCase("timePart")) {
				if (fileTimeVo.getStartTime().before(date) && fileTimeVo.getEndTime().after(date)) {
					return true;
				}
			}

			return false;
		}

	}

	@Override
	public boolean isFile(String path) {
		try {
			// A path that cannot be stat'ed, for example one that does not exist, counts as not a
			// file.
			SftpATTRS sftpATTRS = sftpClient.stat(path);
			if (!sftpATTRS.isDir()) {
				return true;
			} else {
				return false;
			}
		} catch (SftpException e) {
			log.error("列示文件异常", e);
			return false;
		}
	}

	@Override
	public InputStream getInputStream(String path) {
		// Splits at the last '/': /a/b/c.txt gives the parent /a/b/ and the name c.txt, and the
		// channel is left in the parent directory.
		String fatherFilePath = path.substring(0, path.lastIndexOf("/") + 1);
		String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
		try {
			sftpClient.cd(fatherFilePath);
			return sftpClient.get(fileName);
		} catch (SftpException e) {
			log.error("文件写入异常！", e);
			return null;
		}
	}

	@Override
	public OutputStream getOutputStream(String path) {
		String fatherFilePath = path.substring(0, path.lastIndexOf("/") + 1);
		String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
		try {
			sftpClient.cd(fatherFilePath); 
			// JSch's put with only a name overwrites an existing file of that name in the parent
			// directory.
			return sftpClient.put(fileName);
		} catch (SftpException e) {
			log.error("文件写入异常！", e);
			return null;
		}
	}

	@Override
	public void unLoadFile(InputStream inputStream, String path) {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			bis = new BufferedInputStream(inputStream);
			// If getOutputStream returns null, requireNonNull throws with the path as its message,
			// which the catch below logs, so nothing is written and no error reaches the caller.
			bos = new BufferedOutputStream(Objects.requireNonNull(getOutputStream(path), path));
			int hasRead = 0;
			// Copies in 1024-byte chunks: a 2500-byte input is written as 1024, 1024 and 452
			// bytes.
			byte[] b = new byte[1024];
			while ((hasRead = bis.read(b, 0, b.length)) != -1) {
				bos.write(b, 0, hasRead);
			}

		} catch (Exception e) {
			log.error("文件写入异常！", e);
		} finally {
			if (bos != null) {
				try {
					// close() pushes out the last partly filled buffer, and closes even if that fails.
					bos.close();
				} catch (IOException e) {
					log.error("文件写入异常！", e);
				}
			}
			if (bis != null) {
				try {
					// Closing bis also closes the caller's inputStream.
					bis.close();
				} catch (IOException e) {
				}
			}
		}
	}
	/**
	 * Hands the fixed password to JSch for password authentication, offers no passphrase, and
	 * answers no to every yes/no question.
	 */
	private static class MyUserInfo implements UserInfo {

		protected String passwd = null;

		public MyUserInfo(String passwd) {
			this.passwd = passwd;
		}

		public String getPassphrase() {
			return null;
		}

		public String getPassword() {
			return passwd;
		}

		public boolean promptPassphrase(String message) {
			return true;
		}

		public boolean promptPassword(String message) {
			return true;
		}

		public boolean promptYesNo(String message) {
			return false;
		}

		public void showMessage(String message) {

		}
	}

	@Override
	public String getIP() {
		return ip;
	}

	@Override
	public Integer getPort() {
		return port;
	}

	@Override
	public Date getLastChangeTime(String path) {
		// Takes the later of the access and modify times, as getLastTime does, and returns null if
		// stat fails.
		Long lastTime = null;
		Long atime;
		Long mtime;
		Date date = null;
		try {
			SftpATTRS sftpATTRS = sftpClient.stat(path);
			atime = sftpATTRS.getATime() * 1000l;
			mtime = sftpATTRS.getMTime() * 1000l;
			if (mtime > atime) {
				lastTime = mtime;
			} else {
				lastTime = atime;
			}
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(lastTime);
			date = calendar.getTime();
			return date;
		} catch (SftpException e) {
			log.error("获取最后时间异常",e);
		}
		return date;
	}

	@Override
	public void clean() {
		log.info("准备关闭sftp连接**********************************");
		// Nothing is closed when construction failed or clean() already ran.
		if (null != sftpClient) {
			try {
				sftpClient.disconnect();
				log.info("sftp disconnect success");
			} catch (Exception e1) {
				log.error("sftp disconnect error", e1);
			}
			// 关闭会话，失败时最多重试20次，等待时间逐次递增
			for (int i = 0; i < 20; i++) {
				try {
					Session session = null;
					try {
						session = sftpClient.getSession();
					} catch (JSchException e) {
						log.error("get Session Error e1");
						throw e;
					}
					if (null != session) {
						try {
							session.disconnect();
							log.info("SFTP-SESSION[" + session + "]closed");
						} catch (Exception e1) {
							log.error("SFTP-SESSION[" + session + "]close error", e1);
							throw e1;
						}
					}
					break;
				} catch (Exception e) {
					log.error("disconnect session error retry[" + (i + 1) + "]", e);

					long sleepTime = (1 + i * 2) * 1000;

					try {
						Thread.sleep(sleepTime);
					} catch (Exception e2) {
						log.error(e2.getMessage(), e2);
					}
				}
			}
			// Cleared even when every retry failed, so a second clean() only logs.
			sftpClient = null;
		}
	}

	@Override
	public boolean isExit(String path) {
		try {
			// Existence is tested by cd, so on success the working directory moves to path; a
			// plain file or any other cd failure also reads as not existing.
			sftpClient.cd(path);
			return true;
		} catch (SftpException e) {
			log.warn("目标文件夹不存在");
			return false;
		}
	}

	@Override
	public boolean mkDir(String path) {
		try {
			// Creates only the last level, so the parent must already exist; mkDirs creates every
			// level.
			sftpClient.mkdir(path);
			return true;
		} catch (SftpException e) {
			log.error("建立文件夹异常!",e);
			return false;
		}
		
	}

	@Override
	public boolean mkDirs(String path) {
		// Builds an absolute path level by level from the non-empty segments: data//logs and
		// /data/logs both give /data and then /data/logs, each made only if cd into it fails. The
		// first mkdir or cd failure returns false, leaving any levels already made.
		String mkPath = "";
		try {
		String[] split = path.split("/");
		for (String tempPath : split) {
			if(tempPath == null || tempPath.length() == 0) {
				continue;
			}
			mkPath = mkPath + "/" + tempPath;
			boolean isExit = isExit(mkPath);
			if(isExit) {
				log.info("目标文件夹" + mkPath + "已经存在，无需建立");
			}else {
				log.info("建立文件目录:" + mkPath);
				sftpClient.mkdir(mkPath);
				sftpClient.cd(mkPath);
			}
		}
		return true;
		} catch (SftpException e) {
			log.error("创建文件夹"+mkPath+"异常",e);
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean rmFile(String path) {
		try {
			// Any failure, including a missing file, returns false without logging.
			sftpClient.rm(path);
			return true;
		} catch (SftpException e) {
			return false;
		}
	}

	@Override
	public void deleteTimeoutFile(String fileDir, int day) throws Exception {
		// Only logs, so no file is deleted over SFTP.
		log.info("暂不支持此功能");		
	}

	@Override
	public boolean downLoadFile(String path, OutputStream outputStream) throws Exception {
		String fatherFilePath = path.substring(0, path.lastIndexOf("/") + 1);
		String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
		boolean resFlag = false;
		// a retry resumes after the bytes already written, so none is written twice
		long[] written = { 0 };
		// Counts only the bytes passed through write(byte[], int, int), and that count is the
		// offset handed to RESUME on the next attempt: if 3000 bytes arrived before a failure, the
		// retry starts from byte 3000.
		OutputStream counting = new FilterOutputStream(outputStream) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				written[0] += len;
			}
		};
		// 下载失败时最多尝试4次
		for (int i = 0; i < 4; i++) {
			try {
				log.info("start..................change dic ");
				long time1 = System.currentTimeMillis();
				// The cd is repeated on each attempt; an exception of any kind is logged and
				// retried at once with no wait, and false is returned after four failures.
				sftpClient.cd(fatherFilePath);
				long time2 = System.currentTimeMillis();
				log.info("change....................end,ready to download[" + (time2 - time1) + "]");
				sftpClient.get(fileName, counting, null, ChannelSftp.RESUME, written[0]);
				long time3 = System.currentTimeMillis();
				log.info("download.......................................finished[" + (time3 - time2) + "]");
				resFlag = true;
				break;
			} catch (Exception e) {
				log.error("sftp下载文件异常！", e);
			}
		}
		return resFlag;
	}

	@Override
	public List<String> unzipFile(String path, String destDir) {
		log.info("暂不支持远程压缩");
		// Always returns null, so callers must handle that.
		return null;
	}

	@Override
	public boolean isInitSuccess() {
		
		// Reflects only the constructor's attempts; nothing done after construction changes it.
		return isInitSuccess;
	}

}
