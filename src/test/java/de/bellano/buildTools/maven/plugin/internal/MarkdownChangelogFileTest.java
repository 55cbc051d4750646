/*
 * Tests how MarkdownChangelogFile splits a list of lines into the part before the first version
 * line, the first version block and everything after, and when it rejects input.
 */
package de.bellano.buildTools.maven.plugin.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.apache.maven.plugin.MojoFailureException;
import org.junit.jupiter.api.Test;

class MarkdownChangelogFileTest {

	@Test
	void splitsAtTheFirstTwoVersionLines() throws MojoFailureException {
		// An indented "  ## [1.0.0]" still counts as a version line and ends the first block; the
		// start line number 2 is the zero-based index of "## [2.0.0]".
		MarkdownChangelogFile changelog = new MarkdownChangelogFile(Arrays.asList(
				"# Changelog", "", "## [2.0.0] - 2020-02-02", "- second", "  ## [1.0.0]", "- first", "## [0.1.0]"), null);

		assertEquals(Arrays.asList("# Changelog", ""), changelog.getLinesBeforeFirstVersionBlock());
		assertEquals(2, changelog.getLineNrStartFirstVersionBlock());
		assertEquals(Arrays.asList("## [2.0.0] - 2020-02-02", "- second"), changelog.getLinesFirstVersionBlock());
		assertEquals(Arrays.asList("  ## [1.0.0]", "- first", "## [0.1.0]"), changelog.getLinesAfterFirstVersionBlock());
	}

	@Test
	void needsAVersionLineOfTheDefaultPatternWhenThePatternIsBlank() throws MojoFailureException {
		// A pattern of only spaces falls back to the default one, under which neither "# [1.0.0]"
		// nor "###### [0.9.0]" is a version line, so construction fails.
		assertThrows(MojoFailureException.class,
				() -> new MarkdownChangelogFile(Arrays.asList("# [1.0.0]", "text", "###### [0.9.0]"), " "));
		// An empty list fails as well, since it has no version line.
		assertThrows(MojoFailureException.class, () -> new MarkdownChangelogFile(Collections.emptyList(), null));

		// The start at index 1 shows that under the default pattern "##### [0.9.0]" is a version
		// line and "# [1.0.0]" is not.
		MarkdownChangelogFile changelog = new MarkdownChangelogFile(Arrays.asList("# [1.0.0]", "##### [0.9.0]"), "");
		assertEquals(1, changelog.getLineNrStartFirstVersionBlock());
		assertEquals(Collections.emptyList(), changelog.getLinesAfterFirstVersionBlock());
	}
}
