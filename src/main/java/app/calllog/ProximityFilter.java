/*
 * Turns a proximity sensor event into Ignore, Hide or Show. Readings above the sensor's maximum
 * range times 100, capped at 10000, are ignored. Sensors whose maximum range is about 1 are
 * treated as binary, with AudioSettings deciding whether the meaning is inverted. Other sensors
 * are judged against the extreme readings seen so far, held in static fields shared by every call
 * in the process.
 */
package app.calllog;

import android.hardware.SensorEvent;

import audio.AudioSettings;

public class ProximityFilter
{
    /**
     * Running extremes of readings from non-binary sensors; nothing here resets them.
     */
    static float minValue = Float.POSITIVE_INFINITY;
    static float maxValue = 0.0f;

    public enum Decision
    {
        Ignore,
        Hide,
        Show
    }

    public static Decision classify(SensorEvent event)
    {
        // Example: a maximum range of 5 gives 500, so a reading of 600 is ignored.
        float maxCm = event.sensor.getMaximumRange() * 100;
        if (maxCm < 0.0f || maxCm > 10000.0f)
        {
            // Clamp an out-of-range reported maximum to a fixed value
            maxCm = 10000.0f;
        }

        if (event.values[0] > maxCm)
        {
            // Readings beyond the sensor range are ignored
            return Decision.Ignore;
        }
        else if (event.sensor.getMaximumRange() <= 1.01 && event.sensor.getMaximumRange() >= 0.99)
        {
            // For an inverted sensor a reading of 1 means Hide instead of Show.
            if (AudioSettings.getInstance().isProximityInverted(event))
            {
                if (event.values[0] >= 0.99)
                {
                    return Decision.Hide;
                }
                else
                {
                    return Decision.Show;
                }
            }
            else
            {
                if (event.values[0] >= 0.99)
                {
                    return Decision.Show;
                }
                else
                {
                    return Decision.Hide;
                }
            }
        }
        else
        {
            // Non-binary sensor: track the observed range
            // and classify the reading as Show/Hide by comparing it against half that range
            if (event.values[0] > maxValue)
            {
                maxValue = event.values[0];
            }

            if( event.values[0] < minValue )
            {
                minValue = event.values[0];
            }

            // The threshold is half the span, not the midpoint: after readings of 2 and 8 it is 3,
            // so 3 shows and 2.5 hides. The first reading sets both extremes, giving threshold 0,
            // so a non-negative first reading shows.
            if (event.values[0] >= ((maxValue - minValue) / 2.0))
            {
                return Decision.Show;
            }
            else
            {
                return Decision.Hide;
            }
        }

    }
}
