/*
 * Collects keyframes for one animated property, then build sorts them by time and loads them into
 * a nested evaluator that pairs a three-channel CurveFit spline with a ConstraintLayout
 * Oscillator. Each keyframe carries a time, an oscillator position and three spline channels. In
 * the evaluator, inTangent becomes an additive offset, outTangent becomes the oscillator's phase
 * argument, and value scales the oscillator output. getValue and getVelocity only delegate to that
 * evaluator, so build must run after the last add call and before any query.
 */
package animation;

import androidx.constraintlayout.core.motion.utils.CurveFit;
import androidx.constraintlayout.core.motion.utils.Oscillator;

import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class CurveTrack {
    private CurveFit spline;
    private CurveEvaluator evaluator;
    private String label;
    /**
     * Overwritten by every add call together with tag, so the last keyframe added decides the
     * oscillator type and tag for the whole track.
     */
    private int curveType = 0;
    private String tag = null;
    /**
     * Passing -1 to an add call leaves this unchanged; 1 makes isLinear true, and build hands the
     * value to the evaluator as its channel.
     */
    public int mode = 0;
    ArrayList<Keyframe> keyframes = new ArrayList<>();

    /**
     * Called by addKeyframeWithData with its extra object after the keyframe is stored but before
     * tag is updated; does nothing here.
     */
    protected void onKeyframeData(Object obj) {
    }

    static class Keyframe {
        int time;
        float value;
        float inTangent;
        float position;
        float outTangent;

        public Keyframe(int time, float position, float inTangent, float outTangent, float value) {
            this.time = time;
            this.value = value;
            this.inTangent = inTangent;
            this.position = position;
            this.outTangent = outTangent;
        }
    }

    public float getValue(float time) {
        return (float) this.evaluator.getValue(time);
    }

    public float getVelocity(float time) {
        return (float) this.evaluator.getVelocity(time);
    }

    public void addKeyframe(int time, int curveType, String tag, int mode, float position, float inTangent, float outTangent, float value) {
        this.keyframes.add(new Keyframe(time, position, inTangent, outTangent, value));
        if (mode != -1) {
            this.mode = mode;
        }
        this.curveType = curveType;
        this.tag = tag;
    }

    public void addKeyframeWithData(int time, int curveType, String tag, int mode, float position, float inTangent, float outTangent, float value, Object obj) {
        this.keyframes.add(new Keyframe(time, position, inTangent, outTangent, value));
        if (mode != -1) {
            this.mode = mode;
        }
        this.curveType = curveType;
        onKeyframeData(obj);
        this.tag = tag;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * With no keyframes it returns at once, leaving any evaluator from an earlier build in place.
     */
    public void build(float duration) {
        int size = this.keyframes.size();
        if (size == 0) {
            return;
        }
        // CurveFit needs ascending inputs. Collections.sort is stable, so keyframes with equal
        // times keep their insertion order.
        Collections.sort(this.keyframes, new Comparator<Keyframe>() {
            @Override
            public int compare(Keyframe keyframe, Keyframe other) {
                return Integer.compare(keyframe.time, other.time);
            }
        });
        double[] positions = new double[size];
        double[][] values = (double[][]) Array.newInstance(double.class, size, 3);
        this.evaluator = new CurveEvaluator(this.curveType, this.tag, this.mode, size);
        int i = 0;
        for (Keyframe keyframe : this.keyframes) {
            float position = keyframe.position;
            // positions are given in percent
            positions[i] = 0.01d * position;
            values[i][0] = keyframe.value;
            values[i][1] = keyframe.inTangent;
            values[i][2] = keyframe.outTangent;
            this.evaluator.setKeyframe(i, keyframe.time, position, keyframe.inTangent, keyframe.outTangent, keyframe.value);
            i++;
        }
        this.evaluator.build(duration);
        // This spline is keyed by percent positions, not times; getValue and getVelocity read only
        // the evaluator's own time-keyed spline.
        this.spline = CurveFit.get(0, positions, values);
    }

    public boolean isLinear() {
        return this.mode == 1;
    }

    @Override
    public String toString() {
        // For example, label "x" with keyframes (10, 0.5) and (90, 1.234) gives "x[10 , 0.5] [90 ,
        // 1.23] ". A null label prints as "null".
        String text = this.label;
        DecimalFormat decimalFormat = new DecimalFormat("##.##");
        for (Keyframe keyframe : this.keyframes) {
            text = (text + "[") + keyframe.time + " , " + decimalFormat.format(keyframe.value) + "] ";
        }
        return text;
    }

    static class CurveEvaluator {
        CurveFit spline;
        double[] curveValues;
        double[] curveDerivatives;
        float duration;
        Oscillator interpolator = new Oscillator();
        private final int valueIndex = 0;
        private final int velocityIndex = 1;
        private final int weightIndex = 2;
        int curveType;
        private final int channel;
        float[] weights;
        double[] times;
        float[] positions;
        float[] inTangents;
        float[] outTangents;
        float[] spare;

        CurveEvaluator(int curveType, String tag, int channel, int count) {
            this.curveType = curveType;
            this.channel = channel;
            this.interpolator.setType(curveType, tag);
            this.weights = new float[count];
            this.times = new double[count];
            this.positions = new float[count];
            this.inTangents = new float[count];
            this.outTangents = new float[count];
            this.spare = new float[count];
        }

        /**
         * Applies the product rule to offset + osc × scale: d(offset) + osc × d(scale) + d(osc) ×
         * scale. The oscillator's slope also takes the phase derivative in slot 1.
         */
        public double getVelocity(float time) {
            if (this.spline != null) {
                this.spline.getSlope(time, this.curveDerivatives);
                this.spline.getPos(time, this.curveValues);
            } else {
                // With a single keyframe the channels are constant, so all three derivatives are
                // zero.
                double[] derivatives = this.curveDerivatives;
                derivatives[0] = 0.0d;
                derivatives[1] = 0.0d;
                derivatives[2] = 0.0d;
            }
            double value = this.interpolator.getValue(time, this.curveValues[1]);
            double slope = this.interpolator.getSlope(time, this.curveValues[1], this.curveDerivatives[1]);
            return this.curveDerivatives[0] + value * this.curveDerivatives[2] + slope * this.curveValues[2];
        }

        public double getValue(float time) {
            if (this.spline != null) {
                this.spline.getPos(time, this.curveValues);
            } else {
                // The single-keyframe fallback reads index 0 directly, in the same slot order that
                // build uses for the spline points.
                this.curveValues[0] = this.inTangents[0];
                this.curveValues[1] = this.outTangents[0];
                this.curveValues[2] = this.weights[0];
            }
            return this.curveValues[0] + (this.interpolator.getValue(time, this.curveValues[1]) * this.curveValues[2]);
        }

        public void setKeyframe(int index, int time, float position, float inTangent, float outTangent, float weight) {
            // Times are scaled to the oscillator's 0–1 range, so time 50 becomes 0.5.
            this.times[index] = time / 100.0d;
            this.positions[index] = position;
            this.inTangents[index] = inTangent;
            this.outTangents[index] = outTangent;
            this.weights[index] = weight;
        }

        public void build(float duration) {
            this.duration = duration;
            double[][] points = (double[][]) Array.newInstance(double.class, this.times.length, 3);
            // The size is count + 2, so even one keyframe leaves at least the three slots that
            // getValue and getVelocity index.
            this.curveValues = new double[this.weights.length + 2];
            this.curveDerivatives = new double[this.weights.length + 2];
            // Pads the oscillator so it covers 0 to 1. Times 20 and 80 map to 0.2 and 0.8, which
            // adds a point at 0.0 with the first position and a point at 1.0 with the last.
            if (this.times[0] > 0.0d) {
                this.interpolator.addPoint(0.0d, this.positions[0]);
            }
            double[] times = this.times;
            int last = times.length - 1;
            if (times[last] < 1.0d) {
                this.interpolator.addPoint(1.0d, this.positions[last]);
            }
            for (int i = 0; i < points.length; i++) {
                points[i][0] = this.inTangents[i];
                points[i][1] = this.outTangents[i];
                points[i][2] = this.weights[i];
                this.interpolator.addPoint(this.times[i], this.positions[i]);
            }
            // Runs once, after the padding and keyframe points have all been added.
            this.interpolator.normalize();
            // A spline needs at least two points. A null spline makes getValue and getVelocity use
            // the constant index-0 fallback.
            if (this.times.length > 1) {
                this.spline = CurveFit.get(0, this.times, points);
            } else {
                this.spline = null;
            }
        }
    }
}
