/*
 * Runs the app's real screens one after another. Each test fills views, clicks buttons and follows
 * the intent that each screen starts, and abrir builds the next activity from that intent. The
 * HTTP replies come back through the main looper, so siguiente and the other helpers call
 * Telefono.esperar to turn the looper until a toast or a started activity shows up. The tests rely
 * on the accounts and the three checks for user 40000001 that the backend has on record; some
 * tests add new checks or change a password.
 */
package com.bravomex.appmovilfacial;

import static com.bravomex.appmovilfacial.PantallasResultadoTest.muestraPersonaYFoto;
import static com.bravomex.appmovilfacial.PantallasResultadoTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Through the app's own screens, from splash on, against the backend's stand-in (stubs/).
@RunWith(RobolectricTestRunner.class)
public class AppConBackendTest {
    /**
     * Runs before every test, so each one starts with the registered ANDROID_ID and the
     * permissions granted; the refusal test resets the id afterwards.
     */
    @Before
    public void encender() throws Exception {
        Telefono.encender(Telefono.ANDROID_ID);
    }

    /**
     * Returns the next started intent, or null when only a toast came. Example: a wrong password
     * adds one toast and starts nothing, so the caller gets null. peekNextStartedActivity leaves
     * the intent in place, so getNextStartedActivity can still take it.
     */
    private static Intent siguiente(Activity pantalla, int toastsAntes) throws Exception {
        Telefono.esperar(() -> ShadowToast.shownToastCount() > toastsAntes || shadowOf(pantalla).peekNextStartedActivity() != null);
        return shadowOf(pantalla).getNextStartedActivity();
    }

    private static <T extends Activity> T abrir(Class<T> pantalla, Intent intent) {
        // Checks that the intent really targets the expected class, so a wrong screen fails here
        // and not in a later assertion.
        assertEquals(pantalla.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(pantalla, intent).setup().get();
    }

    private static Login abrirLogin() throws Exception {
        // splash is expected to accept the device, show the access toast, finish and start Login.
        splash inicio = Robolectric.buildActivity(splash.class).setup().get();
        assertTrue(Telefono.esperar(inicio::isFinishing));
        assertEquals("Acceso permitido: MFAppJLGL-" + Telefono.ANDROID_ID, ShadowToast.getTextOfLatestToast());
        return abrir(Login.class, shadowOf(inicio).getNextStartedActivity());
    }

    private static Intent ingresar(Login login, String usuario, String password) throws Exception {
        ((EditText) login.findViewById(R.id.et_usuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        // Counted before the click so siguiente reacts only to toasts that this login produces.
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.btnLogin).performClick();
        return siguiente(login, toasts);
    }

    private static Historial abrirHistorial(MainActivity inicio) throws Exception {
        inicio.findViewById(R.id.btnHistorial).performClick();
        Historial historial = abrir(Historial.class, shadowOf(inicio).getNextStartedActivity());
        // Waits for the list to get an adapter, which the test takes as the sign that the history
        // reply has been handled.
        assertTrue(Telefono.esperar(() -> historial.lstHistorial.getAdapter() != null));
        return historial;
    }

    private static View fila(Historial historial, int posicion) {
        // Builds a row straight from the adapter, with a null convertView, so no layout of the
        // ListView is needed.
        return historial.lstHistorial.getAdapter().getView(posicion, null, historial.lstHistorial);
    }

    private static String celda(Historial historial, int posicion, int id) {
        return ((TextView) fila(historial, posicion).findViewById(id)).getText().toString();
    }

    @Test
    public void splashRechazaUnTelefonoNoRegistrado() throws Exception {
        // An id the backend does not list as a registered device.
        Telefono.encender("0000000000000000");
        // The refusal comes out of the looper, wrapped when it arrives while the screen is set up.
        Throwable fallo = assertThrows(RuntimeException.class, () -> {
            Robolectric.buildActivity(splash.class).setup();
            // A condition that is never true turns the looper for the full 10 s, so a refusal that
            // comes in asynchronously still gets thrown inside assertThrows.
            Telefono.esperar(() -> false);
        });
        // Unwraps the cause when there is one, so a bare SecurityException and one wrapped by the
        // looper both pass.
        assertEquals(SecurityException.class, (fallo.getCause() != null ? fallo.getCause() : fallo).getClass());
        assertTrue(ShadowToast.showedToast("Acceso no permitido"));
    }

    @Test
    public void loginCorrectoAbreMainActivityYGuardaLaSesion() throws Exception {
        Login login = abrirLogin();
        Intent inicio = ingresar(login, "40000001", "clave2024");
        assertEquals("Se inicio sesión correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), inicio.getComponent().getClassName());
        assertEquals("JUAN LOPEZ RUIZ", inicio.getStringExtra("Nombres"));
        assertEquals("40000001", inicio.getStringExtra("Usua"));
        assertNotNull(inicio.getStringExtra("tokenIRP"));
        // The login also saves a device key in the "MYAPP" preferences under "name"; note its
        // MFAppDemo prefix, which differs from the MFAppJLGL prefix that splash checks.
        assertEquals("MFAppDemo-" + Telefono.ANDROID_ID, login.getSharedPreferences("MYAPP", 0).getString("name", null));
        assertEquals("JUAN LOPEZ RUIZ", texto(abrir(MainActivity.class, inicio), R.id.txtNombres));
    }

    @Test
    public void loginRechazaPasswordIncorrectaYUsuarioDesconocido() throws Exception {
        Login login = abrirLogin();
        // Null means no screen was started within the wait; only the rejection toast appeared.
        assertNull(ingresar(login, "40000001", "otra"));
        assertEquals("Usuario no registrado o Contraseña Incorrecta", ShadowToast.getTextOfLatestToast());
        // The password is checked as typed, by the backend, which never sends it back.
        assertNull(ingresar(login, "40000001", "CLAVE2024"));
        assertEquals("Usuario no registrado o Contraseña Incorrecta", ShadowToast.getTextOfLatestToast());
        // An unknown user gets the same message as a wrong password.
        assertNull(ingresar(login, "49999999", "clave2024"));
        assertEquals("Usuario no registrado o Contraseña Incorrecta", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkBoxMuestraYOcultaLaPassword() throws Exception {
        Login login = abrirLogin();
        EditText password = login.findViewById(R.id.et_password);
        CheckBox mostrar = login.findViewById(R.id.checkBox);
        mostrar.setChecked(true);
        // Each checkbox state must give exactly these combined input-type flags, class text plus
        // the visible or the hidden password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        mostrar.setChecked(false);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void primerIngresoCambiaLaPasswordYVuelveALogin() throws Exception {
        Login login = abrirLogin();
        // User 40000002 logs in with a password equal to the id and is sent to PasswordReload, not
        // MainActivity.
        Intent cambio = ingresar(login, "40000002", "40000002");
        assertEquals("40000002", cambio.getStringExtra("rspDni"));
        PasswordReload reload = abrir(PasswordReload.class, cambio);
        ((EditText) reload.findViewById(R.id.etNuevaPassword)).setText("nueva2026");
        reload.findViewById(R.id.btnGuardar).performClick();
        // PasswordReload finishes only on an "OK" reply, so isFinishing shows the change was
        // stored.
        assertTrue(Telefono.esperar(reload::isFinishing));

        // The same Login instance is reused, and the new password must now open MainActivity.
        assertEquals(MainActivity.class.getName(), ingresar(login, "40000002", "nueva2026").getComponent().getClassName());
    }

    private static Intent verificar(MainActivity inicio, String dni, String fotoDe) throws Exception {
        ((EditText) inicio.findViewById(R.id.etDni)).setText(dni);
        // Robolectric does not start a camera app; the test takes the intent and feeds a result
        // back itself.
        inicio.findViewById(R.id.btnFoto).performClick();
        Intent camara = shadowOf(inicio).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        // The camera app hands back its picture in the "data" extra.
        shadowOf(inicio).receiveResult(camara, Activity.RESULT_OK,
                new Intent().putExtra("data", BitmapFactory.decodeFile("stubs/fotos/" + fotoDe + ".jpg")));
        inicio.findViewById(R.id.btnVerificar).performClick();
        // The count is taken after the click, but the reply comes later through the looper, so its
        // toast or screen still counts as new.
        return siguiente(inicio, ShadowToast.shownToastCount());
    }

    // The certificate page that the result screen's button opens, as the stand-in serves it.
    private static String constancia(Activity resultado) throws Exception {
        resultado.findViewById(R.id.btnConstancia).performClick();
        // No browser runs under Robolectric, so the test reads the URL of the started VIEW intent
        // and downloads the page itself.
        URL pagina = new URL(shadowOf(resultado).getNextStartedActivity().getDataString());
        return new String(pagina.openStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void verificacionFacialAbreSuResultadoYSuConstanciaYQuedaEnElHistorial() throws Exception {
        Intent ingreso = ingresar(abrirLogin(), "40000001", "clave2024");
        MainActivity inicio = abrir(MainActivity.class, ingreso);

        RspFacial hit = abrir(RspFacial.class, verificar(inicio, "12345678", "12345678"));
        muestraPersonaYFoto(hit, "SI CORRESPONDE");
        assertTrue(constancia(hit).contains("<p>Resultado: SI CORRESPONDE</p><p>DNI: 12345678</p>"));

        RspFacialNoCorresponde noHit = abrir(RspFacialNoCorresponde.class, verificar(inicio, "12345678", "87654321"));
        muestraPersonaYFoto(noHit, "NO CORRESPONDE");
        assertTrue(constancia(noHit).contains("<p>Resultado: NO CORRESPONDE</p><p>DNI: 12345678</p>"));
        // 11111111 has no person on record, so the reply code is "error" and RspFacialError opens.
        RspFacialError error = abrir(RspFacialError.class, verificar(inicio, "11111111", "12345678"));
        assertTrue(texto(error, R.id.rspResultado).startsWith("[\"error\",\"11111111\""));

        Historial historial = abrirHistorial(inicio);
        assertEquals("40000001", historial.getIntent().getStringExtra("rspDni"));
        assertEquals(ingreso.getStringExtra("tokenIRP"), historial.getIntent().getStringExtra("tokenIRP"));
        // Older checks come first in the list, so the three just made are the last three rows.
        int filas = historial.lstHistorial.getAdapter().getCount();
        assertEquals("SI CORRESPONDE", celda(historial, filas - 3, R.id.cons_rsp));
        assertEquals("NO CORRESPONDE", celda(historial, filas - 2, R.id.cons_rsp));
        assertEquals("ERROR!", celda(historial, filas - 1, R.id.cons_rsp));
    }

    @Test
    public void historialMuestraCadaResultadoYElIdDeLaFilaTocada() throws Exception {
        Historial historial = abrirHistorial(abrir(MainActivity.class, ingresar(abrirLogin(), "40000001", "clave2024")));
        // Rows 0 to 2 are the checks on record from the start, in the order they were added, so
        // these assertions hold whatever other tests have appended.
        assertEquals("SI CORRESPONDE", celda(historial, 0, R.id.cons_rsp));
        assertEquals("DNI:  12345678", celda(historial, 0, R.id.cons_dni));
        ImageView foto = fila(historial, 0).findViewById(R.id.imgrspFacial);
        assertNotNull(((BitmapDrawable) foto.getDrawable()).getBitmap());
        assertEquals("NO CORRESPONDE", celda(historial, 1, R.id.cons_rsp));
        assertEquals("ERROR!", celda(historial, 2, R.id.cons_rsp));
        assertEquals("Descripción: DNI no registrado", celda(historial, 2, R.id.cons_apellidos));

        // Clicking the third row toasts "3", the id of that check, not its position 2.
        historial.lstHistorial.performItemClick(fila(historial, 2), 2, 2);
        assertEquals("3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historialSinVerificacionesLoDice() throws Exception {
        // 40000003 has no checks on record, so the history reply is an empty list.
        abrirHistorial(abrir(MainActivity.class, ingresar(abrirLogin(), "40000003", "segura99")));
        assertEquals("No se encontraron resultados", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historialSinSesionGuardadaSeNiega() {
        Intent intent = new Intent().putExtra("rspDni", "40000001").putExtra("tokenIRP", "x");
        // No login has run in this test, so nothing is saved in the preferences and Historial is
        // expected to throw during setup.
        assertThrows(SecurityException.class, () -> Robolectric.buildActivity(Historial.class, intent).setup());
    }
}
