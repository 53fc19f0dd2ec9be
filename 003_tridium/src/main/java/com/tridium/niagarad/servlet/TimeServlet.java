package com.tridium.niagarad.servlet;

import com.tridium.niagarad.IPlatformProvider;
import com.tridium.niagarad.NiagaraDaemon;
import com.tridium.niagarad.log.ErrorHandler;
import com.tridium.niagarad.util.KeyedList;
import com.tridium.niagarad.xml.XElem;
import com.tridium.niagarad.xml.XParser;
import com.tridium.niagarad.xml.XWriter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * GET /time answers the current time in the host's time zone:
 * &lt;currentTime year month(0-11) day hour minute second millis timeZone&gt; holding the platform
 * provider's zone element(s) (&lt;zone id utcOffset(ms)/&gt;).
 * With update=true it first hands the provider the new zone (tzId with tzUtcOffset and dstOffset
 * in minutes, then the seven dstStart and the seven dstEnd fields Hour, Minute, Month, Day,
 * DayMode, Week, WeekDay), then the new time: time (ms since 1970) to setSystemTime, else the
 * local date and time fields year, month (0-11), day, hour, minute, second to setLocalTime, those
 * left out keeping their current value.  A minute without its hour, a field that is no number or
 * a change the provider refuses gets 400.
 */
public class TimeServlet extends DaemonServlet {

    public TimeServlet() {
        super("time");
    }

    public int doGet(ErrorHandler eh, KeyedList query, XWriter xout) {
        IPlatformProvider p = NiagaraDaemon.getPlatformProvider();
        XElem zones;
        try {
            zones = XParser.make(p.getCurrentNativeTimeZone()).parse();
            if ("true".equals(query.get("update", null))) {
                int status = update(p, query, hostZone(zones));
                if (status != 200)
                    return status;
                zones = XParser.make(p.getCurrentNativeTimeZone()).parse();
            }
        } catch (Exception e) {
            NiagaraDaemon.getFilter().error("time: no time zone from the platform provider: " + e);
            return 500;
        }

        TimeZone tz = hostZone(zones);
        long now = System.currentTimeMillis();
        Calendar c = new GregorianCalendar(tz);
        c.setTimeInMillis(now);
        XElem time = new XElem("currentTime");
        for (int i = 0; i < FIELDS.length; i++)
            time.setAttr(FIELDS[i], String.valueOf(c.get(CALENDAR_FIELDS[i])));
        time.setAttr("millis", String.valueOf(now));
        time.setAttr("timeZone", tz.getID());
        XElem[] zone = zones.elems();
        for (int i = 0; i < zone.length; i++)
            time.addContent(zone[i]);

        xout.prolog();
        time.write(xout);
        return 200;
    }

    private int update(IPlatformProvider p, KeyedList query, TimeZone tz) {
        if (query.containsKey("minute") && !query.containsKey("hour"))
            return 400;

        // every value is read before anything changes
        String tzId = query.get("tzId", null);
        int[] rules = new int[ZONE_FIELDS.length];
        String time = query.get("time", null);
        long millis = 0;
        int[] local = null;
        try {
            for (int i = 0; tzId != null && i < rules.length; i++)
                rules[i] = Integer.parseInt(query.get(ZONE_FIELDS[i], "0"));
            if (time != null)
                millis = Long.parseLong(time);
            for (int i = 0; time == null && i < FIELDS.length; i++) {
                if (!query.containsKey(FIELDS[i]))
                    continue;
                if (local == null) {
                    Calendar c = new GregorianCalendar(tz);
                    local = new int[FIELDS.length];
                    for (int j = 0; j < FIELDS.length; j++)
                        local[j] = c.get(CALENDAR_FIELDS[j]);
                }
                local[i] = Integer.parseInt(query.get(FIELDS[i], null));
            }
        } catch (NumberFormatException e) {
            return 400;
        }

        if (tzId != null && p.setNativeTimeZone(tzId, rules[0], rules[1], rules[2], rules[3], rules[4], rules[5],
                                                rules[6], rules[7], rules[8], rules[9], rules[10], rules[11],
                                                rules[12], rules[13], rules[14], rules[15]) != 0)
            return 400;
        if (time != null && p.setSystemTime(millis) != 0)
            return 400;
        // setLocalTime counts months from 1
        if (local != null && p.setLocalTime(local[0], local[1] + 1, local[2], local[3], local[4], local[5]) != 0)
            return 400;
        return 200;
    }

    /**
     * The zone the provider reports (&lt;zone&gt;&lt;zone id utcOffset/&gt;&lt;/zone&gt;): the
     * JVM's zone of that id, else a fixed offset.
     */
    private static TimeZone hostZone(XElem zones) {
        XElem zone = zones.elem("zone");
        if (zone == null)
            return TimeZone.getDefault();
        String id = zone.get("id", "");
        TimeZone tz = TimeZone.getTimeZone(id);
        return tz.getID().equals(id) ? tz : new SimpleTimeZone((int)zone.getl("utcOffset", 0), id);
    }

    private static final String[] FIELDS = { "year", "month", "day", "hour", "minute", "second" };
    private static final int[] CALENDAR_FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
                                                   Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };
    // in the order setNativeTimeZone takes them after the zone name
    private static final String[] ZONE_FIELDS = {
        "tzUtcOffset", "dstOffset",
        "dstStartHour", "dstStartMinute", "dstStartMonth", "dstStartDay", "dstStartDayMode", "dstStartWeek", "dstStartWeekDay",
        "dstEndHour", "dstEndMinute", "dstEndMonth", "dstEndDay", "dstEndDayMode", "dstEndWeek", "dstEndWeekDay" };
}
