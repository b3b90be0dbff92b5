// Stand-in for the support library's android.support.v7.app.AlertDialog and its Builder: the
// builder calls the app makes, on the platform AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

	protected AlertDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private View view;
		private int positiveTextId;
		private DialogInterface.OnClickListener positiveListener;
		private int negativeTextId;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnCancelListener cancelListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int titleId) {
			title = context.getText(titleId);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			positiveTextId = textId;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			negativeTextId = textId;
			negativeListener = listener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		public AlertDialog create() {
			// This stub builds a platform AlertDialog on the context's platform alert theme,
			// whereas the support library's dialog draws with its own AppCompat layout and theme.
			AlertDialog dialog = new AlertDialog(context);
			if (title != null) {
				dialog.setTitle(title);
			}
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			if (positiveTextId != 0) {
				dialog.setButton(BUTTON_POSITIVE, context.getText(positiveTextId), positiveListener);
			}
			if (negativeTextId != 0) {
				dialog.setButton(BUTTON_NEGATIVE, context.getText(negativeTextId), negativeListener);
			}
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}
	}
}
