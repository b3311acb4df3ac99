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
    String rspCod,rspCod2;
    ArrayList rspId = new ArrayList();
    ArrayList rspRsp = new ArrayList();
    ArrayList rspDni = new ArrayList();
    ArrayList rspNombr = new ArrayList();
    ArrayList rspApell = new ArrayList();
    ArrayList rspFechareg = new ArrayList();
    ArrayList rspFacial = new ArrayList();
    ArrayList rspIdError = new ArrayList();
    ArrayList rspDescError = new ArrayList();
    ArrayAdapter adaptert;
    ImageView imageView;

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


        Bundle extras =getIntent().getExtras();
        String dniConsulta = extras.getString("rspDni").toString();
        String rspToken= extras.getString("tokenIRP").toString();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("dniConsulto",dniConsulta);
        params.put("TokenIRP",rspToken);
        final ProgressDialog progresoDialogo = new ProgressDialog(this);
        progresoDialogo.setMessage("Cargando Datos...");
        progresoDialogo.show();
        client.post("https://service.example/model/wsFacial/biometricHistorialGet.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    progresoDialogo.dismiss();
                    try {
                        JSONArray Datosconsulta = new JSONArray(new String(responseBody));

                        if(Datosconsulta.length()==0){

                            Toast.makeText(getApplicationContext(), "No se encontraron resultados", Toast.LENGTH_SHORT).show();

                        }else{

                            for(int  i=0;i<Datosconsulta.length();i++){

                                    rspDni.add(Datosconsulta.getJSONObject(i).getString("cons_dni"));
                                    rspFacial.add(Datosconsulta.getJSONObject(i).getString("cons_fotofacial"));
                                    rspRsp.add(Datosconsulta.getJSONObject(i).getString("cod_resultado"));
                                    rspNombr.add(Datosconsulta.getJSONObject(i).getString("cons_nombres"));
                                    rspApell.add(Datosconsulta.getJSONObject(i).getString("cons_apellidos"));
                                    rspFechareg.add(Datosconsulta.getJSONObject(i).getString("fecha_reg"));
                                    rspIdError.add(Datosconsulta.getJSONObject(i).getString("id_error"));
                                    rspDescError.add(Datosconsulta.getJSONObject(i).getString("desc_error"));
                                    rspId.add(Datosconsulta.getJSONObject(i).getString("id"));



                            }



                        }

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
                Toast.makeText(getApplicationContext(), "Compruebe su conexión a Internet",
                        Toast.LENGTH_SHORT).show();
                progresoDialogo.dismiss();
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
            }
        });

        lstHistorial.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(Historial.this,""+rspId.get(position).toString() ,Toast.LENGTH_SHORT).show();


            }
        });


    }



    private class listadoAdapter extends BaseAdapter {
        Context ctx;
        LayoutInflater  linflater;
        TextView cons_rsp1;
        TextView cons_dni1;
        TextView cons_nombres1;
        TextView cons_apellidos1;
        TextView cons_registro1;
        TextView cons_id1;

        public listadoAdapter(Context applicationContext) {
            this.ctx=applicationContext;
            linflater =(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return rspDni.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewGroup viewGroup1 = (ViewGroup) linflater.inflate(R.layout.activity_item,null);

            cons_rsp1=viewGroup1.findViewById(R.id.cons_rsp);
            cons_dni1=viewGroup1.findViewById(R.id.cons_dni);
            cons_nombres1=viewGroup1.findViewById(R.id.cons_nombres);
            cons_apellidos1=viewGroup1.findViewById(R.id.cons_apellidos);
            cons_registro1=viewGroup1.findViewById(R.id.cons_registro);
            cons_id1=viewGroup1.findViewById(R.id.cons_id);

            imageView = viewGroup1.findViewById(R.id.imgrspFacial);
            String source1 = rspFacial.get(i).toString();
            byte[] imageByteArray1 = Base64.decode(source1, Base64.DEFAULT);
            Bitmap bitmap1 = BitmapFactory.decodeByteArray(imageByteArray1, 0, imageByteArray1.length);


            rspCod2 = rspRsp.get(i).toString();
            if ("no_hit".equals(rspCod2)) {
                rspCod = "NO CORRESPONDE";

                cons_rsp1.setText(rspCod);
                cons_dni1.setText("DNI:  " + rspDni.get(i).toString());
                cons_nombres1.setText("Nombres:  " + rspNombr.get(i).toString());
                cons_apellidos1.setText("Apellidos:  " + rspApell.get(i).toString());
                cons_registro1.setText("Fecha Registro:  " + rspFechareg.get(i).toString());
                cons_id1.setText("Id Consulta: " +rspId.get(i).toString());
            } else if ("hit".equals(rspCod2)) {
                rspCod = "SI CORRESPONDE";
                imageView.setImageBitmap(bitmap1);

                cons_rsp1.setText(rspCod);
                cons_dni1.setText("DNI:  " + rspDni.get(i).toString());
                cons_nombres1.setText("Nombres:  " + rspNombr.get(i).toString());
                cons_apellidos1.setText("Apellidos:  " + rspApell.get(i).toString());
                cons_registro1.setText("Fecha Registro:  " + rspFechareg.get(i).toString());
                cons_id1.setText("Id Consulta: " +rspId.get(i).toString());
            } else {
                rspCod = "ERROR!";

                cons_rsp1.setText(rspCod);
                cons_dni1.setText("DNI:  " + rspDni.get(i).toString());
                cons_apellidos1.setText("Descripción: " +rspDescError.get(i).toString());
                cons_id1.setText("Id Consulta: " +rspId.get(i).toString());
            }




            return viewGroup1;
        }
    }
}
