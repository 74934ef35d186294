/*
 * Maven Enforcer rule that fails the build when any file under the project base directory has a
 * name matching the configured regular expression. execute resolves the base directory, and
 * findFiles walks it through listFilesUsingFileWalkAndVisitor to gather bare file names, which it
 * then filters by the pattern. A non-empty result makes execute throw, and lookup or I/O errors
 * are rethrown as EnforcerRuleException. Caching is turned off, so the check runs every time.
 */
package it.calvidex.enforcer.rule;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.Set;

import org.apache.maven.enforcer.rule.api.EnforcerRule;
import org.apache.maven.enforcer.rule.api.EnforcerRuleException;
import org.apache.maven.enforcer.rule.api.EnforcerRuleHelper;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.ProjectDependenciesResolver;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;

@SuppressWarnings({ "unused", "deprecation" })
public class FileExistRule implements EnforcerRule {
	private static final boolean FAIL = true;
	// String.matches must match the whole name, so with this empty default no real file name
	// matches and the rule passes until a pattern is configured.
	private String regex = "";
	private static final String ERROR_MESSAGE = "Found file match regular expression";

	@Override
	public void execute(EnforcerRuleHelper helper) throws EnforcerRuleException {
		Log log = helper.getLog();
		try {
			String basedir = (String) helper.evaluate("${project.basedir}/");
			File baseDirectory = new File(basedir);
			Set<String> ls = findFiles(baseDirectory, regex, helper);
			// The resolver is only written to the debug log, but a failed lookup still fails the
			// rule through ComponentLookupException.
			ProjectDependenciesResolver resolver = helper.getComponent(ProjectDependenciesResolver.class);
			log.debug("Retrieved basedir: " + basedir);
			log.debug("Retrieved Resolver: " + resolver);
			// One matching name is enough to fail the build.
			if (!ls.isEmpty()) {
				log.error(ERROR_MESSAGE);
				throw new EnforcerRuleException(ERROR_MESSAGE + " " + regex);
			}

		} catch (ComponentLookupException e) {
			throw new EnforcerRuleException("Unable to lookup a component " + e.getLocalizedMessage(), e);
		} catch (ExpressionEvaluationException e) {
			throw new EnforcerRuleException("Unable to lookup an expression " + e.getLocalizedMessage(), e);
		} catch (IOException e) {
			throw new EnforcerRuleException("Unable read file " + e.getLocalizedMessage(), e);

		}

	}

	private static Set<String> findFiles(File file, String regex, EnforcerRuleHelper helper) throws IOException {
		Log log = helper.getLog();
		Set<String> ls = new HashSet<>();
		// A missing base directory is only logged; the empty set returned makes execute pass.
		if (file.exists() && file.isDirectory()) {

			ls = listFilesUsingFileWalkAndVisitor(file.getAbsolutePath());

			// keep only the file names matching the regular expression
			ls.removeIf(s -> {
				log.debug(s);
				// Whole-name match, for example ".*\\.bak" keeps "old.bak" but drops
				// "old.bak.txt".
				return !s.matches(regex);
			});
			log.info("size " + ls.size());
			ls.forEach(log::debug);
		} else
			log.error(file.getAbsolutePath() + " Directory doesn't exists");

		return ls;
	}

	// Only names are stored, not paths, so the same name in two directories counts once.
	public static Set<String> listFilesUsingFileWalkAndVisitor(String dir) throws IOException {
	    Set<String> fileList = new HashSet<>();
	    Files.walkFileTree(Paths.get(dir), new SimpleFileVisitor<Path>() {
	        @Override
	        public FileVisitResult visitFile(Path file,
	                BasicFileAttributes attrs) throws IOException {
	            if (!Files.isDirectory(file)) {
	            	fileList.add(file.getFileName().toString());
	            }
	            return FileVisitResult.CONTINUE;
	        }
	    });

	    return fileList;
	}
	@Override
	public String getCacheId() {
		// isCacheable returns false, so this constant id is never used to reuse a result.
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
