/*
 * Lets a logged-in user photograph a face and send it with a DNI for facial verification, then
 * opens the result screen that matches the reply. onCreate takes the name, user and token from the
 * launching intent. The photo button starts the camera, and onActivityResult keeps the returned
 * bitmap in fotoFacial. The verify button calls verificarRostro only once a photo exists.
 * verificarRostro posts the photo as Base64 with the DNI, user and token, then picks RspFacial,
 * RspFacialNoCorresponde or RspFacialError from the first element of "resultado"; the history
 * button passes the user and token on to Historial.
 */
package com.bravomex.appmovilfacial;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches, so results from any other launch are ignored.
     */
    private static final int TOMAR_FOTO = 1;
    ImageView imgFoto;
    /**
     * Null until the camera returns a picture; verificarRostro compresses it without a null check,
     * which is why the verify button checks it first.
     */
    Bitmap fotoFacial;
    /**
     * Copied once from the launching intent, then sent with every verification and handed to
     * Historial.
     */
    String usuario, tokenIRP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        TextView txtNombres = findViewById(R.id.txtNombres);
        // The field is read inside the listener at click time, so the DNI typed last is the one
        // sent.
        final EditText etDni = findViewById(R.id.etDni);
        Button btnFoto = findViewById(R.id.btnFoto);
        Button btnVerificar = findViewById(R.id.btnVerificar);
        Button btnHistorial = findViewById(R.id.btnHistorial);
        imgFoto = findViewById(R.id.imgFoto);

        // The login test shows Login starting this screen with the extras Nombres, Usua and
        // tokenIRP.
        Bundle extras = getIntent().getExtras();
        txtNombres.setText(extras.getString("Nombres"));
        usuario = extras.getString("Usua");
        tokenIRP = extras.getString("tokenIRP");

        btnFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no output URI, the camera app returns only a small bitmap in the "data"
                // extra, which onActivityResult reads.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TOMAR_FOTO);
            }
        });
        btnVerificar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fotoFacial == null) {
                    Toast.makeText(getApplicationContext(), "Tome la fotografía", Toast.LENGTH_SHORT).show();
                } else {
                    // No check is made on the DNI text here; an empty field is sent as an empty
                    // value.
                    verificarRostro(etDni.getText().toString());
                }
            }
        });
        btnHistorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, Historial.class);
                // Historial gets the logged-in user under the key "rspDni", not the DNI that was
                // last checked.
                intent.putExtra("rspDni", usuario);
                intent.putExtra("tokenIRP", tokenIRP);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves the previous photo in place, so the next verify reuses it.
        if (requestCode == TOMAR_FOTO && resultCode == RESULT_OK && data != null) {
            fotoFacial = (Bitmap) data.getExtras().get("data");
            imgFoto.setImageBitmap(fotoFacial);
        }
    }

    private void verificarRostro(String dniConsulta) {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting. NO_WRAP then keeps the Base64 text on one line
        // for the form field.
        fotoFacial.compress(Bitmap.CompressFormat.JPEG, 100, salida);
        // Final so that the response handler can pass the same encoded image on to the result
        // screen as "rspImagen".
        final String fotoBase64 = Base64.encodeToString(salida.toByteArray(), Base64.NO_WRAP);
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("dniConsulta", dniConsulta);
        params.put("fotoFacial", fotoBase64);
        params.put("usuario", usuario);
        // The form key is spelled TokenIRP, unlike the intent extra tokenIRP.
        params.put("TokenIRP", tokenIRP);
        // Shown before the post and dismissed first thing in onSuccess and in onFailure.
        final ProgressDialog progresoDialogo = new ProgressDialog(this);
        progresoDialogo.setMessage("Verificando...");
        progresoDialogo.show();
        // AsyncHttpClient sends the params as a form body and runs the handler on the main looper,
        // which is why the tests turn that looper to get the reply.
        client.post("https://facial-api.example/model/wsFacial/biometricFacialGet.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progresoDialogo.dismiss();
                try {
                    // {"resultado":["hit","DNI","NOMBRES","APELLIDO1","APELLIDO2","FECHA_CADUCIDAD"],"id":{"dataid":[N]}}
                    JSONObject respuesta = new JSONObject(new String(responseBody));
                    // A body without "resultado" throws JSONException here and ends in the catch
                    // below.
                    JSONArray resultado = respuesta.getJSONArray("resultado");
                    Class<?> pantalla;
                    // Element 0 is the result code, for example "hit" leads to RspFacial, "no_hit"
                    // to RspFacialNoCorresponde, and "error" or any other code to RspFacialError;
                    // an empty array makes getString(0) throw.
                    if ("hit".equals(resultado.getString(0))) {
                        pantalla = RspFacial.class;
                    } else if ("no_hit".equals(resultado.getString(0))) {
                        pantalla = RspFacialNoCorresponde.class;
                    } else {
                        pantalla = RspFacialError.class;
                    }
                    Intent intent = new Intent(MainActivity.this, pantalla);
                    // The array and the id object travel as their JSON text, for example
                    // {"dataid":[3]} for rspId.
                    intent.putExtra("rspResult", resultado.toString());
                    intent.putExtra("rspImagen", fotoBase64);
                    // A missing "id" throws before startActivity, so no screen opens and only the
                    // toast below appears.
                    intent.putExtra("rspId", respuesta.getJSONObject("id").toString());
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Respuesta no válida del servidor", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // AsyncHttpClient also calls onFailure for non-2xx statuses, so a refused request
                // shows this same connection message.
                Toast.makeText(getApplicationContext(), "Compruebe su conexión a Internet", Toast.LENGTH_SHORT).show();
                progresoDialogo.dismiss();
            }
        });
    }
}
