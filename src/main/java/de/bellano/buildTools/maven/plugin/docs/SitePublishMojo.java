package de.bellano.buildTools.maven.plugin.docs;

import static org.twdata.maven.mojoexecutor.MojoExecutor.element;
import static org.twdata.maven.mojoexecutor.MojoExecutor.name;

import de.bellano.buildTools.maven.plugin.base.BuildToolsBaseMojo;
import de.bellano.buildTools.maven.plugin.base.WithScmAccess;
import de.bellano.buildTools.maven.plugin.internal.PluginGoal;
import de.bellano.buildTools.maven.plugin.internal.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.twdata.maven.mojoexecutor.MojoExecutor.Element;

@Mojo(name = "site-publish", requiresDependencyResolution = ResolutionScope.COMPILE_PLUS_RUNTIME)
public class SitePublishMojo extends BuildToolsBaseMojo implements WithScmAccess {
	/**
	 * If set to true this goal will be skipped.
	 */
	@Parameter(property = "hbtmp.site.publish.skip")
	private boolean skipThisGoal;

	/**
	 * If set to true this goal will create the index.html-file in the docs branch's sub directory to forward visitors
	 * to the new site. If false this redirect will remain absent.
	 * 
	 * Note: Some sub projects don't need this redirection because they are sub-sites of their parent site. Their parent
	 * site already has a redirection page.
	 */
	@Parameter(property = "hbtmp.site.publish.updateIndexHtml", defaultValue = "true")
	private boolean updateIndexHtml;

	/**
	 * The name of the directory where the docs branch will be checked out to; this path is relative to
	 * mavenProject.build.directory.
	 */
	@Parameter(property = "hbtmp.site.publish.docsBranchCheckoutDirName", defaultValue = "docsBranch")
	private String docsBranchCheckoutDirName;

	/**
	 * The URL to the project's developerConnection. This will normally be the SCM-repository, from which the site will
	 * be transferred from.
	 */
	@Parameter(property = "hbtmp.site.publish.developerConnectionUrl", required = true)
	private String developerConnectionUrl;

	/**
	 * Specify the docs branch of your GitHub repository of your project.
	 */
	@Parameter(property = "hbtmp.site.publish.docsBranch", required = true)
	private String docsBranch;

	/**
	 * Specify the sub directory where to publish your documentation in the GitHub pages repository.
	 */
	@Parameter(property = "hbtmp.site.publish.subDir")
	private String subDir;

	/**
	 * Username to use for SCM access; in most cases this will be your GitHub username. The value will be taken from
	 * parameter scmUsername if set or else from the system property hbtmp.scmUsername. It is supposed to be set via
	 * -DoptionName=value on the command-line.
	 */
	@Parameter(property = "hbtmp.scmUsername")
	private String scmUsername;

	/**
	 * Password to use for SCM access; in most cases this will be your access token or PAT from GitHub. The value will
	 * be taken from parameter scmPassword if set or else from the system property hbtmp.scmPassword. It is supposed to
	 * be set via -DoptionName=value on the command-line.
	 */
	@Parameter(property = "hbtmp.scmPassword")
	private String scmPassword;

	@Override
	public String getScmUsername() {
		return scmUsername;
	}

	@Override
	public String getScmPassword() {
		return scmPassword;
	}

	@Override
	public void runGoal() throws Exception {
		getLog().debug(this.getClass().getName() + ".runGoal()...");

		if (skipThisGoal) {
			// Only tells the warning apart: a system property of "true" is reported as the source,
			// otherwise the pom.xml is named.
			boolean disabledViaSystemProperty = "true".equalsIgnoreCase(System.getProperty("hbtmp.site.publish.skip"));
			getLog().warn("Goal " + getGoalName() + " disabled via " + (disabledViaSystemProperty ? "system property" : "pom.xml") + " configuration.");
			return;
		}
		// Only the directory target/site is checked.
		if (!siteAvailable()) {
			String msg = "No Maven site (neither a directory nor a site-jar is available. Cannot publish site!";
			getLog().error(msg);
			throw new MojoFailureException(msg);
		}

		// The target version to publish:
		String versionPattern = Utils.getSiteVersionPattern(mavenProject.getVersion());

		// The checkout must come first because writeSite and writeIndexHtml write into the
		// checkout directory.
		checkoutDocsBranch();
		getLog().info("The version pattern for site-publishing is: " + versionPattern);

		writeSite(versionPattern);

		// Only writeIndexHtml can turn this to false, when the existing forwarding page already
		// matches.
		boolean indexHtmlUpdated = true;
		if (updateIndexHtml) {
			indexHtmlUpdated = writeIndexHtml();
		}

		publishDocs(versionPattern, indexHtmlUpdated);
	}

	@SuppressWarnings("deprecation")
	private void checkoutDocsBranch() throws MojoExecutionException {
		getLog().debug(this.getClass().getName() + ".checkoutSitesBranch()...");

		Element[] pluginGoalConfiguration = {
				element(name("checkoutDirectory"), "${project.build.directory}/" + docsBranchCheckoutDirName),
				element(name("connectionType"), "developerConnection"),
				element(name("scmVersion"), docsBranch),
				element(name("scmVersionType"), "branch"),
				element(name("developerConnectionUrl"), developerConnectionUrl),

		};
		executeOtherPluginGoal(PluginGoal.SCM_CHECKOUT, pluginGoalConfiguration, false);
	}

	private void writeSite(String versionPattern) throws IOException, MojoFailureException {
		getLog().debug(this.getClass().getName() + ".writeSite()...");

		// A null subDir becomes "", so the version directory lands directly in the checkout
		// directory.
		File docsBranchSubDir = new File(getDocsBranchCheckoutDir(), StringUtils.defaultString(subDir));
		File versionSiteDir = new File(docsBranchSubDir, versionPattern);
		// An existing version directory is removed completely, itself included. The copy below
		// then recreates it, so no stale files of a previous publish of the same version survive.
		if (versionSiteDir.exists()) {
			if (!versionSiteDir.isDirectory()) {
				throw new MojoFailureException("Not a directory: " + versionSiteDir.getAbsolutePath());
			}
			getLog().info("Deleting old site: " + versionSiteDir.getAbsolutePath());
			Files.walkFileTree(versionSiteDir.toPath(), new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					Files.delete(file);
					getLog().debug("Deleted file: " + file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
					// A non-null exception means the directory could not be fully listed.
					// Rethrowing aborts the walk instead of deleting a non-empty directory.
					if (e == null) {
						Files.delete(dir);
						getLog().debug("Deleted directory: " + dir);
						return FileVisitResult.CONTINUE;
					} else {
						throw e;
					}
				}
			});
		} else {
			// The parent directories must exist, so that copying the site root below can create or
			// reuse the version directory.
			Files.createDirectories(versionSiteDir.toPath());
		}

		final Path localSitePath = getSiteDir().toPath();
		final Path publicSitePath = versionSiteDir.toPath();

		getLog().info("Copying " + localSitePath.toFile().getAbsolutePath() + " to " + publicSitePath.toFile().getAbsolutePath() + " ...");

		Files.walkFileTree(localSitePath, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				Path targetdir = publicSitePath.resolve(localSitePath.relativize(dir));
				try {
					// Copying a directory creates only an empty directory; its contents come from
					// visitFile.
					Files.copy(dir, targetdir);
					getLog().debug("Created directory: " + targetdir);
				} catch (FileAlreadyExistsException e) {
					if (!Files.isDirectory(targetdir)) {
						throw e;
					}
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				// There is no replace option, so this relies on the target tree having been
				// emptied or newly created above.
				Files.copy(file, publicSitePath.resolve(localSitePath.relativize(file)));
				getLog().debug("Copied file: " + file);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	private boolean writeIndexHtml() throws IOException {
		Path filePath = Paths.get(getDocsBranchCheckoutDir().getAbsolutePath(), StringUtils.defaultString(subDir), "index.html");
		Charset fileEncoding = StandardCharsets.UTF_8;

		List<String> forwardingPageLines = Utils.getForwardingPage(mavenProject.getArtifactId(), Utils.getSiteVersionPattern(mavenProject.getVersion()));

		boolean mustWriteFile = true;
		if (filePath.toFile().exists()) {
			List<String> existingLines = Files.readAllLines(filePath, fileEncoding);
			// Compared line by line. An unchanged page is not rewritten, and false keeps it out of
			// the SCM add.
			if (existingLines.equals(forwardingPageLines)) {
				// No need to write if forwarding page has not changed.
				mustWriteFile = false;
			}
		}

		if (mustWriteFile) {
			Files.write(filePath, forwardingPageLines, fileEncoding);
		}

		return mustWriteFile;
	}

	@SuppressWarnings("deprecation")
	private void publishDocs(String versionPattern, boolean indexHtmlUpdated) throws MojoExecutionException {
		getLog().debug(this.getClass().getName() + ".publishDocs()");

		File docsBranchCheckoutDir = getDocsBranchCheckoutDir();
		List<String> includes = new ArrayList<String>();
		if (indexHtmlUpdated) {
			includes.add(StringUtils.defaultIfBlank(subDir, ".") + "/index.html");
		}
		// With blank subDir and pattern "1.0" the includes become "index.html" and "1.0/". With
		// subDir "api" they become "api/index.html" and "api/1.0/".
		includes.add(StringUtils.defaultIfBlank(subDir, ".") + "/" + versionPattern + "/");

		// Strips the "./" prefix that a blank subDir produces.
		includes = includes.stream().map(s -> StringUtils.removeStart(s, "./")).collect(Collectors.toList());

		Element[] pluginGoalConfigurationAdd = {
				element(name("basedir"), docsBranchCheckoutDir.getAbsolutePath()),
				element(name("includes"), StringUtils.join(includes, ","))
		};
		executeOtherPluginGoal(PluginGoal.SCM_ADD, pluginGoalConfigurationAdd, true);

		String commitMsg = "Docs for version ${project.version}";
		Element[] pluginGoalConfigurationCheckin = {
				element(name("basedir"), docsBranchCheckoutDir.getAbsolutePath()),
				element(name("message"), commitMsg),
				element(name("connectionType"), "developerConnection"),
				element(name("developerConnectionUrl"), developerConnectionUrl)
		};
		executeOtherPluginGoal(PluginGoal.SCM_CHECKIN, pluginGoalConfigurationCheckin, true);
	}

	private boolean siteAvailable() {
		File siteDir = getSiteDir();
		if (!siteDir.exists() || !siteDir.isDirectory()) {
			getLog().debug("Maven site doesn't exist as directory.");
		} else {
			getLog().debug("Maven site exists as directory.");
			return true;
		}
		return false;
	}

	private File getSiteDir() {
		File dir = new File(mavenProject.getBuild().getDirectory(), "site");
		getLog().debug("siteDir: " + dir.getAbsolutePath());
		return dir;
	}

	private File getDocsBranchCheckoutDir() {
		File dir = new File(mavenProject.getBuild().getDirectory(), docsBranchCheckoutDirName);
		getLog().debug("docsBranchCheckoutDirName: " + dir.getAbsolutePath());
		return dir;
	}
}
