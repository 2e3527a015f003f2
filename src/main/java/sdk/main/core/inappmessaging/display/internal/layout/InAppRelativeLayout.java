package sdk.main.core.inappmessaging.display.internal.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

/**
 * Root of every message layout. Releasing the back key while it has focus dismisses the message
 * through the dismiss listener.
 */
public class InAppRelativeLayout extends RelativeLayout {
    /**
     * While this is null, the back key is not consumed and passes on to super.
     */
    @Nullable
    private View.OnClickListener dismissListener;

    public InAppRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InAppRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDismissListener(@Nullable View.OnClickListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Consumes the back key's release when a dismiss listener is set, so the activity does not
     * go back as well; every other key goes on as usual.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the release fires the listener, so one press dismisses once; the key press itself
        // still goes to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP
                && dismissListener != null) {
            dismissListener.onClick(this);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
