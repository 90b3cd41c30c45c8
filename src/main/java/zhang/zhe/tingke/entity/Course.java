/*
 * Holds one record's fields for the browse list; every field is set once in the constructor and is
 * only read afterwards.
 */
package zhang.zhe.tingke.entity;

/**
 * One course_record row as listed by BrowseActivity.
 */
public class Course {
	private String id;
	private String name;
	private String time;
	/**
	 * moban is passed unchanged to Upload.upload as its third argument.
	 */
	private int moban;
	private boolean haveDesign;
	/**
	 * Passed to Upload.upload as its fourth argument; the name mirrors the getter isUploaded.
	 */
	private boolean isUploaded;
	private String parentDir;

	public Course(String id, String name, String time, int moban, boolean haveDesign,
			boolean isUploaded, String parentDir) {
		this.id = id;
		this.name = name;
		this.time = time;
		this.moban = moban;
		this.haveDesign = haveDesign;
		this.isUploaded = isUploaded;
		this.parentDir = parentDir;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTime() {
		return time;
	}

	public int getMoban() {
		return moban;
	}

	public boolean isHaveDesign() {
		return haveDesign;
	}

	public boolean isUploaded() {
		return isUploaded;
	}

	// course_record.currenttimemillis, the record's folder under tingke/
	public String getParentDir() {
		return parentDir;
	}
}
