/*
 * Background worker that makes sure each queued lesson's sound folder matches the lesson's
 * version. The constructor starts the thread at once. run() drains the queue, compares
 * sound/<folder>/version.txt with the lesson version, and on a mismatch or missing file downloads
 * <folder>_<version>.zip from the first base URL that opens. It unpacks the files flat into
 * temp-sound/<folder>/, then replaces the old folder by deleting it and renaming the temporary
 * one. Between drains the thread sleeps 10 seconds; addLesson and stop interrupt that sleep.
 * Progress and errors go to a Swing label through invokeLater.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class DownloadManager implements Runnable {
	String[] urls;
	/**
	 * Also serves as the lock shared by addLesson, removeLesson and the poll in run().
	 */
	LinkedList<Lesson> downloadQueue;
	Lesson inProgress;
	private boolean running;
	Thread thread;
	JLabel status;
	
	public DownloadManager(String[] urls, JLabel status) {
		this.status = status;
		
		this.urls = urls;
		downloadQueue = new LinkedList<Lesson>();
		running = true;
		thread = new Thread(this);
		thread.start();
	}
	/**
	 * A lesson already queued is not added twice. The interrupt wakes the worker from its
	 * 10-second sleep so a new lesson starts at once.
	 */
	public void addLesson(Lesson l) {
		synchronized( downloadQueue ) {
			if ( inProgress == l || downloadQueue.contains(l) ) return;
			downloadQueue.addLast(l);
			thread.interrupt();
		}
	}
	
	void removeLesson(Lesson l) { 
		synchronized (downloadQueue) {
			downloadQueue.remove(l);
		}
	}
	void stop() {
		running = false;
		thread.interrupt();
	}
	
	public void run() {
		while(running) {
			while ( ! downloadQueue.isEmpty() ) {
				Lesson l;
				// Taken under the same lock as addLesson and removeLesson use.
				synchronized (downloadQueue) {
					l = downloadQueue.pollFirst();
				}
				// The queue can be emptied by removeLesson between the isEmpty check and the poll.
				if (l == null) break;
				boolean needsDownload;
				File versionFile = new File("sound/" + l.getSoundFolder() + "/version.txt");
				if ( l.downloadValid ) {
					needsDownload = false;
				} else if ( versionFile.exists() ) {
					try {
						BufferedReader f = new BufferedReader(new InputStreamReader(new FileInputStream(versionFile), "UTF-8"));
						String version = f.readLine();
						// Example: a file whose first line is "2" and a lesson version of "3"
						// triggers a download; an empty file does too.
						needsDownload = (version == null || ! l.getVersion().equals(version));
						if (!needsDownload) {
							l.downloadValid = true;
						}
						f.close();
					} catch (IOException e) {
						needsDownload = true;
					}
				} else {
					needsDownload = true;
				}
				
				if (needsDownload) {
					ZipInputStream zipIn = null;
					try {
						// Base URLs are tried in order, and the first one whose stream opens is
						// used for the whole lesson.
						for (String url : urls) {
							URL location = new URL( url + l.getSoundFolder() + "_" +  l.getVersion() + ".zip");
							try {
								zipIn = new ZipInputStream(location.openStream());
							} catch (Exception e) {
								continue;
							}
							break;
						}
						// Sends the case where no URL could be opened to the shared error handling
						// below.
						if (zipIn == null) { throw new IOException(); }
						String tmpPath = createTempDirFor(l);
						ZipEntry entry;
						while ( ( entry = zipIn.getNextEntry() ) != null ){
							if (entry.isDirectory()) continue;
							String downloadTo = entry.getName();
							// Directory parts of entry names are dropped, so every file lands
							// directly in the temporary folder and entries with the same file name
							// overwrite one another.
							downloadTo = downloadTo.substring(downloadTo.lastIndexOf('/') + 1);
							setStatus("Downloading " + downloadTo);
							try (OutputStream out = new FileOutputStream(tmpPath + downloadTo)) {
								byte[] buf = new byte[1024];
								int len;
								while ((len = zipIn.read(buf)) > 0)
								{
									out.write(buf, 0, len);
								}
							}
						}
						zipIn.close();
						
						//replace the old sound folder with the downloaded one
						File destName = new File("sound/" + l.getSoundFolder() + "/");
						
						// The old folder is removed first so the rename can take its name.
						if (destName.exists()) {
							deleteFolder(destName);
						}
						if (!new File(tmpPath).renameTo(destName)) {
							throw new IOException("Could not move " + tmpPath + " to " + destName);
						}
						setStatus("");
						l.downloadValid = true;
					} catch (Exception e) {
						setStatus("Error downloading sound for " + l.getTitle() + ".");
						e.printStackTrace();
						// Set on failure as well, so later passes skip this lesson object instead
						// of downloading again.
						l.downloadValid = true;
					} finally {
						// Covers failures thrown before the normal close above.
						if (zipIn != null) try { zipIn.close(); } catch (IOException e) {}
					}
				}
			}
			
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Clears any leftover folder from an earlier attempt and returns the path with a trailing
	 * slash, so entry names can be appended directly.
	 */
	private String createTempDirFor(Lesson l) throws IOException {
		String path = "temp-sound/" + l.getSoundFolder() + "/";
		File tempDir = new File(path);
		if (tempDir.exists()) {
			deleteFolder(tempDir);
		}
		if (tempDir.mkdirs() == false) {
			throw new IOException("Could not create directory " + path);
		}
		return path;
	}

	/**
	 * Deletes children depth-first before the directory itself and stops with an IOException at
	 * the first entry that cannot be deleted.
	 */
	void deleteFolder(File dir) throws IOException {
		if (dir.isDirectory()) {
            for (String filePath : dir.list()) {
                deleteFolder(new File(dir, filePath));
            }
        }
        if (! (dir.delete()) ) {
        	throw new IOException("Could not delete " + dir.getAbsolutePath());
        }
	}
	
	/**
	 * Called from the worker thread, so the label update is queued onto the Swing event thread.
	 */
	void setStatus(final String text) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				status.setText(text);
			}
		});
	}
}
