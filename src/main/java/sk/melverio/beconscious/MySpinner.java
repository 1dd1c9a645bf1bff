/*
 * Spinner that notifies its OnItemSelectedListener even when the already selected position is
 * chosen again. Both setSelection overloads compare the position before calling super, since
 * afterwards it always matches, then call the listener themselves for that case.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class MySpinner extends AppCompatSpinner {

    public MySpinner(Context context) {
        super(context);
    }

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int position) {
        try {
            // Any exception, including a missing listener, is swallowed, so the call then simply
            // ends.
            boolean sameSelected = position == getSelectedItemPosition();
            super.setSelection(position);
            if (sameSelected) {
                // aj ked je to tá ista položka ako už bola predtým zvolená
                getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }catch (Exception e){
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        try {
            boolean sameSelected = position == getSelectedItemPosition();
            super.setSelection(position, animate);
            if (sameSelected) {
                // aj ked je to tá ista položka ako už bola predtým zvolená
                getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }catch (Exception e){
        }
    }


}
