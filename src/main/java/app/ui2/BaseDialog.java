package app.ui2;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog on the given context.
 */
public class BaseDialog extends Dialog {
    protected BaseDialog(Context context) {
        super(context);
    }
}
