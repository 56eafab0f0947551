package com.github.mikephil.charting.utils;

import java.text.DecimalFormat;

/**
 * Default formatter that formats values with a fixed number of decimal digits.
 */
public class DefaultValueFormatter implements ValueFormatter {
	
    /** decimalformat for formatting */
    private DecimalFormat decimalFormat;
	
	/**
	 * Two digits give "###,###,###,##0.00". Zero or negative digits add no decimal point, so
	 * values print as whole numbers with grouping.
	 */
	public DefaultValueFormatter(int digits) {

        StringBuffer b = new StringBuffer();
        for (int i = 0; i < digits; i++) {
            if (i==0) b.append(".");
            b.append("0");
        }
            
        String format = "###,###,###,##0" + b.toString();
        
        decimalFormat = new DecimalFormat(format);
	}
	
	@Override
	public String getFormattedValue(float value) {
		return decimalFormat.format(value);
	}
}
