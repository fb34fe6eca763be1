/*
 * Holds a number as a BigDecimal parsed from text, and uses the inherited empty flag to mark blank
 * or unparseable input.
 */
package com.solrafen.snappii.values;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SNumericValue extends SValue {
    private static final long serialVersionUID = 1613786251068622913L;

    private BigDecimal value;
    
    protected final void copyTo(SNumericValue value) {
        super.copyTo(value);
        value.value = this.value;
    }

    /**
     * Delegates with an empty control id.
     */
    public SNumericValue() {
    	this("");
    }

    public SNumericValue(String controlId) {
        super(controlId);
    }

    public BigDecimal decimalValue() {
		return value;
	}

	public Double doubleValue() {
		return value.doubleValue();
	}

    @Override
	public String getTextValue() {
		return toString();
	}

	/**
	 * Parses with US symbols straight into a BigDecimal, so "1,234.5" becomes 1234.5. Empty text,
	 * or any exception while parsing, stores zero and marks the value empty.
	 */
	@Override
	public void setTextValue(String textValue) {
		try {
			if (StringUtils.isEmpty(textValue)) {
				value = BigDecimal.ZERO;
				setEmpty(true);
			} else {
				DecimalFormat format = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
				format.setParseBigDecimal(true);
				value = (BigDecimal)format.parse(textValue);
				setEmpty(false);
			}
		} catch (Exception e) {
			Timber.e(e);
			value = BigDecimal.ZERO;
			setEmpty(true);
		}
	}

	@Override
    public SNumericValue clone(String controlId) {
    	SNumericValue v = new SNumericValue();
    	copyTo(v);
		v.setControlId(controlId);
		return v;
    }

	static public SNumericValue createEmpty() {
        SNumericValue emptyValue = new SNumericValue();
        emptyValue.setEmpty(true);
        return emptyValue;
    }

	/**
	 * toPlainString avoids exponent notation. An empty value prints as an empty string even though
	 * it holds zero.
	 */
	@Override
	public String toString() {
		return (value == null || this.isEmpty()) ? "" : value.toPlainString();
	}
}
