/*
 * Immutable outcome of evaluating one expression: its text, the node it resolved to, the raw value
 * and its display text, plus a success flag and an optional error.
 */
package com.evbetia.player.model.script;

public class EvalResult {

	public final String expression;
	public final ValueNode node;
	public final Object value;
	public final String displayValue;
	public final boolean isSuccessful;
	public final String error;

	/**
	 * For results without a value, value is null and displayValue empty, so appending this result
	 * to template output adds nothing.
	 */
	protected EvalResult(String expression, ValueNode node, boolean isSuccessful, String error){
		this.expression = expression;
		this.node = node;
		this.isSuccessful = isSuccessful;
		this.error = error;
		this.value = null;
		displayValue = "";
	}

	public EvalResult(String expression, ValueNode node, Object value, String displayValue, boolean isSuccessful,
			String error) {
		super();
		this.expression = expression;
		this.node = node;
		this.value = value;
		this.displayValue = displayValue;
		this.isSuccessful = isSuccessful;
		this.error = error;
	}
	
}
