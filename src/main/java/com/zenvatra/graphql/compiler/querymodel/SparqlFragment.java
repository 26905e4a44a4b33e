/*
 * Turns a SPARQL template attached to a predicate into a pattern node whose rendered text binds
 * the template's placeholder variables to the pattern's subject and object. convertIfNeeded checks
 * a triple pattern's predicate, or its inverse, and sends template predicates through the create
 * factories. Those factories brace bodies that contain SELECT and default a missing end to a
 * _subject or _value variable. toSparql first rewrites hyphenated prefixes and then renames
 * variables: _subject and _value paths become the resolved end variables, other underscore names
 * hang off the subject, and plain names get a per-thread numeric suffix. Renaming also records
 * derived path variables in publicVars, which streamNodes reads, so streamNodes renders first if
 * needed.
 */
package com.zenvatra.graphql.compiler.querymodel;

import com.zenvatra.soaas.common.SparqlStringDetector;
import com.zenvatra.soaas.common.SparqlUtil;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class SparqlFragment extends PatternNode {

	/**
	 * Per-thread counter that gives each new fragment a distinct suffix for its local variables,
	 * so fragments built on one thread get different names; resetVariableOffset drops it so the
	 * next fragment on that thread starts again at 0.
	 */
	private static final ThreadLocal<AtomicLong> VAR_OFFSET_IDX = ThreadLocal.withInitial(AtomicLong::new);

	/**
	 * The value group is non-greedy, so with several BINDs in one body each match stops at the
	 * first " as ?name)" that follows.
	 */
	private static final Pattern BIND_PATTERN = Pattern.compile("BIND\\((?<value>.+?) as (?<var>[?$]\\w+)\\)");
	/**
	 * Case-insensitive whole-word match: "{ select ?x }" matches, "selected" does not.
	 */
	private static final Pattern SELECT_PATTERN = Pattern.compile("\\b[sS][eE][lL][eE][cC][tT]\\b");
	/**
	 * Needs a non-word character before the prefix, so " ex-ns:p" yields "ex-ns", while a prefix
	 * at the very start of the body is not matched.
	 */
	private static final Pattern PREFIX_PATTERN = Pattern.compile("\\W([\\w-]+):");

	private static final String SUBJECT_VAR = "_subject";
	private static final String VALUE_VAR = "_value";
	private static final String LEADING_DOT = "^\\.";

	private final String fragmentBody;
	private final SparqlStringDetector quoteBlockDetector;
	private final boolean inverse;
	private final long offset;

	/**
	 * Stays null until a path variable is met while rendering; streamNodes falls back to the
	 * superclass nodes while it is null.
	 */
	private Set<Var> publicVars;
	private boolean processed = false;

	SparqlFragment(Value subject, String fragmentBody, Value object, boolean inverse, boolean restrictive) {
		super(subject, object, restrictive);
		this.fragmentBody = fragmentBody;
		this.quoteBlockDetector = new SparqlStringDetector(fragmentBody);
		this.inverse = inverse;
		// getAndIncrement means the first fragment on a thread gets 0 and the next gets 1.
		this.offset = VAR_OFFSET_IDX.get().getAndIncrement();
	}

	public static void resetVariableOffset() {
		VAR_OFFSET_IDX.remove();
	}

	public static PatternNode convertIfNeeded(TriplePattern pattern) {
		Value subject = pattern.getSubject();
		Value predicate = pattern.getPredicate();
		Value object = pattern.getObject();

		if (predicate instanceof Iri && SparqlUtil.isSparqlTemplate(predicate.getName())) {
			return create(predicate.getName(), subject, object, pattern.isRestrictive());

		} else if (predicate instanceof Inverse) {
			String inverseValue = ((Inverse) predicate).toIri().getName();
			if (SparqlUtil.isSparqlTemplate(inverseValue)) {
				return createInverse(inverseValue, subject, object, pattern.isRestrictive());
			}
		}

		// Predicates that are not templates leave the pattern unchanged.
		return pattern;
	}

	public static SparqlFragment create(String fragmentBody, Var subject, Var object) {
		return create(fragmentBody, subject, object, false, false, false);
	}

	public static SparqlFragment create(String fragmentBody, Value subject, Value object,
			boolean restrictive) {
		return create(fragmentBody, subject, object, false, false, restrictive);
	}

	public static SparqlFragment create(String fragmentBody, Value subject, Value object,
			boolean inSeparateBlock, boolean inverse, boolean restrictive) {
		String fragment = fragmentBody;

		// A body holding a sub-SELECT is wrapped in braces so it forms its own group.
		if (inSeparateBlock || containsSelect(fragment)) {
			fragment = "{" + fragment + "}";
		}

		// Default placeholder variables let toSparql always resolve both ends.
		if (subject == null) {
			subject = new Var(SUBJECT_VAR);
		}

		if (object == null) {
			object = new Var(VALUE_VAR);
		}

		return new SparqlFragment(subject, fragment, object, inverse, restrictive);
	}

	public static SparqlFragment createInverse(String fragmentBody, Value subject, Value object,
			boolean restrictive) {
		return create(fragmentBody, subject, object, false, true, restrictive);
	}

	private static boolean containsSelect(String fragment) {
		return SELECT_PATTERN.matcher(fragment).find();
	}

	@Override
	public String toSparql() {
		SparqlNode newSubject = resolveSubject();
		String subjectVar = "?" + SUBJECT_VAR;
		if (newSubject != null) {
			subjectVar = newSubject.toSparql();
			// For a Var only the first character of its rendering is dropped before substitution;
			// other nodes are inserted exactly as rendered.
			subjectVar = newSubject instanceof Var ? subjectVar.substring(1) : subjectVar;
		}

		SparqlNode newObject = resolveObject();
		String valueVar = "?" + VALUE_VAR;
		if (newObject != null) {
			valueVar = newObject.toSparql();
			valueVar = newObject instanceof Var ? valueVar.substring(1) : valueVar;
		}

		processed = true;
		// escapePrefixes only swaps '-' for '_', keeping the length, so string positions found on
		// the raw body still line up during variable renaming.
		return replaceBodyVars(escapePrefixes(fragmentBody), subjectVar, valueVar);
	}

	private Value resolveObject() {
		return inverse ? getSubject() : getObject();
	}

	private Value resolveSubject() {
		return inverse ? getObject() : getSubject();
	}

	/**
	 * Copies the text between matches unchanged and rewrites each matched name; with offset 3, a
	 * plain name x becomes x_3.
	 */
	private String replaceBodyVars(String body, String subject, String object) {

		Matcher matcher = SparqlUtil.VAR_PATTERN_WITH_PATH.matcher(body);
		StringBuilder resultBody = new StringBuilder();
		int idx = 0;

		while (matcher.find(idx)) {
			String variable = matcher.group(1);
			resultBody.append(body, idx, matcher.start(1));

			if (variable.startsWith(SUBJECT_VAR)) {
				replaceSpecialVar(subject, resultBody, variable, SUBJECT_VAR, resolveSubject());
			} else if (variable.startsWith(VALUE_VAR)) {
				replaceSpecialVar(object, resultBody, variable, VALUE_VAR, resolveObject());
			} else if (variable.startsWith("_")) {
				// Other underscore names attach to the subject: "_foo.bar" with subject name s
				// becomes "s_foo_bar" and records s.foo and s.foo.bar as public vars.
				addPublicVar(resolveSubject(), variable.substring(1));
				resultBody.append(subject).append(variable.replace('.', '_'));
			} else {
				resultBody.append(variable);
				// Names inside string literals keep their text without a suffix.
				if (!quoteBlockDetector.isInsideString(matcher.start(1))) {
					resultBody.append("_").append(offset);
				}
			}

			idx = matcher.end(1);
		}

		resultBody.append(body, idx, body.length());

		return resultBody.toString();
	}

	/**
	 * With currentVar "_value.name", specialVarName "_value" and replacement "o", the text becomes
	 * "o_name" and "name" is recorded under the object; a bare "_value" becomes just "o" and
	 * records nothing.
	 */
	private void replaceSpecialVar(String replacement, StringBuilder resultBody, String currentVar, String specialVarName, Value value) {
		String subjectVarName = currentVar.replace(specialVarName, replacement);

		if (subjectVarName.length() > replacement.length()) {
			addPublicVar(value, currentVar.replace(specialVarName, "")
					.replaceFirst(LEADING_DOT, ""));
		}

		resultBody.append(subjectVarName.replace('.', '_'));
	}

	private void addPublicVar(Value parentVar, String subVarName) {
		if (publicVars == null) {
			publicVars = new LinkedHashSet<>();
		}

		// Each prefix of the dotted path becomes its own Var chained to the previous one, so "a.b"
		// adds parent.a and then parent.a.b, kept in insertion order.
		String[] subVars = subVarName.split("\\.");
		Var lastVar = new Var((Var)parentVar, subVars[0]);
		publicVars.add(lastVar);

		for (int i = 1; i < subVars.length; i++) {
			lastVar = new Var(lastVar, subVars[i]);
			publicVars.add(lastVar);
		}
	}

	private String escapePrefixes(String body) {
		Matcher matcher = PREFIX_PATTERN.matcher(body);
		StringBuilder resultBody = new StringBuilder();
		int idx = 0;

		while (matcher.find(idx)) {
			String prefix = matcher.group(1);
			resultBody.append(body, idx, matcher.start(1));

			// Hyphens in prefix names are replaced only outside string literals.
			if (prefix.contains("-")) {
				if (!quoteBlockDetector.isInsideString(matcher.start(1))) {
					resultBody.append(prefix.replace('-', '_'));
				} else {
					resultBody.append(prefix);
				}
			} else {
				resultBody.append(prefix);
			}
			idx = matcher.end(1);
		}

		resultBody.append(body, idx, body.length());

		return resultBody.toString();
	}

	/**
	 * Accepts a String or a Var, where a Var is compared by its rendering. The fragment is
	 * rendered again on each call, so the name must match the rewritten form (e.g. "?x_3").
	 * Returns the expression text of the first matching BIND.
	 */
	public Optional<String> getBindValue(Object variable) {
		String varName;
		
		if (variable instanceof String) {
			varName = variable.toString();
		} else if (variable instanceof Var) {
			varName = ((Var)variable).toSparql();
		} else {
			throw new IllegalArgumentException("Unsupported var identifier: " + variable);
		}

		Matcher matcher = BIND_PATTERN.matcher(toSparql());
		int startPos = 0;

		while (matcher.find(startPos)) {
			String foundVarName = matcher.group("var");
			if (varName.equals(foundVarName)) {
				return Optional.of(matcher.group("value"));
			}

			startPos = matcher.end("var");
		}

		return Optional.empty();
	}

	@Override
	public Stream<SparqlNode> streamNodes() {
		// toSparql must be called first to replace vars and populate publicVars
		if (!processed) {
			toSparql();
		}

		if (publicVars == null) {
			return super.streamNodes();
		}

		// Ordered as subject, then the recorded path variables, then object.
		return Stream.concat(Stream.of(getSubject()), Stream.concat(publicVars.stream(), Stream.of(getObject())));
	}

	@Override
	public Stream<String> getUsedPrefixes() {
		// Scans the raw body and takes every match, inside strings too, turning hyphens to
		// underscores to match the escaped form.
		Matcher matcher = PREFIX_PATTERN.matcher(fragmentBody);
		int start = 0;
		Set<String> prefixes = new LinkedHashSet<>();

		while (matcher.find(start)) {
			prefixes.add(matcher.group(1).replace('-', '_'));
			start = matcher.end(1);
		}

		return prefixes.stream();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof SparqlFragment)) {
			return false;
		}

		if (!super.equals(obj)) {
			return false;
		}

		SparqlFragment fragment = (SparqlFragment) obj;
		// Only the superclass state and the body are compared; inverse and offset are not.
		return Objects.equals(fragmentBody, fragment.fragmentBody);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), fragmentBody);
	}
}
