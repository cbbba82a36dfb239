package ee.elnonor.driver;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Toasts from any thread, and the stand-in for the sign-in service (none is connected in this build). */
class Account {
	static void toast(final Context c, final String text) {
		new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(c, text, Toast.LENGTH_SHORT).show());
	}
	/* Stand-in: no account service is connected, so there is nothing to sign in to. */
	static void settings(Main m) {
		new AlertDialog.Builder(m).setTitle("Аккаунт").setMessage("Сервис аккаунтов не подключён. Данные хранятся только на устройстве.")
			.setPositiveButton("OK", null).show();
	}
}
