/*
 * Runs the site-prepare goal, which rebuilds site inputs in a fixed order: the cumulative
 * changelog, the versions page, the signature-verification howto and the site descriptor. Only the
 * changelog step depends on the changelog file existing; the other three always run unless the
 * goal is skipped. Each step builds its lines with Utils or ChangelogMerger, then writes them as
 * UTF-8. When dryRun is set, the output goes to a preview file in the build directory named after
 * the target file, and the log shows the full content. Otherwise the real target file is written,
 * and the full content is logged only at debug level.
 */
package de.bellano.buildTools.maven.plugin.docs;

import de.bellano.buildTools.maven.plugin.internal.ChangelogMerger;
import de.bellano.buildTools.maven.plugin.internal.MarkdownChangelogFile;
import de.bellano.buildTools.maven.plugin.internal.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * Looks up the preformatted release notes of the project's development cycle, merges them together with previously
 * collected release notes of finished development cycles and creates version pages for the project's site.
 */
@Mojo(name = "site-prepare", requiresDependencyResolution = ResolutionScope.COMPILE_PLUS_RUNTIME)
public class SitePrepareMojo extends DocsBaseMojo {

	/**
	 * If set to true this goal will be skipped.
	 */
	@Parameter(property = "hbtmp.site.prepare.skip")
	private boolean skipThisGoal;

	/**
	 * The complete changelogs file containing all changelogs from all past released projects versions.
	 */
	@Parameter(property = "hbtmp.changelogFile.complete", defaultValue = "${project.basedir}/src/site/markdown/CHANGELOG.md")
	protected File completeChangelogsFile;

	/**
	 * The version file containing all released versions of the project.
	 */
	@Parameter(property = "hbtmp.versionsFile", defaultValue = "${project.basedir}/src/site/markdown/VERSIONS.md")
	protected File versionsFile;

	/**
	 * A markdown file that lists the steps required for the verification of the release artifact's signature.
	 * It will not be generated if no GPG keyname is available.
	 */
	@Parameter(property = "hbtmp.howtoSignatureVerificationFile", defaultValue = "${project.basedir}/src/site/markdown/GPG.md")
	protected File howtoSignatureVerificationFile;

	/**
	 * If set to true the generation of {@link #howtoSignatureVerificationFile} will be skipped.
	 */
	@Parameter(property = "hbtmp.skipHowtoSignatureVerificationFile", defaultValue = "false")
	protected boolean skipHowtoSignatureVerificationFile;

	/**
	 * Optional: The keyname of your GPG key that will be used to sign artifacts of the project. If this is not
	 * specified the goal will try to find it by other means (like Maven property 'gpg.keyname').
	 */
	@Parameter(property = "hbtmp.keyname")
	protected String gpgKeyname;

	/**
	 * Backs the inherited skip check with the value from property hbtmp.site.prepare.skip.
	 */
	@Override
	boolean isSkipThisGoal() {
		return skipThisGoal;
	}

	/**
	 * Must match the property name on skipThisGoal so skip messages name the right switch.
	 */
	@Override
	String getSkipPropertyName() {
		return "hbtmp.site.prepare.skip";
	}

	@Override
	public void runGoal() throws Exception {
		getLog().debug(this.getClass().getName() + ".runGoal()...");

		// When the inherited check reports a skip, nothing is read or written.
		if (warnIfSkipThisGoal()) {
			return;
		}

		// A missing changelog file either only skips the changelog merge, or fails the build
		// before any file is written, depending on allowMissingChangelogFile.
		if (!changelogFile.exists()) {
			if (allowMissingChangelogFile) {
				getLog().info("Changelog file '" + changelogFile.getName() + "' is not available; skipping further changelog handling in '" + getGoalName() + "'");
			} else {
				throw new MojoFailureException("Changelog file '" + changelogFile.getName() + "' is mandatory but not available.");
			}
		} else {
			// The at-least-one-entry validation runs only when not disabled, and always before the
			// merge, so an invalid changelog stops the goal before the complete changelog is
			// touched.
			if (isDisabledAtLeastOneEntryRequiredValidation()) {
				getLog().debug("atLeastOneEntryRequired-validation is programmatically disabled for this goal.");
			} else {
				assertChangelogFileContainsAtLeastOneEntryIfRequired();
			}
			transferChangelogs();
		}

		// These three steps run even when the changelog merge was skipped.
		updateVersionsPage();

		handleHowtoSignatureVerificationFile();

		createSiteDescriptorFile();
	}

	/**
	 * This goal does all its work in runGoal, so reaching this method throws.
	 */
	@Override
	public void runChangelogGoal() throws Exception {
		throw new Exception("Coding error: this method must never be called.");
	}

	private void transferChangelogs() throws MojoFailureException, IOException {
		getLog().debug("Updating project's overall changelogs file: " + completeChangelogsFile.getAbsolutePath());

		// The cumulative file is always read and written as UTF-8, while the per-cycle changelog
		// is read with the project's source encoding.
		Charset destEncoding = StandardCharsets.UTF_8;
		MarkdownChangelogFile srcChangelogs = new MarkdownChangelogFile(changelogFile, getSourceEncoding(), regExVersionLine);
		// A cumulative file that does not exist yet is passed to the merger as null.
		MarkdownChangelogFile destChangelogs = completeChangelogsFile.exists() ? new MarkdownChangelogFile(completeChangelogsFile, destEncoding, regExVersionLine)
				: null;
		List<String> customDefaultPreamble = null;
		// A null or empty preamble leaves customDefaultPreamble null; otherwise leading and
		// trailing empty lines are trimmed first.
		if (preamble != null && !preamble.isEmpty()) {
			customDefaultPreamble = Utils.removeSurroundingEmptyLines(preamble);
		}

		String targetVersion = mavenProject.getVersion();
		getLog().debug("target version of finalized version block is: " + targetVersion);

		if (destChangelogs != null) {
			// Dots are turned into character classes, so version 1.2.3 gives
			// "[#]+\s+\[1[.]2[.]3].*", which matches a heading such as "## [1.2.3] ..." but not
			// "## [1x2x3]".
			String regExTargetVersion = "[#]+\\s+\\[" + targetVersion.replace(".", "[.]") + "].*";
			// Refuses to merge a version that is already recorded, so running the goal twice for
			// one version fails instead of duplicating the block; the check runs before anything
			// is written.
			if (destChangelogs.getLines().stream().anyMatch(s -> s.matches(regExTargetVersion))) {
				throw new MojoFailureException(
						"completeChangelogsFile (" + completeChangelogsFile.toString() + ") already contains a VersionBlock for " + targetVersion);
			}
		}

		List<String> mergedLines = ChangelogMerger.mergeChangelogs(srcChangelogs, destChangelogs, customDefaultPreamble, mavenProject.getGroupId(),
				mavenProject.getArtifactId(), targetVersion, withSeparator, allowSummaryAsValidSection, allowedSections, regExValidSectionEntry, emptyLineAfterHeading);

		File targetFile = completeChangelogsFile;
		String msg = null;
		if (dryRun) {
			// For example, CHANGELOG.md gets the preview path <build
			// dir>/CHANGELOG.md.preview.site-prepare.md, and the real file stays unchanged.
			targetFile = new File(mavenProject.getBuild().getDirectory(), completeChangelogsFile.getName() + ".preview.site-prepare.md");
			msg = "Current development cycle's changelogs are now part of complete changelogs; due to dryRun only in preview file: " + targetFile.getAbsolutePath()
					+ " with the following content:" + System.lineSeparator() + StringUtils.join(mergedLines, System.lineSeparator());
		} else {
			msg = "Current development cycle's changelogs are now part of complete changelogs in " + targetFile.getAbsolutePath();

			if (getLog().isDebugEnabled()) {
				msg += " with the following content:" + System.lineSeparator() + StringUtils.join(mergedLines, System.lineSeparator());

			}
		}
		// The message is logged only after the write returns, so a failed write throws without
		// reporting success.
		writeFileWithCreatingFilePath(targetFile, mergedLines, destEncoding);
		getLog().info(msg);
	}

	private void updateVersionsPage() throws IOException {
		// Stays null when the file is absent, so the comparison below always sees a change and the
		// file gets created.
		List<String> existingLines = null;
		if (versionsFile.exists()) {
			existingLines = Files.readAllLines(versionsFile.toPath(), StandardCharsets.UTF_8);
			getLog().debug("Existing versionsFile '" + versionsFile.getAbsolutePath() + "' has the following content:" + System.lineSeparator()
					+ StringUtils.join(existingLines, System.lineSeparator()));
		} else {
			getLog().debug("versionsFile '" + versionsFile.getAbsolutePath() + "' doesn't exist yet.");
		}
		// The same pattern is later passed to the site descriptor, so the versions page and the
		// descriptor refer to the same version label.
		String versionPattern = Utils.getSiteVersionPattern(mavenProject.getVersion());
		List<String> newLines = Utils.updateVersionsFile(existingLines, versionPattern);
		getLog().debug(
				"versionsFile '" + versionsFile.getAbsolutePath() + "' will have the following new content:" + System.lineSeparator() + StringUtils.join(newLines, System.lineSeparator()));

		// Equal contents skip the write entirely, including the dryRun preview, and only log that
		// no change is needed.
		if (!newLines.equals(existingLines)) {
			File targetFile = versionsFile;
			String msg = null;
			if (dryRun) {
				targetFile = new File(mavenProject.getBuild().getDirectory(), versionsFile.getName() + ".preview.site-prepare.md");
				msg = "Due to dryRun, instead of overwriting the original versionsFile, a preview was written to " + targetFile.getAbsolutePath() + " with the following content:"
						+ System.lineSeparator() + StringUtils.join(newLines, System.lineSeparator());
			} else {
				// Existence is checked before the write, so the message tells a first-time write
				// apart from an overwrite.
				msg = "versionsFile '" + versionsFile.getAbsolutePath() + "' successfully " + (targetFile.exists() ? "overwritten" : "written");
				if (getLog().isDebugEnabled()) {
					msg += " with the following content:" + System.lineSeparator() + StringUtils.join(newLines, System.lineSeparator());
				} else {
					msg += ".";
				}
			}
			writeFileWithCreatingFilePath(targetFile, newLines, StandardCharsets.UTF_8);
			getLog().info(msg);
		} else {
			getLog().info("No change is required for versionsFile '" + versionsFile.getAbsolutePath() + "'");
		}
	}

	private void handleHowtoSignatureVerificationFile() throws IOException {
		// A non-blank gpgKeyname wins; a blank or null one falls back to the project property
		// gpg.keyname.
		String keyId = StringUtils.defaultIfBlank(gpgKeyname, mavenProject.getProperties().getProperty("gpg.keyname"));
		// Without a key name the howto is never generated, even when
		// skipHowtoSignatureVerificationFile is false.
		if (StringUtils.isBlank(keyId)) {
			String msg = "Skipping creation of howtoSignatureVerificationFile "
					+ (howtoSignatureVerificationFile == null ? "" : "'" + howtoSignatureVerificationFile.getAbsolutePath() + "' ")
					+ "because neither Maven property 'gpg.keyname' nor goal parameter 'gpgKeyname' is defined.";
			getLog().info(msg);
		} else if (skipHowtoSignatureVerificationFile) {
			String msg = "Skipping creation of howtoSignatureVerificationFile "
					+ (howtoSignatureVerificationFile == null ? "" : "'" + howtoSignatureVerificationFile.getAbsolutePath() + "' ")
					+ "because goal parameter 'skipHowtoSignatureVerificationFile' is set to true.";
			getLog().info(msg);
		} else {
			// The artifact name is the final name joined with the packaging, for example finalName
			// demo-1.0 and packaging jar give "demo-1.0.jar".
			List<String> lines = Utils.getHowtoSignatureVerificationFileContent(
					mavenProject.getBuild().getFinalName() + "." + mavenProject.getPackaging(), keyId);

			File targetFile = howtoSignatureVerificationFile;
			String msg = null;
			if (dryRun) {
				targetFile = new File(mavenProject.getBuild().getDirectory(), howtoSignatureVerificationFile.getName() + ".preview.site-prepare.md");
				msg = "Due to dryRun, instead of writing the original howtoSignatureVerificationFile, a preview was written to " + targetFile.getAbsolutePath()
						+ " with the following content:" + System.lineSeparator() + StringUtils.join(lines, System.lineSeparator());
			} else {
				msg = "howtoSignatureVerificationFile '" + howtoSignatureVerificationFile.getAbsolutePath() + "' successfully " + (targetFile.exists() ? "overwritten" : "written");
				if (getLog().isDebugEnabled()) {
					msg += " with the following content:" + System.lineSeparator() + StringUtils.join(lines, System.lineSeparator());
				} else {
					msg += ".";
				}
			}
			writeFileWithCreatingFilePath(targetFile, lines, StandardCharsets.UTF_8);
			getLog().info(msg);
		}
	}

	/**
	 * Runs on every invocation and always writes, with no comparison against the existing
	 * descriptor.
	 */
	private void createSiteDescriptorFile() throws IOException {
		List<String> lines = Utils.getSiteDescriptorContent(Utils.getSiteVersionPattern(mavenProject.getVersion()));

		// The descriptor location is fixed relative to the project base directory rather than
		// configurable.
		File targetFile = new File(mavenProject.getBasedir(), "src/site/site_en.xml");
		String msg = null;
		if (dryRun) {
			// The preview keeps an .xml suffix, unlike the markdown previews, and its name does
			// not depend on the real file's name.
			targetFile = new File(mavenProject.getBuild().getDirectory(), "site_en.xml.preview.site-prepare.xml");
			msg = "Due to dryRun, instead of writing the original site descriptor file (src/site/site_en.xml), a preview was written to " + targetFile.getAbsolutePath()
					+ " with the following content:" + System.lineSeparator() + StringUtils.join(lines, System.lineSeparator());
		} else {
			msg = "Site descriptor file '" + targetFile.getAbsolutePath() + "' successfully " + (targetFile.exists() ? "overwritten" : "written");
			if (getLog().isDebugEnabled()) {
				msg += " with the following content:" + System.lineSeparator() + StringUtils.join(lines, System.lineSeparator());
			} else {
				msg += ".";
			}
		}
		writeFileWithCreatingFilePath(targetFile, lines, StandardCharsets.UTF_8);
		getLog().info(msg);
	}
}
