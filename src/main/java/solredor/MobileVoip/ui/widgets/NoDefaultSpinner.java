/*
 * Wraps the adapter given to setAdapter in a dynamic proxy, then resets the selection to
 * INVALID_POSITION through reflection. The proxy forwards every SpinnerAdapter call to the real
 * adapter, except getView for a negative position, for which it builds a TextView hinting the
 * spinner's prompt.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Spinner that starts with no item selected: it shows its prompt until the user picks an item, so
 * getSelectedItem() returns null until then.
 */
public class NoDefaultSpinner extends Spinner {
    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // The reflective reset has to come after this call, because super.setAdapter selects
        // position 0.
        super.setAdapter(promptFirst(adapter));
        // The spinner selects position 0 when an adapter is set; AdapterView keeps the hooks to
        // undo that package-private.
        try {
            // Both positions are reset: the next one, so the pending layout does not select 0
            // again, and the current one.
            for (String name : new String[]{"setNextSelectedPositionInt", "setSelectedPositionInt"}) {
                Method select = AdapterView.class.getDeclaredMethod(name, int.class);
                select.setAccessible(true);
                select.invoke(this, AdapterView.INVALID_POSITION);
            }
        } catch (Exception e) {
            // If the hidden methods cannot be found or called, the spinner fails at once instead
            // of quietly showing item 0.
            throw new IllegalStateException(e);
        }
    }

    // Shows the prompt in the closed spinner while nothing is selected (position -1).
    private SpinnerAdapter promptFirst(final SpinnerAdapter adapter) {
        // Only the SpinnerAdapter interface is proxied, so every other adapter call reaches the
        // real adapter through invoke.
        return (SpinnerAdapter) Proxy.newProxyInstance(SpinnerAdapter.class.getClassLoader(), new Class<?>[]{SpinnerAdapter.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // args[0] is getView's position: position -1 gets the prompt view, while 0
                        // and above get the real adapter's views. getDropDownView is not matched,
                        // so the open list shows only real items.
                        if (method.getName().equals("getView") && (Integer) args[0] < 0) {
                            TextView prompt = new TextView(getContext());
                            prompt.setHint(getPrompt());
                            prompt.setPadding(12, 12, 12, 12);
                            return prompt;
                        }
                        return method.invoke(adapter, args);
                    }
                });
    }
}
