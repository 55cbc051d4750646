package de.bellano.buildTools.maven.plugin.internal;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * utility enum to hold all required data to execute SCM goals of Maven plugins
 */
public enum PluginGoal {

	/**
	 * All goals pin the same plugin version, so a version change has to be made in each constant.
	 */
	SCM_ADD("org.apache.maven.plugins", "maven-scm-plugin", "2.0.0", "add", false, true),
	/**
	 * Checkin and checkout need SCM credentials; add does not. Checkout is the only goal that is
	 * not dry-run relevant.
	 */
	SCM_CHECKIN("org.apache.maven.plugins", "maven-scm-plugin", "2.0.0", "checkin", true, true),
	SCM_CHECKOUT("org.apache.maven.plugins", "maven-scm-plugin", "2.0.0", "checkout", true, false);

	/**
	 * group id of plugin
	 */
	private final String groupId;
	/**
	 * artifact id of plugin
	 */
	private final String artifactId;
	/**
	 * version of plugin
	 */
	private final String version;
	/**
	 * goal to execute
	 */
	private final String goal;
	/**
	 * <code>true</code> to indicate that the goals requires SCM credentials to be passed, <code>false</code> otherwise
	 */
	private final boolean scmCredentialsRequired;
	/**
	 * <code>true</code> to indicate that the goal is dry-run relevant, <code>false</code> otherwise
	 */
	private final boolean dryRunRelevant;

	/**
	 * constructs enum element
	 * 
	 * @param groupId
	 *            group id
	 * @param artifactId
	 *            artifact id
	 * @param version
	 *            version
	 * @param goal
	 *            goal
	 * @param scmCredentialsRequired
	 *            <code>true</code> to indicate that the goals requires SCM credentials to be passed, <code>false</code>
	 *            otherwise
	 * @param dryRunRelevant
	 *            <code>true</code> to indicate that the goal is dry-run relevant, <code>false</code> otherwise
	 */
	PluginGoal(final String groupId, final String artifactId, final String version, final String goal,
			final boolean scmCredentialsRequired, final boolean dryRunRelevant) {
		this.groupId = groupId;
		this.artifactId = artifactId;
		this.version = version;
		this.goal = goal;
		this.scmCredentialsRequired = scmCredentialsRequired;
		this.dryRunRelevant = dryRunRelevant;
	}

	/**
	 * generates fully qualified goal
	 * 
	 * @return fully qualified goal - e.g. org.apache.maven.plugins:maven-scm-plugin:checkout
	 */
	public String getFullQualifiedGoal() {
		// The version is not part of the result, for example
		// "org.apache.maven.plugins:maven-scm-plugin:add"; use getVersion when it is needed.
		return StringUtils.join(Arrays.asList(groupId, artifactId, goal), ":");
	}

	/**
	 * @return the groupId
	 */
	public String getGroupId() {
		return groupId;
	}

	/**
	 * @return the artifactId
	 */
	public String getArtifactId() {
		return artifactId;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @return the goal
	 */
	public String getGoal() {
		return goal;
	}

	/**
	 * @return the scmCredentialsRequired
	 */
	public boolean isScmCredentialsRequired() {
		return scmCredentialsRequired;
	}

	/**
	 * @return the dryRunRelevant
	 */
	public boolean isDryRunRelevant() {
		return dryRunRelevant;
	}

}
