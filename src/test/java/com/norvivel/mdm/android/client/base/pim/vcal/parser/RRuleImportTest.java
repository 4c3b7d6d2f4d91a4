package com.norvivel.mdm.android.client.base.pim.vcal.parser;

import static org.junit.Assert.assertEquals;

import com.norvivel.mdm.android.client.base.calendar.AndroidRRule;
import com.norvivel.mdm.android.client.base.calendar.helper.DateTime;
import com.norvivel.mdm.android.client.base.calendar.helper.RecurringDate;
import com.norvivel.mdm.android.client.base.calendar.helper.WeekDay;

import org.junit.Test;

import java.lang.reflect.Field;

/** A vCalendar 1.0 RRULE read by the import's parser into AndroidRRule's RFC 5545 recurrence. */
public class RRuleImportTest {

    private static RecurringDate read(String vcal) throws Exception {
        AndroidRRule rule = new AndroidRRule();
        new RRuleParser().parse(vcal, rule);
        Field r = AndroidRRule.class.getDeclaredField("r");
        r.setAccessible(true);
        return (RecurringDate) r.get(rule);
    }

    private static String days(RecurringDate r) {
        StringBuilder s = new StringBuilder();
        for (WeekDay d : r.getDayList()) {
            s.append(d.getDay()).append(' ');
        }
        return s.toString();
    }

    @Test
    public void dailyWeeklyAndMonthlyRulesAreRead() throws Exception {
        RecurringDate daily = read("D1 #5");
        assertEquals("DAILY", daily.getFrequency());
        assertEquals(5, daily.getCount());

        RecurringDate weekly = read("W2 MO WE #10");
        assertEquals("WEEKLY 2 10 MO WE ", weekly.getFrequency() + " " + weekly.getInterval() + " "
                + weekly.getCount() + " " + days(weekly));

        RecurringDate monthly = read("MD1 15 20251231T000000Z");
        assertEquals("MONTHLY", monthly.getFrequency());
        assertEquals("[15]", monthly.getMonthDayList().toString());
        assertEquals(new DateTime("20251231T000000Z"), monthly.getUntil());
        assertEquals(-1, monthly.getCount());
    }
}
