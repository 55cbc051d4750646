/*
 * Maven goal that fails the build unless the project's parent artifact has a configured groupId
 * and artifactId and, optionally, at least a minimum version. runGoal honours the skip flag, then
 * splits the colon-separated coordinates into two or three parts and validates them. It passes
 * those parts to enforceRequiredParentPom, which gathers every mismatch before failing once with a
 * combined message.
 */
package de.bellano.buildTools.maven.plugin.version;

import de.bellano.buildTools.maven.plugin.base.BuildToolsBaseMojo;
import de.bellano.buildTools.maven.plugin.internal.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * <p>
 * Enforces usage of a required/minimal parent POM.
 * </p>
 * 
 */
@Mojo( name = "version-parentPom", requiresDependencyResolution = ResolutionScope.COMPILE_PLUS_RUNTIME )
public class VersionParentPomMojo extends BuildToolsBaseMojo
{

	// plugins configuration

	/** default-value="false" */
	@Parameter( property = "hbtmp.version.parentPom.skip", defaultValue = "false" )
	private boolean skipThisGoal;

	/** required */
	@Parameter( property = "hbtmp.version.parentPom.coordinates", required = true )
	private String parentPomCoordinates;


	@Override
	public void runGoal() throws Exception
	{
		getLog().debug( this.getClass().getName() + ".runGoal()..." );

		// option skip
		if ( this.skipThisGoal )
		{
			// The skip flag may come from the POM or the system property, so the property is read
			// directly only to word the warning; with the property unset, pom.xml is named.
			boolean disabledViaSystemProperty = "true".equalsIgnoreCase( System.getProperty( "hbtmp.version.parentPom.skip" ) );
			getLog().warn( "Goal " + getGoalName() + " disabled via "
					+ ( disabledViaSystemProperty ? "system property" : "pom.xml" ) + " configuration." );
			return;
		}

		// check parent POM coordinates
		String requiredGroupId = null;
		String requiredArtifactId = null;
		String requiredMinVersion = null;
		boolean coordinatesOk = true;

		// Commons-lang split merges adjacent separators and drops empty tokens, so "g::a" yields
		// two tokens and null input yields null. For example, "org.example:parent:1.2" gives three
		// tokens, while "org.example" or four parts are rejected.
		String[] coordinates = StringUtils.split( parentPomCoordinates, ':' );
		if ( ( coordinates == null ) || ( coordinates.length < 2 ) || ( coordinates.length > 3 ) )
		{
			getLog().debug( "parentPomCoordinates is null or doesn't contain groupId and artifactId and an optional version" );
			coordinatesOk = false;
		}
		else
		{
			requiredGroupId = coordinates[0];
			// Empty tokens never survive the split, but whitespace-only ones do, which isBlank
			// catches.
			if ( StringUtils.isBlank( requiredGroupId ) )
			{
				getLog().debug( "parentPomCoordinates doesn't contain a non-blank groupId" );
				coordinatesOk = false;
			}

			requiredArtifactId = coordinates[1];
			if ( StringUtils.isBlank( requiredArtifactId ) )
			{
				getLog().debug( "parentPomCoordinates doesn't contain a non-blank artifactId" );
				coordinatesOk = false;
			}
		}
		if ( !coordinatesOk )
		{
			String msg = "Invalid required maven coordinates for parentPom: " + parentPomCoordinates
					+ " - parentPomCoordinates must not be blank and must contain at least groupId and artifactId";
			getLog().error( msg );
			throw new MojoFailureException( msg );
		}
		// This is reached only with valid coordinates, so the array is non-null. With two parts
		// the minimum version stays null, which later disables the version check.
		if ( coordinates.length == 3 )
		{
			requiredMinVersion = coordinates[2];
		}

		enforceRequiredParentPom( requiredGroupId, requiredArtifactId, requiredMinVersion );
	}


	/**
	 * Enforces the project's parent POM to be at least the required parent POM.
	 */
	private void enforceRequiredParentPom( String requiredGroupId, String requiredArtifactId, String requiredMinVersion )
			throws MojoFailureException
	{
		getLog().info( "Enforcing required minimal parentPom..." );

		// These asserts run only with assertions enabled; runGoal already guarantees both values.
		assert StringUtils.isNotBlank( requiredGroupId );
		assert StringUtils.isNotBlank( requiredArtifactId );

		getLog().info( "Minimal required parentPom is: " + requiredGroupId + ":" + requiredArtifactId
				+ ( StringUtils.isNotBlank( requiredMinVersion ) ? ":" + requiredMinVersion : "" ) );
		List<String> errors = new ArrayList<String>();

		// Without a parent, a single error is recorded and the field checks below are skipped.
		Artifact parent = mavenProject.getParentArtifact();
		if ( parent == null )
		{
			String msg = "Project doesn't use a parentPom, but is expected to do so.";
			getLog().debug( msg );
			errors.add( msg );
		}
		else
		{
			// StringUtils.equals compares null-safely and case-sensitively, so a parent groupId
			// differing only in case is reported.
			if ( !StringUtils.equals( requiredGroupId, parent.getGroupId() ) )
			{
				String msg = "Wrong groupId of project's parentPom: expected " + requiredGroupId
						+ ", but is " + parent.getGroupId();
				getLog().debug( msg );
				errors.add( msg );
			}

			if ( !StringUtils.equals( requiredArtifactId, parent.getArtifactId() ) )
			{
				String msg = "Wrong artifactId of project's parentPom: expected " + requiredArtifactId
						+ ", but is " + parent.getArtifactId();
				getLog().debug( msg );
				errors.add( msg );
			}

			if ( StringUtils.isNotBlank( requiredMinVersion ) )
			{
				// A positive result means the required minimum ranks above the parent's version,
				// which is recorded as an error; zero, meaning equal versions, and negative
				// results pass.
				if ( Utils.compareVersions( requiredMinVersion, parent.getVersion() ) > 0 )
				{
					String msg = "Wrong version of project's parentPom: expected " + requiredMinVersion + " or higher"
							+ ", but is " + parent.getVersion();
					getLog().debug( msg );
					errors.add( msg );
				}
				else
				{
					getLog().debug( "Project's parentPom version is ok: expected " + requiredMinVersion
							+ " or higher" + ", and is " + parent.getVersion() );
				}
			}
			else
			{
				getLog().info( "Not enforcing the project's parentPom's required minimal version!" );
			}
		}

		if ( errors.isEmpty() )
		{
			// No errors implies a parent was found, because a missing parent always adds an error,
			// so parent cannot be null here.
			String parentCoordinates = StringUtils.join(
					Arrays.asList( parent.getGroupId(), parent.getArtifactId(), parent.getVersion() ), ":" );
			getLog().info( "Project's parentPom " + parentCoordinates + " fulfills the requirements." );
		}
		else
		{
			// Every collected mismatch is joined with " | ", so one failure reports groupId,
			// artifactId and version problems together.
			String msg = "Project's parentPom does not satisfy the requirements: " + StringUtils.join( errors, " | " );
			getLog().error( msg );
			throw new MojoFailureException( msg );
		}
	}

}
