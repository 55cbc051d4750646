/*
 * Tests helpers of Utils: reading a heading's hash prefix, choosing the heading level for
 * sections, keeping the site versions list, shortening a version to a site pattern, trimming blank
 * lines and recognizing horizontal rules.
 */
package de.bellano.buildTools.maven.plugin.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.apache.maven.plugin.MojoFailureException;
import org.junit.jupiter.api.Test;

class UtilsTest {

	/**
	 * The pattern's first group captures the version heading's hashes.
	 */
	private static int sectionLevel(String... lines) throws MojoFailureException {
		return Utils.getHeadingLevelSection(new MarkdownChangelogFile(Arrays.asList(lines), "^(#+)\\s*\\[(\\S+)].*$"), true, null, null);
	}

	@Test
	void headingPrefixNeedsOneToSixHashes() throws MojoFailureException {
		// The prefix is the leading hashes, with the space after them optional; no hashes or seven
		// hashes fail.
		assertEquals("###", Utils.getHeadingPrefix("### Added"));
		assertEquals("#", Utils.getHeadingPrefix("#Title"));
		assertThrows(MojoFailureException.class, () -> Utils.getHeadingPrefix("Added"));
		assertThrows(MojoFailureException.class, () -> Utils.getHeadingPrefix("####### Added"));
	}

	@Test
	void sectionLevelComesFromTheFirstSectionElseOneBelowTheVersionCappedAtSix() throws MojoFailureException {
		// An existing first section decides the level ("#####" gives 5); without one it is one
		// below the version heading ("##" gives 3) and never above 6, so five and six hashes both
		// give 6.
		assertEquals(5, sectionLevel("## [1.0.0]", "##### Added", "- adds a feature"));
		assertEquals(3, sectionLevel("## [1.0.0]", "a summary of the release"));
		assertEquals(6, sectionLevel("##### [1.0.0]", "a summary of the release"));
		assertEquals(6, sectionLevel("###### [1.0.0]", "a summary of the release"));
	}

	@Test
	void versionsFileKeepsThePatternsOnceNewestFirst() {
		// The "*" bullet becomes "-", entries sort numerically newest first (1.10.x before 1.9.x),
		// the present 1.9.x is not added twice, and the list ends with an empty line; only the
		// part from LATEST on is compared.
		List<String> lines = Utils.updateVersionsFile(Arrays.asList("- [LATEST](../)", "- [1.9.x](../1.9.x/)",
				"* [1.2.x](../1.2.x/)", "- [1.10.x](../1.10.x/)"), "1.9.x");
		assertEquals(Arrays.asList("- [LATEST](../)", "- [1.10.x](../1.10.x/)", "- [1.9.x](../1.9.x/)",
				"- [1.2.x](../1.2.x/)", ""), lines.subList(lines.indexOf("- [LATEST](../)"), lines.size()));
		// Adding a pattern that is already listed returns an equal list.
		assertEquals(lines, Utils.updateVersionsFile(lines, "1.10.x"));

		// A null list creates a new one that ends with LATEST, the given entry and an empty line.
		List<String> created = Utils.updateVersionsFile(null, "0.1.x");
		assertEquals(Arrays.asList("- [LATEST](../)", "- [0.1.x](../0.1.x/)", ""),
				created.subList(created.size() - 3, created.size()));

		assertThrows(IllegalArgumentException.class, () -> Utils.updateVersionsFile(lines, " "));
	}

	@Test
	void siteVersionPatternKeepsMajorAndMinor() {
		// Major and minor are kept; "10-beta" becomes "x".
		assertEquals("5.0.x", Utils.getSiteVersionPattern("5.0.10-beta"));
	}

	@Test
	void surroundingEmptyLinesGoInnerOnesStay() {
		// Blank, whitespace-only and null lines are removed at both ends; an inner empty line
		// stays, and an inner null comes back as "".
		assertEquals(Arrays.asList("a", "", "b"), Utils.removeSurroundingEmptyLines(Arrays.asList("", " ", "a", "", "b", null, "")));
		assertEquals(Arrays.asList("a", "", "b"), Utils.removeSurroundingEmptyLines(Arrays.asList("a", null, "b")));
	}

	@Test
	void horizontalRuleIsThreeOrMoreOfOneCharacter() {
		// A rule is three or more of one character, with surrounding spaces allowed; spaced
		// characters, mixed characters or extra text are not rules.
		for (String rule : Arrays.asList("---", " *** ", "_____")) {
			assertTrue(Utils.isHorizontalRule(rule), rule);
		}
		for (String text : Arrays.asList("--", "* * *", "-*-", "--- x")) {
			assertFalse(Utils.isHorizontalRule(text), text);
		}
	}
}
