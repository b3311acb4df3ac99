package com.bravomex.appmovilfacial;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.Base64;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RspFacialError extends AppCompatActivity {
    ImageView imageView;
    String rspCod, rspCod2, rspCodId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rsp_facial_error);

        TextView RespResultado = findViewById(R.id.rspResultado);
        TextView RespCodResult = findViewById(R.id.rspCodResult);
        TextView RespFechaReg = findViewById(R.id.rspFechaReg);
        imageView = findViewById(R.id.rspImgen);

        final Bundle extras = getIntent().getExtras();
        // All three extras must be present; a missing key gives null and toString throws.
        String Respquestparametro = extras.getString("rspResult").toString();
        String RespqImagen = extras.getString("rspImagen").toString();
        String Respqid = extras.getString("rspId").toString();
        byte [] decodeString = Base64.decode(RespqImagen,Base64.DEFAULT);
        Bitmap decodeByte = BitmapFactory.decodeByteArray(decodeString,0,decodeString.length);

        String jsonLimpio = Respquestparametro.replace("[", "").replace("]", "").replace("\"", "");
        String[] jsonLimpioSeparado = jsonLimpio.split(",");
        rspCod2 = jsonLimpioSeparado[0];
        // Same id parsing as the result screens: {"dataid":[42]} yields 42.
        String jsonLimpio2 = Respqid.replace("[", "").replace("]}", "");
        String[] jsonLimpioSeparado2 = jsonLimpio2.split("dataid\":");
        rspCodId = jsonLimpioSeparado2[1];
        String FechaReg = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

        // Only codes other than hit and no_hit fill the screen; for those two every view keeps its
        // layout default.
        if("no_hit".equals(rspCod2)){
        }else if("hit".equals(rspCod2)){
        }else{
            rspCod = "ERROR!";
            RespCodResult.setText(rspCod);
            RespFechaReg.setText(FechaReg);
            // Shows the raw response with the id so the unexpected code is visible.
            RespResultado.setText(Respquestparametro + " " +rspCodId);
            imageView.setImageBitmap(decodeByte);
        }

    }
}
