/*
 * Holds the named value formatters that ValueNode expressions call, such as price() or
 * substring(1,3), in a static map filled once when the class loads. Each entry reads its arguments
 * by position from the parsed Object array and checks their types through getStringArg or
 * getNumberArg. It then hands the node to the matching method on the shared DEFAULT instance,
 * which works on the node's display value or raw value and returns the text to render. Failures
 * surface as exceptions that evalMember turns into evaluation messages, while skipCreativeIfNot
 * signals by throwing SkipCreativeException.
 */
package com.evbetia.player.model.script;

import com.evbetia.player.model.script.ValueNode.AbstractValueFormatter;
import com.evbetia.player.model.script.ValueNode.ValueFormatter;
import com.evbetia.player.model.widget.rss.RssDateParser;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

class ValueFormatters {
// priceInt - price integer portion
// priceFract - price fractional portion
// price - price ie xx.yy
// formatTime ([pattern],[timezone],[languageid]) e.g. yyyy-MM, default - 'dd MMMM HH:mm'
// substring(startIndex, [endIndex])
// replaceRegex(inputRegex, replacement, notFoundStrategy = "noAction") - leaves input value returns processed string, "noAction" or "empty" notFoundStrategy
// skipCreativeIfNot(subnodePath)

	public static final ValueFormatters DEFAULT = new ValueFormatters();

	/**
	 * Keyed by the exact function name written in an expression, so lookups are case-sensitive.
	 */
	final static Map<String, ValueFormatter> standardFunctions = new HashMap<>();

	static {
		standardFunctions.put("priceInt", new AbstractValueFormatter() {
			public String format(ValueNode valueNode, Object[] args) throws Exception {
				return ValueFormatters.DEFAULT.getPrice(valueNode, PriceType.PRICE_INT);
			}

			@Override
			public String getSpec() {
				return "priceInt()";
			}
		});

		standardFunctions.put("priceFract", new AbstractValueFormatter() {
			public String format(ValueNode valueNode, Object[] args) throws Exception {
				return ValueFormatters.DEFAULT.getPrice(valueNode, PriceType.PRICE_FRACT);
			}

			@Override
			public String getSpec() {
				return "priceFract()";
			}
		});

		standardFunctions.put("price", new AbstractValueFormatter() {
			public String format(ValueNode valueNode, Object[] args) throws Exception {
				return ValueFormatters.DEFAULT.getPrice(valueNode, PriceType.PRICE);
			}

			@Override
			public String getSpec() {
				return "price()";
			}
		});

		standardFunctions.put("formatTime", new AbstractValueFormatter() {
			public String format(ValueNode valueNode, Object[] args) throws Exception {
				String spec = getSpec();
				// Missing trailing arguments come back as null, which formatTime treats like
				// blank, so formatTime() uses the default pattern, zone and locale.
				return ValueFormatters.DEFAULT.formatTime(valueNode, getStringArg(spec, "pattern", args, 0),
						getStringArg(spec, "timezone", args, 1), getStringArg(spec, "languageid", args, 2));
			}

			@Override
			public String getSpec() {
				return "formatTime([pattern],[timezone],[languageid])";
			}

		});

		standardFunctions.put("substring", new AbstractValueFormatter() {
			public String format(ValueNode valueNode, Object[] args) {
				String spec = getSpec();
				// A missing startIndex reads as 0, and a quoted number such as '2' is accepted
				// through the BigDecimal fallback in getNumberArg.
				int startIndex = getNumberArg(spec, "startIndex", args, 0).intValue();
				// endIndex is optional, defaults to the end of the value
				int endIndex = getArg(args, 1) != null ? getNumberArg(spec, "endIndex", args, 1).intValue()
						: valueNode.getDisplayValue().length();
				return ValueFormatters.DEFAULT.substring(valueNode, startIndex, endIndex);
			}

			@Override
			public String getSpec() {
				return "substring(startIndex, [endIndex])";
			}
		});

		standardFunctions.put("replaceRegex", new AbstractValueFormatter() {
			public String format(ValueNode valueNode, Object[] args) {
				String spec = getSpec();
				return ValueFormatters.DEFAULT.replaceRegex(valueNode, getStringArg(spec, "inputRegex", args, 0),
						getStringArg(spec, "replacement", args, 1), getStringArg(spec, "notFoundStrategy", args, 2));
			}

			@Override
			public String getSpec() {
				return "replaceRegex(inputRegex, replacement, notFoundStrategy = \"noAction\")";
			}
		});

		standardFunctions.put("skipCreativeIfNot", new AbstractValueFormatter() {
			public String format(ValueNode valueNode, Object[] args) {
				String spec = getSpec();
				return ValueFormatters.DEFAULT.skipCreativeIfNot(valueNode, getStringArg(spec, "subnodePath", args, 0));
			}

			@Override
			public String getSpec() {
				return "skipCreativeIfNot(subnodePath)";
			}

			@Override
			public boolean isAllowOnCompositeValue() {
				return true;
			}
		});
	};

	protected ValueFormatters() {
	}

	/**
	 * Returns null for any name not registered above, which evalMember reports as not defined.
	 */
	public ValueFormatter get(String name) {
		return standardFunctions.get(name);
	}

	/**
	 * Uses String.substring directly, so for display value "Hello" the arguments (1, 3) give "el",
	 * and an end past 5 throws, which evaluation reports as a substring error.
	 */
	public String substring(ValueNode valueNode, int startIndex, int endIndex) {
		return valueNode.getDisplayValue().substring(startIndex, endIndex);
	}

	public String replaceRegex(ValueNode valueNode, String inputRegex, String replacement,
			String notFoundStrategyCode) {
		String data = valueNode.getDisplayValue();
		// The strategy is resolved before matching, so an unknown code such as "skip" throws
		// IllegalArgumentException even when the regex would match.
		NotFoundStrategy strategy = NotFoundStrategy.findByCode(notFoundStrategyCode);

		// The pattern is compiled on every call, and an invalid regex throws
		// PatternSyntaxException, which evaluation reports as an error.
		Matcher matcher = Pattern.compile(inputRegex).matcher(data);
		if (matcher.find()) {
			// replaceAll resets the matcher and rewrites every match, not only the one find
			// located: for "a1b2" with "[0-9]" and "" the result is "ab", and group references
			// such as $1 follow Matcher rules.
			data = matcher.replaceAll(replacement);
		} else if (strategy == NotFoundStrategy.EMPTY) {
			data = "";
		}
		return data;
	}

	/**
	 * Walks the dot-separated path down from this node. A missing step, a null value, false, an
	 * empty map or an empty string throws SkipCreativeException, and numbers never do. Otherwise
	 * the result is an empty string, so the expression renders nothing.
	 */
	public String skipCreativeIfNot(ValueNode node, String path) {
		boolean skipCreative = false;
		String[] pathParts = path.split("\\.");
		for (String pathPart : pathParts) {
			node = node.getChild(pathPart);
			if (node == null) {
				throw new SkipCreativeException();
			}
		}
		// Values of any type not tested below, such as a List, pass without a skip. A node filled
		// from a JSON object or array holds its children map as value, so one with no entries is
		// skipped.
		Object val = node.getValue();
		if (val == null) {
			skipCreative = true;
		} else if (val instanceof Map) {
			skipCreative = ((Map<?, ?>) val).isEmpty();
		} else if (val instanceof Boolean) {
			skipCreative = !(Boolean) val;
		} else if (val instanceof String) {
			skipCreative = ((String) val).isEmpty();
		}
		if (skipCreative) {
			throw new SkipCreativeException();
		}
		return "";
	}

	public String formatTime(ValueNode valueNode, String pattern/* = "dd MMMM HH:mm" */, String timezone,
			String languageid) {
		String result;
		TimeZone tm;
		long timeMillis;
		Locale loc;

		Object value = valueNode.getValue();
		if (value == null) {
			result = "";
		} else {
			// A null or whitespace-only pattern falls back to the default noted in the signature.
			if (StringUtils.isBlank(pattern)) {
				pattern = "dd MMMM HH:mm";
			}
			if (!StringUtils.isBlank(timezone)) {
				if (timezone == null) {
					tm = TimeZone.getDefault();
				} else {
					// TimeZone.getTimeZone returns GMT for IDs it does not recognise, and the next
					// check uses that to detect a bad name: "Mars/Base" resolves to GMT, differs
					// from "GMT", and so the default zone is used instead.
					tm = TimeZone.getTimeZone(timezone);
				}
				if ("GMT".equals(tm.getID()) && !timezone.equals("GMT")) {
					// wrong timezone name - fallback to default
					tm = TimeZone.getDefault();
				}
			} else {
				tm = TimeZone.getDefault();
			}
			if (!StringUtils.isBlank(languageid)) {
				try {
					if (languageid == null) {
						loc = Locale.getDefault();
					} else {
						// The locale decides the month and day names that the pattern prints, for
						// example with a tag such as "de-DE".
						loc = Locale.forLanguageTag(languageid);
					}
				} catch (Exception e) {
					loc = Locale.getDefault();
				}
			} else {
				loc = Locale.getDefault();
			}

			// Numbers are taken as epoch milliseconds, truncated by longValue, so 1500.9 becomes
			// 1500.
			if (value instanceof Number) {
				timeMillis = ((Number) value).longValue();
			} else {
				String time = value.toString();
				try {
					// Digit strings are epoch milliseconds too. Any other text goes to
					// RssDateParser, and if that fails the text is returned as is before any
					// pattern is applied.
					timeMillis = Long.parseLong(time);
				} catch (NumberFormatException e1) {
					try {
						timeMillis = new RssDateParser().parseDateString(time).getTime();
					} catch (Exception e) {
						result = time;
						return result; // cannot parse, display as is
					}
				}
			}
			try {
				// An invalid pattern makes getInstance throw, and then the raw value text is
				// shown. Example: value 0 with pattern "yyyy" and timezone "UTC" gives "1970".
				FastDateFormat df = FastDateFormat.getInstance(pattern, tm, loc);
				result = df.format(timeMillis);

			} catch (Exception e1) {
				result = value.toString();
			}
		}

		return result;
	}

	enum PriceType {
		PRICE_INT, PRICE_FRACT, PRICE, RAW
	};

	/**
	 * Works on the display value, so a composite node gives "[]" and fails conversion.
	 */
	private String getPrice(ValueNode valueNode, PriceType priceType) throws Exception {
		String data = valueNode.getDisplayValue();
		if (StringUtils.isBlank(data)) {
			data = "";
		} else {
			try {
				// A comma is read as the decimal separator only when no dot is present: "12,5"
				// becomes "12.5", while "1,234.5" keeps its comma and fails to parse.
				if (data.indexOf('.') < 0)
					data = data.replace(',', '.');
				BigDecimal val = new BigDecimal(data);
				// ROUND_DOWN truncates toward zero to two places: "12.999" gives 12.99, "-3.456"
				// gives -3.45 and "7" gives 7.00. A scale of 2 keeps toString in plain notation,
				// so the dot needed by the split below is always there.
				val = val.setScale(2, BigDecimal.ROUND_DOWN);
				String valStr = val.toString();
				int fractIndex = valStr.lastIndexOf('.');
				// For 12.50, PRICE_INT gives "12", PRICE_FRACT gives "50" and PRICE gives "12.50",
				// while RAW keeps the input with only the comma replacement applied.
				switch (priceType) {
				case PRICE_INT:
					data = valStr.substring(0, fractIndex);
					break;
				case PRICE_FRACT:
					data = valStr.substring(fractIndex + 1);
					break;
				case PRICE:
					data = valStr;
					break;
				default:
					break;
				}
			} catch (Exception e) {
				// Any failure is rethrown with the text after comma replacement, for example
				// "can't convert to price 'abc'".
				throw new Exception("can't convert to price '" + data + "'");
			}
		}
		return data;
	}
	
	public static enum NotFoundStrategy {
		NO_ACTION("noAction"), EMPTY("empty");

		String code;

		NotFoundStrategy(String code) {
			this.code = code;
		}

		/**
		 * Codes match case-sensitively. Null means noAction, and any other unmatched code throws.
		 */
		public static NotFoundStrategy findByCode(String code) {
			if (code != null) {
				for (NotFoundStrategy strategy : NotFoundStrategy.values()) {
					if (strategy.code.equals(code)) {
						return strategy;
					}
				}
				throw new IllegalArgumentException("notFoundStrategy not found: " + code);
			} else {
				return NO_ACTION;
			}
		}
	}
	
	private static Object getArg(Object[] args, int idx) {
		// A null array, as for a call written with empty parentheses, or an index past the end
		// gives null, which marks an argument as omitted.
		return args != null && idx < args.length ? args[idx] : null;
	}

	private static String getStringArg(String expr, String name, Object[] args, int idx) {
		Object val = getArg(args, idx);
		try {
			// Null and Strings pass. A number or boolean argument fails the cast and becomes a
			// RuntimeException naming the parameter and the spec, as for formatTime(5).
			return (String) val;
		} catch (ClassCastException e) {
			throw new RuntimeException("string expected, got '" + val + "' for " + name + " in " + expr);
		}
	}

	private static Number getNumberArg(String expr, String name, Object[] args, int idx) {
		Object val = getArg(args, idx);
		try {
			// Null becomes 0, so a missing index reads as zero. A non-number is retried through
			// BigDecimal, which accepts the string "3" but rejects true.
			return val != null ? (Number) val : 0;
		} catch (ClassCastException e) {
			try {
				BigDecimal o = new BigDecimal(val.toString());
				return o;
			} catch (Exception e2) {
				throw new RuntimeException("number expected, got '" + val + "' for " + name + " in " + expr);
			}
		}
	}
}
