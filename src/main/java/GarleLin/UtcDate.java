package GarleLin;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/** Class UtcDate, localized DateTime representation.<br />
 */
public class UtcDate implements Cloneable, Comparable<UtcDate>
{
    /** Localized calendar object. */
    private Calendar localCalendar;

    /** UTC based calendar object. */
    private Calendar utcCalendar;

    /** Creates UtcDate object with current UTC time. */
    public UtcDate()
    {
        // The local calendar is read first and the UTC one copied from it, so both hold the same
        // instant; reading the clock twice could leave them a few milliseconds apart.
        localCalendar = new GregorianCalendar( TimeZone.getDefault() );
        utcCalendar = new GregorianCalendar( TimeZone.getTimeZone( "GMT" ) );
        utcCalendar.setTimeInMillis( localCalendar.getTimeInMillis() );
    }

    /** Day of the month, expressed in UTC time. */
    public int GetDay()
    {
        return utcCalendar.get( Calendar.DAY_OF_MONTH );
    }

    /** Hour of the day (24 h system), expressed in UTC-time. */
    public int GetHour()
    {
        return utcCalendar.get( Calendar.HOUR_OF_DAY );
    }

    /** Day of the month, expressed in local time. */
    public int GetLocalDay()
    {
        return localCalendar.get( Calendar.DAY_OF_MONTH );
    }

    /** Hour of the day (24 h system), expressed in local time. */
    public int GetLocalHour()
    {
        return localCalendar.get( Calendar.HOUR_OF_DAY );
    }

    /** Minute of the hour, expressed in local time. */
    public int GetLocalMinute()
    {
        return localCalendar.get( Calendar.MINUTE );
    }

    /** Month of the year, expressed in local time
     * @return month value (1 to 12).
     */
    public int GetLocalMonth()
    {
        // Calendar.MONTH is zero-based; adding one gives 1 to 12, so January is 1.
        return localCalendar.get( Calendar.MONTH ) + 1;
    }

    /** Second of the minute, expressed in local time. */
    public int GetLocalSecond()
    {
        return localCalendar.get( Calendar.SECOND );
    }

    /** Year, expressed in local time. */
    public int GetLocalYear()
    {
        return localCalendar.get( Calendar.YEAR );
    }

    /** Minute of the hour, expressed in UTC time. */
    public int GetMinute()
    {
        return utcCalendar.get( Calendar.MINUTE );
    }

    /** Month of the year, expressed in UTC time.
     * @return month value (1 to 12).
     */
    public int GetMonth()
    {
        // Calendar.MONTH is zero-based; adding one gives 1 to 12.
        return utcCalendar.get( Calendar.MONTH ) + 1;
    }

    /** Second of the minute, expressed in UTC time. */
    public int GetSecond()
    {
        return utcCalendar.get( Calendar.SECOND );
    }

    /** Year, expressed in UTC time. */
    public int GetYear()
    {
        return utcCalendar.get( Calendar.YEAR );
    }

    /** Sets the time of this calendar.
     * @param timeValue milliseconds since January 1, 1970 GMT. */
    public void SetTimeValue( long timeValue )
    {
        // Both calendars must hold the same instant, since the UTC getters read one and the local
        // getters read the other.
        localCalendar.setTimeInMillis( timeValue );
        utcCalendar.setTimeInMillis( timeValue );
    }

    /** Add or subtract time to the date.<br/>
     * Add or subtract to a specific field. <br/>
     * Add 1 to the DAY field to add one day, subtract 1 to subtract one day.<br/>
     * @param field One of the field numbers indexed from the Calendar class.
     * @param value Value to add to the date.
     */
    public void add( int field, int value )
    {
        // The field is added in UTC and the local calendar is then set to the same instant, so
        // both calendars stay in step across a daylight-saving change in the local zone.
        utcCalendar.add( field, value );
        localCalendar.setTimeInMillis( utcCalendar.getTimeInMillis() );
    }

    /** Returns true if this UtcDate is after the argument UtcDate.<br/>
     * @param when comparing to this UtcDate
     * @return true if the date/time of this UtcDate is after the argument UtcDate.
     */
    public boolean after( UtcDate when )
    {
        return compareTo( when ) > 0;
    }

    /** Returns true if this UtcDate is before the argument UtcDate.<br/>
     * @param when comparing to this UtcDate
     * @return true if the date/time of this UtcDate is before the argument UtcDate.
     */
    public boolean before( UtcDate when )
    {
        return compareTo( when ) < 0;
    }

    /** Return the time value for the date.<br/>
     * @return the time value for the date.
     */
    public long getTime()
    {
        // Comparisons, clone and copying all use the UTC calendar's instant, so it is the
        // reference whenever the two differ after add.
        return utcCalendar.getTimeInMillis();
    }

    /** Converts the UtcDate to a text string.
     * @param style One of the style values from the DateFormat class, determines which Date Format style will be used.
     * @return The date as a string.
     */
    public String toLocalDateString( int style )
    {
        // Uses the US locale but the default time zone of the local calendar's date; the other
        // formatters use the default locale.
        return DateFormat.getDateInstance( style, Locale.US ).format( localCalendar.getTime() );
    }

    /** Converts the UtcDate to a Date-Time text string.
     * @param dateStyle One of the style values from the DateFormat class, determines which Date Format style will be used.
     * @param timeStyle One of the style values from the DateFormat class, determines which Time Format style will be used.
     * @return The Date-Time as a string.
     */
    public String toLocalDateTimeString( int dateStyle, int timeStyle )
    {
        return DateFormat.getDateTimeInstance( dateStyle, timeStyle ).format( localCalendar.getTime() );
    }

    /** Converts the UtcDate to a text string.
     * @return date in format YYYY/MM/DD hh:mm:ss
     */
    public String toLocalString()
    {
        return String.format( Locale.US, "%04d/%02d/%02d %02d:%02d:%02d",
                GetLocalYear(), GetLocalMonth(), GetLocalDay(), GetLocalHour(), GetLocalMinute(), GetLocalSecond() );
    }

    /** Converts the UtcDate to a text string.
     * @param style One of the style values from the DateFormat class, determines which Time Format style will be used.
     * @return The time as a string.
     */
    public String toLocalTimeString( int style )
    {
        return DateFormat.getTimeInstance( style ).format( localCalendar.getTime() );
    }

    /** Converts the UtcDate to a text string in UTC time.
     * @return date in format YYYY/MM/DD hh:mm:ss
     */
    @Override
    public String toString()
    {
        return String.format( Locale.US, "%04d/%02d/%02d %02d:%02d:%02d",
                GetYear(), GetMonth(), GetDay(), GetHour(), GetMinute(), GetSecond() );
    }

    /**
     * Builds a new object from the instant instead of calling super.clone, so the copy never
     * shares Calendar instances with this one.
     */
    @Override
    public UtcDate clone()
    {
        return new UtcDate( getTime() );
    }

    /**
     * Compares milliseconds explicitly rather than subtracting, which could overflow an int. A
     * null argument throws NullPointerException.
     */
    @Override
    public int compareTo( UtcDate another )
    {
        if ( another.getTime() == getTime() )
        {	return 0;
        }
        if ( another.getTime() < getTime() )
        {	return 1;
        }
        return -1;
    }

    /** Construct a date and time for UTC time zone.<br/>
     * The given fields are interpreted in UTC time; the local fields follow the time zone of the Operating System.
     * @param year The year, format YYYY.
     * @param month Month of the year (1 to 12).
     * @param day Day of the month.
     * @param hour Hour of the day (24 hour system).
     * @param minute Minute of the hour.
     * @param second Second of the minute.
     */
    public UtcDate( int year, int month, int day, int hour, int minute, int second )
    {
        utcCalendar = new GregorianCalendar( TimeZone.getTimeZone( "GMT" ) );
        // Calendar months are zero-based, so the 1 to 12 month is shifted down; for example month
        // 3 becomes index 2, March. Milliseconds are not cleared, so they keep the value of the
        // moment of construction.
        utcCalendar.set( year, month - 1, day, hour, minute, second );
        localCalendar = new GregorianCalendar( TimeZone.getDefault() );
        // The local calendar is set from the UTC instant, so the local fields follow the default
        // time zone; 12:00 UTC reads 14:00 in a zone two hours ahead.
        localCalendar.setTimeInMillis( utcCalendar.getTimeInMillis() );
    }

    /**
     * Instant in milliseconds since January 1, 1970 GMT; both calendars get the same value.
     */
    public UtcDate( long time )
    {
        utcCalendar = new GregorianCalendar( TimeZone.getTimeZone( "GMT" ) );
        localCalendar = new GregorianCalendar( TimeZone.getDefault() );
        localCalendar.setTimeInMillis( time );
        utcCalendar.setTimeInMillis( time );
    }

    /**
     * Copies only the instant of the given date, taken from its UTC calendar; the new calendars
     * are not shared.
     */
    public UtcDate( UtcDate when )
    {
        utcCalendar = new GregorianCalendar( TimeZone.getTimeZone( "GMT" ) );
        localCalendar = new GregorianCalendar( TimeZone.getDefault() );
        localCalendar.setTimeInMillis( when.getTime() );
        utcCalendar.setTimeInMillis( when.getTime() );
    }

}
