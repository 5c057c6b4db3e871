package view.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

/**
 * Writes a DTO's public fields as JSON. Fields of the DTO types are written as objects (arrays of them as arrays),
 * fields of the value types as values; other fields are left out.
 */
public class DtoSerializer {

	private final Object dto;
	private final List dtoTypes;
	private final List valueTypes;
	private boolean pretty = true;

	public DtoSerializer(Object dto, Class[] dtoTypes, Class[] valueTypes) {
		this.dto = dto;
		this.dtoTypes = Arrays.asList(dtoTypes);
		this.valueTypes = Arrays.asList(valueTypes);
	}

	public void setPretty(boolean pretty) {
		this.pretty = pretty;
	}

	/** The JSON text; null fields are written as null when includeNulls, else left out. */
	public String serialize(boolean includeNulls) {
		StringBuffer sb = new StringBuffer();
		write(sb, dto, includeNulls, 0);
		return sb.toString();
	}

	private void write(StringBuffer sb, Object o, boolean nulls, int depth) {
		if (o == null) {
			sb.append("null");
		} else if (o.getClass().isArray()) {
			sb.append('[');
			for (int i = 0; i < Array.getLength(o); i++) {
				sb.append(i > 0 ? "," : "");
				write(sb, Array.get(o, i), nulls, depth + 1);
			}
			sb.append(']');
		} else if (o instanceof String) {
			sb.append('"');
			String s = (String) o;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20)
					sb.append("\\u").append(EnvironmentCheck.pad(Integer.toHexString(c), 4, '0'));
				else
					sb.append(c);
			}
			sb.append('"');
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			sb.append('{');
			boolean first = true;
			Field[] f = o.getClass().getFields();
			for (int i = 0; i < f.length; i++) {
				Class t = f[i].getType();
				if (Modifier.isStatic(f[i].getModifiers()) || !(dtoTypes.contains(t) || valueTypes.contains(t)))
					continue;
				Object v;
				try {
					v = f[i].get(o);
				} catch (IllegalAccessException e) {
					continue;
				}
				if (v == null && !nulls)
					continue;
				sb.append(first ? "" : ",");
				first = false;
				if (pretty) {
					sb.append('\n');
					for (int d = 0; d <= depth; d++)
						sb.append("  ");
				}
				sb.append('"').append(f[i].getName()).append("\":");
				write(sb, v, nulls, depth + 1);
			}
			sb.append(pretty && !first ? "\n}" : "}");
		}
	}
}
