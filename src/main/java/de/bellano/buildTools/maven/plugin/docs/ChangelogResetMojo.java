/*
 * Replaces the changelog with a preamble followed by an empty version block whose heading levels
 * come from the parsed file. The preamble is taken from the file itself if it has a non-blank one,
 * else from the configured preamble, else from a default built from groupId and artifactId;
 * noPreamble skips all three and uses an empty list. The merge gets no content after the new
 * block, so earlier version blocks are not carried over. dryRun writes a preview file instead of
 * overwriting.
 */
package de.bellano.buildTools.maven.plugin.docs;

import de.bellano.buildTools.maven.plugin.internal.ChangelogMerger;
import de.bellano.buildTools.maven.plugin.internal.MarkdownChangelogFile;
import de.bellano.buildTools.maven.plugin.internal.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * Resets changelog file to a preamble followed by an empty version block.
 */
@Mojo(name = "changelog-reset", requiresDependencyResolution = ResolutionScope.COMPILE_PLUS_RUNTIME)
public class ChangelogResetMojo extends DocsBaseMojo {

    /**
     * Is this goal disabled?
     */
    @Parameter(property = "hbtmp.changelog.reset.skip")
    private boolean skipThisGoal;

    /** If given, don't use the original/configured preamble, but start with an empty changelog */
    @Parameter(property = "hbtmp.changelog.reset.noPreamble", defaultValue = "false")
    protected boolean noPreamble;

    /**
     * Returning true lets a changelog with no valid entries still be reset, because
     * DocsBaseMojo.runGoal then skips the entry assertion.
     */
    @Override
    protected boolean isDisabledAtLeastOneEntryRequiredValidation() {
        return true;
    }

    @Override
    boolean isSkipThisGoal() {
        return this.skipThisGoal;
    }

    @Override
    String getSkipPropertyName() {
        return "hbtmp.changelog.reset.skip";
    }

    @Override
    public void runChangelogGoal() throws Exception {
        getLog().debug(this.getClass().getName() + ".runChangelogGoal()...");
        resetLocalChangelogFile();
    }

    private void resetLocalChangelogFile() throws IOException, MojoFailureException {
        getLog().debug(this.getClass().getName() + ".resetLocalChangelogFile()...");

        MarkdownChangelogFile changelogs = new MarkdownChangelogFile(
            changelogFile,
            getSourceEncoding(),
            regExVersionLine
        );

        // Starting with an empty list means that with noPreamble the merge receives an empty,
        // non-null preamble.
        List<String> preamble = new ArrayList<>();
        if (!noPreamble) {
            preamble = changelogs.getLinesBeforeFirstVersionBlock();
            // Trimming surrounding empty lines first makes a preamble consisting only of blank
            // lines count as missing, so it falls through to the configured one.
            preamble = Utils.removeSurroundingEmptyLines(preamble);

            if ((preamble != null) && (!preamble.isEmpty())) {
                getLog().debug("Using original preamble of " + changelogFile.getAbsolutePath());
            } else {
                // this.preamble is the configured parameter, shadowed by the local variable. If it
                // is null or empty, the local keeps the trimmed, empty file preamble and the next
                // check picks the default.
                if ((this.preamble != null) && (!this.preamble.isEmpty())) {
                    preamble = Utils.removeSurroundingEmptyLines(this.preamble);
                }

                if ((preamble != null) && (!preamble.isEmpty())) {
                    getLog().debug("Using preamble from configuration");
                } else {
                    preamble = Utils.getDefaultPreamble(
                        mavenProject.getGroupId(),
                        mavenProject.getArtifactId()
                    );
                    getLog().debug("Using default preamble.");
                }
            }
        }

        // Both heading levels are read from the existing file, so the new empty block uses the
        // levels computed from it rather than fixed ones.
        int headingLevelVersion = Utils.getHeadingLevelVersion(changelogs);
        int headingLevelSection = Utils.getHeadingLevelSection(
            changelogs,
            allowSummaryAsValidSection,
            allowedSections,
            regExValidSectionEntry
        );
        List<String> emptyVersionBlock = Utils.getEmptyVersionBlock(
            allowedSections,
            headingLevelVersion,
            headingLevelSection
        );

        // Only the preamble, the empty block and the separator flag feed the result; nothing else
        // from the parsed file is passed in.
        List<String> resettedChangelogLines = ChangelogMerger.mergeChangelogParts(
            preamble,
            emptyVersionBlock,
            null, // lines for second part
            withSeparator
        );

        File file = changelogFile;
        String msg;
        // For "CHANGELOG.md" the preview is "CHANGELOG.md.preview.changelog-reset.md" in the build
        // directory; the original is left unchanged.
        if (dryRun) {
            file = new File(
                mavenProject.getBuild().getDirectory(),
                changelogFile.getName() + ".preview.changelog-reset.md"
            );
            msg = "Due to dryRun, instead of overwriting the original changelog file," +
                " a preview was written to " + file.getAbsolutePath() + " with the following content:" +
                System.lineSeparator() + StringUtils.join(resettedChangelogLines, System.lineSeparator());
        } else {
            msg = "Changelog file successfully resetted.";
            if (getLog().isDebugEnabled()) {
                msg = msg + " Its content is:" +
                    System.lineSeparator() + StringUtils.join(resettedChangelogLines, System.lineSeparator());
            }
        }

        // The message is logged only after the write has succeeded; missing parent directories are
        // created first.
        writeFileWithCreatingFilePath(file, resettedChangelogLines, getSourceEncoding());
        getLog().info(msg);
    }
}
