/*
 * Writes checksum files for the project's POM and for each main or attached artifact file, then
 * registers them as extra artifacts so install and deploy pick them up. runGoal first makes sure
 * the project's file is pom.xml in the base directory, hashes it and then every artifact file
 * through createChecksumFiles, collecting AttachFile records. It attaches those records only at
 * the end, so nothing is attached if any artifact fails. createChecksumFiles reads a file once,
 * writes one file per algorithm and returns them keyed by extension.
 */
package de.bellano.buildTools.maven.plugin.checksum;

import de.bellano.buildTools.maven.plugin.base.BuildToolsBaseMojo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * Creates checksum files for the project's POM and all its artifacts and
 * attaches them to the project's artifacts to be installed/deployed.
 */
@Mojo(name = "checksum-createFiles",
        requiresDependencyResolution = ResolutionScope.COMPILE_PLUS_RUNTIME)
public class ChecksumCreateFilesMojo extends BuildToolsBaseMojo {

    /**
     * Separate from the inherited skip flag, which execute already checks before runGoal is
     * called.
     */
    @Parameter(property = "hbtmp.checksum.createFiles.skip")
    private boolean skipThisGoal;

    /**
     * Each name goes to MessageDigest.getInstance, so an unknown one throws
     * NoSuchAlgorithmException, which execute wraps into a MojoFailureException. The name,
     * lowercased with hyphens removed, becomes the file extension: "SHA-1" gives "sha1", "MD5"
     * gives "md5".
     */
    @Parameter(
            property = "hbtmp.checksum.createFiles.algorithms",
            defaultValue = "MD5,SHA-1")
    private String[] algorithms;

    /**
     * When true, each checksum file holds the hex digest, two spaces and the destination file name
     * instead of the digest alone.
     */
    @Parameter(
            property = "hbtmp.checksum.createFiles.includeFileName",
            defaultValue = "false")
    private boolean includeFileName;

    /**
     * Matched against the end of the destination name after a dot, so "asc" skips "app.jar.asc".
     */
    @Parameter(
            property = "hbtmp.checksum.createFiles.exclude.fileExtensions",
            defaultValue = "asc")
    private String[] excludeFileExtensions;

    @Override
    public void runGoal() throws Exception {
        this.getLog().debug(this.getClass().getName() + ".runGoal()...");

        if (skipThisGoal) {
            // Only picks the wording of the warning; skipThisGoal itself already holds the
            // combined value.
            final boolean disabledViaSystemProperty = "true".equalsIgnoreCase(System.getProperty("hbtmp.checksum.createFiles.skip"));
            this.getLog().warn("Goal " + this.getGoalName() + " disabled via " + (disabledViaSystemProperty ? "system property" : "pom.xml") + " configuration.");
            return;
        }

        List<AttachFile> attachFiles = new ArrayList<>();

        // checksums for all artifacts in this pom.xml

        // should only happen the first time, when the original POM file is still in project base directory
        File dest = new File(mavenProject.getBuild().getDirectory(), mavenProject.getBuild().getFinalName() + ".pom");
        File pom = mavenProject.getFile();
        File expected = new File(mavenProject.getBasedir(), "pom.xml");
        // Any other project file, or none, fails the goal instead of hashing a POM from an
        // unexpected place.
        if (pom != null && pom.equals(expected)) {
            // The POM is read from the base directory, but the outputs are named after dest, e.g.
            // target/app-1.0.pom.md5. The build directory must already exist, since Files.write
            // does not create parent directories.
            Map<String, File> checksumFiles = createChecksumFiles(pom, dest, algorithms);
            checksumFiles.forEach((checksumFileExtension, checksumFile) -> {
                // Gives types such as "pom.md5" with no classifier.
                String artifactType = "pom." + checksumFileExtension;
                attachFiles.add(new AttachFile(checksumFile, artifactType, null));
            });

            // check ALL artifacts that we can for the project
            List<Artifact> artifacts = new ArrayList<>();
            artifacts.add(mavenProject.getArtifact());
            artifacts.addAll(mavenProject.getAttachedArtifacts());
            for (Artifact artifact : artifacts) {
                // Only a pom-typed artifact, such as the main artifact of pom packaging, may lack
                // a file; its POM was already hashed above.
                if (artifact.getFile() == null) {
                    if ("pom".equals(artifact.getType())) {
                        // don't look at pom files
                    } else {
                        // we expect all other artifacts to have a valid associated .getFile()
                        String msg = "Artifact's file is null, so expecting 'pom' to be the packaging, but this is not the case for artifact '" + artifact + "'";
                        this.getLog().error(msg);
                        throw new MojoFailureException(msg);
                    }
                } else {
                    checksumFiles = createChecksumFiles(artifact.getFile(), null, algorithms);
                    checksumFiles.forEach((checksumFileExtension, checksumFile) -> {
                        // A jar hashed with SHA-1 gets type "jar.sha1"; keeping the classifier
                        // lets a sources jar's checksum sit beside that jar.
                        String artifactType = artifact.getArtifactHandler().getExtension() + "." + checksumFileExtension;
                        String classifier = artifact.getClassifier();
                        attachFiles.add(new AttachFile(checksumFile, artifactType, classifier));
                    });
                }
            }
            for (AttachFile attachFile : attachFiles) {
                mavenProjectHelper.attachArtifact(mavenProject, attachFile.artifactType, attachFile.classifier, attachFile.file);
                this.getLog().debug("Attached checkum file to the list of artifacts to be installed/deployed: " + attachFile.file.getName());
            }
        } else {
            // should not happen
            String msg = "Unexpected value for Maven project's file: expected: " + expected.getAbsolutePath() + "; but was: " + (pom == null ? null : pom.getAbsolutePath());
            this.getLog().error(msg);
            throw new MojoFailureException(msg);
        }
    }

    private Map<String, File> createChecksumFiles(final File src, final File dest, final String... algorithms) throws NoSuchAlgorithmException, IOException {
        this.getLog().debug("Creating checksum files for " + src.getAbsolutePath());
        // With no dest, checksum files are written next to the source file itself.
        final File destFile = dest == null ? src : dest;
        // TreeMap keeps results sorted by extension, so attachment order does not follow the
        // configured algorithm order.
        Map<String, File> result = new TreeMap<>();

        for (String excludeFileExtension : excludeFileExtensions) {
            if (destFile.getName().endsWith("." + excludeFileExtension)) {
                this.getLog().info("Because file extension is part of configuration 'excludeFileExtensions', skipping creation of checksum file: " + destFile.getName());
                // An excluded file yields an empty map, so the caller attaches nothing for it.
                return result;
            }
        }

        // The whole file is loaded into memory once and reused for every algorithm.
        byte[] data = Files.readAllBytes(src.toPath());
        for (String algorithm : algorithms) {
            this.getLog().debug("Calculating " + algorithm + " checkum ...");
            byte[] hash = MessageDigest.getInstance(algorithm).digest(data);

            String checksumLine = Hex.encodeHexString(hash);
            if (includeFileName) {
                checksumLine += "  " + destFile.getName();
            }

            final String destFileBaseName = destFile.getAbsolutePath();
            final String destFileExtension = algorithm.toLowerCase().replaceAll("-", "");
            final File targetFile = new File(destFileBaseName + "." + destFileExtension);
            // Overwrites any existing file, writing the UTF-8 line with no trailing newline.
            Path writtenPath = Files.write(targetFile.toPath(), checksumLine.getBytes(StandardCharsets.UTF_8));
            this.getLog().info("Checksum file written: " + writtenPath.toFile().getAbsolutePath());
            result.put(destFileExtension, writtenPath.toFile());
        }

        return result;
    }

    /**
     * Holds what mavenProjectHelper.attachArtifact needs, so attaching can wait until every
     * checksum has been written.
     */
    private static class AttachFile {

        private final File file;
        private final String artifactType;
        private final String classifier;

        private AttachFile(final File file, final String artifactType, final String classifier) {
            this.file = file;
            this.artifactType = artifactType;
            this.classifier = classifier;
        }
    }

}
