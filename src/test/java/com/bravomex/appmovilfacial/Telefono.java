package com.bravomex.appmovilfacial;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.provider.Settings;

import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

// Stand-in for the phone under Robolectric: it has an ANDROID_ID and no su (surefire gives its
// JVM a PATH without one), and its main looper delivers the backend's answers.
public class Telefono {
    public static final String ANDROID_ID = "9774d56d682e549c";

    // Sets the phone's id, grants what Login asks for, and waits (bounded) until the backend's stand-in accepts connections.
    public static void encender(String androidId) throws InterruptedException {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, androidId);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        for (int intento = 0; intento < 150; intento++) {
            try (Socket conexion = new Socket("service.example", 443)) {
                return;
            } catch (Exception e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("El backend (stubs/ServidorBiometrico.java) no responde");
    }

    // Turns the main looper until listo holds or the time runs out; says whether it held.
    public static boolean esperar(BooleanSupplier listo, long milisegundos) throws InterruptedException {
        long fin = System.currentTimeMillis() + milisegundos;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (listo.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < fin);
        return false;
    }

    public static boolean esperar(BooleanSupplier listo) throws InterruptedException {
        return esperar(listo, 10000);
    }
}
