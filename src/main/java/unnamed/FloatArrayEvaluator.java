/*
 * An animator evaluator that interpolates float arrays element by element.
 */
package unnamed;

import android.animation.TypeEvaluator;

public class FloatArrayEvaluator implements TypeEvaluator<float[]> {
    public float[] mArray;

    /**
     * A non-null reuseArray is filled and returned on every call, so each result overwrites the
     * previous one; with null, each call allocates a new array.
     */
    public FloatArrayEvaluator(float[] reuseArray) {
        this.mArray = reuseArray;
    }

    @Override
    public float[] evaluate(float fraction, float[] startValue, float[] endValue) {
        float[] array = mArray;
        if (mArray == null) {
            array = new float[startValue.length];
        }

        // The loop length follows the result array. For example, fraction 0.25 between 0 and 8
        // gives 2.
        for (int i = 0; i < array.length; i++) {
            float start = startValue[i];
            float end = endValue[i];
            array[i] = start + fraction * (end - start);
        }
        return array;
    }
}
