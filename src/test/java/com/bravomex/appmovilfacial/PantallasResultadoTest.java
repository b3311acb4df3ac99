/*
 * Opens each result screen directly with hand-made extras instead of a server reply. abrir builds
 * the intent from the given result array, the photo file for DNI 12345678 as Base64 and a fixed id
 * object. texto and muestraPersonaYFoto are static so that AppConBackendTest reuses them on the
 * screens it reaches through the server.
 */
package com.bravomex.appmovilfacial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PantallasResultadoTest {
    /**
     * Same shape as the "id" object that MainActivity forwards; the 42 shows up as idCons=42 in
     * the certificate URLs and after the array on error screens.
     */
    private static final String ID = "{\"dataid\":[42]}";

    static <T extends Activity> T abrir(Class<T> pantalla, String rspResult) throws Exception {
        // The standard encoder emits no line breaks, matching the app's NO_WRAP encoding.
        String foto = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("stubs/fotos/12345678.jpg")));
        Intent intent = new Intent().putExtra("rspResult", rspResult).putExtra("rspImagen", foto).putExtra("rspId", ID);
        return Robolectric.buildActivity(pantalla, intent).setup().get();
    }

    static String texto(Activity pantalla, int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }

    /**
     * Expects the fields of the record for 12345678, with the two surnames from array elements 3
     * and 4 joined by one space, for example "PEREZ" and "GOMEZ" become "PEREZ GOMEZ".
     */
    static void muestraPersonaYFoto(Activity pantalla, String resultado) {
        assertEquals(resultado, texto(pantalla, R.id.rspCodResult));
        assertEquals("12345678", texto(pantalla, R.id.rspDni));
        assertEquals("ANA", texto(pantalla, R.id.rspNombres));
        assertEquals("PEREZ GOMEZ", texto(pantalla, R.id.rspApellidos));
        assertEquals("2030-01-01", texto(pantalla, R.id.rspFechaCa));
        assertNotNull(((BitmapDrawable) ((ImageView) pantalla.findViewById(R.id.rspImgen)).getDrawable()).getBitmap());
    }

    @Test
    public void rspFacialMuestraLaCoincidenciaYAbreSuConstancia() throws Exception {
        RspFacial pantalla = abrir(RspFacial.class, "[\"hit\",\"12345678\",\"ANA\",\"PEREZ\",\"GOMEZ\",\"2030-01-01\"]");
        muestraPersonaYFoto(pantalla, "SI CORRESPONDE");

        pantalla.findViewById(R.id.btnConstancia).performClick();
        Intent navegador = shadowOf(pantalla).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        // A hit opens biometricConsta.php, while a no-hit opens biometricConstaNo.php, as the next
        // test checks; both carry the dataid as idCons.
        assertEquals("https://facial-api.example/model/wsFacial/biometricConsta.php?idCons=42", navegador.getDataString());
        pantalla.findViewById(R.id.btnConsulta).performClick();
        // btnConsulta is expected to go back to Login.
        assertEquals(Login.class.getName(), shadowOf(pantalla).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rspFacialDistingueNoHitYOtrosCodigos() throws Exception {
        assertEquals("NO CORRESPONDE", texto(abrir(RspFacial.class,
                "[\"no_hit\",\"12345678\",\"ANA\",\"PEREZ\",\"GOMEZ\",\"2030-01-01\"]"), R.id.rspCodResult));
        // RspFacial also shows codes other than hit and no_hit, and a two-element array is enough
        // for its error display.
        RspFacial error = abrir(RspFacial.class, "[\"E01\",\"99\"]");
        assertEquals("ERROR!", texto(error, R.id.rspCodResult));
        // The error text is the raw array, then a space, then the id number.
        assertEquals("[\"E01\",\"99\"] 42", texto(error, R.id.rspResultado));
    }

    @Test
    public void rspFacialNoCorrespondeMuestraLaPersonaYAbreSuConstancia() throws Exception {
        RspFacialNoCorresponde pantalla = abrir(RspFacialNoCorresponde.class,
                "[\"no_hit\",\"12345678\",\"ANA\",\"PEREZ\",\"GOMEZ\",\"2030-01-01\"]");
        muestraPersonaYFoto(pantalla, "NO CORRESPONDE");

        pantalla.findViewById(R.id.btnConstancia).performClick();
        assertEquals("https://facial-api.example/model/wsFacial/biometricConstaNo.php?idCons=42",
                shadowOf(pantalla).getNextStartedActivity().getDataString());
    }

    @Test
    public void rspFacialErrorMuestraLaRespuestaConSuId() throws Exception {
        RspFacialError pantalla = abrir(RspFacialError.class, "[\"E01\",\"99\"]");
        assertEquals("ERROR!", texto(pantalla, R.id.rspCodResult));
        assertEquals("[\"E01\",\"99\"] 42", texto(pantalla, R.id.rspResultado));
    }
}
