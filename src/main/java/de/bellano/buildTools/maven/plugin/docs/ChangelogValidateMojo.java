package de.bellano.buildTools.maven.plugin.docs;

import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * Validates changelog file.
 *
 * Ensures there is the changelog file and optionally that it contains
 * at least one valid section.
 */
@Mojo(name = "changelog-validate", requiresDependencyResolution = ResolutionScope.COMPILE_PLUS_RUNTIME)
public class ChangelogValidateMojo extends DocsBaseMojo {

    /**
     * Is this goal disabled?
     */
    @Parameter(property = "hbtmp.changelog.validate.skip")
    private boolean skipThisGoal;

    /**
     * Returning false keeps the entry check in runGoal, which still runs only when
     * atLeastOneEntryRequired is set.
     */
    @Override
    protected boolean isDisabledAtLeastOneEntryRequiredValidation() {
        // runGoal() runs that validation for this goal
        return false;
    }

    @Override
    boolean isSkipThisGoal() {
        return this.skipThisGoal;
    }

    @Override
    String getSkipPropertyName() {
        return "hbtmp.changelog.validate.skip";
    }

    /**
     * Reached only after runGoal found the file and, if required, a valid entry.
     */
    @Override
    public void runChangelogGoal()  {
        // nothing to do here as runGoal() has done all checks.
    }

}
