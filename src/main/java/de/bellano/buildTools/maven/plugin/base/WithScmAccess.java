package de.bellano.buildTools.maven.plugin.base;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.logging.Log;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.twdata.maven.mojoexecutor.MojoExecutor;

/**
 * Interface for subclasses of {@link BuildToolsBaseMojo} that access a SCM
 * and thus provide username and password (access credentials for the SCM)
 * for foreign plugin goal configurations.
 *
 */
public interface WithScmAccess {
    
    /**
     * A blank username means no credentials are added at all; the password is only read once the
     * username is present.
     */
    String getScmUsername();

    String getScmPassword();

    /**
     * Needed for goals in foreign maven plugins that require the plugin's users
     * to identify themselves with credentials for accessing the SCM.
     *
     * @param config plugin execution configuration that should be changed for
     *            enriching SCM credentials, if present.
     * @param logger logger for debug output
     * @return updated {@code config} execution elements
     */
    default MojoExecutor.Element[] enrichPluginGoalConfigurationWithScmCredentialsIfPresent(final MojoExecutor.Element[] config, final Log logger) {
        MojoExecutor.Element[] enrichedConfig;
        // Both values are trimmed and a null password becomes an empty string, so a non-blank
        // username always comes with a password element. The pair is appended after the existing
        // elements, and any username or password already in config stays in place.
        if (StringUtils.isNotBlank(this.getScmUsername())) {
            enrichedConfig = ArrayUtils.addAll(config, new MojoExecutor.Element[]{
                MojoExecutor.element(MojoExecutor.name("username"), StringUtils.trimToEmpty(this.getScmUsername())),
                MojoExecutor.element(MojoExecutor.name("password"), StringUtils.trimToEmpty(this.getScmPassword()))
            });
            logger.debug("Added credentials to foreign goal execution configuration");
        } else {
            enrichedConfig = config;
            logger.debug("Foreign goal will be executed without credentials.");
        }
        return enrichedConfig;
    }

    /**
     * Needed for goals in foreign maven plugins that require the plugin's users
     * to set the "pushChanges" property (a.k.a. "dryRun" mode). Any existing
     * "pushChanges" element is replaced by "pushChanges=false".
     *
     * @param config plugin execution configuration that should be changed for
     *            enriching property pushChanges.
     * @param logger logger for debug output
     * @return updated {@code config} execution elements
     */
    default MojoExecutor.Element[] enrichPluginGoalConfigurationWithPushChangesFalse(final MojoExecutor.Element[] config, final Log logger) {
        // The dump is built only at debug level, since it converts every element to a DOM. The
        // config must not be null here or in the loop below.
        if (logger.isDebugEnabled()) {
            String configBefore = Arrays.stream(config)
                    .map(configElement -> {
                        Xpp3Dom configDom = configElement.toDom();
                        return configDom.getName() + "=" + configDom.getValue();
                    })
                    .collect(Collectors.joining(", "));
            logger.debug("Foreign goal configuration before enriching with pushChanges=false: " + configBefore);
        }
        
        // Every pushChanges element is dropped, however many there are, and exactly one
        // pushChanges=false is appended at the end; other elements keep their order. Example:
        // [a=1, pushChanges=true, b=2] becomes [a=1, b=2, pushChanges=false], and an empty config
        // becomes [pushChanges=false].
        MojoExecutor.Element[] enrichedConfig = new MojoExecutor.Element[0];
        for (MojoExecutor.Element element : config) {
            Xpp3Dom dom = element.toDom();
            if (!"pushChanges".equals(dom.getName())) {
                enrichedConfig = ArrayUtils.add(enrichedConfig, element);
            }
        }
        enrichedConfig = ArrayUtils.add(enrichedConfig, MojoExecutor.element(MojoExecutor.name("pushChanges"), "false"));
        
        if (logger.isDebugEnabled()) {
            String configAfter = Arrays.stream(enrichedConfig)
                    .map(configElement -> {
                        Xpp3Dom configDom = configElement.toDom();
                        return configDom.getName() + "=" + configDom.getValue();
                    })
                    .collect(Collectors.joining(", "));
            logger.debug("Foreign goal configuration after enriching with pushChanges=false: " + configAfter);
        }
        return enrichedConfig;
    }

}
