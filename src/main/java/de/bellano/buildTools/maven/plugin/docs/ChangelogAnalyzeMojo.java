/*
 * Parses the changelog file, logs its preamble, first version block and the content after it, then
 * finalizes the first version block against the project version and reports whether its summary
 * and sections are valid. DocsBaseMojo.runGoal calls runChangelogGoal only after its skip and
 * file-exists checks. Parsing and finalizing errors are logged and rethrown. Validity problems are
 * first logged in full, with every section's details, and only then turned into one
 * MojoFailureException, so a single run shows every problem.
 */
package de.bellano.buildTools.maven.plugin.docs;

import de.bellano.buildTools.maven.plugin.internal.MarkdownChangelogFile;
import de.bellano.buildTools.maven.plugin.internal.Section;
import de.bellano.buildTools.maven.plugin.internal.VersionBlock;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * Analyzes existing Changelog file.
 *
 * Logs the parts of the changelog file and the state of its first version block.
 */
@Mojo(name = "changelog-analyze", requiresDependencyResolution = ResolutionScope.COMPILE_PLUS_RUNTIME)
public class ChangelogAnalyzeMojo extends DocsBaseMojo {

    /**
     * Is this goal disabled?
     */
    @Parameter(property = "hbtmp.changelog.analyze.skip")
    private boolean skipThisGoal;

    /**
     * Returning true makes DocsBaseMojo.runGoal skip
     * assertChangelogFileContainsAtLeastOneEntryIfRequired, so a block without valid entries still
     * reaches the detailed report below instead of failing before it.
     */
    @Override
    protected boolean isDisabledAtLeastOneEntryRequiredValidation() {
        // the analysis reports missing valid entries itself
        return true;
    }

    @Override
    boolean isSkipThisGoal() {
        return this.skipThisGoal;
    }

    @Override
    String getSkipPropertyName() {
        return "hbtmp.changelog.analyze.skip";
    }

    @Override
    public void runChangelogGoal() throws Exception {
        // Both listing steps work on this one parsed instance, so the file is read only once per
        // run.
        MarkdownChangelogFile changelogs = readChangelogFile();
        listChangelogParts(changelogs);
        listFinalizedVersionBlockInfos(changelogs);
    }

    private MarkdownChangelogFile readChangelogFile() throws Exception {
        try {
            MarkdownChangelogFile changelogs = new MarkdownChangelogFile(
                changelogFile,
                getSourceEncoding(),
                regExVersionLine
            );
            getLog().info(
                "Changelog file '" + changelogFile.getAbsolutePath() + "' successfully parsed."
            );

            return changelogs;
        } catch (Exception e) {
            // The exception is logged with its file path and then rethrown unchanged, so Maven
            // still fails with the parser's own exception type and cause.
            getLog().error(
                "Unable to successfully parse changelog file '" +
                    changelogFile.getAbsolutePath() + "': " + e.getMessage(),
                e
            );
            throw e;
        }
    }

    private void listChangelogParts(MarkdownChangelogFile changelogs) {
        logLines("Changelog file's preamble is:", changelogs.getLinesBeforeFirstVersionBlock());

        getLog().info(
            "Changelog file's first version block starts at line " +
                "(0 is the first line): " + changelogs.getLineNrStartFirstVersionBlock()
        );
        logLines("Changelog file's first version block lines are:", changelogs.getLinesFirstVersionBlock());

        logLines(
            "Changelog file's content after first version block is:",
            changelogs.getLinesAfterFirstVersionBlock()
        );
    }

    private void listFinalizedVersionBlockInfos(MarkdownChangelogFile changelogs) throws MojoFailureException {

        // The block is built from the first block's lines only, using the same section rules as
        // the base class's entry assertion.
        VersionBlock versionBlock = new VersionBlock(
            changelogs.getLinesFirstVersionBlock(),
            allowSummaryAsValidSection,
            allowedSections,
            regExValidSectionEntry
        );

        List<String> finalizedVersionBlockLines;
        try {
            // If finalizing fails, the error is logged and rethrown here, so none of the summary
            // or section reporting below runs.
            finalizedVersionBlockLines = versionBlock.finalize(
                mavenProject.getVersion(),
                emptyLineAfterHeading
            );
        } catch (MojoFailureException e) {
            getLog().error(
                "Couldn't finalize the changelog file's first version block: " +
                    e.getMessage(),
                e
            );
            throw e;
        }
        logLines("The original changelog file's first version block is:", versionBlock.getLines());
        logLines("The finalized changelog file's first version block is:", finalizedVersionBlockLines);

        // This stays false when no summary is present, so a missing summary on its own never makes
        // the goal fail; only a present but invalid summary does.
        boolean summaryIsInvalid = false;
        final boolean isSummaryPresent = !versionBlock.getFilteredSummaryLines(false).isEmpty();
        if (isSummaryPresent) {
            logLines(
                "The original changelog file's first version block's summary lines are:",
                versionBlock.getSummary()
            );
            if (versionBlock.hasValidSummary()) {
                getLog().info(
                    "The original changelog file's first version block's summary is valid"
                );
            } else {
                summaryIsInvalid = true;
                getLog().error(
                    "The original changelog file's first version block's summary is invalid!"
                );
            }
        } else {
            getLog().info(
                "The original changelog file's first version block doesn't contain a summary."
            );
        }

        final boolean hasValidSection = versionBlock.hasValidSection();
        if (hasValidSection) {
            getLog().info(
                "The changelog file's first version block contains at least one valid section."
            );
        } else {
            getLog().error(
                "The changelog file's first version block doesn't contain a valid section!"
            );
        }

        // Being a LinkedHashMap, the map yields its titles and sections in insertion order, so the
        // joined title list and the per-section details below come out in the same order.
        LinkedHashMap<String, Section> sectionsByTitle = versionBlock.getSectionsByTitle();
        getLog().info(
            "The changelog file's first version block contains the sections: " +
                StringUtils.join(sectionsByTitle.keySet(), ", ") +
                "; see following lines for details...:"
        );
        for (Section section : sectionsByTitle.values()) {
            String msg = "Section " + section.getTitle() +
                (section.hasValidEntry() ? " has" : " doesn't have") + " valid entries; " +
                "its lines are:";
            logLines(msg, section.getLines());
        }

        // fail if the summary is invalid or there is no valid section
        if ((!summaryIsInvalid) && hasValidSection) {
            return;
        }

        // Thrown only after all sections were logged, so the ERROR lines it points to are already
        // in the output.
        throw new MojoFailureException(
            "The changelog file '" + changelogFile.getAbsolutePath() + "' is not compatible; " +
                "see ERROR logs above for details."
        );
    }

    /**
     * Each call produces a single info message, the header followed by the lines, all joined with
     * the platform line separator; an empty list yields just the header and one trailing
     * separator.
     */
    private void logLines(String msg, List<String> lines) {
        getLog().info(
            msg +
                System.lineSeparator() +
                StringUtils.join(lines, System.lineSeparator())
        );
    }
}
