package app.ui2;

import android.app.Dialog;

/**
 * The super call passes a null context.
 */
public class BaseDialog extends Dialog {
    protected BaseDialog() {
        super(null);
    }
}
