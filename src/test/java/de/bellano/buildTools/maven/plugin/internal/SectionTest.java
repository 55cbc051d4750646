/*
 * Tests Section: the default entry rule that hasValidEntry applies when no rule is given, and how
 * getFilteredContentLines drops the title line and filters by a given rule.
 */
package de.bellano.buildTools.maven.plugin.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class SectionTest {

	/**
	 * Builds a section of one title line and one entry with a null rule, so the default rule
	 * decides.
	 */
	private static boolean valid(String entry) {
		return new Section("Added", Arrays.asList("### Added", entry), null).hasValidEntry();
	}

	@Test
	void defaultEntryRuleNeedsTenCharactersOfTextAndNoHeading() {
		// The first two entries sit just below the length limit and fail, the next two pass;
		// headings fail however long or indented they are.
		assertFalse(valid("- fix bug"));
		assertFalse(valid("- fix bugs"));
		assertTrue(valid("- fix a bug"));
		assertTrue(valid("  fixed a bug"));
		assertFalse(valid("#### a long heading is no entry"));
		assertFalse(valid("   # an indented heading is no entry"));
	}

	@Test
	void contentDropsTheTitleLineAndFiltersByTheGivenRule() {
		// The third argument "- x" is the section's rule.
		Section section = new Section("Fixed", Arrays.asList("### Fixed", "", "- x", "- fixes a bug", ""), "- x");

		// With false, the title and blank lines are dropped; with true, only lines matching the
		// rule remain.
		assertEquals(Arrays.asList("- x", "- fixes a bug"), section.getFilteredContentLines(false));
		assertEquals(Collections.singletonList("- x"), section.getFilteredContentLines(true));
	}
}
