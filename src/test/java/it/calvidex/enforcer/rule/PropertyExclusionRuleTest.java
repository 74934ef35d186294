/*
 * Checks that PropertyExclusionRule rejects a pom.xml declaring sonar.exclusions, accepts one with
 * other properties, and reports a pom path that cannot be read. Each run gets a mocked helper
 * whose evaluate call resolves ${project.basedir} to a temporary folder, and writePom places the
 * pom under test there.
 */
package it.calvidex.enforcer.rule;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.plugin.logging.Log;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyExclusionRuleTest {
	@Rule
	public TemporaryFolder basedir = new TemporaryFolder();

	private EnforcerRuleHelper helper() throws Exception {
		EnforcerRuleHelper helper = mock(EnforcerRuleHelper.class);
		when(helper.getLog()).thenReturn(mock(Log.class));
		when(helper.evaluate(anyString())).thenAnswer(
				call -> call.<String>getArgument(0).replace("${project.basedir}", basedir.getRoot().getPath()));
		return helper;
	}

	/**
	 * Overwrites pom.xml at the temporary root, so each call replaces the earlier properties
	 * instead of adding to them.
	 */
	private void writePom(String properties) throws Exception {
		Files.write(new File(basedir.getRoot(), "pom.xml").toPath(),
				("<project><properties>" + properties + "</properties></project>").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void failsOnlyWhenThePomHoldsTheProperty() throws Exception {
		PropertyExclusionRule rule = new PropertyExclusionRule();
		writePom("<sonar.host.url>x</sonar.host.url>");

		// Passes because sonar.host.url is present but is not the excluded property.
		rule.execute(helper());

		writePom("<sonar.exclusions>**/Gen*.java</sonar.exclusions>");
		// The same rule object is reused with the rewritten pom, so the different outcome comes
		// only from the file content.
		EnforcerRuleException e = assertThrows(EnforcerRuleException.class, () -> rule.execute(helper()));
		assertTrue(e.getMessage(), e.getMessage().startsWith("The property should not exist sonar.exclusions"));
	}

	@Test
	public void reportsAMissingPom() throws Exception {
		PropertyExclusionRule rule = new PropertyExclusionRule();
		Field path = PropertyExclusionRule.class.getDeclaredField("pomRelativePath");
		path.setAccessible(true);
		// This test writes no pom and never creates the missing folder, so the read fails.
		path.set(rule, "missing/pom.xml");

		EnforcerRuleException e = assertThrows(EnforcerRuleException.class, () -> rule.execute(helper()));
		assertTrue(e.getMessage(), e.getMessage().startsWith("Unable read file"));
	}
}
