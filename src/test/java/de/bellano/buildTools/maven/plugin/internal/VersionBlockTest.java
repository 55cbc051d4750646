/*
 * Tests VersionBlock: which section titles it accepts, when a block without sections is allowed,
 * how the first section fixes the section heading level, and what finalize produces. The
 * constructor takes the block's lines, a flag that allows a summary-only block, and a
 * comma-separated list of allowed titles, with null meaning no restriction here.
 */
package de.bellano.buildTools.maven.plugin.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.maven.plugin.MojoFailureException;
import org.junit.jupiter.api.Test;

class VersionBlockTest {

	@Test
	void rejectsSectionsOutsideTheAllowedOnes() {
		// "Misc" is not in "Added, Fixed", and the message repeats the allowed list as given.
		MojoFailureException e = assertThrows(MojoFailureException.class, () -> new VersionBlock(
				Arrays.asList("## [1.0.0]", "### Added", "- adds a feature", "### Misc", "- misc things here"),
				false, "Added, Fixed", null));
		assertEquals("Section 'Misc' is not allowed; allowed sections are: Added, Fixed", e.getMessage());
	}

	@Test
	void aBlockWithoutSectionsNeedsAnAllowedSummary() throws MojoFailureException {
		// A summary without sections fails when the flag is false, and a bare heading fails even
		// when it is true.
		assertThrows(MojoFailureException.class,
				() -> new VersionBlock(Arrays.asList("## [1.0.0]", "a summary of the release"), false, null, null));
		assertThrows(MojoFailureException.class,
				() -> new VersionBlock(Arrays.asList("## [1.0.0]"), true, null, null));

		VersionBlock block = new VersionBlock(Arrays.asList("## [1.0.0]", "a summary of the release"), true, null, null);
		assertTrue(block.hasValidSection());
		assertTrue(block.getSectionsByTitle().isEmpty());
	}

	@Test
	void theFirstSectionFixesTheSectionLevel() throws MojoFailureException {
		// "####" from the first section sets the level, so the deeper "##### Fixed" stays inside
		// Added's lines, and the later "#### Fixed" holds only "- ".
		VersionBlock block = new VersionBlock(Arrays.asList(
				"## [1.0.0]", "#### Added", "- adds a feature", "##### Fixed", "- fixes a bug", "#### Fixed", "- "),
				false, null, null);

		// Copying the keys into an ArrayList makes the comparison check their order, which follows
		// the order the sections appear in.
		assertEquals(new ArrayList<>(Arrays.asList("Added", "Fixed")), new ArrayList<>(block.getSectionsByTitle().keySet()));
		assertEquals(Arrays.asList("#### Added", "- adds a feature", "##### Fixed", "- fixes a bug"),
				block.getSectionsByTitle().get("Added").getLines());
		assertTrue(block.hasValidSection());
		assertFalse(block.getSectionsByTitle().get("Fixed").hasValidEntry());
	}

	/**
	 * Added holds only "- " and is dropped; Fixed keeps its bare "- " line because it also has a
	 * valid entry.
	 */
	@Test
	void finalizeKeepsTheSummaryAndOnlySectionsWithValidEntries() throws MojoFailureException {
		VersionBlock block = new VersionBlock(Arrays.asList("### [Unreleased]", "", "the summary of this release", "",
				"#### Added", "", "- ", "", "#### Fixed", "", "- fixes a bug", "- ", "", "#### Security", "- closes a hole"),
				false, null, null);

		// "[Unreleased]" becomes "[2.0.0] - " and today's date at the same "###" level; with true,
		// every heading is followed by exactly one blank line, so one is inserted before "- closes
		// a hole".
		assertEquals(Arrays.asList("### [2.0.0] - " + LocalDate.now(), "", "the summary of this release", "",
				"#### Fixed", "", "- fixes a bug", "- ", "", "#### Security", "", "- closes a hole"),
				block.finalize("2.0.0", true));
		// With false, blank lines right after headings are removed, but the blank lines between
		// parts stay.
		assertEquals(Arrays.asList("### [2.0.0] - " + LocalDate.now(), "the summary of this release", "",
				"#### Fixed", "- fixes a bug", "- ", "", "#### Security", "- closes a hole"),
				block.finalize("2.0.0", false));
	}
}
