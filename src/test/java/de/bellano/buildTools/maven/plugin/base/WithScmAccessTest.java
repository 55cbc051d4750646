/*
 * Tests the two default methods of WithScmAccess that extend a plugin goal's configuration, using
 * an anonymous implementation that returns fixed credentials. Each result is turned into
 * "name=value" strings from the elements' DOM form, so the assertions check order, duplicates and
 * values together.
 */
package de.bellano.buildTools.maven.plugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.jupiter.api.Test;
import org.twdata.maven.mojoexecutor.MojoExecutor;
import org.twdata.maven.mojoexecutor.MojoExecutor.Element;

class WithScmAccessTest {

    /**
     * Two conflicting pushChanges elements sit between ordinary ones, to show that all of them are
     * removed and a single false one is appended last.
     */
    private static final Element[] CONFIG = {
        MojoExecutor.element("a", "1"), MojoExecutor.element("pushChanges", "true"),
        MojoExecutor.element("b", "2"), MojoExecutor.element("pushChanges", "false")
    };

    private static WithScmAccess access(final String username, final String password) {
        return new WithScmAccess() {
            @Override
            public String getScmUsername() {
                return username;
            }

            @Override
            public String getScmPassword() {
                return password;
            }
        };
    }

    private static List<String> names(final Element[] config) {
        return Arrays.stream(config).map(Element::toDom).map(dom -> dom.getName() + "=" + dom.getValue()).collect(Collectors.toList());
    }

    @Test
    void credentialsAreAppendedTrimmedOnlyWithAUsername() {
        Element[] config = {MojoExecutor.element("a", "1")};
        assertEquals(Arrays.asList("a=1", "username=me", "password=secret"),
                names(access(" me ", " secret ").enrichPluginGoalConfigurationWithScmCredentialsIfPresent(config, new SystemStreamLog())));
        assertEquals(Arrays.asList("a=1", "username=me", "password="),
                names(access("me", null).enrichPluginGoalConfigurationWithScmCredentialsIfPresent(config, new SystemStreamLog())));
        assertEquals(Arrays.asList("a=1"),
                names(access(" ", "secret").enrichPluginGoalConfigurationWithScmCredentialsIfPresent(config, new SystemStreamLog())));
    }

    @Test
    void everyPushChangesBecomesOnePushChangesFalseAtTheEnd() {
        // The ordinary elements keep their order; with an empty array, pushChanges=false is still
        // added as the only element.
        assertEquals(Arrays.asList("a=1", "b=2", "pushChanges=false"),
                names(access(null, null).enrichPluginGoalConfigurationWithPushChangesFalse(CONFIG, new SystemStreamLog())));
        assertEquals(Arrays.asList("pushChanges=false"),
                names(access(null, null).enrichPluginGoalConfigurationWithPushChangesFalse(new Element[0], new SystemStreamLog())));
    }
}
