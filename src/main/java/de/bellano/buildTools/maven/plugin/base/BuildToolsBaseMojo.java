package de.bellano.buildTools.maven.plugin.base;

import de.bellano.buildTools.maven.plugin.internal.PluginGoal;

import java.nio.charset.Charset;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectHelper;
import org.twdata.maven.mojoexecutor.MojoExecutor;

/**
 * This abstract base Mojo class foresees some properties and methods that are
 * useful for all the subclasses.
 *
 */
public abstract class BuildToolsBaseMojo extends AbstractMojo {

    /**
     * Injected by Maven; every subclass reads the project model, POM location and build directory
     * through this field.
     */
    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    protected MavenProject mavenProject;

    @Parameter(defaultValue = "${session}", readonly = true)
    protected MavenSession mavenSession;

    @Component
    protected BuildPluginManager pluginManager;

    @Parameter(defaultValue = "${mojoExecution}", readonly = true)
    protected MojoExecution mojoExecution;

    @Component
    protected MavenProjectHelper mavenProjectHelper;

    /**
     * dryRun is never passed on as-is; executeOtherPluginGoal forwards it only to dry-run-relevant
     * goals, as pushChanges=false.
     */
    @Parameter(property = "hbtmp.dryRun", defaultValue = "false")
    protected boolean dryRun;

    /**
     * Checked in execute before runGoal, so a skipped goal never reaches subclass code; subclasses
     * may add their own skip flags on top.
     */
    @Parameter(property = "hbtmp.skip", defaultValue = "false")
    protected boolean skip;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {

        if (skip) {
            // The message only names the source: the system property is matched
            // case-insensitively, and anything else, including an unset property, is reported as
            // pom.xml.
            final boolean disabledViaSystemProperty = "true".equalsIgnoreCase(System.getProperty("hbtmp.skip"));
            this.getLog().warn("Goal " + this.getGoalName() + " disabled via " + (disabledViaSystemProperty ? "system property" : "pom.xml") + " configuration.");
            return;
        }
        // Every Throwable, Errors included, is logged once here. Mojo exceptions pass through
        // unchanged so Maven keeps their failure-or-error meaning; anything else becomes a
        // MojoFailureException carrying the goal name and the original cause.
        try {
            this.runGoal();
        } catch (Throwable e) {
            this.getLog().error(e);
            if (e instanceof MojoExecutionException) {
                throw (MojoExecutionException) e;
            }
            if (e instanceof MojoFailureException) {
                throw (MojoFailureException) e;
            }
            throw new MojoFailureException("Error while executing goal '" + this.getGoalName() + "': " + e.getMessage(), e);
        }
    }

    /**
     * This method is here to be overridden by all subclasses.
     *
     * @throws Exception anything problem that happens
     */
    public abstract void runGoal() throws Exception;

    /**
     * By default, this method returns the name of the “current” goal that is
     * currently executed, by means of the {@link #mojoExecution} property. If
     * that would not work, the String "--- current ---" will be returned.
     *
     * @return the current goal's name
     */
    protected String getGoalName() {
        String origin = this.getClass().getSimpleName() + ".getGoalName()";
        if (mojoExecution != null) {
            String goal = mojoExecution.getGoal();
            if (StringUtils.isNotBlank(goal)) {
                this.getLog().debug(origin + ": current goal is: " + goal);
                return goal;
            }
        }
        // A missing execution or blank goal falls back to this placeholder, so callers building
        // messages always get a non-null string.
        String goal = "--- current ---";
        this.getLog().warn(origin + ": couldn't read current goal, using: " + goal);
        return goal;
    }

    /**
     * Uses the project's property "project.build.sourceEncoding" as an
     * input for finding the project's source encoding.
     *
     * @return the project's source encoding as specified by property
     * "project.build.sourceEncoding"
     */
    protected Charset getSourceEncoding() {
        // The property must be set and name a charset the JVM supports; a missing value or unknown
        // name makes Charset.forName throw, which execute reports as a goal failure.
        final Charset encoding = Charset.forName(mavenProject.getProperties().getProperty("project.build.sourceEncoding"));
        this.getLog().debug("project's source encoding is: " + encoding);
        return encoding;
    }

    /**
     * Utility method for executing another plugin's goal.
     * <p>
     * This also cares about checking if the goal that should be executed is
     * “dry run relevant” (or in other words: performs any modifications) and
     * <b>if so</b>, the {@link #dryRun dryRun} mode is forwarded (by
     * enriching/overwriting the execution configuration by a "pushChanges=false"
     * parameter).
     * </p>
     *
     * @param pluginGoal goal to be executed
     * @param configuration the configuration to pass to the other mojo, or null
     *            if none
     * @param withAutoDryRunConfig hereby you can disable automatic enriching the
     *            execution configuration by a "pushChanges=false" parameter
     * @throws MojoExecutionException if anything unexpected happens during other
     *             Mojo's execution
     * @see MojoExecutor#executeMojo
     */
    protected void executeOtherPluginGoal(final PluginGoal pluginGoal, final MojoExecutor.Element[] configuration,
            final boolean withAutoDryRunConfig) throws MojoExecutionException {

        // Null is normalised to an empty array so the enrich methods below can iterate the
        // configuration without null checks.
        MojoExecutor.Element[] config = configuration;
        if (config == null) {
            config = new MojoExecutor.Element[0];
        }

        /*
		 * Here, we forward the "dryRun=…" aka pushChanges configuration for compatible plugin goals.
         */
        if (pluginGoal.isDryRunRelevant() && dryRun && withAutoDryRunConfig) {
            // This branch casts directly, so subclasses that run dry-run-relevant goals with
            // dryRun on must implement WithScmAccess.
            this.getLog().info("Due to dryRun mode, the " + pluginGoal.getFullQualifiedGoal() + "'s configuration is enriched with/changed to pushChanges=false ...");
            config = ((WithScmAccess) this).enrichPluginGoalConfigurationWithPushChangesFalse(config, this.getLog());
        }

        /*
		 * Here, we try to enrich the plugin's configuration by user name and password, if able to and required. 
         */
        if (pluginGoal.isScmCredentialsRequired() && this instanceof WithScmAccess) {
            this.getLog().debug("Trying to auto-enrich execution configuration of foreign goal " + pluginGoal.getFullQualifiedGoal() + " with SCM credentials ...");
            config = ((WithScmAccess) this).enrichPluginGoalConfigurationWithScmCredentialsIfPresent(config, this.getLog());
        }

        // finally, execute other mojo
        MojoExecutor.executeMojo(
                MojoExecutor.plugin(
                        pluginGoal.getGroupId(),
                        pluginGoal.getArtifactId(),
                        pluginGoal.getVersion()
                ),
                MojoExecutor.goal(pluginGoal.getGoal()),
                MojoExecutor.configuration(
                        config
                ),
                MojoExecutor.executionEnvironment(
                        mavenProject,
                        mavenSession,
                        pluginManager
                )
        );
    }
}
