package de.bellano.buildTools.maven.plugin.internal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoFailureException;

/**
 * Splits the lines into three copies: before the first version line, from it up to the next
 * version line, and the rest. With version lines at indexes 3 and 7 of 10 lines, these are 0-2,
 * 3-6 and 7-9.
 */
public class MarkdownChangelogFile {

	private final List<String> lines;

	private int lineNrStartFirstVersionBlock = -1;

	private List<String> linesFirstVersionBlock;

	private List<String> linesBeforeFirstVersionBlock;

	private List<String> linesAfterFirstVersionBlock;

	/**
	 * Needs 2 to 5 '#' and a bracketed token without spaces, so "## [1.2.0] - notes" matches but
	 * "# [1.2.0]" does not.
	 */
	public static final String REGEX_VERSION_LINE_DEFAULT = "^([#]{2,5})\\s*\\[(\\S+)].*$";

	private final String regExVersionLine;

	/**
	 * parses the given file and setup elements
	 */
	public MarkdownChangelogFile(final File file, final Charset encoding, final String regExVersionLine)
			throws IOException, MojoFailureException {
		this(Files.readAllLines(file.toPath(), encoding), regExVersionLine);
	}

	/**
	 * parses the given file content and setup elements
	 */
	public MarkdownChangelogFile(final List<String> lines, String regExVersionLine) throws MojoFailureException {
		this.lines = lines;
		// A null or blank pattern falls back to the default.
		if (StringUtils.isBlank(regExVersionLine)) {
			regExVersionLine = REGEX_VERSION_LINE_DEFAULT;
		}
		this.regExVersionLine = regExVersionLine;
		parse();
	}

	/**
	 * parses the lines of this file and setup elements
	 */
	private void parse() throws MojoFailureException {
		String line;
		// find first version block
		int lineNrEndFirstVersionBlock = -1;
		for (int currentLineNr = 0; currentLineNr < lines.size(); currentLineNr++) {
			line = lines.get(currentLineNr);
			// The whole trimmed line must match, so indented headings still count.
			if (line.trim().matches(this.regExVersionLine)) {
				// found version line
				if (lineNrStartFirstVersionBlock >= 0) {
					// second version line found
					lineNrEndFirstVersionBlock = currentLineNr;
					break;
				}
				lineNrStartFirstVersionBlock = currentLineNr;
			}
		}
		// A file with no version line is rejected instead of yielding empty parts.
		if (lineNrStartFirstVersionBlock < 0) {
			throw new MojoFailureException("No version block found.");
		}
		if (lineNrEndFirstVersionBlock < 0) {
			// set up to the end of file content
			lineNrEndFirstVersionBlock = lines.size();
		}
		// collect according lines
		linesBeforeFirstVersionBlock = new ArrayList<>(lines.subList(0, lineNrStartFirstVersionBlock));
		linesFirstVersionBlock = new ArrayList<>(lines.subList(lineNrStartFirstVersionBlock, lineNrEndFirstVersionBlock));
		linesAfterFirstVersionBlock = new ArrayList<>(lines.subList(lineNrEndFirstVersionBlock, lines.size()));
	}

	/**
	 * @return all lines of this Markdown file
	 */
	public List<String> getLines() {
		return lines;
	}

	/**
	 * @return the line number of the first line of the first version block (0-based)
	 */
	public int getLineNrStartFirstVersionBlock() {
		return lineNrStartFirstVersionBlock;
	}

	/**
	 * @return all lines of the first version block
	 */
	public List<String> getLinesFirstVersionBlock() {
		return linesFirstVersionBlock;
	}

	/**
	 * @return all lines before first version block
	 */
	public List<String> getLinesBeforeFirstVersionBlock() {
		return linesBeforeFirstVersionBlock;
	}

	/**
	 * @return all lines after first version block
	 */
	public List<String> getLinesAfterFirstVersionBlock() {
		return linesAfterFirstVersionBlock;
	}

}
