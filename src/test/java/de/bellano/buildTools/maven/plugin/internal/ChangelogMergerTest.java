/*
 * Tests ChangelogMerger in two layers. mergeChangelogParts joins a preamble, one version block and
 * the remaining blocks, with or without a horizontal rule between them. mergeChangelogs builds a
 * complete changelog from the first block of a source file, finalized to a version with today's
 * date, and takes its preamble and older blocks from a destination file when there is one.
 */
package de.bellano.buildTools.maven.plugin.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.maven.plugin.MojoFailureException;
import org.junit.jupiter.api.Test;

class ChangelogMergerTest {

	private static final List<String> BLOCK = Collections.singletonList("## [1.0.0]");
	private static final List<String> REST = Collections.singletonList("## [0.9.0]");

	/**
	 * The preamble is wrapped in a new ArrayList so the call receives a resizable list instead of
	 * a fixed-size Arrays.asList one.
	 */
	private static List<String> merge(List<String> preamble, List<String> rest, boolean withSeparator) {
		return ChangelogMerger.mergeChangelogParts(new ArrayList<>(preamble), BLOCK, rest, withSeparator);
	}

	@Test
	void partsWithSeparatorGetOneRuleBetweenThem() {
		// Blank lines around the preamble are trimmed and an existing "---" is not doubled, so
		// both preambles give the same result; a null rest adds no trailing rule, and an all-blank
		// preamble adds no leading rule.
		List<String> expected = Arrays.asList("# Log", "", "---", "", "## [1.0.0]", "", "---", "", "## [0.9.0]");
		assertEquals(expected, merge(Arrays.asList("# Log"), REST, true));
		assertEquals(expected, merge(Arrays.asList("", "# Log", "", "---", ""), REST, true));
		assertEquals(Arrays.asList("# Log", "", "---", "", "## [1.0.0]"), merge(Arrays.asList("# Log"), null, true));
		assertEquals(Arrays.asList("## [1.0.0]", "", "---", "", "## [0.9.0]"), merge(Arrays.asList("", ""), REST, true));
	}

	@Test
	void partsWithoutSeparatorDropTrailingRules() {
		// Without a separator, trailing rules ("---", "***") and blanks are dropped from the
		// preamble and parts are joined by one blank line; empty or null rest adds nothing after
		// the block.
		assertEquals(Arrays.asList("# Log", "", "## [1.0.0]", "", "## [0.9.0]"),
				merge(Arrays.asList("# Log", "", "---", "***", ""), REST, false));
		assertEquals(Arrays.asList("# Log", "", "## [1.0.0]"), merge(Arrays.asList("# Log"), Collections.emptyList(), false));
		assertEquals(BLOCK, merge(Collections.emptyList(), null, false));
	}

	@Test
	void mergeTakesThePreambleAndOlderBlocksOfTheDestination() throws MojoFailureException {
		// The source's "# Current" preamble never shows up in the results; only its first block is
		// used.
		MarkdownChangelogFile src = new MarkdownChangelogFile(
				Arrays.asList("# Current", "## [Unreleased]", "### Fixed", "- fixes a bug"), null);
		List<String> finalized = Arrays.asList("## [1.0.0] - " + LocalDate.now(), "### Fixed", "- fixes a bug");
		List<String> custom = Arrays.asList("", "# Custom", "");

		// With no destination, the custom preamble is trimmed, and the seventh argument set to
		// true puts a rule between the parts.
		List<String> expected = new ArrayList<>(Arrays.asList("# Custom", "", "---", ""));
		expected.addAll(finalized);
		assertEquals(expected, ChangelogMerger.mergeChangelogs(src, null, custom, "g", "a", "1.0.0", true, false, null, null, false));

		// A preamble of only spaces falls back to the default preamble built from the same "g" and
		// "a" values, followed by one blank line.
		expected = new ArrayList<>(Utils.getDefaultPreamble("g", "a"));
		expected.add("");
		expected.addAll(finalized);
		assertEquals(expected, ChangelogMerger.mergeChangelogs(src, null, Arrays.asList(" "), "g", "a", "1.0.0", false, false, null, null, false));

		// With a destination, its "# Complete" preamble wins over the custom one, and all of its
		// version blocks follow the new block after a blank line.
		MarkdownChangelogFile dest = new MarkdownChangelogFile(
				Arrays.asList("# Complete", "", "## [0.9.0]", "- old entry here", "## [0.8.0]"), null);
		expected = new ArrayList<>(Arrays.asList("# Complete", ""));
		expected.addAll(finalized);
		expected.addAll(Arrays.asList("", "## [0.9.0]", "- old entry here", "## [0.8.0]"));
		assertEquals(expected, ChangelogMerger.mergeChangelogs(src, dest, custom, "g", "a", "1.0.0", false, false, null, null, false));
	}
}
