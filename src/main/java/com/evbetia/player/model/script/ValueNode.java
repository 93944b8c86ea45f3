/*
 * Models a tree of script data in which each node holds a value and an optional ordered map of
 * named children, and evaluates dotted expressions against it. setJson copies a Gson tree into the
 * nodes: it reuses children by key, drops keys the new JSON lacks, and stores the children map
 * itself as the value of objects and arrays. Changes set a dirty flag that commitChanges gathers
 * and clears across the subtree. eval follows child names part by part and hands the first part
 * that names no child, with the rest of the text, to a ValueFormatters function, producing an
 * EvalResult.
 */
package com.evbetia.player.model.script;

import com.google.common.base.Objects;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.evbetia.player.app.conf.AppContext;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueNode {
	//DEBUG setting, should be false by default
	public final static boolean IS_DISPLAY_DEBUG = false;
	
	/**
	 * Contract for the functions callable at the end of an expression. format returns the text to
	 * display for the node, getSpec gives the usage text quoted in argument errors, and
	 * isAllowOnCompositeValue tells evalMember whether to warn when the node has children.
	 */
	public interface ValueFormatter {
		String format(ValueNode valueNode, Object[] args) throws Exception;
		
		String getSpec();
		
		boolean isAllowOnCompositeValue();
	}

	/**
	 * The default answer false makes evalMember attach a warning whenever the formatter runs on a
	 * node with children.
	 */
	public static abstract class AbstractValueFormatter implements ValueFormatter {
		public boolean isAllowOnCompositeValue() {
			return false;
		}
	}

	/**
	 * For nodes built from JSON objects or arrays, or given children while they had no value, this
	 * is the children map itself, which getDisplayValue checks by identity.
	 */
	volatile Object value;
	volatile Map<String, ValueNode> children;
	/**
	 * Starts true so that a new node is reported by its first commitChanges.
	 */
	volatile boolean isDirty = true;
	long updated = 0;

	public ValueNode() {
	}

	public ValueNode(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		if (hasChildren()) {
			StringBuilder sb = new StringBuilder("[");
			for (String key : children.keySet()) {
				ValueNode child = children.get(key);
				sb.append(" key - '").append(key).append("' value - '");
				if (child != null) {
					sb.append(child.toString()).append("', ");
				} else {
					sb.append("-null-");
				}
			}
			sb.append("]");
			return sb.toString();
		} else {
			return getDisplayValue();
		}
	}

	/**
	 * Returns string representation of value, for nodes constructed from JSON it is usually
	 * source representation of raw JSON value.
	 * For composite nodes it returns "[]"
	 * 
	 * @return String representation of  value
	 */
	public String getDisplayValue() {
		Object value = getValue();
		Map<String, ValueNode> children = this.children;
		// The check uses identity, not equality: only a node whose value is its own children map
		// prints as "[]", and a node with both a separate value and children shows the value.
		if (value == children && children != null) {
			return "[]";
		} else {
			return value != null ? value.toString() : "";
		}
	}

	/**
	 * Returns value of node - similar to getDisplayValue except
	 * it returns null if value was not set 
	 * 
	 * @return string value
	 */
	public String getStringValue() {
		Object value = getValue();
		return value != null ? value.toString() : null;
	}

	public Object getValue() {
		return value;
	}

	public ValueNode setValue(Object value) {
		Object oldValue = this.value;
		// Guava's null-safe equality keeps repeated identical writes from marking the node dirty.
		// Storing the same children map again is also not a change, which is why setJson flags
		// removed keys itself.
		if (!Objects.equal(value, oldValue)) {
			this.value = value;
			isDirty = true;
		}
		return this;
	}

	public boolean isEmpty() {
		// A node whose value is an empty children map is not empty, since its value is non-null.
		return !hasChildren() && value == null;
	}

	public boolean hasChildren() {
		Map<String, ValueNode> children = this.children;
		return children != null && !children.isEmpty();
	}

	public ValueNode getChild(String field) {
		Map<String, ValueNode> children = this.children;
		return children != null ? children.get(field) : null;
	}

	public boolean hasChild(String field) {
		Map<String, ValueNode> children = this.children;
		return children != null && children.containsKey(field);
	}

	protected Map<String, ValueNode> createChildrenMap() {
		return new LinkedHashMap<String, ValueNode>();
	}

	/**
	 * Synchronized so that two threads cannot each install a map. The map becomes the value only
	 * when none was set, so an existing scalar value is kept beside the new children.
	 */
	protected synchronized Map<String, ValueNode> createChildren() {
		if (children == null) {
			children = createChildrenMap();
			if (value == null) {
				setValue(children);
			}
			isDirty = true;
		}
		return children;
	}

	public synchronized void removeChildren() {
		if (children != null) {
			// Only the map reference is dropped and the value is left as is, so callers replace
			// the value first, as setJson does.
			children = null;
			isDirty = true;
		}
	}

	public void setChild(String field, ValueNode child) {
		// Replacing an existing key keeps its original position in the LinkedHashMap order.
		Map<String, ValueNode> children = createChildren();
		children.put(field, child);
		isDirty = true;
	}

	public ValueNode createChild(String field) {
		// Existing children are returned untouched, which lets setJson update nodes in place
		// rather than replace them.
		ValueNode child = getChild(field);
		if (child == null) {
			child = new ValueNode();
			setChild(field, child);
		}
		return child;
	}

	public boolean getDirty() {
		return isDirty;
	}

	public boolean setDirty(boolean isDirty) {
		boolean oldDirty = this.isDirty;
		this.isDirty = isDirty;
		return oldDirty;
	}

	protected boolean commitChanges(Set<ValueNode> changed) {
		// The recursive call runs before its result is tested, so every child is visited and all
		// flags below are cleared even after a change is found. Returns true if this node or any
		// descendant was dirty, and a null set clears the flags without collecting.
		boolean isChanged = isDirty;
		if (changed != null && isChanged) {
			changed.add(this);
		}
		Map<String, ValueNode> children = this.children;
		if (children != null) {
			for (ValueNode child : children.values()) {
				if (child.commitChanges(changed)) {
					isChanged = true;
				}
			}
		}
		isDirty = false;
		return isChanged;
	}

	public void setJson(JsonObject json, String fieldName) {
		ValueNode child = createChild(fieldName);
		if (json.has(fieldName)) {
			JsonElement elem = json.get(fieldName);
			child.setJson(elem);
		} else {
			// A missing field sets only the child's value to null, and any children the child
			// already had stay.
			child.setValue(null);
		}
	}

	public ValueNode setJson(JsonElement json) {
		if (json.isJsonPrimitive()) {
			JsonPrimitive val = json.getAsJsonPrimitive();
			if (val.isString()) {
				setValue(val.getAsString());
			} else if (val.isNumber()) {
				setValue(val.getAsNumber());
			} else if (val.isBoolean()) {
				setValue(val.getAsBoolean());
			} else {
				setValue(val.getAsString());
			}
			// The value is replaced before the map is dropped, so the node never keeps its old
			// children map as value.
			removeChildren();
		} else if (json.isJsonNull()) {
			setValue(null);
			removeChildren();
		} else if (json.isJsonArray()) {
			JsonArray array = json.getAsJsonArray();
			List<String> newKeys = new ArrayList<>();
			for (int i = 0; i < array.size(); i++) {
				// Array items become children keyed "0", "1" and so on, updated in place by key.
				String key = Integer.toString(i);
				setJsonChild(key, array.get(i));
				newKeys.add(key);
			}
			// Read after the loop so it sees a map created by setJsonChild. For an empty array on
			// a node without children it stays null, and the value becomes null rather than an
			// empty map.
			Map<String, ValueNode> children = this.children;
			if (children != null) {
				// retainAll returns true when keys were dropped, for example an array shrinking
				// from 3 items to 2 removes "2". That removal would not otherwise mark the node
				// dirty.
				isDirty |= children.keySet().retainAll(newKeys);
			}
			setValue(children);
		} else if (json.isJsonObject()) {
			List<String> newKeys = new ArrayList<>();
			for (Map.Entry<String, JsonElement> jsonEntry : json.getAsJsonObject().entrySet()) {
				String key = jsonEntry.getKey();
				setJsonChild(key, jsonEntry.getValue());
				newKeys.add(key);
			}
			Map<String, ValueNode> children = this.children;
			if (children != null) {
				isDirty |= children.keySet().retainAll(newKeys);
			}
			setValue(children);
		} else {
			// The node is left unchanged in this case.
			AppContext.logger().error(this, "unrecognized json type " + json);
		}
		return this;
	}

	private void setJsonChild(String name, JsonElement element) {
		ValueNode child = createChild(name);
		child.setJson(element);
	}

	public String printTree() {
		StringWriter s = new StringWriter();
		PrintWriter w = new PrintWriter(s);
		// Each line is name=displayValue, indented one tab more per level, starting from "root".
		printTree("root", w, "\t", "");
		w.close();
		return s.toString();
	}

	public void printTree(String name, PrintWriter out, String ident, String curIdent) {
		out.print(curIdent);
		out.print(name);
		out.print("=");
		out.println(getDisplayValue());
		Map<String, ValueNode> children = this.children;
		if (children != null) {
			for (Map.Entry<String, ValueNode> childEntry : children.entrySet()) {
				childEntry.getValue().printTree(childEntry.getKey(), out, ident, curIdent + ident);
			}
		}
	}

	public EvalResult eval(String expression) {
		return eval(expression, expression);
	}

	public EvalResult eval(String resource, String expression) {
		// Null or blank evaluates to this node itself.
		String expr = expression != null ? expression.trim() : "";
		EvalResult evalResult;
		if (expr.length() > 0) {
			// Splits on every dot, including dots inside formatter arguments such as
			// formatTime('dd.MM'), and the protected eval recovers the raw text from its offset.
			// The limit of 100 leaves any further dots inside the last part.
			String[] accessors = expr.split("\\.", 100);
			for (int i = 0; i < accessors.length; i++) {
				accessors[i] = accessors[i].trim();
			}
			evalResult = eval(resource, expr, accessors, 0, 0);
		} else {
			evalResult = new EvalResult(expr, this, getValue(), getDisplayValue(), true, null);
		}
		return evalResult;
	}

	/**
	 * startIndex is the offset of the current part within exprSource, and each step moves it past
	 * the next dot.
	 */
	protected EvalResult eval(String resource, String exprSource, String[] exprPath, int pathIndex, int startIndex) {
		EvalResult result;
		if (pathIndex >= exprPath.length) {
			result = new EvalResult(exprSource, this, getValue(), getDisplayValue(), true, null);
		} else {
			//evaluate by path part value
			String pathPart = exprPath[pathIndex];
			ValueNode child = getChild(pathPart);
			if (child != null) {
				// Passing the offset just after the next dot lets a later step take the untouched
				// rest of the expression. In "item.formatTime('dd.MM')" the parts after item are
				// "formatTime('dd" and "MM')", and the offset becomes 5.
				result = child.eval(resource, exprSource, exprPath, pathIndex + 1, exprSource.indexOf('.', startIndex) + 1);
			} else {
				// A part that names no child and is not last must start a formatter call that runs
				// to the end, so the remainder is re-read raw: "item.formatTime('dd.MM')" yields
				// "formatTime('dd.MM')". A remainder not ending in ')' is a bracket error, so
				// "price().x" fails.
				if (pathIndex != exprPath.length - 1) {
					pathPart = exprSource.substring(startIndex).trim();
					if (pathPart.charAt(pathPart.length() - 1) != ')') {
						int argStart = pathPart.indexOf('(');
						int argEnd = pathPart.indexOf(')');
						result = getBracketError(resource, exprSource, pathPart, argStart, argEnd);
					} else {
						result = evalValue(resource, exprSource, pathPart, startIndex);
					}
				} else {
					result = evalValue(resource, exprSource, pathPart, startIndex);
				}
			}
		}
		return result;
	}

	private EvalResult evalValue(String resource, String exprSource, String pathPart, int startIndex) {
		EvalResult result;
		String memberExpr = pathPart;
		int argStart = memberExpr.indexOf('(');
		// argEnd counts only a closing bracket at the very end, and argStart > 0 requires a
		// non-empty name before '('.
		int argEnd = memberExpr.endsWith(")") ? memberExpr.length() - 1 : -1;
		if (argStart > 0 && argEnd > argStart) {
			String name = memberExpr.substring(0, argStart);
			String[] args;
			// Empty parentheses give null args, which formatters read as all arguments omitted.
			if (argEnd - argStart == 1) {
				args = null;
			} else {
				// Splits on every comma, even inside quotes: "replaceRegex('a,b', 'x')" passes the
				// pieces "'a", "b'" and " 'x'", so a quoted argument cannot hold a comma.
				args = memberExpr.substring(argStart + 1, argEnd).split(",");
			}
			result = evalMember(resource, exprSource, memberExpr, name, args);
		} else {
			result = getBracketError(resource, exprSource, memberExpr, argStart, argEnd);
		}
		return result;
	}
	
	protected EvalResult evalMember(String resource, String exprSource, String memberExpr, String name, String[] strArgs) {
		EvalResult result;
		ValueFormatter formatter = ValueFormatters.DEFAULT.get(name);
		if (formatter != null) {
			Object[] args;
			if (strArgs != null) {
				args = new Object[strArgs.length];
				try {
					for (int i = 0; i < args.length; i++) {
						args[i] = getArgValue(memberExpr, strArgs[i]);
					}
				} catch (Exception ex) {
					// An argument that cannot be parsed returns a failed result that still points
					// at this node.
					return new EvalResult(exprSource, this, false, ex.getMessage());
				}
			} else {
				args = null;
			}
			try {
				String displayValue = formatter.format(this, args);
				String evalError = null;
				// The formatted text is kept, and only a warning is attached, when a formatter not
				// meant for composite values runs on a node with children.
				if (hasChildren() && !formatter.isAllowOnCompositeValue()) {
					evalError = "WARNING evaluating '" + memberExpr + "' on composite value in '" + resource + "'";
				}
				result = new EvalResult(exprSource, this, getValue(), displayValue, true, evalError);
			} catch (SkipCreativeException ex) {
				// SkipCreativeException is passed up unchanged instead of becoming an error
				// result, so it leaves eval entirely.
				throw ex;
			} catch (Exception ex) {
				// Other formatter failures become a failed result with empty display text and a
				// message prefixed by the function name.
				result = new EvalResult(exprSource, null, null, "", false, name + " error: " + ex.getMessage() + ", in " + resource);
			}
		} else {
			result = new EvalResult(exprSource, null, null, "", false, "'" + name + "' is not defined in '" + resource + "'");
		}
		return result;
	}

	static EvalResult getBracketError(String resource, String exprSource, String pathPart, 
			int argStart, int argEnd) {
		String error;
		// Examples: "price)" and "pri)ce" give missing '(', "abc" gives not defined, and "price("
		// or "(x)" give misplaced or missing ')'.
		if (argStart < 0) {
			if (argEnd < 0) {
				if (pathPart.indexOf(')') >= 0) {
					error = "missing '(' for '" + pathPart + "' in " + resource;
				} else {
					error = "'" + pathPart + "' is not defined in " + resource;
				}
			} else {
				error = "missing '(' for '" + pathPart + "' in " + resource;
			}
		} else {
			error = "misplaced or missing ')' for '" + pathPart + "' in " + resource;
		}
		EvalResult result = new EvalResult(exprSource, null, false, error);
		return result;
	}

	static Object getArgValue(String memberExpr, String val) throws Exception {
		Object o = null;
		String s = val.trim();
		// A blank argument, as in substring(1, ), becomes null and so counts as omitted.
		if (!s.isEmpty()) {
			
			char startCh = s.charAt(0);
			int lastIdx = s.length() - 1;
			char endCh = s.charAt(lastIdx);
			
			if ((startCh == '"' && endCh == '"') || (startCh == '\'' && endCh == '\'')) {
				// Matching single or double quotes give the text between them with no escape
				// processing, and a lone quote character gives an empty string.
				o = lastIdx > 1 ? s.substring(1, lastIdx) : "";
			} else {
				try {
					JsonParser json = new JsonParser();
					// Anything else is parsed as a JSON value by wrapping it in an object. Numbers
					// give a Number, true and false give a Boolean and null gives null, while a
					// bare word, array or object is rejected with the generic message.
					JsonElement dataElement = json.parse(new StringReader("{val: " + s + "}")).getAsJsonObject().get("val");
					if (dataElement.isJsonPrimitive()) {
						JsonPrimitive prim = dataElement.getAsJsonPrimitive();
						if (prim.isNumber()) {
							o = prim.getAsNumber();
						} else if (prim.isBoolean()) {
							o = prim.getAsBoolean();
						} else {
							throw new Exception();
						}
					} else if (dataElement.isJsonNull()) {
						o = null;
					} else {
						throw new Exception();
					} 
				} catch (Exception e) {
					throw new Exception("argument does not evaluate to value");
				}
			}
		}
		return o;
	}

}
