/*
 * Checks that FileExistRule passes on a project tree with no matching file and throws once one
 * appears. A mocked EnforcerRuleHelper resolves ${project.basedir} to a temporary folder, and the
 * same rule object runs twice on that tree.
 */
package it.calvidex.enforcer.rule;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.lang.reflect.Field;

import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.plugin.logging.Log;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileExistRuleTest {
	@Rule
	public TemporaryFolder basedir = new TemporaryFolder();

	@Test
	public void failsOnlyWhenAFileNameMatches() throws Exception {
		EnforcerRuleHelper helper = mock(EnforcerRuleHelper.class);
		when(helper.getLog()).thenReturn(mock(Log.class));
		// Only ${project.basedir} is replaced and the rest of the expression comes back unchanged,
		// so paths the rule builds point under the temporary root.
		when(helper.evaluate(anyString())).thenAnswer(
				call -> call.<String>getArgument(0).replace("${project.basedir}", basedir.getRoot().getPath()));
		FileExistRule rule = new FileExistRule();
		Field regex = FileExistRule.class.getDeclaredField("regex");
		regex.setAccessible(true);
		// The pattern .*\.orig matches App.java.orig but not App.java.
		regex.set(rule, ".*\\.orig");
		basedir.newFolder("src");
		assertTrue(new File(basedir.getRoot(), "src/App.java").createNewFile());

		// Passes because src holds only App.java.
		rule.execute(helper);

		assertTrue(new File(basedir.getRoot(), "src/App.java.orig").createNewFile());
		EnforcerRuleException e = assertThrows(EnforcerRuleException.class, () -> rule.execute(helper));
		assertTrue(e.getMessage(), e.getMessage().startsWith("Found file match regular expression"));
	}
}
