/*
 * Turns each started intent into an activity class through the package manager and builds it, then
 * waits until that screen finishes or starts the next one. The loop ends at the first screen that
 * starts nothing, and mostrar then walks that screen's views to print its text fields.
 */
package com.bravomex.appmovilfacial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// The app's start (not a test): Robolectric, Android's host here, opens the manifest's launcher
// activity on the phone's stand-in, follows the screens it starts while the backend's stand-in
// answers, prints the toasts and the screen that is open, and ends. Run: mvn test -Dtest=Arranque
@RunWith(RobolectricTestRunner.class)
public class Arranque {
    @Test
    public void iniciar() throws Exception {
        Telefono.encender(Telefono.ANDROID_ID);
        Application app = RuntimeEnvironment.getApplication();
        // Starts from the launcher intent, and resolveActivity later turns every intent into a
        // class name, so any screen the app starts can be built.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity pantalla = null;
        while (intent != null) {
            int toasts = ShadowToast.shownToastCount();
            pantalla = Robolectric.buildActivity(
                    Class.forName(intent.resolveActivity(app.getPackageManager()).getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("Pantalla: " + pantalla.getClass().getSimpleName());
            final Activity actual = pantalla;
            // 3 s rather than the 10 s default, so a screen that waits for input ends the run
            // quickly; Login, for example, starts nothing, so the loop stops there.
            Telefono.esperar(() -> actual.isFinishing() || shadowOf(actual).peekNextStartedActivity() != null, 3000);
            // Only the latest toast is printed, so if a screen showed two, the first does not
            // appear.
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Null when the screen started nothing, which ends the loop while pantalla still holds
            // the last screen.
            intent = shadowOf(pantalla).getNextStartedActivity();
        }
        System.out.println("Pantalla abierta: " + pantalla.getClass().getSimpleName());
        mostrar(pantalla.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void mostrar(View vista) {
        if (vista instanceof TextView) {
            TextView texto = (TextView) vista;
            // Prints the id name, the text in quotes and the hint in brackets when there is one.
            System.out.println("  " + vista.getResources().getResourceEntryName(vista.getId()) + ": \""
                    + texto.getText() + "\"" + (texto.getHint() != null ? " (" + texto.getHint() + ")" : ""));
        } else if (vista instanceof ViewGroup) {
            // Depth-first, so the fields print in layout order.
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                mostrar(((ViewGroup) vista).getChildAt(i));
            }
        }
    }
}
