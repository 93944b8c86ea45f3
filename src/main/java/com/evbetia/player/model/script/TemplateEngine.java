/*
 * Turns text containing ${root.path} placeholders into reusable templates. compile splits the text
 * into literal and expression parts, looks up each placeholder's root name in a map of value trees
 * and collects warnings; text with no placeholder becomes a fixed literal template. Evaluating an
 * expression template appends each part in order and gathers the result and any error of each
 * expression. Expression templates also listen to their value trees and, once evaluated,
 * re-evaluate on each change, notifying a registered listener only when the output or the skip
 * flag differs.
 */
package com.evbetia.player.model.script;

import com.evbetia.player.util.IListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class TemplateEngine {

	/**
	 * Matches ${...} unless the dollar follows a backslash; group 1 is the whole placeholder and
	 * group 2 the inner text, ending at the first '}'. In "a ${x.y} \${z}" only ${x.y} matches,
	 * and the escaped one stays in the output with its backslash.
	 */
	static final Pattern EXPR_PATTERN = Pattern.compile("(?<!\\\\)(\\$\\{([^}]*?)\\})");
	static final TemplateEngine instance = new TemplateEngine();

	/**
	 * Cheap check for "${" anywhere; it is also true for escaped placeholders, so compile can
	 * still end with a literal template. Empty content gives false.
	 */
	public boolean mayHaveExpression(CharSequence content) {
		final int lastIdx = content.length() - 1;
		for (int i = 0; i <= lastIdx; i++) {
			if (content.charAt(i) == '$' && i < lastIdx && content.charAt(i + 1) == '{') {
				return true;
			}
		}
		return false;
	}

	public ITemplate compile(String content, Map<String, ValueTree> properties) {
		if (!mayHaveExpression(content)) {
			return new LiteralTemplate(content);
		}
		List<ITemplatePart> templateParts = new ArrayList<>(3);
		List<ValueTree> exprRoots = new ArrayList<>(1);
		List<String> warnings = new ArrayList<>(0);
		Matcher m = EXPR_PATTERN.matcher(content);
		int lastMatchEnd = 0;
		// Text between the previous match and this one becomes a literal part; e.g. "Hi
		// ${u.name}!" gives literal "Hi ", expression u.name, then literal "!" after the loop.
		while (m.find()) {
			int start = m.start(1);
			if (start > lastMatchEnd) {
				templateParts.add(new TemplateLiteral(content.subSequence(lastMatchEnd, start)));
			}
			lastMatchEnd = m.end(1);
			String expression = m.group(2);
			TemplateExpression templateExpr = new TemplateExpression(expression, properties);
			templateParts.add(templateExpr);
			if (templateExpr.parseError != null) {
				warnings.add(templateExpr.parseError);
			}
			// Parts with an unknown root stay in the list but produce no output when evaluated.
			if (templateExpr.root != null) {
				exprRoots.add(templateExpr.root);
			}
		}
		// With no unescaped match at all, the text is kept verbatim.
		if (templateParts.size() > 0) {
			int contentLen = content.length();
			if (lastMatchEnd < contentLen) {
				templateParts.add(new TemplateLiteral(content.subSequence(lastMatchEnd, contentLen)));
			}
			return new ExpressionTemplate(templateParts, exprRoots, properties, warnings);
		}
		return new LiteralTemplate(content);
	}

	/**
	 * Uses the one-argument eval of the given tree, with no root-name splitting.
	 */
	public EvalResult evaluateExpression(String expression, ValueTree root) {
		return root.eval(expression);
	}

	public interface ITemplate {

		TemplateEvalResult evaluate(Map<String, ValueTree> properties);

		List<String> getParseWarnings();

		void setChangeListener(ITemplateListener listener);

		public boolean isLiteral();
	}

	static class TemplateExpression implements ITemplatePart {

		public final String rootName;
		public final String expression;
		public final ValueTree root;
		public final String expressionSrc;
		public final String parseError;

		/**
		 * Splits at the first dot: "screen.a.b" gives root "screen" and expression "a.b". "screen"
		 * alone gives an empty expression, "x." is an error, and a leading dot keeps the whole
		 * text as the root name. A root that suppresses errors clears any parse error.
		 */
		public TemplateExpression(String expr, Map<String, ValueTree> properties) {
			String error = null;
			final int rootNameEnd = expr.indexOf(".");
			if (rootNameEnd > 0) {
				rootName = expr.substring(0, rootNameEnd);
				if (rootNameEnd != expr.length() - 1) {
					expression = expr.substring(rootNameEnd + 1, expr.length());
				} else {
					expression = "";
					error = "unexpected '.' at the end of '" + expr;
				}
			} else {
				rootName = expr;
				expression = "";
			}
			root = properties.get(rootName);
			if (root == null && error == null) {
				error = "no property '" + rootName + "' in '" + expr + "' ";
			}
			this.expressionSrc = expr;
			if (root != null && root.isSuppressErrors()) {
				error = null;
			}
			parseError = error;
		}

		@Override
		public void evaluate(StringBuilder output, Map<String, ValueTree> properties, List<EvalResult> result,
				List<String> errors) {
			// Unknown roots append nothing here; their error was reported only as a compile
			// warning.
			if (root != null) {
				EvalResult evalResult = root.eval(expressionSrc, expression);
				result.add(evalResult);
				// Failed evaluations still append their display value, and their error is dropped
				// when the root suppresses errors.
				if (evalResult.error != null && !root.isSuppressErrors()) {
					errors.add(evalResult.error);
				}
				output.append(evalResult.displayValue);
			}
		}

		@Override
		public String toString() {
			return "TemplateExpression('" + expression + "')";
		}
	}

	static class TemplateLiteral implements ITemplatePart {
		public final CharSequence content;

		public TemplateLiteral(CharSequence content) {
			this.content = content;
		}

		@Override
		public void evaluate(StringBuilder sb, Map<String, ValueTree> properties, List<EvalResult> result,
				List<String> errors) {
			sb.append(content);
		}

		@Override
		public String toString() {
			return "TemplateLiteral('" + content + "')";
		}
	}

	interface ITemplatePart {
		void evaluate(StringBuilder sb, Map<String, ValueTree> properties, List<EvalResult> result,
				List<String> errors);
	}

	/**
	 * Registers its change handler on each root in the constructor, once per occurrence in the
	 * list, and keeps the properties map for re-evaluation on change.
	 */
	public static class ExpressionTemplate implements ITemplate {
		public final List<ValueTree> roots;
		public final List<ITemplatePart> templateParts;
		public final List<String> compileWarnings;
		/**
		 * Shared between evaluate and the change handler; it is null until the first evaluate, so
		 * changes before then are not reported.
		 */
		volatile TemplateEvalResult lastResult = null;
		volatile ITemplateListener changeListener;
		private final Map<String, ValueTree> properties;

		ValueTree.IValueListener changeHandler = new ValueTree.IValueListener() {
			@Override
			public void update(ValueTree observable, Set<ValueNode> values) {
				final ITemplateListener listener = ExpressionTemplate.this.changeListener;
				if (listener != null) {
					TemplateEvalResult oldResult = lastResult;
					// Example: the last output is "10 items" and a change yields "11 items", so
					// the listener gets the new result; the same output with the same skip flag
					// sends nothing.
					if (oldResult != null) {
						TemplateEvalResult newResult = evaluate(properties);
						if (!StringUtils.equals(newResult.output, oldResult.output)
								|| newResult.skipCreative != oldResult.skipCreative) {
							listener.update(ExpressionTemplate.this, newResult);
							lastResult = newResult;
						}
					}
				}
			}
		};

		public ExpressionTemplate(List<ITemplatePart> templateParts, List<ValueTree> expressionRoots,
				Map<String, ValueTree> properties, List<String> warnings) {
			this.roots = Collections.unmodifiableList(expressionRoots);
			this.templateParts = Collections.unmodifiableList(templateParts);
			this.properties = properties;
			this.compileWarnings = warnings;
			for (ValueTree root : this.roots) {
				root.addListener(changeHandler);
			}
		}

		@Override
		public TemplateEvalResult evaluate(Map<String, ValueTree> properties) {
			StringBuilder sb = new StringBuilder();
			List<EvalResult> evaluated = new ArrayList<>();
			List<String> errors = new ArrayList<>();
			boolean skipCreative = false;
			try {
				for (ITemplatePart part : templateParts) {
					part.evaluate(sb, properties, evaluated, errors);
				}
			} catch (SkipCreativeException ex) {
				skipCreative = true;
			}
			lastResult = new TemplateEvalResult(roots, errors, evaluated, sb.toString(), skipCreative);
			return lastResult;
		}

		public ITemplateListener getChangeListener() {
			return changeListener;
		}

		@Override
		public void setChangeListener(ITemplateListener listener) {
			this.changeListener = listener;
		}

		@Override
		public List<String> getParseWarnings() {
			return compileWarnings;
		}

		@Override
		public boolean isLiteral() {
			return false;
		}
	}

	/**
	 * The content never changes, so setChangeListener ignores the listener and each evaluate
	 * returns a new result with the same text.
	 */
	public static class LiteralTemplate implements ITemplate {

		public final String content;

		LiteralTemplate(String content) {
			this.content = content;
		}

		@Override
		public TemplateEvalResult evaluate(Map<String, ValueTree> properties) {
			return new TemplateEvalResult(content);
		}

		@Override
		public List<String> getParseWarnings() {
			return Collections.emptyList();
		}

		@Override
		public void setChangeListener(ITemplateListener listener) {
		}

		@Override
		public boolean isLiteral() {
			return true;
		}
	}

	public interface ITemplateListener extends IListener<ExpressionTemplate, TemplateEvalResult> {

	}

	/**
	 * Output of one template evaluation; for literal templates the lists are empty and
	 * skipCreative is false.
	 */
	public static class TemplateEvalResult {
		public final List<ValueTree> roots;
		public final List<String> errors;
		public final List<EvalResult> evaluated;
		public final String output;
		public final boolean skipCreative;

		public TemplateEvalResult(List<ValueTree> roots, List<String> errors, List<EvalResult> evaluated,
				String output, boolean skipContent) {
			this.roots = roots;
			this.errors = errors;
			this.evaluated = evaluated;
			this.output = output;
			this.skipCreative = skipContent;
		}

		public TemplateEvalResult(String content) {
			this.roots = Collections.emptyList();
			this.errors = Collections.emptyList();
			this.evaluated = Collections.emptyList();
			this.output = content;
			this.skipCreative = false;
		}
	}

	/**
	 * Shared engine; it holds no mutable state, so one instance serves every caller.
	 */
	public static TemplateEngine instance() {
		return instance;
	}

}
