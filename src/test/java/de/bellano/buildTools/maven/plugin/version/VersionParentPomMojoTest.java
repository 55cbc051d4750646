/*
 * Tests the failures of VersionParentPomMojo.runGoal. The helper builds a project whose parent
 * artifact is set only when a parent groupId is given, always at version 2.5.0, injects the fields
 * by name and returns the message of the MojoFailureException that runGoal must throw.
 */
package de.bellano.buildTools.maven.plugin.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellano.buildTools.maven.plugin.base.MojoFields;

import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;

class VersionParentPomMojoTest
{

	private static String failure( String coordinates, String parentGroupId, String parentArtifactId ) throws Exception
	{
		MavenProject project = new MavenProject();
		if ( parentGroupId != null )
		{
			project.setParentArtifact( new DefaultArtifact( parentGroupId, parentArtifactId, "2.5.0", null, "pom", null,
					new DefaultArtifactHandler( "pom" ) ) );
		}
		VersionParentPomMojo mojo = new VersionParentPomMojo();
		MojoFields.set( mojo, "mavenProject", project );
		MojoFields.set( mojo, "parentPomCoordinates", coordinates );
		return assertThrows( MojoFailureException.class, mojo::runGoal ).getMessage();
	}

	@Test
	void malformedCoordinatesFail() throws Exception
	{
		// One part, four parts, a blank groupId and null all give the same message, which quotes
		// the raw value, so null appears as "null".
		for ( String coordinates : new String[] { "org.example", "org.example:parent:1.0:jar", " :parent", null } )
		{
			assertEquals( "Invalid required maven coordinates for parentPom: " + coordinates
					+ " - parentPomCoordinates must not be blank and must contain at least groupId and artifactId",
					failure( coordinates, "org.example", "parent" ) );
		}
	}

	@Test
	void everyMismatchIsReportedInOneFailure() throws Exception
	{
		// The groupId and artifactId mismatches are joined with " | " in a single message; no
		// version is given in these coordinates.
		assertEquals( "Project's parentPom does not satisfy the requirements: "
				+ "Wrong groupId of project's parentPom: expected org.example, but is org.other | "
				+ "Wrong artifactId of project's parentPom: expected parent, but is other-parent",
				failure( "org.example:parent", "org.other", "other-parent" ) );
		// Without a parent artifact, the only reported problem is the missing parent, even though
		// a version is given.
		assertEquals( "Project's parentPom does not satisfy the requirements: "
				+ "Project doesn't use a parentPom, but is expected to do so.",
				failure( "org.example:parent:1.0", null, null ) );
	}
}
