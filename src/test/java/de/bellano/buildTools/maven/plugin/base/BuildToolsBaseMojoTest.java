/*
 * Tests the execute wrapper of BuildToolsBaseMojo through a subclass whose runGoal counts its
 * calls and then throws a given Throwable. One test checks that the skip flag keeps runGoal from
 * being called. The other checks that MojoExecutionException and MojoFailureException leave
 * execute as the same instance, while any other exception or error is wrapped in a
 * MojoFailureException that names the goal and keeps the cause.
 */
package de.bellano.buildTools.maven.plugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.junit.jupiter.api.Test;

class BuildToolsBaseMojoTest {

    /**
     * Every call to runGoal throws, so a test sees either the thrown value or, when skipped, a run
     * count of zero.
     */
    private static final class ThrowingMojo extends BuildToolsBaseMojo {
        private final Throwable toThrow;
        private int runs;

        ThrowingMojo(final Throwable toThrow) {
            this.toThrow = toThrow;
            // The execution's goal "some-goal" is what the wrapped failure message names.
            this.mojoExecution = new MojoExecution(new Plugin(), "some-goal", "default-cli");
        }

        @Override
        public void runGoal() throws Exception {
            runs++;
            // Exceptions are rethrown as they are; an Error needs its own cast because runGoal
            // declares only Exception.
            if (toThrow instanceof Exception) {
                throw (Exception) toThrow;
            }
            throw (Error) toThrow;
        }
    }

    @Test
    void skipKeepsRunGoalFromRunning() throws Exception {
        // If runGoal ran, this exception would escape execute, so reaching the assertion with runs
        // at 0 proves the skip.
        ThrowingMojo mojo = new ThrowingMojo(new IllegalStateException("must not run"));
        mojo.skip = true;
        mojo.execute();
        assertEquals(0, mojo.runs);
    }

    @Test
    void mojoExceptionsPassThroughAndOthersBecomeFailures() {
        MojoExecutionException executionException = new MojoExecutionException("execution");
        assertSame(executionException, assertThrows(MojoExecutionException.class, new ThrowingMojo(executionException)::execute));
        MojoFailureException failureException = new MojoFailureException("failure");
        assertSame(failureException, assertThrows(MojoFailureException.class, new ThrowingMojo(failureException)::execute));

        // A runtime exception and an Error are wrapped the same way, with message "Error while
        // executing goal 'some-goal': " plus the cause's message.
        for (Throwable cause : new Throwable[] {new IllegalStateException("broken"), new NoClassDefFoundError("broken")}) {
            MojoFailureException e = assertThrows(MojoFailureException.class, new ThrowingMojo(cause)::execute);
            assertEquals("Error while executing goal 'some-goal': broken", e.getMessage());
            assertSame(cause, e.getCause());
        }
    }
}
