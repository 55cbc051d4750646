/*
 * Builds the line list of a Markdown changelog from three parts: a preamble, a first version block
 * and the older blocks. mergeChangelogs puts the finalized first block of a source changelog in
 * front of the destination's version history, under the destination's preamble or else a custom or
 * default one. prepareChangelogForScmTag rebuilds one changelog as its own preamble, a new empty
 * version block and its finalized first block. Both hand their parts to mergeChangelogParts, which
 * decides the blank lines and "---" rules between them.
 */
package de.bellano.buildTools.maven.plugin.internal;

import java.util.ArrayList;
import java.util.List;

import org.apache.maven.plugin.MojoFailureException;

public abstract class ChangelogMerger {

	public static List<String> mergeChangelogs(final MarkdownChangelogFile srcChangelogs, final MarkdownChangelogFile destChangelogs,
 final List<String> customDefaultPreamble, final String groupId, final String artifactId,
			final String targetVersion, final boolean withSeparator, final boolean allowSummaryAsValidSection,
			final String allowedSections, final String regExValidSectionEntry, final boolean emptyLineAfterHeading)
			throws MojoFailureException {
		// determine preamble
		final List<String> preamble;
		// With no destination there is no preamble to reuse, so the custom preamble is used if
		// anything is left after its blank edge lines are trimmed; otherwise Utils builds one from
		// groupId and artifactId.
		if (destChangelogs == null) {
			final List<String> defaultPreamble =
					customDefaultPreamble == null ? null : Utils.removeSurroundingEmptyLines(customDefaultPreamble);
			if (defaultPreamble == null || defaultPreamble.isEmpty()) {
				preamble = Utils.getDefaultPreamble(groupId, artifactId);
			} else {
				preamble = defaultPreamble;
			}
		} else {
			// reuse linesBeforeFirstVersionBlock
			preamble = Utils.removeSurroundingEmptyLines(destChangelogs.getLinesBeforeFirstVersionBlock());
		}
		// calculate new version block
		final VersionBlock
				versionBlock =
				new VersionBlock(srcChangelogs.getLinesFirstVersionBlock(), allowSummaryAsValidSection, allowedSections,
						regExValidSectionEntry);
		// Only the source's first version block is taken; it is parsed with the section rules and
		// finalized for targetVersion.
		final List<String> finalizedVersionBlock = versionBlock.finalize(targetVersion, emptyLineAfterHeading);
		// reuse all version blocks of the destination
		List<String> destOldVersionsLines = null;
		if (destChangelogs != null) {
			// The range starts at the destination's first version line, so its whole history,
			// including its current first block, follows the new block; subList is a view of the
			// destination's lines, not a copy.
			destOldVersionsLines = destChangelogs.getLines().subList(destChangelogs.getLineNrStartFirstVersionBlock(),
					destChangelogs.getLines().size());
		}
		return mergeChangelogParts(preamble, finalizedVersionBlock, destOldVersionsLines, withSeparator);
	}

	public static List<String> prepareChangelogForScmTag(final MarkdownChangelogFile changelogs,
			final String targetVersion, final boolean withSeparator, final boolean allowSummaryAsValidSection,
			final String allowedSections, final String regExValidSectionEntry, final boolean emptyLineAfterHeading)
			throws MojoFailureException {
		// reuse linesBeforeFirstVersionBlock
		List<String> preamble = changelogs.getLinesBeforeFirstVersionBlock();
		preamble = Utils.removeTrailingEmptyLines(preamble);
		final int headingLevelVersion = Utils.getHeadingLevelVersion(changelogs);
		final int headingLevelSection =
				Utils.getHeadingLevelSection(changelogs, allowSummaryAsValidSection, allowedSections,
						regExValidSectionEntry);
		// Heading levels are read from the existing changelog so the empty block placed on top
		// matches the file's own headings.
		final List<String> emptyVersionBlock = Utils.getEmptyVersionBlock(allowedSections, headingLevelVersion, headingLevelSection);
		final VersionBlock versionBlock =
				new VersionBlock(changelogs.getLinesFirstVersionBlock(), allowSummaryAsValidSection, allowedSections,
						regExValidSectionEntry);
		final List<String> finalizedVersionBlockLines = versionBlock.finalize(targetVersion, emptyLineAfterHeading);
		return mergeChangelogParts(preamble, emptyVersionBlock, finalizedVersionBlockLines, withSeparator);
	}

	public static List<String> mergeChangelogParts(List<String> preamble, final List<String> firstVersionBlock,
			final List<String> rest, final boolean withSeparator) {
		// With withSeparator, the preamble and the rest are each set off by a blank line, "---"
		// and a blank line, except that a preamble already ending in a rule gets only one blank
		// line. Without it, trailing rules are stripped and single blank lines are used. Example:
		// the preamble ["# Changelog", ""] with separator gives "# Changelog", "", "---", "", then
		// the block.
		final List<String> merged = new ArrayList<>();
		preamble = Utils.removeSurroundingEmptyLines(preamble);
		// An empty preamble adds no separator at all, so the first block starts the output.
		if (!preamble.isEmpty()) {
			if (!withSeparator) {
				// check if preamble ends with horizontal rule and remove it
				while (Utils.endsWithHorizontalRule(preamble)) {
					preamble.remove(preamble.size() - 1);
				}
				// remove trailing empty lines - possible left by previous operation
				preamble = Utils.removeTrailingEmptyLines(preamble);
			}
			merged.addAll(preamble);
			if (withSeparator) {
				// check if preamble ends with horizontal rule
				boolean preambleEndsWithSeparator = Utils.endsWithHorizontalRule(preamble);
				if (preambleEndsWithSeparator) {
					merged.add("");
				} else {
					addHorizontalRule(merged);
				}
			} else {
				merged.add("");
			}
		}
		merged.addAll(firstVersionBlock);
		// A null or empty rest adds no trailing separator.
		if (rest != null && !rest.isEmpty()) {
			if (withSeparator) {
				addHorizontalRule(merged);
			} else {
				merged.add("");
			}
			merged.addAll(rest);
		}
		return merged;
	}

	private static void addHorizontalRule(final List<String> lines) {
		lines.add("");
		lines.add("---");
		lines.add("");
	}

}
