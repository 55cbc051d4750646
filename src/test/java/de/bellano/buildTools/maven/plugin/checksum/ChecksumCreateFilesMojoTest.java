/*
 * Tests ChecksumCreateFilesMojo.runGoal on a project laid out in a temporary directory, with its
 * pom.xml, main artifact and attached artifacts written there. Parameters are injected by field
 * name through MojoFields, and a stub MavenProjectHelper records each attachment as
 * "type:classifier:fileName" in call order. The tests check the content of the checksum files with
 * and without file names, that "asc" files are skipped, and that only a pom-packaged project may
 * have a main artifact without a file.
 */
package de.bellano.buildTools.maven.plugin.checksum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellano.buildTools.maven.plugin.base.MojoFields;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChecksumCreateFilesMojoTest {

    /**
     * Each test gets a new directory; the build directory points at it, so the checksum files are
     * written there and read back.
     */
    @TempDir
    Path dir;

    private final List<String> attached = new ArrayList<>();

    private final MavenProject project = new MavenProject();

    /**
     * Fills the shared project field, so attached artifacts added to the project after this call
     * are still seen when runGoal runs.
     */
    private ChecksumCreateFilesMojo mojo(final String type, final File file, final boolean includeFileName) throws Exception {
        // The pom's content "<project/>" lets the assertions compute its SHA-1, and final name
        // "app-1.0" gives names such as app-1.0.pom.sha1.
        project.setFile(Files.write(dir.resolve("pom.xml"), "<project/>".getBytes(StandardCharsets.UTF_8)).toFile());
        project.getBuild().setDirectory(dir.toString());
        project.getBuild().setFinalName("app-1.0");
        project.setArtifact(artifact(type, null, file));
        // Only the attachArtifact variant taking a type and a classifier is recorded; the other
        // methods throw, so any use of them fails the test.
        MavenProjectHelper helper = new MavenProjectHelper() {
            @Override
            public void attachArtifact(final MavenProject p, final String artifactType, final String classifier, final File f) {
                attached.add(artifactType + ":" + classifier + ":" + f.getName());
            }

            @Override
            public void attachArtifact(final MavenProject p, final String artifactType, final File f) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void attachArtifact(final MavenProject p, final File f, final String classifier) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void addResource(final MavenProject p, final String d, final List<String> in, final List<String> ex) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void addTestResource(final MavenProject p, final String d, final List<String> in, final List<String> ex) {
                throw new UnsupportedOperationException();
            }
        };
        ChecksumCreateFilesMojo mojo = new ChecksumCreateFilesMojo();
        MojoFields.set(mojo, "mavenProject", project);
        MojoFields.set(mojo, "mavenProjectHelper", helper);
        // One algorithm yields one ".sha1" file per artifact, and "asc" is the only extension
        // skipped.
        MojoFields.set(mojo, "algorithms", new String[] {"SHA-1"});
        MojoFields.set(mojo, "includeFileName", includeFileName);
        MojoFields.set(mojo, "excludeFileExtensions", new String[] {"asc"});
        return mojo;
    }

    private static Artifact artifact(final String type, final String classifier, final File file) {
        Artifact artifact = new DefaultArtifact("org.example", "app", "1.0", null, type, classifier, new DefaultArtifactHandler(type));
        artifact.setFile(file);
        return artifact;
    }

    private File write(final String name, final String content) throws Exception {
        return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    private String read(final String name) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }

    @Test
    void checksumsWithFileNamesForAllButAscFiles() throws Exception {
        File jar = write("app-1.0.jar", "jar content");
        ChecksumCreateFilesMojo mojo = mojo("jar", jar, true);
        project.addAttachedArtifact(artifact("asc", null, write("app-1.0.jar.asc", "signature")));
        project.addAttachedArtifact(artifact("jar", "sources", write("app-1.0-sources.jar", "sources")));

        mojo.runGoal();

        // With includeFileName true, each file holds the hex digest, two spaces and the
        // checksummed file's name; the pom's checksum is named after the final name rather than
        // pom.xml.
        assertEquals(DigestUtils.sha1Hex("<project/>") + "  app-1.0.pom", read("app-1.0.pom.sha1"));
        assertEquals(DigestUtils.sha1Hex("jar content") + "  app-1.0.jar", read("app-1.0.jar.sha1"));
        assertFalse(Files.exists(dir.resolve("app-1.0.jar.asc.sha1")));
        // Attached types are the artifact type plus ".sha1" with the classifier kept, e.g.
        // "jar.sha1:sources:app-1.0-sources.jar.sha1"; the asc artifact has no entry.
        assertEquals(Arrays.asList("pom.sha1:null:app-1.0.pom.sha1", "jar.sha1:null:app-1.0.jar.sha1",
                "jar.sha1:sources:app-1.0-sources.jar.sha1"), attached);
    }

    @Test
    void onlyAPomArtifactMayLackAFile() throws Exception {
        // With includeFileName false the file holds only the digest, and a pom project with a null
        // artifact file still gets a checksum of pom.xml.
        mojo("pom", null, false).runGoal();
        assertEquals(DigestUtils.sha1Hex("<project/>"), read("app-1.0.pom.sha1"));

        // The same null file with "jar" packaging fails with this message.
        MojoFailureException e = assertThrows(MojoFailureException.class, mojo("jar", null, false)::runGoal);
        assertTrue(e.getMessage().startsWith("Artifact's file is null, so expecting 'pom' to be the packaging"), e.getMessage());
    }
}
