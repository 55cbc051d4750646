package de.bellano.buildTools.maven.plugin.docs;

import de.bellano.buildTools.maven.plugin.base.BuildToolsBaseMojo;
import de.bellano.buildTools.maven.plugin.internal.MarkdownChangelogFile;
import de.bellano.buildTools.maven.plugin.internal.VersionBlock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Base class for changelog-related goals.
 */
public abstract class DocsBaseMojo extends BuildToolsBaseMojo {

    /** Changelog file to validate */
    @Parameter(property = "hbtmp.changelogFile.current", defaultValue = "CHANGELOG.md")
    protected File changelogFile;
    /**
     * If given, do not fail if no changelog file is available.
     *
     * The goal then prints an info message and is skipped.
     */
    @Parameter(property = "hbtmp.allowMissingChangelogFile", defaultValue = "false")
    protected boolean allowMissingChangelogFile;
    /**
     * Validate that the changelog file's first version block contains at least one valid entry.
     *
     * Goals may disable this validation programmatically.
     */
    @Parameter(property = "hbtmp.changelog.atLeastOneEntryRequired", defaultValue = "true")
    protected boolean atLeastOneEntryRequired;
    /**
     * If given, a separator is used when merging changelog parts.
     */
    @Parameter(property = "hbtmp.changelog.withSeparator", defaultValue = "true")
    protected boolean withSeparator;
    /**
     * If given, add an empty line after headings when finalizing a version block.
     */
    @Parameter(property = "hbtmp.changelog.emptyLineAfterHeading", defaultValue = "false")
    protected boolean emptyLineAfterHeading;
    /**
     * RegEx which must match to a version line in `CHANGELOG.md`.
     *
     * First group must be the `#` chars, optionally followed by a space.
     * Second group must be the version.
     */
    @Parameter(property = "hbtmp.changelog.regExVersionLine", defaultValue = "^([#]{2,5})\\s*\\[(\\S+)].*$")
    protected String regExVersionLine;
    /**
     * Section names which are allowed in the changelog file.
     *
     * Format is a comma delimited list.
     */
    @Parameter(
        property = "hbtmp.changelog.allowedSections",
        defaultValue = "Added, Changed, Deprecated, Removed, Fixed, Security, Known issues"
    )
    protected String allowedSections;
    /**
     * RegEx which an entry in the changelog file in a section must match to be valid.
     *
     * By default an entry must contain a descriptive text of at least 10 chars.
     */
    @Parameter(
        property = "hbtmp.changelog.regExValidSectionEntry",
        defaultValue = "\\s*[^#].*[- ,a-zA-Z0-9äöüÄÖÜß`]{10,}.*"
    )
    protected String regExValidSectionEntry;
    /**
     * If given, a summary counts as a valid section.
     */
    @Parameter(property = "hbtmp.changelog.allowSummaryAsValidSection", defaultValue = "false")
    protected boolean allowSummaryAsValidSection;
    /**
     * Preamble to use in goal `changelog-reset` in case no original preamble existed.
     */
    @Parameter
    protected List<String> preamble;

    /**
     * Subclasses return true to skip the entry check in runGoal whatever atLeastOneEntryRequired
     * says.
     */
    protected boolean isDisabledAtLeastOneEntryRequiredValidation() {
        return false;
    }

    /**
     * Order: skip flag, then file existence, then entry check, then the concrete goal. Any earlier
     * step can end the run before runChangelogGoal.
     */
    @Override
    public void runGoal() throws Exception {
        getLog().debug(this.getClass().getName() + ".runGoal()...");

        if (warnIfSkipThisGoal()) {
            return;
        }

        // validate that changelog file is available
        // validate that changelog file's first version block contains at least one valid entry
        if (!changelogFile.exists()) {
            // With allowMissingChangelogFile a missing file ends the run quietly without calling
            // runChangelogGoal; otherwise it fails.
            if (allowMissingChangelogFile) {
                getLog().info(
                    "Changelog file '" + changelogFile.getName() +
                        "' is not available; skipping execution of goal '" + getGoalName() + "'"
                );
                return;
            }

            throw new MojoFailureException(
                "Changelog file '" + changelogFile.getName() +
                    "' is mandatory but not available."
            );
        }

        if (isDisabledAtLeastOneEntryRequiredValidation()) {
            getLog().debug("atLeastOneEntryRequired-validation is programmatically disabled for this goal.");
        } else {
            assertChangelogFileContainsAtLeastOneEntryIfRequired();
        }

        runChangelogGoal();
    }

    /**
     * Logs a warning naming where the goal was disabled, if this goal's own skip flag is set.
     *
     * @return true if the goal is to be skipped
     */
    protected boolean warnIfSkipThisGoal() {
        if (isSkipThisGoal()) {
            // the goal was disabled via this.skipThisGoal
            final boolean disabledViaSystemProperty = ("true".equalsIgnoreCase(
                System.getProperty(getSkipPropertyName()))
            );
            getLog().warn(
                "Goal " + getGoalName() + " disabled via " +
                    (disabledViaSystemProperty ? "system property" : "pom.xml") +
                    " configuration."
            );
            return true;
        }
        return false;
    }

    abstract boolean isSkipThisGoal();

    abstract String getSkipPropertyName();

    /**
     * Run concrete goal.
     */
    public abstract void runChangelogGoal() throws Exception;

    /**
     * Parses the file on its own, apart from any parsing the goal does later. Fails when the first
     * version block has no valid section; with allowSummaryAsValidSection a valid summary also
     * counts.
     */
    protected void assertChangelogFileContainsAtLeastOneEntryIfRequired()
        throws IOException, MojoFailureException {
        if (atLeastOneEntryRequired) {
            getLog().info(
                "Asserting that the changelog file '" + changelogFile.getAbsolutePath() +
                    "' contains at least one valid entry..."
            );
            MarkdownChangelogFile changelogs = new MarkdownChangelogFile(
                changelogFile,
                getSourceEncoding(),
                regExVersionLine
            );
            VersionBlock versionBlock = new VersionBlock(
                changelogs.getLinesFirstVersionBlock(),
                allowSummaryAsValidSection,
                allowedSections,
                regExValidSectionEntry
            );
            if (! versionBlock.hasValidSection()) {
                throw new MojoFailureException(
                    "Changelog file '" + changelogFile.getName() + "' requires at least one valid entry!"
                );
            }
            getLog().info("Changelog's version block contains at least one valid entry.");
        } else {
            getLog().info(
                "Asserting that the changelog file '" + changelogFile.getAbsolutePath() +
                    "' contains at least one valid entry is disabled via atLeastOneEntryRequired configuration " +
                    "parameter."
            );
        }
    }

    protected void writeFileWithCreatingFilePath(File file, List<String> lines, Charset encoding) throws IOException {
        // Creates missing parent directories, e.g. the build directory for dryRun previews, before
        // writing.
        if (!file.getParentFile().exists()) {
            Files.createDirectories(file.getParentFile().toPath());
            getLog().debug("Created missing directories in path: " + file.getParentFile().getAbsolutePath());
        }

        // With no open options the file is created or truncated, and each line ends with the
        // platform line separator.
        Files.write(file.toPath(), lines, encoding);
        getLog().debug("File written: " + file.getAbsolutePath());
    }
}
