/*
 * Maven Enforcer rule that fails the build when the project's POM text contains a forbidden
 * property name. execute reads the file at the base directory plus pomRelativePath as UTF-8 and
 * does a plain substring search for propertyExclusion. Lookup, expression and read errors are
 * rethrown as EnforcerRuleException, and caching is turned off.
 */
package it.calvidex.enforcer.rule;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.ProjectDependenciesResolver;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;

@SuppressWarnings("deprecation")
public class PropertyExclusionRule implements EnforcerRule {
	private static final boolean FAIL = true;
	/**
	 * Resolved against ${project.basedir}, so a relative path points into the project directory.
	 */
	private String pomRelativePath = "pom.xml";
	private String propertyExclusion = "sonar.exclusions";
	private static final String ERROR_MESSAGE = "The property should not exist";

	@Override
	public void execute(EnforcerRuleHelper helper) throws EnforcerRuleException {
		Log log = helper.getLog();
		try {
			String pomPath = (String) helper.evaluate("${project.basedir}/" + pomRelativePath);
			String pomContent = FileUtils.readFileToString(new File(pomPath),StandardCharsets.UTF_8);
			// The resolver is only logged, but a failed lookup still stops the rule.
			ProjectDependenciesResolver resolver = helper.getComponent(ProjectDependenciesResolver.class);
			log.debug("Retrieved basedir: " + pomPath);
			log.debug("Retrieved Resolver: " + resolver);
			// A raw text search, so the name also matches inside XML comments or longer names such
			// as "sonar.exclusions.extra".
			if (StringUtils.contains(pomContent,propertyExclusion)) {
				throw new EnforcerRuleException(ERROR_MESSAGE + " " + propertyExclusion);
			}

		} catch (ComponentLookupException e) {
			throw new EnforcerRuleException("Unable to lookup a component " + e.getLocalizedMessage(), e);
		} catch (ExpressionEvaluationException e) {
			throw new EnforcerRuleException("Unable to lookup an expression " + e.getLocalizedMessage(), e);
		} catch (IOException e) {
			// A missing or unreadable POM fails the rule instead of passing it.
			throw new EnforcerRuleException("Unable read file " + e.getLocalizedMessage(), e);

		}

	}

	@Override
	public String getCacheId() {
		return Boolean.toString(FAIL);
	}

	@Override
	public boolean isCacheable() {
		return false;
	}

	@Override
	public boolean isResultValid(EnforcerRule rule) {
		return false;
	}

}
