/*
 * Holds one section of a version block: its title, its raw lines with the title line first, and a
 * copy of the lines after the title. The copied lines are checked against an entry pattern to tell
 * whether the section holds any real entry.
 */
package de.bellano.buildTools.maven.plugin.internal;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Section {

	private final List<String> lines;
	private final String title; // e.g. ## Added
	private final List<String> contentLines;
	/**
	 * The pattern needs a first character other than # and a run of at least ten letters, digits,
	 * spaces, hyphens, commas, backticks or the listed escaped letters; "- Fixed bug" matches, "-
	 * Fix" does not.
	 */
	public static final String REGEX_VALID_ENTRY_DEFAULT = "\\s*[^#].*[- ,a-zA-Z0-9\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df`]{10,}.*";
    private final String regExValidEntry;

	/**
	 * lines must hold at least the title line, since removing index 0 from an empty copy throws
	 * IndexOutOfBoundsException.
	 */
	public Section(final String title, final List<String> lines, String regExValidEntry) {
		this.title = title;
		this.lines = lines;
		// copy all lines of section block
		contentLines = new ArrayList<>(lines);
		// remove first line (title line)
		this.contentLines.remove(0);
		if (StringUtils.isBlank(regExValidEntry)) {
			regExValidEntry = REGEX_VALID_ENTRY_DEFAULT;
		}
		this.regExValidEntry = regExValidEntry;
	}

	public List<String> getFilteredContentLines(final boolean filterInvalidLines) {
		return Utils.filterLines(contentLines, regExValidEntry, filterInvalidLines);
	}

	public boolean hasValidEntry() {
		// True when at least one content line survives filtering with invalid lines removed.
		return !getFilteredContentLines(true).isEmpty();
	}
	/**
	 * @return the lines
	 */
	public List<String> getLines() {
		return lines;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the contentLines
	 */
	public List<String> getContentLines() {
		return contentLines;
	}

}
