/*
 * Holds a download's folder id, title, genre, file path, status and size. It derives from these
 * whether the download is expired or outdated, and where its poster lives. Only status can change
 * after construction.
 */
package app.iptv.model;

/**
 * A download of the VOD side: its id (folder), title, genre, file path, status and total size.
 */
public class BannerItem {
	
	String folder;
	String title;
	String genre;
	String path;
	int status;
	long totalSize;
	long expiresAt;
	boolean hidden;
	int requiredVersion;

	public BannerItem(String folder, String title, String genre, String path, boolean isMovie, int status, long totalSize, long timestamp, boolean hidden, int requiredVersion) {
		this.folder = folder;
		this.title = title;
		this.genre = genre;
		this.status = status;
		this.path = path;
		this.totalSize = totalSize;
		this.expiresAt = timestamp;
		this.hidden = hidden;
		this.requiredVersion = requiredVersion;
	}
	
	public boolean isExpired() {
		// Times are in seconds: with expiresAt T, the item counts as expired from T + 604800 on,
		// one week after T.
		long now = System.currentTimeMillis() / 1000 - (7 * 24 * 60 * 60); // One week ago
		return now >= expiresAt;
	}
	
	public String getGenre() {
		return genre;
	}

	public String getFolder() {
		return folder;
	}
	
	public String getPath() {
		return path;
	}

	public String getPoster() {
		// Folders starting with "xxx" use the adult poster path only when the "showLL" preference
		// is true.
		boolean isMature = folder.startsWith("xxx");
		if (isMature && com.jaltavan.vodauth.AuthManager.sharedPrefs.getBoolean("showLL", false)) {
			return "http://updates.example:80/ServiceAPI/vod_adult/files/" + folder + "/poster.jpg";
		}
		return "http://updates.example:80/ServiceAPI/files/" + folder + "/poster.jpg";
	}
	
	public long getTotalSize() {
		return totalSize;
	}

	public int getStatus() {
		return status;
	}

	public String getTitle() {
		return title;
	}

	public boolean isOutdated() {
		// True when the version this item requires is below AuthManager.minLevel.
		return requiredVersion < com.jaltavan.vodauth.AuthManager.minLevel; 
	}
	
	public boolean isHidden() {
		return hidden;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
