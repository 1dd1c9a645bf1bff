/*
 * Labels a chart axis with short dates. Each axis value is treated as a number of steps after an
 * origin time, the result is formatted in the default locale's short date style, and the year is
 * cut off.
 */
package sk.melverio.beconscious;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeAxisFormatter implements IAxisValueFormatter {
	
    private long originMillis;
    private long stepMillis;
    private Locale locale;
    
    public TimeAxisFormatter(long originMillis, long stepMillis) {
    	super();
    	this.originMillis = originMillis;
    	this.stepMillis = stepMillis;
    	this.locale = LocaleHelper.getDefaultLocale();
    }
    
    @Override
    public String getFormattedValue(float originalValue, AxisBase axis) {

    	Calendar c = Calendar.getInstance();
    	// Fractional values land inside a step: a value of 2.5 with a step of 86400000 ms gives a
    	// time 216000000 ms after the origin.
    	c.setTimeInMillis(originMillis + (long)(originalValue * stepMillis));
    	Date date = c.getTime();
    	String result = DateFormat.getDateInstance(DateFormat.SHORT, locale).format(date);
    	// Removes the year. A dotted form like d.M.yy keeps its trailing dot and becomes d.M., a
    	// slashed form like M/d/yy becomes M/d, and any other form stays whole.
    	if (result.contains(".")) {
        	int dot = result.lastIndexOf(".");
            result = result.substring(0, dot+1);     		
    	} else if (result.contains("/")) {
    		int slash = result.lastIndexOf("/");
    		result = result.substring(0, slash);
    	}
    	
        return result;
    }
}
