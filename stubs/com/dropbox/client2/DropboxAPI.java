/*
 * Stand-in for the unreachable Dropbox service/SDK: serves a local folder as the Dropbox account.
 * The folder is named by the system property dropbox.stub.root; a Dropbox path such as
 * "/Folder/Name.agilekeychain" is read below it. A missing path, or one with an empty segment
 * ("/a//b"), answers 404, and a session whose access token the stand-in did not grant, or has
 * revoked, answers 401.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxAPI<S extends Session> {

	private static final String ROOT_PROPERTY = "dropbox.stub.root";

	private final S mSession;

	public DropboxAPI(S session) {
		mSession = session;
	}

	public S getSession() {
		return mSession;
	}

	public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
		// rev is not used here: the file is served as it now is on disk, whereas the Dropbox SDK
		// returns the requested revision.
		File file = getLocalFile(path);
		if (!file.isFile()) {
			throw new DropboxServerException(404, "Not found: " + path);
		}
		try {
			return new DropboxInputStream(new FileInputStream(file));
		} catch (IOException e) {
			throw new DropboxException(e.toString());
		}
	}

	/**
	 * The entry of the path; with list set, a folder's entry holds its children in contents.
	 * fileLimit, hash and rev are not used.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		File file = getLocalFile(path);
		if (!file.exists()) {
			throw new DropboxServerException(404, "Not found: " + path);
		}
		Entry entry = new Entry(file, path);
		if (list && file.isDirectory()) {
			entry.contents = new ArrayList<Entry>();
			File[] children = file.listFiles();
			if (children != null) {
				Arrays.sort(children);
				String parentPath = path.endsWith("/") ? path : path + "/";
				for (File child : children) {
					entry.contents.add(new Entry(child, parentPath + child.getName()));
				}
			}
		}
		return entry;
	}

	private File getLocalFile(String path) throws DropboxException {
		if (!mSession.isTokenGranted()) {
			throw new DropboxServerException(401, "Unauthorized: the access token is not valid");
		}
		String root = System.getProperty(ROOT_PROPERTY);
		if (root == null) {
			throw new DropboxException("The system property " + ROOT_PROPERTY + " names no folder");
		}
		if (path.contains("//")) {
			throw new DropboxServerException(404, "Not found: " + path);
		}
		return new File(root, path);
	}

	public static class Entry {
		public List<Entry> contents;
		public boolean isDir;
		/** The last change, as "EEE, dd MMM yyyy HH:mm:ss Z" in UTC, which new Date(String) parses. */
		public String modified;

		private final String path;

		private Entry(File file, String path) {
			this.path = path;
			isDir = file.isDirectory();
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			modified = format.format(new Date(file.lastModified()));
		}

		/**
		 * The last segment of the entry's path.
		 */
		public String fileName() {
			String name = path;
			while (name.endsWith("/")) {
				name = name.substring(0, name.length() - 1);
			}
			return name.substring(name.lastIndexOf('/') + 1);
		}
	}

	public static class DropboxInputStream extends FilterInputStream {
		private final DropboxFileInfo mFileInfo = new DropboxFileInfo();

		private DropboxInputStream(InputStream in) {
			super(in);
		}

		public DropboxFileInfo getFileInfo() {
			return mFileInfo;
		}
	}

	/**
	 * A served file always comes with status 200.
	 */
	public static class DropboxFileInfo {
		private final HttpResponse mResponse = new HttpResponse();

		private DropboxFileInfo() {
		}

		public HttpResponse getResonse() {
			return mResponse;
		}
	}

	public static class HttpResponse {
		private final StatusLine mStatusLine = new StatusLine();

		private HttpResponse() {
		}

		public StatusLine getStatusLine() {
			return mStatusLine;
		}
	}

	public static class StatusLine {
		private StatusLine() {
		}

		public int getStatusCode() {
			return 200;
		}
	}
}
