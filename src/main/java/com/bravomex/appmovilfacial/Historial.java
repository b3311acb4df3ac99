/*
 * Shows the history of biometric queries for one identity document. On start it requires a device
 * identifier already saved in shared preferences and throws a SecurityException if there is none.
 * It then posts the document number and token from the launching intent to a history service. Each
 * record in the JSON array reply is split across parallel lists that share one index. The inner
 * adapter reads those lists by row position to build each row, decoding a Base64 photo and
 * choosing the text by result code; tapping a row shows that record's id.
 */
package com.bravomex.appmovilfacial;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Historial extends AppCompatActivity {
    ListView lstHistorial;
    /**
     * Both fields are overwritten on every getView call, so they hold only the last row drawn and
     * carry no per-row state.
     */
    String rspCod,codResultado;
    /**
     * Parallel lists: index i in each list belongs to JSON record i. The loop in onSuccess appends
     * to all of them together, and the adapter counts rows by rspDni, so they must stay the same
     * length.
     */
    ArrayList rspId = new ArrayList();
    ArrayList rspResultado = new ArrayList();
    ArrayList rspDni = new ArrayList();
    ArrayList rspNombr = new ArrayList();
    ArrayList rspApell = new ArrayList();
    ArrayList rspFechareg = new ArrayList();
    ArrayList rspFacial = new ArrayList();
    ArrayList rspIdError = new ArrayList();
    ArrayList rspDescError = new ArrayList();
    ArrayAdapter adaptert;
    /**
     * Shared field that getView reassigns to the photo view of whichever row it is building.
     */
    ImageView imageView;

    /**
     * Same preference file and key that Login writes the device identifier to; the emptiness check
     * below relies on these matching.
     */
    private static final String SHARED_PREF_NAME = "MYAPP";
    private static final String KEY_NAME = "name";

    SharedPreferences sharedPreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inicializar SharedPreferences
        sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);

        // Obtener el identificador guardado del usuario desde SharedPreferences
        String nombre = sharedPreferences.getString(KEY_NAME, null);

        // Verificar si se encontraron valores nulos o vacíos
        if (TextUtils.isEmpty(nombre)) {
            // Si la preferencia compartida es nula o está vacía, hay un problema de seguridad.
            throw new SecurityException("Se produjo un error de seguridad. Por favor, compruebe los permisos de la aplicación.");
        }

        Toast.makeText(getApplicationContext(), nombre, Toast.LENGTH_SHORT).show();

        setContentView(R.layout.activity_historial);
        lstHistorial =findViewById(R.id.listHistorial);


        // The launching intent must carry string extras named rspDni and tokenIRP, because both
        // are dereferenced directly.
        Bundle extras =getIntent().getExtras();
        String dniConsulta = extras.getString("rspDni").toString();
        String rspToken= extras.getString("tokenIRP").toString();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The document number and token are sent as form fields under exactly these key spellings.
        params.put("dniConsulto",dniConsulta);
        params.put("TokenIRP",rspToken);
        // The dialog is shown before the asynchronous post and dismissed in onSuccess for status
        // 200 and in onFailure.
        final ProgressDialog progresoDialogo = new ProgressDialog(this);
        progresoDialogo.setMessage("Cargando Datos...");
        progresoDialogo.show();
        client.post("https://service.example/model/wsFacial/biometricHistorialGet.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    progresoDialogo.dismiss();
                    try {
                        // The body is decoded with the platform default charset and must be a JSON
                        // array; any other shape throws JSONException, which the catch below turns
                        // into a toast.
                        JSONArray Datosconsulta = new JSONArray(new String(responseBody));

                        if(Datosconsulta.length()==0){

                            Toast.makeText(getApplicationContext(), "No se encontraron resultados", Toast.LENGTH_SHORT).show();

                        }else{

                            // Every record must contain all nine keys. A missing key makes
                            // getString throw mid-loop, which skips setAdapter and leaves the rows
                            // added so far in the lists.
                            for(int  i=0;i<Datosconsulta.length();i++){

                                    rspDni.add(Datosconsulta.getJSONObject(i).getString("cons_dni"));
                                    rspFacial.add(Datosconsulta.getJSONObject(i).getString("cons_fotofacial"));
                                    rspResultado.add(Datosconsulta.getJSONObject(i).getString("cod_resultado"));
                                    rspNombr.add(Datosconsulta.getJSONObject(i).getString("cons_nombres"));
                                    rspApell.add(Datosconsulta.getJSONObject(i).getString("cons_apellidos"));
                                    rspFechareg.add(Datosconsulta.getJSONObject(i).getString("fecha_reg"));
                                    rspIdError.add(Datosconsulta.getJSONObject(i).getString("id_error"));
                                    rspDescError.add(Datosconsulta.getJSONObject(i).getString("desc_error"));
                                    rspId.add(Datosconsulta.getJSONObject(i).getString("id"));



                            }



                        }

                        // The adapter is set even for an empty array, so the list then shows zero
                        // rows.
                        lstHistorial.setAdapter(new listadoAdapter(getBaseContext()));


                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Respuesta no válida del servidor", Toast.LENGTH_SHORT).show();
                    }
                }


                // called when response HTTP status is "200 OK"
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network errors and non-2xx statuses both end up here and show the same
                // connectivity message.
                Toast.makeText(getApplicationContext(), "Compruebe su conexión a Internet",
                        Toast.LENGTH_SHORT).show();
                progresoDialogo.dismiss();
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
            }
        });

        lstHistorial.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes rspId directly, which matches getItemId returning the
                // position itself.
                Toast.makeText(Historial.this,""+rspId.get(position).toString() ,Toast.LENGTH_SHORT).show();


            }
        });


    }



    /**
     * Holds no data of its own; it reads the enclosing activity's lists by position.
     */
    private class listadoAdapter extends BaseAdapter {
        Context ctx;
        LayoutInflater  linflater;
        TextView cons_rsp;
        TextView cons_dni;
        TextView cons_nombres;
        TextView cons_apellidos;
        TextView cons_registro;
        TextView cons_id;

        public listadoAdapter(Context applicationContext) {
            this.ctx=applicationContext;
            linflater =(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The row count comes from rspDni alone; the other lists have the same size because
            // the loop fills them together.
            return rspDni.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position rather than a record; callers read the lists by index instead.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A fresh row is inflated on every call and the recycled view argument is not used, so
            // the TextView fields always point at the most recent row.
            ViewGroup vistaItem = (ViewGroup) linflater.inflate(R.layout.activity_item,null);

            cons_rsp=vistaItem.findViewById(R.id.cons_rsp);
            cons_dni=vistaItem.findViewById(R.id.cons_dni);
            cons_nombres=vistaItem.findViewById(R.id.cons_nombres);
            cons_apellidos=vistaItem.findViewById(R.id.cons_apellidos);
            cons_registro=vistaItem.findViewById(R.id.cons_registro);
            cons_id=vistaItem.findViewById(R.id.cons_id);

            imageView = vistaItem.findViewById(R.id.imgrspFacial);
            // The photo is decoded for every row but shown only in the hit branch.
            String source = rspFacial.get(i).toString();
            byte[] imageByteArray = Base64.decode(source, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);


            // For example, cod_resultado "hit" shows "SI CORRESPONDE" with the photo, "no_hit"
            // shows "NO CORRESPONDE" without it, and any other value, such as "error", shows
            // "ERROR!".
            codResultado = rspResultado.get(i).toString();
            if ("no_hit".equals(codResultado)) {
                rspCod = "NO CORRESPONDE";

                cons_rsp.setText(rspCod);
                cons_dni.setText("DNI:  " + rspDni.get(i).toString());
                cons_nombres.setText("Nombres:  " + rspNombr.get(i).toString());
                cons_apellidos.setText("Apellidos:  " + rspApell.get(i).toString());
                cons_registro.setText("Fecha Registro:  " + rspFechareg.get(i).toString());
                cons_id.setText("Id Consulta: " +rspId.get(i).toString());
            } else if ("hit".equals(codResultado)) {
                rspCod = "SI CORRESPONDE";
                imageView.setImageBitmap(bitmap);

                cons_rsp.setText(rspCod);
                cons_dni.setText("DNI:  " + rspDni.get(i).toString());
                cons_nombres.setText("Nombres:  " + rspNombr.get(i).toString());
                cons_apellidos.setText("Apellidos:  " + rspApell.get(i).toString());
                cons_registro.setText("Fecha Registro:  " + rspFechareg.get(i).toString());
                cons_id.setText("Id Consulta: " +rspId.get(i).toString());
            } else {
                // Error rows write the error description into the surname view; the names and date
                // views keep whatever the inflated layout holds.
                rspCod = "ERROR!";

                cons_rsp.setText(rspCod);
                cons_dni.setText("DNI:  " + rspDni.get(i).toString());
                cons_apellidos.setText("Descripción: " +rspDescError.get(i).toString());
                cons_id.setText("Id Consulta: " +rspId.get(i).toString());
            }




            return vistaItem;
        }
    }
}
