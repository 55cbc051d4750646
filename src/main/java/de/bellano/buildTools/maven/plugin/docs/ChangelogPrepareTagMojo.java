/*
 * Rewrites the changelog for an SCM tag: parses the file, derives the release version from the
 * project version, lets ChangelogMerger.prepareChangelogForScmTag build the new lines with the
 * base class's section rules, and writes them. The result replaces the changelog or, in dryRun,
 * goes to a preview file in the build directory. Unlike the analyze and reset goals, this class
 * keeps the base class's at-least-one-entry validation, which runs before runChangelogGoal.
 */
package de.bellano.buildTools.maven.plugin.docs;

import de.bellano.buildTools.maven.plugin.internal.ChangelogMerger;
import de.bellano.buildTools.maven.plugin.internal.MarkdownChangelogFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * Prepares local changelog for tagging.
 *
 * The release version is the project version without the "-SNAPSHOT" suffix.
 */
@Mojo(name = "changelog-prepareTag", requiresDependencyResolution = ResolutionScope.COMPILE_PLUS_RUNTIME)
public class ChangelogPrepareTagMojo extends DocsBaseMojo {

    /**
     * Is this goal disabled?
     */
    @Parameter(property = "hbtmp.changelog.prepareTag.skip")
    private boolean skipThisGoal;

    @Override
    boolean isSkipThisGoal() {
        return this.skipThisGoal;
    }

    @Override
    String getSkipPropertyName() {
        return "hbtmp.changelog.prepareTag.skip";
    }

    @Override
    public void runChangelogGoal() throws Exception {
        getLog().debug(this.getClass().getName() + ".runChangelogGoal()...");
        prepareLocalChangelogFileForTagging();
    }

    private void prepareLocalChangelogFileForTagging() throws IOException, MojoFailureException {
        getLog().debug(this.getClass().getName() + ".prepareLocalChangelogFileForTagging()...");

        MarkdownChangelogFile changelogs = new MarkdownChangelogFile(
            changelogFile,
            getSourceEncoding(),
            regExVersionLine
        );
        getLog().debug("changelog file '" + changelogFile.getAbsolutePath() + "' successfully parsed");

        // removeEnd strips the suffix only at the very end and case-sensitively: "1.2.0-SNAPSHOT"
        // becomes "1.2.0", while "1.2.0" and "1.2.0-snapshot" stay as they are.
        String releaseVersion = StringUtils.removeEnd(mavenProject.getVersion(), "-SNAPSHOT");
        getLog().debug("reelase version is: " + releaseVersion);

        List<String> tagPrepared = ChangelogMerger.prepareChangelogForScmTag(
            changelogs,
            releaseVersion,
            withSeparator,
            allowSummaryAsValidSection,
            allowedSections,
            regExValidSectionEntry,
            emptyLineAfterHeading
        );

        File file = changelogFile;
        String msg;
        // With dryRun the original file is left untouched; for "CHANGELOG.md" the preview is
        // "CHANGELOG.md.preview.changelog-prepareTag.md" in the build directory.
        if (dryRun) {
            file = new File(
                mavenProject.getBuild().getDirectory(),
                changelogFile.getName() + ".preview.changelog-prepareTag.md"
            );
            msg = "Due to dryRun, instead of overwriting the original changelog file," +
                " a preview was written to " + file.getAbsolutePath() + " with the following content:" +
                System.lineSeparator() + StringUtils.join(tagPrepared, System.lineSeparator());
        } else {
            msg = "Changelog file successfully prepared for tagging.";
            // Outside dryRun the full content is appended only at debug level, keeping the info
            // message to one line.
            if (getLog().isDebugEnabled()) {
                msg = msg + " with the following content:" +
                    System.lineSeparator() + StringUtils.join(tagPrepared, System.lineSeparator());
            }
        }

        // Missing parent directories, such as a not yet created build directory, are created
        // first. The message is logged only after the write succeeds.
        writeFileWithCreatingFilePath(file, tagPrepared, getSourceEncoding());
        getLog().info(msg);
    }

}
