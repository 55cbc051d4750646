package de.bellano.buildTools.maven.plugin.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.maven.plugin.MojoFailureException;

/**
 * A single version's block inside the changelogs file (the markdown document)
 * containing optionally a "summary" (text directly under the heading)
 * and subsequent <i>not empty</i>  sections.
 * <p>
 * <hr>
 */
public class VersionBlock {
	/** The values from the lines' parameter (only for reference, not modified in any way in this class) */
	private final List<String> lines;
	
	/** Summary is all content directly under the version heading, before the first section */
	private final List<String> summary = new ArrayList<>();
	
	/** Key = Section title, value = Section (containing the section heading) */
	private final LinkedHashMap<String, Section> sectionsByTitle = new LinkedHashMap<>();
	
	/** The default set of allowed sections: {@value #ALLOWED_SECTIONS_DEFAULT} */
	public static final String ALLOWED_SECTIONS_DEFAULT =
			"Added, Changed, Deprecated, Removed, Fixed, Security, Known issues";
	
	/**
	 * The comma-separated string with allowed section names,
	 * if {@code null} or empty the default value
	 * {@link #ALLOWED_SECTIONS_DEFAULT} is used.
	 */
	private final String allowedSections;
	
	/**
	 * If {@code true} a version block's summary is treated as valid section,
	 * otherwise the version block has to contain at least on valid section.
	 */
	private final boolean allowSummaryAsValidSection;
	
	/**
	 * The RegEx pattern to determine whether a section entry is valid or not,
	 * if {@code null} or empty a default value is used.
	 */
	private final String regExValidSectionEntry;
	
	
	/**
	 * @param lines The lines in the version block
	 * @param allowSummaryAsValidSection If {@code true} a version block's summary is treated as valid section,
	 * otherwise the version block has to contain at least on valid section.
	 * @param allowedSections The comma-separated string with allowed section names,
	 * if {@code null} or empty the default value {@link #ALLOWED_SECTIONS_DEFAULT} is used.
	 * @param regExValidSectionEntry The RegEx pattern to determine whether a section entry is valid or not,
	 * if {@code null} or empty the default value is used.
	 */
	public VersionBlock(
			List<String> lines,
			boolean allowSummaryAsValidSection,
			String allowedSections,
			String regExValidSectionEntry
			) throws MojoFailureException {
		// Kept by reference and read by parse(); changes by the caller after construction affect
		// getLines() and finalize().
		this.lines = lines;
		this.allowSummaryAsValidSection = allowSummaryAsValidSection;
		if (StringUtils.isBlank(allowedSections)) {
			allowedSections = VersionBlock.ALLOWED_SECTIONS_DEFAULT;
		}
		this.allowedSections = allowedSections;
		if (StringUtils.isBlank(regExValidSectionEntry)) {
			// Default: after optional whitespace an entry must not start with #, and it must
			// contain a run of at least 10 letters, digits, spaces, commas, hyphens or backticks.
			// A bare "- " bullet is therefore invalid.
			regExValidSectionEntry = Section.REGEX_VALID_ENTRY_DEFAULT;
		}
		this.regExValidSectionEntry = regExValidSectionEntry;
		// Parsing runs in the constructor, so a block without the required sections, or with a
		// section name that is not allowed, cannot be created.
		this.parse();
	}
	
	
	/** Parse the block into it's parts (summary, sections) */
	private void parse() throws MojoFailureException {
		// The first line must be the version heading; an empty list throws
		// IndexOutOfBoundsException.
		final String headingPrefix =  Utils.getHeadingPrefix(this.lines.get(0));
		// First section marker, it's defined by the 1st entry's #count
		Pattern sectionStartPattern = this.createRegExStartSectionPattern(
				Math.min(headingPrefix.length()+1, 6), // +1, sections are at least one level below the version heading, at most level 6
				true
				);
		boolean sectionStartPatternIsFinal = false;
		
		boolean firstSectionReached = false;
		String currentSectionTitle = null;
		List<String> currentSectionLines = new ArrayList<>();
		int lineCount = 0;
		for(String line: this.lines) {
			lineCount++;
			final Matcher matcher = sectionStartPattern.matcher(line);
			if (!firstSectionReached) {
				if (lineCount == 1) {
					// Skip 1st line, it's the version block's heading
					continue;
				}
				// Every line before the first section heading, blank ones included, goes to the
				// summary.
				if (!matcher.matches()) {
					// Still in summary lines (the block's start)
					this.summary.add(line);
					continue;
				}
				firstSectionReached = true;
			}
			
			
			if (matcher.matches()) {
				// A section is stored only when the next one starts; the last one is stored after
				// the loop.
				if (currentSectionTitle != null) {
					this.sectionsByTitle.put(currentSectionTitle, new Section(
							currentSectionTitle, currentSectionLines,
							this.regExValidSectionEntry
							));
				}
				// The title is everything after the # run and optional whitespace, trailing spaces
				// included; it must equal an allowed name exactly, case included.
				currentSectionTitle = matcher.group(1);
				currentSectionLines = new ArrayList<>();
				// A repeated title continues the earlier section's lines, at that title's first
				// position.
				final Section earlierSection = this.sectionsByTitle.get(currentSectionTitle);
				currentSectionLines.addAll(earlierSection == null ? Arrays.asList(line) : earlierSection.getLines());
				
				// If this is a new section, check whether it is allowed
				// or not, and if not: throw exception!
				if (!Utils.getAllowedSections(this.allowedSections).contains(currentSectionTitle)) {
					throw new MojoFailureException(
							"Section '" + currentSectionTitle + "' is not allowed;"
							+ " allowed sections are: " + this.allowedSections
							);
				}
				
				if (!sectionStartPatternIsFinal) {
					// Correct start section pattern, e.g. maybe
					// it were 6 #'s at the very first section,
					// now we have a complete different expecation
					// on the #count
					sectionStartPattern = this.createRegExStartSectionPattern(
							Utils.getHeadingPrefix(line).length(), false
							);
					sectionStartPatternIsFinal = true;
				}
			} else {
				currentSectionLines.add(line);
			}
		}
		// The raw summary is checked, so blank lines alone satisfy !isEmpty().
		if (currentSectionTitle == null) {
			// did not find any section...
			if (this.allowSummaryAsValidSection  &&  !this.summary.isEmpty()) {
				// We're OK...
			} else {
				throw new MojoFailureException(
						"No sections available; expected at least one of the following sections: " + this.allowedSections
						);
			}
		} else {
			this.sectionsByTitle.put(currentSectionTitle, new Section(
					currentSectionTitle, currentSectionLines,
					this.regExValidSectionEntry
					));
		}
	}
	
	
	/**
	 * @param level The #-count
	 * @param isMinLevel The #-count of sections with lower level are invalid,
	 * sections with higher #-count are valid
	 * @return The regex pattern for the section start
	 */
	private Pattern createRegExStartSectionPattern(
			int level, boolean isMinLevel
			) {
		// E.g. level 3 as minimum gives {3,6}, i.e. "###" to "######"; as exact level it gives
		// {3}.
		final String quantifier = isMinLevel ? level+",6" : level+"";
		// The title must not start with #, so a deeper heading never matches an exact level.
		final String regExStartSection = "^[#]{" + quantifier + "}\\s*([^#].*)$";
		return Pattern.compile(regExStartSection);
	}
	
	
	/**
	 * @return {@code true}, if at least one of it's sections has at least one valid entry,
	 * or, if the summary is allowed as valid section, the summary is valid
	 */
	public boolean hasValidSection() {
		// Sections are checked first; the summary only counts when allowSummaryAsValidSection is
		// set.
		final boolean hasValidSection = this.sectionsByTitle.values()
				.parallelStream()
				.anyMatch(Section::hasValidEntry);
		if (hasValidSection) return true;
		if (this.allowSummaryAsValidSection) {
			return this.hasValidSummary();
		}
		return false;
	}
	
	
	/**
	 * @param targetVersion The version number to use as new heading
	 * @param emptyLineAfterHeading The new sections' heading are separated by an empty line
	 *
	 * @return The "finalized" version block with the appropriate new heading
	 * and including only the sections with at least one valid entry
	 */
	public List<String> finalize(
			String targetVersion, boolean emptyLineAfterHeading
			) throws MojoFailureException {
		final List<String> finalized = new ArrayList<>();
		// Keeps the original # count and replaces the heading text. The date is today's in the JVM
		// default time zone, e.g. "## [1.2.0] - 2024-05-01".
		finalized.add(
				Utils.getHeadingPrefix(this.lines.get(0))
				+ " [" + targetVersion + "] - "
				+ DateFormatUtils.format(new Date(), "yyyy-MM-dd")
				);
		if (emptyLineAfterHeading) {
			finalized.add("");
		}
		// A valid summary is written even when it does not count as a section; invalid lines
		// inside it are kept, only surrounding blank lines are removed.
		if (this.hasValidSummary()) {
			finalized.addAll(this.getFilteredSummaryLines(false));
		}
		boolean firstSection = true;
		for(Section section: this.sectionsByTitle.values()) {
			// Sections without a valid entry, such as the placeholders from
			// Utils.getEmptyVersionBlock(), are left out.
			if (section.hasValidEntry()) {
				if (firstSection) {
					firstSection = false;
					if (this.hasValidSummary()) {
						// Separate summary and 1st section by empty line
						finalized.add("");
					}
				} else {
					// Separate sections with empty lines
					finalized.add("");
				}
				// Take over the section heading
				finalized.add(section.getLines().get(0));
				if (emptyLineAfterHeading) {
					// Separate section heading and contents by empty line
					finalized.add("");
				}
				finalized.addAll(section.getFilteredContentLines(false));
			}
		}
		return finalized;
	}
	
	
	/** @return Has this block a valid summary or not */
	public boolean hasValidSummary() {
		// Valid means at least one trimmed summary line matches the entry regex.
		return !this.getFilteredSummaryLines(true).isEmpty();
	}
	
	
	/**
	 * @param filterInvalidLines If {@code true} all invalid lines are filtered,
	 * otherwise only leading and trailing empty lines are removed.
	 * @return The summary's lines, with all invalid ones filtered if requested
	 */
	public List<String> getFilteredSummaryLines(boolean filterInvalidLines) {
		return Utils.filterLines(this.summary, this.regExValidSectionEntry, filterInvalidLines);
	}
	
	
	/** @return The values from the lines' parameter (only for reference, not modified in any way in this class) */
	public List<String> getLines() {
		return lines;
	}
	
	/** @return Summary is all content directly under the version heading, before the first section */
	public List<String> getSummary() {
		return summary;
	}
	
	/** @return Key = Section title, value = Section (containing the section heading) */
	public LinkedHashMap<String, Section> getSectionsByTitle() {
		return sectionsByTitle;
	}
}
