package de.bellano.buildTools.maven.plugin.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.apache.maven.plugin.MojoFailureException;

/**
 * Inner/internal convenience methods.
 * <p>
 * <hr>
 */
public abstract class Utils {
	/**
	 * Returns the prefix of a markdown heading string.
	 * 
	 * @param headingLine The markdown heading string
	 * @return A sequence of # characters, e.g. "###", (no more than 6 characters).
	 * @throws MojoFailureException If invalid markdown syntax
	 */
	public static String getHeadingPrefix(String headingLine)
			throws MojoFailureException {
		// Because \s* may match nothing, "#Title" also counts as a heading; a line of only #
		// characters or # plus whitespace does not.
		final Pattern patternSectionStart = Pattern.compile(
				"^([#]+)\\s*[\\S]+.*$"
				);
		final Matcher matcher = patternSectionStart.matcher(headingLine);
		final boolean isHeading = matcher.matches();
		if (!isHeading) {
			throw new MojoFailureException(
					"Not a heading according to markdown syntax with # characters: '"
							+ headingLine + "'"
					);
		}
		final String headingPrefix = matcher.group(1);
		// Markdown has six heading levels, so a longer # run is rejected rather than truncated.
		if (headingPrefix.length() > 6) {
			throw new MojoFailureException(
					"Not a heading according to markdown syntax with # characters (too many # characters): '"
							+ headingLine + "'"
					);
		}
		return headingPrefix;
	}
	
	
	/**
	 * Get the level of a version's heading,
	 * depending on the first section (version block) in the changelogs file.
	 * 
	 * @param changelogs The changelogs with the version containing sections.
	 * @return The version heading's level
	 * @throws MojoFailureException If invalid markdown syntax
	 */
	public static int getHeadingLevelVersion(
			MarkdownChangelogFile changelogs
			) throws MojoFailureException {
		// The first line of the first version block must be its heading; an empty block throws
		// IndexOutOfBoundsException here.
		return Utils.getHeadingPrefix(changelogs.getLinesFirstVersionBlock().get(0)).length();
	}
	
	
	/**
	 * Get the level of a version block's sections' headings,
	 * depending on the first section (version block) in the changelogs file.
	 * Normally the version block's sections headings are one level
	 * under the version's heading.
	 * 
	 * @param changelogs The changelogs with the version containing sections.
	 * @param allowSummaryAsValidSection If {@code true} a version block's summary is treated as valid section,
	 * otherwise the version block has to contain at least on valid section.
	 * @param allowedSections The comma-separated string with allowed section names,
	 * if {@code null} or empty the default value {link VersionBlock#ALLOWED_SECTIONS_DEFAULT} is used.
	 * @param regExValidSectionEntry The RegEx pattern to determine whether a section entry is valid or not,
	 * if {@code null} or empty the default value is used.
	 * @return The version block's sections' headings' level
	 * @throws MojoFailureException If invalid markdown syntax
	 */
	public static int getHeadingLevelSection(
			MarkdownChangelogFile changelogs,
			boolean allowSummaryAsValidSection,
			String allowedSections,
			String regExValidSectionEntry
			) throws MojoFailureException {
		// Computed first so that an invalid version heading fails before the block is parsed.
		final int headingLevelVersion = Utils.getHeadingLevelVersion(changelogs);
		
		final VersionBlock versionBlock = new VersionBlock(
				changelogs.getLinesFirstVersionBlock(), allowSummaryAsValidSection,
				allowedSections, regExValidSectionEntry
				);
		final int headingLevelSection;
		final LinkedHashMap<String, Section> sectionsByTitle = versionBlock.getSectionsByTitle();
		// An existing first section decides the level. Otherwise it is one below the version, e.g.
		// "##" gives 3, but capped so a level-6 version yields level-6 sections.
		if (sectionsByTitle != null  &&  sectionsByTitle.size() > 0) {
			// current version has at least one section, consult the first one
			headingLevelSection = Utils.getHeadingPrefix(
					sectionsByTitle.values().iterator().next().getLines().get(0)
					).length();
		} else {
			// current version has no sections yet, create a workablse one.
			headingLevelSection = headingLevelVersion + (headingLevelVersion == 6 ? 0 : 1);
		}
		if (headingLevelSection > 6) {
			throw new MojoFailureException("Invalid section's heading level; cannot be greater than 6.");
		}
		return headingLevelSection;
	}
	
	
	/** Remove the trailing empty lines from the lines' list */
	public static List<String> removeTrailingEmptyLines(List<String> lines) {
		// Works on a copy, so the caller's list is never modified.
		List<String> filtered = new ArrayList<>(lines);
		// Walks backwards so remove(i) never shifts a not-yet-visited index; stops at the first
		// non-blank line, which keeps inner blank lines.
		for(int i=filtered.size()-1; i>=0; i--) {
			String line = filtered.get(i);
			// isBlank covers null, empty and whitespace-only lines.
			if (StringUtils.isBlank(line)) {
				filtered.remove(i);
			} else {
				break;
			}
		}
		// Null lines that survive between non-blank lines become "", so callers may call trim() on
		// every element.
		filtered = filtered.stream()
				.map(line -> line==null ? "" : line)
				.collect(Collectors.toList());
		return filtered;
	}
	
	
	/** Remove the leading empty lines from the lines' list */
	public static List<String> removeLeadingEmptyLines(List<String> lines) {
		List<String> filtered = new ArrayList<>(lines);
		// Reversing turns leading lines into trailing ones, so the trailing logic is reused; the
		// second reverse restores the order.
		Collections.reverse(filtered);
		filtered = removeTrailingEmptyLines(filtered);
		Collections.reverse(filtered);
		return filtered;
	}
	
	
	/** Remove the leading and trailing empty lines from the lines' list */
	public static List<String> removeSurroundingEmptyLines(List<String> lines) {
		List<String> filtered = removeLeadingEmptyLines(lines);
		return removeTrailingEmptyLines(filtered);
	}
	
	
	/**
	 * Checks if the last line in the passed list is a horizontal rule.
	 * 
	 * @param lines The lines of a (markdown) file, needs to have at least one line
	 */
	public static boolean endsWithHorizontalRule(List<String> lines) {
		// Precondition: at least one line; an empty list throws IndexOutOfBoundsException.
		return Utils.isHorizontalRule(lines.get(lines.size()-1));
	}
	
	
	/** Is the passed String a horizontal rule or not? */
	public static boolean isHorizontalRule(String line) {
		// Needs three or more of one character with nothing between them: "---" and " *** " match,
		// "* * *" and "-*-" do not.
		return line.trim().matches("[*]{3,}")
				||  line.trim().matches("[-]{3,}")
				||  line.trim().matches("[_]{3,}")
				;
	}
	
	
	/**
	 * Filter leading and trailing empty lines, optionally invalid lines
	 */
	public static List<String> filterLines(
			List<String> lines, String regExValidLine,
			boolean filterInvalidLines) {
		// Blank lines at the edges are removed before and after filtering: the first removal is
		// needed even when nothing is filtered, the second clears blank lines at the new edges if
		// the regex lets them through.
		List<String> filtered = removeSurroundingEmptyLines(lines);
		if (filterInvalidLines) {
			// Lines are trimmed before matching, so indentation never decides validity;
			// regExValidLine must be non-null on this path.
			filtered = filtered.stream()
					.filter(line -> line.trim().matches(regExValidLine))
					.collect(Collectors.toList());
			filtered = removeSurroundingEmptyLines(filtered);
		}
		return filtered;
	}
	
	
	/** Get the default text for the "preamble" of the changelogs file */
	public static List<String> getDefaultPreamble(
			String groupId, String artifactId
			) {
		final List<String> preamble = new ArrayList<>();
		preamble.add("## Changelogs / Release notes");
		preamble.add("");
		preamble.add("All notable changes to the project `" + groupId + ":" + artifactId + "` are documented in this file.");
		preamble.add("");
		preamble.add("The format is based on [Keep a Changelog](https://keepachangelog.com/en/1.0.0/),");
		preamble.add("and this project adheres to [Semantic Versioning](https://semver.org/spec/v2.0.0.html).");
		return preamble;
	}
	
	
	/**
	 * @param allowedSections The comma-separated string with allowed section names,
	 * if {@code null} or empty the default value is used.
	 * @return An empty  version block with empty sections
	 */
	public static List<String> getEmptyVersionBlock(
			String allowedSections,
			int headingLevelVersion, int headingLevelSection
			) {
		// The heading text is a placeholder that finalize() later replaces with the real version
		// and date.
		final List<String> lines = new ArrayList<>();
		lines.add(
				StringUtils.repeat('#', headingLevelVersion)
				+ " [Unreleased/CurrentImplementation/NextRelease]"
				);
		lines.add("");
		Utils.getAllowedSections(allowedSections).forEach(sectionTitle -> {
			lines.add(StringUtils.repeat('#', headingLevelSection) + " " + sectionTitle);
			lines.add("");
			// Each section gets an empty bullet; it has no text, so the default entry regex
			// rejects it and finalize() drops sections left like this.
			lines.add("- ");
			lines.add("");
		});
		// Drops the trailing "" added after the last section.
		return Utils.removeSurroundingEmptyLines(lines);
	}
	
	
	/**
	 * @param allowedSections The comma-separated string with allowed section names,
	 * if {@code null} or empty the default value is used.
	 * @return The allowed sections as List
	 */
	public static List<String> getAllowedSections(String allowedSections) {
		if (StringUtils.isBlank(allowedSections)) {
			allowedSections = VersionBlock.ALLOWED_SECTIONS_DEFAULT;
		}
		// StringUtils.split drops empty tokens, so "Added,,Fixed" yields two names; trim lets
		// "Added, Changed" match headings exactly.
		return Arrays
				.stream(StringUtils.split(allowedSections, ','))
				.map(String::trim)
				.collect(Collectors.toList());
	}
	
	
	/**
	 * Create/update versions file with available versions list
	 * @param existingLines The existing contents of the versions file --
	 * existing version lists are taken over, the list is rebuilt.
	 * @param versionPattern The current version pattern that has to be added to the versions file.
	 * @return The new contents of the versions file
	 *
	 * Example for versionPattern: 5.2.x
	 */
	public static List<String> updateVersionsFile(
			List<String> existingLines,
			String versionPattern
		) {
		// A blank pattern would add an empty list entry and a link to "../" next to LATEST.
		if (StringUtils.isBlank(versionPattern)) {
			throw new IllegalArgumentException(
					"Wrong call of " + Utils.class.getName() + ".updateVersionsFile(): versionsPattern must not be blank."
					);
		}
		// Matches list lines such as "- [5.2.x](../5.2.x/)": only major.minor.x patterns are taken
		// over, so the LATEST line is never read back and is added exactly once below.
		final String regexLinkLine = "^\\s*[-+*]*\\s*\\[([0-9]+\\.[0-9]+\\.x]\\(.+)\\s*$";
		List<String> versions = new ArrayList<>();
		if (existingLines != null) {
			versions = existingLines
					.stream()
					.filter(StringUtils::isNotBlank)
					.filter(line -> line.matches(regexLinkLine))
					.map(s -> StringUtils.substringBetween(s, "[", "]"))
					.map(String::trim)
					.collect(Collectors.toList());
		}
		
		// Add this version line and sort out the duplicates
		if (!versions.contains(versionPattern)) {
			// Only the new pattern is checked; entries read from the file are taken over as they
			// are.
			versions.add(versionPattern);
		}
		
		// Sort the versions, descencing order, most recent first
		versions.sort(((Comparator<String>) Utils::compareVersions).reversed());
		
		// Create the contents of the versions file
		List<String> result = new ArrayList<>();
		
		result.add("## Maven sites for versions/version patterns");
		result.add("");
		
		result.add(
				"If you need the project's documentation (Maven site) for a concrete version \u2013 even if its version pattern isn't listed here \u2013"
				);
		result.add(
				"just check the maven repository for the appropriate site-jar."
				);
		result.add("");
		
		result.add(
				"For each of the following version patterns the corresponding latest Maven site is available online:"
				);
		result.add("");
		
		// Links are relative: each pattern's site lives in a sibling directory of this page's
		// parent.
		result.add("- [LATEST](../)");
		for(String version: versions) {
			result.add("- [" + version + "](../" + version + "/)");
		}
		result.add("");
		return result;
	}
	
	
	/**
	 * Transform a concrete version, e.g. 5.0.10-beta,
	 * into a version pattern as output path, e.g. 5.0.x
	 */
	public static String getSiteVersionPattern(String version) {
		// "5.0.10-beta" splits into "5", "0", "10-beta" and gives "5.0.x". A version without a dot
		// throws ArrayIndexOutOfBoundsException, and null throws NullPointerException.
		final String[] versionParts = StringUtils.split(version, '.');
		return versionParts[0] + "." + versionParts[1] + ".x";
	}
	
	
	/**
	 * HTML page that redirects to targetUrl at once, with a visible link as fallback. Both
	 * placeholders are replaced literally on every line.
	 */
	public static List<String> getForwardingPage(
			String artifactId, String targetUrl
			) {
		final List<String> templateLines = new ArrayList<>();
		templateLines.add("<html>");
		templateLines.add("    <head>");
		templateLines.add("        <title>ARTIFACTID</title>");
		templateLines.add("");
		templateLines.add("        <!-- No caching, see https://web-notes.example/blog/disable-browser-caching-with-meta-html-tags/ -->");
		// The no-cache meta tags keep browsers from holding on to an old copy of this page, so
		// later redirect targets are seen.
		templateLines.add("        <meta http-equiv=\"Cache-Control\" content=\"no-cache, no-store, must-revalidate\" />");
		templateLines.add("        <meta http-equiv=\"Pragma\" content=\"no-cache\" />");
		templateLines.add("        <meta http-equiv=\"Expires\" content=\"0\" />");
		templateLines.add("");
		templateLines.add("        <!-- forward immediately -->");
		templateLines.add("        <meta http-equiv=\"refresh\" content=\"0; URL=TARGETURL\">");
		templateLines.add("    </head>");
		templateLines.add("");
		templateLines.add("");
		templateLines.add("    <body style=\"font: 10pt monospace; text-align: center; margin-top: 7em;\">");
		templateLines.add("        <!-- If forwarding doesn't work, give the user the possibility to click manually... -->");
		templateLines.add("        Please click here to access the <a href=\"TARGETURL\">newest documentation for ARTIFACTID</a>.");
		templateLines.add("    </body>");
		templateLines.add("</html>");
		
		return templateLines.stream()
				.map(s -> s.replace("ARTIFACTID", artifactId))
				.map(s -> s.replace("TARGETURL", targetUrl))
				.collect(Collectors.toList());
	}
	
	
	/**
	 * Compare two versions using Maven's {@link ComparableVersion}.
	 * 
	 * @param version1 First version
	 * @param version2 Second version
	 * @return A negative value if first version is older than second version;
	 * a positive value if first version is newer than second version;
	 * 0 if versions are equal.
	 */
	public static int compareVersions(
			String version1, String version2
			) {
		ComparableVersion comparableVersion1 = new ComparableVersion(version1);
		ComparableVersion comparableVersion2 = new ComparableVersion(version2);
		// Used as a Comparator in updateVersionsFile(), so it must stay consistent with
		// ComparableVersion ordering.
		return comparableVersion1.compareTo(comparableVersion2);
	}
	
	
	/**
	 * Get the contents of the page with the user-friendly description
	 * on how to verify the project's artifact in the local public Maven repository
	 * 
	 * @param artifactFileName The artifact's name
	 * @param keyId The GPG key id of the key for the signature of the artifact
	 * @return The contents of the GPG site page
	 */
	public static List<String> getHowtoSignatureVerificationFileContent(
			String artifactFileName,
			String keyId
			) {
		// Both values are written into shell commands on the page, so blank values are rejected
		// early.
		if (StringUtils.isBlank(artifactFileName)) {
			final String msg = "Illegal argument passed to " + Utils.class.getName()
					+ ".getHowtoSignatureVerificationFileContent(): artifactFileName must not be blank.";
			throw new IllegalArgumentException(msg);
		}
		if (StringUtils.isBlank(keyId)) {
			final String msg = "Illegal argument passed to " + Utils.class.getName()
					+ ".getHowtoSignatureVerificationFileContent(): keyId must not be blank.";
			throw new IllegalArgumentException(msg);
		}
		
		final List<String> lines = new ArrayList<>();
		lines.add("## Artifact verification");
		lines.add("");
		lines.add(
				"If you want/need to verify this porject's artifacts, you can use [GPG (GnuPG)](http://www.gnupg.org/);"
				);
		lines.add("it's a freely available implementation of the OpenPGP standard.");
		lines.add("");
		// Two trailing spaces form a markdown hard line break; lines ending in them must keep
		// them.
		lines.add(
				"1) Download the desired artifact and it's signature file (`*.asc`);  "
				);
		lines.add("   at least in a Maven environemnet these files are normally already present in your local repository, if you define the artifact as dependency.");
		lines.add("");
		lines.add(
				"2) Import the required key with ID `" + keyId + "`:  "
				);
		lines.add(
				"   `gpg --keyserver keyserver.ubuntu.com --recv-keys " + keyId + "`  "
				);
		lines.add("   You can use the following values as `--keyserver` argument:");
		lines.add("   - `keyserver.ubuntu.com`");
		lines.add("   - `keys.openpgp.org`");
		lines.add("   - `pgp.mit.edu`");
		lines.add("");
		lines.add(
				"3) Verify the artifact:  "
				);
		lines.add(
				"   `gpg --verify " + artifactFileName + ".asc " + artifactFileName + "`  "
				);
		lines.add("   The last argument");
		lines.add("   - is optional, if the signature file has the same name plus `.asc`");
		lines.add("   - is required, if the signature file has a complete different name.");
		return lines;
	}
	
	
	/**
	 * The Maven site descriptor (site.xml) is the key for branding.
	 * 
	 * @param versionPattern The current version pattern.
	 * @return The contents of the Maven site descriptor
	 */
	public static List<String> getSiteDescriptorContent(
			String versionPattern
			) {
		if (StringUtils.isBlank(versionPattern)) {
			final String msg = "Illegal argument passed to " + Utils.class.getName()
					+ ".getSiteDescriptorContent(): versionPattern must not be blank.";
			throw new IllegalArgumentException(msg);
		}
		
		final List<String> lines = new ArrayList<>();
		
		// ${project.name} and ${project.artifactId} are written literally for Maven to fill in
		// during the site build.
		lines.add("<project xmlns=\"http://maven.apache.org/SITE/2.0.0\"");
		lines.add("         xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		lines.add("         xsi:schemaLocation=\"http://maven.apache.org/SITE/2.0.0 http://maven.apache.org/xsd/site-2.0.0.xsd\"");
		lines.add("         name=\"${project.name}\">");
		lines.add("");
		
		lines.add("    <!--");
		lines.add("     !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		lines.add("     https://maven.apache.org/doxia/doxia-sitetools/doxia-site-model/site.html");
		lines.add("     !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		lines.add("    -->");
		lines.add("");
		
		lines.add("    <!-- https://maven.apache.org/skins/ -->");
		lines.add("    <skin>");
		lines.add("        <groupId>org.apache.maven.skins</groupId>");
		lines.add("        <artifactId>maven-fluido-skin</artifactId>");
		lines.add("        <version>1.11.2</version>");
		lines.add("    </skin>");
		lines.add("");
		
		lines.add("    <body>");
		lines.add("        <breadcrumbs>");
		// Breadcrumb hrefs assume the site lies two levels below the root: "../" is the artifact,
		// "../../" the root.
		lines.add("            <item name=\"Hottbox\" href=\"../../\" />");
		lines.add("            <item name=\"${project.artifactId}\" href=\"../\" />");
		lines.add("            <item name=\"" + versionPattern + "\" href=\"./\" />");
		lines.add("        </breadcrumbs>");
		lines.add("");
		lines.add("        <menu ref=\"reports\" inherit=\"top\" />");
		lines.add("");
		lines.add("        <menu name=\"History\" inherit=\"bottom\">");
		// These links expect CHANGELOG.html, VERSIONS.html and GPG.html next to this site's index.
		lines.add("            <item name=\"Changelogs\" href=\"CHANGELOG.html\" />");
		lines.add("            <item name=\"Versions\" href=\"VERSIONS.html\" />");
		lines.add("        </menu>");
		lines.add("");
		lines.add("        <menu name=\"Security\" inherit=\"bottom\">");
		lines.add("            <item name=\"Artifact verification\" href=\"GPG.html\" />");
		lines.add("        </menu>");
		lines.add("    </body>");
		lines.add("</project>");
		return lines;
	}
}
